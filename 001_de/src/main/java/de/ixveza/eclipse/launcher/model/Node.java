/*
 * Counts each change to a serializable model element and forwards it up the parent chain, so an
 * ancestor's count also covers changes below it. Property change listeners hang off a lazily built
 * support object that is not serialized.
 */
package de.ixveza.eclipse.launcher.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Base class of serializable model elements that count their modifications and notify property change listeners.
 */
public abstract class Node implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization; getChangeSupport builds a fresh one, and no
	 * listeners come back with it.
	 */
	private transient PropertyChangeSupport changeSupport;

	private long modificationCount;

	/**
	 * Increments the modification count of this node and all of its parents.
	 */
	public void touch() {
		modificationCount += 1;
		// Recursion ends at a node whose getParent returns null.
		Node parent = getParent();
		if (parent != null) {
			parent.touch();
		}
	}

	public long getModificationCount() {
		return modificationCount;
	}

	/**
	 * Null to null counts as unchanged; "a" to "a" by equals returns false without touching.
	 */
	protected boolean touchIfDifferent(Object oldValue, Object newValue) {
		if (oldValue == null) {
			if (newValue != null) {
				touch();
				return true;
			}
		} else if (!oldValue.equals(newValue)) {
			touch();
			return true;
		}

		return false;
	}

	protected abstract Node getParent();

	public PropertyChangeSupport getChangeSupport() {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}

		return changeSupport;
	}

	public void addListener(PropertyChangeListener listener) {
		getChangeSupport().addPropertyChangeListener(listener);
	}

	public void addListener(PropertyChangeListener listener, String... properties) {
		for (String propertyName : properties) {
			// Identity check per property, so repeating the call for one listener never doubles
			// its notifications.
			if (!isRegisteredListenerForProperty(listener, propertyName)) {
				getChangeSupport().addPropertyChangeListener(propertyName, listener);
			}
		}
	}

	private boolean isRegisteredListenerForProperty(PropertyChangeListener listener, String propertyName) {
		PropertyChangeListener[] registeredListenersForProperty = getChangeSupport().getPropertyChangeListeners(propertyName);
		for (PropertyChangeListener registeredListener : registeredListenersForProperty) {
			if (listener == registeredListener) {
				return true;
			}
		}

		return false;
	}

	public void removeListener(PropertyChangeListener listener) {
		getChangeSupport().removePropertyChangeListener(listener);
	}
}
