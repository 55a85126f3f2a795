package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Message {
	
	private MessageType type;
	private String content;
	private Launcher launcher;
	private FutureTask<Message> future;

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setMessage(String message) {
		this.content = message;
	}

	public void startDisplay(final Date bootTime) {
		// A timeout of -1 keeps the message until close is called. Otherwise a Timeline closes it
		// after the timeout in milliseconds.
		if (type.getTimeout() != -1) {
			final Timeline timeline = new Timeline();
			final EventHandler<ActionEvent> onFinished = new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent t) {
					close();
				}
			};
			final KeyFrame keyFrame = new KeyFrame(
					Duration.millis(type.getTimeout()),
					onFinished);
			timeline.getKeyFrames().add(keyFrame);
			timeline.play();
		}
	}

	public FutureTask<Message> close() {
		// The future is replaced by the closing task, so a later waitFor waits for the close
		// rather than the display.
		return future = launcher.closeMessage(this);
	}

	public Launcher getLauncher() {
		return launcher;
	}

	public void setLauncher(Launcher launcher) {
		this.launcher = launcher;
	}

	synchronized FutureTask<Message> getFuture() {
		return future;
	}

	FutureTask<Message> display() {
		return future = getLauncher().start(new Task<Message>() {
			@Override
			public Message call() {
				final MessageType type = getType();
				final String message = getContent();
				try {
					// Single quotes in the content are escaped because it is embedded in a
					// single-quoted JavaScript string.
					getLauncher().executeScript(
							"showMessage('" + JavascriptBridge.escapeSingleQuote(message) + "','"
							+ type.toCssClass() + "')");
				} catch (Exception e) {
					// A failed internal-error message goes to a Swing dialog instead of being
					// reported again, which would repeat the same failing path.
					if (type != MessageType.INTERNAL_ERROR) {
						getLauncher()
								.showMessage(
										MessageType.INTERNAL_ERROR,
										Messages.getString("Launcher.InternalErrorDisplayMessageGeneral"),
										message, e);
					} else {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(
										null,
										message,
										Messages.getString("Launcher.InternalErrorGeneralCaption"),
										JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
				startDisplay(new Date());
				return Message.this;
			}
		}, true);
	}

	/**
	 * Returns this at once when the message was never displayed or closed.
	 */
	public Message waitFor() throws InterruptedException, ExecutionException {
		if (future != null) {
			return future.get();
		}
		return this;
	}

	@Override
	public String toString() {
		return getContent();
	}

}
