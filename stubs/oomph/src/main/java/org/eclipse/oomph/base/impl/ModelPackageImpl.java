// Stand-in for Eclipse Oomph: the base, setup, p2 and task models, built in code.
package org.eclipse.oomph.base.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.base.BasePackage;
import org.eclipse.oomph.base.ModelElement;
import org.eclipse.oomph.base.util.BaseResourceFactoryImpl;
import org.eclipse.oomph.p2.Repository;
import org.eclipse.oomph.p2.RepositoryType;
import org.eclipse.oomph.p2.Requirement;
import org.eclipse.oomph.predicates.LocationPredicate;
import org.eclipse.oomph.predicates.NamePredicate;
import org.eclipse.oomph.predicates.Predicate;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.EclipseIniTask;
import org.eclipse.oomph.setup.Index;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.InstallationTask;
import org.eclipse.oomph.setup.PreferenceTask;
import org.eclipse.oomph.setup.Product;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.ProductVersion;
import org.eclipse.oomph.setup.Project;
import org.eclipse.oomph.setup.ProjectCatalog;
import org.eclipse.oomph.setup.ProjectContainer;
import org.eclipse.oomph.setup.ResourceCopyTask;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.ScopeType;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.User;
import org.eclipse.oomph.setup.VariableTask;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.WorkspaceTask;
import org.eclipse.oomph.setup.git.GitCloneTask;
import org.eclipse.oomph.setup.git.GitPackage;
import org.eclipse.oomph.setup.maven.MavenImportTask;
import org.eclipse.oomph.setup.mylyn.BuildPlan;
import org.eclipse.oomph.setup.mylyn.MylynBuildsTask;
import org.eclipse.oomph.setup.mylyn.MylynQueriesTask;
import org.eclipse.oomph.setup.mylyn.Query;
import org.eclipse.oomph.setup.p2.P2Task;
import org.eclipse.oomph.setup.p2.SetupP2Package;
import org.eclipse.oomph.setup.projects.ProjectsImportTask;
import org.eclipse.oomph.setup.workingsets.WorkingSetTask;
import org.eclipse.oomph.workingsets.WorkingSet;

/**
 * One instance per Oomph model package, all built and registered together on first use under
 * Oomph's namespace URIs. Feature order per class follows Oomph's models wherever the project
 * extends a class (its generated code counts on those feature IDs); XML names follow Oomph's
 * setup files. Model objects keep their values in EMF's dynamic settings (see ModelElementImpl).
 */
public class ModelPackageImpl extends EPackageImpl implements BasePackage, SetupPackage, SetupP2Package, GitPackage {
	private static final EcorePackage ECORE = EcorePackage.eINSTANCE;

	private ModelPackageImpl(String prefix, String nsURI) {
		super(nsURI, new ModelFactoryImpl());
		setName(prefix.substring(prefix.lastIndexOf('.') + 1));
		setNsPrefix(prefix);
		setNsURI(nsURI);
	}

	public static ModelPackageImpl get(String nsURI) {
		return All.PACKAGES.get(nsURI);
	}

	/**
	 * Registers every package and the ".setup" resource factory.
	 */
	public static void init() {
		All.PACKAGES.size();
	}

	// Typed access for the model interfaces' default methods.

	@SuppressWarnings("unchecked")
	public static <T> T get(EObject eObject, String featureName) {
		return (T)eObject.eGet(feature(eObject, featureName));
	}

	public static void set(EObject eObject, String featureName, Object value) {
		eObject.eSet(feature(eObject, featureName), value);
	}

	private static EStructuralFeature feature(EObject eObject, String featureName) {
		return eObject.eClass().getEStructuralFeature(featureName);
	}

	// BasePackage, SetupPackage, SetupP2Package

	private EClass eClass(String name) {
		// Finds classes only in this package, while every instance implements all the package
		// interfaces. So getP2Task() on the setup package, or getSetupTask() on the p2 package,
		// gives null. In Oomph, each getter exists only on its own package.
		return (EClass)getEClassifier(name);
	}

