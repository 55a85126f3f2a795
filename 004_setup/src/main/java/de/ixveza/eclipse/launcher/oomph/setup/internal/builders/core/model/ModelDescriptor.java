/*
 * Describes an EMF model by its namespace URI, remote model location, local copy URI and generated
 * package class name. Util supplies shared helpers. One maps a model URI to a platform plugin URI
 * under a plugin's models folder. Another loads an .ecore file from a bundle and derives the model
 * base URL, namespace base and version from its EPackage, falling back to caller-supplied defaults
 * for any part it cannot read.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model;

import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.SetupBuildersCorePlugin;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public interface ModelDescriptor {

    String getNsUri();

    URI getModelUri();

    URI getLocalModelUri();

    String getPackageClassName();

    public static class Util {

        /**
         * Only the file name is kept: a model URI ending in "Git.ecore" with plugin id "p" gives
         * "platform:/plugin/p/models/Git.ecore".
         */
        public static URI localModelUri(URI modelUri, String pluginId) {
            String fileName = modelUri.lastSegment();
            if (pluginId == null)
                pluginId = SetupBuildersCorePlugin.INSTANCE.getSymbolicName();
            URI localModelUri = URI.createPlatformPluginURI("/" + pluginId + "/models/" + fileName, true);
            return localModelUri;
        }

        /**
         * values must hold exactly three entries (base URL, namespace base, version). They are
         * read as defaults and overwritten with whatever was resolved, even when an exception
         * escapes. The .ecore file is loaded from the bundle that contains context, and its first
         * EPackage is used.
         */
        protected static void loadDynamicModelCoordinates(Class<?> context, String modelPath, final String[] values) {
            if (values.length != 3)
                throw new IllegalArgumentException();
            if (context == null)
                context = ModelDescriptor.class;
            String modelBaseUrl = values[0];
            String nsBaseUri = values[1];
            String modelVersion = values[2];
            try {
                Bundle bundle = FrameworkUtil.getBundle(context);
                String contextBundleName = bundle.getSymbolicName();
                URI localModelPath = URI.createURI(modelPath);
                // For bundle "b" and modelPath "models/Git.ecore" this gives
                // "platform:/plugin/b/models/Git.ecore".
                URI localModelUri = URI.createPlatformPluginURI(contextBundleName, true)
                        .appendSegments(localModelPath.segments());
                Resource packageResource = ResourceUtil.createResourceSet().getResource(localModelUri, true);
                EPackage ePackage = (EPackage) EcoreUtil
                        .getObjectByType(packageResource.getContents(),
                                EcorePackage.Literals.EPACKAGE);
                // Each getter logs and returns its default when it cannot derive a value, so a
                // partly unusable package still yields a full set.
                nsBaseUri = getNsBaseUri(ePackage, nsBaseUri);
                modelVersion = getModelVersion(ePackage, modelVersion);
                modelBaseUrl = getSchemaLocationBaseUrl(ePackage, modelBaseUrl);
            } finally {
                // in case of any failure the values not yet resolved keep their defaults
                values[0] = modelBaseUrl;
                values[1] = nsBaseUri;
                values[2] = modelVersion;
            }
        }

        protected static String getSchemaLocationBaseUrl(EPackage ePackage, String defaultValue) {
            EAnnotation ecoreAnnotation = ePackage.getEAnnotation(EcorePackage.eNS_URI);
            if (ecoreAnnotation != null) {
                String schemaLocation = ecoreAnnotation.getDetails().get("schemaLocation");
                if (schemaLocation != null) {
                    URI schemaLocationUri = URI.createURI(schemaLocation);
                    return schemaLocationUri.trimSegments(1)
                            .appendSegment("").toString();
                }
            }
            LogHelper.create(ModelDescriptor.class).log().error("Dynamic initialization of model descriptors failed to find a schema location for {0}. Falling back to default base url {1}",
                    ePackage.getNsURI(), defaultValue);
            return defaultValue;
        }

        protected static String getNsBaseUri(EPackage ePackage, String defaultValue) {
            URI nsURI = URI.createURI(ePackage.getNsURI());
            if (validateNsUri(ePackage, nsURI)) {
                return nsURI.trimSegments(2)
                        .appendSegment("").toString();
            }
            LogHelper.create(ModelDescriptor.class).log().error("Dynamic initialization of model descriptors failed to parse namespace URI {0}. Falling back to default base nsURI {1}",
                    ePackage.getNsURI(), defaultValue);
            return defaultValue;
        }

        private static boolean validateNsUri(EPackage ePackage, URI nsURI) {
            // Requires at least three segments, a last segment matching the version pattern such
            // as "1.0", and a second-to-last segment equal to the package name ignoring case.
            if (nsURI.segmentCount() < 3
                    || !nsURI.lastSegment().matches(".*\\d+\\.\\d+\\.*")
                    || !nsURI.segment(nsURI.segmentCount() - 2)
                            .equalsIgnoreCase(ePackage.getName()))
                return false;
            return true;
        }

        protected static String getModelVersion(EPackage ePackage, String defaultValue) {
            URI nsURI = URI.createURI(ePackage.getNsURI());
            if (validateNsUri(ePackage, nsURI)) {
                return nsURI.lastSegment();
            }
            LogHelper.create(ModelDescriptor.class).log().error("Dynamic initialization of model descriptors failed to parse namespace URI {0}. Falling back to default model version {1}",
                    ePackage.getNsURI(), defaultValue);
            return defaultValue;
        }

    }

}
