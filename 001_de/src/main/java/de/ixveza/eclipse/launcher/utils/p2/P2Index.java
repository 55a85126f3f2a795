/*
 * Supplies the artifact and metadata orderings, while Defaults holds the default index and the
 * index file name.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import java.util.List;

public interface P2Index {
	List<String> getArtifactOrder();

	List<String> getMetadataOrder();


	public final static class Defaults {
		public final static P2Index DEFAULT_INDEX = P2IndexImpl.DEFAULT;
		public static final String INDEX_FILE_NAME = "p2.index";

		private Defaults() {
			throw new UnsupportedOperationException();
		}
	}
}