	public EClass getModelElement() {
		return eClass("ModelElement");
	}

	public EClass getSetupTask() {
		return eClass("SetupTask");
	}

	public EClass getEclipseIniTask() {
		return eClass("EclipseIniTask");
	}

	public EClass getIndex() {
		return eClass("Index");
	}

	public EClass getProduct() {
		return eClass("Product");
	}

	public EClass getProductCatalog() {
		return eClass("ProductCatalog");
	}

	public EClass getProjectCatalog() {
		return eClass("ProjectCatalog");
	}

	public EClass getProjectContainer() {
		return eClass("ProjectContainer");
	}

	public EClass getStream() {
		return eClass("Stream");
	}

	public EClass getP2Task() {
		return eClass("P2Task");
	}

	// The model

	private EClass c(String name, Class<?> instanceClass, EClass... superTypes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		eClass.setInstanceClass(instanceClass);
		boolean isAbstract = instanceClass == ModelElement.class || instanceClass == SetupTask.class || instanceClass == Scope.class
				|| instanceClass == SetupTaskContainer.class || instanceClass == ProjectContainer.class || instanceClass == Predicate.class;
		eClass.setAbstract(isAbstract);
		eClass.setInterface(instanceClass == SetupTaskContainer.class);
		for (EClass superType : superTypes) {
			eClass.getESuperTypes().add(superType);
		}

		getEClassifiers().add(eClass);
		return eClass;
	}

