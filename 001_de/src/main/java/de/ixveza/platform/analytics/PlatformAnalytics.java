package de.ixveza.platform.analytics;

import de.ixveza.platform.analytics.impl.PlatformAnalyticsException;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Collects usage events and sends them periodically through the usage senders, as far as the
 * terms acceptance providers allow.
 */
public interface PlatformAnalytics {

	void start() throws PlatformAnalyticsException;

	void start(TimeUnit sendUnit, long sendInterval) throws PlatformAnalyticsException;

	void reportUsage(UsageEvent usageEvent);

	void sendNow(boolean enforce);

	void shutdown();

	UserIdProvider getUserIdProvider();

	UsageSender<UsageEvent> getUsageSender();

	<T extends UsageEvent> UsageSender<? super T> getUsageSender(Class<T> specialSenderFor);

	AnalyticsTaskExecutor getAnalyticsTaskExecutor();

	List<TnCAcceptanceProvider> getTnCAcceptanceProviders();

}
