/*
 * Handles /client/importProfileFromFile by importing the setup file named in the "file" parameter
 * into the launcher's active tab. It answers 400 when the parameter is missing, 404 when the path
 * is not a regular file, and 500 when the import throws.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.behavior.PageNavigationManagement;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.logging.Level;

class ImportProfileFromFileRequestHandler implements HTTPListener.RequestHandler {
  
  protected final HTTPListener httpListener;
  
  ImportProfileFromFileRequestHandler(HTTPListener httpListener) {
    this.httpListener = httpListener;
  }

  protected Launcher getLauncher() {
    return httpListener.getLauncher();
  }

  @Override
  public boolean accepts(NanoHTTPD.IHTTPSession session) {
    return "/client/importProfileFromFile".equals(session.getUri());
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception {
    String importFileName = session.getParms().get("file");
    if(StringUtils.isNullOrEmpty(importFileName)){
      return HTTPListener.respondBadRequest("Missing required parameter file");
    }
    File setupFile = new File(importFileName);
    // isFile is false both for missing paths and for directories, so both get 404.
    if(!setupFile.isFile()) return HTTPListener.respondNotFound("Setup file not found");
    try {
      // Any exception from the import, checked or not, is logged with the file name and turned
      // into 500.
      new PageNavigationManagement(getLauncher()).importProfile(setupFile, getLauncher().getModel().getActiveTab());
    } catch(Exception ex) {
      getLauncher().log(Level.SEVERE, "Failed to import setup file ''{0}''", importFileName, ex);
      return HTTPListener.respondInternalError(ex);
    }
    return HTTPListener.respondOk();
  }
}
