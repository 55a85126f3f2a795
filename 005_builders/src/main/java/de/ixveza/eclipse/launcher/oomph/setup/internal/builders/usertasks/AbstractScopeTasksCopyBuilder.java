/*
 * Copies the enabled, unrestricted tasks of one setup scope into a "Custom Tasks" compound, nested
 * per scope, inside a target container. build resolves the scope from the container's resource
 * set, obtains both compounds, tags the inner one with an annotation and hands off to copyTo.
 * copyTo runs an EMF copier whose createCopy asks shouldCopy and the optional Filter. Its
 * reference copying sends each reference to an uncopied object through redirectExternal.
 * Subclasses fix the scope and may override shouldCopy, redirectExternal and generateTaskId.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.usertasks;

import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.util.MultiSwitch;
import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.Switch;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.InstallationTask;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.oomph.setup.User;
import org.eclipse.oomph.setup.VariableTask;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.WorkspaceTask;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.util.SetupSwitch;

/**
 * Copies the explicit tasks of a scope into a "Custom Tasks" compound task of the setup task container.
 *
 */
@SuppressWarnings("restriction")
public abstract class AbstractScopeTasksCopyBuilder extends BasicSetupTaskBuilder {
	/**
	 * The default factory for the installation, workspace and user task copy builders.
	 *
	 */
	public static class Factory extends BasicSetupTaskBuilder.BasicFactory {
		/**
		 * Each of the three scope builders gets DEFAULT_FILTER; the user builder also wraps it in
		 * its own profile-scope filter.
		 */
		@Override
		public void collectBuilders(List<SetupTaskBuilder> builders) {
			builders.add(new InstallationTasksCopyBuilder(DEFAULT_FILTER));
			builders.add(new WorkspaceTasksCopyBuilder(DEFAULT_FILTER));
			builders.add(new UserTasksCopyBuilder(DEFAULT_FILTER));
		}
	}

	public static interface Filter {
		boolean accept(EObject eObject);
	}

	/**
	 * Returns false for installation, workspace and user objects, for their InstallationTask and
	 * WorkspaceTask, and for the variable holding the location of its enclosing workspace or
	 * installation. The switch is built with a default of true.
	 */
	private static final Switch<Boolean> DEFAULT_FILTER_SWITCH = MultiSwitch.on(new SetupSwitch<Boolean>() {
		@Override
		public Boolean caseInstallation(Installation object) {
			return false;
		}

		@Override
		public Boolean caseInstallationTask(InstallationTask object) {
			return false;
		}

		@Override
		public Boolean caseWorkspace(Workspace object) {
			return false;
		}

		@Override
		public Boolean caseWorkspaceTask(WorkspaceTask object) {
			return false;
		}

		@Override
		public Boolean caseVariableTask(VariableTask variable) {
			EObject container = variable.eContainer();

			// Example: in a Workspace named "ws", only a variable named "ws.location" is rejected;
			// an unnamed workspace expects "workspace.location". Other container types leave
			// locationName null.
			String locationName = null;
			if (container instanceof Workspace) {
				Workspace workspace = (Workspace) container;
				String workspaceName = workspace.getName();
				locationName = (workspaceName == null ? "workspace" : workspaceName) + ".location";
			} else {
				if (container instanceof Installation) {
					Installation installation = (Installation) container;
					String installationName = installation.getName();
					locationName = (installationName == null ? "installation" : installationName) + ".location";
				}
			}
			if (locationName != null && locationName.equals(variable.getName())) {
				return false;
			}
			// Any other variable yields null, which DEFAULT_FILTER treats as acceptance.
			return null;
		}

		@Override
		public Boolean caseUser(User object) {
			return false;
		}
	}).withDefault(true);

	public static final Filter DEFAULT_FILTER = new Filter() {
		@Override
		public boolean accept(EObject eObject) {
			Boolean result = DEFAULT_FILTER_SWITCH.doSwitch(eObject);
			// Only an explicit FALSE rejects; both null and true accept.
			return !Boolean.FALSE.equals(result);
		}
	};

	private final ProfileSetupUtil.ContextScope scope;

	/**
	 * A null filter adds no check beyond shouldCopy's own task tests.
	 */
	private final Filter filter;

	public AbstractScopeTasksCopyBuilder(ProfileSetupUtil.ContextScope scope) {
		this(scope, null);
	}

	public AbstractScopeTasksCopyBuilder(ProfileSetupUtil.ContextScope scope, Filter filter) {
		this.scope = scope;
		this.filter = filter;
		// scope must be assigned before this call because getScopeName reads it; a null scope
		// fails here.
		setLabel("Explicit tasks from " + getScopeName() + " scope");
	}

	protected final Scope getScope(SetupContext context) {
		return scope.getScope(context);
	}

	@Override
	public void build(SetupTaskContainer container, List<SetupTaskBuilder> dependencies, IProgressMonitor monitor)
			throws Exception {
		// The target container must already belong to a resource, since the scope is resolved
		// through its resource set.
		SetupContext context = SetupContext.create(container.eResource().getResourceSet());

		Scope scope = getScope(context);
		String scopeName = getScopeName();

		// Returning before the compounds are obtained leaves the container unchanged when the
		// scope has nothing to copy.
		if (scope == null || scope.getSetupTasks().isEmpty()) {
			return;
		}

		CompoundTask explicitContainer = getCompound(container, "Custom Tasks");
		explicitContainer.setID("custom.tasks");

		CompoundTask scopeContainer = getCompound(explicitContainer, scopeName);
		scopeContainer.setID("custom.tasks." + scopeName);

		Annotation annotation = getAnnotation(scopeContainer, "http://ns.ixveza.de/profiles/CustomTasks");
		annotation.getDetails().put("scope", scopeName);

		copyTo(scopeContainer, scope);

		// The outer compound is checked only after this scope's compound is reported deleted,
		// since the other scope builders nest their compounds in it too.
		if (deleteIfEmpty(scopeContainer, true)) {
			deleteIfEmpty(explicitContainer, false);
		}
	}

