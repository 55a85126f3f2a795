// Stand-in for Eclipse Oomph: the factories of the stand-in's models.
package org.eclipse.oomph.base.impl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.base.BaseFactory;
import org.eclipse.oomph.p2.P2Factory;
import org.eclipse.oomph.p2.Repository;
import org.eclipse.oomph.p2.Requirement;
import org.eclipse.oomph.predicates.LocationPredicate;
import org.eclipse.oomph.predicates.NamePredicate;
import org.eclipse.oomph.predicates.PredicatesFactory;
import org.eclipse.oomph.resources.ResourcesFactory;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.EclipseIniTask;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.InstallationTask;
import org.eclipse.oomph.setup.PreferenceTask;
import org.eclipse.oomph.setup.Product;
import org.eclipse.oomph.setup.ProductVersion;
import org.eclipse.oomph.setup.Project;
import org.eclipse.oomph.setup.ResourceCopyTask;
import org.eclipse.oomph.setup.SetupFactory;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.User;
import org.eclipse.oomph.setup.VariableTask;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.WorkspaceTask;
import org.eclipse.oomph.setup.git.GitCloneTask;
import org.eclipse.oomph.setup.git.GitFactory;
import org.eclipse.oomph.setup.impl.EclipseIniTaskImpl;
import org.eclipse.oomph.setup.impl.IndexImpl;
import org.eclipse.oomph.setup.impl.PreferenceTaskImpl;
import org.eclipse.oomph.setup.impl.ProductCatalogImpl;
import org.eclipse.oomph.setup.impl.ProjectCatalogImpl;
import org.eclipse.oomph.setup.impl.ScopeImpl;
import org.eclipse.oomph.setup.impl.SetupTaskImpl;
import org.eclipse.oomph.setup.log.ProgressLog.Severity;
import org.eclipse.oomph.setup.maven.MavenFactory;
import org.eclipse.oomph.setup.maven.MavenImportTask;
import org.eclipse.oomph.setup.mylyn.BuildPlan;
import org.eclipse.oomph.setup.mylyn.MylynBuildsTask;
import org.eclipse.oomph.setup.mylyn.MylynFactory;
import org.eclipse.oomph.setup.mylyn.MylynQueriesTask;
import org.eclipse.oomph.setup.mylyn.Query;
import org.eclipse.oomph.setup.p2.P2Task;
import org.eclipse.oomph.setup.p2.SetupP2Factory;
import org.eclipse.oomph.setup.p2.impl.P2TaskImpl;
import org.eclipse.oomph.setup.projects.ProjectsFactory;
import org.eclipse.oomph.setup.projects.ProjectsImportTask;
import org.eclipse.oomph.setup.workingsets.SetupWorkingSetsFactory;
import org.eclipse.oomph.setup.workingsets.WorkingSetTask;
import org.eclipse.oomph.workingsets.WorkingSet;
import org.eclipse.oomph.workingsets.WorkingSetsFactory;

/**
 * The factory of every stand-in model package: creates the objects by class name and converts
 * the trigger sets and version ranges of setup files.
 */
