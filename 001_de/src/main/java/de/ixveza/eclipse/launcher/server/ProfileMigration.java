package de.ixveza.eclipse.launcher.server;

/**
 * Profile migration with the server.
 */
public interface ProfileMigration {
}
