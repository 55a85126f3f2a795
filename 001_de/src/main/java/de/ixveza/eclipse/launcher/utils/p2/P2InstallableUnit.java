package de.ixveza.eclipse.launcher.utils.p2;

import java.util.Objects;

/**
 * A p2 installable unit, identified by id and version. Units serve as map keys and are compared
 * for duplicates, so two units with the same id and version are equal.
 */
public class P2InstallableUnit {
	private final String id;
	private final OSGiVersion version;

	public P2InstallableUnit(String id, OSGiVersion version) {
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	/**
	 * OSGiVersion has no equals, so versions are compared by their text, e.g. "1.0.0.v1".
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, String.valueOf(version));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		P2InstallableUnit other = (P2InstallableUnit) obj;
		return Objects.equals(id, other.id) && String.valueOf(version).equals(String.valueOf(other.version));
	}
}
