/*
 * Defines the EMF metamodel for Web Tools server setup: two task classes holding runtimes and
 * servers, runtime, server and module classes, and a string-to-object map entry class backing
 * their attribute and property maps. init() reuses or creates the package, forces the Oomph setup
 * package to load, then runs createPackageContents, which allocates each class and its features by
 * feature ID, and initializePackageContents, which sets supertypes, names, types and
 * multiplicities, before freezing and registering it. The second phase finds features by position
 * in each class's own feature list, so both methods must agree on the order and kind of every
 * feature.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.wst.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.wst.JavaServerRuntime;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.JavaServerTask;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.Server;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerModule;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerRuntime;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerTask;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.oomph.base.BasePackage;
import org.eclipse.oomph.setup.SetupPackage;

/**
 * An implementation of the model <b>Package</b>. Feature IDs follow the supertype's features: a
 * server task's own features start at 10 (after the setup task's), the others' at 1 (after the
 * model element's annotations).
 */
public class ProfilesWSTPackageImpl extends EPackageImpl implements ProfilesWSTPackage
{
  /**
   * Each EClass field stays null until createPackageContents runs; the getters below return these
   * fields as they are.
   */
  private EClass serverTaskEClass = null;

  private EClass javaServerTaskEClass = null;

  private EClass serverRuntimeEClass = null;

  private EClass javaServerRuntimeEClass = null;

  private EClass serverEClass = null;

  private EClass serverModuleEClass = null;

  private EClass stringToObjectMapEntryEClass = null;

  /**
   * Instances come only from init(); passing the factory's eINSTANCE links factory and package.
   */
  private ProfilesWSTPackageImpl()
  {
    super(eNS_URI, ProfilesWSTFactory.eINSTANCE);
  }

  private static boolean isInited = false;

  /**
   * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.
   */
  public static ProfilesWSTPackage init()
  {
    if (isInited)
    {
      // Later calls return whatever the registry holds for the namespace, which after a completed
      // first call is the package stored below.
      return (ProfilesWSTPackage)EPackage.Registry.INSTANCE.getEPackage(eNS_URI);
    }

    ProfilesWSTPackageImpl theProfilesWSTPackage = (ProfilesWSTPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof ProfilesWSTPackageImpl ? EPackage.Registry.INSTANCE
        .get(eNS_URI) : new ProfilesWSTPackageImpl());

    // Set before the setup package is touched, so an init() reached again while it loads returns
    // early instead of building twice.
    isInited = true;

    // Obtain or create and register interdependencies
    SetupPackage.eINSTANCE.eClass();

    // Features must exist before initializePackageContents casts and names them, and freeze runs
    // only after both phases.
    theProfilesWSTPackage.createPackageContents();
    theProfilesWSTPackage.initializePackageContents();
    theProfilesWSTPackage.freeze();

    EPackage.Registry.INSTANCE.put(eNS_URI, theProfilesWSTPackage);
    return theProfilesWSTPackage;
  }

  public EClass getServerTask()
  {
    return serverTaskEClass;
  }

  public EClass getJavaServerTask()
  {
    return javaServerTaskEClass;
  }

  public EClass getServerRuntime()
  {
    return serverRuntimeEClass;
  }

  public EClass getJavaServerRuntime()
  {
    return javaServerRuntimeEClass;
  }

  public EClass getServer()
  {
    return serverEClass;
  }

  public EClass getServerModule()
  {
    return serverModuleEClass;
  }

  public EClass getStringToObjectMapEntry()
  {
    return stringToObjectMapEntryEClass;
  }

  public ProfilesWSTFactory getProfilesWSTFactory()
  {
    return (ProfilesWSTFactory)getEFactoryInstance();
  }

  /**
   * isCreated and isInitialized make each phase do nothing after its first run.
   */
  private boolean isCreated = false;

