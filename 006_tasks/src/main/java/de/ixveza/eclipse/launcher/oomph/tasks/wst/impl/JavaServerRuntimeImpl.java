package de.ixveza.eclipse.launcher.oomph.tasks.wst.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.wst.JavaServerRuntime;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>JavaServerRuntime</b></em>'. Its features use
 * reflective feature delegation: they are kept in EMF's dynamic settings. <!-- end-user-doc -->
 */
public class JavaServerRuntimeImpl extends ServerRuntimeImpl implements JavaServerRuntime {
	protected JavaServerRuntimeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesWSTPackage.Literals.JAVA_SERVER_RUNTIME;
	}

	@Override
	public String getJavaRuntime() {
		return (String) eGet(eClass().getEStructuralFeature("javaRuntime"), true);
	}

	@Override
	public void setJavaRuntime(String newValue) {
		eSet(eClass().getEStructuralFeature("javaRuntime"), newValue);
	}
} //JavaServerRuntimeImpl
