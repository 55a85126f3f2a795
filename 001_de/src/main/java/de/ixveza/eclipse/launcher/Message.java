/*
 * Message holds a typed text that the launcher shows in its page. display runs a Task through the
 * launcher that calls the page's showMessage script, falls back to another message or a Swing
 * dialog if that fails, then starts the auto-close timer. display and close each store their
 * FutureTask in future, which waitFor blocks on.
 */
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

	/**
	 * CLOSED once removed from the launcher's messages (null before).
	 */
	public enum State {
		CLOSED
	}
	
	private MessageType type;
	private String content;
	private Launcher launcher;
	private FutureTask<Message> future;
	private volatile State state;
	private int timeout = MessageType.DEFAULT_TIMEOUT;

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public String getMessage() {
		return content;
	}

	public void setMessage(String message) {
		this.content = message;
	}

	public State getState() {
		return state;
	}

	void setState(State state) {
		this.state = state;
	}

	/**
	 * Milliseconds until the message hides itself; MessageType.DEFAULT_TIMEOUT keeps the type's
	 * timeout and MessageType.NO_TIMEOUT keeps it until closed. Set before the message is shown.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void startDisplay(final Date bootTime) {
		// An explicit setTimeout value wins, e.g. setTimeout(5000) gives 5000 ms; left at
		// DEFAULT_TIMEOUT, the type's own timeout is used instead.
		final int timeout = this.timeout != MessageType.DEFAULT_TIMEOUT ? this.timeout : type.getTimeout();
		if (timeout != MessageType.NO_TIMEOUT) {
			final Timeline timeline = new Timeline();
			final EventHandler<ActionEvent> onFinished = new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent t) {
					close();
				}
			};
			final KeyFrame keyFrame = new KeyFrame(
					Duration.millis(timeout),
					onFinished);
			timeline.getKeyFrames().add(keyFrame);
			timeline.play();
		}
	}

	public FutureTask<Message> close() {
		// Replaces the display future, so a later waitFor waits for the close rather than the
		// display.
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

	/**
	 * The script that shows this message in the page.
	 */
	protected String getShowMessageScript() {
		// Content sits inside a single-quoted script string, so its single quotes are escaped to
		// keep the call intact.
		return "showMessage('" + JavascriptBridge.escapeSingleQuote(getContent()) + "','" + getType().toCssClass() + "')";
	}

	FutureTask<Message> display() {
		return future = getLauncher().start(new Task<Message>() {
			@Override
			public Message call() {
				final MessageType type = getType();
				final String message = getContent();
				try {
					getLauncher().executeScript(getShowMessageScript());
				} catch (Exception e) {
					// A failing INTERNAL_ERROR message would otherwise report itself again and
					// again, so that type falls back to a Swing dialog instead.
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
				// The timer starts even when the script failed, so the message still closes after
				// its timeout.
				startDisplay(new Date());
				return Message.this;
			}
		}, true);
	}

	public Message waitFor() throws InterruptedException, ExecutionException {
		// Before display or close has run, future is null and the message itself is returned
		// without waiting.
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
