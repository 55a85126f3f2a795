/*
 * Builds one repository out of several child repositories. loadComposite reads the listing through
 * InternalCompositeRepository to get the child URIs. It then asks the subclass's loadChild for
 * each URI, passing the shared P2RepositoryManager. addChildContents merges every child's items
 * into this repository's contents and key index. Until load runs, and after a listing that yields
 * no children, both the children and the contents stay empty.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractCompositeP2Repository<K, T> extends AbstractP2RepositoryBase<K, T>
		implements P2CompositeRepository<K, T> {
	private final P2RepositoryManager repositoryManager;
	private List<P2Repository<K, T>> children = Collections.emptyList();


	protected AbstractCompositeP2Repository(P2RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}


	@Override
	protected void clear() {
		super.clear();
		children = Collections.emptyList();
	}

	/**
	 * Clears first, so a listing with no loadable children leaves this repository empty instead of
	 * keeping the results of an earlier load.
	 */
	protected void load(URI baseUri, InputStream in) throws IOException {
		clear();

		List<P2Repository<K, T>> children = loadComposite(baseUri, in);
		if (children.isEmpty()) {
			return;
		}
		this.children = Collections.unmodifiableList(children);

		addChildContents(children);
	}

	/**
	 * Children are walked in list order, so contents keep the order in which items are first seen.
	 * An item already present under its key, such as the same unit in two children, is added only
	 * once.
	 */
	protected void addChildContents(List<P2Repository<K, T>> children) {
		List<T> contents = new ArrayList<>();
		Map<K, List<T>> index = new HashMap<>();

		for (P2Repository<K, T> child : children) {
			List<T> childContents = child.getContents();

			for (T t : childContents) {
				addItem(t, contents, index);
			}
		}

		setContents(contents, index);
	}

	/**
	 * Returns an empty list when the listing names no children or when every loadChild call
	 * returns null.
	 */
	protected List<P2Repository<K, T>> loadComposite(URI baseUri, InputStream in) throws IOException {
		InternalCompositeRepository composite = new InternalCompositeRepository(baseUri);
		composite.load(in);

		List<URI> childUris = composite.getContents();
		if (childUris.isEmpty()) {
			return Collections.emptyList();
		}

		List<P2Repository<K, T>> children = new ArrayList<>(childUris.size());
		for (URI uri : childUris) {
			P2Repository<K, T> child = loadChild(repositoryManager, uri);
			// children that could not be loaded are skipped
			if (child != null) {
				children.add(child);
			}
		}
		return children;
	}

	protected abstract P2Repository<K, T> loadChild(P2RepositoryManager repositoryManager, URI uri) throws IOException;


	@Override
	public List<P2Repository<K, T>> getChildren() {
		return children;
	}

}
