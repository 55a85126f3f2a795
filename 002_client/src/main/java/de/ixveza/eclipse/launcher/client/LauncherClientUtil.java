/*
 * Static helpers for workbench editors and bundle content: one pair finds an editor on the active
 * page by its part name and reads an SWT Browser out of it through its private fields; the other
 * pair copies a bundle's entries, recursing through folders, into a directory on disk.
 */
package de.ixveza.eclipse.launcher.client;

import de.ixveza.eclipse.launcher.core.utils.ResourceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Enumeration;

import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class LauncherClientUtil {

  /**
   * Goes from the editor to its declared field "webBrowser" and from that object to its declared
   * field "browser"; a missing editor or field yields null, and reflection errors are logged
   * before null is returned.
   */
  public static Browser findBrowserByPartName(String partName) {
    IEditorReference editorRef = findEditorByPartName(partName);
    if (editorRef == null) {
      return null;
    }
    // With false, an editor that has not been restored is not created here; the null result then
    // fails inside the try and ends in the logged null return.
    IEditorPart editor = editorRef.getEditor(false);
    try {
      Object webBrowser = getObject(editor, "webBrowser", null);
      if (webBrowser == null) {
        return null;
      }

      return getObject(webBrowser, "browser", Browser.class);
    } catch (Exception e) {
      LauncherClientPlugin.logger().error("Failed to find browser with part name '{1}'", e, partName);
    }

    return null;
  }

  /**
   * Reads a declared field of the target reflectively, cast to the expected type if one is given.
   */
  private static <T> T getObject(Object target, String fieldName, Class<T> expectedType) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {

    // getDeclaredField searches only the exact runtime class, not its superclasses, and throws
    // NoSuchFieldException when the field is absent; the accessible flag is put back after the
    // read.
    Field field = target.getClass().getDeclaredField(fieldName);
    if (field != null) {
      boolean accessible = field.isAccessible();
      field.setAccessible(true);
      Object value = field.get(target);
      field.setAccessible(accessible);
      if (value != null) {
        if (expectedType != null) {
          return expectedType.cast(value);
        } else {
          return (T) value;
        }
      } else {
        return (T) value;
      }
    }

    return null;
  }

  public static IEditorReference findEditorByPartName(String partName) {
    // Only editors on the active page of the active window are searched, and the first match wins;
    // the active window is null off the UI thread, so call this from the UI thread.
    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    for (IEditorReference editorRef : page.getEditorReferences()) {
      if (partName.equals(editorRef.getPartName())) {
        return editorRef;
      }
    }

    return null;
  }

  /**
   * Export bundle resources at the given root path recursively into the target folder.
   * @param bundle
   * @param entry
   * @param targetRoot
   * @throws FileNotFoundException
   * @throws IOException
   */
  public static void exportBundleResources(Bundle bundle, String entry, File targetRoot) throws FileNotFoundException, IOException {
    @SuppressWarnings("unchecked")
    Enumeration<String> entryPaths = bundle.getEntryPaths(entry);
    // getEntryPaths returns null for a plain file entry, which ends the recursion; a folder entry
    // "icons/" yields paths such as "icons/a.png" and "icons/sub/", each handled in turn.
    if (entryPaths != null) {
      while (entryPaths.hasMoreElements()) {
        exportBundleResources(bundle, entryPaths.nextElement(), targetRoot);
      }
    } else {
      exportBundleResource(bundle, entry, targetRoot);
    }
  }

  private static void exportBundleResource(Bundle bundle, String entry, File targetRoot) throws IOException, FileNotFoundException {
    File targetFile = null;
    if (entry.contains("/")) {
      // Splits at the last slash: "icons/sub/b.png" becomes folder "icons/sub" under targetRoot,
      // created together with any parent folders, and file name "b.png".
      int lastPathSep = entry.lastIndexOf("/");
      String targetDirName = entry.substring(0, lastPathSep);
      String fileName = entry.substring(lastPathSep + 1);
      File targetDir = new File(targetRoot, targetDirName);
      targetDir.mkdirs();
      targetFile = new File(targetDir, fileName);
    } else {
      targetFile = new File(targetRoot, entry);
    }
    ResourceUtils.copyResourceToFileSystem(bundle.getEntry(entry), targetFile);
  }
}
