/*
 * Shows one background-dialog message per dialog id while an installer dialog is open and closes
 * that message when the dialog closes. Messages are held through weak references registered on a
 * shared queue. Each notify first drains that queue to remove entries whose message was collected,
 * then handles the open or close. All map access synchronizes on dialogMessages.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InstallerDialogListener implements LauncherListener<InstallerDialogEvent> {

	/**
	 * Static, so every listener instance registers its references on the same queue.
	 */
	private static final ReferenceQueue<Message> messageReferenceQueue = new ReferenceQueue<Message>();

	private static class MessageReference extends WeakReference<Message> {

		/**
		 * The key lets a reference taken off the queue find and remove its own map entry.
		 */
		private String key;

		MessageReference(String key, Message referent) {
			super(referent, messageReferenceQueue);
			this.key = key;
		}

		@Override
		public void clear() {
			super.clear();
			// Nulling the key makes cleanup skip a reference that was already replaced or removed.
			// Without this, a stale queued reference could delete a newer entry stored under the
			// same dialog id.
			key = null;
		}
	}

	private final Map<String, MessageReference> dialogMessages = new HashMap<String, MessageReference>();
	private Launcher launcher;

	public InstallerDialogListener(final Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void notify(final InstallerDialogEvent event) {
		cleanup();

		if (event.isOpened()) {
			notifyOpened(event);
		} else {
			notifyClosed(event);
		}
	}

	private void notifyOpened(final InstallerDialogEvent event) {
		Message message = null;
		synchronized (dialogMessages) {
			MessageReference messageReference = dialogMessages.get(event.getDialogId());
			if (messageReference != null) {
				message = messageReference.get();
			}

			// Reached when no entry exists or its message was collected; the dead reference is
			// cleared before a new message replaces it.
			if (message == null) {
				if (messageReference != null) {
					messageReference.clear();
				}

				message = launcher.showMessage(MessageType.BACKGROUND_DIALOG,
						Messages.getString("InstallerDialogListener.ConfirmBackgroundDialog"), event.getDialogName());
				// The map holds the message only weakly, so it stays alive only while other code
				// references it.
				dialogMessages.put(event.getDialogId(), new MessageReference(event.getDialogId(), message));
			}
		}
	}

	private void notifyClosed(final InstallerDialogEvent event) {
		Message message = null;
		synchronized (dialogMessages) {
			final MessageReference messageReference = dialogMessages.remove(event.getDialogId());
			if (messageReference != null) {
				message = messageReference.get();
				messageReference.clear();
			}
		}
		// The message is closed after the lock is released.
		if (message != null) {
			message.close();
		}
	}

	private void cleanup() {
		Reference<? extends Message> reference = null;
		synchronized (dialogMessages) {
			while ((reference = messageReferenceQueue.poll()) != null) {
				final String key = ((MessageReference) reference).key;
				if (key != null) {
					dialogMessages.remove(key);
				}
				reference.clear();
			}
		}
	}

}
