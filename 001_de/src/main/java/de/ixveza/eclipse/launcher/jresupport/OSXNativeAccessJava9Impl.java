/*
 * Implements the dock hooks for Java 9 and later, where the reopen listener type is
 * java.awt.desktop.AppReopenedListener. The static block looks up that type and
 * Application.addAppEventListener by name, and does so once. create returns an instance only if
 * both lookups succeeded and the version check passed, otherwise null. performOnDockClick builds a
 * dynamic proxy of the listener interface and registers it through the reflected method, so the
 * listener type is never named directly in compiled code.
 */
package de.ixveza.eclipse.launcher.jresupport;

import com.apple.eawt.Application;

import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;

public class OSXNativeAccessJava9Impl implements OSXNativeAccess {

    private static final boolean ENABLED;

    private static final Class<?> APP_REOPENED_LISTENER_CLASS;

    private static final Method ADD_APP_EVENT_LISTENER_METHOD;

    static {

        boolean enabled = false;
        Class<?> appReopenedListener = null;
        Method addAppEventListener = null;
        int[] version = OSUtils.get().getNormalizedJavaVersion();
        if (version[0] >= 9) {
            try {
                Class<?> application = Application.class;
                ClassLoader classLoader = application.getClassLoader();
                // A class loaded by the bootstrap loader reports a null class loader, so the
                // lookup falls back to this interface's loader.
                if (classLoader == null) {
                    classLoader = OSXNativeAccess.class.getClassLoader();
                }
                Class<?> systemEventListener = classLoader.loadClass("java.awt.desktop.SystemEventListener");
                appReopenedListener = classLoader.loadClass("java.awt.desktop.AppReopenedListener");
                // The method is resolved with the SystemEventListener parameter type, the JDK
                // supertype that AppReopenedListener extends.
                addAppEventListener = application.getMethod("addAppEventListener", systemEventListener);
                enabled = true;
            } catch (Exception e) {
                LogManager.get().log(Level.SEVERE, "Failed to get OS X native desktop API", e);
            }
        }
        // The static finals are assigned from locals here, so each gets exactly one assignment
        // whether or not the try succeeded.
        ENABLED = enabled;
        APP_REOPENED_LISTENER_CLASS = appReopenedListener;
        ADD_APP_EVENT_LISTENER_METHOD = addAppEventListener;
    }

    public static OSXNativeAccessJava9Impl create() {

        if (ENABLED) {
            return new OSXNativeAccessJava9Impl();
        }
        return null;
    }

    private OSXNativeAccessJava9Impl() {

        super();
    }

    @Override
    public void performOnDockClick(final Runnable task) {

        Object appReopenedListener = Proxy.newProxyInstance(Application.class.getClassLoader(), new Class[] {
                APP_REOPENED_LISTENER_CLASS }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                        // Only appReopened runs the task; any other call on the proxy does nothing
                        // and returns null.
                        if ("appReopened".equals(method.getName())) {
                            task.run();
                        }
                        return null;
                    }
                });
        invoke(Application.getApplication(), ADD_APP_EVENT_LISTENER_METHOD, appReopenedListener);
    }

    /**
     * Access errors become UnsupportedOperationException, and an exception thrown by the target
     * method is rethrown as its cause.
     */
    private Object invoke(Object receiver, Method m, Object... params) {

        try {
            return m.invoke(receiver, params);
        } catch (IllegalAccessException e) {
            throw new UnsupportedOperationException(e);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        }
    }

    @Override
    public void moveWindowToForeground() {

        Application.getApplication().requestForeground(true);
    }
}
