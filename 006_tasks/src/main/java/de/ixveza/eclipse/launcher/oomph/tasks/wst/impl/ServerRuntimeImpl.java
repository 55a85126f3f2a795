/*
 * Holds one server runtime as an EMF model object: string identity fields, a location, a download
 * flag and a map of extra attributes. Each accessor looks up its feature by name on eClass() and
 * goes through the reflective eGet or eSet, so the values sit in EMF's dynamic settings. A server
 * refers to one of these objects through its runtime feature. Each string passed to
 * getEStructuralFeature has to match a SERVER_RUNTIME feature name in ProfilesWSTPackage.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.wst.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerRuntime;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.base.impl.ModelElementImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>ServerRuntime</b></em>'. Its features use
 * reflective feature delegation: they are kept in EMF's dynamic settings. <!-- end-user-doc -->
 */
public class ServerRuntimeImpl extends ModelElementImpl implements ServerRuntime {
	protected ServerRuntimeImpl() {
		super();
	}

	/**
	 * eClass() falls back to this class, so the lookups in every accessor resolve against
	 * SERVER_RUNTIME.
	 */
	@Override
	protected EClass eStaticClass() {
		return ProfilesWSTPackage.Literals.SERVER_RUNTIME;
	}

	@Override
	public String getId() {
		return (String) eGet(eClass().getEStructuralFeature("id"), true);
	}

	@Override
	public void setId(String newValue) {
		eSet(eClass().getEStructuralFeature("id"), newValue);
	}

	@Override
	public String getRuntimeId() {
		// getRuntimeId is the value a task matches on when it searches its runtimes by runtime id.
		return (String) eGet(eClass().getEStructuralFeature("runtimeId"), true);
	}

	@Override
	public void setRuntimeId(String newValue) {
		eSet(eClass().getEStructuralFeature("runtimeId"), newValue);
	}

	@Override
	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name"), true);
	}

	@Override
	public void setName(String newValue) {
		eSet(eClass().getEStructuralFeature("name"), newValue);
	}

	@Override
	public String getType() {
		return (String) eGet(eClass().getEStructuralFeature("type"), true);
	}

	@Override
	public void setType(String newValue) {
		eSet(eClass().getEStructuralFeature("type"), newValue);
	}

	@Override
	public boolean isDownload() {
		// The cast unboxes the value eGet returns; setDownload boxes its primitive argument before
		// eSet stores it.
		return (Boolean) eGet(eClass().getEStructuralFeature("download"), true);
	}

	@Override
	public void setDownload(boolean newValue) {
		eSet(eClass().getEStructuralFeature("download"), newValue);
	}

	@Override
	public String getLocation() {
		return (String) eGet(eClass().getEStructuralFeature("location"), true);
	}

	@Override
	public void setLocation(String newValue) {
		eSet(eClass().getEStructuralFeature("location"), newValue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public EMap<String, Object> getAttributes() {
		// Unchecked because eGet returns Object; the entry types come from the model.
		return (EMap<String, Object>) eGet(eClass().getEStructuralFeature("attributes"), true);
	}
} //ServerRuntimeImpl
