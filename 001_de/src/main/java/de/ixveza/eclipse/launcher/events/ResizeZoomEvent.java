/*
 * Carries the zoom percentage reached by a resize. The payload is that number as text, e.g. 105.0
 * gives "105.0". Every constructor stamps the creation time in milliseconds into lastEvent.
 */
package de.ixveza.eclipse.launcher.events;

public class ResizeZoomEvent extends LauncherEvent {

	private static final long serialVersionUID = 1L;

	private double zoomSize;
	private long lastEvent;

	public ResizeZoomEvent() {
		this.setLastEvent(System.currentTimeMillis());
	}

	public ResizeZoomEvent(double zoomSize) {
		this();
		this.setZoomSize(zoomSize);
	}

	@Override
	public String payload() {
		return String.valueOf(zoomSize);
	}

	public double getZoomSize() {
		return zoomSize;
	}

	public void setZoomSize(double zoomSize) {
		this.zoomSize = zoomSize;
	}

	public void setLastEvent(long lastEvent) {
		this.lastEvent = lastEvent;
	}

	public long getLastEvent() {
		return lastEvent;
	}
}
