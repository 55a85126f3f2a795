/*
 * Implements the dock hooks by calling the com.apple.eawt API directly, which is enabled only when
 * the running Java major version is below 9. When that is not the case, create returns null, so
 * callers must check for null before use.
 */
package de.ixveza.eclipse.launcher.jresupport;

import com.apple.eawt.AppEvent;
import com.apple.eawt.AppReOpenedListener;
import com.apple.eawt.Application;

import de.ixveza.eclipse.launcher.core.utils.OSUtils;

public class OSXNativeAccessJava8Impl implements OSXNativeAccess {

    private static final boolean ENABLED;

    static {

        int[] version = OSUtils.get().getNormalizedJavaVersion();
        // Computed once when the class loads; for example, a major version of 8 gives true and 11
        // gives false.
        ENABLED = version[0] < 9;
    }

    public static OSXNativeAccessJava8Impl create() {

        if (ENABLED) {
            return new OSXNativeAccessJava8Impl();
        }
        return null;
    }

    private OSXNativeAccessJava8Impl() {

        super();
    }

    @Override
    public void performOnDockClick(Runnable task) {

        // Each call adds another listener, and none is ever removed.
        Application.getApplication().addAppEventListener(new AppReOpenedListener() {

            @Override
            public void appReOpened(AppEvent.AppReOpenedEvent evt) {

                task.run();
            }
        });
    }

    @Override
    public void moveWindowToForeground() {

        Application.getApplication().requestForeground(true);
    }
}
