/*
 * Bridges drag and drop between a JavaFX node and the browser engine reached over a Channel. A
 * drag that the engine starts arrives through onStartDragging, which arms the dragging flag.
 * handleMouseDragEvent then turns the node's mouse gesture into a JavaFX drag carrying the stored
 * DragAndDropData, or sends a drag-ended message if the mouse is released first. The inner
 * listener, exposed by getDragListener, reports the node's DragEvents back to the engine as target
 * and drag-ended messages. Both paths share dragDropData and the dragging flag, and the listener
 * scales coordinates by the factor last passed to handleMouseDragEvent.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.DragAndDropData;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.DragEndedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.DragTargetMessage;

import java.util.HashMap;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

public class DragAndDropSupport {
    /**
     * Static, so it is created once per class load, since JavaFX refuses a second DataFormat with
     * the same identifier. Custom page data travels in this format between the drag source and a
     * drop target.
     */
    private static final DataFormat customDataFormat = new DataFormat("jxbrowser/chromium-custom");

    private final Channel channel;
    private final DragEventListener dragListener;

    /**
     * True from onStartDragging until the drag ends, through sendDragEnded or DRAG_DONE. It
     * decides whether a mouse gesture becomes a JavaFX drag.
     */
    private boolean dragging;
    private boolean dragAndDropEnabled;

    private DragAndDropData dragDropData;
    private Point2D dragStartLocation;
    private Point2D componentLocation;
    /**
     * The listener divides event coordinates by this factor whenever the native DPI check for it
     * fails.
     */
    private double deviceScaleFactor;

    public DragAndDropSupport(Channel channel) {
        this.channel = channel;
        // Enabled by default. Boolean.valueOf yields true only for "true" in any letter case, so
        // any other property value disables drag and drop.
        dragAndDropEnabled = Boolean.valueOf(System.getProperty("jxbrowser.chromium.dnd.enabled", "true"));
        dragListener = new DragEventListener();
    }

    public EventHandler<DragEvent> getDragListener() {
        return dragListener;
    }

    public boolean isDragAndDropEnabled() {
        return dragAndDropEnabled;
    }

    public void setDragAndDropEnabled(boolean enabled) {
        this.dragAndDropEnabled = enabled;
    }

    /**
     * Returns true only when the event was used for drag handling, so the caller can stop
     * processing it. Nothing happens while drag and drop is disabled.
     */
    public boolean handleMouseDragEvent(MouseEvent event, double deviceScaleFactor) {
        if (isDragAndDropEnabled()) {
            this.deviceScaleFactor = deviceScaleFactor;
            // A release while the engine's drag is still armed means no JavaFX drag took over, so
            // the engine is told the drag ended at its start point.
            if (dragging & event.getEventType().equals(MouseEvent.MOUSE_RELEASED)) {
                sendDragEnded();
                return true;
            }

            if (event.getEventType().equals(MouseEvent.MOUSE_DRAGGED)) {
                // JavaFX fires DRAG_DETECTED for this gesture only when the flag is true, so an
                // ordinary mouse drag with no engine drag stays a plain mouse event.
                event.setDragDetect(dragging);
            }

            if (dragging && event.getEventType().equals(MouseEvent.DRAG_DETECTED)) {
                Node source = (Node)event.getSource();
                // COPY is the only transfer mode offered to drop targets.
                Dragboard dragboard = source.startDragAndDrop(TransferMode.COPY);
                Map<DataFormat, Object> map = new HashMap<DataFormat, Object>();

                map.put(DataFormat.URL, dragDropData.getURL());
                map.put(DataFormat.PLAIN_TEXT, dragDropData.getText());
                map.put(DataFormat.HTML, dragDropData.getHTML());
                // All four formats are put even when some values are empty, so the DRAG_ENTERED
                // branch below finds each of them on the dragboard.
                map.put(customDataFormat, dragDropData.getCustomData());

                dragboard.setContent(map);
                return true;
            }
        }

        return false;
    }

    public DragAndDropData getDragDropData() {
        return dragDropData;
    }

    public void setDragDropData(DragAndDropData dragDropData) {
        this.dragDropData = dragDropData;
    }

    public void onStartDragging(Point2D dragStartLocation,
                                Point2D componentLocation,
                                DragAndDropData dragDropData) {
        // Locations and data are stored before the enabled check because sendDragEnded reads them
        // to compute the message coordinates.
        this.dragStartLocation = dragStartLocation;
        this.componentLocation = componentLocation;
        this.dragDropData = dragDropData;

        if (!isDragAndDropEnabled()) {
            // With drag and drop disabled, the engine's drag is finished at once instead of being
            // armed.
            sendDragEnded();
            return;
        }

        dragging = true;
    }

    private void sendDragEnded() {
        dragging = false;

        DragEndedMessage message = new DragEndedMessage();

        // Client coordinates are the start point relative to the component. A start of (500, 300)
        // with the component at (100, 50) gives (400, 250), and fractions are truncated.
        int targetX = (int)(dragStartLocation.getX() - componentLocation.getX());
        int targetY = (int)(dragStartLocation.getY() - componentLocation.getY());

        message.clientX = targetX;
        message.clientY = targetY;

        message.screenX = (int)dragStartLocation.getX();
        message.screenY = (int)dragStartLocation.getY();

        // Sending is skipped once the channel is closed, but dragging has already been cleared.
        if (!channel.isClosed()) {
            channel.send(message);
        }
    }

    /**
     * Translates the node's DragEvents into messages for the engine. dropped and dragEntered track
     * one pass of the pointer over the node, so leave, move and drop messages go out only after an
     * entry and not after a drop.
     */
    final class DragEventListener implements EventHandler {
        private boolean dropped;
        private boolean dragEntered;
        private DragAndDropSupport dragSupport;

        private DragEventListener() {
            dragSupport = DragAndDropSupport.this;
        }

        /**
         * Truncates to whole pixels before scaling. With a factor of 2.0 that is not DPI-aware, a
         * screen X of 301.7 becomes 301 and then 150.
         */
        private Point2D toScreenPoint(DragEvent event) {
            int screenX = (int)event.getScreenX();
            int screenY = (int)event.getScreenY();

            if (!FXUtil.isDpiAware(deviceScaleFactor)) {
                screenX = (int)(screenX / deviceScaleFactor);
                screenY = (int)(screenY / deviceScaleFactor);
            }

            return new Point2D(screenX, screenY);
        }

        /**
         * Same conversion as toScreenPoint, applied to node-local coordinates.
         */
        private Point2D toClientPoint(DragEvent event) {
            int clientX = (int)event.getX();
            int clientY = (int)event.getY();

            if (!FXUtil.isDpiAware(deviceScaleFactor)) {
                clientX = (int)(clientX / deviceScaleFactor);
                clientY = (int)(clientY / deviceScaleFactor);

            }

            return new Point2D(clientX, clientY);
        }

        @Override
        public final void handle(Event evt) {
            DragEvent event = (DragEvent)evt;
            // When disabled, the method returns before consume, so other handlers still see the
            // event.
            if (!isDragAndDropEnabled()) {
                return;
            }

            EventType eventType = event.getEventType();
            if (eventType.equals(DragEvent.DRAG_ENTERED)) {

                Dragboard dragboard = event.getDragboard();

                // Formats the dragboard lacks are sent as empty strings rather than null.
                String url = "";
                String html = "";
                String text = "";
                String customData = "";

                if (dragboard.hasUrl()) {
                    url = dragboard.getUrl();
                }

                if (dragboard.hasString()) {
                    text = dragboard.getString();
                }

                if (dragboard.hasHtml()) {
                    html = dragboard.getHtml();
                }

                if (dragboard.hasContent(customDataFormat)) {
                    customData = (String)dragboard.getContent(customDataFormat);
                }

                // Replaces the shared data, including any set by onStartDragging, so later move,
                // leave and drop messages carry what this drag offers.
                dragSupport.dragDropData = new DragAndDropData(url, "", text, html, customData, "");
                // flag 0: drag entered the target
                sendDragTargetMessage(0, toScreenPoint(event), toClientPoint(event), dragSupport.dragDropData);

                dragEntered = true;
                // Each entry starts a new pass and clears the drop state of an earlier drag.
                dropped = false;

            } else if (eventType.equals(DragEvent.DRAG_OVER)) {
                if (!dropped) {
                    // Whatever transfer mode the source proposes is accepted, so the node always
                    // acts as a valid drop target.
                    event.acceptTransferModes(event.getTransferMode());
                    Point2D screenPoint = toScreenPoint(event);
                    Point2D clientPoint = toClientPoint(event);
                    if (dragEntered) {
                        // flag 2: drag moved over the target
                        sendDragTargetMessage(2, screenPoint, clientPoint, dragSupport.dragDropData);
                    }
                }

            } else if (eventType.equals(DragEvent.DRAG_EXITED)) {
                if (!dropped && dragEntered) {
                    // The leave message carries no coordinates and reports no allowed operation.
                    DragTargetMessage message = new DragTargetMessage();

                    // flag 1: drag left the target
                    message.flag = 1;
                    message.operations = DragTargetMessage.WebDragOperation.WebDragOperationNone.getValue();
                    message.keyModifiers = 0;

                    message.url = dragSupport.dragDropData.getURL();
                    message.urlTitle = dragSupport.dragDropData.getURLTitle();
                    message.text = dragSupport.dragDropData.getText();
                    message.html = dragSupport.dragDropData.getHTML();
                    message.customData = dragSupport.dragDropData.getCustomData();
                    message.htmlBaseURL = dragSupport.dragDropData.getHTMLBaseURL();

                    dragSupport.channel.send(message);
                }
                // Cleared even after a drop, so a later DRAG_OVER sends no move messages until a
                // new entry.
                dragEntered = false;

            } else if (eventType.equals(DragEvent.DRAG_DONE)) {
                // DRAG_DONE reaches the drag source. Drop messages go out here only if this node
                // has not already handled DRAG_DROPPED for the same drag.
                if (!dropped) {
                    sendDropMessages(toScreenPoint(event), toClientPoint(event), dragEntered, dragSupport.dragDropData);
                    dropped = true;
                }
                // Ends the engine-started drag whatever the outcome.
                dragSupport.dragging = false;
            } else if (eventType.equals(DragEvent.DRAG_DROPPED)) {
                sendDropMessages(toScreenPoint(event), toClientPoint(event), dragEntered, dragSupport.dragDropData);
                dropped = true;
                // Reports the drop as successful to the source, which sees it in its DRAG_DONE.
                event.setDropCompleted(true);
            }

            // Every handled drag event is consumed so that it does not bubble up to parent nodes.
            event.consume();
        }

        private void sendDragTargetMessage(int flag,
                                           Point2D screenPoint,
                                           Point2D clientPoint,
                                           DragAndDropData dragDropData) {
            DragTargetMessage message = new DragTargetMessage();

            message.flag = flag;

            message.clientX = (int)clientPoint.getX();
            message.clientY = (int)clientPoint.getY();

            message.screenX = (int)screenPoint.getX();
            message.screenY = (int)screenPoint.getY();

            // Enter and move messages allow every operation, unlike the leave message.
            message.operations = DragTargetMessage.WebDragOperation.WebDragOperationEvery.getValue();
            message.keyModifiers = 0;

            message.url = dragDropData.getURL();
            message.urlTitle = dragDropData.getURLTitle();
            message.text = dragDropData.getText();
            message.html = dragDropData.getHTML();
            message.customData = dragDropData.getCustomData();
            message.htmlBaseURL = dragDropData.getHTMLBaseURL();

            dragSupport.channel.send(message);
        }

        /**
         * A drop message is sent only if the pointer had entered the node. The drag-ended message
         * is sent in every case, so the engine always learns that the drag finished at this point.
         */
        private void sendDropMessages(Point2D screenPoint,
                                      Point2D clientPoint,
                                      boolean dragEntered,
                                      DragAndDropData dragDropData) {

            int clientX = (int)clientPoint.getX();
            int clientY = (int)clientPoint.getY();
            int screenX = (int)screenPoint.getX();
            int screenY = (int)screenPoint.getY();
            DragTargetMessage.WebDragOperation operation = DragTargetMessage.WebDragOperation.WebDragOperationEvery;

            if (dragEntered) {
                DragTargetMessage message = new DragTargetMessage();

                // flag 3: dropped on the target
                message.flag = 3;

                message.clientX = clientX;
                message.clientY = clientY;

                message.screenX = screenX;
                message.screenY = screenY;

                message.operations = operation.getValue();
                message.keyModifiers = 0;

                message.url = dragDropData.getURL();
                message.urlTitle = dragDropData.getURLTitle();
                message.text = dragDropData.getText();
                message.html = dragDropData.getHTML();
                message.customData = dragDropData.getCustomData();
                message.htmlBaseURL = dragDropData.getHTMLBaseURL();

                dragSupport.channel.send(message);
            }

            // Reuses the coordinates and operation of the drop message.
            DragEndedMessage message = new DragEndedMessage();

            message.clientX = clientX;
            message.clientY = clientY;

            message.screenX = screenX;
            message.screenY = screenY;

            message.operations = operation.getValue();

            dragSupport.channel.send(message);
        }

    }

}
