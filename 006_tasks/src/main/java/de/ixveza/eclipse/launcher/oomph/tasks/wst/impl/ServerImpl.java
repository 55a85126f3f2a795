/*
 * Holds one server definition as an EMF model object: string identity fields, publish and start
 * flags, a reference to a runtime, a map of extra attributes and a list of modules. No Java field
 * backs any of them. Each getter and setter looks its feature up by name on eClass() and goes
 * through the reflective eGet or eSet, so the values live in EMF's dynamic settings. Those name
 * strings must match the features of the SERVER class in ProfilesWSTPackage.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.wst.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.Server;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerModule;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerRuntime;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.base.impl.ModelElementImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Server</b></em>'. Its features use
 * reflective feature delegation: they are kept in EMF's dynamic settings. <!-- end-user-doc -->
 */
public class ServerImpl extends ModelElementImpl implements Server {
	protected ServerImpl() {
		super();
	}

	/**
	 * eClass() gives this class when no other EClass was set on the instance, so every name lookup
	 * below resolves against SERVER's features.
	 */
	@Override
	protected EClass eStaticClass() {
		return ProfilesWSTPackage.Literals.SERVER;
	}

	@Override
	public String getId() {
		// The true argument asks eGet to resolve a proxied value before it is returned; for a
		// plain string it makes no difference.
		return (String) eGet(eClass().getEStructuralFeature("id"), true);
	}

	@Override
	public void setId(String newValue) {
		eSet(eClass().getEStructuralFeature("id"), newValue);
	}

	@Override
	public String getServerId() {
		return (String) eGet(eClass().getEStructuralFeature("serverId"), true);
	}

	@Override
	public void setServerId(String newValue) {
		eSet(eClass().getEStructuralFeature("serverId"), newValue);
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
	public ServerRuntime getRuntime() {
		// The runtime is a reference rather than a value, so resolving matters here: a runtime
		// held as a proxy into another resource is loaded before the cast.
		return (ServerRuntime) eGet(eClass().getEStructuralFeature("runtime"), true);
	}

	@Override
	public void setRuntime(ServerRuntime newValue) {
		eSet(eClass().getEStructuralFeature("runtime"), newValue);
	}

	@Override
	public String getHost() {
		return (String) eGet(eClass().getEStructuralFeature("host"), true);
	}

	@Override
	public void setHost(String newValue) {
		eSet(eClass().getEStructuralFeature("host"), newValue);
	}

	@Override
	public boolean isPublish() {
		// The stored value comes back boxed and the cast unboxes it; setPublish boxes the
		// primitive again on the way in.
		return (Boolean) eGet(eClass().getEStructuralFeature("publish"), true);
	}

	@Override
	public void setPublish(boolean newValue) {
		eSet(eClass().getEStructuralFeature("publish"), newValue);
	}

	@Override
	public boolean isStart() {
		return (Boolean) eGet(eClass().getEStructuralFeature("start"), true);
	}

	@Override
	public void setStart(boolean newValue) {
		eSet(eClass().getEStructuralFeature("start"), newValue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public EMap<String, Object> getAttributes() {
		// The unchecked cast is needed because eGet returns Object; the key and value types are
		// fixed by the model, not checked here.
		return (EMap<String, Object>) eGet(eClass().getEStructuralFeature("attributes"), true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public EList<ServerModule> getModules() {
		return (EList<ServerModule>) eGet(eClass().getEStructuralFeature("modules"), true);
	}
} //ServerImpl
