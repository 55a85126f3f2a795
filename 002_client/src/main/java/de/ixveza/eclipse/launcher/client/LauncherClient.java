/*
 * Works out which launcher profile the running Eclipse belongs to, and exposes file-system facts
 * about this installation. getProfileId first sends the paths and names gathered by EclipseInfo to
 * the launcher through the HTTP bridge. If that yields nothing, it falls back to a -profileid
 * command-line argument, then to profile ids carried by profiles-scheme URIs in the setup context,
 * and last to a computed unknown- hash id. The resolved id and the unknownProfile flag are kept
 * between calls. The HTTP bridge must be set before getProfileId is called, because findProfileId
 * uses it without a null check.
 */
package de.ixveza.eclipse.launcher.client;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.HttpException;
import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.model.Category;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;
import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.oomph.p2.core.Agent;
import org.eclipse.oomph.p2.core.P2Util;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.ProductVersion;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.internal.core.SetupContext;

public class LauncherClient {

	/**
	 * Static readers of workspace and installation data taken from system properties, instance
	 * preferences and the p2 self profile; each returns null when its source has no value.
	 */
	public static class EclipseInfo {

		public static String getWorkspaceName() {
			IEclipsePreferences ideNode = InstanceScope.INSTANCE.getNode("org.eclipse.ui.ide");
			// The workspace display name comes from the IDE plug-in's instance preferences; a
			// missing node or key yields null.
			return ideNode == null ? null : ideNode.get("WORKSPACE_NAME", null);
		}

		public static String getWorkspacePath() {
			// osgi.instance.area holds a URI, so it is converted to an absolute file path, or null
			// if it is unset or not a file URI.
			return toFilePath(System.getProperty("osgi.instance.area"));
		}

		public static String getEclipseName() {
			return System.getProperty("eclipse.launcher.name");
		}
		
		public static String getEclipseLauncherPath() {
			return System.getProperty("eclipse.launcher");
		}
		
		public static String getInstalledExecutableName() {
			Agent agent = P2Util.getAgentManager().getCurrentAgent();
			IProfileRegistry profileRegistry = agent.getProfileRegistry();
			// _SELF_ names the p2 profile of the running installation; its launcher-name property
			// is used when eclipse.launcher is not set.
			IProfile profile = profileRegistry.getProfile("_SELF_");
			if (profile != null) {
				String launcherName = profile.getProperty("eclipse.touchpoint.launcherName");
				if (launcherName != null) {
					return launcherName;
				}
			}

			return null;
		}
		
		/**
		 * @return the absolute path of the Eclipse installation. Might be null.
		 */
		public static String getEclipsePath() {
			String locationUri = System.getProperty("eclipse.home.location");
			if (locationUri == null) {
				// osgi.install.area is the fallback when eclipse.home.location is unset; both are
				// URIs.
				locationUri = System.getProperty("osgi.install.area");
			}
			return toFilePath(locationUri);
		}

		public static String toFilePath(String uri) {
			try {
				if (uri == null || uri.length() == 0) {
					return null;
				}

				// The second argument leaves already percent-escaped sequences as they are. A
				// non-file URI, such as an http one, makes toFileString return null, which is
				// logged and mapped to null.
				URI parsedUri = URI.createURI(uri, true);
				String filesystemPath = parsedUri.toFileString();
				if (filesystemPath == null) {
					LauncherClientPlugin.logger().error("Error getting file-system path for ''{0}''", uri);
					return null;
				}
				
				return new File(filesystemPath).getAbsolutePath();
			} catch (IllegalArgumentException e) {
				//uri could not be parsed
				LauncherClientPlugin.logger().error("Error getting file-system path for ''{0}''", uri);
				return null;
			}
		}
	}

	/**
	 * Set and cleared by the bind/unbind pair below; findProfileId dereferences it directly.
	 */
	private LauncherClientHttpBridge httpClient;
	/**
	 * Last resolved id, kept across getProfileId calls, so a failed lookup returns the previous id
	 * instead of null.
	 */
	private String profileId;
	private ApplicationInterface application;

	public void setHttpClient(LauncherClientHttpBridge httpBridge) {
		this.httpClient = httpBridge;
	}

	/**
	 * Clears only when the given instance is the one held, so unbinding a replaced bridge leaves
	 * the newer one in place.
	 */
	public void unsetHttpClient(LauncherClientHttpBridge httpBridge) {
		if (this.httpClient == httpBridge) {
			this.httpClient = null;
		}
	}
	
