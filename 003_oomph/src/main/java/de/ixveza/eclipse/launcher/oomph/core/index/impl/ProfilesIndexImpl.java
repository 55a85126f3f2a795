/*
 * EMF index object that changes how its product catalogs are named in URI fragments. One static
 * helper, shared by all instances, writes a catalog's id segment when fragments are built. When
 * fragments are read, the helper resolves an id predicate by finding a product through
 * ProfilesProductCatalogImpl and returning that product's catalog. Other features and segments
 * fall back to the IndexImpl behaviour.
 */
package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndex;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;
import de.ixveza.eclipse.launcher.oomph.core.index.util.EObjectFragmentHelper;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.oomph.setup.Product;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.impl.IndexImpl;

public class ProfilesIndexImpl extends IndexImpl implements ProfilesIndex {
    /**
     * Static, so every index shares this helper; each hook receives the index as target.
     */
    private static final EObjectFragmentHelper productCatalogResolver = new EObjectFragmentHelper() {
        @Override // de.ixveza.eclipse.launcher.oomph.core.index.util.EObjectFragmentHelper
        protected EObject resolve(EObject target, EReference eReference, String idPredicate) {
            // Only the product catalogs reference is handled here. A null result, whether from
            // another reference or from an id with no matching product, means nothing was found.
            if (eReference == SetupPackage.Literals.INDEX__PRODUCT_CATALOGS) {
                Product product = ProfilesProductCatalogImpl.resolveProduct(target, idPredicate);
                if (product != null) {
                    return product.getProductCatalog();
                }
                return null;
            }
            return null;
        }

        @Override // de.ixveza.eclipse.launcher.oomph.core.index.util.EObjectFragmentHelper
        protected EObject eObjectForURIFragmentSegmentDelegate(EObject target, String uriFragmentSegment) {
            // The cast holds because both calls below pass this index as target.
            ProfilesIndexImpl index = (ProfilesIndexImpl) target;
            return index.defaultEObjectForURIFragmentSegment(uriFragmentSegment);
        }

        @Override // de.ixveza.eclipse.launcher.oomph.core.index.util.EObjectFragmentHelper
        protected String getId(EObject target, EObject value) {
            return getId(target, (ProductCatalog) value);
        }
    };

    protected ProfilesIndexImpl() {
    }

    protected EClass eStaticClass() {
        return ProfilesIndexPackage.Literals.PROFILES_INDEX;
    }

    public EObject eObjectForURIFragmentSegment(String uriFragmentSegment) {
        return productCatalogResolver.eObjectForURIFragmentSegment(this, uriFragmentSegment);
    }

    /**
     * Gives the helper a way to reach the superclass lookup, which it cannot call on the index
     * directly.
     */
    private EObject defaultEObjectForURIFragmentSegment(String uriFragmentSegment) {
        return super.eObjectForURIFragmentSegment(uriFragmentSegment);
    }

    public String eURIFragmentSegment(EStructuralFeature eStructuralFeature, EObject eObject) {
        if (SetupPackage.Literals.INDEX__PRODUCT_CATALOGS == eStructuralFeature) {
            // A null id segment falls through to the IndexImpl segment.
            String idSegment = productCatalogResolver.eURIFragmentSegment(this, eStructuralFeature, eObject);
            if (idSegment != null) {
                return idSegment;
            }
        }
        return super.eURIFragmentSegment(eStructuralFeature, eObject);
    }
}
