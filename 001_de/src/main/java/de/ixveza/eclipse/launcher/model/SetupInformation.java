/*
 * Keeps the set of shortcuts and a flag recording whether the initial shortcuts were added, and
 * both are serialized as one object. The shortcuts live in a lazily created LinkedHashSet, so
 * iteration follows insertion order and getShortcut returns the first shortcut of the given type.
 * readObject turns a deserialized shortcutPath value into a STARTMENU shortcut when no such
 * shortcut exists yet.
 */
package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.model.Shortcut.Type;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetupInformation implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@Deprecated
	private String shortcutPath;

	private Set<Shortcut> shortcuts;
	private boolean initialShortcutsAdded;

	public void addShortcut(Shortcut shortcut) {
		if (shortcut != null) {
			getShortcuts().add(shortcut);
		}
	}
	
	public void removeShortcut(Shortcut shortcut) {
		getShortcuts().remove(shortcut);
	}
	
	public void clearShortcuts() {
		getShortcuts().clear();
	}
	
	public Set<Shortcut> getShortcuts() {
		if (shortcuts == null) {
			shortcuts = new LinkedHashSet<>();
		}
		return shortcuts;
	}

	public boolean isInitialShortcutsAdded() {
		return initialShortcutsAdded;
	}
	
	public void setInitialShortcutsAdded(boolean autostartAddedAutomatically) {
		this.initialShortcutsAdded = autostartAddedAutomatically;
	}

	public Shortcut getShortcut(Type type) {
		for (Shortcut shortcut : getShortcuts()) {
			if (shortcut.getType() == type) {
				return shortcut;
			}
		}
		return null;
	}
	
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// shortcutPath itself stays set after this; the check for an existing STARTMENU entry
		// keeps it from producing a second one.
		if (shortcutPath != null && getShortcut(Type.STARTMENU) == null) {
			Shortcut shortcut = new Shortcut();
			shortcut.setType(Type.STARTMENU);
			shortcut.setPath(shortcutPath);
			addShortcut(shortcut);
		}
	}

}