	public LauncherClientHttpBridge getHttpClient() {
		return httpClient;
	}
	
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	/**
	 * A found id always wins and clears unknownProfile. Without one, a previously held id is
	 * returned unchanged. Only when no id is held is the hash-based unknown id computed and
	 * flagged.
	 */
	public String getProfileId(boolean correctIdImportant) {
		String foundId = findProfileId(correctIdImportant);
		if (foundId != null) {
			profileId = foundId;
			unknownProfile = false;
		} else if (profileId == null) {
			//calculate current id
			profileId = calculateUnknownProfileId();
			unknownProfile = true;
		}
		
		return profileId;
	}
	
	/**
	 * Once true, findProfileId skips the command-line and setup-context fallbacks, so only the
	 * launcher can still supply a real id.
	 */
	private boolean unknownProfile = false;

	public boolean isUnknownProfile() {
		// Also true before the first getProfileId call, while profileId is still null.
		if (profileId == null || unknownProfile) {
			return true;
		}

		return false;
	}

	/**
	 * @return found profile-id or <code>null</code>
	 */
	private String findProfileId(boolean correctIdImportant) {
		//find profile-id by parameters
		String profileId = null;
		try {
			String eclipsePath = EclipseInfo.getEclipsePath();
			String eclipseLauncher = EclipseInfo.getEclipseLauncherPath();
			if (eclipseLauncher == null) {
				//fallback to installed launcher
				eclipseLauncher = EclipseInfo.getInstalledExecutableName();
			}
			String eclipseName = EclipseInfo.getEclipseName();
			String workspacePath = EclipseInfo.getWorkspacePath();
			String workspaceName = EclipseInfo.getWorkspaceName();
			// The suggested name is always null here, so the launcher decides on the id.
			profileId = getHttpClient().registerProfile(null, eclipsePath, eclipseLauncher, eclipseName, workspacePath, workspaceName, correctIdImportant);
		} catch (LauncherHttpClient.NotAvailableException e) {
			//ignore
		} catch (HttpException e) {
			//ignore (404:Not-Found, 400:Bad Request, 503:Unavailable)
			if (e.getCode() != 400 && e.getCode() != 404 && e.getCode() != 503) {
				// Statuses 400, 404 and 503 mean no id, and the lookup goes on to the local
				// fallbacks; any other status is wrapped and thrown.
				throw new RuntimeException(e);
			}
		} catch (FileNotFoundException e) {
			//ignore
		} catch (IOException e) {
			// FileNotFoundException has to be caught before this handler because it is a subclass
			// of IOException; other I/O failures are wrapped as unchecked.
			throw new RuntimeException(e);
		}

		// Local fallbacks run only while the id is not yet flagged as unknown.
		if (profileId == null && !unknownProfile) {
			//use launcher-id if available
			profileId = findLaunchedProfileId();
			if (profileId == null && !unknownProfile) {
				//use profile-id from last setup-context use
				profileId = findSetupContextProfileId();
			}
		}
				
		return profileId;
	}

	/**
	 * Collects profile ids from each workspace stream and from the installation's product version.
	 * All non-null stream ids must agree, and the product id must equal them; otherwise the result
	 * is null. Example: if the streams give p and the product version has no profiles URI, p is
	 * compared with null and null is returned.
	 */
	private String findSetupContextProfileId() {
		SetupContext context = createContext();
		URIConverter uriConverter = ResourceUtil.getUriConverter(context);
		EList<Stream> streams = context.getWorkspace().getStreams();
		String profileId = null;
		for (Stream stream : streams) {
			String streamProfileId = findProfileId(stream, uriConverter);
			if (streamProfileId != null) {
				if (profileId == null) {
					profileId = streamProfileId;
				} else if (!profileId.equals(streamProfileId)) {
					//conflict
					return null;
				}
			}
		}
		ProductVersion productVersion = context.getInstallation().getProductVersion();
		String productProfileId = findProfileId(productVersion, uriConverter);
		// If no stream had an id, the product version's id, possibly null, is used as is.
		if (profileId == null) {
			profileId = productProfileId;
		} else if (!profileId.equals(productProfileId)) {
			//conflict
			return null;
		}
		return profileId;
	}

