/*
 * Static helpers that adapt JavaFX input and windows for the browser engine. They map JavaFX mouse
 * and key event types to engine codes and back, and fold modifier keys and mouse buttons into
 * native bit masks. They also decide whether coordinates need DPI scaling, convert colors between
 * JavaFX and AWT, run work on the FX application thread and wait, and find the JFXPanel hosting an
 * embedded JavaFX window by reflection. The lookup tables are filled once in the static
 * initializer and only read afterwards.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.sun.javafx.stage.EmbeddedWindow;
import com.sun.javafx.tk.TKStage;
import com.teamdev.jxbrowser.chromium.BrowserKeyEvent;
import com.teamdev.jxbrowser.chromium.internal.NativeKeyModifiers;
import com.teamdev.jxbrowser.chromium.internal.SharedMemoryLibrary;
import com.teamdev.jxbrowser.chromium.swing.internal.SwingUtil;

import java.awt.Point;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

public class FXUtil {
    /**
     * Holds seven mouse event types. Any other type, such as DRAG_DETECTED, has no entry.
     */
    private final static Map<EventType<MouseEvent>, MouseEventType> mouseEventTypes;
    /**
     * Holds three key event types. KEY_ANY and any other type are absent.
     */
    private final static Map<EventType<KeyEvent>, BrowserKeyEvent.KeyEventType> keyEventTypes;

    static {
        mouseEventTypes = new HashMap<EventType<MouseEvent>, MouseEventType>();
        mouseEventTypes.put(MouseEvent.MOUSE_CLICKED, MouseEventType.MOUSE_CLICKED);
        mouseEventTypes.put(MouseEvent.MOUSE_PRESSED, MouseEventType.MOUSE_PRESSED);
        mouseEventTypes.put(MouseEvent.MOUSE_RELEASED, MouseEventType.MOUSE_RELEASED);
        mouseEventTypes.put(MouseEvent.MOUSE_MOVED, MouseEventType.MOUSE_MOVED);
        mouseEventTypes.put(MouseEvent.MOUSE_ENTERED, MouseEventType.MOUSE_ENTERED);
        mouseEventTypes.put(MouseEvent.MOUSE_EXITED, MouseEventType.MOUSE_EXITED);
        mouseEventTypes.put(MouseEvent.MOUSE_DRAGGED, MouseEventType.MOUSE_DRAGGED);

        keyEventTypes = new HashMap<EventType<KeyEvent>, BrowserKeyEvent.KeyEventType>();
        keyEventTypes.put(KeyEvent.KEY_PRESSED, BrowserKeyEvent.KeyEventType.PRESSED);
        keyEventTypes.put(KeyEvent.KEY_RELEASED, BrowserKeyEvent.KeyEventType.RELEASED);
        keyEventTypes.put(KeyEvent.KEY_TYPED, BrowserKeyEvent.KeyEventType.TYPED);
    }

    public static int getNativeEventType(MouseEvent mouseEvent) {
        EventType eventType = mouseEvent.getEventType();
        MouseEventType type = mouseEventTypes.get(eventType);
        // Unmapped event types yield 0 rather than an exception.
        return type != null ? type.getValue() : 0;
    }

    public static BrowserKeyEvent.KeyEventType getBrowserKeyEventType(KeyEvent event) {
        // Returns null for any type other than pressed, released or typed.
        return keyEventTypes.get(event.getEventType());
    }

    /**
     * Reverse lookup by a linear scan over the three key entries. A code that matches none of them
     * throws IllegalArgumentException.
     */
    public static EventType<KeyEvent> getJavaEventType(int eventType) {
        for (Map.Entry<EventType<KeyEvent>, BrowserKeyEvent.KeyEventType> entry : keyEventTypes.entrySet()) {
            if (entry.getValue().getValue() == eventType) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException(
                "Unsupported event type: " + eventType);
    }

    /**
     * Each held modifier sets its own bit. Shift and Ctrl together give SHIFT_DOWN_MASK |
     * CTRL_DOWN_MASK, and no modifiers give 0.
     */
    public static int getModifiers(KeyEvent keyEvent) {
        int modifiers = 0;
        if (keyEvent.isShiftDown()) {
            modifiers |= NativeKeyModifiers.SHIFT_DOWN_MASK.getValue();
        }
        if (keyEvent.isControlDown()) {
            modifiers |= NativeKeyModifiers.CTRL_DOWN_MASK.getValue();
        }

        if (keyEvent.isAltDown()) {
            modifiers |= NativeKeyModifiers.ALT_DOWN_MASK.getValue();
        }
        if (keyEvent.isMetaDown()) {
            modifiers |= NativeKeyModifiers.META_DOWN_MASK.getValue();
        }
        return modifiers;
    }

    /**
     * Same masks as the KeyEvent overload, read from a scroll event.
     */
    public static int getModifiers(ScrollEvent scrollEvent) {
        int modifiers = 0;
        if (scrollEvent.isShiftDown()) {
            modifiers |= NativeKeyModifiers.SHIFT_DOWN_MASK.getValue();
        }
        if (scrollEvent.isControlDown()) {
            modifiers |= NativeKeyModifiers.CTRL_DOWN_MASK.getValue();
        }

        if (scrollEvent.isAltDown()) {
            modifiers |= NativeKeyModifiers.ALT_DOWN_MASK.getValue();
        }
        if (scrollEvent.isMetaDown()) {
            modifiers |= NativeKeyModifiers.META_DOWN_MASK.getValue();
        }
        return modifiers;
    }

    /**
     * Adds a bit for each mouse button held during the event on top of the modifier keys. A
     * left-button drag with Shift yields SHIFT_DOWN_MASK | LEFT_BUTTON_MASK.
     */
    public static int getNativeModifiers(MouseEvent mouseEvent) {
        int modifiers = 0;
        if (mouseEvent.isShiftDown()) {
            modifiers |= NativeKeyModifiers.SHIFT_DOWN_MASK.getValue();
        }
        if (mouseEvent.isControlDown()) {
            modifiers |= NativeKeyModifiers.CTRL_DOWN_MASK.getValue();
        }
        if (mouseEvent.isAltDown()) {
            modifiers |= NativeKeyModifiers.ALT_DOWN_MASK.getValue();
        }
        if (mouseEvent.isMetaDown()) {
            modifiers |= NativeKeyModifiers.META_DOWN_MASK.getValue();
        }
        if (mouseEvent.isPrimaryButtonDown()) {
            modifiers |= NativeKeyModifiers.LEFT_BUTTON_MASK.getValue();
        }
        if (mouseEvent.isMiddleButtonDown()) {
            modifiers |= NativeKeyModifiers.MIDDLE_BUTTON_MASK.getValue();
        }
        if (mouseEvent.isSecondaryButtonDown()) {
            modifiers |= NativeKeyModifiers.RIGHT_BUTTON_MASK.getValue();
        }
        return modifiers;
    }

    /**
     * Returns null for a null node or for a node that is not attached to a scene.
     */
    public static Window getWindowForNode(Node node) {
        if (node == null) {
            return null;
        }
        Scene scene = node.getScene();
        return (scene != null) ? scene.getWindow() : null;
    }

    /**
     * Builds the engine's modifier object from the same four keys that getModifiers reads.
     */
    public static BrowserKeyEvent.KeyModifiers getBrowserKeyModifiers(KeyEvent keyEvent) {
        BrowserKeyEvent.KeyModifiersBuilder builder = new BrowserKeyEvent.KeyModifiersBuilder();
        if (keyEvent.isShiftDown()) {
            builder.shiftDown();
        }
        if (keyEvent.isControlDown()) {
            builder.ctrlDown();
        }
        if (keyEvent.isAltDown()) {
            builder.altDown();
        }
        if (keyEvent.isMetaDown()) {
            builder.metaDown();
        }
        return builder.build();
    }

    /**
     * Embedded windows defer to SwingUtil's check and ignore the given factor. Other windows ask
     * Native about the factor.
     */
    public static boolean isDpiAware(Window window, double deviceScaleFactor) {
        boolean embeddedWindow = window instanceof EmbeddedWindow;
        return embeddedWindow ? SwingUtil.isDpiAware() : isDpiAware(deviceScaleFactor);
    }

    public static boolean isDpiAware(double deviceScaleFactor) {
        return Native.getInstance().isDpiAware(deviceScaleFactor);
    }

    public static Color convertToFXColor(java.awt.Color color) {
        // AWT alpha runs from 0 to 255 while JavaFX opacity runs from 0 to 1, so 128 becomes about
        // 0.502.
        double alpha = color.getAlpha() / 255D;
        return Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    public static java.awt.Color convertToAWTColor(Color color) {
        // Each channel is scaled by 255 and truncated, so 0.5 becomes 127, not 128.
        int red = color.getRed() == 0 ? 0 : (int) (color.getRed() * 255);
        int green = color.getGreen() == 0 ? 0 : (int) (color.getGreen() * 255);
        int blue = color.getBlue() == 0 ? 0 : (int) (color.getBlue() * 255);
        int alpha = color.getOpacity() == 0 ? 0 : (int) (color.getOpacity() * 255);
        return new java.awt.Color(red, green, blue, alpha);
    }

    /**
     * A null runnable is ignored. On the FX thread the runnable runs directly, because queuing it
     * and then waiting would block the very thread that has to run it.
     */
    public static void invokeInUiThreadAndWait(Runnable runnable) {
        if (runnable == null) return;

        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            FutureTask<Runnable> task = new FutureTask<Runnable>(runnable, null);
            Platform.runLater(task);
            try {
                // Blocks until the task has run. If the wait is interrupted, the interrupt flag is
                // restored and the method returns without waiting further. A failure inside the
                // runnable is rethrown wrapped in a RuntimeException.
                task.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Works on a copy, so the argument is never changed. The scale factor comes from the display
     * holding the window's native handle. When that factor is not DPI-aware, both coordinates are
     * multiplied and rounded, so (100, 50) at 1.5 gives (150, 75).
     */
    public static Point getDpiAwareCoordinatesForWindow(Point point, Window window) {
        Point result = new Point(point);
        long windowHandle = Native.getInstance().getWindowHandle(window);
        String displayID = SharedMemoryLibrary.getInstance().getDisplayIdForWindow(windowHandle);
        double scaleFactor = SharedMemoryLibrary.getInstance().getScaleFactorForDisplay(displayID);
        if (!isDpiAware(scaleFactor)) {
            result.x = (int)Math.round(result.x * scaleFactor);
            result.y = (int)Math.round(result.y * scaleFactor);
        }
        return result;
    }

    /**
     * Returns null when the window is not embedded or its host is not a JFXPanel.
     */
    public static JFXPanel getJFXPanel(Window window) {
        Object embeddedOuter = getEmbeddedOuter(window);
        return embeddedOuter instanceof JFXPanel ? (JFXPanel) embeddedOuter : null;
    }

    /**
     * Follows the toolkit's private fields by reflection. The window's peer must be an
     * EmbeddedStage, whose host field is read, and the host's field referring to its enclosing
     * instance gives the outer object. A non-embedded or null peer returns null directly, and any
     * exception along the way, such as a missing field, also returns null.
     */
    public static Object getEmbeddedOuter(Window window) {
        try {
            TKStage peer = window.impl_getPeer();
            Class<?> embeddedStageClass = Class.forName(
                    "com.sun.javafx.tk.quantum.EmbeddedStage");
            if (!embeddedStageClass.isInstance(peer)) {
                return null;
            }
            Field host = embeddedStageClass.getDeclaredField("host");
            host.setAccessible(true);
            Object hostValue = host.get(window.impl_getPeer());
            Field hostOuterField = hostValue.getClass().getDeclaredField("this$0");
            hostOuterField.setAccessible(true);
            return hostOuterField.get(hostValue);
        } catch (Exception e) {
            return null;
        }
    }
}