	@SuppressWarnings("unchecked")
	private void copyTo(final SetupTaskContainer container, final Scope scope) {
		EList<SetupTask> setupTasks = scope.getSetupTasks();
		// With useOriginalReferences set, references to objects outside the copied set keep
		// pointing at the originals, which copyReference then checks. With resolveProxies off,
		// proxies are left unresolved.
		EcoreUtil.Copier filterCopy = new EcoreUtil.Copier() {
			private static final long serialVersionUID = 1L;

			{
				resolveProxies = false;
				useOriginalReferences = true;
			}

			@Override
			protected void copyReference(EReference eReference, EObject eObject,
					EObject copyEObject) {
				super.copyReference(eReference, eObject, copyEObject);

				// Only set, non-containment references without an opposite are examined.
				if (!eReference.isContainment() && eReference.getEOpposite() == null && eObject.eIsSet(eReference)) {
					Object value = eObject.eGet(eReference, resolveProxies);
					EStructuralFeature.Setting setting = getTarget(eReference, eObject, copyEObject);
					if (setting != null) {
						if (eReference.isMany()) {
							List<?> values = (List<?>) value;
							List<Object> copyValues = (List<Object>) setting.get(resolveProxies);
							for (Iterator<?> i = values.iterator(); i.hasNext();) {
								Object sourceValue = i.next();
								int pos = -1;

								// The copied list holds the original object at pos; a null
								// redirect removes it, and a different object replaces it after a
								// type check. indexOf runs again for every value, so earlier
								// removals don't shift later positions.
								if (isExternalReference(sourceValue) && ((pos = copyValues.indexOf(sourceValue)) != -1)) {
									EObject redirected = redirectExternal(container, scope, (EObject) sourceValue);
									if (redirected == null) {
										copyValues.remove(pos);
									} else if (redirected != sourceValue) {
										checkType(setting, redirected);
										copyValues.set(pos, redirected);
									}
								}
							}
						} else {
							Object copyValue = setting.get(resolveProxies);
							// With the default redirectExternal, a single-valued external
							// reference gets cleared: null differs from value, checkType lets null
							// through, and set(null) runs.
							if (copyValue != null && isExternalReference(value)) {
								EObject redirected = redirectExternal(container, scope, (EObject) value);
								if (redirected != value) {
									checkType(setting, redirected);
									setting.set(redirected);
								}
							}
						}
					}
				}
			}

			private void checkType(EStructuralFeature.Setting setting, EObject value) {
				if (value != null && !setting.getEStructuralFeature().getEType().isInstance(value)) {
					throw new ClassCastException();
				}
			}

			private boolean isExternalReference(Object value) {
				if (value == null) {
					return false;
				}
				if (value instanceof EObject) {
					EObject eObject = (EObject) value;
					// No entry in the copier map means the object lay outside the copied tasks or
					// shouldCopy rejected it.
					if (get(eObject) == null) {
						return true;
					}
				}
				return false;
			}

			@Override
			protected EObject createCopy(EObject eObject) {
				// A null result means no copy is made, so the object's contents are not visited
				// and references to it count as external.
				if (shouldCopy(eObject)) {
					EObject copy = super.createCopy(eObject);

					if (eObject instanceof SetupTask) {
						String id = EcoreUtil.getID(eObject);
						// When the task has no ID attribute value, the original's XML resource ID
						// is used as the copy's ID.
						if (id == null) {
							final Resource eResource = eObject.eResource();
							if (eResource != null && eResource instanceof XMLResource) {
								XMLResource xmlResource = (XMLResource) eResource;
								id = xmlResource.getID(eObject);

								if (id != null) {
									((SetupTask) copy).setID(id);
								}
							}
						}
					}
					return copy;
				}
				return null;
			}
		};
		// copyReferences must come after copyAll, because the external checks depend on the
		// complete original-to-copy map.
		Collection<SetupTask> copies = filterCopy.copyAll(setupTasks);
		container.getSetupTasks().addAll(copies);
		filterCopy.copyReferences();
	}

	/**
	 * Returns null, so each reference to an uncopied object is dropped from the copy unless a
	 * subclass returns a replacement.
	 */
	protected EObject redirectExternal(SetupTaskContainer container, SetupTaskContainer source, EObject value) {
		return null;
	}

	protected boolean shouldCopy(EObject eObject) {
		// Disabled tasks and tasks with any restriction are rejected before the filter is
		// consulted.
		if (eObject instanceof SetupTask) {
			SetupTask task = (SetupTask) eObject;
			if (task.isDisabled()) {
				return false;
			}
			if (!task.getRestrictions().isEmpty()) {
				return false;
			}
		}

		if (filter != null && !filter.accept(eObject)) {
			return false;
		}

		if (isOverlay(eObject)) {
			return false;
		}

		return true;
	}

	private boolean isOverlay(EObject eObject) {
		return false;
	}

	protected String generateTaskId(SetupTask task) {
		// Example: a VariableTask with ID "x" yields "custom.<scope name>.VariableTask.x"; without
		// an ID the last segment is left out.
		String id = "custom." + getScopeName() + "." + task.eClass().getName();
		String localId = EcoreUtil.getID(task);
		if (localId != null) {
			id += "." + localId;
		}
		return id;
	}

	public String getScopeName() {
		return scope.scopeName();
	}
}
