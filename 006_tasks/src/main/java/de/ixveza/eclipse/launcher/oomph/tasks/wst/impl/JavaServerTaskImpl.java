package de.ixveza.eclipse.launcher.oomph.tasks.wst.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.wst.JavaServerTask;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>JavaServerTask</b></em>'. Its features use
 * reflective feature delegation: they are kept in EMF's dynamic settings. <!-- end-user-doc -->
 */
public class JavaServerTaskImpl extends ServerTaskImpl implements JavaServerTask {
	protected JavaServerTaskImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesWSTPackage.Literals.JAVA_SERVER_TASK;
	}
} //JavaServerTaskImpl
