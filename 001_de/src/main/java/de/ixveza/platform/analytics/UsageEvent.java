package de.ixveza.platform.analytics;

/**
 * One usage record as the senders transmit it: its id, the version of the product that produced
 * it and its payload.
 */
public interface UsageEvent {

	String eventId();

	String productVersion();

	String payload();

}
