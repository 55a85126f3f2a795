/*
 * HTTP error that carries an error-type string alongside the code passed to HttpException.
 */
package de.ixveza.eclipse.launcher.communication;

public class HttpTypedException extends HttpException {

	private static final long serialVersionUID = 1L;

	private final String errorType;

	public HttpTypedException(String errorType) {
		// Defaults the code to 400.
		this(errorType, 400);
	}

	public HttpTypedException(String errorType, Exception cause) {
		// Wrapping a cause records the code 0.
		super(0, cause);
		this.errorType = errorType;
	}

	public HttpTypedException(String errorType, int code) {
		super(code);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
