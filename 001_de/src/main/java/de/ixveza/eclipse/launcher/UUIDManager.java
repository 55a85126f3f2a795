/*
 * Looks up account UUIDs, which are the names of child nodes under the user preference node
 * de/ixveza/profiles/account. loadCurrentUserUuid returns that node's currentUser key; if it is
 * unset, it picks the first child marked loggedIn, saves it as currentUser and flushes.
 * getUUIDByMail matches each child's email key case-insensitively. Both methods return null when
 * the account node does not exist.
 */
package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class UUIDManager {

	public static String loadCurrentUserUuid() {
		Preferences userRoot = Preferences.userRoot();
		try {
			// Checking nodeExists first keeps node() below from creating the path when no account
			// was ever stored.
			if (!userRoot.nodeExists("de/ixveza/profiles/account")) { //$NON-NLS-1$
				LogManager.get().log(Level.FINER, "No account preference node found."); //$NON-NLS-1$
				return null;
			}

			Preferences uuidProfiles = userRoot.node("de/ixveza/profiles/account"); //$NON-NLS-1$
			String uuid = uuidProfiles.get("currentUser", null); //$NON-NLS-1$
			// An empty currentUser counts as undefined, so the scan below runs.
			if (!StringUtils.isNullOrEmpty(uuid)) {
				return uuid; // Current user is defined
			}

			// Current user is not defined ->> search for the first logged in user
			for (String userNode : uuidProfiles.childrenNames()) {
				Preferences prefs = uuidProfiles.node(userNode);
				String loggedIn = prefs.get("loggedIn", null); //$NON-NLS-1$
				// parseBoolean yields false for null or for anything other than "true" in any
				// case.
				if (Boolean.parseBoolean(loggedIn)) {
					uuid = userNode;
					// Store the found user
					save(uuidProfiles, "currentUser", uuid); //$NON-NLS-1$
					// Flushing persists the choice, so the next call returns it straight from
					// currentUser.
					uuidProfiles.flush();
					return uuid;
				}
			}

			// When no child is logged in, the currentUser value read above is returned, which is
			// null or empty.
			return uuid;
		} catch (BackingStoreException e) {
			LogManager.get().log(Level.SEVERE, "Failed to access system preferences", e); //$NON-NLS-1$
			return null;
		}
	}

	private static void save(Preferences pref, String key, String value) {
		// A null value removes the key, because Preferences.put rejects null values.
		if (value == null) {
			pref.remove(key);
		} else {
			pref.put(key, value);
		}
	}

	public static String getUUIDByMail(String mail) throws BackingStoreException {
		Preferences userRoot = Preferences.userRoot();
		try {
			if (!userRoot.nodeExists("de/ixveza/profiles/account")) { //$NON-NLS-1$
				LogManager.get().log(Level.FINER, "No account preference node found."); //$NON-NLS-1$
				return null;
			}
		} catch (BackingStoreException e) {
			LogManager.get().log(Level.SEVERE, "Failed to access system preferences", e); //$NON-NLS-1$
			return null;
		}

		Preferences uuidProfiles = userRoot.node("de/ixveza/profiles/account"); //$NON-NLS-1$
		// A BackingStoreException from childrenNames propagates to the caller, unlike the one from
		// the nodeExists check.
		for (String userNode : uuidProfiles.childrenNames()) {
			Preferences prefs = uuidProfiles.node(userNode);
			// A child without an email defaults to the empty string, and a null mail never
			// matches.
			if (prefs.get("email", "").equalsIgnoreCase(mail)) //$NON-NLS-1$ //$NON-NLS-2$
				return userNode;
		}

		return null;
	}
}
