/*
 * Declares how plug-in code reaches the separately running launcher process over HTTP. Each
 * operation goes through a LauncherHttpClient that the implementation obtains, optionally after
 * starting the launcher, and an unreachable launcher is reported as NotAvailableException.
 */
package de.ixveza.eclipse.launcher.oomph.core.launcher;

import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.events.LauncherEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public interface LauncherHttpBridge {

	public void showClient(int x, int y, String profileId) throws IOException;

	public String getLauncherValue(String valueName, Map<String, String> parameter) throws IOException, LauncherHttpClient.NotAvailableException;

	public BufferedReader streamEvents(LauncherEvent.Participant scope) throws IOException, LauncherHttpClient.NotAvailableException;

	public void sendEvents(LauncherEvent.Participant scope, Iterable<LauncherEvent> events) throws IOException, LauncherHttpClient.NotAvailableException;

	public LauncherHttpBridge awaitLauncher(IProgressMonitor monitor) throws InterruptedException;

	public LauncherHttpClient client() throws LauncherHttpClient.NotAvailableException;

	/**
	 * In LauncherHttpBridgeImpl, passing true makes a missing launcher get started and awaited
	 * instead of being reported as unavailable.
	 */
	public LauncherHttpClient client(boolean start) throws LauncherHttpClient.NotAvailableException;

	public boolean isLauncherStarted();

}
