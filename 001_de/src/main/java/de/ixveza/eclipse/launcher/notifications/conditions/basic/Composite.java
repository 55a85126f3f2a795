/*
 * Base for conditions that combine several other conditions, kept as a fixed-size list over the
 * passed array for subclasses to evaluate.
 */
package de.ixveza.eclipse.launcher.notifications.conditions.basic;

import java.util.Arrays;
import java.util.List;

public abstract class Composite implements Condition {
	protected final List<Condition> conditions;

	public Composite(Condition... conditions) {
		this.conditions = Arrays.asList(conditions);
	}
}
