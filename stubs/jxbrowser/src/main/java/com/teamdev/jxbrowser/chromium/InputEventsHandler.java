/*
 * Stand-in for the commercial JxBrowser renderer; receives the input events of a browser view,
 * and returns true to keep an event from the page.
 */
package com.teamdev.jxbrowser.chromium;

public interface InputEventsHandler<T> {

	boolean handle(T event);
}
