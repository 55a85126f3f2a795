package de.ixveza.eclipse.launcher.oomph.util;

import org.eclipse.ui.services.IServiceLocator;

/**
 * Looks up workbench services in one place for callers that run on several platform versions.
 */
public class PlatformCompatibility {
	public static Object getService(IServiceLocator serviceLocator, Class<?> serviceClass) {
		return serviceLocator.getService(serviceClass);
	}
}
