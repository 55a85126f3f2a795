package de.ixveza.eclipse.launcher.oomph.util;

import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.base.ModelElement;
import org.eclipse.oomph.setup.Index;
import org.eclipse.oomph.setup.Product;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.ProductVersion;
import org.eclipse.oomph.setup.Project;
import org.eclipse.oomph.setup.ProjectCatalog;
import org.eclipse.oomph.setup.ProjectContainer;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.internal.core.SetupContext;

public class ProfileSetupUtil {
	// The trailing null entries match any name, so the first scope of the type is
	// used when none of the preferred names exist
	private static final String[] DEFAULT_STREAM_NAMES = { "master", "trunk", "main", "head", null };
	/**
	 * Tried in order, "latest" before "latest.released", with matching that ignores case. The
	 * trailing null accepts the first version found.
	 */
	private static final String[] DEFAULT_VERSION_NAMES = { "latest", "latest.released", null };
	/**
	 * Resolves to the version named "latest" of product "empty.install.base" in catalog
	 * "de.ixveza.profiles" within the profiles index.
	 */
	private static final URI DEFAULT_PRODUCT_URI = ProfilesURIHandlerImpl.PROFILES_INDEX_URI
			.appendFragment("//@productCatalogs[name='de.ixveza.profiles']/@products[name='empty.install.base']/@versions[name='latest']");

	/**
	 * Gets the index model containing the product and project catalogs to which
	 * the parameterized resource set contributes
	 *
	 * @param resourceSet the resource set for which resources will be loaded
	 * @return the index within the resource
	 */
	public static Index getIndex(ResourceSet resourceSet) {
		// Loads the index on demand. The result is null when no Index is among the resource's
		// contents.
		final Resource profilesIndexResource = resourceSet.getResource(ProfilesURIHandlerImpl.PROFILES_INDEX_URI, true);
		final Index profilesIndex = (Index) EcoreUtil.getObjectByType(profilesIndexResource.getContents(),
				SetupPackage.Literals.INDEX);

		return profilesIndex;
	}

	/**
	 * Gets the profile mapping an empty install base
	 *
	 * @param resourceSet the resource set for which resources will be loaded
	 * @return the profile
	 */
	public static ProductVersion getDefaultProduct(ResourceSet resourceSet) {
		// Resolving the URI loads the profiles index on demand.
		final ProductVersion emptyProduct = (ProductVersion) resourceSet.getEObject(DEFAULT_PRODUCT_URI, true);
		return emptyProduct;
	}

	/**
	 * Loads the project represented by the parameterized URI. The resulting
	 * object is a stream within the project, specified according to the
	 * following URI convention:
	 * <ul>
	 * <li>Base URI - The resource containing the projects</li>
	 * <li>Fragment - When present, an EMF URI fragment path pointing to the object
	 * within which the project and stream are searched</li>
	 * <li>Query - When present, may specify a 'name' and a 'stream' parameter in
	 * HTTP form style (e.g., the part of an HTTP query string, like a POST form,
	 * after the question mark) to constrain the matched project and stream.</li>
	 * </ul>
	 *
	 * Missing fragment paths imply the first content object of the resource.
	 * Missing stream parameters imply the default stream, which is determined by
	 * trying the default stream names in order of precedence and finally falling
	 * back to the first stream found.
	 *
	 * If the project is not contained in a project catalog, its top project is
	 * added to the profiles project catalog.
	 *
	 * @param projectURI  the URI to be considered
	 * @param resourceSet the resource set for which resources will be loaded
	 * @return the stream preferred from the URI
	 * @throws IllegalArgumentException if no stream is found or loading fails
	 */
	public static Stream loadProject(URI projectURI, ResourceSet resourceSet) {
		Stream stream;
		try {
			// findStream returns null for an empty resource or when no stream matches. Both that
			// case and a load failure surface as IllegalArgumentException.
			stream = findStream(projectURI, resourceSet);
			if (stream == null) {
				throw new IllegalArgumentException("No valid project found at " + projectURI.toString());
			}
		} catch (CoreException e) {
			throw new IllegalArgumentException("Error loading " + projectURI.toString(), e);
		}

		final Project project = stream.getProject();
		final ProjectCatalog projectCatalog = getContainingProjectCatalog(project);
		final Index index = getIndex(resourceSet);

		if (projectCatalog == null) {
			// A project outside any catalog is attached, under its top project, to the catalog
			// named "de.ixveza.profiles" in the profiles index.
			final ProjectCatalog profilesProjectCatalog = findProjectCatalog(index, "de.ixveza.profiles");
			Project topProject = project;
			while (topProject.getParentProject() != null) {
				// Climb only while the parent project is also the direct container. The catalog's
				// project list contains its projects, so adding a nested project would move it out
				// of its parent's tree.
				if (topProject.getParentProject() == topProject.getProjectContainer()) {
					topProject = topProject.getParentProject();
				} else {
					break;
				}
			}

			profilesProjectCatalog.getProjects().add(topProject);
		} else if (projectCatalog.getIndex() == null) {
			// A catalog not yet registered with the index is linked to it, so lookups through the
			// index reach it.
			projectCatalog.setIndex(index);
		}

		return stream;
	}