	/**
	 * An attribute; upper -1 is many, and a many attribute is saved as elements named xmlName.
	 */
	private static EAttribute a(EClass eClass, String name, EClassifier type, int upper, String xmlName) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		attribute.setUpperBound(upper);
		eClass.getEStructuralFeatures().add(attribute);
		xml(attribute, xmlName, upper == 1 ? "attribute" : "element");
		return attribute;
	}

	private static EAttribute a(EClass eClass, String name, EClassifier type) {
		return a(eClass, name, type, 1, null);
	}

	/**
	 * A reference that resolves proxies, saved under xmlName (contained objects as elements).
	 */
	private static EReference r(EClass eClass, String name, EClass type, int upper, boolean containment, String xmlName) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setUpperBound(upper);
		reference.setContainment(containment);
		reference.setResolveProxies(true);
		eClass.getEStructuralFeatures().add(reference);
		xml(reference, xmlName, "element");
		return reference;
	}

	/**
	 * The container end of a containment reference: transient, never saved.
	 */
	private static EReference container(EClass eClass, String name, EReference containment) {
		EReference reference = r(eClass, name, containment.getEContainingClass(), 1, false, null);
		reference.setTransient(true);
		reference.setResolveProxies(false);
		reference.setEOpposite(containment);
		containment.setEOpposite(reference);
		return reference;
	}

	private static void xml(EStructuralFeature feature, String xmlName, String kind) {
		if (xmlName != null) {
			EcoreUtil.setAnnotation(feature, ExtendedMetaData.ANNOTATION_URI, "name", xmlName);
			if (kind != null) {
				EcoreUtil.setAnnotation(feature, ExtendedMetaData.ANNOTATION_URI, "kind", kind);
			}
		}
	}

	private EEnum e(String name, Class<? extends Enum<?>> enumClass) {
		EEnum eEnum = EcoreFactory.eINSTANCE.createEEnum();
		eEnum.setName(name);
		eEnum.setInstanceClass(enumClass);
		for (Enum<?> value : enumClass.getEnumConstants()) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(value.name());
			literal.setValue(((Enumerator)value).getValue());
			literal.setLiteral(((Enumerator)value).getLiteral());
			literal.setInstance((Enumerator)value);
			eEnum.getELiterals().add(literal);
		}

		getEClassifiers().add(eEnum);
		return eEnum;
	}

	private EDataType d(String name, Class<?> instanceClass) {
		EDataType eDataType = EcoreFactory.eINSTANCE.createEDataType();
		eDataType.setName(name);
		eDataType.setInstanceClass(instanceClass);
		getEClassifiers().add(eDataType);
		return eDataType;
	}

	private static final class All {
		static final Map<String, ModelPackageImpl> PACKAGES = build();

		private static Map<String, ModelPackageImpl> build() {
			Map<String, ModelPackageImpl> packages = new LinkedHashMap<>();
			EClassifier string = ECORE.getEString();
			EClassifier bool = ECORE.getEBoolean();

			ModelPackageImpl base = add(packages, "base", "http://www.eclipse.org/oomph/base/1.0");
			EClass modelElement = base.c("ModelElement", ModelElement.class);
			EClass annotation = base.c("Annotation", Annotation.class, modelElement);
			EClass entry = base.c("StringToStringMapEntry", Map.Entry.class);
			a(entry, "key", string);
			a(entry, "value", string, 1, "value").getEAnnotations().get(0).getDetails().put("kind", "element");
			container(annotation, "modelElement", r(modelElement, "annotations", annotation, -1, true, "annotation"));
			a(annotation, "source", string);
			r(annotation, "details", entry, -1, true, "detail");
			r(annotation, "contents", ECORE.getEObject(), -1, true, "content");
			r(annotation, "references", ECORE.getEObject(), -1, false, "reference");

			ModelPackageImpl setup = add(packages, "setup", "http://www.eclipse.org/oomph/setup/1.0");
			setup.e("Trigger", Trigger.class);
			EEnum scopeType = setup.e("ScopeType", ScopeType.class);
			EDataType triggerSet = setup.d("TriggerSet", java.util.Set.class);
			EClass setupTaskContainer = setup.c("SetupTaskContainer", SetupTaskContainer.class, modelElement);
			EClass scope = setup.c("Scope", Scope.class, setupTaskContainer);
			EClass setupTask = setup.c("SetupTask", SetupTask.class, modelElement);
			r(setupTaskContainer, "setupTasks", setupTask, -1, true, "setupTask");
			a(scope, "name", string);
			a(scope, "label", string);
			a(scope, "description", string);
			// A plain stored, unsaved value here, which stays null unless code sets it. In Oomph
			// the qualified name is derived from the scope's name and its containers.
			a(scope, "qualifiedName", string).setTransient(true);
			a(setupTask, "iD", string, 1, "id").setID(true);
			a(setupTask, "description", string);
			// Stored here and not derived, so unless set it holds the enum's first constant. In
			// Oomph a task's scope type comes from the scope that contains it.
			a(setupTask, "scopeType", scopeType).setTransient(true);
			a(setupTask, "excludedTriggers", triggerSet);
			a(setupTask, "disabled", bool);
			xml(r(setupTask, "predecessors", setupTask, -1, false, null), "predecessor", "attribute");
			xml(r(setupTask, "successors", setupTask, -1, false, null), "successor", "attribute");
			r(setupTask, "restrictions", scope, -1, false, "restriction");
			a(setupTask, "filter", string);

			EClass index = setup.c("Index", Index.class, modelElement);
			EClass productCatalog = setup.c("ProductCatalog", ProductCatalog.class, scope);
			EClass projectContainer = setup.c("ProjectContainer", ProjectContainer.class, scope);
			EClass projectCatalog = setup.c("ProjectCatalog", ProjectCatalog.class, projectContainer);
			EClass product = setup.c("Product", Product.class, scope);
			EClass productVersion = setup.c("ProductVersion", ProductVersion.class, scope);
			EClass project = setup.c("Project", Project.class, projectContainer);
			EClass stream = setup.c("Stream", Stream.class, scope);
			r(index, "discoverablePackages", ECORE.getEPackage(), -1, false, "discoverablePackage");
			EReference productCatalogs = r(index, "productCatalogs", productCatalog, -1, true, "productCatalog");
			EReference projectCatalogs = r(index, "projectCatalogs", projectCatalog, -1, true, "projectCatalog");
			container(productCatalog, "index", productCatalogs);
			container(product, "productCatalog", r(productCatalog, "products", product, -1, true, "product"));
			EReference projects = r(projectContainer, "projects", project, -1, true, "project");
			container(projectCatalog, "index", projectCatalogs);
			container(productVersion, "product", r(product, "versions", productVersion, -1, true, "version"));
			container(stream, "project", r(project, "streams", stream, -1, true, "stream"));
			container(project, "projectContainer", projects);
			r(project, "logicalProjectContainer", projectContainer, 1, false, null);

			EClass installation = setup.c("Installation", Installation.class, scope);
			r(installation, "productVersion", productVersion, 1, false, null);
			EClass workspace = setup.c("Workspace", Workspace.class, scope);
			r(workspace, "streams", stream, -1, false, "stream");
			setup.c("User", User.class, scope);
			a(setup.c("CompoundTask", CompoundTask.class, setupTask, setupTaskContainer), "name", string);
			EClass eclipseIniTask = setup.c("EclipseIniTask", EclipseIniTask.class, setupTask);
			a(eclipseIniTask, "option", string);
			a(eclipseIniTask, "value", string);
			a(eclipseIniTask, "vm", bool);
			EClass preferenceTask = setup.c("PreferenceTask", PreferenceTask.class, setupTask);
			a(preferenceTask, "key", string);
			a(preferenceTask, "value", string);
			EClass variableTask = setup.c("VariableTask", VariableTask.class, setupTask);
			a(variableTask, "name", string);
			a(variableTask, "value", string);
			a(variableTask, "defaultValue", string);
			EClass resourceCopyTask = setup.c("ResourceCopyTask", ResourceCopyTask.class, setupTask);
			a(resourceCopyTask, "sourceURL", string);
			a(resourceCopyTask, "targetURL", string);
			EClass installationTask = setup.c("InstallationTask", InstallationTask.class, setupTask);
			a(installationTask, "location", string);
			a(installationTask, "relativeProductFolder", string);
			a(setup.c("WorkspaceTask", WorkspaceTask.class, setupTask), "location", string);

			ModelPackageImpl p2 = add(packages, "p2", "http://www.eclipse.org/oomph/p2/1.0");
			EClass requirement = p2.c("Requirement", Requirement.class, modelElement);
			a(requirement, "name", string);
			a(requirement, "namespace", string).setDefaultValueLiteral("org.eclipse.equinox.p2.iu");
			a(requirement, "versionRange", p2.d("VersionRange", VersionRange.class));
			a(requirement, "optional", bool);
			EClass repository = p2.c("Repository", Repository.class, modelElement);
			a(repository, "url", string);
			a(repository, "type", p2.e("RepositoryType", RepositoryType.class));

			ModelPackageImpl setupP2 = add(packages, "setup.p2", "http://www.eclipse.org/oomph/setup/p2/1.0");
			EClass p2Task = setupP2.c("P2Task", P2Task.class, setupTask);
			a(p2Task, "label", string);
			r(p2Task, "requirements", requirement, -1, true, "requirement");
			r(p2Task, "repositories", repository, -1, true, "repository");
			a(p2Task, "licenseConfirmationDisabled", bool);
			a(p2Task, "mergeDisabled", bool);

			ModelPackageImpl git = add(packages, "git", "http://www.eclipse.org/oomph/setup/git/1.0");
			EClass gitCloneTask = git.c("GitCloneTask", GitCloneTask.class, setupTask);
			// Oomph's GitCloneTask has more attributes than these five; setup files that use the
			// others cannot be loaded against this model.
			for (String name : new String[] { "location", "remoteName", "remoteURI", "pushURI", "checkoutBranch" }) {
				a(gitCloneTask, name, string);
			}

			ModelPackageImpl predicates = add(packages, "predicates", "http://www.eclipse.org/oomph/predicates/1.0");
			EClass predicate = predicates.c("Predicate", Predicate.class, modelElement);
			a(predicates.c("NamePredicate", NamePredicate.class, predicate), "pattern", string);
			a(predicates.c("LocationPredicate", LocationPredicate.class, predicate), "pattern", string);

			ModelPackageImpl resources = add(packages, "resources", "http://www.eclipse.org/oomph/resources/1.0");
			EClass sourceLocator = resources.c("SourceLocator", SourceLocator.class, modelElement);
			a(sourceLocator, "rootFolder", string);
			a(sourceLocator, "excludedPaths", string, -1, "excludedPath");
			r(sourceLocator, "predicates", predicate, -1, true, "predicate");
			a(sourceLocator, "locateNestedProjects", bool);

			ModelPackageImpl projectsPackage = add(packages, "projects", "http://www.eclipse.org/oomph/setup/projects/1.0");
			r(projectsPackage.c("ProjectsImportTask", ProjectsImportTask.class, setupTask), "sourceLocators", sourceLocator, -1, true, "sourceLocator");
			ModelPackageImpl maven = add(packages, "maven", "http://www.eclipse.org/oomph/setup/maven/1.0");
			r(maven.c("MavenImportTask", MavenImportTask.class, setupTask), "sourceLocators", sourceLocator, -1, true, "sourceLocator");

			ModelPackageImpl workingSets = add(packages, "workingsets", "http://www.eclipse.org/oomph/workingsets/1.0");
			EClass workingSet = workingSets.c("WorkingSet", WorkingSet.class, modelElement);
			a(workingSet, "name", string);
			r(workingSet, "predicates", predicate, -1, true, "predicate");
			ModelPackageImpl setupWorkingSets = add(packages, "setup.workingsets", "http://www.eclipse.org/oomph/setup/workingsets/1.0");
			r(setupWorkingSets.c("WorkingSetTask", WorkingSetTask.class, setupTask), "workingSets", workingSet, -1, true, "workingSet");

			ModelPackageImpl mylyn = add(packages, "mylyn", "http://www.eclipse.org/oomph/setup/mylyn/1.0");
			EClass query = mylyn.c("Query", Query.class, modelElement);
			a(query, "summary", string);
			a(query, "url", string);
			r(query, "attributes", entry, -1, true, "attribute");
			EClass queriesTask = mylyn.c("MylynQueriesTask", MylynQueriesTask.class, setupTask);
			a(queriesTask, "connectorKind", string);
			a(queriesTask, "repositoryURL", string);
			r(queriesTask, "queries", query, -1, true, "query");
			EClass buildPlan = mylyn.c("BuildPlan", BuildPlan.class, modelElement);
			a(buildPlan, "name", string);
			EClass buildsTask = mylyn.c("MylynBuildsTask", MylynBuildsTask.class, setupTask);
			a(buildsTask, "connectorKind", string);
			a(buildsTask, "serverURL", string);
			r(buildsTask, "buildPlans", buildPlan, -1, true, "buildPlan");

			for (ModelPackageImpl ePackage : packages.values()) {
				// As generated packages do, so that hrefs to "<nsURI>#//Class" (e.g. from .ecore files) resolve
				ePackage.createResource(ePackage.getNsURI());
				ePackage.freeze();
				EPackage.Registry.INSTANCE.put(ePackage.getNsURI(), ePackage);
			}

			Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().putIfAbsent("setup", new BaseResourceFactoryImpl());
			return packages;
		}

		private static ModelPackageImpl add(Map<String, ModelPackageImpl> packages, String name, String nsURI) {
			ModelPackageImpl ePackage = new ModelPackageImpl(name, nsURI);
			packages.put(nsURI, ePackage);
			return ePackage;
		}
	}
}