public class ModelFactoryImpl extends EFactoryImpl implements BaseFactory, SetupFactory, SetupP2Factory, P2Factory, GitFactory, MylynFactory, MavenFactory,
		ProjectsFactory, SetupWorkingSetsFactory, WorkingSetsFactory, PredicatesFactory, ResourcesFactory {
	@Override
	public EObject create(EClass eClass) {
		InternalEObject eObject = newInstance(eClass.getName());
		// A class without a case here goes to EFactoryImpl.create, which builds a dynamic object
		// only for a concrete class of this factory's own package and throws
		// IllegalArgumentException otherwise. Oomph's generated factories instead throw for every
		// class they do not generate themselves.
		if (eObject == null) {
			return super.create(eClass);
		}

		eObject.eSetClass(eClass);
		return eObject;
	}

	private static InternalEObject newInstance(String className) {
		switch (className) {
			case "Annotation": return new AnnotationImpl();
			case "Index": return new IndexImpl() { };
			case "ProductCatalog": return new ProductCatalogImpl() { };
			case "ProjectCatalog": return new ProjectCatalogImpl() { };
			case "Product": return new ProductImpl();
			case "ProductVersion": return new ProductVersionImpl();
			case "Project": return new ProjectImpl();
			case "Stream": return new StreamImpl();
			case "Installation": return new InstallationImpl();
			case "Workspace": return new WorkspaceImpl();
			case "User": return new UserImpl();
			case "CompoundTask": return new CompoundTaskImpl();
			case "EclipseIniTask": return new EclipseIniTaskImpl() { };
			case "PreferenceTask": return new PreferenceTaskImpl() { };
			case "VariableTask": return new VariableTaskImpl();
			case "ResourceCopyTask": return new ResourceCopyTaskImpl();
			case "InstallationTask": return new InstallationTaskImpl();
			case "WorkspaceTask": return new WorkspaceTaskImpl();
			case "Requirement": return new RequirementImpl();
			case "Repository": return new RepositoryImpl();
			case "P2Task": return new P2TaskImpl() { };
			case "GitCloneTask": return new GitCloneTaskImpl();
			case "NamePredicate": return new NamePredicateImpl();
			case "LocationPredicate": return new LocationPredicateImpl();
			case "SourceLocator": return new SourceLocatorImpl();
			case "ProjectsImportTask": return new ProjectsImportTaskImpl();
			case "MavenImportTask": return new MavenImportTaskImpl();
			case "WorkingSet": return new WorkingSetImpl();
			case "WorkingSetTask": return new WorkingSetTaskImpl();
			case "Query": return new QueryImpl();
			case "MylynQueriesTask": return new MylynQueriesTaskImpl();
			case "BuildPlan": return new BuildPlanImpl();
			case "MylynBuildsTask": return new MylynBuildsTaskImpl();
			// EFactoryImpl creates a class of a dynamic model (loaded from an .ecore) as its generated supertype
			case "SetupTask": return new DescribedTaskImpl() { };
			case "ModelElement": return new ModelElementImpl() { };
			default: return null;
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T create(String className) {
		// Looks the name up only in this factory's own package. So calling, for example,
		// createP2Task() on the base package's factory passes null to create and fails there. In
		// Oomph, each create method belongs to its own package's factory.
		return (T)create((EClass)getEPackage().getEClassifier(className));
	}

	@Override
	public Object createFromString(EDataType eDataType, String value) {
		if (eDataType.getInstanceClass() == Set.class) {
			Set<Trigger> triggers = EnumSet.noneOf(Trigger.class);
			for (String trigger : value.trim().split("\\s+")) {
				if (!trigger.isEmpty()) {
					triggers.add(Trigger.valueOf(trigger));
				}
			}

			return triggers;
		}

		return eDataType.getInstanceClass() == VersionRange.class ? new VersionRange(value) : super.createFromString(eDataType, value);
	}

	@Override
	public String convertToString(EDataType eDataType, Object value) {
		if (value instanceof Set<?>) {
			return ((Set<?>)value).stream().map(String::valueOf).collect(Collectors.joining(" "));
		}

		return value instanceof VersionRange ? value.toString() : super.convertToString(eDataType, value);
	}

	// BaseFactory

	public Annotation createAnnotation() {
		return create("Annotation");
	}

	public Annotation createAnnotation(String source) {
		Annotation annotation = createAnnotation();
		annotation.setSource(source);
		return annotation;
	}

	// SetupFactory

	public CompoundTask createCompoundTask(String name) {
		CompoundTask compoundTask = create("CompoundTask");
		compoundTask.setName(name);
		return compoundTask;
	}

	public EclipseIniTask createEclipseIniTask() {
		return create("EclipseIniTask");
	}

	public PreferenceTask createPreferenceTask() {
		return create("PreferenceTask");
	}

	public ResourceCopyTask createResourceCopyTask() {
		return create("ResourceCopyTask");
	}

	public VariableTask createVariableTask() {
		return create("VariableTask");
	}

	public Product createProduct() {
		return create("Product");
	}

	public ProductVersion createProductVersion() {
		return create("ProductVersion");
	}

	public Project createProject() {
		return create("Project");
	}

	public Stream createStream() {
		return create("Stream");
	}

	public Installation createInstallation() {
		return create("Installation");
	}

	public InstallationTask createInstallationTask() {
		return create("InstallationTask");
	}

	public Workspace createWorkspace() {
		return create("Workspace");
	}

	public WorkspaceTask createWorkspaceTask() {
		return create("WorkspaceTask");
	}

	public User createUser() {
		return create("User");
	}

	// P2Factory, SetupP2Factory

	public Repository createRepository() {
		return create("Repository");
	}

	public Repository createRepository(String url) {
		Repository repository = createRepository();
		repository.setURL(url);
		return repository;
	}

	public Requirement createRequirement(String name) {
		Requirement requirement = create("Requirement");
		requirement.setName(name);
		return requirement;
	}

	public P2Task createP2Task() {
		return create("P2Task");
	}

	// The other task models

	public GitCloneTask createGitCloneTask() {
		return create("GitCloneTask");
	}

	public MylynQueriesTask createMylynQueriesTask() {
		return create("MylynQueriesTask");
	}

	public Query createQuery() {
		return create("Query");
	}

	public MylynBuildsTask createMylynBuildsTask() {
		return create("MylynBuildsTask");
	}

	public BuildPlan createBuildPlan() {
		return create("BuildPlan");
	}

	public MavenImportTask createMavenImportTask() {
		return create("MavenImportTask");
	}

	public ProjectsImportTask createProjectsImportTask() {
		return create("ProjectsImportTask");
	}

	public WorkingSetTask createWorkingSetTask() {
		return create("WorkingSetTask");
	}

	public WorkingSet createWorkingSet() {
		return create("WorkingSet");
	}

	public NamePredicate createNamePredicate() {
		return create("NamePredicate");
	}

	public LocationPredicate createLocationPredicate() {
		return create("LocationPredicate");
	}

	public SourceLocator createSourceLocator() {
		return create("SourceLocator");
	}

	// The implementations the project does not extend

	private static final class AnnotationImpl extends ModelElementImpl implements Annotation {
	}

	private static final class ProductImpl extends ScopeImpl implements Product {
	}

	private static final class ProductVersionImpl extends ScopeImpl implements ProductVersion {
	}

	private static final class ProjectImpl extends ScopeImpl implements Project {
	}

	private static final class StreamImpl extends ScopeImpl implements Stream {
	}

	private static final class InstallationImpl extends ScopeImpl implements Installation {
	}

	private static final class WorkspaceImpl extends ScopeImpl implements Workspace {
	}

	private static final class UserImpl extends ScopeImpl implements User {
	}

	private static final class RequirementImpl extends ModelElementImpl implements Requirement {
	}

	private static final class RepositoryImpl extends ModelElementImpl implements Repository {
	}

	private static final class NamePredicateImpl extends ModelElementImpl implements NamePredicate {
	}

	private static final class LocationPredicateImpl extends ModelElementImpl implements LocationPredicate {
	}

	private static final class SourceLocatorImpl extends ModelElementImpl implements SourceLocator {
	}

	private static final class WorkingSetImpl extends ModelElementImpl implements WorkingSet {
	}

	private static final class QueryImpl extends ModelElementImpl implements Query {
	}

	private static final class BuildPlanImpl extends ModelElementImpl implements BuildPlan {
	}

	/**
	 * The performer runs the tasks of a compound, not the compound.
	 */
	private static final class CompoundTaskImpl extends SetupTaskImpl implements CompoundTask {
		public boolean isNeeded(SetupTaskContext context) {
			return false;
		}

		public void perform(SetupTaskContext context) {
		}
	}

	/**
	 * The performer applies the variables before it runs any task.
	 */
	private static final class VariableTaskImpl extends SetupTaskImpl implements VariableTask {
		public boolean isNeeded(SetupTaskContext context) {
			return false;
		}

		public void perform(SetupTaskContext context) {
		}
	}

	/**
	 * Copies the source URL to the target URL when the target does not exist yet.
	 */
	private static final class ResourceCopyTaskImpl extends SetupTaskImpl implements ResourceCopyTask {
		public boolean isNeeded(SetupTaskContext context) {
			URIConverter uriConverter = URIConverter.INSTANCE;
			// This copies one stream, and only when the source exists and the target does not.
			// Oomph's ResourceCopyTask can also copy folder trees and overwrite an existing target
			// when its force flag is set.
			return uriConverter.exists(URI.createURI(getSourceURL()), null) && !uriConverter.exists(URI.createURI(getTargetURL()), null);
		}

		public void perform(SetupTaskContext context) throws Exception {
			try (InputStream in = URIConverter.INSTANCE.createInputStream(URI.createURI(getSourceURL()));
					OutputStream out = URIConverter.INSTANCE.createOutputStream(URI.createURI(getTargetURL()))) {
				in.transferTo(out);
			}
		}
	}

	/**
	 * Creates the product folder of the installation.
	 */
	private static final class InstallationTaskImpl extends SetupTaskImpl implements InstallationTask {
		@Override
		public int getPriority() {
			return PRIORITY_INSTALLATION - 1;
		}

		public boolean isNeeded(SetupTaskContext context) {
			return !context.getProductLocation().isDirectory();
		}

		public void perform(SetupTaskContext context) {
			context.getProductLocation().mkdirs();
		}
	}

	/**
	 * Creates the workspace folder.
	 */
	private static final class WorkspaceTaskImpl extends SetupTaskImpl implements WorkspaceTask {
		@Override
		public int getPriority() {
			return PRIORITY_INSTALLATION - 1;
		}

		public boolean isNeeded(SetupTaskContext context) {
			return getLocation() != null && !new File(getLocation()).isDirectory();
		}

		public void perform(SetupTaskContext context) {
			new File(getLocation()).mkdirs();
		}
	}

	/**
	 * The IDE-side tasks below clone, import and configure in a running workbench; the stand-in
	 * describes them only (the builders create them) and does not perform them: it says so.
	 */
	private abstract static class DescribedTaskImpl extends SetupTaskImpl {
		public boolean isNeeded(SetupTaskContext context) {
			// Oomph really clones, imports or configures in these tasks. Here the warning is
			// logged again on every isNeeded call, so a performer that checks a task twice logs it
			// twice. The task always reports itself as not needed.
			context.log(eClass().getName() + " is not performed by the Oomph stand-in", false, Severity.WARNING);
			return false;
		}

		public void perform(SetupTaskContext context) {
		}
	}

	private static final class GitCloneTaskImpl extends DescribedTaskImpl implements GitCloneTask {
	}

	private static final class ProjectsImportTaskImpl extends DescribedTaskImpl implements ProjectsImportTask {
	}

	private static final class MavenImportTaskImpl extends DescribedTaskImpl implements MavenImportTask {
	}

	private static final class WorkingSetTaskImpl extends DescribedTaskImpl implements WorkingSetTask {
	}

	private static final class MylynQueriesTaskImpl extends DescribedTaskImpl implements MylynQueriesTask {
	}

	private static final class MylynBuildsTaskImpl extends DescribedTaskImpl implements MylynBuildsTask {
	}
}
