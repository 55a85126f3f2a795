// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.internal.setup;

/**
 * Asks the user for variable values; the stand-in performer asks nobody, so there is nothing to
 * call.
 */
public interface SetupPrompter {
}