  public void createPackageContents()
  {
    if (isCreated)
    {
      return;
    }
    isCreated = true;

    serverTaskEClass = createEClass(SERVER_TASK);
    // 10 becomes runtimes and 11 servers.
    createEReference(serverTaskEClass, 10);
    createEReference(serverTaskEClass, 11);

    javaServerTaskEClass = createEClass(JAVA_SERVER_TASK);

    serverRuntimeEClass = createEClass(SERVER_RUNTIME);
    // IDs 1 to 6 become id, runtimeId, name, type, download and location; 0 is inherited from
    // ModelElement.
    for (int id = 1; id <= 6; id++)
    {
      createEAttribute(serverRuntimeEClass, id);
    }
    // 7 is the attributes map, the only reference of a runtime.
    createEReference(serverRuntimeEClass, 7);

    javaServerRuntimeEClass = createEClass(JAVA_SERVER_RUNTIME);
    // JavaServerRuntime inherits IDs 0 to 7, so its one own feature, javaRuntime, is 8 and sits at
    // own index 0.
    createEAttribute(javaServerRuntimeEClass, 8);

    serverEClass = createEClass(SERVER);
    // 1 to 4 are id, serverId, name and type; the runtime reference, 5, is created between the
    // attribute runs so its list position matches the initEReference at index 4.
    for (int id = 1; id <= 4; id++)
    {
      createEAttribute(serverEClass, id);
    }
    createEReference(serverEClass, 5);
    // 6 to 8 are host, publish and start; 9 and 10 are the attributes and modules lists.
    for (int id = 6; id <= 8; id++)
    {
      createEAttribute(serverEClass, id);
    }
    createEReference(serverEClass, 9);
    createEReference(serverEClass, 10);

    serverModuleEClass = createEClass(SERVER_MODULE);
    // 1 to 3 are id, moduleId and type; 4 is the properties map.
    for (int id = 1; id <= 3; id++)
    {
      createEAttribute(serverModuleEClass, id);
    }
    createEReference(serverModuleEClass, 4);

    // The map entry class has no supertype, so key and value take IDs 0 and 1.
    stringToObjectMapEntryEClass = createEClass(STRING_TO_OBJECT_MAP_ENTRY);
    createEAttribute(stringToObjectMapEntryEClass, 0);
    createEAttribute(stringToObjectMapEntryEClass, 1);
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

    // Both packages are taken from the global registry, so they must be registered before this
    // runs; init() touches SetupPackage.eINSTANCE for that.
    SetupPackage theSetupPackage = (SetupPackage)EPackage.Registry.INSTANCE.getEPackage(SetupPackage.eNS_URI);
    BasePackage theBasePackage = (BasePackage)EPackage.Registry.INSTANCE.getEPackage(BasePackage.eNS_URI);

    // These supertypes fix the inherited feature counts that the IDs in createPackageContents
    // assume: SetupTask for ServerTask, ModelElement for runtime, server and module, and the base
    // classes for the two Java variants.
    serverTaskEClass.getESuperTypes().add(theSetupPackage.getSetupTask());
    javaServerTaskEClass.getESuperTypes().add(serverTaskEClass);
    serverRuntimeEClass.getESuperTypes().add(theBasePackage.getModelElement());
    javaServerRuntimeEClass.getESuperTypes().add(serverRuntimeEClass);
    serverEClass.getESuperTypes().add(theBasePackage.getModelElement());
    serverModuleEClass.getESuperTypes().add(theBasePackage.getModelElement());

    // initEClass sets the instance class that attribute() and containment() read through
    // getInstanceClass(), so each class is initialized before its features.
    initEClass(serverTaskEClass, ServerTask.class, "ServerTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // The index is the position in the class's own feature list, not the feature ID: index 0 here
    // is feature 10.
    containment(serverTaskEClass, 0, serverRuntimeEClass, "runtimes");
    containment(serverTaskEClass, 1, serverEClass, "servers");

    initEClass(javaServerTaskEClass, JavaServerTask.class, "JavaServerTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

    initEClass(serverRuntimeEClass, ServerRuntime.class, "ServerRuntime", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    attribute(serverRuntimeEClass, 0, ecorePackage.getEString(), "id", IS_ID);
    attribute(serverRuntimeEClass, 1, ecorePackage.getEString(), "runtimeId", !IS_ID);
    attribute(serverRuntimeEClass, 2, ecorePackage.getEString(), "name", !IS_ID);
    attribute(serverRuntimeEClass, 3, ecorePackage.getEString(), "type", !IS_ID);
    attribute(serverRuntimeEClass, 4, ecorePackage.getEBoolean(), "download", !IS_ID);
    attribute(serverRuntimeEClass, 5, ecorePackage.getEString(), "location", !IS_ID);
    containment(serverRuntimeEClass, 6, stringToObjectMapEntryEClass, "attributes");

    initEClass(javaServerRuntimeEClass, JavaServerRuntime.class, "JavaServerRuntime", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    attribute(javaServerRuntimeEClass, 0, ecorePackage.getEString(), "javaRuntime", !IS_ID);

    initEClass(serverEClass, Server.class, "Server", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    attribute(serverEClass, 0, ecorePackage.getEString(), "id", IS_ID);
    attribute(serverEClass, 1, ecorePackage.getEString(), "serverId", !IS_ID);
    attribute(serverEClass, 2, ecorePackage.getEString(), "name", !IS_ID);
    attribute(serverEClass, 3, ecorePackage.getEString(), "type", !IS_ID);
    // Own index 4 is feature 5, made by createEReference; as the one single-valued,
    // non-containment reference it is written out in full: it points at a runtime whose container
    // is elsewhere and resolves proxies.
    initEReference((EReference)serverEClass.getEStructuralFeatures().get(4), serverRuntimeEClass, null, "runtime", null, 0, 1, Server.class, !IS_TRANSIENT, !IS_VOLATILE,
        IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    attribute(serverEClass, 5, ecorePackage.getEString(), "host", !IS_ID);
    attribute(serverEClass, 6, ecorePackage.getEBoolean(), "publish", !IS_ID);
    attribute(serverEClass, 7, ecorePackage.getEBoolean(), "start", !IS_ID);
    // Example of the shift: index 8 is feature 9, attributes, and index 9 is feature 10, modules.
    containment(serverEClass, 8, stringToObjectMapEntryEClass, "attributes");
    containment(serverEClass, 9, serverModuleEClass, "modules");

    initEClass(serverModuleEClass, ServerModule.class, "ServerModule", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    attribute(serverModuleEClass, 0, ecorePackage.getEString(), "id", IS_ID);
    attribute(serverModuleEClass, 1, ecorePackage.getEString(), "moduleId", !IS_ID);
    attribute(serverModuleEClass, 2, ecorePackage.getEString(), "type", !IS_ID);
    containment(serverModuleEClass, 3, stringToObjectMapEntryEClass, "properties");

    // A Map.Entry instance class with key and value features is EMF's convention for map entries,
    // so the containment lists of this type appear as EMap in the interfaces and the factory
    // builds the entries through EFactoryImpl.
    initEClass(stringToObjectMapEntryEClass, Map.Entry.class, "StringToObjectMapEntry", !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
    attribute(stringToObjectMapEntryEClass, 0, ecorePackage.getEString(), "key", !IS_ID);
    // EJavaObject lets the value hold any Java object.
    attribute(stringToObjectMapEntryEClass, 1, ecorePackage.getEJavaObject(), "value", !IS_ID);

    // Create resource
    createResource("http://updates.vendor.example/update/profiles/models/ProfilesWST.ecore");

    // http://www.eclipse.org/emf/2002/Ecore
    addAnnotation(this, "http://www.eclipse.org/emf/2002/Ecore", new String[] { "schemaLocation",
        "http://updates.vendor.example/update/profiles/models/ProfilesWST.ecore" });
    // http://www.eclipse.org/oomph/setup/Enablement: the model lives in the tasks bundle
    addAnnotation(this, "http://www.eclipse.org/oomph/setup/Enablement", new String[] { "variableName", "setup.tasks.p2", "repository",
        "http://updates.vendor.example/update/profiles", "installableUnits",
        "de.ixveza.eclipse.launcher.client.feature.group de.ixveza.eclipse.launcher.oomph.tasks.feature.group" });
  }

  /**
   * Initializes the index-th own feature of the class as an optional single-valued attribute.
   */
  private void attribute(EClass eClass, int index, EClassifier type, String name, boolean isID)
  {
    // Multiplicity 0..1 with no default; the cast needs createPackageContents to have made an
    // EAttribute at this position, otherwise a ClassCastException is thrown.
    initEAttribute((EAttribute)eClass.getEStructuralFeatures().get(index), type, name, null, 0, 1, eClass.getInstanceClass(), !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
        !IS_UNSETTABLE, isID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
  }

  /**
   * Initializes the index-th own feature of the class as a containment list.
   */
  private void containment(EClass eClass, int index, EClass type, String name)
  {
    // Upper bound -1 means unbounded; as a composite the list owns its elements, and proxies are
    // not resolved on access.
    initEReference((EReference)eClass.getEStructuralFeatures().get(index), type, null, name, null, 0, -1, eClass.getInstanceClass(), !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
        IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
  }
} //ProfilesWSTPackageImpl
