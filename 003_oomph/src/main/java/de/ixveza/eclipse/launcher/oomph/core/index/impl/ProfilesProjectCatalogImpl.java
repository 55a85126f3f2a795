/*
 * Makes an Oomph project catalog whose projects are addressed by profile id instead of list
 * position. Fragment segments go through the shared projectsResolver in both directions. When
 * reading, it finds a project by id, or creates, resolves and adds a proxy to that profile's
 * project URI; when writing, it produces the id form. The first getProjects call, or the first
 * eIsSet call on projects, made once the catalog sits in a resource set registers a
 * ProfileProxyReferenceCreator on that set. That creator is bound to this catalog's projects
 * reference, and its mapping turns matching profile references into those same project URIs.
 */
package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProjectCatalog;
import de.ixveza.eclipse.launcher.oomph.core.index.util.EObjectFragmentHelper;
import de.ixveza.eclipse.launcher.oomph.core.index.util.ProfileProxyReferenceCreator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.oomph.setup.Project;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.impl.ProjectCatalogImpl;

public class ProfilesProjectCatalogImpl extends ProjectCatalogImpl implements ProfilesProjectCatalog {
  protected ProfilesProjectCatalogImpl() {
    super();
  }

  @Override
  protected EClass eStaticClass() {
    return ProfilesIndexPackage.Literals.PROFILES_PROJECT_CATALOG;
  }

  /**
   * Only a catalog with this name also accepts references into the profiles projects resource;
   * other catalogs answer only index references that name them.
   */
  private static final String DEFAULT_CATALOG_NAME = "de.ixveza.profiles";

  @Override
  public EObject eObjectForURIFragmentSegment(String uriFragmentSegment) {
    // Segments of the form @feature[@id='x'] are resolved by id through the helper; any other
    // segment falls back to the inherited lookup via defaultEObjectForURIFragmentSegment.
    return projectsResolver.eObjectForURIFragmentSegment(this, uriFragmentSegment);
  }

  /**
   * Gives the anonymous resolver a way to reach the superclass lookup on the target catalog.
   */
  private EObject defaultEObjectForURIFragmentSegment(String uriFragmentSegment) {
    return super.eObjectForURIFragmentSegment(uriFragmentSegment);
  }

  @Override
  public String eURIFragmentSegment(EStructuralFeature eStructuralFeature, EObject eObject) {
    // Only projects get id segments, for example @projects[@id='foo']; a project without an id,
    // and every other feature, keeps the inherited segment.
    if (SetupPackage.Literals.PROJECT_CONTAINER__PROJECTS == eStructuralFeature) {
      String idSegment = projectsResolver.eURIFragmentSegment(this, eStructuralFeature, eObject);
      if (idSegment != null) {
        return idSegment;
      }
    }

    return super.eURIFragmentSegment(eStructuralFeature, eObject);
  }

  private static final Pattern PROJECT_REFERENCE_FRAGMENT_PATTERN = Pattern.compile("^//@projects\\[@id='([^']+)'\\]");
  private static final Pattern PROJECT_CATALOG_REFERENCE_FRAGMENT_PATTERN =
      Pattern.compile("^//@projectCatalogs\\[name='([^']+)'\\]/@projects\\[@id='([^']+)'\\]");

  /**
   * A profile's project is addressed as the root of its profile resource, hence fragment "/"; the
   * resolver's proxies and the reference creator both build URIs here, so they agree.
   */
  protected static URI createProjectURI(String profileId) {
    return ProfilesURIHandlerImpl.createProfileURI(profileId).appendFragment("/");
  }

