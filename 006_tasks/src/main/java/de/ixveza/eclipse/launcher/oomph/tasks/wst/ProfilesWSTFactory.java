/*
 * Declares the EMF factory for the Web Tools server model, one create method per concrete model
 * class.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.wst;

import de.ixveza.eclipse.launcher.oomph.tasks.wst.impl.ProfilesWSTFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * EMF factory of the Web Tools server setup tasks.
 */
public interface ProfilesWSTFactory extends EFactory {
	/**
	 * Evaluated when the interface is first used; init() reuses a factory already registered for
	 * the package namespace.
	 */
	ProfilesWSTFactory eINSTANCE = ProfilesWSTFactoryImpl.init();

	ServerTask createServerTask();

	JavaServerTask createJavaServerTask();

	ServerRuntime createServerRuntime();

	JavaServerRuntime createJavaServerRuntime();

	Server createServer();

	ServerModule createServerModule();

	ProfilesWSTPackage getProfilesWSTPackage();
}
