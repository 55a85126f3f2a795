/*
 * Builds, registers and exposes the EMF metadata for seven task model classes and their features.
 * init() is the entry point: it reuses a registered instance or constructs one, forces the Oomph
 * setup p2 package to load, and then runs two steps in order. createPackageContents makes the bare
 * classes and features; initializePackageContents sets names, supertypes, types and multiplicities
 * and attaches annotations. init then freezes the package and puts it in the global registry. The
 * feature getters look features up by position, so they work only after createPackageContents has
 * run, and they depend on the order in which it creates features.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.BuildWorkspaceTask;
import de.ixveza.eclipse.launcher.oomph.tasks.CopyCustomTasksTask;
import de.ixveza.eclipse.launcher.oomph.tasks.FailTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesEclipseIniTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesP2Task;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesProjectSetImportTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.oomph.base.BasePackage;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.p2.SetupP2Package;

/**
 * An implementation of the model <b>Package</b>.
 */
public class ProfilesTasksPackageImpl extends EPackageImpl implements ProfilesTasksPackage
{
  /**
   * Each EClass field stays null until createPackageContents assigns it, and the class getters
   * return these fields directly, so they yield null before that step.
   */
  private EClass profilesP2TaskEClass = null;

  private EClass profilesEclipseIniTaskEClass = null;

  private EClass failTaskEClass = null;

  private EClass buildWorkspaceTaskEClass = null;

  private EClass profilesProjectSetImportTaskEClass = null;

  private EClass teamProjectReferenceEClass = null;

  private EClass copyCustomTasksTaskEClass = null;

  /**
   * Creates an instance of the model <b>Package</b> for the package namespace URI.
   * <p>The package should be created via the static factory method {@link #init init()},
   * which also initializes the package, or returns the registered package,
   * if one already exists.
   * @see #init()
   */
  private ProfilesTasksPackageImpl()
  {
    // Hands the namespace URI and the factory singleton to EPackageImpl; the same URI string is
    // the registry key used in init and is set again as nsURI in initializePackageContents.
    super("http://ns.ixveza.de/profiles/Tasks/1.0", ProfilesTasksFactory.eINSTANCE);
  }

  /**
   * Static guard shared by all callers, so only the first init call builds the package and later
   * calls fetch it from the registry.
   */
  private static boolean isInited = false;

  /**
   * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.
   * @see #createPackageContents()
   * @see #initializePackageContents()
   */
  public static ProfilesTasksPackage init()
  {
    if (isInited)
    {
      // Later calls return whatever the global registry holds under the namespace URI, which is
      // the instance the first call put there at the end of init.
      return (ProfilesTasksPackage)EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza.de/profiles/Tasks/1.0");
    }

    // Obtain or create and register package
    ProfilesTasksPackageImpl theProfilesTasksPackage = (ProfilesTasksPackageImpl)(EPackage.Registry.INSTANCE.get("http://ns.ixveza.de/profiles/Tasks/1.0") instanceof ProfilesTasksPackageImpl ? EPackage.Registry.INSTANCE
        .get("http://ns.ixveza.de/profiles/Tasks/1.0") : new ProfilesTasksPackageImpl());

    // Set before the contents are built, so a nested init call made while they are being built
    // returns at once instead of starting again; the SetupP2Package.eINSTANCE access below forces
    // that package to load so the registry lookups during initialization can find it.
    isInited = true;

    // Obtain or create and register interdependencies
    SetupP2Package.eINSTANCE.eClass();

    // Create package meta-data objects
    theProfilesTasksPackage.createPackageContents();

    // Initialize created meta-data
    theProfilesTasksPackage.initializePackageContents();

    // Mark meta-data to indicate it can't be changed
    theProfilesTasksPackage.freeze();

    // Update the registry and return the package
    EPackage.Registry.INSTANCE.put("http://ns.ixveza.de/profiles/Tasks/1.0", theProfilesTasksPackage);
    return theProfilesTasksPackage;
  }

  public EClass getProfilesP2Task()
  {
    // Class getters return the cached EClass fields and are null until createPackageContents has
    // run.
    return profilesP2TaskEClass;
  }

