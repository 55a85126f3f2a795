/*
 * Checked exception reporting that a page of one class was expected but another was found.
 */
package de.ixveza.eclipse.launcher.utils;

import java.text.MessageFormat;

public class InvalidPageException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public InvalidPageException(Class<?> expectedPage, Class<?> currentPage) {
		// A null current page is reported as "N/A"; expectedPage must be non-null.
		super(MessageFormat.format("Expected page {0}, but was {1}.",
				expectedPage.getName(),
				currentPage != null ? currentPage.getName() : "N/A"));
	}
	
}
