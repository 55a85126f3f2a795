/*
 * Owns the in-memory queue of unsent usage events and connects it to disk and to
 * SendUsageDataTask. Every read or change of the queue goes through its lock(). The first send
 * triggers a one-time background load of events written by an earlier save; they are merged into
 * the queue and then sent at once.
 */
package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.UsageEvent;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UsageDataManager {
	
	private static final Log log=LogFactory.getLog(UsageDataManager.class);
	/**
	 * Set before the background read starts, so concurrent load calls don't start a second read;
	 * reset only if merging fails, which lets a later send retry.
	 */
	private AtomicBoolean loaded=new AtomicBoolean(false);
	private UsageEventCache unsynchronized;
	private UsageDataSerializer serializer;
	private UsageSynchronizationConstraints constraints;
	private DefaultPlatformAnalytics analytics;
	
	public UsageDataManager(DefaultPlatformAnalytics analytics) {
		this.analytics=analytics;
	}

	public void addUnsychronizedEvent(UsageEvent event) {
		try(UsageEventCache unsynchronized=getUnsynchronized().lock()) {
			unsynchronized.add(event);

			log.debug(MessageFormat.format("Added event to synchronize {0}",event));
		} catch(Exception ex) {
			log.error("Could not add unsynchronized UsageEvent.", ex);
		}
	}

	public void sendUsageDataNow(boolean enforce, boolean asynchronous)  {
		if(!loaded.get())
			load();
		
		// The load runs on the executor, so events from disk may not yet be queued when this pass
		// starts.
		SendUsageDataTask usageDataTask=new SendUsageDataTask(analytics, getUnsynchronized(), getConstraints(),enforce);

		if(asynchronous)
			analytics.getAnalyticsTaskExecutor().perform(usageDataTask);
		else
			usageDataTask.run();
	}
	
	public boolean save() {
		// Writes the queue while holding its lock; any error is logged and reported as false.
		try(UsageEventCache unsynchronized=getUnsynchronized().lock()) {
			getSerializer().writeToDisk(unsynchronized);
			
			return true;
		} catch(Throwable e) {
			log.error("Could not save unsynchronized UsageEvents to filesystem.", e);
			return false;
		}
	}
	
	public synchronized void load() {
		if(loaded.get())
			log.debug("Will not load the persistent filesystem event cache since it has already been loaded.");
		else {
			loaded.set(true);

			analytics.getAnalyticsTaskExecutor().perform(new Runnable() {
				@Override
				public void run() {
					try {
						UsageEventCache deserialized=getSerializer().readFromDisk();
		
						if(deserialized==null || deserialized.isEmpty())
							log.debug("Did not find any persistent usage information on the filesystem.");
						else {
							try(UsageEventCache unsynchronized=getUnsynchronized().lock()) {
								unsynchronized.addAll(deserialized);
							} catch(Exception ex) {
								log.debug("Failed to load persistent filesystem usage event cache.", ex);
								
								loaded.set(false);
								return;
							}
		
							// Sends synchronously on the executor thread with enforcement; loaded
							// is already true here, so this call does not load again.
							sendUsageDataNow(true,false);
						}
					} catch(Throwable t) {
						log.error("Could not load the persistent filesystem event cache due to an error.", t);
					}
				}
			});
		}
	}

	private synchronized UsageEventCache getUnsynchronized() {
		if(unsynchronized==null)
			unsynchronized=new UsageEventCache();
		
		return unsynchronized;
	}

	public UsageDataSerializer getSerializer() {
		if(serializer==null)
			serializer=analytics.getUsageDataSerializer();
		
		return serializer;
	}
	
	private UsageSynchronizationConstraints getConstraints() {
		if(constraints==null)
			constraints=new UsageSynchronizationConstraints();
		
		return constraints;
	}
}
