/*
 * Keeps the network preferences of an Eclipse installation as string properties and aligns their
 * proxy entries with what a ProxySelector reports. The properties object and the changed flag are
 * shared by all methods. update and merge OR the results of set and setProxyData into changed,
 * while load resets both, and getOrSet never touches the flag. update fills missing defaults,
 * queries the selector for the HTTP and HTTPS test URIs, and writes proxiesEnabled plus host, port
 * and hasAuth per protocol under proxyData/<type>/. resolveNetPreferencesFile maps an installation
 * path to the preferences file, and save writes the properties back to it.
 */
package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.proxy.ProxySearch;
import de.ixveza.eclipse.launcher.model.ProxyCredentials;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EclipseProxyConfiguration {

    private Properties properties = new Properties();

    /**
     * Once true it stays true: update and merge only OR results into it, and only load and
     * setChanged can clear it.
     */
    private boolean changed = false;

    public boolean update(ApplicationInterface application, ProxySelector proxySelector) {
        // Defaults are stored only when absent and do not count as a change.
        initDefaults();

        // Without an explicit selector, the communication layer prepares its proxy setup first and
        // the JVM default selector is used; if that is also null, proxies are disabled.
        if (proxySelector == null) {
            application.getCommunication().prepareProxy();
            proxySelector = ProxySelector.getDefault();
        }

        if (proxySelector == null) {
            changed |= set("proxiesEnabled", false);
        } else {
            List<Proxy> httpProxies = proxySelector.select(ProxySearch.HTTP_TEST_URI);
            List<Proxy> httpsProxies = proxySelector.select(ProxySearch.HTTPS_TEST_URI);

            // Proxies count as enabled once either list holds anything other than a single DIRECT
            // entry; when they are disabled, existing proxyData entries are left as they are.
            if (isDirectConnection(httpProxies) && isDirectConnection(httpsProxies)) {
                changed |= set("proxiesEnabled", false);
            } else {
                changed |= set("proxiesEnabled", true);

                Proxy proxy = getProxy(httpProxies, Proxy.Type.HTTP);
                changed |= setProxyData(application, "HTTP", proxy);

                // The HTTPS slot takes the first HTTP-type proxy from the list returned for the
                // HTTPS test URI.
                proxy = getProxy(httpsProxies, Proxy.Type.HTTP);
                changed |= setProxyData(application, "HTTPS", proxy);

                // SOCKS prefers the HTTP list and falls back to the HTTPS list; if neither has
                // one, setProxyData removes the SOCKS entries.
                proxy = getProxy(httpProxies, Proxy.Type.SOCKS);
                if (proxy == null) {
                    proxy = getProxy(httpsProxies, Proxy.Type.SOCKS);
                }
                changed |= setProxyData(application, "SOCKS", proxy);
            }
        }
        return changed;
    }

    private void initDefaults() {
        getOrSet("eclipse.preferences.version", 1);
        getOrSet("org.eclipse.core.net.hasMigrated", true);
        getOrSet("systemProxiesEnabled", true);
    }

    /**
     * Writes host, port and hasAuth for a non-direct proxy, or removes all three keys for null or
     * DIRECT; returns true if any key was added, changed or removed.
     */
    public boolean setProxyData(ApplicationInterface application, String proxyDataType, Proxy proxy) {
        boolean changed = false;
        String prefix = "proxyData/" + proxyDataType + "/";

        if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
            String host = ProxySearch.getProxyHost(proxy);
            int port = ProxySearch.getProxyPort(proxy);
            boolean hasAuth = hasAuth(application, host, port);
            // keep a previously stored auth flag as long as the proxy itself is unchanged
            if (!hasAuth) {
                String oldAuth = get(prefix + "hasAuth");
                if (Boolean.parseBoolean(oldAuth) && isSameProxy(prefix, host, port)) {
                    hasAuth = true;
                }
            }
            changed |= set(prefix + "host", host);
            changed |= set(prefix + "port", port);
            changed |= set(prefix + "hasAuth", hasAuth);
        } else {
            changed |= unset(prefix + "hasAuth");
            changed |= unset(prefix + "host");
            changed |= unset(prefix + "port");
        }
        return changed;
    }

    /**
     * Compares host[:port] identifiers, leaving out a port of -1 on both sides; e.g. host proxy
     * with port 8080 gives proxy:8080 and matches stored host proxy and port 8080, while a stored
     * port of -1 gives just proxy.
     */
    private boolean isSameProxy(String proxyKey, String host, int port) {
        String oldHost = get(proxyKey + "host");
        String oldPort = get(proxyKey + "port");
        String identifier = host;
        if (port != -1) {
            identifier += ":" + port;
        }
        String oldIdentifier = oldHost;
        if ((oldPort != null) && !"-1".equals(oldPort)) {
            oldIdentifier += ":" + oldPort;
        }
        return oldIdentifier.equals(identifier);
    }

    /**
     * A proxy has authentication when a stored credential's proxy string starts with host:port&
     * and has both a username and a password; e.g. proxy.local:3128 matches an entry beginning
     * proxy.local:3128&. A null credential list means no authentication.
     */
    private static boolean hasAuth(ApplicationInterface application, String host, int port) {
        List<ProxyCredentials> proxyCredentials = application.getModel().getProxyCredentials();
        if (proxyCredentials != null) {
            String identityPrefix = host + ":" + port + "&";
            for (ProxyCredentials credentials : proxyCredentials) {
                if (credentials.getProxy().startsWith(identityPrefix)
                        && (credentials.getUsername() != null) && (credentials.getPassword() != null)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isDirectConnection(List<Proxy> proxies) {
        // An empty list and a lone DIRECT entry both mean no proxy; a DIRECT entry alongside other
        // proxies does not.
        return proxies.isEmpty() || ((proxies.size() == 1) && (proxies.get(0).type() == Proxy.Type.DIRECT));
    }

    /**
     * Returns the first proxy of the given type in list order, or null if there is none.
     */
    private static Proxy getProxy(List<Proxy> proxies, Proxy.Type type) {
        for (Proxy proxy : proxies) {
            if (proxy.type() == type) {
                return proxy;
            }
        }
        return null;
    }

    public boolean unset(String key) {
        // True only if the key existed.
        return properties.remove(key) != null;
    }

    public String get(String key) {
        return properties.getProperty(key);
    }

    public boolean set(String key, Object value) {
        String valueString = stringValueOf(value);
        Object currentValue = properties.setProperty(key, valueString);
        // Reports a change when a key gains a value or its previous value differs; e.g. setting
        // port 8080 when "8080" is already stored returns false.
        return ((currentValue == null) && (valueString != null)) || ((currentValue != null) && (!currentValue.equals(valueString)));
    }

    private static String stringValueOf(Object value) {
        return (value == null) ? null : String.valueOf(value);
    }

    /**
     * Stores the default only when the key is missing and returns the effective value; the changed
     * flag is not touched.
     */
    public String getOrSet(String key, Object value) {
        String currentValue = properties.getProperty(key);
        if (currentValue == null) {
            String valueString = stringValueOf(value);
            properties.setProperty(key, valueString);
            currentValue = valueString;
        }
        return currentValue;
    }

    public void load(File netPropertiesFile) throws FileNotFoundException, IOException {
        // Replaces the in-memory properties entirely and clears the changed flag before reading.
        this.properties = new Properties();
        this.changed = false;
        doLoad(this.properties, netPropertiesFile);
    }

    private static void doLoad(Properties properties, File netPropertiesFile) throws FileNotFoundException, IOException {
        try (Reader reader = new FileReader(netPropertiesFile)) {
            properties.load(reader);
        }
    }

    public void merge(File netPropertiesFile) throws IOException, FileNotFoundException {
        if (changed) {
            // settings already changed, overwrite all settings completely
            doLoad(properties, netPropertiesFile);
        } else {
            // add parameters one by one only if changed
            final Properties mergeProperties = new Properties();
            doLoad(mergeProperties, netPropertiesFile);
            // Because changed is false here, each set decides whether the file brings a new or
            // different value, so changed turns true only if one does.
            for (Map.Entry<Object, Object> entry : mergeProperties.entrySet()) {
                changed |= set(stringValueOf(entry.getKey()), stringValueOf(entry.getValue()));
            }
        }
    }

    public void save(File netPropertiesFile) throws IOException {
        // Missing parent directories such as configuration/.settings are created before writing.
        netPropertiesFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(netPropertiesFile)) {
            properties.store(writer, null);
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Accepts the prefs file itself, an installation directory, or a file inside that directory,
     * and returns configuration/.settings/org.eclipse.core.net.prefs below the directory. E.g. the
     * existing file /opt/eclipse/eclipse.exe resolves through its parent to
     * /opt/eclipse/configuration/.settings/org.eclipse.core.net.prefs, while the existing
     * directory /opt/eclipse is used directly.
     */
    public static File resolveNetPreferencesFile(final File eclipseLocation) throws FileNotFoundException {
        File _eclipseLocation = eclipseLocation;
        // The path is returned unchanged only when its name is already org.eclipse.core.net.prefs
        // and it is not an existing directory.
        if (_eclipseLocation.exists() && !_eclipseLocation.isFile() || !"org.eclipse.core.net.prefs".equals(_eclipseLocation.getName())) {
            if (_eclipseLocation.isFile() || !_eclipseLocation.exists()) {
                File eclipseDir = _eclipseLocation.getParentFile();
                // A parent that is missing or not a directory raises FileNotFoundException with
                // the expected prefs path. That path is built on the parent for an existing file
                // and on the given path otherwise.
                if ((eclipseDir == null) || !eclipseDir.isDirectory()) {
                    final File errorBaseLocation;
                    if (_eclipseLocation.isFile() && (eclipseDir != null)) {
                        errorBaseLocation = eclipseDir;
                    } else {
                        errorBaseLocation = _eclipseLocation;
                    }
                    throw new FileNotFoundException(new File(errorBaseLocation, "configuration/.settings/org.eclipse.core.net.prefs").getAbsolutePath());
                }
                _eclipseLocation = eclipseDir;
            }
            return new File(_eclipseLocation, "configuration/.settings/org.eclipse.core.net.prefs");
        }
        return _eclipseLocation;
    }

}
