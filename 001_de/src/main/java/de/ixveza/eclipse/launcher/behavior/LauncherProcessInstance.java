/*
 * Adds an HTTP listener to the single-process check and publishes the listener's port through the
 * locked file. When the inherited trigger returns false, any stored error is shown and a listener
 * is created once. Its port is then written into the first eight bytes of the lock's file channel,
 * followed by a ready marker. shutdown stops the listener before the inherited shutdown runs.
 */
package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.communication.HTTPListener;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;

public class LauncherProcessInstance extends SingleProcessInstance {

    private HTTPListener httpListener;

    /**
     * Copies the configuration and the main-method flag from an existing instance so that this
     * subclass can carry on from that instance's state.
     */
    public LauncherProcessInstance(SingleProcessInstance singleProcessInstance) {
        super(singleProcessInstance.configuration);
        this.mainMethodInvoked = singleProcessInstance.mainMethodInvoked;
    }

    public boolean triggerSingleProcessInstance(Launcher launcher) {
        boolean triggered = super.triggerSingleProcessInstance();
        if (!triggered) {
            // The error is cleared after it is shown, so the same failure produces only one
            // warning.
            if (singleProcessError != null) {
                Exception error = singleProcessError;
                singleProcessError = null;
                launcher.showWarning(Messages.getString("SingleProcessInstance.FailedToContactPrimaryLauncher"), error); //$NON-NLS-1$
            }
            try {

                // TODO: Check if this could be a security problem if view
                // permissions to the newly create shared memory is revoked
                initHTTPListener(launcher);

                publishHTTPListenerPort(httpListener.getPort());
            } catch (IOException e) {
                LogManager.get().log(Level.SEVERE, "IOException while initializing single instance facility.", e);
            }
        }
        return triggered;
    }

    /**
     * Creates the listener only on the first call; later calls keep the existing one.
     */
    public void initHTTPListener(Launcher launcher) throws IOException {

        if (httpListener == null) {
            httpListener = createHTTPListener(launcher);
        }
    }

    protected HTTPListener createHTTPListener(Launcher launcher) throws IOException {
        int listenerPort = launcher.getConfiguration().getListenerPort();

        // The range runs from the configured port to port + length - 1, so a configured port of
        // 5000 and a range length of 10 give bounds 5000 and 5009.
        return new HTTPListener(launcher, listenerPort, listenerPort + HTTPListener.PORT_RANGE_LENGTH - 1);
    }

    public HTTPListener getHttpListener() {
        return httpListener;
    }

    /**
     * Returns false without writing anything when the port is -1 or no lock is held.
     */
    protected boolean publishHTTPListenerPort(int port) throws IOException {
        if (port == -1) {
            return false;
        }

        if (lock != null) {
            FileChannel channel = (FileChannel) lock.acquiredBy();
            // The port goes in bytes 0-3 and the marker in bytes 4-7, both in the buffer's default
            // big-endian order. The marker is written second, so a reader that sees it also finds
            // the port in place.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 8);
            buffer.putInt(port);
            // marker telling readers that the port has been written completely
            buffer.putInt(HttpUtils.HTTP_READY);
            // force(false) flushes the written content to storage without the file's metadata.
            channel.force(false);
            return true;
        }
        return false;
    }

    @Override
    public void shutdown() throws IOException {
        if (httpListener != null) {
            httpListener.stop();
        }
        super.shutdown();
    }

}
