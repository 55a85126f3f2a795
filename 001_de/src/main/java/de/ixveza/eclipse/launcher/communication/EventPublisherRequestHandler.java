/*
 * Accepts POST requests to /events carrying newline-separated event lines and publishes each one
 * on the launcher's event bus. The "scope" parameter names the Participant that is set as the
 * source of every event in the request.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.EventBus;
import de.ixveza.eclipse.launcher.events.LauncherEvent;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

public class EventPublisherRequestHandler implements HTTPListener.RequestHandler {
  
  protected final HTTPListener httpListener;
  
  EventPublisherRequestHandler(HTTPListener httpListener) {
    this.httpListener = httpListener;
  }

  @Override
  public boolean accepts(NanoHTTPD.IHTTPSession session) {
    return "/events".equals(session.getUri()) && session.getMethod()==NanoHTTPD.Method.POST;
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws IOException {
    Map<String, String> parms;
    try {
      // The form data is parsed first, and a parse failure is answered with an error response.
      parms = HTTPListener.parsePostData(session);
    } catch (NanoHTTPD.ResponseException e) {
      return HTTPListener.respondError(e);
    }
    LauncherEvent.Participant scope;
    try{
      String scopeName = parms.get("scope");
      // A missing scope makes trim throw, and an unknown name makes valueOf throw; both are
      // answered with 400.
      scope = LauncherEvent.Participant.valueOf(scopeName.trim());
    } catch(Exception ex){
      return HTTPListener.respondBadRequest(ex);
    }
    
    Launcher launcher = httpListener.getLauncher();
    EventBus eventBus = launcher.getEventBus();
    String postData = parms.get("postData");
    if(postData!=null){
      // Runs of CR and LF split the lines, so "a\r\nb" gives "a" and "b". A leading line break
      // yields an empty first element, which is handled like any other line.
      String[] eventLines = postData.split("(\\r|\\n)+");
      for (int i = 0; i < eventLines.length; i++) {
        String eventLine = eventLines[i];
        try {
          LauncherEvent event = LauncherEvent.event(eventLine);
          event.setSource(scope);
          eventBus.notify(event);
        } catch (Exception ex) {
          // A bad line is logged and skipped. The remaining lines are still published, and the
          // response stays OK.
          launcher.log(Level.SEVERE, "Failed to parse event {0}", eventLine, ex);
        }
      }
    }
    return HTTPListener.respondOk();
  }
}
