/*
 * Undoes the full-screen swap when the browser channel that carried the full-screen view goes
 * away. It listens to channel removals on the IPC object and acts only on a browser channel with
 * the id it was given. On the JavaFX thread it first waits on the latch shared with
 * FullscreenWidgetListener, then hides the full-screen view and puts the normal view back.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.LatchUtil;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

/**
 * Removes the full-screen view.
 */
final class FullscreenWidgetRemover extends IPCChannelAdapter {
  private int channelId;
  private IPC ipc;
  final CountDownLatch latch;
  final LightWeightWidget widget;

  FullscreenWidgetRemover(LightWeightWidget widget, int channelId, IPC ipc,
                          CountDownLatch latch) {
    super();
    this.widget = widget;
    this.channelId = channelId;
    this.ipc = ipc;
    this.latch = latch;
  }

  @Override
  public void onChannelRemoved(final Channel channel) {
    final ChannelType channelType = channel.getType();
    final boolean isBrowser = channelType == ChannelType.Browser;
    final boolean isEqualId = channel.getChannelId() == channelId;
    // Removals of other channels, or of non-browser channels with the same id, are ignored.
    if (isEqualId && isBrowser) {
      // Unregisters itself so the restore runs at most once per full-screen session.
      ipc.removeIPCChannelListener(this);
      Platform.runLater(new Runnable() {
        private FullscreenWidgetRemover owner;
        {
          owner = FullscreenWidgetRemover.this;
        }

        @Override
        public void run() {
          // Blocks until FullscreenWidgetListener has created the view; the exception is handed to
          // LatchUtil for the case where that wait fails.
          LatchUtil.await(
            owner.latch, new IllegalStateException("Fullscreen widget has not been created.")
          );
          owner.widget.fullscreenView.hideRenderView();
          owner.widget.getChildren().remove(owner.widget.fullscreenView);
          owner.widget.getChildren().add(owner.widget.view);
          // Cleared so that LightWeightWidget routes calls back to the normal view.
          owner.widget.fullscreenView = null;
        }
      });
    }
  }
}
