package de.ixveza.platform.analytics;

import de.ixveza.platform.analytics.impl.UsageSynchronizationFailureException;

import java.util.List;

/**
 * Transmits usage events for a user. Throws when the events could not be delivered, so they stay
 * cached for the next attempt.
 */
public interface UsageSender<T extends UsageEvent> {

	void sendUsageEvents(List<T> eventsToSend, String userId, String userEmail) throws UsageSynchronizationFailureException;

}
