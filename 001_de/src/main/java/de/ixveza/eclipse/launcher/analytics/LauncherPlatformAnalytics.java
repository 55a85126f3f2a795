/*
 * Wires the generic analytics engine to the launcher. Each getter lazily fills a field inherited
 * from the base class with a launcher-backed component: the general sender, the user id provider
 * and the task executor. Error events get their own sender, and the license acceptance check is
 * registered as the send gate.
 */
package de.ixveza.eclipse.launcher.analytics;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.LauncherErrorEvent;
import de.ixveza.platform.analytics.AnalyticsTaskExecutor;
import de.ixveza.platform.analytics.TnCAcceptanceProvider;
import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.UserIdProvider;
import de.ixveza.platform.analytics.impl.DefaultPlatformAnalytics;
import de.ixveza.platform.analytics.impl.UsageDataSerializer;

import java.io.File;
import java.util.List;

public class LauncherPlatformAnalytics extends DefaultPlatformAnalytics {

	private Launcher launcher;
	private LauncherAutomaticErrorReportSender errorReportSender;

	public LauncherPlatformAnalytics(Launcher launcher){
		this.launcher = launcher;
	}

	@Override
	public UsageSender<UsageEvent> getUsageSender() {
		// Created on the first call and cached, so later calls return the same instance.
		if(sender == null){
			sender = new LauncherUsageSender(launcher);
		}
		return sender;
	}

	@Override
	public <T extends UsageEvent> UsageSender<? super T> getUsageSender(Class<T> specialSenderFor) {
		// LauncherErrorEvent and any subclass of it go to the single cached error report sender.
		// Other event types get whatever the base class chooses.
		if(LauncherErrorEvent.class.isAssignableFrom(specialSenderFor)){
			if(errorReportSender == null){
				errorReportSender = new LauncherAutomaticErrorReportSender(launcher);
			}
			return (UsageSender<? super T>) errorReportSender;
		}
		return super.getUsageSender(specialSenderFor);
	}

	@Override
	public UserIdProvider getUserIdProvider() {
		if(idProvider == null){
			idProvider = launcher.getLauncherUserIdProvider();
		}
		return idProvider;
	}

	@Override
	public AnalyticsTaskExecutor getAnalyticsTaskExecutor() {
		if(threadManager == null){
			threadManager = new LauncherAnalyticsTaskExecutor(launcher);
		}
		return threadManager;
	}

	@Override
	public UsageDataSerializer getUsageDataSerializer() {
		// Unlike the other getters, this builds a new serializer on every call; each one points at
		// events.ser in the roaming data directory.
		File localFilestore = new File(launcher.getRoamingDataDirectory(), "events.ser");
		return new UsageDataSerializer(localFilestore);
	}

	@Override
	protected void initializeAcceptanceProviders(List<TnCAcceptanceProvider> acceptanceProviders) {
		acceptanceProviders.add(new LauncherTnCAcceptanceProvider(launcher));
	}

}
