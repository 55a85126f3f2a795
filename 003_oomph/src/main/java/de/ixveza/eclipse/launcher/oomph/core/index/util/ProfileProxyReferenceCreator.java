package de.ixveza.eclipse.launcher.oomph.core.index.util;

import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * Turns profile references seen in the resource set into proxies in the context's target
 * reference, with at most one per equivalent URI.
 */
public abstract class ProfileProxyReferenceCreator extends ProfileReferenceAdapter {
  @Override
  public void notifyProfileReference(URI profileReference) {
    URI profileUri = resolveHandledProfileUri(profileReference);
    if (profileUri != null) {
      addProfileProxy(profileUri);
    }
  }

  protected abstract URI resolveHandledProfileUri(URI profileReference);

  protected abstract EReference getTargetReference();

  protected abstract EObject getContext();

  private void addProfileProxy(URI profileProxyUri) {
    EObject context = getContext();
    EReference targetReference = getTargetReference();

    // The context must be in a resource set.
    URIConverter uriConverter = context.eResource().getResourceSet().getURIConverter();

    InternalEObject proxy = createProxy(profileProxyUri);

    @SuppressWarnings("unchecked")
    List<EObject> references = (List<EObject>) context.eGet(targetReference, false);
    List<EObject> basicReferences = ((InternalEList<EObject>) references).basicList();

    for (EObject reference : basicReferences) {
      // Any existing entry for the same profile, proxy or loaded, means nothing is added.
      if (matches(reference, proxy.eProxyURI(), uriConverter)) {
        return;
      }
    }

    references.add(proxy);
  }

  private InternalEObject createProxy(URI proxyUri) {
    return (InternalEObject) EObjectFragmentHelper.createProxy(getTargetReference().getEReferenceType(), proxyUri);
  }

  private boolean matches(EObject reference, URI profileUri, URIConverter uriConverter) {
    if (reference.eIsProxy()) {
      URI eProxyUri = ((InternalEObject) reference).eProxyURI();
      return matches(profileUri, eProxyUri, uriConverter);
    }

    // A loaded element is compared by its resource URI with the profile URI minus its fragment.
    Resource projectResource = reference.eResource();
    URI uri = projectResource == null ? null : projectResource.getURI();

    URI profileBaseUri = profileUri.trimFragment();
    return matches(profileBaseUri, uri, uriConverter);
  }

  /**
   * Tries plain equality first, then the resolved form of each side. It recurses only while
   * resolving changes the URI.
   */
  private boolean matches(URI profileUri, URI eProxyUri, URIConverter uriConverter) {
    if (eProxyUri.equals(profileUri)) {
      return true;
    }

    URI resolvedUri = resolveUri(eProxyUri, uriConverter);
    if (!eProxyUri.equals(resolvedUri)) {
      return matches(profileUri, resolvedUri, uriConverter);
    }

    resolvedUri = resolveUri(profileUri, uriConverter);
    if (!profileUri.equals(resolvedUri)) {
      return matches(resolvedUri, eProxyUri, uriConverter);
    }

    return false;
  }

  private URI resolveUri(URI eProxyUri, URIConverter uriConverter) {
    URI resolvedUri;
    if (ProfilesURIHandlerImpl.isProfilesUri(eProxyUri)) {
      resolvedUri = ProfilesURIHandlerImpl.resolveDataUri(eProxyUri, uriConverter);
    } else {
      resolvedUri = uriConverter.normalize(eProxyUri);
    }
    return resolvedUri;
  }
}
