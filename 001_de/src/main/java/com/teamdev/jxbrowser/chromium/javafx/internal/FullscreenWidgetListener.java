/*
 * Turns the browser's request to show a full-screen view into a swap of the widget's child node.
 * On the request, it looks up the announced browser channel and registers a
 * FullscreenWidgetRemover for that channel. It then queues work on the JavaFX thread that builds
 * the full-screen view and puts it in place of the normal view. The latch it shares with the
 * remover is released only after that swap, so the remover's reverse swap cannot run on a view
 * that does not exist yet.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelAdapter;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageType;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnShowFullscreenWidgetMessage;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

/**
 * Creates the full-screen view when it is requested. The latch is released once the
 * full-screen view has been created and prevents deleting it before that.
 */
final class FullscreenWidgetListener extends ChannelAdapter {
  /**
   * Widget whose children are swapped; the full-screen view is stored back into its fullscreenView
   * field.
   */
  private LightWeightWidget widget;

  FullscreenWidgetListener(LightWeightWidget widget) {
    super();
    this.widget = widget;
  }

  @Override
  public void onMessageReceived(Message message) {
    MessageType type = message.getType();
    switch (type) {
      case OnShowFullscreenWidget: {
        final OnShowFullscreenWidgetMessage m = (OnShowFullscreenWidgetMessage) message;
        final int channelId = m.channelId;

        final IPC ipc = widget.view.getIPC();
        // waitChannel is only called when the channel is not yet known. getChannel can still
        // return null, and then the request is dropped.
        if (!ipc.hasChannel(channelId, ChannelType.Browser)) {
          ipc.waitChannel(channelId, ChannelType.Browser);
        }

        final Channel channel = ipc.getChannel(channelId, ChannelType.Browser);
        if (channel == null) {
          break;
        }

        // A fresh latch is made for each request and handed to the remover for that request.
        final CountDownLatch latch = new CountDownLatch(1);
        // The remover is registered before the swap is queued, so a channel removal that arrives
        // early is still seen and waits on the latch.
        ipc.addIPCChannelListener(new FullscreenWidgetRemover(widget, channelId, ipc, latch));
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            widget.fullscreenView = new LightWeightWidgetView(ipc, channel);
            widget.getChildren().remove(widget.view);
            widget.getChildren().add(widget.fullscreenView);

            // Counted down last, after the full-screen view is in the scene graph, so the remover
            // always finds a non-null fullscreenView.
            latch.countDown();
          }
        });
        break;
      }
    }
  }
}
