// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.core;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.equinox.internal.p2.artifact.repository.ArtifactRepositoryManager;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.core.ProvisioningEventBus;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryManager;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.oomph.p2.internal.core.AgentManagerImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * A p2 folder: a provisioning agent over it (its profile registry and repository managers,
 * created by hand, not by p2's OSGi components) and its bundle pools.
 */
public class Agent {
	private final AgentManagerImpl agentManager;

	private final File location;

	private final Map<File, BundlePool> bundlePools = new LinkedHashMap<>();

	private ProvisioningAgent provisioningAgent;

	public Agent(AgentManagerImpl agentManager, File location) {
		this.agentManager = agentManager;
		this.location = location;
	}

	public AgentManager getAgentManager() {
		return agentManager;
	}

	public File getLocation() {
		return location;
	}

	public synchronized IProvisioningAgent getProvisioningAgent() {
		if (provisioningAgent == null) {
			provisioningAgent = new ProvisioningAgent();
			provisioningAgent.setLocation(location.toURI());
			// the host's bundle context where there is one, in which p2 looks up the services it was not given
			Bundle bundle = FrameworkUtil.getBundle(ProvisioningAgent.class);
			provisioningAgent.setBundleContext(bundle == null ? null : bundle.getBundleContext());
			if (bundle != null) {
				// as p2's agent provider registers an agent: its profile preferences (ProfileScope) find it by its location
				Hashtable<String, Object> properties = new Hashtable<>();
				properties.put("locationURI", location.toURI().toString());
				bundle.getBundleContext().registerService(IProvisioningAgent.SERVICE_NAME, provisioningAgent, properties);
			}
			provisioningAgent.registerService(IProvisioningEventBus.SERVICE_NAME, new ProvisioningEventBus());
			provisioningAgent.registerService(IProfileRegistry.SERVICE_NAME,
					new SimpleProfileRegistry(provisioningAgent, new File(location, "org.eclipse.equinox.p2.engine/profileRegistry")));
			provisioningAgent.registerService(IMetadataRepositoryManager.SERVICE_NAME, new MetadataRepositoryManager(provisioningAgent));
			provisioningAgent.registerService(IArtifactRepositoryManager.SERVICE_NAME, new ArtifactRepositoryManager(provisioningAgent));
		}

		return provisioningAgent;
	}

	public IProfileRegistry getProfileRegistry() {
		return (IProfileRegistry)getProvisioningAgent().getService(IProfileRegistry.SERVICE_NAME);
	}

	public IMetadataRepositoryManager getMetadataRepositoryManager() {
		return (IMetadataRepositoryManager)getProvisioningAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
	}

	public IArtifactRepositoryManager getArtifactRepositoryManager() {
		return (IArtifactRepositoryManager)getProvisioningAgent().getService(IArtifactRepositoryManager.SERVICE_NAME);
	}

	public synchronized BundlePool getBundlePool(File location) {
		return bundlePools.get(location);
	}

	public synchronized BundlePool addBundlePool(File location) {
		return bundlePools.computeIfAbsent(location, l -> new BundlePool(this, l));
	}

	/**
	 * The profile the running product was installed from (p2's SELF), or null.
	 */
	public Profile getCurrentProfile() {
		IProfile profile = getProfileRegistry().getProfile(IProfileRegistry.SELF);
		return profile == null ? null : new Profile();
	}
}
