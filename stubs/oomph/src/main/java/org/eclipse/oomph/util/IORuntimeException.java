// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

public class IORuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IORuntimeException(Throwable cause) {
		super(cause);
	}
}
