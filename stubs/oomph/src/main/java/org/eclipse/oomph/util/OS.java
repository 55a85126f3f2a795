// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

/**
 * The operating system the setup runs for; here always the running one.
 */
public final class OS {
	public static final OS INSTANCE = new OS();

	private OS() {
	}

	public int getBitness() {
		return System.getProperty("os.arch", "").contains("64") ? 64 : 32;
	}
}
