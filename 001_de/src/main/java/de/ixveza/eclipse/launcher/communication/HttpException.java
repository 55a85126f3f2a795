/*
 * An IOException that carries an HTTP status code. When no message is given, the message becomes
 * "HTTP " plus the code, so code 404 gives "HTTP 404".
 */
package de.ixveza.eclipse.launcher.communication;

import java.io.IOException;

public class HttpException extends IOException {

	private static final long serialVersionUID = 1L;
	private int code;

	public HttpException(int code) {
		super("HTTP " + code);
		this.code = code;
	}

	public HttpException(int code, String message, Throwable cause) {
		super(message == null ? "HTTP " + code : message, cause);
		this.code = code;
	}

	public HttpException(int code, String message) {
		super(message == null ? "HTTP " + code : message);
		this.code = code;
	}

	public HttpException(int code, Throwable cause) {
		super("HTTP " + code, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
