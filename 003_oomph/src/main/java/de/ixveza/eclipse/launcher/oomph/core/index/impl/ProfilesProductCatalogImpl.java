package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProductCatalog;
import de.ixveza.eclipse.launcher.oomph.core.index.util.EObjectFragmentHelper;
import de.ixveza.eclipse.launcher.oomph.core.index.util.ProfileProxyReferenceCreator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.setup.Product;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.ProductVersion;
import org.eclipse.oomph.setup.Project;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.impl.ProductCatalogImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Product Catalog</b></em>'.
 * <!-- end-user-doc -->
 * @generated
 */
public class ProfilesProductCatalogImpl extends ProductCatalogImpl implements ProfilesProductCatalog {
	private static final String DEFAULT_CATALOG_NAME = "de.ixveza.profiles";

	private static final Pattern PRODUCT_REFERENCE_FRAGMENT_PATTERN = Pattern.compile("^//@products\\[@id='([^']+)'\\]");

	private static final Pattern PRODUCT_CATALOG_REFERENCE_FRAGMENT_PATTERN;

	static {
		PRODUCT_CATALOG_REFERENCE_FRAGMENT_PATTERN = Pattern
				.compile("^//@productCatalogs\\[name='([^']+)'\\]/@products\\[@id='([^']+)'\\]");
	}

