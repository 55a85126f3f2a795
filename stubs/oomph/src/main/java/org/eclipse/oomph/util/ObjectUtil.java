// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

public final class ObjectUtil {
	private ObjectUtil() {
	}

	public static boolean equals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
}
