// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.internal.core;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.User;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.internal.core.util.SetupCoreUtil;

/**
 * The installation, workspace and user a setup runs for, read from their setup files: the
 * installation's in the running product's configuration area (osgi.configuration.area), the
 * workspace's in its .metadata (osgi.instance.area), the user's among the user's setups.
 */
public class SetupContext {
	public static final URI CONFIGURATION_LOCATION_URI = location("osgi.configuration.area", "configuration");

	public static final URI INDEX_SETUP_URI = URI.createURI("index:/org.eclipse.setup");

	public static final URI USER_SETUP_URI = URI.createURI("user:/user.setup");

	public static final URI WORKSPACE_SETUP_RELATIVE_URI = URI.createHierarchicalURI(new String[] { ".metadata", ".plugins", "org.eclipse.oomph.setup", "workspace.setup" }, null,
			null);

	public static final URI WORKSPACE_SETUP_URI = location("osgi.instance.area", "workspace").appendSegments(WORKSPACE_SETUP_RELATIVE_URI.segments());

	private static final URI INSTALLATION_SETUP_URI = CONFIGURATION_LOCATION_URI.appendSegments(new String[] { "org.eclipse.oomph.setup", "installation.setup" });

	private final Installation installation;

	private final Workspace workspace;

	private final User user;

	private SetupContext(Installation installation, Workspace workspace, User user) {
		this.installation = installation;
		this.workspace = workspace;
		this.user = user;
	}

	/**
	 * Loads the three setup files into the set; a missing file gives a new, empty scope in a new
	 * resource at that location.
	 */
	public static SetupContext create(ResourceSet resourceSet) {
		SetupCoreUtil.configureResourceSet(resourceSet);
		return new SetupContext(load(resourceSet, INSTALLATION_SETUP_URI, "Installation"), load(resourceSet, WORKSPACE_SETUP_URI, "Workspace"),
				load(resourceSet, USER_SETUP_URI, "User"));
	}

	public static SetupContext create(Installation installation, Workspace workspace, User user) {
		return new SetupContext(installation, workspace, user);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Scope> T load(ResourceSet resourceSet, URI uri, String className) {
		Resource resource;
		if (resourceSet.getURIConverter().exists(uri, null)) {
			resource = resourceSet.getResource(uri, true);
			for (EObject eObject : resource.getContents()) {
				if (eObject.eClass().getName().equals(className)) {
					return (T)eObject;
				}
			}
		} else {
			resource = resourceSet.getResource(uri, false);
			if (resource == null) {
				resource = resourceSet.createResource(uri);
			}
		}

		T scope = (T)EcoreUtil.create((org.eclipse.emf.ecore.EClass)SetupPackage.eINSTANCE.getEClassifier(className));
		scope.setName(className.toLowerCase());
		resource.getContents().add(scope);
		return scope;
	}

	private static URI location(String property, String defaultFolder) {
		String location = System.getProperty(property);
		if (location == null) {
			return URI.createFileURI(new File(defaultFolder).getAbsolutePath());
		}

		URI uri = location.startsWith("file:") ? URI.createURI(location) : URI.createFileURI(new File(location).getAbsolutePath());
		return uri.hasTrailingPathSeparator() ? uri.trimSegments(1) : uri;
	}

	public Installation getInstallation() {
		return installation;
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	public User getUser() {
		return user;
	}
}
