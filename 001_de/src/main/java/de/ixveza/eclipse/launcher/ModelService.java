/*
 * Gives access to the launcher model and to its profiles and features by id. Both lookups take a
 * create flag. It also exposes the managers for model modification and profile management.
 */
package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.behavior.ProfileManagement;
import de.ixveza.eclipse.launcher.model.Feature;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.ModelModificationManager;

import java.util.Collection;

public interface ModelService {
	Model getModel();

	Collection<Profile> getProfiles();

	Profile getProfile(String id, boolean create);

	Feature getFeature(String id, boolean create);

	ModelModificationManager getModelModificationManager();

	ProfileManagement getProfileManagement();
}
