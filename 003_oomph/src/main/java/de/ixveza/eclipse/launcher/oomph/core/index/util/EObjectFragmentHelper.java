/*
 * Resolves and writes URI fragment segments that pick a member of a multi-valued reference by an
 * id predicate instead of by index. Subclasses supply three things: how to read a member's id, how
 * to create a missing member for an id, and how to fall back to the default fragment lookup.
 * eObjectForURIFragmentSegment first looks for an existing member with the id; if none is found,
 * it creates, resolves, checks and adds one. eURIFragmentSegment writes the matching
 * @feature[@id='x'] form. The static getId methods derive ids for Oomph projects, products and
 * product catalogs, taking the XML ID from the context's resource or else the project's resource
 * file name.
 */
package de.ixveza.eclipse.launcher.oomph.core.index.util;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.oomph.setup.Product;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.Project;

public abstract class EObjectFragmentHelper {
  private static final Pattern featureFragmentPattern = Pattern.compile("^@(\\w+)\\[(.*,)?@id=(\"[^\"]*\"|'[^']*'|null)(,.*)?\\]$");

  protected abstract EObject resolve(EObject target, EReference eReference, String idPredicate);

  protected abstract String getId(EObject target, EObject value);

  protected abstract EObject eObjectForURIFragmentSegmentDelegate(EObject target, String uriFragmentSegment);

  public EObject eObjectForURIFragmentSegment(EObject target, String uriFragmentSegment) {
    Matcher matcher = featureFragmentPattern.matcher(uriFragmentSegment);
    if (matcher.matches()) {
      String featureName = matcher.group(1);
      String idPredicate = matcher.group(3);
      // The literal null becomes a null id, which no member id can equal, so such a segment always
      // goes to resolve; otherwise the surrounding quotes are stripped, turning 'foo' into foo.
      if ("null".equals(idPredicate)) {
        idPredicate = null;
      } else {
        idPredicate = idPredicate.substring(1, idPredicate.length() - 1);
      }

      EObject resolved = null;
      EStructuralFeature eStructuralFeature = target.eClass().getEStructuralFeature(featureName);
      if (eStructuralFeature instanceof EReference) {
        EReference eReference = (EReference) eStructuralFeature;
        @SuppressWarnings("unchecked")
        List<EObject> values = (List<EObject>) target.eGet(eReference);
        List<?> lookup = values;
        // The basic list is scanned so that proxy members are not resolved just to compare their
        // ids.
        if (values instanceof InternalEList<?>) {
          lookup = ((InternalEList<?>) values).basicList();
        }

        // There is no break, so if several members share the id the last one wins.
        for (Object object : lookup) {
          String id = getId(target, (EObject) object);
          if (id != null && id.equals(idPredicate)) {
            resolved = (EObject) object;
          }
        }

        if (resolved == null) {
          resolved = resolve(target, eReference, idPredicate);
          if (resolved != null) {
            if (resolved.eIsProxy()) {
              resolved = resolveProxy(target, resolved);
              // A proxy that cannot be resolved relative to the target makes the whole segment
              // resolve to null.
              if (resolved == null || resolved.eIsProxy()) {
                return null;
              }
            }

            EClass eReferenceType = eReference.getEReferenceType();
            if (!eReferenceType.isInstance(resolved)) {
              throw new ClassCastException(resolved.getClass() + " is not a subclass of " + eReferenceType);
            }

            // A candidate whose single-valued opposite already points at another object is
            // refused, since adding it here would reassign that opposite.
            EReference opposite = eReference.getEOpposite();
            if (opposite != null && !opposite.isMany()) {
              Object oppositeValue = resolved.eGet(opposite);
              if (oppositeValue != null && oppositeValue != target) {
                return null;
              }
            }

            // The created member is appended at most once, so a later lookup of the same id finds
            // it in the loop above.
            if (!lookup.contains(resolved)) {
              values.add(resolved);
            }
          }
        }
      }

      // The remaining predicates are rejoined without the id and handed to the default lookup,
      // whose answer replaces the id match. In the example above, the delegate gets
      // @projects[name='a',x='b'].
      if (resolved != null) {
        String otherPredicates = matcher.group(2);
        String otherPredicates2 = matcher.group(4);
        if (otherPredicates != null) {
          otherPredicates = otherPredicates.substring(0, otherPredicates.length() - 1);
          if (otherPredicates2 != null) {
            otherPredicates += otherPredicates2;
          }
        } else if (otherPredicates2 != null) {
          otherPredicates = otherPredicates2.substring(1);
        }

        if (otherPredicates != null) {
          resolved = eObjectForURIFragmentSegmentDelegate(target, MessageFormat.format("@{0}[{1}]", featureName, otherPredicates));
        }

        return resolved;
      }

      return null;
    }

    return eObjectForURIFragmentSegmentDelegate(target, uriFragmentSegment);
  }

