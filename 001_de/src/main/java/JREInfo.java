import java.io.IOException;
import java.util.Properties;

/**
 * Utility to export JRE information using Java API.
 */
public class JREInfo {

	/**
	 * Written with the values as keys in the exported output.
	 */
	public static final String JRE_INFO_VERSION = "jre.info.version"; //$NON-NLS-1$
	public static final String JRE_INFO_ARCH = "jre.info.arch"; //$NON-NLS-1$

	private static final String[] PROPERTIES = { "java.version", //$NON-NLS-1$
			"java.specification.version", //$NON-NLS-1$
			"java.vm.specification.version", "os.arch", //$NON-NLS-1$ //$NON-NLS-2$
			"com.ibm.vm.bitmode", "sun.arch.data.model", "java.home" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	public static void main(String[] args) {
		Properties export = new Properties();

		for (String property : PROPERTIES) {
			String value = System.getProperty(property);
			// Properties rejects null values, so properties this JVM does not define are left out
			// rather than exported empty.
			if (value != null)
				export.setProperty(property, value);
		}

		try {
			// With a null comment only the timestamp header precedes the escaped key=value lines,
			// which Properties.load can read back.
			export.store(System.out, null);
			System.out.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
			// A nonzero exit status tells the caller the output is incomplete.
			System.exit(1);
		}
	}
}
