/*
 * Single yes-or-no check that every notification condition provides through evaluate.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.basic;

public interface Condition {
	public boolean evaluate();
}
