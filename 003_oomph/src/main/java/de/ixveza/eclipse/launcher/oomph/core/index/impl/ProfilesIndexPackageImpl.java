package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.index.Configurer;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.Profile;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndex;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProductCatalog;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProjectCatalog;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.oomph.base.BasePackage;
import org.eclipse.oomph.setup.SetupPackage;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Package</b>.
 * <!-- end-user-doc -->
 * @generated
 */
public class ProfilesIndexPackageImpl extends EPackageImpl implements ProfilesIndexPackage {
	/**
	 * The cached value of the '{@link #getProfilesIndex() <em>Index</em>}' meta class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getProfilesIndex()
	 * @generated
	 * @ordered
	 */
	private EClass profilesIndexEClass = null;

	/**
	 * The cached value of the '{@link #getProfilesProductCatalog() <em>Product Catalog</em>}' meta class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getProfilesProductCatalog()
	 * @generated
	 * @ordered
	 */
	private EClass profilesProductCatalogEClass = null;

	/**
	 * The cached value of the '{@link #getProfilesProjectCatalog() <em>Project Catalog</em>}' meta class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getProfilesProjectCatalog()
	 * @generated
	 * @ordered
	 */
	private EClass profilesProjectCatalogEClass = null;

	/**
	 * The cached value of the '{@link #getConfigurer() <em>Configurer</em>}' meta class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getConfigurer()
	 * @generated
	 * @ordered
	 */
	private EClass configurerEClass = null;

	/**
	 * The cached value of the '{@link #getProfile() <em>Profile</em>}' meta class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getProfile()
	 * @generated
	 * @ordered
	 */
	private EClass profileEClass = null;

	/**
	 * The cached value of the '{@link #getProfileDescription() <em>Description</em>}' meta class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getProfileDescription()
	 * @generated
	 * @ordered
	 */
	private EClass profileDescriptionEClass = null;

	/**
	 * The cached value of the '{@link #getDescriptionCategory() <em>Category</em>}' meta class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDescriptionCategory()
	 * @generated
	 * @ordered
	 */
	private EClass descriptionCategoryEClass = null;

	/**
	 * The cached value of the '{@link #getDescriptionElement() <em>Element</em>}' meta class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDescriptionElement()
	 * @generated
	 * @ordered
	 */
	private EClass descriptionElementEClass = null;

	/**
	 * The cached value of the '{@link #getDescriptionAttribute() <em>Attribute</em>}' meta class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDescriptionAttribute()
	 * @generated
	 * @ordered
	 */
	private EClass descriptionAttributeEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with
	 * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
	 * package URI value.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see #init()
	 * @generated
	 */
	private ProfilesIndexPackageImpl() {
		super("http://ns.ixveza.de/profiles/Index/1.0", ProfilesIndexFactory.eINSTANCE);
	}

	/**
	 * Whether the package has already been initialized.
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.  
	 * 
	 * <p>This method is used to initialize {@link ProfilesIndexPackage#eINSTANCE} when that field is accessed.
	 * Clients should not invoke it directly. Instead, they should simply access that field to obtain the package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 * @generated
	 */
	public static ProfilesIndexPackage init() {
		if (isInited) {
			return (ProfilesIndexPackage) EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza.de/profiles/Index/1.0");
		}

		// Obtain or create and register the package
		ProfilesIndexPackageImpl theProfilesIndexPackage = (ProfilesIndexPackageImpl) (EPackage.Registry.INSTANCE
				.get("http://ns.ixveza.de/profiles/Index/1.0") instanceof ProfilesIndexPackageImpl ? EPackage.Registry.INSTANCE.get("http://ns.ixveza.de/profiles/Index/1.0")
						: new ProfilesIndexPackageImpl());

		isInited = true;

		// Obtain or create and register interdependencies
		SetupPackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theProfilesIndexPackage.createPackageContents();

		// Initialize created meta-data
		theProfilesIndexPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theProfilesIndexPackage.freeze();

		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put("http://ns.ixveza.de/profiles/Index/1.0", theProfilesIndexPackage);
		return theProfilesIndexPackage;
	}

