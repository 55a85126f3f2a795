/*
 * One synchronization pass over the shared event cache, run by UsageDataManager either on the
 * executor or in the caller's thread. It locks the cache, groups events by the sender the
 * analytics service picks for each event class, drops events that any terms provider vetoes, and
 * sends each group. Only groups whose send succeeds are removed from the cache, so failed events
 * wait for a later pass.
 */
package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.PlatformAnalytics;
import de.ixveza.platform.analytics.TnCAcceptanceProvider;
import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.UserIdProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendUsageDataTask implements Runnable {

	private static final Log log=LogFactory.getLog(SendUsageDataTask.class);
	private UsageEventCache toSynchronize;
	private UsageSynchronizationConstraints constraints;
	private boolean enforce=false;
	private PlatformAnalytics analytics;

	public SendUsageDataTask(PlatformAnalytics analytics, UsageEventCache toSynch, UsageSynchronizationConstraints constraints, boolean enforce) {
		this.analytics=analytics;
		this.toSynchronize=toSynch;
		this.constraints=constraints;
		this.enforce=enforce;
	}

	@Override
	public void run() {
		// now get the locked events
		try(UsageEventCache unsynchronized=toSynchronize.lock()) {
			// Unless enforced, a pass runs only when the constraints allow it; returning here
			// still closes the locked cache.
			if(!enforce && !constraints.transferAfterOffline() && !constraints.transferDelayElapsed())
				return;

			// pre-categorize events based on their senders
			Map<UsageSender<UsageEvent>,List<UsageEvent>> senderToEvents=new LinkedHashMap<UsageSender<UsageEvent>,List<UsageEvent>>();
			
			for(UsageEvent usageEvent : unsynchronized) {
				// The cast is needed because getUsageSender(Class) returns a wildcard sender; a
				// null result falls back to the default sender.
				UsageSender<UsageEvent> sender=(UsageSender<UsageEvent>) analytics.getUsageSender(usageEvent.getClass());
				
				if(sender==null)
					sender=analytics.getUsageSender();

				if(!senderToEvents.containsKey(sender))
					senderToEvents.put(sender, new ArrayList<UsageEvent>());
				
				senderToEvents.get(sender).add(usageEvent);
			}

			List<UsageEvent> successfullySent=new ArrayList<>();
			
			UserIdProvider idProvider=analytics.getUserIdProvider();
			
			for(Map.Entry<UsageSender<UsageEvent>, List<UsageEvent>> senderWithEvents: senderToEvents.entrySet() ) {
				UsageSender<UsageEvent> sender=senderWithEvents.getKey();
				List<UsageEvent> allowedToBeSent=filterUnallowed(senderWithEvents.getValue());
	
				if(allowedToBeSent==null || allowedToBeSent.isEmpty())
					continue;
				
				try {
					sender.sendUsageEvents(allowedToBeSent, idProvider.localUserIdentifier(), idProvider.localUserEmail());
					successfullySent.addAll(allowedToBeSent);
				} catch (UsageSynchronizationFailureException ex) {
					log.error("Could not synchronize usage data.", ex);
				}
			}

			setOfflineState(successfullySent);
			
			// remove the successfully sent events from the queue
			unsynchronized.removeAll(successfullySent);

			// Constraints are reset only when at least one event was sent.
			if(!successfullySent.isEmpty())
				// reset synchronization constraints
				constraints.synchronizedData();

		} catch(Throwable t) {
			// Any error is logged here instead of reaching the executor or the synchronous caller.
			log.error("Could not synchronize usage data.", t);
		}
	}
	
	/**
	 * Works on a copy, so the caller's group is untouched. An event is dropped as soon as one
	 * provider refuses it, and with no providers every event passes.
	 */
	private List<UsageEvent> filterUnallowed(List<UsageEvent> toBeSent) {
		ArrayList<UsageEvent> allowed=new ArrayList<>(toBeSent);
		
		for(Iterator<UsageEvent> iterator=allowed.iterator();iterator.hasNext();) {
			UsageEvent usageEvent=iterator.next();
			
			for(TnCAcceptanceProvider tnCAcceptanceProvider : analytics.getTnCAcceptanceProviders()) {
				
				if(!tnCAcceptanceProvider.isAllowedToSend(usageEvent)) {
					// veto the sending of this event
					iterator.remove();
					
					log.debug(MessageFormat.format("Event {0} has been vetoed to be sent by {1}", usageEvent, tnCAcceptanceProvider));
					// the event is already removed, no further provider needs to be asked
					break;
				}
				
			}
		}
		
		return allowed;
	}

	private void setOfflineState(List<UsageEvent> successfullySent) {
		if(successfullySent.size()>=toSynchronize.size())
			constraints.markOffline();
		else
			constraints.markOnline();
	}

	public void setEnforce(boolean enforce) {
		this.enforce=enforce;
	}
	
}
