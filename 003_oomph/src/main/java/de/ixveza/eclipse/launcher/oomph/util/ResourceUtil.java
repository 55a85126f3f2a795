/*
 * Builds EMF resource sets that carry the setup core configuration plus the profiles URI
 * extensions, and finds the resource set already in use by a setup context or model object.
 * Context lookups try the installation, then the user, then the workspace, and use the first that
 * sits in a resource set. The URI converter getters go through those lookups and return null when
 * no set is found. Loading creates a fresh configured set, checks existence, collects load
 * diagnostics into one warning status and logs it through LogHelper, returning null when the load
 * fails.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIResourceFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.base.util.BaseUtil;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.User;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.internal.core.util.SetupCoreUtil;

public class ResourceUtil
{
  /**
   * Create a new {@link ResourceSet} and apply extensions to handle profiles
   * locations
   */
  public static ResourceSet createResourceSet()
  {
    // Setup core configuration is applied first, and the profiles extensions are layered on top of
    // it, so they are the last to be registered.
    ResourceSet resourceSet = SetupCoreUtil.createResourceSet();
    return applyProfilesExtensions(resourceSet);
  }

  /**
   * Configure provided {@link ResourceSet} and apply extensions to handle
   * profiles locations
   */
  public static ResourceSet configureResourceSet(ResourceSet resourceSet)
  {
    SetupCoreUtil.configureResourceSet(resourceSet);
    return applyProfilesExtensions(resourceSet);
  }

  /**
   * Mutates the given set in place and returns the same instance, so calls can be chained.
   */
  public static ResourceSet applyProfilesExtensions(ResourceSet resourceSet)
  {
    ProfilesURIResourceFactory.configureResourceSet(resourceSet);
    return resourceSet;
  }

  /**
   * Each getResourceSet(EObject) call runs with create false, so a null or detached element is
   * skipped. The result is null only when none of the three elements is held in a resource set.
   */
  public static ResourceSet getResourceSet(SetupContext context)
  {
    Installation installation = context.getInstallation();
    ResourceSet resourceSet = getResourceSet(installation);
    if(resourceSet != null)
    {
      return resourceSet;
    }
    User user = context.getUser();
    resourceSet = getResourceSet(user);
    if(resourceSet != null)
    {
      return resourceSet;
    }
    Workspace workspace = context.getWorkspace();
    return getResourceSet(workspace);
  }

  /**
   * Same fallback order as the SetupContext variant: installation, then user, then workspace.
   */
  public static ResourceSet getResourceSet(SetupTaskContext context)
  {
    Installation installation = context.getInstallation();
    ResourceSet resourceSet = getResourceSet(installation);
    if(resourceSet != null)
    {
      return resourceSet;
    }
    User user = context.getUser();
    resourceSet = getResourceSet(user);
    if(resourceSet != null)
    {
      return resourceSet;
    }
    Workspace workspace = context.getWorkspace();
    return getResourceSet(workspace);
  }

  public static ResourceSet getResourceSet(Resource resource)
  {
    return getResourceSet(resource, false);
  }

  /**
   * With create false this returns null for a null or detached resource. With create true, a
   * detached resource is added to a new configured set, and a null resource yields a new empty
   * set.
   */
  public static ResourceSet getResourceSet(Resource resource, boolean create)
  {
    ResourceSet resourceSet = null;
    if(resource != null)
    {
      resourceSet = resource.getResourceSet();
    }
    if(resourceSet == null && create)
    {
      resourceSet = createResourceSet();
      if(resource != null)
      {
        // Adding the resource makes later lookups on it return this same set instead of creating
        // another one.
        resourceSet.getResources().add(resource);
      }
    }
    return resourceSet;
  }

  /**
   * An object outside any resource reaches the Resource variant with a null resource, so with
   * create true it gets an empty new set that does not contain the object.
   */
  public static ResourceSet getResourceSet(EObject eObject, boolean create)
  {
    if(eObject != null)
    {
      Resource resource = eObject.eResource();
      return getResourceSet(resource, create);
    }
    if(create)
    {
      return createResourceSet();
    }
    return null;
  }

  public static ResourceSet getResourceSet(EObject eObject)
  {
    return getResourceSet(eObject, false);
  }

  /**
   * Returns null when the object is not held in a resource that belongs to a set; no set is
   * created here.
   */
  public static URIConverter getUriConverter(EObject eObject)
  {
    ResourceSet resourceSet = getResourceSet(eObject);
    if(resourceSet == null)
    {
      return null;
    }
    return resourceSet.getURIConverter();
  }

  public static URIConverter getUriConverter(Resource resource)
  {
    ResourceSet resourceSet = getResourceSet(resource);
    if(resourceSet == null)
    {
      return null;
    }
    return resourceSet.getURIConverter();
  }

  public static URIConverter getUriConverter(SetupContext context)
  {
    ResourceSet resourceSet = getResourceSet(context);
    if(resourceSet == null)
    {
      return null;
    }
    return resourceSet.getURIConverter();
  }

  public static URIConverter getUriConverter(SetupTaskContext context)
  {
    ResourceSet resourceSet = getResourceSet(context);
    if(resourceSet == null)
    {
      return null;
    }
    return resourceSet.getURIConverter();
  }

  /**
   * Load a model resource at the given URI and log errors if any
   * 
   * @return The loaded resource : <code>null</code> if the resource does not
   *         exist or some errors occurred during load
   */
  public static Resource loadSafely(URI uri)
  {
    // A fresh set is used, so the loaded resource is not shared with other sets, and its converter
    // resolves profile URIs through the extensions.
    ResourceSet loadExistingRS = createResourceSet();

    if(!loadExistingRS.getURIConverter().exists(uri, null))
    {
      return null;
    }

    IStatus msg = null;
    Resource resource = null;
    try
    {
      resource = loadExistingRS.createResource(uri);
      resource.load(null);

      msg = handleLoadErrors(uri, resource, null);

      // Only a status at ERROR severity or above rejects the resource; a lower-severity status is
      // still logged, but the resource is returned.
      if(msg != null && msg.getSeverity() >= IStatus.ERROR)
      {
        return null;
      }
      else
      {
        return resource;
      }
    }
    catch(Exception ex)
    {
      // If createResource threw, resource is still null and this first call already reports the
      // exception. The second call only matters when the resource exists but reports a clean load,
      // so the exception is still logged.
      msg = handleLoadErrors(uri, resource, ex);
      if(msg == null)
      {
        msg = handleLoadErrors(uri, null, ex);
      }
      return null;
    }
    finally
    {
      // Runs on every exit path, including the returns inside try, so each status produced above
      // is logged exactly once.
      if(msg != null)
      {
        LogHelper.create(ResourceUtil.class).log(msg);
      }
    }
  }

  /**
   * Returns null when there is nothing to report. If the resource was created, its own load state
   * and errors decide the result and ex is ignored. An exception from load() on a resource that
   * still reports loaded with no errors therefore returns null here.
   */
  private static IStatus handleLoadErrors(URI uri, Resource resource, Exception ex)
  {
    // Every cause found below is attached to this base status through LogHelper.add.
    IStatus msg = LogHelper.create(ResourceUtil.class).newWarning("Unable to load old profile version from {0}",
        uri.toString());
    if(resource == null)
    {
      if(ex != null)
      {
        Diagnostic cause = BasicDiagnostic.toDiagnostic(ex);
        msg = LogHelper.add(msg, LogHelper.toStatus(cause));
      }
      else
      {
        return null;
      }
    }
    else
    {
      // No exception thrown but resource is not loaded or contains error
      if(!resource.isLoaded() || !resource.getErrors().isEmpty())
      {
        // Warnings are included in the computed diagnostic, and each child becomes its own status
        // under the base message.
        Diagnostic diagnostic = EcoreUtil.computeDiagnostic(resource, true);
        for(Diagnostic cause : diagnostic.getChildren())
        {
          msg = LogHelper.add(msg, LogHelper.toStatus(cause));
        }
      }
      else
      {
        return null;
      }
    }
    return msg;
  }

  /**
   * A null eObject fails with NullPointerException on eResource(); an object outside any resource
   * is rejected with IllegalArgumentException before BaseUtil does the save.
   */
  public static void save(EObject eObject)
  {
    // Ensure eObject is loaded in a resource
    Resource eResource = eObject.eResource();
    if(eResource == null)
    {
      throw new IllegalArgumentException();
    }
    BaseUtil.saveEObject(eObject);
  }

}
