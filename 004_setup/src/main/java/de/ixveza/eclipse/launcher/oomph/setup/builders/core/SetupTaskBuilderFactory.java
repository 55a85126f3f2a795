package de.ixveza.eclipse.launcher.oomph.setup.builders.core;

import java.util.List;

/**
 * Creates {@link SetupTaskBuilder}s that transform the desired setup into
 * {@link org.eclipse.oomph.setup.SetupTask}s.
 *
 * Factories are found via extension point or as adapters of EMF setup task classes.
 */
public interface SetupTaskBuilderFactory
{
	/**
	 * Whether this factory is used.
	 * Use this to enable/disable this factory.
	 *
	 * @return {@code false} to skip.
	 */
	boolean isEnabled();

	/**
	 * Whether this factory replaces the given factory.
	 * Overridden factories are excluded.
	 *
	 * @param overriddenFactory    overridden factory
	 * @return {@code true} if the given factory is overridden
	 */
	boolean overrides(SetupTaskBuilderFactory overriddenFactory);

	/**
	 * Creates all builders for the actual project.
	 * Builder are sorted based on {@link SetupTaskBuilder#getPriority()}
	 * before they are {@link SetupTaskBuilder#build(SetupTaskContainer, List, IProgressMonitor) built}
	 *
	 * @param builders Add builders here
	 */
	void collectBuilders(List<SetupTaskBuilder> builders);
}
