/*
 * Marker IOException subtype with no message, cause or extra state.
 */
package de.ixveza.eclipse.launcher.communication;

import java.io.IOException;

public class HttpNotAuthenticatedException extends IOException{
	private static final long serialVersionUID = 1L;
}