  public EClass getProfilesEclipseIniTask()
  {
    return profilesEclipseIniTaskEClass;
  }

  public EClass getFailTask()
  {
    return failTaskEClass;
  }

  public EClass getBuildWorkspaceTask()
  {
    return buildWorkspaceTaskEClass;
  }

  public EAttribute getBuildWorkspaceTask_RefreshBeforeBuild()
  {
    // Features are read by index in creation order; for BuildWorkspaceTask that is 0
    // refreshBeforeBuild, 1 refreshAfterBuild, 2 clean, 3 refreshOnly, 4 triggeredBy, so
    // reordering the create calls would make these getters return the wrong feature or fail the
    // cast.
    return (EAttribute)buildWorkspaceTaskEClass.getEStructuralFeatures().get(0);
  }

  public EAttribute getBuildWorkspaceTask_RefreshAfterBuild()
  {
    return (EAttribute)buildWorkspaceTaskEClass.getEStructuralFeatures().get(1);
  }

  public EAttribute getBuildWorkspaceTask_Clean()
  {
    return (EAttribute)buildWorkspaceTaskEClass.getEStructuralFeatures().get(2);
  }

  public EAttribute getBuildWorkspaceTask_RefreshOnly()
  {
    return (EAttribute)buildWorkspaceTaskEClass.getEStructuralFeatures().get(3);
  }

  public EReference getBuildWorkspaceTask_TriggeredBy()
  {
    // triggeredBy is the only reference among the five BuildWorkspaceTask features, and the cast
    // to EReference relies on it staying at index 4.
    return (EReference)buildWorkspaceTaskEClass.getEStructuralFeatures().get(4);
  }

  public EClass getProfilesProjectSetImportTask()
  {
    return profilesProjectSetImportTaskEClass;
  }

  public EReference getProfilesProjectSetImportTask_ProjectReferences()
  {
    // projectReferences is the single feature of ProfilesProjectSetImportTask, hence index 0.
    return (EReference)profilesProjectSetImportTaskEClass.getEStructuralFeatures().get(0);
  }

  public EClass getTeamProjectReference()
  {
    return teamProjectReferenceEClass;
  }

  public EAttribute getTeamProjectReference_Provider()
  {
    // For TeamProjectReference, index 0 is provider and index 1 is reference, matching the order
    // of the two createEAttribute calls.
    return (EAttribute)teamProjectReferenceEClass.getEStructuralFeatures().get(0);
  }

  public EAttribute getTeamProjectReference_Reference()
  {
    return (EAttribute)teamProjectReferenceEClass.getEStructuralFeatures().get(1);
  }

  public EClass getCopyCustomTasksTask()
  {
    return copyCustomTasksTaskEClass;
  }

  public ProfilesTasksFactory getProfilesTasksFactory()
  {
    // Returns the factory given to the constructor, cast to this model's factory interface.
    return (ProfilesTasksFactory)getEFactoryInstance();
  }

  /**
   * Per-instance guard for createPackageContents, separate from the static isInited flag used by
   * init.
   */
  private boolean isCreated = false;

  /**
   * Creates the meta-model objects for the package.  This method is
   * guarded to have no effect on any invocation but its first.
   */
  public void createPackageContents()
  {
    if (isCreated)
    {
      return;
    }
    // Set before any classes are made, so a repeated call returns without creating duplicate
    // classes.
    isCreated = true;

    // Create classes and their features
    profilesP2TaskEClass = createEClass(PROFILES_P2_TASK);

    profilesEclipseIniTaskEClass = createEClass(PROFILES_ECLIPSE_INI_TASK);

    failTaskEClass = createEClass(FAIL_TASK);

    // Features are appended to each class in call order, and that order is the one the index-based
    // getters read back.
    buildWorkspaceTaskEClass = createEClass(BUILD_WORKSPACE_TASK);
    createEAttribute(buildWorkspaceTaskEClass, BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD);
    createEAttribute(buildWorkspaceTaskEClass, BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD);
    createEAttribute(buildWorkspaceTaskEClass, BUILD_WORKSPACE_TASK__CLEAN);
    createEAttribute(buildWorkspaceTaskEClass, BUILD_WORKSPACE_TASK__REFRESH_ONLY);
    createEReference(buildWorkspaceTaskEClass, BUILD_WORKSPACE_TASK__TRIGGERED_BY);

    // The projectReferences reference gets its target type, TeamProjectReference, only in
    // initializePackageContents, after every class has been created.
    profilesProjectSetImportTaskEClass = createEClass(PROFILES_PROJECT_SET_IMPORT_TASK);
    createEReference(profilesProjectSetImportTaskEClass, PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES);

    teamProjectReferenceEClass = createEClass(TEAM_PROJECT_REFERENCE);
    createEAttribute(teamProjectReferenceEClass, TEAM_PROJECT_REFERENCE__PROVIDER);
    createEAttribute(teamProjectReferenceEClass, TEAM_PROJECT_REFERENCE__REFERENCE);

    copyCustomTasksTaskEClass = createEClass(COPY_CUSTOM_TASKS_TASK);
  }

