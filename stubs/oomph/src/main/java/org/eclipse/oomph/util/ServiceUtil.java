// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

import java.util.IdentityHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class ServiceUtil {
	private static final Map<Object, ServiceReference<?>> REFERENCES = new IdentityHashMap<>();

	private ServiceUtil() {
	}

	/**
	 * The service registered under the class name, or null when there is none (or no context).
	 */
	public static synchronized <T> T getService(BundleContext context, Class<T> serviceClass) {
		ServiceReference<T> reference = context == null ? null : context.getServiceReference(serviceClass);
		T service = reference == null ? null : context.getService(reference);
		if (service != null) {
			REFERENCES.put(service, reference);
		}

		return service;
	}

	public static synchronized void ungetService(BundleContext context, Object service) {
		ServiceReference<?> reference = REFERENCES.remove(service);
		if (context != null && reference != null) {
			context.ungetService(reference);
		}
	}
}
