/*
 * Creates objects of the Web Tools server model, either through the typed methods, each returning
 * a new implementation object, or through create(EClass), which dispatches on the classifier ID
 * and is what EMF calls when it loads a resource. init() supplies the shared instance that
 * ProfilesWSTFactory.eINSTANCE holds.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.wst.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.wst.JavaServerRuntime;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.JavaServerTask;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.Server;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerModule;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerRuntime;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerTask;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class ProfilesWSTFactoryImpl extends EFactoryImpl implements ProfilesWSTFactory {
	/**
	 * Prefers a factory registered for the package's namespace URI; if the lookup or cast throws,
	 * the exception is logged through EcorePlugin and, as when nothing is registered, a new
	 * factory is returned.
	 */
	public static ProfilesWSTFactory init() {
		try {
			ProfilesWSTFactory theProfilesWSTFactory = (ProfilesWSTFactory) EPackage.Registry.INSTANCE.getEFactory(ProfilesWSTPackage.eNS_URI);
			if (theProfilesWSTFactory != null) {
				return theProfilesWSTFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new ProfilesWSTFactoryImpl();
	}

	/**
	 * A map entry is EMF's dynamic map entry (EFactoryImpl's default for a Map.Entry class).
	 */
	@Override
	public EObject create(EClass eClass) {
		// Classifier IDs 0 to 6 come from ProfilesWSTPackage; e.g. JAVA_SERVER_RUNTIME, 3, yields
		// a JavaServerRuntimeImpl.
		switch (eClass.getClassifierID()) {
		case ProfilesWSTPackage.SERVER_TASK:
			return createServerTask();
		case ProfilesWSTPackage.JAVA_SERVER_TASK:
			return createJavaServerTask();
		case ProfilesWSTPackage.SERVER_RUNTIME:
			return createServerRuntime();
		case ProfilesWSTPackage.JAVA_SERVER_RUNTIME:
			return createJavaServerRuntime();
		case ProfilesWSTPackage.SERVER:
			return createServer();
		case ProfilesWSTPackage.SERVER_MODULE:
			return createServerModule();
		case ProfilesWSTPackage.STRING_TO_OBJECT_MAP_ENTRY:
			return super.create(eClass);
		default:
			// Any ID outside 0 to 6 throws, naming the class.
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public ServerTask createServerTask() {
		return new ServerTaskImpl();
	}

	@Override
	public JavaServerTask createJavaServerTask() {
		return new JavaServerTaskImpl();
	}

	@Override
	public ServerRuntime createServerRuntime() {
		return new ServerRuntimeImpl();
	}

	@Override
	public JavaServerRuntime createJavaServerRuntime() {
		return new JavaServerRuntimeImpl();
	}

	@Override
	public Server createServer() {
		return new ServerImpl();
	}

	@Override
	public ServerModule createServerModule() {
		return new ServerModuleImpl();
	}

	@Override
	public ProfilesWSTPackage getProfilesWSTPackage() {
		// The package links itself to this factory when its constructor receives
		// ProfilesWSTFactory.eINSTANCE, so this cast sees a ProfilesWSTPackage.
		return (ProfilesWSTPackage) getEPackage();
	}
}
