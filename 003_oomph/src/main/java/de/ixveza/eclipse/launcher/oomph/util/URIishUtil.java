/*
 * Removes credentials from repository URI strings and, where possible, normalizes them. JGit's
 * URIish is used when it can be loaded, as recorded once in HAS_URIISH_SUPPORT; otherwise a regex
 * fallback is used. Whether the user name is kept depends on the usage id. The password is always
 * cleared on the URIish path, and on the regex path whenever the user name is dropped. The
 * instance wrappers convert URI and URL values through their string form and return the original
 * object when nothing changed.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.oomph.util.StringUtil;

public class URIishUtil
{

  /**
   * Holds every direct use of the URIish type; the outer static methods call into it only when
   * HAS_URIISH_SUPPORT is true.
   */
  public static final class URIIshSupport
  {
    private URIIshSupport()
    {
      throw new UnsupportedOperationException();
    }

    @SuppressWarnings("boxing")
    public static URIish parseURIish(String uriIsh)
    {
      // Null or empty input, and input that fails to parse, both yield null, so the callers below
      // fall back to the original string.
      if(uriIsh == null || uriIsh.length() == 0)
      {
        return null;
      }
      try
      {
        return new URIish(uriIsh);
      }
      catch(Exception ex)
      {
        // Invalid URIish : log an debug message but ignore it.
        LogHelper.create(URIIshSupport.class).log().debug("Failed to parse URIish ''{0}''", uriIsh, ex);
        return null;
      }
    }

    public static String removeCredentials(String usage, String uriIsh)
    {
      URIish uri = parseURIish(uriIsh);
      if(uri != null)
      {
        uri = removeCredentials(usage, uri);
        return uri.toString();
      }
      else
      {
        return uriIsh;
      }
    }

    public static URIish removeCredentials(String usage, URIish uri)
    {
      if(uri == null)
      {
        return null;
      }
      URIish strippedUri = uri;
      if(shouldRemoveUserName(usage, uri))
      {
        strippedUri = uri.setUser(null);
      }
      // The password is cleared whatever the usage; setUser and setPass return the URIish that is
      // carried forward.
      strippedUri = strippedUri.setPass(null);
      return strippedUri;
    }

    public static boolean shouldRemoveUserName(String usage, URIish uriIsh)
    {
      // A URIish with no user passes null here, and null matches none of the kept names.
      String user = uriIsh.getUser();
      return URIishUtil.shouldRemoveUserName(usage, user);
    }

    public static String fixURIish(String usage, String uriIsh)
    {
      URIish parsedURIish = parseURIish(uriIsh);
      if(parsedURIish == null)
      {
        return uriIsh;
      }

      // On an input that fails to parse, the unchanged string was already returned above, so no
      // normalization or stripping is applied to it.
      String path = parsedURIish.getPath();
      if(path != null)
      {
        // Assume local or samba network repository if parsed URIish does not
        // contains a path => parsed URIish is not valid
        if(path.equals(uriIsh))
        {
          // Build a URIish with an header
          String qualifiedUri = "file://" + (uriIsh.startsWith("/") ? "" : "/") + uriIsh;
          URIish parsedQualifiedURI = parseURIish(qualifiedUri);
          if(parsedQualifiedURI != null && path.equals(parsedQualifiedURI.getPath()))
          {
            parsedURIish = parsedQualifiedURI;
          }
        }
        // Uses the path from the first parse but applies it to the possibly replaced URIish,
        // turning backslashes into forward slashes.
        if(path.contains("\\"))
        {
          // Fix Windows path formatted URIs
          path = path.replace("\\", "/");
          parsedURIish = parsedURIish.setPath(path);
        }
      }

      // Stripping runs last, so the normalized form is the one returned without credentials.
      URIish strippedURIish = removeCredentials(usage, parsedURIish);

      return strippedURIish.toString();
    }

  }

  private static final String SCHEME_PATTERN = "^(?:[a-zA-Z0-9+.\\-]+:)+//";

  /**
   * The greedy first group runs up to the last "@" that is followed by a host ending in ":" or
   * "/"; the second pattern splits user and password at the first colon.
   */
  private static final String URL_LOGIN_PATTERN = "^(.+)@(.+?)[:/]";
  private static final String USER_PASS_PATTERN = "^([^:]+)(?:\\:(.+))?$";

  /** true when JGit is available at runtime */
  public static final boolean HAS_URIISH_SUPPORT;

  static
  {
    //Check if JGit and its URIish are available at runtime
    boolean hasUriIshSupport = false;
    try
    {
      // A class that cannot be found throws ClassNotFoundException, which is caught below and
      // leaves the flag false.
      Class<?> uriIsh = URIishUtil.class.getClassLoader().loadClass("org.eclipse.jgit.transport.URIish");
      hasUriIshSupport = uriIsh != null;
    }
    catch(Exception ex)
    {
      // URIish support class not available - log debug message
      LogHelper.create(URIishUtil.class).log().debug("JGit URIish support not available - using basic URIish support",
          ex);
    }
    HAS_URIISH_SUPPORT = hasUriIshSupport;
  }

  public static String removeCredentials(String usage, String uriIsh)
  {
    if(HAS_URIISH_SUPPORT)
    {
      return URIIshSupport.removeCredentials(usage, uriIsh);
    }
    if(StringUtil.isEmpty(uriIsh))
    {
      return uriIsh;
    }

    String strippedURIish = uriIsh;
    // Remove user+password in URI
    Matcher credentialsMatcher = Pattern.compile(URL_LOGIN_PATTERN).matcher(uriIsh);
    if(credentialsMatcher.find())
    {
      String credentials = credentialsMatcher.group(1);
      // Detect a scheme:://? eg: https:// ssh:// git+ssh:// svn+ssh etc...
      String scheme = "";
      Matcher schemeMatcher = Pattern.compile(SCHEME_PATTERN).matcher(credentials);
      if(schemeMatcher.find())
      {
        scheme = schemeMatcher.group();
        credentials = credentials.substring(scheme.length());
      }
      String user = credentials;
      String pass = null;
      Matcher userPassMatcher = Pattern.compile(USER_PASS_PATTERN).matcher(credentials);
      if(userPassMatcher.matches())
      {
        user = userPassMatcher.group(1);
        // The optional password group does not take part when there is no colon, so pass stays
        // null and only the user name can be removed.
        pass = userPassMatcher.groupCount() == 2 ? userPassMatcher.group(2) : null;
      }

      if(shouldRemoveUserName(usage, user))
      {
        strippedURIish = scheme + uriIsh.substring(scheme.length() + credentials.length() + 1);
      }
      else if(pass != null)
      {
        String schemeAndUser = uriIsh.substring(0, scheme.length() + user.length());
        strippedURIish = schemeAndUser + uriIsh.substring(scheme.length() + credentials.length());
      }
    }
    return strippedURIish;
  }

  /**
   * Usage ids other than the two checked, including null, always drop the user name.
   */
  public static boolean shouldRemoveUserName(String usage, String user)
  {
    if("org.eclipse.egit.core.GitProvider".equals(usage))
    {
      return shouldRemoveGitUserName(user);
    }
    else if("com.vectrace.MercurialEclipse.team.MercurialTeamProvider".equals(usage))
    {
      return shouldRemoveMercurialUserName(user);
    }
    else
    {
      // Always remove credentials in URIish by default for other usage
      return true;
    }
  }

  private static boolean shouldRemoveMercurialUserName(String user)
  {
    if("hg".equals(user))
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  private static boolean shouldRemoveGitUserName(String user)
  {
    if("gitlab".equals(user) || "git".equals(user))
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public static String fixURIish(String usage, String uriIsh)
  {
    // Without JGit only credentials are removed; no file scheme is added and no backslashes are
    // converted.
    if(HAS_URIISH_SUPPORT)
    {
      return URIIshSupport.fixURIish(usage, uriIsh);
    }
    else
    {
      return removeCredentials(usage, uriIsh);
    }
  }

  /**
   * The string comparison avoids rebuilding an unchanged URI; a changed string is parsed with
   * escaping enabled.
   */
  public URI removeCredentials(String usage, URI uri)
  {
    String uriStr = uri.toString();
    String fixed = removeCredentials(usage, uriStr);
    if(uriStr.equals(fixed))
    {
      return uri;
    }
    else
    {
      return URI.createURI(fixed, true);
    }
  }

  public java.net.URI removeCredentials(String usage, java.net.URI uri) throws URISyntaxException
  {
    String uriStr = uri.toString();
    String fixed = removeCredentials(usage, uriStr);
    if(uriStr.equals(fixed))
    {
      return uri;
    }
    else
    {
      return new java.net.URI(fixed);
    }
  }

  public URL removeCredentials(String usage, URL url) throws MalformedURLException
  {
    String urlStr = url.toString();
    String fixed = removeCredentials(usage, urlStr);
    if(urlStr.equals(fixed))
    {
      return url;
    }
    else
    {
      return new URL(fixed);
    }
  }

  /**
   * Same pattern as removeCredentials, but through fixURIish, so a changed result may also have
   * been normalized.
   */
  public URI fixURI(String usage, URI uri)
  {
    String uriStr = uri.toString();
    String fixed = fixURIish(usage, uriStr);
    if(uriStr.equals(fixed))
    {
      return uri;
    }
    else
    {
      return URI.createURI(fixed, true);
    }
  }

  public java.net.URI fixURI(String usage, java.net.URI uri) throws URISyntaxException
  {
    String uriStr = uri.toString();
    String fixed = fixURIish(usage, uriStr);
    if(uriStr.equals(fixed))
    {
      return uri;
    }
    else
    {
      return new java.net.URI(fixed);
    }
  }

  public URL fixURL(String usage, URL url) throws MalformedURLException
  {
    String uriStr = url.toString();
    String fixed = fixURIish(usage, uriStr);
    if(uriStr.equals(fixed))
    {
      return url;
    }
    else
    {
      return new URL(fixed);
    }
  }

}
