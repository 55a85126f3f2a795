/*
 * Copies user-scope tasks through a filter that wraps the caller's filter. An object passes when
 * the inner filter is null or accepts it, and when it is a CompoundTask or it, or an ancestor
 * below its resource root, satisfies hasProfileScope.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.usertasks;

import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.oomph.setup.CompoundTask;

/**
 * Copies the explicit tasks of the user scope into a "Custom Tasks" compound task of the setup task container.
 *
 */
public class UserTasksCopyBuilder extends AbstractScopeTasksCopyBuilder {
	private static final class ProfileScopeFilter implements Filter {
		private final Filter filter;

		private ProfileScopeFilter(Filter filter) {
			this.filter = filter;
		}

		@Override
		public boolean accept(EObject eObject) {
			boolean accept = filter == null || filter.accept(eObject);

			if (accept) {
				if (eObject instanceof CompoundTask) {
					return true;
				}

				// The walk stops at the first object held directly by a resource, so that object
				// and anything beyond it are never tested.
				for (EObject o = eObject; o != null && ((InternalEObject) o).eDirectResource() == null; o = o.eContainer()) {
					if (hasProfileScope(o)) {
						return true;
					}
				}
				return false;
			}

			return false;
		}
	}

	public UserTasksCopyBuilder() {
		this(null);
	}

	public UserTasksCopyBuilder(Filter filter) {
		super(ProfileSetupUtil.ContextScope.USER, new ProfileScopeFilter(filter));
	}

	/**
	 * Returns false for every object, so only CompoundTask objects pass ProfileScopeFilter.
	 */
	protected static boolean hasProfileScope(EObject o) {
		return false;
	}

}
