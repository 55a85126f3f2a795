/*
 * Shows a browser popup, for example a drop-down list, as a JavaFX Popup placed over its owner
 * view. show() resolves the popup's browser channel and wraps it in a view that swallows mouse,
 * key and scroll events. It then opens the Popup on the JavaFX thread and hooks listeners that
 * call dispose() when the owner window moves, the owner loses focus or the owner is scrolled.
 * dispose() only asks the browser to close the popup. The actual teardown (unhooking listeners and
 * hiding the Popup) happens when the IPC layer reports that the popup's browser channel was
 * removed.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.DisposePopupMessage;

import java.awt.Rectangle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.stage.Popup;
import javafx.stage.Window;

public class LightWeightPopup {

  private final int channelId;
  /**
   * Popup position and size in the owner view's coordinates; show() may scale these values in
   * place.
   */
  private final Rectangle bounds;
  private final double deviceScaleFactor;
  private final KeyEventConsumer keyEventConsumer;
  private final MouseEventConsumer mouseEventConsumer;
  private final ScrollEventConsumer scrollEventConsumer;

  final LightWeightWidgetView ownerView;
  final WindowMoveListener windowMoveListener;
  final FocusChangeListener focusChangeListener;
  final ScrollDismissHandler scrollDismissHandler;

  /**
   * Null until the JavaFX runnable in show() has run, so the teardown code checks it first.
   */
  Popup popup;

  private Channel channel;
  LightWeightWidgetView popupView;

  public LightWeightPopup(LightWeightWidgetView ownerView, int channelId, Rectangle bounds,
                          double deviceScaleFactor) {
    this.ownerView = ownerView;
    this.channelId = channelId;
    this.bounds = bounds;
    this.deviceScaleFactor = deviceScaleFactor;

    focusChangeListener = new FocusChangeListener();
    windowMoveListener = new WindowMoveListener();
    scrollDismissHandler = new ScrollDismissHandler();
    mouseEventConsumer = new MouseEventConsumer();
    keyEventConsumer = new KeyEventConsumer();
    scrollEventConsumer = new ScrollEventConsumer();
  }

  public void dispose() {
    // Does nothing before show() has found a channel, or once the channel is closed, so repeated
    // calls from several listeners are harmless.
    if (channel != null && !channel.isClosed()) {
      popupView.hideRenderView();

      popupView.removeEventHandler(MouseEvent.ANY, mouseEventConsumer);
      popupView.removeEventHandler(KeyEvent.ANY, keyEventConsumer);
      popupView.removeEventHandler(ScrollEvent.ANY, scrollEventConsumer);

      // Only requests closing; hiding the Popup waits for the channel-removed callback registered
      // in show().
      channel.send(new DisposePopupMessage());
    }
  }

  public void show() {
    final IPC ipc = ownerView.getIPC();
    if (!ipc.hasChannel(channelId, ChannelType.Browser)) {
      ipc.waitChannel(channelId, ChannelType.Browser);
    }
    channel = ipc.getChannel(channelId, ChannelType.Browser);
    if (channel == null) {
      return;
    }

    // The consumers stop events inside the popup from reaching nodes beneath it.
    popupView = new LightWeightPopupWidgetView(ipc, channel);
    popupView.addEventHandler(MouseEvent.ANY, mouseEventConsumer);
    popupView.addEventHandler(KeyEvent.ANY, keyEventConsumer);
    popupView.addEventHandler(ScrollEvent.ANY, scrollEventConsumer);

    final long popupChannelId = channel.getChannelId();
    // Hides the popup once its browser channel has been removed.
    ipc.addIPCChannelListener(new IPCChannelAdapter() {
      @Override
      public void onChannelRemoved(final Channel removedChannel) {
        final boolean isBrowser = removedChannel.getType() == ChannelType.Browser;
        final boolean isEqualId = removedChannel.getChannelId() == popupChannelId;
        if (isEqualId && isBrowser) {
          ipc.removeIPCChannelListener(this);
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              ownerView.setPopupShown(false);
              Scene scene = ownerView.getScene();
              // The owner may have left its window by now; in that case there are no window
              // listeners left to remove.
              if (scene != null && scene.getWindow() != null) {
                Window parentWindow = scene.getWindow();
                parentWindow.xProperty().removeListener(windowMoveListener);
                parentWindow.yProperty().removeListener(windowMoveListener);
              }
              ownerView.focusedProperty().removeListener(focusChangeListener);
              ownerView.removeEventHandler(ScrollEvent.SCROLL, scrollDismissHandler);
              if (popup != null) {
                popup.hide();
              }
            }
          });
        }
      }
    });

    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        Window parentWindow = null;
        Scene scene = ownerView.getScene();
        if (scene != null) {
          parentWindow = scene.getWindow();
        }

        // Without a window the Popup is never shown and no dismiss listeners are attached.
        if (parentWindow == null) {
          // Window could not be found.
          return;
        }

        if (!FXUtil.isDpiAware(deviceScaleFactor)) {
          // The runtime is not DPI aware, so scale the popup bounds by the device scale factor.
          bounds.x *= deviceScaleFactor;
          bounds.y *= deviceScaleFactor;
          bounds.width *= deviceScaleFactor;
          bounds.height *= deviceScaleFactor;
        }

        StackPane popupRoot = new StackPane();
        popupRoot.getChildren().add(popupView);
        // Minimum size keeps the root at the popup's full size even before the content has been
        // laid out.
        popupRoot.setMinWidth(bounds.width);
        popupRoot.setMinHeight(bounds.height);

        ownerView.setPopupShown(true);
        parentWindow.xProperty().addListener(windowMoveListener);
        parentWindow.yProperty().addListener(windowMoveListener);
        ownerView.focusedProperty().addListener(focusChangeListener);
        ownerView.addEventHandler(ScrollEvent.SCROLL, scrollDismissHandler);

        popup = new Popup();
        // Disables JavaFX's automatic repositioning, so the Popup stays at the computed spot even
        // near screen edges.
        popup.setAutoFix(false);
        popup.getContent().add(popupRoot);
        // Uses the possibly scaled bounds, so position and size stay in the same units.
        Point2D location = ownerView.localToScreen(bounds.x, bounds.y);
        Transform transform = ownerView.getLocalToSceneTransform();
        double cos = transform.getMxx();
        double sin = transform.getMyx();
        // Rotation is taken from the local-to-scene transform: for a 90° turn mxx is 0 and myx is
        // 1, which gives acos(0) = 90°. When myx is 0 or less the sign is flipped, so myx = -1
        // gives -90°.
        double angle = Math.toDegrees(Math.acos(cos));
        if (sin <= 0) {
          angle = -angle;
        }
        popupRoot.getTransforms().add(new Rotate(angle));
        // Lay out the popup content.
        popup.getScene().getRoot().layout();
        popupRoot.getBoundsInParent();
        // Show the popup at the popup bounds location.
        popup.show(parentWindow, location.getX(), location.getY());
      }
    });
  }

  /**
   * Moving the owner window in either axis closes the popup instead of moving it along.
   */
  final class WindowMoveListener implements ChangeListener {
    private LightWeightPopup _owner = LightWeightPopup.this;

    @Override
    public void changed(ObservableValue observableValue, Object o, Object o1) {
      _owner.dispose();
    }
  }

  /**
   * Closes the popup only when focus is lost, not when it is gained.
   */
  final class FocusChangeListener implements ChangeListener {
    private LightWeightPopup _owner = LightWeightPopup.this;

    @Override
    public void changed(ObservableValue observableValue, Object o, Object newValue) {
      Boolean focused = (Boolean) newValue;
      if (!focused) {
        _owner.dispose();
      }
    }
  }

  /**
   * Registered for ScrollEvent.SCROLL on the owner, so scrolling the page under the popup closes
   * it.
   */
  final class ScrollDismissHandler implements EventHandler {
    private LightWeightPopup _owner = LightWeightPopup.this;

    @Override
    public void handle(Event event) {
      _owner.dispose();
    }
  }

  /**
   * Consume mouse events to prevent clicks propagation.
   */
  static final class MouseEventConsumer implements EventHandler {
    @Override
    public void handle(Event event) {
      MouseEvent mouseEvent = (MouseEvent) event;
      mouseEvent.consume();
    }
  }

  /**
   * Consume keyboard events to prevent keyboard events propagation.
   */
  static final class KeyEventConsumer implements EventHandler {
    @Override
    public void handle(Event event) {
      KeyEvent keyEvent = (KeyEvent) event;
      keyEvent.consume();
    }
  }

  /**
   * Like the other consumers, this stops scroll events from leaving the popup view.
   */
  static final class ScrollEventConsumer implements EventHandler {
    @Override
    public void handle(Event event) {
      ScrollEvent scrollEvent = (ScrollEvent) event;
      scrollEvent.consume();
    }
  }

}
