/*
 * Fills a repository by scanning XML tags from a stream. load asks the subclass's readNext for one
 * item at a time until it returns null, adds each item through addItem, and then publishes the
 * result with setContents.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import de.ixveza.eclipse.launcher.utils.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public abstract class AbstractSimpleP2Repository<K, T> extends AbstractP2RepositoryBase<K, T> {
	protected AbstractSimpleP2Repository() {
		// allow subclass construction only
	}


	protected void load(InputStream in) throws IOException {
		List<T> contents = new ArrayList<>();
		Map<K, List<T>> index = new HashMap<>();

		Scanner tagScanner = XmlHelper.tagScanner(in);

		T item;
		while ((item = readNext(tagScanner)) != null) {
			addItem(item, contents, index);
		}

		setContents(contents, index);
	}

	/**
	 * Must return null once no items remain, or load never finishes.
	 */
	protected abstract T readNext(Scanner tagScanner) throws IOException;
}
