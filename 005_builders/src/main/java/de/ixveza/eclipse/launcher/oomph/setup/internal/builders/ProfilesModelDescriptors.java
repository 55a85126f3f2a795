/*
 * Describes three EMF models by namespace URI, model URI, local model URI and package class name.
 * MAVEN is built from the inherited oomph helpers, while PDE and WST go through the profiles
 * helpers in Util. Those helpers use a base URL, namespace base and version read once from
 * ProfilesTasksPackage when Util is initialised, with built-in defaults as fallback.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders;

import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.CoreModelDescriptors;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model.ModelDescriptor;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;

import org.eclipse.emf.common.util.URI;

public enum ProfilesModelDescriptors implements ModelDescriptor
{
  MAVEN("Maven"), //
  PDE("PDE", true), //
  WST("WST", true)//
  ;

  private final String nsUri;

  private final URI modelUri;

  private final URI localModelUri;

  private final String packageClassName;

  private ProfilesModelDescriptors(String simpleName)
  {
    // Uses helpers inherited from CoreModelDescriptors.Util; the model URI is computed once for
    // its own field and again for the local URI.
    this(Util.oomphNsUri(simpleName), Util.oomphModelUri(simpleName), Util.oomphLocalModelUri(Util.oomphModelUri(simpleName)),
        Util.oomphPackageClassName(simpleName));
  }

  /**
   * The boolean is never read; passing it only picks this constructor and thus the profiles
   * helpers.
   */
  private ProfilesModelDescriptors(String simpleName, boolean isProfilesModel)
  {
    this(Util.profilesNsUri(simpleName), Util.profilesModelUri(simpleName), Util.profilesLocalModelUri(Util.profilesModelUri(simpleName)), Util
        .profilesPackageClassName(simpleName));
  }

  private ProfilesModelDescriptors(String nsUri, URI modelUri, URI localModelUri, String packageClassName)
  {
    this.nsUri = nsUri;
    this.modelUri = modelUri;
    this.localModelUri = localModelUri;
    this.packageClassName = packageClassName;
  }

  @Override
  public String getNsUri()
  {
    return nsUri;
  }

  @Override
  public URI getModelUri()
  {
    return modelUri;
  }

  @Override
  public URI getLocalModelUri()
  {
    return localModelUri;
  }

  @Override
  public String getPackageClassName()
  {
    return packageClassName;
  }

  /**
   * Utility class to create model descriptor information.
   */
  public static class Util extends CoreModelDescriptors.Util
  {
    /**
     * Fallback values for when reading from ProfilesTasksPackage fails.
     */
    private static final String DEFAULT_PROFILES_MODEL_BASE_URL = "http://models.launcher.example/update/profiles/models/";

    private static final String DEFAULT_PROFILES_NS_BASE_URI = "http://ns.launcher.example/profiles/";

    private static final String DEFAULT_PROFILES_MODEL_VERSION = "1.0";

    private static final String PROFILES_SETUP_PACKAGE_PREFIX = "de.ixveza.eclipse.launcher.oomph.tasks.";

    private static final String PROFILES_MODEL_BASE_URL;

    private static final String PROFILES_NS_BASE_URI;

    private static final String PROFILES_MODEL_VERSION;

    /**
     * Locals let each final field be assigned exactly once. A failure keeps values read before it:
     * if getNsBaseUri throws, the model base URL keeps its read value while the namespace base and
     * version keep their defaults.
     */
    static
    {
      // read the values from the tasks package, keeping the defaults if that fails
      String profilesModelBaseUrl = DEFAULT_PROFILES_MODEL_BASE_URL;
      String profilesNsBaseUri = DEFAULT_PROFILES_NS_BASE_URI;
      String profilesModelVersion = DEFAULT_PROFILES_MODEL_VERSION;

      try
      {
        profilesModelBaseUrl = ModelDescriptor.Util.getSchemaLocationBaseUrl(ProfilesTasksPackage.eINSTANCE, DEFAULT_PROFILES_MODEL_BASE_URL);
        profilesNsBaseUri = ModelDescriptor.Util.getNsBaseUri(ProfilesTasksPackage.eINSTANCE, DEFAULT_PROFILES_NS_BASE_URI);
        profilesModelVersion = ModelDescriptor.Util.getModelVersion(ProfilesTasksPackage.eINSTANCE, DEFAULT_PROFILES_MODEL_VERSION);
      }
      catch (Exception ex)
      {
        LogHelper.create(ProfilesModelDescriptors.class) //
            .log().error("Dynamic initialization of model descriptors failed. Falling back to default values", ex);
      }

      PROFILES_MODEL_BASE_URL = profilesModelBaseUrl;
      PROFILES_NS_BASE_URI = profilesNsBaseUri;
      PROFILES_MODEL_VERSION = profilesModelVersion;
    }

    public static String profilesNsUri(String simpleName)
    {
      // For "PDE" and version "1.0" this yields the namespace base followed by "PDE/1.0".
      return PROFILES_NS_BASE_URI + simpleName + "/" + PROFILES_MODEL_VERSION;
    }

    public static URI profilesModelUri(String simpleName)
    {
      // For "WST" the file name appended to the base URL is "ProfilesWST.ecore".
      return URI.createURI(PROFILES_MODEL_BASE_URL + "Profiles" + simpleName + ".ecore", true);
    }

    public static String profilesPackageClassName(String simpleName)
    {
      String pkg = simpleName.toLowerCase();
      // "PDE" gives "de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesPDEPackage". A name that
      // lowercases to "tasks" gets no sub-package:
      // "de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage".
      return PROFILES_SETUP_PACKAGE_PREFIX + ("tasks".equals(pkg) ? "" : pkg + ".") + "Profiles" + simpleName + "Package";
    }

    public static URI profilesLocalModelUri(URI modelUri)
    {
      // Derived from the model URI together with this plugin's symbolic name.
      return ModelDescriptor.Util.localModelUri(modelUri, SetupBuildersPlugin.INSTANCE.getSymbolicName());
    }
  }

}
