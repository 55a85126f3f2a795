/*
 * Abstracts two macOS desktop hooks: dock-click callbacks and raising the window.
 */
package de.ixveza.eclipse.launcher.jresupport;

public interface OSXNativeAccess {

    public void performOnDockClick(Runnable task);

    public void moveWindowToForeground();
}
