/*
 * Hosts a browser's off-screen view as a JavaFX node and swaps in a full-screen view when the
 * browser asks for one. The normal view is created at once, added as a child later on the JavaFX
 * thread, and kept for the widget's lifetime. fullscreenView is set and cleared by
 * FullscreenWidgetListener and FullscreenWidgetRemover. Calls about focus, input forwarding,
 * tooltip, image and dispose go to whichever view is current. Handler setters, listeners,
 * drag-and-drop and scale always use the normal view.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.EditorCommand;
import com.teamdev.jxbrowser.chromium.InputEventsHandler;
import com.teamdev.jxbrowser.chromium.events.GestureEvent;
import com.teamdev.jxbrowser.chromium.internal.Environment;
import com.teamdev.jxbrowser.chromium.internal.LightWeightWidgetListener;
import com.teamdev.jxbrowser.chromium.internal.MacShortcutSupport;
import com.teamdev.jxbrowser.chromium.internal.ReflectionUtil;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * A light-weight {@link Widget} bound to a specific {@link Browser}, which is passed in the
 * constructor.
 */
public class LightWeightWidget extends Widget {

  final LightWeightWidgetView view;
  LightWeightWidgetView fullscreenView;

  public LightWeightWidget(Browser browser) {
    // The IPC object and channel are fetched by calling the browser's getIPC and getChannel
    // methods through reflection.
    this((IPC) ReflectionUtil.invokeMethod(browser, "getIPC"),
         (Channel) ReflectionUtil.invokeMethod(browser, "getChannel"));
    if (Environment.isMac()) {
      // Mac shortcuts are wired only to the normal view, not to a later full-screen view.
      view.setMacShortcutSupport(new MacShortcutHandler(browser));
    }
  }

  public LightWeightWidget(IPC ipc, Channel browserChannel) {
    super(ipc, browserChannel);
    this.view = new LightWeightWidgetView(ipc, browserChannel);
    // Propagates the widget's visibility to the view.
    visibleProperty().addListener(new ChangeListener() {
      private LightWeightWidget widget = LightWeightWidget.this;

      @Override
      public void changed(ObservableValue observableValue, Object o, Object newValue) {
        Boolean visible = (Boolean) newValue;
        widget.view.setVisible(visible);
      }
    });
    // Added on the JavaFX thread, so right after construction the view is not yet a child.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        getChildren().add(view);
      }
    });

    // Full-screen requests arrive on the normal view's channel, so this listener drives the swap
    // for the widget's whole life.
    this.view.getChannel().addChannelListener(new FullscreenWidgetListener(this));
  }

  public void addLightWeightWidgetListener(LightWeightWidgetListener lightWeightWidgetListener) {
    view.addLightWeightWidgetListener(lightWeightWidgetListener);
  }

  public void removeLightWeightWidgetListener(LightWeightWidgetListener lightWeightWidgetListener) {
    view.removeLightWeightWidgetListener(lightWeightWidgetListener);
  }

  public List<LightWeightWidgetListener> getLightWeightWidgetListeners() {
    return view.getLightWeightWidgetListeners();
  }

  /**
   * Returns the full-screen view while one exists, and the normal view otherwise.
   */
  private LightWeightWidgetView currentView() {
    if (fullscreenView == null) {
      return view;
    }
    return fullscreenView;
  }

  @Override
  public void dispose() {
    // Only the current view is disposed; while in full screen the normal view is left alone.
    currentView().dispose();
  }

  @Override
  public void setKeyEventsHandler(InputEventsHandler<KeyEvent> keyEventsHandler) {
    // Event handlers go only to the normal view, even while a full-screen view is shown.
    view.setKeyEventsHandler(keyEventsHandler);
  }

  @Override
  public void setMouseEventsHandler(InputEventsHandler<MouseEvent> mouseEventsHandler) {
    view.setMouseEventsHandler(mouseEventsHandler);
  }

  @Override
  public void setScrollEventsHandler(InputEventsHandler<ScrollEvent> scrollEventInputEventsHandler) {
    view.setScrollEventsHandler(scrollEventInputEventsHandler);
  }

  @Override
  public void setGestureEventsHandler(InputEventsHandler<GestureEvent> gestureEventInputEventsHandler) {
  }

  public Image getImage() {
    return currentView().getImage();
  }

  /**
   * Checks whether DnD is currently enabled or not.
   *
   * @return true if DnD is enabled.
   *
   * @see #setDragAndDropEnabled(boolean)
   */
  @Override
  public boolean isDragAndDropEnabled() {
    return view.isDragAndDropEnabled();
  }

  /**
   * Enables and disables DnD support.
   *
   * @see #isDragAndDropEnabled()
   */
  @Override
  public void setDragAndDropEnabled(boolean dragAndDropEnabled) {
    view.setDragAndDropEnabled(dragAndDropEnabled);
  }

  /**
   * Returns scale factor.
   */
  public double getDeviceScaleFactor() {
    return view.getDeviceScaleFactor();
  }

  public void setToolTipText(String s) {
    currentView().setToolTipText(s);
  }

  public void focus() {
    currentView().focus();
  }

  public void unfocus() {
    currentView().unfocus();
  }

  public void forwardMouseWheelEvent(ScrollEvent event) {
    currentView().forwardMouseWheelEvent(event);
  }

  public void forwardMouseEvent(MouseEvent mouseEvent) {
    currentView().forwardMouseEvent(mouseEvent);
  }

  public void forwardKeyEvent(KeyEvent event) {
    currentView().forwardKeyEvent(event);
  }

  static final class MacShortcutHandler implements MacShortcutSupport {
    private final Browser browser;

    MacShortcutHandler(Browser browser) {
      this.browser = browser;
    }

    @Override
    public void handleKeyPress(Object keyEvt) {
      KeyEvent keyEvent = (KeyEvent) keyEvt;
      // Null means the keys have no mapping, and the event is left alone.
      EditorCommand command = MacShortcutsCommandFactory.create(keyEvent);
      if (command != null) {
        browser.executeCommand(-2L, command, null);
      }
    }
  }

}
