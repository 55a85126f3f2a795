/*
 * Stand-in for the commercial JxBrowser renderer; a JavaScript object, serialized by the page's
 * own JSON.stringify (DOM nodes inside it are left out).
 */
package com.teamdev.jxbrowser.chromium;

public class JSObject {

	private final Object value;

	JSObject(Object value) {
		this.value = value;
	}

	public String toJSONString() {
		if (value instanceof netscape.javascript.JSObject) {
			return String.valueOf(((netscape.javascript.JSObject) value).eval("JSON.stringify(this, function(k, v) { return k && v instanceof Node ? undefined : v; })"));
		}
		return String.valueOf(value);
	}
}