	/**
	 * Returns the meta object for meta class '{@link de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndex <em>Index</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for meta class 'Index'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndex
	 * @generated
	 */
	@Override
	public EClass getProfilesIndex() {
		return profilesIndexEClass;
	}

	/**
	 * Returns the meta object for meta class '{@link de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProductCatalog <em>Product Catalog</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for meta class 'Product Catalog'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProductCatalog
	 * @generated
	 */
	@Override
	public EClass getProfilesProductCatalog() {
		return profilesProductCatalogEClass;
	}

	/**
	 * Returns the meta object for meta class '{@link de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProjectCatalog <em>Project Catalog</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for meta class 'Project Catalog'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProjectCatalog
	 * @generated
	 */
	@Override
	public EClass getProfilesProjectCatalog() {
		return profilesProjectCatalogEClass;
	}

	/**
	 * Returns the meta object for meta class '{@link de.ixveza.eclipse.launcher.oomph.core.index.Configurer <em>Configurer</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for meta class 'Configurer'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.Configurer
	 * @generated
	 */
	@Override
	public EClass getConfigurer() {
		return configurerEClass;
	}

	/**
	 * Returns the meta object for meta class '{@link de.ixveza.eclipse.launcher.oomph.core.index.Profile <em>Profile</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for meta class 'Profile'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.Profile
	 * @generated
	 */
	@Override
	public EClass getProfile() {
		return profileEClass;
	}

