/*
 * Negates the wrapped condition, evaluating it anew on every call and inverting the result.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.basic;

public class Not implements Condition {

	private final Condition condition;

	public Not(Condition condition) {
		this.condition = condition;
	}

	@Override
	public boolean evaluate() {
		return !condition.evaluate();
	}
}
