// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.base.impl.ModelElementImpl;
import org.eclipse.oomph.setup.Index;
import org.eclipse.oomph.setup.SetupPackage;

public class IndexImpl extends ModelElementImpl implements Index {
	protected IndexImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return (EClass)SetupPackage.eINSTANCE.getEClassifier("Index");
	}
}
