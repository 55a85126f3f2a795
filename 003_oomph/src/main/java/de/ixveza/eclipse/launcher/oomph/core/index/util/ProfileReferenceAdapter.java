/*
 * Collects profile-scheme proxy URIs referenced anywhere in a resource set and reports each to
 * every ProfileReferenceAdapter on that set. The first such adapter attached to a set installs one
 * shared ProfileReferenceScanner. That scanner scans the loaded resources, follows resources as
 * they are added, removed and loaded, and records each distinct URI it finds. Adapters attached
 * later just get the recorded URIs replayed. Scanning and callbacks lock on the resource set, so
 * work for one set is serialized.
 */
package de.ixveza.eclipse.launcher.oomph.core.index.util;

import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceEList;
import org.eclipse.emf.ecore.util.EcoreUtil;

public abstract class ProfileReferenceAdapter extends AdapterImpl {
  private static class ProfileReferenceScanner extends AdapterImpl {
    /**
     * Insertion-ordered and duplicate-free, so replay follows discovery order and each URI is
     * reported once per scanner; created lazily.
     */
    protected Set<URI> profileReferences;

    public Set<URI> getProfileReferences() {
      if (profileReferences == null) {
        profileReferences = new LinkedHashSet<URI>();
      }

      return profileReferences;
    }

    @Override
    public boolean isAdapterForType(Object type) {
      // Answers for its class, itself and its resource set, which lets
      // EcoreUtil.getExistingAdapter find the shared scanner on the set.
      if (type != ProfileReferenceScanner.class && type != this && type != getTarget()) {
        return false;
      }
      return true;
    }

    @Override
    public ResourceSet getTarget() {
      return (ResourceSet) super.getTarget();
    }

    @Override
    public void setTarget(Notifier newTarget) {
      // The scanner is also attached to each resource, but only a resource set becomes its target,
      // so getTarget keeps returning the set while resources come and go.
      if (newTarget instanceof ResourceSet) {
        super.setTarget(newTarget);
      }
    }

    @Override
    public void notifyChanged(Notification msg) {
      ResourceSet resourceSet = getTarget();
      if (resourceSet == null) {
        return;
      }

      synchronized (resourceSet) {
        if (msg.getNotifier() == resourceSet) {
          // Old and new values are both handled, so a replaced resource loses the scanner and its
          // successor gains it; on a plain add or remove one of them is null.
          if (msg.getFeatureID(ResourceSet.class) == ResourceSet.RESOURCE_SET__RESOURCES) {
            notifyResourceRemoved((Resource) msg.getOldValue());
            notifyResourceAdded((Resource) msg.getNewValue());
          }
        } else if (msg.getFeatureID(Resource.class) == Resource.RESOURCE__IS_LOADED && msg.getNewBooleanValue()) {
          notifyResourceLoaded((Resource) msg.getNotifier());
        }
      }
    }

    private void notifyResourceRemoved(Resource resource) {
      if (resource != null) {
        resource.eAdapters().remove(this);
      }
    }

    private void notifyResourceAdded(Resource resource) {
      // An already-loaded resource is scanned at once, because no loaded notification will follow
      // for it.
      if (resource != null && !resource.eAdapters().contains(this)) {
        resource.eAdapters().add(this);
        if (resource.isLoaded()) {
          notifyResourceLoaded(resource);
        }
      }
    }

    private void notifyResourceLoaded(Resource resource) {
      scan(resource);
    }

    protected void notifyProfileReference(URI eProxyURI) {
      ResourceSet resourceSet = getTarget();
      synchronized (resourceSet) {
        // The adapter list is copied because a callback may add or remove adapters on the set
        // during iteration.
        List<Adapter> adapters = new ArrayList<Adapter>(resourceSet.eAdapters());
        for (Adapter adapter : adapters) {
          if (adapter instanceof ProfileReferenceAdapter) {
            ProfileReferenceAdapter referenceAdapter = (ProfileReferenceAdapter) adapter;
            referenceAdapter.notifyProfileReference(eProxyURI);
          }
        }
      }
    }

