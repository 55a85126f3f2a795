/*
 * Base for request handlers that bring the launcher window forward, optionally at a position taken
 * from the request's x and y parameters.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Point;

import javafx.application.Platform;

public abstract class ShowLauncherRequestHandler implements HTTPListener.RequestHandler {

	protected final HTTPListener httpListener;

	ShowLauncherRequestHandler(HTTPListener httpListener) {
		this.httpListener = httpListener;
	}

	protected Launcher getLauncher() {
		return httpListener.getLauncher();
	}

	protected void show(NanoHTTPD.IHTTPSession session) {
		final Point showAt = getPosition(session);
		// Only the presence of popup matters; its value is ignored.
		final boolean popup = session.getParms().containsKey("popup");
		// Parameters are read on the calling HTTP thread, and the window calls are deferred to the
		// JavaFX application thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (showAt != null) {
					getLauncher().showAt(showAt.x, showAt.y, popup);
				} else {
					getLauncher().center();
					getLauncher().show(popup);
				}
			}
		});
	}

	/**
	 * Each coordinate is parsed on its own, and a missing or non-numeric one stays 0. Example:
	 * x=120, y=abc gives Point(120, 0); if neither is valid the result is null, and show centers
	 * the window instead.
	 */
	protected Point getPosition(NanoHTTPD.IHTTPSession session) {
		String paramX = session.getParms().get("x");
		String paramY = session.getParms().get("y");
		Point pos = null;
		int x;
		int y;
		if (paramX != null) {
			try {
				x = Integer.parseInt(paramX);
				pos = new Point();
				pos.x = x;
			} catch (NumberFormatException e) {
			}
		}
		if (paramY != null) {
			try {
				y = Integer.parseInt(paramY);
				if (pos == null) {
					pos = new Point();
				}
				pos.y = y;
			} catch (NumberFormatException e) {
			}
		}
		return pos;
	}

}
