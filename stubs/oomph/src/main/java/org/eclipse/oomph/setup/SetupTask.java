// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import java.util.Collections;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.oomph.base.ModelElement;

public interface SetupTask extends ModelElement {
	default String getID() {
		return get(this, "iD");
	}

	default void setID(String value) {
		set(this, "iD", value);
	}

	default void setDescription(String value) {
		set(this, "description", value);
	}

	default Set<Trigger> getExcludedTriggers() {
		Set<Trigger> excludedTriggers = get(this, "excludedTriggers");
		// A null value reads back as an empty set in this stub, where Oomph's generated getter
		// returns the stored field unchanged.
		return excludedTriggers == null ? Collections.<Trigger> emptySet() : excludedTriggers;
	}

	default void setExcludedTriggers(Set<Trigger> value) {
		set(this, "excludedTriggers", value);
	}

	default boolean isDisabled() {
		return get(this, "disabled");
	}

	default EList<SetupTask> getPredecessors() {
		return get(this, "predecessors");
	}

	default EList<Scope> getRestrictions() {
		return get(this, "restrictions");
	}

	/**
	 * The nearest scope that contains the task, or null.
	 */
	default Scope getScope() {
		EObject container = eContainer();
		while (container != null && !(container instanceof Scope)) {
			container = container.eContainer();
		}

		return (Scope)container;
	}

	/**
	 * Tasks run in ascending priority.
	 */
	int getPriority();

	boolean isNeeded(SetupTaskContext context) throws Exception;

	void perform(SetupTaskContext context) throws Exception;

	/**
	 * Tasks with equal tokens override each other.
	 */
	Object getOverrideToken();

	void overrideFor(SetupTask overriddenSetupTask);

	void consolidate();
}
