// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.base.util;

import java.io.IOException;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.oomph.util.IORuntimeException;

public final class BaseUtil {
	private BaseUtil() {
	}

	/**
	 * Saves the resource that holds the object.
	 */
	public static void saveEObject(EObject eObject) {
		try {
			eObject.eResource().save(null);
		} catch (IOException ex) {
			throw new IORuntimeException(ex);
		}
	}
}
