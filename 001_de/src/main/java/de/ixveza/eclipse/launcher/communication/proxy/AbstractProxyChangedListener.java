package de.ixveza.eclipse.launcher.communication.proxy;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.events.LauncherListener;
import de.ixveza.eclipse.launcher.events.ProxyConfigurationChangedEvent;
import de.ixveza.eclipse.launcher.model.ProxyContext;

/**
 * Base class for listeners which only listen for proxy configuration changes.
 */
public abstract class AbstractProxyChangedListener implements LauncherListener<ProxyConfigurationChangedEvent> {
    private ApplicationInterface application;

    /**
     * The application is kept for the lifetime of the listener and backs both accessors below.
     */
    public AbstractProxyChangedListener(ApplicationInterface application) {
        this.application = application;
    }

    /**
     * Must be overridden by subclasses to handle a ProxyConfigurationChangedEvent.
     */
    @Override
    public abstract void notify(ProxyConfigurationChangedEvent event);

    protected ApplicationInterface getApplicationInterface() {
        return application;
    }

    /**
     * Looked up through the model on every call, so a replaced ProxyContext is picked up without
     * re-creating the listener.
     */
    protected ProxyContext getProxyContext() {
        return application.getModel().getProxyContext();
    }
}