  /**
   * Per-instance guard for initializePackageContents.
   */
  private boolean isInitialized = false;

  /**
   * Completes the initialization of the package and its meta-model.  This
   * method is guarded to have no effect on any invocation but its first.
   */
  public void initializePackageContents()
  {
    if (isInitialized)
    {
      return;
    }
    // Set first, so a repeated call cannot add the supertypes and annotations a second time.
    isInitialized = true;

    // Initialize package
    setName("tasks");
    // Name, prefix and namespace URI are what a serialized model uses to identify this package.
    setNsPrefix("profiles");
    setNsURI("http://ns.ixveza.de/profiles/Tasks/1.0");

    // Obtain other dependent packages
    SetupP2Package theSetupP2Package = (SetupP2Package)EPackage.Registry.INSTANCE.getEPackage(SetupP2Package.eNS_URI);
    // These casts assume each package is already in the global registry; init loads SetupP2Package
    // before this method runs.
    SetupPackage theSetupPackage = (SetupPackage)EPackage.Registry.INSTANCE.getEPackage(SetupPackage.eNS_URI);
    BasePackage theBasePackage = (BasePackage)EPackage.Registry.INSTANCE.getEPackage(BasePackage.eNS_URI);

    // Add supertypes to classes
    profilesP2TaskEClass.getESuperTypes().add(theSetupP2Package.getP2Task());
    profilesEclipseIniTaskEClass.getESuperTypes().add(theSetupPackage.getEclipseIniTask());
    failTaskEClass.getESuperTypes().add(theSetupPackage.getSetupTask());
    buildWorkspaceTaskEClass.getESuperTypes().add(theSetupPackage.getSetupTask());
    profilesProjectSetImportTaskEClass.getESuperTypes().add(theSetupPackage.getSetupTask());
    teamProjectReferenceEClass.getESuperTypes().add(theBasePackage.getModelElement());
    copyCustomTasksTaskEClass.getESuperTypes().add(theSetupPackage.getSetupTask());

    // Initialize classes and features
    initEClass(profilesP2TaskEClass, ProfilesP2Task.class, "ProfilesP2Task", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

    // Every class is declared concrete and non-interface, and is bound to its generated Java
    // interface.
    initEClass(profilesEclipseIniTaskEClass, ProfilesEclipseIniTask.class, "ProfilesEclipseIniTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

    initEClass(failTaskEClass, FailTask.class, "FailTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

    initEClass(buildWorkspaceTaskEClass, BuildWorkspaceTask.class, "BuildWorkspaceTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // Each of the four BuildWorkspaceTask flags is a single-valued optional EBoolean (bounds 0 to
    // 1) with no default literal given, and none of them is unsettable.
    initEAttribute(getBuildWorkspaceTask_RefreshBeforeBuild(), ecorePackage.getEBoolean(), "refreshBeforeBuild", null, 0, 1, BuildWorkspaceTask.class, !IS_TRANSIENT, !IS_VOLATILE,
        IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getBuildWorkspaceTask_RefreshAfterBuild(), ecorePackage.getEBoolean(), "refreshAfterBuild", null, 0, 1, BuildWorkspaceTask.class, !IS_TRANSIENT, !IS_VOLATILE,
        IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getBuildWorkspaceTask_Clean(), ecorePackage.getEBoolean(), "clean", null, 0, 1, BuildWorkspaceTask.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
        !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getBuildWorkspaceTask_RefreshOnly(), ecorePackage.getEBoolean(), "refreshOnly", null, 0, 1, BuildWorkspaceTask.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
        !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    // triggeredBy is many-valued (upper bound -1) and not a containment, and it resolves proxies,
    // so it points at SetupTask instances owned elsewhere.
    initEReference(getBuildWorkspaceTask_TriggeredBy(), theSetupPackage.getSetupTask(), null, "triggeredBy", null, 0, -1, BuildWorkspaceTask.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
        !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

    initEClass(profilesProjectSetImportTaskEClass, ProfilesProjectSetImportTask.class, "ProfilesProjectSetImportTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // projectReferences is a many-valued containment with proxy resolution off, so each
    // TeamProjectReference belongs to exactly one import task.
    initEReference(getProfilesProjectSetImportTask_ProjectReferences(), getTeamProjectReference(), null, "projectReferences", null, 0, -1, ProfilesProjectSetImportTask.class, !IS_TRANSIENT,
        !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

    initEClass(teamProjectReferenceEClass, TeamProjectReference.class, "TeamProjectReference", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // provider and reference both have lower bound 1, which makes each of them a required string.
    initEAttribute(getTeamProjectReference_Provider(), ecorePackage.getEString(), "provider", null, 1, 1, TeamProjectReference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
        !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getTeamProjectReference_Reference(), ecorePackage.getEString(), "reference", null, 1, 1, TeamProjectReference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
        !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

    // CopyCustomTasksTask adds no features of its own beyond those of SetupTask.
    initEClass(copyCustomTasksTaskEClass, CopyCustomTasksTask.class, "CopyCustomTasksTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

    // Create resource
    createResource("http://updates.vendor.example/update/profiles/models/ProfilesTasks.ecore");

    // Create annotations
    // http://www.eclipse.org/emf/2002/Ecore
    createEcoreAnnotations();
    // http://www.eclipse.org/oomph/setup/Enablement
    createEnablementAnnotations();
    // http://www.eclipse.org/oomph/base/LabelProvider
    createLabelProviderAnnotations();
  }

  /**
   * Initializes the annotations for <b>http://www.eclipse.org/emf/2002/Ecore</b>.
   */
  protected void createEcoreAnnotations()
  {
    // Adds the Ecore annotation that records the schema location of this model.
    String source = "http://www.eclipse.org/emf/2002/Ecore";	
    // Annotation details are given as alternating key and value strings.
    addAnnotation
      (this, 
       source, 
       new String[] 
       {
       "schemaLocation", "http://updates.vendor.example/update/profiles/models/ProfilesTasks.ecore"
       });
  }

  /**
   * Initializes the annotations for <b>http://www.eclipse.org/oomph/setup/Enablement</b>.
   */
  protected void createEnablementAnnotations()
  {
    // The Enablement annotation names the p2 repository and the installable units that supply
    // these task implementations, together with the variable name setup.tasks.p2.
    String source = "http://www.eclipse.org/oomph/setup/Enablement";	
    addAnnotation
      (this, 
       source, 
       new String[] 
       {
       "variableName", "setup.tasks.p2",
       "repository", "http://updates.vendor.example/update/profiles",
       "installableUnits", "de.ixveza.eclipse.launcher.client.feature.group de.ixveza.eclipse.launcher.oomph.tasks.feature.group"
       });
  }

  /**
   * Initializes the annotations for <b>http://www.eclipse.org/oomph/base/LabelProvider</b>.
   */
  protected void createLabelProviderAnnotations()
  {
    // The label provider annotation gives the base location from which icons for the model classes
    // are resolved.
    String source = "http://www.eclipse.org/oomph/base/LabelProvider";	
    addAnnotation
      (this, 
       source, 
       new String[] 
       {
       "imageBaseURI", "http://updates.vendor.example/update/profiles/icons/full/obj16"
       });
  }

} //ProfilesTasksPackageImpl