	/**
	 * Returns the meta object for the reference '{@link de.ixveza.eclipse.launcher.oomph.core.index.Profile#getProduct <em>Product</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the reference 'Product'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.Profile#getProduct()
	 * @see #getProfile()
	 * @generated
	 */
	@Override
	public EReference getProfile_Product() {
		return (EReference) profileEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Returns the meta object for the reference list '{@link de.ixveza.eclipse.launcher.oomph.core.index.Profile#getStreams <em>Streams</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the reference list 'Streams'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.Profile#getStreams()
	 * @see #getProfile()
	 * @generated
	 */
	@Override
	public EReference getProfile_Streams() {
		return (EReference) profileEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Returns the meta object for the containment reference '{@link de.ixveza.eclipse.launcher.oomph.core.index.Profile#getContainedProduct <em>Contained Product</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference 'Contained Product'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.Profile#getContainedProduct()
	 * @see #getProfile()
	 * @generated
	 */
	@Override
	public EReference getProfile_ContainedProduct() {
		return (EReference) profileEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Returns the meta object for the reference '{@link de.ixveza.eclipse.launcher.oomph.core.index.Profile#getProfileDescription <em>Profile Description</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the reference 'Profile Description'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.Profile#getProfileDescription()
	 * @see #getProfile()
	 * @generated
	 */
	@Override
	public EReference getProfile_ProfileDescription() {
		return (EReference) profileEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Returns the meta object for meta class '{@link de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription <em>Description</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for meta class 'Description'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription
	 * @generated
	 */
	@Override
	public EClass getProfileDescription() {
		return profileDescriptionEClass;
	}

	/**
	 * Returns the meta object for the attribute '{@link de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription#getSummary <em>Summary</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute 'Summary'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription#getSummary()
	 * @see #getProfileDescription()
	 * @generated
	 */
	@Override
	public EAttribute getProfileDescription_Summary() {
		return (EAttribute) profileDescriptionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Returns the meta object for the containment reference list '{@link de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription#getCategories <em>Categories</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list 'Categories'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription#getCategories()
	 * @see #getProfileDescription()
	 * @generated
	 */
	@Override
	public EReference getProfileDescription_Categories() {
		return (EReference) profileDescriptionEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Returns the meta object for meta class '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory <em>Category</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for meta class 'Category'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory
	 * @generated
	 */
	@Override
	public EClass getDescriptionCategory() {
		return descriptionCategoryEClass;
	}

	/**
	 * Returns the meta object for the attribute '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getName <em>Name</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute 'Name'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getName()
	 * @see #getDescriptionCategory()
	 * @generated
	 */
	@Override
	public EAttribute getDescriptionCategory_Name() {
		return (EAttribute) descriptionCategoryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Returns the meta object for the container reference '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getProfileDescription <em>Profile Description</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the container reference 'Profile Description'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getProfileDescription()
	 * @see #getDescriptionCategory()
	 * @generated
	 */
	@Override
	public EReference getDescriptionCategory_ProfileDescription() {
		return (EReference) descriptionCategoryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Returns the meta object for the containment reference list '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getDescriptionElements <em>Description Elements</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list 'Description Elements'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getDescriptionElements()
	 * @see #getDescriptionCategory()
	 * @generated
	 */
	@Override
	public EReference getDescriptionCategory_DescriptionElements() {
		return (EReference) descriptionCategoryEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Returns the meta object for the attribute '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getId <em>Id</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute 'Id'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory#getId()
	 * @see #getDescriptionCategory()
	 * @generated
	 */
	@Override
	public EAttribute getDescriptionCategory_Id() {
		return (EAttribute) descriptionCategoryEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Returns the meta object for meta class '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement <em>Element</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for meta class 'Element'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement
	 * @generated
	 */
	@Override
	public EClass getDescriptionElement() {
		return descriptionElementEClass;
	}

	/**
	 * Returns the meta object for the reference '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getDescribes <em>Describes</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the reference 'Describes'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getDescribes()
	 * @see #getDescriptionElement()
	 * @generated
	 */
	@Override
	public EReference getDescriptionElement_Describes() {
		return (EReference) descriptionElementEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Returns the meta object for the container reference '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getCategory <em>Category</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the container reference 'Category'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getCategory()
	 * @see #getDescriptionElement()
	 * @generated
	 */
	@Override
	public EReference getDescriptionElement_Category() {
		return (EReference) descriptionElementEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Returns the meta object for the containment reference list '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getAttributes <em>Attributes</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list 'Attributes'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement#getAttributes()
	 * @see #getDescriptionElement()
	 * @generated
	 */
	@Override
	public EReference getDescriptionElement_Attributes() {
		return (EReference) descriptionElementEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Returns the meta object for meta class '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute <em>Attribute</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for meta class 'Attribute'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute
	 * @generated
	 */
	@Override
	public EClass getDescriptionAttribute() {
		return descriptionAttributeEClass;
	}

	/**
	 * Returns the meta object for the attribute '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute#getKey <em>Key</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute 'Key'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute#getKey()
	 * @see #getDescriptionAttribute()
	 * @generated
	 */
	@Override
	public EAttribute getDescriptionAttribute_Key() {
		return (EAttribute) descriptionAttributeEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Returns the meta object for the attribute '{@link de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute#getValue <em>Value</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute 'Value'.
	 * @see de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute#getValue()
	 * @see #getDescriptionAttribute()
	 * @generated
	 */
	@Override
	public EAttribute getDescriptionAttribute_Value() {
		return (EAttribute) descriptionAttributeEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Returns the factory that creates the instances of the model.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
	@Override
	public ProfilesIndexFactory getProfilesIndexFactory() {
		return (ProfilesIndexFactory) getEFactoryInstance();
	}

	/**
	 * <!-- begin-user-doc -->
	 * Guards against creating the package contents more than once.
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) {
			return;
		}
		isCreated = true;

		// Create classes and their features
		profilesIndexEClass = createEClass(PROFILES_INDEX);

		profilesProductCatalogEClass = createEClass(PROFILES_PRODUCT_CATALOG);

		profilesProjectCatalogEClass = createEClass(PROFILES_PROJECT_CATALOG);

		configurerEClass = createEClass(CONFIGURER);

		profileEClass = createEClass(PROFILE);
		createEReference(profileEClass, PROFILE__PRODUCT);
		createEReference(profileEClass, PROFILE__STREAMS);
		createEReference(profileEClass, PROFILE__CONTAINED_PRODUCT);
		createEReference(profileEClass, PROFILE__PROFILE_DESCRIPTION);

		profileDescriptionEClass = createEClass(PROFILE_DESCRIPTION);
		createEAttribute(profileDescriptionEClass, PROFILE_DESCRIPTION__SUMMARY);
		createEReference(profileDescriptionEClass, PROFILE_DESCRIPTION__CATEGORIES);

		descriptionCategoryEClass = createEClass(DESCRIPTION_CATEGORY);
		createEAttribute(descriptionCategoryEClass, DESCRIPTION_CATEGORY__NAME);
		createEReference(descriptionCategoryEClass, DESCRIPTION_CATEGORY__PROFILE_DESCRIPTION);
		createEReference(descriptionCategoryEClass, DESCRIPTION_CATEGORY__DESCRIPTION_ELEMENTS);
		createEAttribute(descriptionCategoryEClass, DESCRIPTION_CATEGORY__ID);

		descriptionElementEClass = createEClass(DESCRIPTION_ELEMENT);
		createEReference(descriptionElementEClass, DESCRIPTION_ELEMENT__DESCRIBES);
		createEReference(descriptionElementEClass, DESCRIPTION_ELEMENT__CATEGORY);
		createEReference(descriptionElementEClass, DESCRIPTION_ELEMENT__ATTRIBUTES);

		descriptionAttributeEClass = createEClass(DESCRIPTION_ATTRIBUTE);
		createEAttribute(descriptionAttributeEClass, DESCRIPTION_ATTRIBUTE__KEY);
		createEAttribute(descriptionAttributeEClass, DESCRIPTION_ATTRIBUTE__VALUE);
	}

	/**
	 * <!-- begin-user-doc -->
	 * Guards against initializing the package contents more than once.
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) {
			return;
		}
		isInitialized = true;

		// Initialize package
		setName("index");
		setNsPrefix("profiles.index");
		setNsURI("http://ns.ixveza.de/profiles/Index/1.0");

		// Obtain other dependent packages
		SetupPackage theSetupPackage = (SetupPackage) EPackage.Registry.INSTANCE
				.getEPackage("http://www.eclipse.org/oomph/setup/1.0");
		BasePackage theBasePackage = (BasePackage) EPackage.Registry.INSTANCE.getEPackage("http://www.eclipse.org/oomph/base/1.0");

		// Add supertypes to classes
		profilesIndexEClass.getESuperTypes().add(theSetupPackage.getIndex());
		profilesProductCatalogEClass.getESuperTypes().add(theSetupPackage.getProductCatalog());
		profilesProjectCatalogEClass.getESuperTypes().add(theSetupPackage.getProjectCatalog());
		configurerEClass.getESuperTypes().add(theSetupPackage.getSetupTask());
		profileEClass.getESuperTypes().add(theSetupPackage.getProjectContainer());
		profileDescriptionEClass.getESuperTypes().add(theBasePackage.getModelElement());
		descriptionCategoryEClass.getESuperTypes().add(theBasePackage.getModelElement());
		descriptionElementEClass.getESuperTypes().add(theBasePackage.getModelElement());
		descriptionAttributeEClass.getESuperTypes().add(theBasePackage.getModelElement());

		// Initialize classes, features, and operations; add parameters
		initEClass(profilesIndexEClass, ProfilesIndex.class, "ProfilesIndex", !IS_ABSTRACT, !IS_INTERFACE, //$NON-NLS-1$
				IS_GENERATED_INSTANCE_CLASS);

		initEClass(profilesProductCatalogEClass, ProfilesProductCatalog.class, "ProfilesProductCatalog", !IS_ABSTRACT, //$NON-NLS-1$
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(profilesProjectCatalogEClass, ProfilesProjectCatalog.class, "ProfilesProjectCatalog", !IS_ABSTRACT, //$NON-NLS-1$
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(configurerEClass, Configurer.class, "Configurer", !IS_ABSTRACT, !IS_INTERFACE, //$NON-NLS-1$
				IS_GENERATED_INSTANCE_CLASS);

		initEClass(profileEClass, Profile.class, "Profile", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEReference(getProfile_Product(), theSetupPackage.getProduct(), null, "product", null, 0, 1, Profile.class, //$NON-NLS-1$
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProfile_Streams(), theSetupPackage.getStream(), null, "streams", null, 0, -1, Profile.class, //$NON-NLS-1$
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProfile_ContainedProduct(), theSetupPackage.getProduct(), null, "containedProduct", null, 0, 1, //$NON-NLS-1$
				Profile.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProfile_ProfileDescription(), this.getProfileDescription(), null, "profileDescription", null, //$NON-NLS-1$
				0, 1, Profile.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(profileDescriptionEClass, ProfileDescription.class, "ProfileDescription", !IS_ABSTRACT, !IS_INTERFACE, //$NON-NLS-1$
				IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getProfileDescription_Summary(), ecorePackage.getEString(), "summary", null, 0, 1, //$NON-NLS-1$
				ProfileDescription.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProfileDescription_Categories(), this.getDescriptionCategory(),
				this.getDescriptionCategory_ProfileDescription(), "categories", null, 0, -1, ProfileDescription.class, //$NON-NLS-1$
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		EOperation op = addEOperation(profileDescriptionEClass, this.getDescriptionCategory(), "getCategory", 0, 1, IS_UNIQUE, //$NON-NLS-1$
				IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "id", 1, 1, IS_UNIQUE, IS_ORDERED); //$NON-NLS-1$

		initEClass(descriptionCategoryEClass, DescriptionCategory.class, "DescriptionCategory", !IS_ABSTRACT, //$NON-NLS-1$
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDescriptionCategory_Name(), ecorePackage.getEString(), "name", null, 0, 1, //$NON-NLS-1$
				DescriptionCategory.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDescriptionCategory_ProfileDescription(), this.getProfileDescription(),
				this.getProfileDescription_Categories(), "profileDescription", null, 0, 1, DescriptionCategory.class, //$NON-NLS-1$
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDescriptionCategory_DescriptionElements(), this.getDescriptionElement(),
				this.getDescriptionElement_Category(), "descriptionElements", null, 0, -1, DescriptionCategory.class, //$NON-NLS-1$
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDescriptionCategory_Id(), ecorePackage.getEString(), "id", null, 0, 1, DescriptionCategory.class, //$NON-NLS-1$
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);

		initEClass(descriptionElementEClass, DescriptionElement.class, "DescriptionElement", !IS_ABSTRACT, //$NON-NLS-1$
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getDescriptionElement_Describes(), theBasePackage.getModelElement(), null, "describes", null, 0, //$NON-NLS-1$
				1, DescriptionElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
				IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDescriptionElement_Category(), this.getDescriptionCategory(),
				this.getDescriptionCategory_DescriptionElements(), "category", null, 0, 1, DescriptionElement.class, //$NON-NLS-1$
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDescriptionElement_Attributes(), this.getDescriptionAttribute(), null, "attributes", null, 0, //$NON-NLS-1$
				-1, DescriptionElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
				!IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		op = addEOperation(descriptionElementEClass, this.getDescriptionAttribute(), "getAttribute", 0, 1, IS_UNIQUE, //$NON-NLS-1$
				IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "key", 1, 1, IS_UNIQUE, IS_ORDERED); //$NON-NLS-1$
		op = addEOperation(descriptionElementEClass, ecorePackage.getEString(), "getAttributeValue", 0, 1, IS_UNIQUE, //$NON-NLS-1$
				IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "key", 1, 1, IS_UNIQUE, IS_ORDERED); //$NON-NLS-1$
		op = addEOperation(descriptionElementEClass, null, "setAttributeValue", 0, 1, IS_UNIQUE, IS_ORDERED); //$NON-NLS-1$
		addEParameter(op, ecorePackage.getEString(), "key", 1, 1, IS_UNIQUE, IS_ORDERED); //$NON-NLS-1$
		addEParameter(op, ecorePackage.getEString(), "value", 0, 1, IS_UNIQUE, IS_ORDERED); //$NON-NLS-1$

		initEClass(descriptionAttributeEClass, DescriptionAttribute.class, "DescriptionAttribute", !IS_ABSTRACT, //$NON-NLS-1$
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDescriptionAttribute_Key(), ecorePackage.getEString(), "key", null, 0, 1, //$NON-NLS-1$
				DescriptionAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDescriptionAttribute_Value(), ecorePackage.getEString(), "value", null, 0, 1, //$NON-NLS-1$
				DescriptionAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Create resource
		createResource("http://ns.ixveza.de/profiles/Index/1.0");
	}

} //ProfilesIndexPackageImpl
