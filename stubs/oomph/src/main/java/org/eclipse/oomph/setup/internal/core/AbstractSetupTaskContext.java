// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.oomph.internal.setup.SetupPrompter;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.User;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.util.OS;
import org.eclipse.oomph.util.OfflineMode;

/**
 * The state every task context shares: the trigger, the scopes, the URI converter, whether
 * mirrors are used, and a map of variables and services.
 */
public abstract class AbstractSetupTaskContext implements SetupTaskContext {
	private final URIConverter uriConverter;

	private final Trigger trigger;

	private final SetupContext setupContext;

	private final Map<Object, Object> map = new LinkedHashMap<>();

	private boolean mirrors = true;

	/**
	 * The prompter argument is ignored in this stub, unlike Oomph, whose task context keeps the
	 * prompter it is given.
	 */
	protected AbstractSetupTaskContext(URIConverter uriConverter, SetupPrompter prompter, Trigger trigger, SetupContext setupContext) {
		this.uriConverter = uriConverter;
		this.trigger = trigger;
		this.setupContext = setupContext;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public URIConverter getURIConverter() {
		return uriConverter;
	}

	public Installation getInstallation() {
		return setupContext == null ? null : setupContext.getInstallation();
	}

	public Workspace getWorkspace() {
		return setupContext == null ? null : setupContext.getWorkspace();
	}

	public User getUser() {
		return setupContext == null ? null : setupContext.getUser();
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public Object put(Object key, Object value) {
		return map.put(key, value);
	}

	public Map<Object, Object> getMap() {
		return map;
	}

	public boolean isOffline() {
		return OfflineMode.isEnabled();
	}

	public boolean isMirrors() {
		return mirrors;
	}

	public void setMirrors(boolean mirrors) {
		this.mirrors = mirrors;
	}

	public OS getOS() {
		return OS.INSTANCE;
	}
}
