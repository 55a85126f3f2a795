/*
 * Chooses which Che installation page to show for the launcher's current provisioning strategy. A
 * static registry holds candidate page classes plus one default; the static block registers
 * NativeDocker and VirtualBoxVagrant as candidates and Unsupported as the default.
 * getInstallationPage asks the launcher for each registered page instance and returns the first
 * whose handles method accepts the strategy, otherwise the default page. refresh uses that lookup
 * to redirect to the matching page, and init adds the install action to every subclass.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.che.install.CheProvisioningStrategy;
import de.ixveza.eclipse.launcher.che.install.impl.DockerNativeProvisioningStrategy;
import de.ixveza.eclipse.launcher.che.install.impl.VirtualBoxVagrantProvisioningStrategy;
import de.ixveza.eclipse.launcher.pages.handler.cheInstallationPage.CheInstallHandler;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A page about getting a working Che installation.
 *
 * @param <P> the actual page type
 */
public abstract class CheInstallationPage<P extends CheInstallationPage<P>>   extends Page<P> {

	
	/**
	 * Copy-on-write, so getInstallationPage can iterate without locking while the synchronized
	 * registration adds entries; registration order decides which page wins when several handle a
	 * strategy.
	 */
	private static final List<Class<? extends CheInstallationPage<?>>> availableInstallationPages = new CopyOnWriteArrayList<Class<? extends CheInstallationPage<?>>>();
	private static Class<? extends CheInstallationPage<?>> defaultInstallationPage;
	static {
		registerDefaultInstallationPageType(Unsupported.class);
		registerInstallationPageType(NativeDocker.class);
		registerInstallationPageType(VirtualBoxVagrant.class);
	}
	
	protected static synchronized <P extends CheInstallationPage<P>> void registerDefaultInstallationPageType(Class<P> pageType) {
		// Registering the same default class again is allowed; a different class after the first
		// one throws.
		if (defaultInstallationPage != null && defaultInstallationPage != pageType) {
			throw new IllegalStateException("Default Che Installation Page already registered: " + defaultInstallationPage);
		}
		defaultInstallationPage = pageType;
	}
	
	protected static synchronized <P extends CheInstallationPage<P>> void registerInstallationPageType(Class<P> pageType) {
		if (!availableInstallationPages.contains(pageType)) {
			availableInstallationPages.add(pageType);
		}
	}
	
	@Override
	public synchronized void init(Launcher launcher, JavascriptBridge js) {
		super.init(launcher, js);
		registerHandlers();
	}

	private void registerHandlers() {
		registerAction("install", new CheInstallHandler());
	}

	protected abstract boolean handles(CheProvisioningStrategy provisioningStrategy);
	
	@Override
	public void refresh() {
		Launcher launcher = getLauncher();
		Page<?> installationPage = getInstallationPage(launcher);
		// Redirects only when another page handles the strategy; the current page refreshes
		// normally, and a redirecting page skips its own base refresh.
		if (installationPage != null && installationPage != this) {
			//redirect to the page handling the current provisioning strategy
			installationPage.activate();
			return;
		}
		super.refresh();
	}
	
	public static CheInstallationPage<?> getInstallationPage(Launcher launcher) {
		return getInstallationPage(launcher, launcher.getCheManagement().getProvisioningStrategy());
	}
	
	public static CheInstallationPage<?> getInstallationPage(Launcher launcher, CheProvisioningStrategy provisioningStrategy) {
		for (Class<? extends CheInstallationPage<?>> pageClass : availableInstallationPages) {
			CheInstallationPage<?> page = launcher.getPage(pageClass);
			// With the registrations in the static block, Unsupported is not a candidate, so a
			// null strategy matches nothing here and reaches the default fallback below.
			if (page != null && page.handles(provisioningStrategy)) {
				return page;
			}
		}
		Class<? extends CheInstallationPage<?>> defaultPageType = defaultInstallationPage;
		// Guards against no default having been registered; Unsupported is then used.
		if (defaultPageType == null) {
			defaultPageType = Unsupported.class;
		}
		return launcher.getPage(defaultPageType);
	}

	public static class Unsupported extends CheInstallationPage<Unsupported> {

		@Override
		protected boolean handles(CheProvisioningStrategy provisioningStrategy) {
			return provisioningStrategy == null;
		}
		
	}
	
	public static class NativeDocker extends CheInstallationPage<NativeDocker> {

		@Override
		protected boolean handles(CheProvisioningStrategy provisioningStrategy) {
			return provisioningStrategy instanceof DockerNativeProvisioningStrategy;
		}
		
	}
	
	public static class VirtualBoxVagrant extends CheInstallationPage<VirtualBoxVagrant> {

		@Override
		protected boolean handles(CheProvisioningStrategy provisioningStrategy) {
			return provisioningStrategy instanceof VirtualBoxVagrantProvisioningStrategy;
		}
		
	}
}