	private static final EObjectFragmentHelper productsResolver = new EObjectFragmentHelper() {
		@Override
		protected EObject resolve(EObject target, EReference eReference, String idPredicate) {
			if (eReference == SetupPackage.Literals.PRODUCT_CATALOG__PRODUCTS) {
				return resolveProduct(target, idPredicate);
			}

			return null;
		}

		@Override
		protected EObject eObjectForURIFragmentSegmentDelegate(EObject target, String uriFragmentSegment) {
			return ((ProfilesProductCatalogImpl) target).defaultEObjectForURIFragmentSegment(uriFragmentSegment);
		}

		@Override
		protected String getId(EObject target, EObject value) {
			return getId(target, (Product) value);
		}
	};

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected ProfilesProductCatalogImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ProfilesIndexPackage.Literals.PROFILES_PRODUCT_CATALOG;
	}

	/**
	 * @generated NOT
	 */
	@Override
	public EObject eObjectForURIFragmentSegment(String uriFragmentSegment) {
		return productsResolver.eObjectForURIFragmentSegment(this, uriFragmentSegment);
	}

	/**
	 * @generated
	 */
	private EObject defaultEObjectForURIFragmentSegment(String uriFragmentSegment) {
		return super.eObjectForURIFragmentSegment(uriFragmentSegment);
	}

	/**
	 * @generated NOT
	 */
	@Override
	public String eURIFragmentSegment(EStructuralFeature eStructuralFeature, EObject eObject) {
		if (SetupPackage.Literals.PRODUCT_CATALOG__PRODUCTS == eStructuralFeature) {
			final String idSegment = productsResolver.eURIFragmentSegment(this, eStructuralFeature, eObject);
			if (idSegment != null) {
				return idSegment;
			}
		}

		return super.eURIFragmentSegment(eStructuralFeature, eObject);
	}

	/**
	 * @generated NOT
	 */
	protected static Product resolveProduct(EObject context, String idPredicate) {
		// Look for the product via the product annotation of the project with the same id.
		EObject projectProxy = EObjectFragmentHelper.createProxy(SetupPackage.Literals.PROJECT, ProfilesProjectCatalogImpl.createProjectURI(idPredicate));
		projectProxy = EcoreUtil.resolve(projectProxy, context);
		if ((projectProxy instanceof Project) && !projectProxy.eIsProxy()) {
			Project project = (Project) projectProxy;
			Annotation productAnnotation = project.getAnnotation("http://profiles.ixveza.de/product");
			if (productAnnotation != null) {
				EcoreUtil.resolveAll(productAnnotation);
				EList<EObject> references = productAnnotation.getReferences();
				for (EObject reference : references) {
					if (reference instanceof ProductVersion) {
						return ((ProductVersion) reference).getProduct();
					}
				}
			}
		}

		// Otherwise search the project's resource for a product with that name.
		Resource eResource = projectProxy.eResource();
		if (eResource != null) {
			final TreeIterator<Object> allContents = EcoreUtil.getAllContents(eResource, true);
			while (allContents.hasNext()) {
				final Object contentElement = allContents.next();
				if (contentElement instanceof Product) {
					final Product product = (Product) contentElement;
					final String productId = product.getName();
					if (idPredicate.equals(productId)) {
						return product;
					}
				} else if (!(contentElement instanceof ProductCatalog)) {
					allContents.prune();
				}
			}
		}

		return null;
	}

	/**
	 * @generated
	 */
	private volatile boolean productsInitialized = false;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	@Override
	public EList<Product> getProducts() {
		if (!this.productsInitialized) {
			final Resource resource = eResource();
			final ResourceSet resourceSet = resource == null ? null : resource.getResourceSet();
			if (resourceSet != null) {
				synchronized (resourceSet) {
					if (!this.productsInitialized) {
						final EList<Adapter> adapters = resourceSet.eAdapters();
						for (final Adapter adapter : adapters) {
							if (adapter.isAdapterForType(ProfileProxyReferenceCreator.class) && adapter.isAdapterForType(this)) {
								this.productsInitialized = true;
								break;
							}
						}

						if (!this.productsInitialized) {
							this.productsInitialized = true;
							resourceSet.eAdapters().add(createProxyReferenceCreator());
						}
					}
				}
			}
		}

		return super.getProducts();
	}

	@Override
	public boolean eIsSet(int featureID) {
		if ((featureID == ProfilesIndexPackage.PROFILES_PRODUCT_CATALOG__PRODUCTS) && !this.productsInitialized) {
			getProducts();
		}

		return super.eIsSet(featureID);
	}

	private ProfileProxyReferenceCreator createProxyReferenceCreator() {
		return new ProfileProxyReferenceCreator() {
			@Override
			public boolean isAdapterForType(Object type) {
				if (!super.isAdapterForType(type) && (type != ProfilesProductCatalogImpl.this)) {
					return false;
				}
				return true;
			}

			@Override
			protected URI resolveHandledProfileUri(URI profileReference) {
				ResourceSet resourceSet = getTarget();
				if (resourceSet == null) {
					return null;
				}

				URI resourceUri = profileReference.trimFragment();
				String fragment = profileReference.fragment();

				String profileId = null;
				if (ProfilesURIHandlerImpl.PROFILES_INDEX_URI.equals(resourceUri)) {
					Matcher matcher = PRODUCT_CATALOG_REFERENCE_FRAGMENT_PATTERN.matcher(fragment);
					if (matcher.find()) {
						String catalogName = matcher.group(1);
						if (catalogName.equals(ProfilesProductCatalogImpl.this.getName())) {
							profileId = matcher.group(2);
						}
					}
				} else if (ProfilesURIHandlerImpl.PROFILES_PROJECTS_URI.equals(resourceUri)) {
					if (DEFAULT_CATALOG_NAME.equals(ProfilesProductCatalogImpl.this.getName())) {
						Matcher matcher = PRODUCT_REFERENCE_FRAGMENT_PATTERN.matcher(fragment);
						if (matcher.find()) {
							profileId = matcher.group(1);
						}
					}
				}

				if (profileId != null) {
					URI profileUri = ProfilesURIHandlerImpl.createProfileURI(profileId);
					Resource profileResource = resourceSet.getResource(profileUri, false);
					if (profileResource == null) {
						resourceSet.createResource(profileUri);
					}
				}
				return null;
			}

			@Override
			protected EReference getTargetReference() {
				return SetupPackage.Literals.PRODUCT_CATALOG__PRODUCTS;
			}

			@Override
			protected EObject getContext() {
				return ProfilesProductCatalogImpl.this;
			}
		};
	}

} //ProfilesProductCatalogImpl
