// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.base.impl.ModelElementImpl;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupPackage;

public abstract class ScopeImpl extends ModelElementImpl implements Scope {
	protected ScopeImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return SetupPackage.Literals.SCOPE;
	}
}
