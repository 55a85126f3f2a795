package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.UserIdProvider;
import de.ixveza.platform.commons.CidUtils;
import de.ixveza.platform.commons.OSUtils;

import java.io.File;

/**
 * Supplies a user identifier that is found or created in the launcher's roaming data directory and
 * kept for this object's lifetime; no email is provided.
 */
public class DefaultUserIdProvider implements UserIdProvider  {
	
	/**
	 * Describes the launcher to OSUtils so it can resolve the roaming data directory.
	 */
	private static final OSUtils.Application LAUNCHER_APP = new OSUtils.Application() {
		@Override
		public String getApplicationName() {
			return "Launcher";
		}

		@Override
		public String getLocalDataDirectoryPropertyKey() {
			return "launcher.localDataDirectory";
		}

		@Override
		public String getRoamingDataDirectoryPropertyKey() {
			return "launcher.roamingDataDirectory";
		}

	};
	
	private String userId;
	
	@Override
	public String localUserIdentifier() {
		// An empty string counts as absent, so an empty id from the load falls through to creating
		// a new one.
		if(!userIdPresent()) {
			File roamingDataDirectory=OSUtils.getDefaultRoamingDataDirectory(LAUNCHER_APP);
			
			// first try to load from google analytics id
			userId=CidUtils.loadGoogleAnalyticsCid(roamingDataDirectory);
			if(!userIdPresent()) {
				// last fallback is to create a new one inside the launcher data dir
				userId=CidUtils.safeCreateCid(roamingDataDirectory);
			}
		}

		return userId;
	}

	private boolean userIdPresent() {
		return userId!=null && !"".equals(userId);
	}

	@Override
	public String localUserEmail() {
		return null;
	}

}
