/*
 * Builds and registers the EMF package describing one setup-task class,
 * ProfilesTargetDefinitionTask, which extends Oomph's SetupTask with two optional string
 * attributes, handle and definition. The static init() is the entry point: it reuses or creates
 * the package object, forces the Oomph setup package to load, then runs createPackageContents,
 * initializePackageContents and freeze in that order before putting the package into the global
 * EPackage registry. Creation only allocates the class and its features; initialization names and
 * types them, so the feature getters work by position in the class's own feature list. A static
 * flag and two instance flags make each phase run at most once.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.pde.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesPDEFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesPDEPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesTargetDefinitionTask;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.oomph.setup.SetupPackage;

/**
 * An implementation of the model <b>Package</b>.
 */
public class ProfilesPDEPackageImpl extends EPackageImpl implements ProfilesPDEPackage
{
  /**
   * Null until createPackageContents runs; getProfilesTargetDefinitionTask returns it as is.
   */
  private EClass profilesTargetDefinitionTaskEClass = null;

  private ProfilesPDEPackageImpl()
  {
    // Reading ProfilesPDEFactory.eINSTANCE initializes the factory, which the superclass
    // constructor links to this package.
    super(eNS_URI, ProfilesPDEFactory.eINSTANCE);
  }

  /**
   * Static, so it guards init() for the class as a whole, while isCreated and isInitialized guard
   * the phases of one instance.
   */
  private static boolean isInited = false;

  /**
   * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.
   */
  public static ProfilesPDEPackage init()
  {
    if (isInited)
    {
      // Later calls return whatever the registry holds for the namespace, which after a completed
      // first call is the package stored at its end.
      return (ProfilesPDEPackage)EPackage.Registry.INSTANCE.getEPackage(eNS_URI);
    }

    // Obtain or create and register package
    ProfilesPDEPackageImpl theProfilesPDEPackage = (ProfilesPDEPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof ProfilesPDEPackageImpl ? EPackage.Registry.INSTANCE
        .get(eNS_URI) : new ProfilesPDEPackageImpl());

    // Set before the setup package is touched, so an init() reached again while that package loads
    // returns early instead of building a second package.
    isInited = true;

    // Obtain or create and register interdependencies
    SetupPackage.eINSTANCE.eClass();

    // Features must exist before initializePackageContents looks them up by position, and freeze
    // runs only once both phases are done.
    theProfilesPDEPackage.createPackageContents();
    theProfilesPDEPackage.initializePackageContents();
    theProfilesPDEPackage.freeze();

    EPackage.Registry.INSTANCE.put(eNS_URI, theProfilesPDEPackage);
    return theProfilesPDEPackage;
  }

  public EClass getProfilesTargetDefinitionTask()
  {
    return profilesTargetDefinitionTaskEClass;
  }

  public EAttribute getProfilesTargetDefinitionTask_Handle()
  {
    // Position 0 is handle because createPackageContents creates it first; definition, created
    // second, is position 1.
    return (EAttribute)profilesTargetDefinitionTaskEClass.getEStructuralFeatures().get(0);
  }

  public EAttribute getProfilesTargetDefinitionTask_Definition()
  {
    return (EAttribute)profilesTargetDefinitionTaskEClass.getEStructuralFeatures().get(1);
  }

  public ProfilesPDEFactory getProfilesPDEFactory()
  {
    return (ProfilesPDEFactory)getEFactoryInstance();
  }

  private boolean isCreated = false;

  public void createPackageContents()
  {
    if (isCreated)
    {
      return;
    }
    isCreated = true;

    profilesTargetDefinitionTaskEClass = createEClass(PROFILES_TARGET_DEFINITION_TASK);
    createEAttribute(profilesTargetDefinitionTaskEClass, PROFILES_TARGET_DEFINITION_TASK__HANDLE);
    createEAttribute(profilesTargetDefinitionTaskEClass, PROFILES_TARGET_DEFINITION_TASK__DEFINITION);
  }

  private boolean isInitialized = false;

  public void initializePackageContents()
  {
    if (isInitialized)
    {
      return;
    }
    isInitialized = true;

    setName(eNAME);
    setNsPrefix(eNS_PREFIX);
    setNsURI(eNS_URI);

    // Taken from the registry; init() has made sure it is there by touching
    // SetupPackage.eINSTANCE.
    SetupPackage theSetupPackage = (SetupPackage)EPackage.Registry.INSTANCE.getEPackage(SetupPackage.eNS_URI);

    // With SetupTask as supertype the class inherits the setup task features, which the
    // implementation reaches through SetupTaskImpl.
    profilesTargetDefinitionTaskEClass.getESuperTypes().add(theSetupPackage.getSetupTask());

    initEClass(profilesTargetDefinitionTaskEClass, ProfilesTargetDefinitionTask.class, "ProfilesTargetDefinitionTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // Both attributes are optional single strings, 0..1, with no default and not unsettable, so an
    // unset value reads as null.
    initEAttribute(getProfilesTargetDefinitionTask_Handle(), ecorePackage.getEString(), "handle", null, 0, 1, ProfilesTargetDefinitionTask.class, !IS_TRANSIENT, !IS_VOLATILE,
        IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getProfilesTargetDefinitionTask_Definition(), ecorePackage.getEString(), "definition", null, 0, 1, ProfilesTargetDefinitionTask.class, !IS_TRANSIENT,
        !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

    // Create resource
    createResource("http://updates.vendor.example/update/profiles/models/ProfilesPDE.ecore");

    // http://www.eclipse.org/emf/2002/Ecore
    addAnnotation(this, "http://www.eclipse.org/emf/2002/Ecore", new String[] { "schemaLocation",
        "http://updates.vendor.example/update/profiles/models/ProfilesPDE.ecore" });
    // http://www.eclipse.org/oomph/setup/Enablement: the model lives in the tasks bundle
    addAnnotation(this, "http://www.eclipse.org/oomph/setup/Enablement", new String[] { "variableName", "setup.tasks.p2", "repository",
        "http://updates.vendor.example/update/profiles", "installableUnits",
        "de.ixveza.eclipse.launcher.client.feature.group de.ixveza.eclipse.launcher.oomph.tasks.feature.group" });
  }
} //ProfilesPDEPackageImpl
