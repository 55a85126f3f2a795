/*
 * Lets the user drag the launcher window around by its embedded browser view. A press handler,
 * registered for the whole life of this object, records the screen position of each press; between
 * beginLauncherMove and endLauncherMove a drag handler hands each drag event to the launcher as a
 * task. That task computes the offset from the last recorded point, advances the point and passes
 * the delta to launcher.move. Both handlers read and write the start coordinates under a lock on
 * the outer instance, and shutdown removes both handlers.
 */
package de.ixveza.eclipse.launcher.behavior;

import com.teamdev.jxbrowser.chromium.javafx.BrowserView;

import de.ixveza.eclipse.launcher.Launcher;

import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class LauncherMoveManagement {

    private class MousePressedHandler implements EventHandler<MouseEvent> {

        @Override
        public void handle(MouseEvent event) {
            // Resetting the start point on each press keeps a new drag from including the distance
            // the pointer moved since the previous drag.
            synchronized (LauncherMoveManagement.this) {
                startX = event.getScreenX();
                startY = event.getScreenY();
            }
        }
    }

    private class MouseDraggedHandler implements EventHandler<MouseEvent> {

        @Override
        public void handle(MouseEvent event) {
            launcher.start(new Task<Void>() {

                @Override
                protected Void call() throws Exception {
                    double newX = event.getScreenX();
                    double newY = event.getScreenY();

                    int dx = 0;
                    int dy = 0;
                    synchronized (LauncherMoveManagement.this) {
                        // Offsets are measured from the previous drag event, not from the press,
                        // and the int cast truncates toward zero: start (100, 200) and event
                        // (105.6, 198) give dx 5 and dy -2, and the start becomes (105.6, 198).
                        dx = (int) (newX - startX);
                        dy = (int) (newY - startY);

                        startX = newX;
                        startY = newY;
                    }

                    launcher.move(dx, dy);

                    return null;
                }
            }, true);
        }
    }

    private Launcher launcher;
    private BrowserView browserView;
    private Double startX = 0d;
    private Double startY = 0d;
    private MouseDraggedHandler mouseDragHandler;
    private MousePressedHandler mousePressedHandler;

    public LauncherMoveManagement(Launcher launcher, BrowserView browserView) {
        this.launcher = launcher;
        this.browserView = browserView;

        mousePressedHandler = new MousePressedHandler();
        browserView.addEventHandler(MouseEvent.MOUSE_PRESSED, mousePressedHandler);
    }

    /**
     * Removes any earlier drag handler first, so repeated calls never leave two handlers moving
     * the window.
     */
    public void beginLauncherMove() {
        if (mouseDragHandler != null) {
            unregisterDragHandler();
        }

        mouseDragHandler = new MouseDraggedHandler();
        browserView.addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseDragHandler);
    }

    public void endLauncherMove() {
        if (mouseDragHandler != null) {
            unregisterDragHandler();
        }

        unregisterDragHandler();
    }

    private void unregisterDragHandler() {
        if (mouseDragHandler != null) {
            browserView.removeEventHandler(MouseEvent.MOUSE_DRAGGED, mouseDragHandler);
            mouseDragHandler = null;
        }
    }

    /**
     * The press handler is removed only here, so it stays active across begin and end calls.
     */
    public void shutdown() {
        if (mouseDragHandler != null) {
            unregisterDragHandler();
        }

        browserView.removeEventHandler(MouseEvent.MOUSE_PRESSED, mousePressedHandler);
    }

}
