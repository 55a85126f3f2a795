package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.logging.Level;

/**
 * Event for errors.
 *
 */
public class LauncherErrorEvent extends LauncherEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String message;
	private String stacktrace;

	private String idString;
	private String profileid;

	/**
	 * No-argument constructor leaves every field null; it is package-private, so only this package
	 * can create an empty error event.
	 */
	LauncherErrorEvent() {
	}

	/**
	 * Create a LauncherErrorEvent. The stacktrace will be set to the stacktrace of ex.
	 */
	public LauncherErrorEvent(Throwable ex) {
		// The delegated constructor first sets message to the truncated stack trace; the next two
		// lines then replace type and message with the exception's own values.
		this(getStacktraceAsString(ex));
		this.type = ex.getClass().getSimpleName();
		this.message = ex.getMessage();
	}

	private static String getStacktraceAsString(Throwable ex) {
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	/**
	 * Create a LauncherErrorEvent with a given stacktrace
	 */
	protected LauncherErrorEvent(String stacktrace) {
		this.stacktrace = stacktrace;
		// Caps the message at 100 characters. A 250-character trace keeps its first 100, and a
		// 40-character trace is kept whole. A null stacktrace throws here.
		int length = stacktrace.length() > 100 ? 100 : stacktrace.length();
		message = stacktrace.substring(0, length);
	}

	@Override
	protected String externalEventData() {
		// Only type and message go into the external data; stacktrace, idString and profileid are
		// never included.
		return HttpUtils.toFormUrlEncoded("type", this.type, "message", this.message);
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public String getIdString() {
		return idString;
	}

	public void setIdString(String idString) {
		this.idString = idString;
	}

	public String getProfileid() {
		return profileid;
	}

	public void setProfileid(String profileid) {
		this.profileid = profileid;
	}

	/**
	 * Create an id String that contains some details about the given profile.
	 * In case of an error, it contains the text 'ERROR'. (This method must not fail.)
	 * @param p may be null
	 */
	protected static String getIdStringFrom(Profile p) {
		// Never throws. A null profile gives "no profile", and the other branches start with " -".
		StringBuilder id = new StringBuilder();
		try {
			if (p == null) {
				id.append("no profile");
			} else if (p.getUpstream() == null) {
				id.append(" - no upstream");
			} else {
				id.append(" -").append(p.getUpstream().getId());
			}

		} catch (Exception ex) {
			LogManager.get().log(Level.WARNING, "Cannot create log message", ex);
			id.append("ERROR");
		}
		return id.toString();
	}
}
