/*
 * Condition that holds if any of its parts evaluates true, stopping at the first one that does.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.basic;

public class Or extends Composite {

	public Or(Condition... conditions) {
		super(conditions);
	}

	@Override
	public boolean evaluate() {
		// With no parts, the condition counts as true.
		if (conditions.isEmpty()) {
			return true;
		}

		for (Condition condition : conditions) {
			if (condition.evaluate()) {
				return true;
			}
		}
		return false;
	}
}
