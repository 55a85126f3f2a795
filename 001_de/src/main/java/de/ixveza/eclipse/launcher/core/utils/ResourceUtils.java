/*
 * Copies classpath resources, found relative to LauncherMain, into files, either at a given
 * location or under a given name in the system temp directory. It also checks a file's SHA-256
 * digest against an expected hex string. When a resource is missing and LauncherMain was loaded
 * from a directory, the lookup falls back to a deploy jar in a sibling project directory; a
 * resource found nowhere raises FileNotFoundException.
 */
package de.ixveza.eclipse.launcher.core.utils;

import de.ixveza.eclipse.launcher.LauncherMain;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

public abstract class ResourceUtils {
	private ResourceUtils() {
	}

	public static File copyResourceToFileSystem(final URL resource, String copiedFileName) throws IOException, FileNotFoundException {
		// The same copiedFileName always maps to the same path under java.io.tmpdir, so repeated
		// calls target the same file.
		File tempDir = new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
		File file = new File(tempDir, copiedFileName);
		copyResourceToFileSystem(resource, file);
		return file;
	}

	public static void copyResourceToFileSystem(String resourcePath, File file) throws IOException, FileNotFoundException {
		copyResourceToFileSystem(resource(resourcePath), file);
	}

	public static void copyResourceToFileSystem(final URL resource, File file) throws IOException, FileNotFoundException {
		InputStream stream = resource.openStream();
		// The resource stream is closed even when the copy fails.
		try {
			IOUtils.get().fileCopy(stream, file);
		} finally {
			stream.close();
		}
	}

	public static File copyResourceToFileSystem(String resourcePath, String copiedFileName) throws IOException, FileNotFoundException {
		return copyResourceToFileSystem(resource(resourcePath), copiedFileName);
	}

	private static URL resource(String resourcePath) throws FileNotFoundException {
		// A relative path resolves against LauncherMain's package, and a path starting with '/'
		// resolves from the classpath root.
		URL resource = LauncherMain.class.getResource(resourcePath);
		if (resource == null) {
			// If we are in dev, check if we might want to load from de.ixveza.eclipse.launcher.ui/build/deploy
			URL devClassResource = LauncherMain.class.getResource(LauncherMain.class.getSimpleName() + ".class"); //$NON-NLS-1$
			// The fallback runs only when LauncherMain came from a file: URL, that is, from a
			// class directory and not a jar.
			if (devClassResource != null && "file".equals(devClassResource.getProtocol())) { //$NON-NLS-1$
				try {
					File devPath = new File(devClassResource.toURI());
					// Walks up to the directory named de.ixveza.eclipse.launcher.core and looks for
					// the deploy jar in the sibling ui directory.
					while (devPath != null && !devPath.getName().equals("de.ixveza.eclipse.launcher.core")) { //$NON-NLS-1$
						devPath = devPath.getParentFile();
					}
					// When no ancestor has that name, devPath ends up null and the method falls
					// through to FileNotFoundException.
					if (devPath != null) {
						File devJar = new File(devPath.getParentFile(), "de.ixveza.eclipse.launcher.ui/build/deploy/ixveza-eclipse-launcher.jar"); //$NON-NLS-1$
						if (devJar.isFile()) {
							String jarEntryPath = resourcePath;
							// Builds the same absolute entry getResource would use: "img/x.png"
							// becomes "/de/ixveza/eclipse/launcher/img/x.png".
							if (!jarEntryPath.startsWith("/")) { //$NON-NLS-1$
								String baseEntryPath = LauncherMain.class.getName();
								baseEntryPath = baseEntryPath.substring(0, baseEntryPath.lastIndexOf(".")); //$NON-NLS-1$
								baseEntryPath = baseEntryPath.replace(".", "/"); //$NON-NLS-1$ //$NON-NLS-2$
								baseEntryPath = "/" + baseEntryPath; //$NON-NLS-1$
								jarEntryPath = baseEntryPath + "/" + jarEntryPath; //$NON-NLS-1$
							}
							// This gives a URL of the form
							// "jar:file:/.../ixveza-eclipse-launcher.jar!/de/ixveza/...".
							URL jarUrl = new URL("jar:" + devJar.toURI().toURL() + "!" + jarEntryPath); //$NON-NLS-1$ //$NON-NLS-2$
							// The stream is opened only to prove that the entry exists; a missing
							// entry throws here, and the catch turns that into
							// FileNotFoundException.
							InputStream in = jarUrl.openStream();
							try {
								return jarUrl;
							} finally {
								in.close();
							}
						}
					}
				} catch (Exception exception) {
					// The original failure is kept as the cause.
					FileNotFoundException fnfe = new FileNotFoundException(resourcePath);
					fnfe.initCause(exception);
					throw fnfe;
				}
			}
			// Reached when the class is not loaded from a file: URL, no matching directory exists,
			// or the deploy jar is absent.
			throw new FileNotFoundException(resourcePath);
		}
		return resource;
	}

	public static boolean verifySHA256Checksum(File file, String expectedChecksum) throws NoSuchAlgorithmException {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
		try (FileInputStream stream = new FileInputStream(file)) {
			byte data[] = new byte[1024];
			int read = 0;
			// The file is digested in 1024-byte chunks, so it is never loaded whole.
			while ((read = stream.read(data)) != -1) {
				sha256.update(data, 0, read);
			}

			byte[] hashBytes = sha256.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hashBytes.length; i++) {
				// Adding 0x100 and dropping the first digit gives two lowercase hex digits with a
				// leading zero, e.g. 0x0a becomes "10a" and then "0a".
				sb.append(Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			String fileHash = sb.toString();
			// The comparison is case-sensitive, so the expected checksum must be lowercase hex; a
			// null expected value gives false.
			return fileHash.equals(expectedChecksum);
		} catch (IOException e) {
			// I/O errors, including a missing file, are logged at FINE and give false, while
			// NoSuchAlgorithmException still propagates.
			LogManager.get().log(Level.FINE, "Faile to verify SHA256 checksum of {0}", file != null ? file.getAbsolutePath() : "<NO-FILE>"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}
}
