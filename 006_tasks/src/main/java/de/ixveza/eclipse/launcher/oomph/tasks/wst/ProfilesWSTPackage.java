package de.ixveza.eclipse.launcher.oomph.tasks.wst;

import de.ixveza.eclipse.launcher.oomph.tasks.wst.impl.ProfilesWSTPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * EMF package of the Web Tools server setup tasks. Its namespace follows the scheme of
 * ProfilesTasksPackage, and the builders find it by the class name ...tasks.wst.ProfilesWSTPackage.
 * Classifier IDs run from 0 to 6 in declaration order.
 */
public interface ProfilesWSTPackage extends EPackage
{
	String eNAME = "wst";

	String eNS_URI = "http://ns.ixveza.de/profiles/WST/1.0";

	String eNS_PREFIX = "wst";

	ProfilesWSTPackage eINSTANCE = ProfilesWSTPackageImpl.init();

	int SERVER_TASK = 0;

	int JAVA_SERVER_TASK = 1;

	int SERVER_RUNTIME = 2;

	int JAVA_SERVER_RUNTIME = 3;

	int SERVER = 4;

	int SERVER_MODULE = 5;

	/**
	 * The entries of the attributes and properties maps: a string key and any value.
	 */
	int STRING_TO_OBJECT_MAP_ENTRY = 6;

	EClass getServerTask();

	EClass getJavaServerTask();

	EClass getServerRuntime();

	EClass getJavaServerRuntime();

	EClass getServer();

	EClass getServerModule();

	EClass getStringToObjectMapEntry();

	ProfilesWSTFactory getProfilesWSTFactory();

	interface Literals
	{
		EClass SERVER_TASK = eINSTANCE.getServerTask();

		EClass JAVA_SERVER_TASK = eINSTANCE.getJavaServerTask();

		EClass SERVER_RUNTIME = eINSTANCE.getServerRuntime();

		EClass JAVA_SERVER_RUNTIME = eINSTANCE.getJavaServerRuntime();

		EClass SERVER = eINSTANCE.getServer();

		EClass SERVER_MODULE = eINSTANCE.getServerModule();

		EClass STRING_TO_OBJECT_MAP_ENTRY = eINSTANCE.getStringToObjectMapEntry();
	}
}