  private static final EObjectFragmentHelper projectsResolver = new EObjectFragmentHelper() {

    @Override
    protected EObject resolve(EObject target, EReference eReference, String idPredicate) {
      // Called only when no existing project has the id; the unresolved proxy is then resolved,
      // type-checked and added to projects by the helper.
      if (eReference == SetupPackage.Literals.PROJECT_CONTAINER__PROJECTS) {
        final URI projectURI = createProjectURI(idPredicate);
        return createProxy(eReference.getEReferenceType(), projectURI);
      }
      return null;
    }

    @Override
    protected EObject eObjectForURIFragmentSegmentDelegate(EObject target, String uriFragmentSegment) {
      return ((ProfilesProjectCatalogImpl) target).defaultEObjectForURIFragmentSegment(uriFragmentSegment);
    }

    @Override
    protected String getId(EObject target, EObject value) {
      return getId(target, (Project) value);
    }
  };

  /**
   * Volatile so the unsynchronized first check sees a true written under the lock by another
   * thread; it stays false while the catalog has no resource set, so registration is retried on
   * later calls.
   */
  private volatile boolean projectsInitialized = false;

  @Override
  public EList<Project> getProjects() {
    if (!projectsInitialized) {
      Resource eResource = eResource();
      ResourceSet resourceSet = eResource == null ? null : eResource.getResourceSet();
      if (resourceSet != null) {
        // Lock on something to ensure all clients stay blocked until initialization completes
        synchronized (resourceSet) {
          if (!projectsInitialized) {
            EList<Adapter> eAdapters = resourceSet.eAdapters();
            for (Adapter adapter : eAdapters) {
              // An adapter reporting itself as both a proxy reference creator and an adapter for
              // this catalog means registration already happened.
              if (adapter.isAdapterForType(ProfileProxyReferenceCreator.class) && adapter.isAdapterForType(this)) {
                projectsInitialized = true;
                break;
              }
            }

            if (!projectsInitialized) {
              projectsInitialized = true;
              // The flag is set before adding, so a re-entrant getProjects on the same thread
              // while the adapter attaches returns without registering a second one.
              resourceSet.eAdapters().add(createProxyReferenceCreator());
            }
          }
        }
      }
    }

    return super.getProjects();
  }

  @Override
  public boolean eIsSet(int featureID) {
    // Asking whether projects are set runs the same one-time registration as getProjects before
    // answering.
    if (featureID == ProfilesIndexPackage.PROFILES_PROJECT_CATALOG__PROJECTS && !projectsInitialized) {
      getProjects();
    }

    return super.eIsSet(featureID);
  }

  private ProfileProxyReferenceCreator createProxyReferenceCreator() {
    return new ProfileProxyReferenceCreator() {

      @Override
      protected URI resolveHandledProfileUri(URI profileReference) {
        URI resourceUri = profileReference.trimFragment();
        String fragment = profileReference.fragment();

        String profileId = null;
        // Index references match only when the fragment names this catalog; references into the
        // projects resource are accepted only by the default-named catalog, and any other URI
        // gives null.
        if (ProfilesURIHandlerImpl.PROFILES_INDEX_URI.equals(resourceUri)) {
          Matcher matcher = PROJECT_CATALOG_REFERENCE_FRAGMENT_PATTERN.matcher(fragment);
          if (matcher.find()) {
            String catalogName = matcher.group(1);
            if (catalogName.equals(getName())) {
              profileId = matcher.group(2);
            }
          }
        } else if (ProfilesURIHandlerImpl.PROFILES_PROJECTS_URI.equals(resourceUri) && DEFAULT_CATALOG_NAME.equals(getName())) {
          Matcher matcher = PROJECT_REFERENCE_FRAGMENT_PATTERN.matcher(fragment);
          if (matcher.find()) {
            profileId = matcher.group(1);
          }
        }

        // For example, id foo becomes createProjectURI("foo"), the same URI the resolver's proxies
        // carry.
        return profileId != null ? createProjectURI(profileId) : null;
      }

      @Override
      protected EReference getTargetReference() {
        return SetupPackage.Literals.PROJECT_CONTAINER__PROJECTS;
      }

      @Override
      protected EObject getContext() {
        return ProfilesProjectCatalogImpl.this;
      }

    };
  }

} //ProfilesProjectCatalogImpl
