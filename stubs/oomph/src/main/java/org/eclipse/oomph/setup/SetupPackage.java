// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public interface SetupPackage extends EPackage {
	String eNS_URI = "http://www.eclipse.org/oomph/setup/1.0";

	SetupPackage eINSTANCE = ModelPackageImpl.get(eNS_URI);

	EClass getSetupTask();

	EClass getEclipseIniTask();

	EClass getIndex();

	EClass getProduct();

	EClass getProductCatalog();

	EClass getProjectCatalog();

	EClass getProjectContainer();

	EClass getStream();

	interface Literals {
		EClass SETUP_TASK = eINSTANCE.getSetupTask();

		EClass ECLIPSE_INI_TASK = eINSTANCE.getEclipseIniTask();

		EClass INDEX = eINSTANCE.getIndex();

		EReference INDEX__DISCOVERABLE_PACKAGES = (EReference)INDEX.getEStructuralFeature("discoverablePackages");

		EReference INDEX__PRODUCT_CATALOGS = (EReference)INDEX.getEStructuralFeature("productCatalogs");

		EClass PRODUCT = eINSTANCE.getProduct();

		EReference PRODUCT_CATALOG__PRODUCTS = (EReference)eINSTANCE.getProductCatalog().getEStructuralFeature("products");

		EClass PRODUCT_VERSION = (EClass)eINSTANCE.getEClassifier("ProductVersion");

		EClass PROJECT = (EClass)eINSTANCE.getEClassifier("Project");

		EReference PROJECT_CONTAINER__PROJECTS = (EReference)eINSTANCE.getProjectContainer().getEStructuralFeature("projects");

		EClass SCOPE = (EClass)eINSTANCE.getEClassifier("Scope");

		EClass STREAM = eINSTANCE.getStream();
	}
}
