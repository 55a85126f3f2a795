package de.ixveza.eclipse.launcher.model;

import java.util.List;

/**
 * Default profile creator that accepts every profile
 * 
 */
public class DefaultProfileCreator implements ProfileCreator {

	@Override
	/**
	 * Always allows the creation
	 */
	public boolean canCreate(final Model model, final String profileId, final List<Category> categories) {
		return true;
	}

	/**
	 * Creates a new profile instance
	 * 
	 * @param model
	 *            model that will contain the profile
	 * @param id
	 *            profile id
	 */
	@Override
	public Profile create(final Model model, final String id) {
		// No checks are made here, since canCreate accepts every request.
		return new Profile(model, id);
	}

}