	/**
	 * Loads the product represented by the parameterized URI. The resulting object
	 * is a product version within the product, specified according to the following
	 * URI convention:
	 * <ul>
	 * <li>Base URI - The resource containing the products</li>
	 * <li>Query - When present, may specify the 'name' of the product and the
	 * 'version' of the product following HTTP form style (e.g., the part of an
	 * HTTP query string, like a POST form, after the question mark).</li>
	 * <li>Fragment - When present, an EMF URI fragment path pointing to a product
	 * version object or to the object within which the product is searched.</li>
	 * </ul>
	 *
	 * All of the above are optional.
	 *
	 * If the fragment points to a product version matching the name and version
	 * parameters, it is returned directly. Otherwise the product is searched by
	 * name, and its version either by the version parameter or, if missing, by
	 * trying the default version names in order of precedence and finally falling
	 * back to the first version found.
	 *
	 * @param uri         the URI to be considered
	 * @param resourceSet the resource set for which resources will be loaded
	 *
	 * @return the product version identified
	 */
	public static ProductVersion loadProduct(URI uri, ResourceSet resourceSet) {
		String productFrag = null;
		String productName = null;
		String productVersion = null;
		if (uri.hasQuery()) {
			final String productQuery = uri.query();
			Map<String, String> queryMap = HttpUtils.fromFormUrlEncoded(productQuery);
			productName = queryMap.get("name");
			productVersion = queryMap.get("version");
		}
		if (uri.hasFragment()) {
			productFrag = uri.fragment();
		}
		// Query and fragment are read first and then stripped, so getResource addresses the
		// resource itself.
		uri = uri.trimFragment();
		uri = uri.trimQuery();

		final Resource resource = resourceSet.getResource(uri, true);
		EObject productBase = null;
		if (resource != null && !resource.getContents().isEmpty()) {
			if (productFrag != null) {
				productBase = resource.getEObject(productFrag);
				// A fragment pointing straight at a version is returned only when the name and
				// version parameters, if given, agree with it. Otherwise that object becomes the
				// root of the name search below.
				if (productBase instanceof ProductVersion) {
					// validate
					ProductVersion prodVers = (ProductVersion) productBase;
					// The product name must match exactly here, while the search further down
					// ignores case. A differently cased name therefore falls through to that
					// search.
					if (productName != null && !productName.equals(prodVers.getProduct().getName())) {
						prodVers = null;
					}
					if (prodVers != null && productVersion != null && !productVersion.equals(prodVers.getName())) {
						prodVers = null;
					}
					if (prodVers != null) {
						configureProduct(prodVers, resourceSet);
						return prodVers;
					}
				}
			} else {
				// Without a fragment the search starts at the first root object of the resource.
				productBase = resource.getContents().get(0);
			}

			if (productBase != null) {
				Product product = null;
				product = findScope(productBase, productName, SetupPackage.Literals.PRODUCT);
				// When no product matches the name, the version search runs over the whole base
				// and may pick a version of any product there.
				if (product != null) {
					productBase = product;
				}

				ProductVersion version = null;
				if (productVersion == null) {
					version = findDefaultVersion(productBase);
				} else {
					version = findScope(productBase, productVersion, SetupPackage.Literals.PRODUCT_VERSION);
				}
				if (version != null) {
					configureProduct(version, resourceSet);
				}
				return version;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Climbs the project container chain to its outermost project before asking for a catalog.
	 */
	private static ProjectCatalog getContainingProjectCatalog(ProjectContainer projectContainer) {
		final ProjectContainer parentContainer = projectContainer.getProjectContainer();
		if (parentContainer != null) {
			return getContainingProjectCatalog(parentContainer);
		} else {
			final ProjectCatalog projectCatalog = projectContainer.getProjectCatalog();
			if (projectCatalog != null) {
				return projectCatalog;
			} else {
				return null;
			}
		}
	}

	/**
	 * Finds the product parent scope container from the parameterized scope.
	 *
	 * @param scope the scope parent to be queried for discovery
	 * @return the product which contains the parameterized scope
	 */

	public static ProductVersion findProduct(Scope scope) {
		// InternalEObject gives access to eDirectResource and eInternalContainer for the walk up
		// the containment chain.
		InternalEObject container = (InternalEObject) scope;
		while (container != null) {
			if (container instanceof ModelElement) {
				ModelElement modelElement = (ModelElement) container;

				// First, try to discover the product used during product creation and search
				// for the product definition from there
				Annotation annotation = modelElement.getAnnotation("http://profiles.ixveza.de/product");
				if (annotation != null) {
					EList<EObject> products = annotation.getReferences();
					for (EObject product : products) {
						ProductVersion version = findProductVersion(product);
						if (version != null) {
							configureProduct(version, null);
							return version;
						}
					}

					// Once an annotation is present the search ends, even if none of its
					// references yields a version. Outer containers are not tried.
					break;
				}

				// Second, try to discover the product among the other contents of the
				// resource directly containing this element
				if (container.eDirectResource() != null) {
					Resource r = container.eDirectResource();
					for (EObject content : r.getContents()) {
						// The element itself is skipped; the first other root object that yields a
						// version wins.
						if (content != container) {
							ProductVersion productVersion = findProductVersion(content);
							if (productVersion != null) {
								configureProduct(productVersion, null);
								return productVersion;
							}
						}
					}
				}
			}

			container = container.eInternalContainer();
		}

		return null;
	}

	private static void configureProduct(ProductVersion version, ResourceSet resourceSet) {
		if (resourceSet == null) {
			// Without a resource set from the caller, one is obtained from the version.
			resourceSet = ResourceUtil.getResourceSet(version, true);
		}
		Product p = version.getProduct();
		ProductCatalog catalog = p.getProductCatalog();
		final Index index = getIndex(resourceSet);

		// A product outside any catalog is assigned to the catalog named "de.ixveza.profiles" in
		// the profiles index.
		if (catalog == null) {
			final ProductCatalog profilesProductCatalog = findProductCatalog(index, "de.ixveza.profiles");
			p.setProductCatalog(profilesProductCatalog);
		} else if (catalog.getIndex() == null) {
			catalog.setIndex(index);
		}
	}

	/**
	 * A product gives its first version, and a catalog gives its first product's first version. A
	 * product without versions gives null, even when other products in the catalog have versions.
	 */
	private static ProductVersion findProductVersion(EObject productObject) {
		if (productObject instanceof ProductVersion) {
			ProductVersion version = (ProductVersion) productObject;
			return version;
		}

		if (productObject instanceof Product) {
			Product product = (Product) productObject;
			final EList<ProductVersion> versions = product.getVersions();
			if (!versions.isEmpty()) {
				return versions.get(0);
			}

			return null;
		}

		if (productObject instanceof ProductCatalog) {
			ProductCatalog catalog = (ProductCatalog) productObject;
			EList<Product> products = catalog.getProducts();
			if (!products.isEmpty()) {
				return findProductVersion(products.get(0));
			}
		}

		return null;
	}

	private static Stream findStream(URI uri, ResourceSet resourceSet) throws CoreException {
		String projectFrag = null;
		String projectName = null;
		String streamName = null;
		if (uri.hasQuery()) {
			final String projectQuery = uri.query();
			Map<String, String> queryMap = HttpUtils.fromFormUrlEncoded(projectQuery);
			projectName = queryMap.get("name");
			streamName = queryMap.get("stream");
		}
		if (uri.hasFragment()) {
			projectFrag = uri.fragment();
		}
		uri = uri.trimFragment();
		uri = uri.trimQuery();

		final Resource resource = resourceSet.getResource(uri, true);
		if (resource != null && !resource.getContents().isEmpty()) {
			EObject projectBase = null;
			if (projectFrag != null) {
				projectBase = resource.getEObject(projectFrag);
			} else {
				projectBase = resource.getContents().get(0);
			}
			if (projectBase == null) {
				return null;
			}

			Project project = null;
			project = findScope(projectBase, projectName, SetupPackage.Literals.PROJECT);

			// If no project matches the name, the stream search runs over the whole base.
			if (project != null) {
				projectBase = project;
			}

			Stream stream = null;
			// Without a stream parameter the default names are tried in order, and the trailing
			// null accepts any stream.
			if (streamName == null) {
				stream = findDefaultStream(projectBase);
			} else {
				stream = findScope(projectBase, streamName, SetupPackage.Literals.STREAM);
			}

			return stream;
		} else {
			return null;
		}
	}

	private static Stream findDefaultStream(EObject project) {
		for (String defaultStreamName : DEFAULT_STREAM_NAMES) {
			Stream s = findScope(project, defaultStreamName, SetupPackage.Literals.STREAM);
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	private static ProductVersion findDefaultVersion(EObject productObject) {
		for (String defaultVersionName : DEFAULT_VERSION_NAMES) {
			ProductVersion version = findScope(productObject, defaultVersionName,
					SetupPackage.Literals.PRODUCT_VERSION);
			if (version != null) {
				return version;
			}
		}
		return null;
	}

	/**
	 * Finds the product catalog with its name equivalent to the parameterized name
	 *
	 * @param index the index containing product catalogs and others
	 * @param name  the product catalog name to match
	 * @return the matching product catalog
	 */
	public static ProductCatalog findProductCatalog(Index index, String name) {
		EList<ProductCatalog> productCatalogs = index.getProductCatalogs();
		for (ProductCatalog prodCatalog : productCatalogs) {
			if (name.equals(prodCatalog.getName())) {
				return prodCatalog;
			}
		}

		return null;
	}

	/**
	 * Finds the project catalog having name equivalent to the parametized name
	 *
	 * @param index the index containing product catalogs and projects
	 * @param name  the name of the project catalog to match
	 * @return the matching project catalog
	 */
	public static ProjectCatalog findProjectCatalog(Index index, String name) {
		EList<ProjectCatalog> projectCatalogs = index.getProjectCatalogs();
		for (ProjectCatalog projCatalog : projectCatalogs) {
			if (name.equals(projCatalog.getName())) {
				return projCatalog;
			}
		}

		return null;
	}

	/**
	 * Generic Finds any scope contained within the base with the matching name and
	 * EClass
	 *
	 * @param base The base within which the tree will be searched
	 * @param name If not-null, the name of the scope to match
	 * @param type The type of the scope to match
	 * @return the matching scope
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Scope> T findScope(EObject base, String name, EClass type) {
		if (scopeMatches(base, name, type)) {
			return (T) base;
		}

		Iterator<EObject> cursor = base.eAllContents();
		while (cursor.hasNext()) {
			EObject object = cursor.next();
			if (scopeMatches(object, name, type)) {
				return (T) object;
			}
		}

		return null;
	}

	private static boolean scopeMatches(EObject object, String name, EClass type) {
		if (object instanceof Scope && type.isInstance(object)) {
			Scope scope = (Scope) object;
			if (name == null) {
				return true;
			}

			// Names compare ignoring case, so "Master" matches "master". A scope without a name
			// never matches a non-null name.
			return name.equalsIgnoreCase(scope.getName());
		}

		return false;
	}

	@SuppressWarnings("rawtypes")
	private static class DelegatingVisitor<T extends SetupTask> extends TaskVisitor<T> {
		private final TaskVisitor<T> delegate;

		public DelegatingVisitor(TaskVisitor<T> delegate) {
			super(delegate.getTaskType(), delegate.visitChildTasks, delegate.visitParentScopes,
					delegate.visitChildScopes);
			this.delegate = delegate;
		}

		/**
		 * Both flags are ANDed with the delegate's, so this constructor can only switch scope
		 * traversal off, never on.
		 */
		public DelegatingVisitor(TaskVisitor<T> delegate, boolean visitParentScopes, boolean visitChildScopes) {
			super(delegate.getTaskType(), delegate.visitChildTasks,
					delegate.visitParentScopes && visitParentScopes,
					delegate.visitChildScopes && visitChildScopes);
			this.delegate = delegate;
		}

		@Override
		protected void setComplete() {
			super.setComplete();
			delegate.setComplete();
		}

		@Override
		public boolean isComplete() {
			return delegate.isComplete();
		}

		@Override
		public void visit(T task) {
			delegate.visit(task);
		}

		@Override
		public boolean visitParentScope(Scope scope) {
			return super.visitParentScope(scope) && delegate.visitParentScope(scope);
		}

		@Override
		public boolean visitChildScopes(Scope scope) {
			return super.visitChildScopes(scope) && delegate.visitChildScopes(scope);
		}

		@Override
		public boolean visitChildScope(Scope scope, Scope childCandidate) {
			return delegate.visitChildScope(scope, childCandidate);
		}

		@Override
		boolean resetPrune() {
			// Prune state is read and cleared on the delegate, as in isPrune and prune.
			if (this.isPrune()) {
				delegate.resetPrune();
				return true;
			}
			return false;
		}

		@Override
		protected void prune() {
			delegate.prune();
		}

		@Override
		public boolean isPrune() {
			return delegate.isPrune();
		}

		@Override
		public <P extends SetupTask & SetupTaskContainer> boolean visitChildTasks(P parentTask) {
			return delegate.visitChildTasks(parentTask);
		}

		@Override
		public <P extends SetupTask & SetupTaskContainer> boolean visitChildTask(P parentTask, T task) {
			return delegate.visitChildTask(parentTask, task);
		}

	}

	/**
	 * Visits, in order, all the context scope tasks assigned to the given setup
	 * context
	 *
	 * @param setupContext the setup context to be inspected
	 * @param visitor      the visitor to be applied
	 */
	@SuppressWarnings("rawtypes")
	public static <T extends SetupTask> void visitScopeTasks(SetupContext setupContext, TaskVisitor<T> visitor) {
		// Scopes are visited in enum declaration order: workspace, installation, user. Absent
		// scopes are skipped, and completion or a prune in one scope stops the later ones.
		for (ContextScope c : ContextScope.values()) {
			Scope scope = c.getScope(setupContext);
			if (scope == null) {
				continue;
			}
			visitScopeTasks(scope, visitor);
			if (visitor.checkReturn()) {
				break;
			}
		}
	}

	/**
	 * Visits, in order, all the context scope tasks assigned to the given setup
	 * task context
	 *
	 * @param setupTaskContext the setup task context to be inspected
	 * @param visitor          the visitor to be applied
	 */
	@SuppressWarnings("rawtypes")
	public static <T extends SetupTask> void visitScopeTasks(SetupTaskContext setupTaskContext, TaskVisitor<T> visitor) {
		for (ContextScope c : ContextScope.values()) {
			Scope scope = c.getScope(setupTaskContext);
			if (scope == null) {
				continue;
			}
			visitScopeTasks(scope, visitor);
			if (visitor.checkReturn()) {
				break;
			}
		}
	}

	/**
	 * Visits, in order, all the scope tasks assigned to the given scope, then, if
	 * the visitor allows it, those of its child scopes and of its parent scope.
	 *
	 * @param scope   the scope to query for its setup tasks
	 * @param visitor the visitor to be applied
	 */
	@SuppressWarnings("rawtypes")
	public static <T extends SetupTask> void visitScopeTasks(Scope scope, TaskVisitor<T> visitor) {
		// Own tasks are checked with keepPrune, so a prune raised here is still set at the check
		// below. It then ends this scope before its child and parent scopes are visited.
		visitTasks(scope, visitor, true);
		if (visitor.checkReturn()) {
			return;
		}

		if (visitor.visitChildScopes(scope)) {
			// visit the tasks of any child scope configured strictly as contained within the
			// given scope
			TaskVisitor<T> childVisitor = new DelegatingVisitor<T>(visitor, false, true);
			// Any containment reference whose type is a Scope subtype yields child-scope
			// candidates, whether single or many-valued.
			EList<EReference> allReferences = scope.eClass().getEAllReferences();
			for (EReference reference : allReferences) {
				if (reference.isContainment()
						&& SetupPackage.Literals.SCOPE.isSuperTypeOf(reference.getEReferenceType())) {
					if (reference.isMany()) {
						@SuppressWarnings("unchecked")
						List<Object> childScopeCandidates = (List<Object>) scope.eGet(reference);
						for (Object childCandidate : childScopeCandidates) {
							visitChildScope(scope, childCandidate, visitor, childVisitor);
							if (visitor.checkReturn()) {
								return;
							}
						}
					} else {
						Object childCandidate = scope.eGet(reference);
						visitChildScope(scope, childCandidate, visitor, childVisitor);
						if (visitor.checkReturn()) {
							return;
						}
					}
				}
			}
		}

		if (visitor.visitParentScope(scope)) {
			// visit the tasks of any parent scope
			Scope parentScope = scope.getParentScope();
			if (parentScope != null) {
				// The parent visitor shares state with the original, so completion in the parent
				// scope also ends the caller's traversal.
				TaskVisitor<T> parentVisitor = new DelegatingVisitor<T>(visitor) {
					@Override
					public boolean visitChildScope(Scope parent, Scope child) {
						// don't visit the current scope as a child scope, only as a parent
						if (child == scope) {
							return false;
						}
						return super.visitChildScope(parent, child);
					}
				};
				visitScopeTasks(parentScope, parentVisitor);
			}
		}
	}

	/**
	 * Traverses all tasks within the task container parameter, invoking the
	 * visitor's {@code visit(SetupTask)} until the visitor calls
	 * {@code setComplete()}
	 *
	 * @param container the task container to search for the given task
	 * @param visitor   the visitor applied to all tasks
	 */
	public static <T extends SetupTask> void visitTasks(SetupTaskContainer container, TaskVisitor<T> visitor) {
		visitTasks(container, visitor, false);
	}

	private static <T extends SetupTask> void visitTasks(SetupTaskContainer container, TaskVisitor<T> visitor,
			boolean keepPrune) {
		// Each task is visited with keepPrune, so a prune it raises survives to this loop's check.
		// The caller's keepPrune decides whether that check clears it.
		for (SetupTask task : container.getSetupTasks()) {
			visitTasks(task, visitor, true);
			if (visitor.checkReturn(keepPrune)) {
				break;
			}
		}
	}

	/**
	 * Visitor over the given task and the tasks joined to it.
	 *
	 * @param task    the task to be visited along with its child tasks
	 * @param visitor the TaskVisitor visits the tasks in task
	 *
	 */
	public static <T extends SetupTask> void visitTasks(SetupTask task, TaskVisitor<T> visitor) {
		visitTasks(task, visitor, false);
	}

	private static <T extends SetupTask> void visitTasks(SetupTask task, TaskVisitor<T> visitor, boolean keepPrune) {
		final Class<T> targetType = visitor.getTaskType();
		// It the current task is of the target type, inform the visitor before
		// considering children trees
		if (targetType.isInstance(task)) {
			visitor.visit(targetType.cast(task));
			// A complete or pruned visit skips this task's children.
			if (visitor.checkReturn(keepPrune)) {
				return;
			}
		}

		visitChildTasks(task, visitor);
	}

	/**
	 * Visits only tasks joined under a container (e.g.,
	 * {@code P instanceof SetupTaskContainer && P instanceof T}). If a type is
	 * matched, its children may be inspected for the target type.
	 *
	 * @param parent  the setup task to inspect for task contents
	 * @param visitor the visitor of any target task matching the visitor's task
	 *                type
	 */
	private static <T extends SetupTask> void visitChildTasks(SetupTask parent, TaskVisitor<T> visitor) {
		if (parent instanceof SetupTaskContainer) {
			visitChildTasks(asContainerTask(parent), visitor);
		}
	}

	/**
	 * Visits the child tasks of the given container task, if the visitor allows it
	 *
	 * @param container the container task whose child tasks are visited
	 * @param visitor   the visitor
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T extends SetupTask, C extends SetupTaskContainer & SetupTask> void visitChildTasks(C container,
			TaskVisitor<T> visitor) {
		if (visitor.visitChildTasks(container)) {
			final Class<T> targetType = visitor.getTaskType();
			final EList<SetupTask> setupTasks = container.getSetupTasks();
			innerExpansion: for (SetupTask task : setupTasks) {
				if (targetType.isInstance(task) && visitor.visitChildTask(container, targetType.cast(task))) {
					visitTasks(task, visitor);
					if (visitor.checkReturn()) {
						break innerExpansion;
					}
					continue;
				}

				visitChildTasks(task, visitor);
				if (visitor.checkReturn()) {
					break;
				}
			}
			return;
		}
	}

	/**
	 * Casts a setup task known to be a container to the combined type
	 *
	 * @param configNode the setup task implementing {@link SetupTaskContainer}
	 * @return the same task as container task
	 */
	@SuppressWarnings("unchecked")
	private static <C extends SetupTaskContainer & SetupTask> C asContainerTask(SetupTask configNode) {
		return (C) configNode;
	}

	private static <T extends SetupTask> void visitChildScope(Scope scope, Object childCandidate,
			TaskVisitor<T> visitor, TaskVisitor<T> childVisitor) {
		if (childCandidate instanceof Scope) {
			Scope childScope = (Scope) childCandidate;
			// Only scopes whose parent scope is this scope are visited; a contained scope
			// reporting another parent is skipped.
			if (childScope.getParentScope() == scope && visitor.visitChildScope(scope, childScope)) {
				visitScopeTasks(childScope, childVisitor);
			}
		}
	}

	/**
	 * The {@link #getTaskType()} gives the Class of task to be matched by the
	 * visitor, while the visitor may optionally {@link #setComplete()} at anytime
	 * in order to terminate visiting any further evaluation of any tree. By
	 * default, a TaskVisitor visits child tasks but neither parent nor child
	 * scopes.
	 *
	 * @param <T> the task type to be searched for
	 */
	public static abstract class TaskVisitor<T extends SetupTask> {
		private final Class<T> taskType;

		private final boolean visitParentScopes;
		private final boolean visitChildScopes;
		private final boolean visitChildTasks;
		private boolean prune;
		private boolean complete = false;

		/**
		 * By default child tasks are visited, and parent and child scopes are not.
		 */
		public TaskVisitor(Class<T> taskType) {
			this(taskType, true, false, false);
		}

		public TaskVisitor(Class<T> taskType, boolean visitChildTasks, boolean visitParentScopes,
				boolean visitChildScopes) {
			this.taskType = taskType;
			this.visitChildTasks = visitChildTasks;
			this.visitParentScopes = visitParentScopes;
			this.visitChildScopes = visitChildScopes;
		}

		public Class<T> getTaskType() {
			return taskType;
		}

		protected void setComplete() {
			this.complete = true;
		}

		/**
		 * Called by the tree search implementation after each node having been visited
		 *
		 * @return true when search should immediately cease
		 */
		public boolean isComplete() {
			return this.complete;
		}

		/**
		 * Called during visitation to mark the next tree should not be search further.
		 * Clients should ensure this node represents an independent chain, the
		 * inspection of whose siblings will contain irrelevant results.
		 */
		protected void prune() {
			this.prune = true;
		}

		boolean resetPrune() {
			if (this.prune) {
				this.prune = false;
				return true;
			}
			return false;
		}

		public boolean isPrune() {
			return this.prune;

		}

		/**
		 * A helper method
		 *
		 * @param keepPrune when true, checks {@code isComplete()} and
		 *                  {@code isPrune()} without resetting the prune flag
		 * @return true if visit loop should cease
		 */
		boolean checkReturn(boolean keepPrune) {
			// With keepPrune the prune flag survives, so the enclosing loop, which checks without
			// it, also stops and then clears it.
			if (keepPrune) {
				if (isComplete() || isPrune()) {
					return true;
				}
				return false;
			} else {
				return checkReturn();
			}
		}

		/**
		 * The return of true indicates to outer callers to cease subsequent visits at
		 * the current tree chain (typically tasks, but may be scopes)
		 *
		 * @return true of outer tree loop invocations should terminated looping
		 */
		boolean checkReturn() {
			// Resetting prune here means one prune stops exactly one loop level, the first that
			// checks without keepPrune. Completion is never reset, so it stops every enclosing
			// loop.
			if (resetPrune() || isComplete()) {
				return true;
			}
			return false;
		}

		public abstract void visit(T task);

		public boolean visitParentScope(Scope scope) {
			return visitParentScopes;
		}

		public boolean visitChildScopes(Scope scope) {
			return visitChildScopes;
		}

		public boolean visitChildScope(Scope scope, Scope childCandidate) {
			return true;
		}

		public <P extends SetupTask & SetupTaskContainer> boolean visitChildTasks(P parent) {
			return visitChildTasks;
		}

		/**
		 * By default a child task is approved whenever child tasks are visited at all.
		 */
		public <P extends SetupTask & SetupTaskContainer> boolean visitChildTask(P parent, T child) {
			return visitChildTasks;
		}
	}

	public static abstract class TaskVisitorWithResult<T extends SetupTask, R> extends TaskVisitor<T> {
		private R result;

		public TaskVisitorWithResult(Class<T> taskType, boolean visitChildTasks, boolean visitParentScopes,
				boolean visitChildScopes) {
			super(taskType, visitChildTasks, visitParentScopes, visitChildScopes);
		}

		public TaskVisitorWithResult(Class<T> taskType) {
			super(taskType);
		}

		public R getResult() {
			return this.result;
		}

		/**
		 * A null result leaves the visitor running. Any other result ends the visit unless
		 * foundResult is overridden.
		 */
		public void setResult(R result) {
			this.result = result;
			if (result != null) {
				foundResult(result);
			}
		}

		protected void foundResult(R result) {
			setComplete();
		}
	}

	public static enum ContextScope {
		WORKSPACE {

			@Override
			public Scope getScope(SetupContext setupContext) {
				return setupContext.getWorkspace();
			}

			@Override
			public Scope getScope(SetupTaskContext taskContext) {
				return taskContext.getWorkspace();
			}

		},
		INSTALLATION {

			@Override
			public Scope getScope(SetupContext setupContext) {
				return setupContext.getInstallation();
			}

			@Override
			public Scope getScope(SetupTaskContext taskContext) {
				return taskContext.getInstallation();
			}

		},
		USER {

			@Override
			public Scope getScope(SetupContext setupContext) {
				return setupContext.getUser();
			}

			@Override
			public Scope getScope(SetupTaskContext taskContext) {
				return taskContext.getUser();
			}

		};

		public abstract Scope getScope(SetupContext setupContext);

		public abstract Scope getScope(SetupTaskContext taskContext);

		public String scopeName() {
			return name().toLowerCase(Locale.US);
		}

		public static ContextScope get(String scopeName) {
			if (scopeName == null) {
				return null;
			}
			ContextScope value;
			try {
				// The lookup ignores case, so "user" gives USER. A null or unknown name gives null
				// instead of an exception.
				value = ContextScope.valueOf(scopeName.toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				return null;
			}
			return value;
		}
	}

}
