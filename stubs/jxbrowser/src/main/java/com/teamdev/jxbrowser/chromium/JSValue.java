/*
 * Stand-in for the commercial JxBrowser renderer; a JavaScript value, here the result of a
 * JavaFX WebEngine script.
 */
package com.teamdev.jxbrowser.chromium;

public class JSValue {

	private final Object value;

	public JSValue(Object value) {
		this.value = value;
	}

	public JSObject asObject() {
		return new JSObject(value);
	}
}
