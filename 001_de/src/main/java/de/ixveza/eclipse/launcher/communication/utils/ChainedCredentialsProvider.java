/*
 * Combines two credential providers so a lookup tries the first and falls back to the second. It
 * also installs providers into an HTTP context without adding one that is already there.
 * addCredentialsProvider sets the provider directly when the context has none. Otherwise it chains
 * the existing provider with the new one, after searching nested chains for the same instance.
 * Writes go only to the first provider, while clear reaches both.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;

public class ChainedCredentialsProvider implements CredentialsProvider {

  private final CredentialsProvider first;
  private final CredentialsProvider second;

  public ChainedCredentialsProvider(CredentialsProvider first, CredentialsProvider second) {
    // Null is replaced by an empty provider so lookups, writes and clear need no null checks.
    this.first = nullsafe(first);
    this.second = nullsafe(second);
  }

  private static CredentialsProvider nullsafe(CredentialsProvider credentialsProvider) {
    return credentialsProvider != null ? credentialsProvider : new BasicCredentialsProvider();
  }

  /**
   * Null is ignored, and duplicates are found by identity, not equality. Adding P to a context
   * holding a chain of A and P leaves it unchanged. Adding Q instead yields a chain whose first
   * part is that chain and whose second is Q.
   */
  public static void addCredentialsProvider(HttpContext context, CredentialsProvider credentialsProvider) {
    if (credentialsProvider == null) {
      return;
    }
    HttpClientContext clientContext = HttpClientContext.adapt(context);
    CredentialsProvider contextCredentialsProvider = clientContext.getCredentialsProvider();
    if (contextCredentialsProvider == null) {
      clientContext.setCredentialsProvider(credentialsProvider);
    } else {
      if (contextCredentialsProvider != credentialsProvider
              && !findCredentialsProvider(contextCredentialsProvider, credentialsProvider)) {
        CredentialsProvider chain = new ChainedCredentialsProvider(contextCredentialsProvider, credentialsProvider);
        clientContext.setCredentialsProvider(chain);
      }
    }
  }

  /**
   * Searches both branches of nested chains recursively, first before second.
   */
  private static boolean findCredentialsProvider(CredentialsProvider contextCredentialsProvider, CredentialsProvider credentialsProvider) {
    if (contextCredentialsProvider == credentialsProvider) {
      return true;
    }
    if (contextCredentialsProvider instanceof ChainedCredentialsProvider) {
      ChainedCredentialsProvider chain = (ChainedCredentialsProvider) contextCredentialsProvider;
      return findCredentialsProvider(chain.getFirst(), credentialsProvider)
              || findCredentialsProvider(chain.getSecond(), credentialsProvider);
    }
    return false;
  }

  @Override
  public void setCredentials(AuthScope authscope, Credentials credentials) {
    this.first.setCredentials(authscope, credentials);
  }

  @Override
  public Credentials getCredentials(AuthScope authscope) {
    Credentials credentials = this.first.getCredentials(authscope);
    if (credentials != null) {
      return credentials;
    } else {
      return this.second.getCredentials(authscope);
    }
  }

  @Override
  public void clear() {
    this.first.clear();
    this.second.clear();
  }

  CredentialsProvider getFirst() {
    return first;
  }

  CredentialsProvider getSecond() {
    return second;
  }

}
