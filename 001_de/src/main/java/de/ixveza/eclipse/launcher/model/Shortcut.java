package de.ixveza.eclipse.launcher.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A shortcut file created by the launcher, recorded so that it can be removed on uninstall. Two
 * shortcuts of the same class, type and path are equal.
 */
public class Shortcut implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		AUTOSTART, DESKTOP, STARTMENU
	}

	private Type type;
	private String path;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((Shortcut) obj).type == type
				&& Objects.equals(((Shortcut) obj).path, path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, path);
	}
}
