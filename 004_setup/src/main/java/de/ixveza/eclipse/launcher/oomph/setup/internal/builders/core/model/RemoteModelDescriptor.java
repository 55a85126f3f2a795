/*
 * Holds the namespace URI, model location, local model location and package class name it is built
 * with, so that ModelPackage can find, map and load a model that is not among the core
 * descriptors.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model;

import org.eclipse.emf.common.util.URI;

public class RemoteModelDescriptor implements ModelDescriptor
{
	private final String nsUri;
	private final URI modelUri;
	private final URI localModelUri;
	private final String packageClassName;

	/**
	 * Both locations are parsed into EMF URIs once, here, so the getters return the same URI
	 * objects on every call.
	 */
	public RemoteModelDescriptor(String nsUri, String schemaLocation, String localUri, String packageClassName)
	{
		this.nsUri = nsUri;
		modelUri = URI.createURI(schemaLocation, true);
		localModelUri = URI.createURI(localUri, true);
		this.packageClassName = packageClassName;
	}

	@Override
	public String getNsUri()
	{
		return nsUri;
	}

	@Override
	public URI getModelUri()
	{
		return modelUri;
	}

	@Override
	public URI getLocalModelUri()
	{
		return localModelUri;
	}

	@Override
	public String getPackageClassName()
	{
		return packageClassName;
	}
}