	/**
	 * @return found profile-id or <code>null</code>
	 */
	private String findProfileId(EObject eObject, URIConverter uriConverter) {
		// An unresolved reference carries its target in its proxy URI, and a loaded object is
		// identified by its resource's URI. An object outside any resource gives null.
		if (eObject.eIsProxy()) {
			return findProfileId(((InternalEObject) eObject).eProxyURI(), uriConverter);
		} else {
			Resource eResource = eObject.eResource();
			if (eResource != null) {
				return findProfileId(eResource.getURI(), uriConverter);
			}
		}
		return null;
	}

	/**
	 * @return found profile-id or <code>null</code>
	 */
	private String findProfileId(URI uri, URIConverter uriConverter) {
		// Only URIs in the profiles scheme carry a profile id; any other scheme gives null.
		if (ProfilesURIHandlerImpl.PROFILES_SCHEME.equals(uri.scheme())) {
			return ProfilesURIHandlerImpl.getProfileId(uri, uriConverter);
		}
		return null;
	}
	
	private static String findLaunchedProfileId() {
		String[] args = Platform.getCommandLineArgs();
		String name = null;
		// The index advances inside the condition, so on a match args[i] is already the following
		// value, and a -profileid given as the last argument is ignored. Matching ignores case and
		// the first match wins. Example: -ProfileId team.setup gives team.
		for (int i = 0; i < args.length;) {
			if (args[i++].equalsIgnoreCase("-profileid") && i < args.length) {
				name = args[i];
				break;
			}
		}

		if (name == null) {
			return null;
		}

		//remove any store-suffix
		if (name.endsWith(".setup")) {
			// Only one suffix is removed: a.esf.setup becomes a.esf.
			name = name.substring(0, name.length() - ".setup".length());
		} else if (name.endsWith(".esf")) {
			name = name.substring(0, name.length() - ".esf".length());
		}

		return name;
	}

	private static String calculateUnknownProfileId() {
		// Both the name and the value of each of the six properties feed the hash, so
		// installations that differ in any of them get different ids unless the hashes collide.
		String hash = hashFor("eclipse.home.location", "eclipse.p2.profile", "eclipse.product", "osgi.configuration.area", "osgi.install.area", "osgi.instance.area");
		String name = MessageFormat.format("unknown-{0}", hash);
		return name;
	}

	private static String hashFor(String... properties) {
		// Uses the same 31-multiplier scheme as List.hashCode, over name then value, with 0 for an
		// unset property; overflow wraps silently.
		int hash = 1;
		for (String property : properties) {
			String value = System.getProperty(property);
			hash = 31 * hash + property.hashCode();
			hash = 31 * hash + (value == null ? 0 : value.hashCode());
		}

		// Negative sums print as eight hex digits in two's complement: -1 becomes ffffffff, giving
		// unknown-ffffffff.
		return Integer.toHexString(hash);
	}

	/**
	 * Resolves all proxies of the workspace and installation, so streams and product versions are
	 * loaded before findSetupContextProfileId reads their resource URIs. References that stay
	 * unresolved keep their proxy URI.
	 */
	public SetupContext createContext() {
		ResourceSet rs = ResourceUtil.createResourceSet();

		SetupContext context = SetupContext.create(rs);
		Workspace workspace = context.getWorkspace();
		Installation installation = context.getInstallation();

		EcoreUtil.resolveAll(workspace);
		EcoreUtil.resolveAll(installation);
		return context;
	}

	/**
	 * @param profileId that is exported or <code>null</code>
	 */
	public File getExportedSetupFile(String profileId) {
		Model model = new Model();
		model.setApplication(getApplication());
		// A fresh Model is built on each call, so nothing is cached. A null id is passed as the
		// text null, so every null request addresses the same profile entry.
		Profile profile = model.getProfile((profileId == null ? "null" : profileId), true,
				new Category[0]);
		return profile.getExportedSetupFile();
	}

	/**
	 * @param profileId that is to be setup or <code>null</code>
	 */
	public File getInstalledSetupFile(String profileId) {
		Model model = new Model();
		model.setApplication(getApplication());
		// Same lookup as getExportedSetupFile, but returns getSetupFile instead of the exported
		// file.
		Profile profile = model.getProfile((profileId == null ? "null" : profileId), true,
				new Category[0]);
		return profile.getSetupFile();
	}

	public ApplicationInterface getApplication() {
		return this.application;
	}

	public void setApplication(ApplicationInterface applicationInterface) {
		this.application = applicationInterface;
	}

	public void unsetApplication(ApplicationInterface applicationInterface) {
		// Identity check as in unsetHttpClient, so only the bound application is cleared.
		if (this.application == applicationInterface) {
			this.application = null;
		}
	}

}
