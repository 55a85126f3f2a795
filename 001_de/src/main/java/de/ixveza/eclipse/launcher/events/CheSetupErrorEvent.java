/*
 * Error event for che setup failures; the exception constructor tags the event with the fixed id
 * string "che", while the package-private no-argument constructor does not set it.
 */
package de.ixveza.eclipse.launcher.events;

import java.io.Serializable;

/**
 * Event for che setup errors.
 */
public class CheSetupErrorEvent extends LauncherErrorEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	CheSetupErrorEvent() {
		super();
	}

	public CheSetupErrorEvent(final Exception ex) {
		super(ex);
		setIdString("che");
	}

}