  /**
   * The instance comes from the type's own package factory and only its proxy URI is set.
   */
  public static EObject createProxy(EClass type, URI proxyURI) {
    EObject proxy = type.getEPackage().getEFactoryInstance().create(type);
    ((InternalEObject) proxy).eSetProxyURI(proxyURI);
    return proxy;
  }

  protected EObject resolveProxy(EObject target, EObject proxy) {
    proxy = EcoreUtil.resolve(proxy, target);
    return proxy;
  }

  public String eURIFragmentSegment(EObject target, EStructuralFeature eStructuralFeature, EObject eObject) {
    String id = getId(target, eObject);
    if (id != null) {
      return uriFragmentSegmentForId(eStructuralFeature, id);
    }

    return null;
  }

  public static String uriFragmentSegmentForId(EStructuralFeature eStructuralFeature, String id) {
    // In MessageFormat a doubled quote prints one quote, so feature projects with id foo gives
    // @projects[@id='foo'].
    return MessageFormat.format("@{0}[@id=''{1}'']", eStructuralFeature.getName(), id);
  }

  /**
   * An XML ID for the project in the context's resource wins. Otherwise the project's resource
   * file name without its extension is used, so a project in .../foo.setup gets foo; in that case
   * the project must be in a resource.
   */
  public static String getId(EObject context, Project project) {
    String profileId = getContextResourceId(context, project);
    if (profileId == null) {
      URI uri = project.eResource().getURI();
      profileId = uri.trimFileExtension().lastSegment();
    }

    return profileId;
  }

  private static String getContextResourceId(EObject context, EObject eObject) {
    Resource resource = context.eResource();
    if (resource instanceof XMLResource) {
      XMLResource xmlResource = (XMLResource) resource;
      String xmlId = xmlResource.getID(eObject);
      if (xmlId != null) {
        return xmlId;
      }
    }

    return null;
  }

  /**
   * Without an XML ID, the product takes the id of the project that is the first root of its
   * resource. It returns null when there is no resource, the resource is empty, or that root is
   * not a project.
   */
  public static String getId(EObject context, Product product) {
    String profileId = getContextResourceId(context, product);
    if (profileId != null) {
      return profileId;
    }

    Resource productResource = product.eResource();
    if (productResource == null || productResource.getContents().isEmpty()) {
      return null;
    }

    EObject eObject = productResource.getContents().get(0);
    if (eObject instanceof Project) {
      Project project = (Project) eObject;
      return getId(context, project);
    }

    return null;
  }

  /**
   * Uses only the project that is the first root of the catalog's resource; the catalog must be in
   * a resource with at least one root.
   */
  public static String getId(EObject context, ProductCatalog productCatalog) {
    EObject eObject = productCatalog.eResource().getContents().get(0);
    if (eObject instanceof Project) {
      Project project = (Project) eObject;
      return getId(context, project);
    }

    return null;
  }
}
