/*
 * Maps a resource path to a URL; the lookup may fail with IOException.
 */
package de.ixveza.eclipse.launcher;

import java.io.IOException;
import java.net.URL;

public interface ResourceContext {
  public URL getResource(String path) throws IOException;
}
