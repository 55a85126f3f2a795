/*
 * Passes each URIConverter call to the wrapped converter unchanged and keeps no state but that
 * converter. The one-argument createInputStream and createOutputStream go through this class's own
 * options overloads with null options, so a subclass that overrides only the options form changes
 * both.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;

/**
 * A URIConverter that hands every call to the wrapped one. Subclasses override the calls they
 * change.
 */
public class URIConverterWrapper implements URIConverter {
	/**
	 * Set once by the constructor and not checked there; with a null delegate every forwarding
	 * method throws a NullPointerException.
	 */
	protected final URIConverter delegate;

	public URIConverterWrapper(URIConverter delegate) {
		this.delegate = delegate;
	}

	@Override
	public URI normalize(URI uri) {
		return delegate.normalize(uri);
	}

	@Override
	public Map<URI, URI> getURIMap() {
		return delegate.getURIMap();
	}

	@Override
	public EList<URIHandler> getURIHandlers() {
		return delegate.getURIHandlers();
	}

	@Override
	public URIHandler getURIHandler(URI uri) {
		return delegate.getURIHandler(uri);
	}

	@Override
	public EList<ContentHandler> getContentHandlers() {
		return delegate.getContentHandlers();
	}

	@Override
	public InputStream createInputStream(URI uri) throws IOException {
		// Goes through the overload below rather than straight to the delegate, so an override of
		// that overload also covers this call.
		return createInputStream(uri, null);
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		return delegate.createInputStream(uri, options);
	}

	@Override
	public OutputStream createOutputStream(URI uri) throws IOException {
		// Same routing as createInputStream(URI): an override of the options form also handles
		// this call.
		return createOutputStream(uri, null);
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		return delegate.createOutputStream(uri, options);
	}

	/**
	 * The options map is handed over as given, null included, so any defaults are the delegate's.
	 */
	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		delegate.delete(uri, options);
	}

	@Override
	public Map<String, ?> contentDescription(URI uri, Map<?, ?> options) throws IOException {
		return delegate.contentDescription(uri, options);
	}

	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		return delegate.exists(uri, options);
	}

	@Override
	public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
		return delegate.getAttributes(uri, options);
	}

	@Override
	public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException {
		delegate.setAttributes(uri, attributes, options);
	}
}
