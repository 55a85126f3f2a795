/*
 * Asks whether a Profile can be built for an id and its categories, then builds it.
 */
package de.ixveza.eclipse.launcher.model;

import java.util.List;

public interface ProfileCreator {
	public boolean canCreate(Model model, String id, List<Category> categories);

	public Profile create(Model model, String id);
}
