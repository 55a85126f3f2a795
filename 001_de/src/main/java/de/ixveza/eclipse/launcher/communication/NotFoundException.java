/*
 * Signals an HTTP 404 response: each constructor passes the fixed status 404 to HttpException,
 * plus whatever message or cause it was given.
 */
package de.ixveza.eclipse.launcher.communication;

public class NotFoundException extends HttpException {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message, Throwable cause) {
		super(404, message, cause);
	}

	public NotFoundException(String message) {
		super(404, message);
	}

	public NotFoundException(Throwable cause) {
		super(404, cause);
	}

	public NotFoundException() {
		super(404);
	}

}
