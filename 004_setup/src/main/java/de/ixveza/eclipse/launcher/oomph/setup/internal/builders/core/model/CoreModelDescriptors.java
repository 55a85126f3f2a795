/*
 * Describes the Oomph Git and Mylyn setup models: from a simple name, each constant derives a
 * namespace URI, a remote .ecore URI, a platform plugin URI for a local copy, and a generated
 * package class name. The base URL, namespace base and version come from the nested Util. Its
 * static initializer tries to read them from a bundled Git.ecore and, on failure, logs and keeps
 * built-in defaults, so every constant sees the same resolved coordinates.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model;

import de.ixveza.eclipse.launcher.oomph.util.LogHelper;

import org.eclipse.emf.common.util.URI;

public enum CoreModelDescriptors implements ModelDescriptor {

    GIT("Git"),

    MYLYN("Mylyn");

    private final String nsUri;

    private final URI modelUri;

    private final URI localModelUri;

    private final String packageClassName;

    private CoreModelDescriptors(String simpleName) {
        this(Util.oomphNsUri(simpleName),
                Util.oomphModelUri(simpleName),
                Util.oomphPackageClassName(simpleName));
    }

    private CoreModelDescriptors(String uri, URI modelUri, String packageClassName) {
        this.nsUri = uri;
        this.modelUri = modelUri;
        this.packageClassName = packageClassName;
        // Derived from modelUri, so it must be assigned after it; only modelUri's last segment,
        // such as "Git.ecore", is reused.
        this.localModelUri = Util.oomphLocalModelUri(this.modelUri);
    }

    @Override
    public String getNsUri() {
        return this.nsUri;
    }

    @Override
    public URI getModelUri() {
        return this.modelUri;
    }

    @Override
    public URI getLocalModelUri() {
        return this.localModelUri;
    }

    @Override
    public String getPackageClassName() {
        return this.packageClassName;
    }

    public static class Util extends ModelDescriptor.Util {

        private static final String DEFAULT_OOMPH_MODEL_BASE_URL = "http://git.eclipse.org/c/oomph/org.eclipse.oomph.git/plain/setups/models/";

        private static final String DEFAULT_OOMPH_NS_BASE_URI = "http://www.eclipse.org/oomph/setup/";

        private static final String DEFAULT_OOMPH_MODEL_VERSION = "1.0";

        private static final String OOMPH_SETUP_PACKAGE_PREFIX = "org.eclipse.oomph.setup.";

        private static final String OOMPH_MODEL_BASE_URL;

        private static final String OOMPH_NS_BASE_URI;

        private static final String OOMPH_MODEL_VERSION;

        static {
            // Passed as an in/out array in the fixed order base URL, namespace base, version, the
            // order the three assignments below read back.
            String[] values = new String[] {
                    DEFAULT_OOMPH_MODEL_BASE_URL,
                    DEFAULT_OOMPH_NS_BASE_URI,
                    DEFAULT_OOMPH_MODEL_VERSION };
            try {
                // A null context makes the loader use the bundle of ModelDescriptor.class. Because
                // the loader writes values back in a finally block, entries resolved before a
                // failure keep their new value and the rest keep the defaults.
                loadDynamicModelCoordinates(null, "models/Git.ecore", values);
            } catch (Exception ex) {
                LogHelper.create(ModelDescriptor.class).log().error("Dynamic initialization of model descriptors failed. Falling back to default values", new Object[] { ex });
            }
            OOMPH_MODEL_BASE_URL = values[0];
            OOMPH_NS_BASE_URI = values[1];
            OOMPH_MODEL_VERSION = values[2];
        }

        /**
         * The name is lowercased and the version appended, so "Mylyn" ends in "/mylyn/1.0".
         */
        public static String oomphNsUri(String simpleName) {
            return OOMPH_NS_BASE_URI + simpleName.toLowerCase() + "/" + OOMPH_MODEL_VERSION;
        }

        public static URI oomphModelUri(String simpleName) {
            return URI.createURI(OOMPH_MODEL_BASE_URL + simpleName + ".ecore", true);
        }

        public static String oomphPackageClassName(String simpleName) {
            return OOMPH_SETUP_PACKAGE_PREFIX
                    + simpleName.toLowerCase()
                    + "." + simpleName
                    + "Package";
        }

        /**
         * A null plugin id makes localModelUri use the symbolic name of the setup builders core
         * plugin.
         */
        public static URI oomphLocalModelUri(URI modelUri) {
            return localModelUri(modelUri, null);
        }

    }

}
