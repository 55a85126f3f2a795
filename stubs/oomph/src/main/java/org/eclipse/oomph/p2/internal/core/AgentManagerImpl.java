// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.internal.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.oomph.p2.core.Agent;
import org.eclipse.oomph.p2.core.AgentManager;
import org.eclipse.oomph.p2.core.BundlePool;

/**
 * The agents of this process by location. The current agent is the running product's p2 folder
 * (eclipse.p2.data.area, else p2 in osgi.install.area).
 */
public class AgentManagerImpl implements AgentManager {
	public static final AgentManagerImpl INSTANCE = new AgentManagerImpl();

	/**
	 * Agents are held only in memory in this stub, so none known to an earlier run are found
	 * again, unlike Oomph, which records its agents in a file on disk.
	 */
	private final Map<File, Agent> agents = new LinkedHashMap<>();

	public synchronized Agent getAgent(File location) {
		return agents.get(location);
	}

	public synchronized Agent addAgent(File location) {
		return agents.computeIfAbsent(location, l -> new Agent(this, l));
	}

	public synchronized BundlePool getBundlePool(File location) {
		for (Agent agent : agents.values()) {
			BundlePool bundlePool = agent.getBundlePool(location);
			if (bundlePool != null) {
				return bundlePool;
			}
		}

		return null;
	}

	public Agent getCurrentAgent() {
		String dataArea = System.getProperty("eclipse.p2.data.area");
		String installArea = System.getProperty("osgi.install.area");
		if (dataArea == null && installArea == null) {
			throw new IllegalStateException("No running product: neither eclipse.p2.data.area nor osgi.install.area is set");
		}

		return addAgent(dataArea != null ? file(dataArea) : new File(file(installArea), "p2"));
	}

	private static File file(String location) {
		return location.startsWith("file:") ? new File(URI.createURI(location).toFileString()) : new File(location);
	}

	/**
	 * Forgets the agent and deletes its folder.
	 */
	public void deleteAgent(Agent agent) {
		synchronized (this) {
			agents.remove(agent.getLocation());
		}

		try (Stream<Path> paths = Files.walk(agent.getLocation().toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException ex) {
			// Nothing left to delete
		}
	}
}
