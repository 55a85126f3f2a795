package de.ixveza.eclipse.launcher.setup.uninstall;

/**
 * Uninstall failure that can also carry a launcher message key with parameters. These build a
 * user-facing message separately from the technical one.
 */
public class UninstallProfileException extends Exception {

	private static final long serialVersionUID = 1L;

	private Object[] messageParams;
	private String launcherMessageKey;

	public UninstallProfileException(String message, Throwable cause) {
		// The String cast picks the key-taking constructor. The key is null and the parameters are
		// an empty array.
		this(message, cause, (String) null);
	}

	public UninstallProfileException(String message, Throwable cause, String launcherMessageKey, Object... messageParams) {
		super(message, cause);
		this.launcherMessageKey = launcherMessageKey;
		this.messageParams = messageParams;
	}

	public UninstallProfileException(String message) {
		// As above: a null key and an empty parameter array.
		this(message, (String) null);
	}

	public UninstallProfileException(String message, String launcherMessageKey, Object... messageParams) {
		super(message);
		this.launcherMessageKey = launcherMessageKey;
		this.messageParams = messageParams;
	}

	/**
	 * @return the launcher message key set during the construction of this
	 *         UninstallProfileException, may be null.
	 */
	public String getLauncherMessageKey() {
		return launcherMessageKey;
	}

	/**
	 * @return the parameters for the {@link #getLauncherMessageKey()} from
	 *         where this message will be used.
	 */
	public Object[] getMessageParams() {
		return messageParams;
	}
}