    private void scan(Resource resource) {
      // Walking proper contents with resolve set to false follows containment only and leaves
      // proxies unresolved.
      for (TreeIterator<EObject> i = EcoreUtil.getAllProperContents(resource, false); i.hasNext();) {
        EObject o = i.next();
        if (o.eIsProxy()) {
          handleProxy(o);
        } else {
          scanCrossReferences(o);
        }
      }
    }

    private void handleProxy(EObject o) {
      URI eProxyURI = ((InternalEObject) o).eProxyURI();
      // Only URIs with the profiles scheme and a fragment are kept, and callbacks fire only on the
      // first add of a URI.
      if (ProfilesURIHandlerImpl.PROFILES_SCHEME.equals(eProxyURI.scheme()) && eProxyURI.fragment() != null) {
        if (getProfileReferences().add(eProxyURI)) {
          notifyProfileReference(eProxyURI);
        }
      }
    }

    private void scanCrossReferences(EObject o) {
      @SuppressWarnings("unchecked")
      List<EObject> crossReferences = ((ECrossReferenceEList<EObject>) o.eCrossReferences()).basicList();
      for (EObject eObject : crossReferences) {
        if (eObject.eIsProxy()) {
          handleProxy(eObject);
        }
      }
    }

    public Set<URI> scan(ResourceSet resourceSet) {
      synchronized (resourceSet) {
        List<Resource> resourceSetResources = resourceSet.getResources();
        Set<Resource> allResources = new HashSet<Resource>();
        boolean changed = true;
        // Passes repeat over a fresh copy of the resource list until a pass finds no new resource,
        // so resources added while a pass runs are picked up.
        while (changed) {
          changed = false;
          List<Resource> resources = new BasicEList<Resource>(resourceSetResources);
          for (Resource resource : resources) {
            boolean isNew = allResources.add(resource);
            changed = changed || isNew;
            if (isNew && !resource.eAdapters().contains(this)) {
              resource.eAdapters().add(this);
            }
            if (isNew && resource.isLoaded()) {
              scan(resource);
            }
          }
        }
      }

      // Returns the field itself, which is still null if no reference was recorded.
      return profileReferences;
    }
  }

  @Override
  public boolean isAdapterForType(Object type) {
    // getClass is the runtime class, so a lookup by a subclass, anonymous ones included, finds its
    // own instances.
    if (type != this && type != getTarget() && type != getClass()) {
      return false;
    }
    return true;
  }

  @Override
  public ResourceSet getTarget() {
    return (ResourceSet) super.getTarget();
  }

  @Override
  public void setTarget(Notifier newTarget) {
    // Attaching to a resource set starts scanning or replay at once on the calling thread; other
    // non-null targets are rejected, and null just detaches.
    if (newTarget instanceof ResourceSet) {
      super.setTarget(newTarget);
      adapt((ResourceSet) newTarget);
    } else if (newTarget != null) {
      throw new IllegalArgumentException();
    } else {
      super.setTarget(null);
    }
  }

  private void adapt(ResourceSet resourceSet) {
    synchronized (resourceSet) {
      Adapter existingAdapter = EcoreUtil.getExistingAdapter(resourceSet, ProfileReferenceScanner.class);
      // The first adapter on a set creates the shared scanner and scans with it. The scanner
      // reports to every ProfileReferenceAdapter already on the set, this one included. Later
      // adapters only receive the recorded URIs again.
      if (existingAdapter == null || !(existingAdapter instanceof ProfileReferenceScanner)) {
        ProfileReferenceScanner profileReferenceScanner = new ProfileReferenceScanner();
        resourceSet.eAdapters().add(profileReferenceScanner);
        profileReferenceScanner.scan(resourceSet);
      } else {
        ProfileReferenceScanner profileReferenceScanner = (ProfileReferenceScanner) existingAdapter;
        Set<URI> profileReferences = profileReferenceScanner.getProfileReferences();
        for (URI profileReference : profileReferences) {
          notifyProfileReference(profileReference);
        }
      }
    }
  }

  /**
   * Called once per distinct profile proxy URI, with the resource set locked, possibly during a
   * scan started by another adapter's attachment.
   */
  public abstract void notifyProfileReference(URI profileReference);
}
