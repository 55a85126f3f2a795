/*
 * Asks the given build-version URL for the latest remote OSGi version via GET. The optional
 * launcher build number and local version become query parameters. The setters return this for
 * chaining and must be called before the request URI is built, since createRequestUri reads the
 * fields. The first whitespace-separated token of the response is parsed as the version.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.MapBuilder;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.Scanner;

import org.apache.http.client.fluent.Request;

public class GetRemoteVersionRequest extends RequestTemplate<OSGiVersion> {

  private long launcherVersion;
  private OSGiVersion localVersion;

  public GetRemoteVersionRequest(HttpRequestContext requestContext, String buildVersionUrl) {
    super(requestContext, buildVersionUrl);
  }

  @Override
  protected String createRequestUri() {
    // A launcher version of 0 counts as unset, so "launcher-build" is left out of the query.
    // "local-version" is added only when a local version is present.
    return resolveQueryUri(
        MapBuilder.create()
            .condWith(launcherVersion != 0, "launcher-build", launcherVersion)
            .withOptional("local-version", localVersion)
            .map());
  }

  @Override
  protected Request createRequest(URI uri) {
    return Request.Get(uri);
  }

  @Override
  protected OSGiVersion handleEntity(final BufferedReader reader) throws IOException {
    Scanner scanner = new Scanner(reader);
    // next() throws NoSuchElementException on an empty body. Closing the scanner also closes the
    // reader it wraps.
    String data = scanner.next();
    scanner.close();
    return new OSGiVersion(data);
  }

  public long getLauncherVersion() {
    return launcherVersion;
  }

  public GetRemoteVersionRequest setLauncherVersion(long launcherVersion) {
    this.launcherVersion = launcherVersion;
    return this;
  }

  public OSGiVersion getLocalVersion() {
    return localVersion;
  }

  public GetRemoteVersionRequest setLocalVersion(OSGiVersion localVersion) {
    this.localVersion = localVersion;
    return this;
  }
}
