// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.internal.core.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.oomph.base.impl.ModelPackageImpl;

public final class SetupCoreUtil {
	static {
		// The logical locations of setup files: Oomph's catalog index (its eclipse.org server is not reachable here,
		// so an empty index that the stand-in carries) and the user's own setups.
		URIConverter.URI_MAP.putIfAbsent(URI.createURI("index:/"), URI.createURI(SetupCoreUtil.class.getResource("/setups/org.eclipse.setup").toString()).trimSegments(1).appendSegment(""));
		URIConverter.URI_MAP.putIfAbsent(URI.createURI("user:/"),
				URI.createFileURI(new File(System.getProperty("user.home"), ".eclipse/org.eclipse.oomph.setup/setups").getAbsolutePath() + File.separator));
	}

	private SetupCoreUtil() {
	}

	public static ResourceSet createResourceSet() {
		return configureResourceSet(new ResourceSetImpl());
	}

	/**
	 * Registers the setup models and adds the redirections of the system properties
	 * oomph.redirection.&lt;name>=&lt;source URI>-&gt;&lt;target URI> to the set's URI map.
	 */
	public static ResourceSet configureResourceSet(ResourceSet resourceSet) {
		ModelPackageImpl.init();
		Map<URI, URI> uriMap = resourceSet.getURIConverter().getURIMap();
		for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
			String[] redirection = String.valueOf(property.getValue()).split("->");
			if (String.valueOf(property.getKey()).startsWith("oomph.redirection.") && redirection.length == 2) {
				uriMap.put(URI.createURI(redirection[0].trim()), URI.createURI(redirection[1].trim()));
			}
		}

		return resourceSet;
	}

	/**
	 * Moves every value behind the values it depends on, otherwise keeping the order.
	 */
	public static <T> void reorder(EList<T> values, DependencyProvider<T> dependencyProvider) {
		List<T> result = new ArrayList<>();
		Set<T> visited = new HashSet<>();
		for (T value : values) {
			visit(value, values, dependencyProvider, visited, result);
		}

		for (int i = 0; i < result.size(); i++) {
			values.move(i, result.get(i));
		}
	}

	private static <T> void visit(T value, EList<T> values, DependencyProvider<T> dependencyProvider, Set<T> visited, List<T> result) {
		if (visited.add(value)) {
			for (T dependency : dependencyProvider.getDependencies(value)) {
				if (values.contains(dependency)) {
					visit(dependency, values, dependencyProvider, visited, result);
				}
			}

			result.add(value);
		}
	}

	public interface DependencyProvider<T> {
		Collection<? extends T> getDependencies(T value);
	}
}
