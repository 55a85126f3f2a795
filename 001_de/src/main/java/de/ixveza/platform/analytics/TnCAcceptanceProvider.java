package de.ixveza.platform.analytics;

/**
 * Decides from the accepted terms whether an event may be sent; false vetoes the event.
 */
public interface TnCAcceptanceProvider {

	boolean isAllowedToSend(UsageEvent event);

}
