package de.ixveza.eclipse.launcher.discovery;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.utils.DiscoveryException;

/**
 * Defines a discovery strategy to search files on the computer.
 */
public abstract class DiscoveryStrategy {

    /**
     * Both references are set once in the constructor and reach subclasses through the getters.
     */
    private final LocalDiscovery discovery;
    private final Launcher launcher;

    public DiscoveryStrategy(Launcher launcher, LocalDiscovery discovery) {
        this.launcher = launcher;
        this.discovery = discovery;
    }

    /**
     * The method to perform the strategy.
     * 
     * This method should not change anything in the UI directly.
     * 
     * @throws DiscoveryException
     *             On errors.
     */
    abstract public void findAndAddEclipseInstallations() throws DiscoveryException;

    /**
     * Determines whether the strategy should run on the current machine.
     */
    abstract public boolean canPerform();

    /**
     * Strategies add the installations they find to this shared discovery rather than changing the
     * UI.
     */
    public LocalDiscovery getDiscovery() {
        return discovery;
    }

    public Launcher getLauncher() {
        return launcher;
    }

}
