/*
 * The condition is true only when it has at least one child and every child is true. It stops at
 * the first false child.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.basic;

public class And extends Composite {

	public And(Condition... conditions) {
		super(conditions);
	}

	@Override
	public boolean evaluate() {
		if (conditions.isEmpty()) {
			return false;
		}

		for (Condition condition : conditions) {
			if (!condition.evaluate()) {
				return false;
			}
		}
		return true;
	}
}
