/*
 * Handles /client/exportProfile for any HTTP method by exporting one profile's latest setup file
 * to a path given in the request. The required parameters are "profile" and "file", and each
 * failure is mapped to its own HTTP status.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

public class ExportProfileRequestHandler implements HTTPListener.RequestHandler {
  
  protected final HTTPListener httpListener;
  
  ExportProfileRequestHandler(HTTPListener httpListener) {
    this.httpListener = httpListener;
  }

  protected Launcher getLauncher() {
    return httpListener.getLauncher();
  }

  @Override
  public boolean accepts(NanoHTTPD.IHTTPSession session) {
    return "/client/exportProfile".equals(session.getUri());
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception {
    String profileId = session.getParms().get("profile");
    String exportFileName = session.getParms().get("file");
    if(StringUtils.isNullOrEmpty(profileId)){
      return HTTPListener.respondBadRequest("Missing required parameter profile");
    }
    if(StringUtils.isNullOrEmpty(exportFileName)){
      return HTTPListener.respondBadRequest("Missing required parameter file");
    }
    
    Profile profile = getLauncher().getProfile(profileId, false);
    if(profile == null) {
      // An unknown profile is logged with a FileNotFoundException and answered with 404.
      getLauncher().log(Level.WARNING, "Trying to export unknown profile ''{0}''", profileId, new FileNotFoundException());
      return HTTPListener.respondNotFound("Profile "+profileId+" not found");
    }
    // Make sure profile information is up-to-date
    File setupFile = getLauncher().getProfileManagement().getLatestSetupFileForProfile(profile);
    // The profile is synchronized with the setup file before the file's existence is checked. A
    // missing setup file then gives 404.
    profile.synchronizeContentWithSetupFile(setupFile);
    if(setupFile==null || !setupFile.exists()) return HTTPListener.respondNotFound("No setup file available for profile "+profileId);
    
    File exportFile = new File(exportFileName);
    // Missing parent directories of the export path are created. If creation fails, the response
    // is 403, and no export is attempted.
    if(exportFile.getParentFile()!=null && !exportFile.getParentFile().exists()){
      boolean success = exportFile.getParentFile().mkdirs();
      if(!success){
        IOException logException = new IOException();
        getLauncher().log(Level.SEVERE, "Failed to create export path {0}", exportFile.getAbsolutePath(), logException);
        return HTTPListener.respondError(NanoHTTPD.Response.Status.FORBIDDEN, "Failed to create export path "+exportFile.getAbsolutePath(), logException);
      }
    }
    try {
      getLauncher().getProfileManagement().exportProfile(profile, setupFile, exportFile);
    } catch(IOException ex) {
      // The placeholders {0}, {1} and {2} are filled with the display name, the id and the
      // absolute target path.
      getLauncher().log(Level.SEVERE, "Failed to export profile ''{0}'' [{1}] to {2}", profile.getDisplayname(), profileId, exportFile.getAbsolutePath(), ex);
      return HTTPListener.respondInternalError(ex);
    }
    return HTTPListener.respondOk();
  }
}
