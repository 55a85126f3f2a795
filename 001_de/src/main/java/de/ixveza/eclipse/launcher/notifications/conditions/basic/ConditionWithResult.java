package de.ixveza.eclipse.launcher.notifications.conditions.basic;

/**
 * Returns a result after evaluation. 
 * @param <T> The type of the result
 */
public interface ConditionWithResult<T> extends Condition {
	/**
	 * Meaningful only after evaluate(), which resets it on each call here.
	 */
	public T getResult();
}
