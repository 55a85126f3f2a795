/*
 * Base analytics service that builds its collaborators lazily and routes events through one
 * UsageDataManager. reportUsage only queues an event. Sending happens on the periodic schedule set
 * by start, in the background on sendNow, or in the calling thread on shutdown, after which the
 * queue is written through the subclass's serializer and the executor stops. Subclasses supply the
 * terms acceptance providers and the serializer.
 */
package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.AnalyticsTaskExecutor;
import de.ixveza.platform.analytics.PlatformAnalytics;
import de.ixveza.platform.analytics.TnCAcceptanceProvider;
import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.UserIdProvider;
import de.ixveza.platform.analytics.impl.http.SimpleUsageSender;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class DefaultPlatformAnalytics implements PlatformAnalytics {
	
	/**
	 * Static, so the lazy provider list is guarded by one lock shared by every instance.
	 */
	private static final Object ACCEPTANCE_PROVIDERS_MONITOR=new Object();
	private boolean started=false;
	protected AnalyticsTaskExecutor threadManager;
	protected UsageDataManager usageDataManager;
	protected UsageSender<UsageEvent> sender;
	protected List<TnCAcceptanceProvider> acceptanceProviders;
	protected UserIdProvider idProvider;

	@Override
	public synchronized void start() throws PlatformAnalyticsException {
		// Default schedule: every 30 minutes.
		start(TimeUnit.MINUTES,30);
	}
	
	@Override
	public synchronized void start(TimeUnit sendUnit, long sendInterval) throws PlatformAnalyticsException {
		// A second start on the same instance throws instead of scheduling another periodic task;
		// started is set only after perform returns, so a failing perform leaves it false.
		if(started)
			throw new PlatformAnalyticsException("Platform analytics scheduling already started!");
		
		getAnalyticsTaskExecutor().perform(new PeriodicSynchronization(this), sendUnit, sendInterval);
		
		started=true;
	}

	@Override
	public void reportUsage(UsageEvent usageEvent) {
		getUsageDataManager().addUnsychronizedEvent(usageEvent);
	}

	@Override
	public void sendNow(boolean enforce)  {
		getUsageDataManager().sendUsageDataNow(enforce, true);
	}

	@Override
	public void shutdown() {
		// Sends in this thread with enforcement before saving, so events sent here are not
		// persisted; the executor is stopped last.
		getUsageDataManager().sendUsageDataNow(true, false);
		getUsageDataManager().save();
		
		if(threadManager!=null)
			threadManager.shutdown();
	}

	@Override
	public UserIdProvider getUserIdProvider() {
		if(idProvider==null)
			idProvider=new DefaultUserIdProvider();
		
		return idProvider;
	}

	@Override
	public UsageSender<UsageEvent> getUsageSender() {
		if(sender==null)
			sender=new SimpleUsageSender<UsageEvent>();
		
		return sender;
	}

	@Override
	public <T extends UsageEvent> UsageSender<? super T> getUsageSender(Class<T> specialSenderFor) {
		// Ignores the event class and returns the single shared sender.
		return getUsageSender();
	}
	
	private synchronized UsageDataManager getUsageDataManager() {
		if(usageDataManager==null)
			usageDataManager=new UsageDataManager(this);

		return usageDataManager;
	}

	@Override
	public AnalyticsTaskExecutor getAnalyticsTaskExecutor() {
		if(threadManager==null)
			threadManager=new DefaultTaskExecutor();
		
		return threadManager;
	}

	@Override
	public List<TnCAcceptanceProvider> getTnCAcceptanceProviders() {
		synchronized (ACCEPTANCE_PROVIDERS_MONITOR) {
			if(acceptanceProviders==null) {
				acceptanceProviders=new ArrayList<TnCAcceptanceProvider>();

				initializeAcceptanceProviders(acceptanceProviders);
			}
		}
		
		return acceptanceProviders;
	}

	protected abstract void initializeAcceptanceProviders(List<TnCAcceptanceProvider> acceptanceProviders);

	public abstract UsageDataSerializer getUsageDataSerializer();
	
}
