// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Base of the plug-in singletons; the symbolic name and logging come from EMFPlugin.
 */
public abstract class OomphPlugin extends EMFPlugin {
	public OomphPlugin(ResourceLocator[] delegateResourceLocators) {
		super(delegateResourceLocators);
	}

	/**
	 * Throws the status as a CoreException when it is an error.
	 */
	public void coreException(IStatus status) throws CoreException {
		if (status.getSeverity() >= IStatus.ERROR) {
			throw new CoreException(status);
		}
	}

	/**
	 * The context of the bundle this class was loaded from, or null outside an OSGi framework.
	 */
	public BundleContext getBundleContext() {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		return bundle == null ? null : bundle.getBundleContext();
	}

	public static String toString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
