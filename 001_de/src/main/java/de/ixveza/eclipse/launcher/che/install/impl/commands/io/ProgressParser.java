package de.ixveza.eclipse.launcher.che.install.impl.commands.io;

import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Splits the stream at CR or LF, decodes each line as UTF-8, trims it, and reports non-empty lines
 * until done returns true.
 */
public abstract class ProgressParser {

	private ByteBuffer buffer = ByteBuffer.allocate(8192);

	private String currentMessage = null;
	private double currentProgress = 0d;

	public ProgressParser() {
	}

	public void run(InputStream in, ProgressMonitor monitor) throws IOException {
		int r;
		while ((r = in.read()) != -1) {
			switch (r) {
				case '\n' :
				case '\r' :
					// CR LF yields an empty second line, which processLine skips.
					if (processLine(monitor)) {
						return;
					}
					break;
				default :
					buffer(r);
					break;
			}
		}
		processLine(monitor);
	}

	private void buffer(int r) {
		// Grows by 1024 bytes whenever full, so lines longer than 8192 bytes are kept whole.
		if (!this.buffer.hasRemaining()) {
			grow();
		}
		this.buffer.put((byte) (r & 255));
	}

	private boolean processLine(ProgressMonitor monitor) {
		String line = readLine();
		if (line.length() != 0) {
			report(line, monitor);
			if (done(line)) {
				return true;
			}
		}
		return false;
	}

	private String readLine() {
		this.buffer.flip();
		byte[] lineBytes = new byte[this.buffer.limit()];
		this.buffer.get(lineBytes);
		this.buffer.clear();

		// Decoding the whole line at once keeps multi-byte characters intact.
		String line = new String(lineBytes, StandardCharsets.UTF_8);
		line = line.trim();
		return line;
	}

	private void grow() {
		this.buffer.flip();
		ByteBuffer grownBuffer = ByteBuffer.allocate(this.buffer.capacity() + 1024);
		grownBuffer.put(this.buffer);
		this.buffer = grownBuffer;
	}

	protected void report(String line, ProgressMonitor monitor) {
		boolean report = false;
		double progress = progress(line);
		// -1 or NaN keeps the last progress, and a null message keeps the last message. If either
		// changed, both current values are reported.
		if (progress != -1 && !Double.isNaN(progress)) {
			report = true;
			this.currentProgress = progress;
		}

		String message = message(line);
		if (message != null) {
			report = true;
			this.currentMessage = message.trim();
		}
		if (report) {
			report(this.currentMessage, this.currentProgress, monitor);
		}
	}

	/**
	 * Report message and progress. Message may be {@code null} and progress will
	 * be capped between {@code 0} and {@code 1}
	 */
	protected void report(String message, double progress, ProgressMonitor monitor) {
		double safeProgress = safeProgress(progress);
		// For example, 0.4567 becomes 46.
		int percent = (int) Math.round(100 * safeProgress);
		
		message = formatMessage(message, percent);
		
		if (message != null) {
			monitor.setCurrentTaskName(message);
		}
		monitor.workDone(safeProgress);
	}

	private static double safeProgress(double progress) {
		if (progress < 0)
			return 0d;
		if (progress > 1d)
			return 1d;
		return progress;
	}

	/**
	 * Format the message based on the percentage. Default implementation will ignore
	 * the value
	 */
	protected String formatMessage(String message, int percent) {
		return message;
	}

	/**
	 * Return the current progress for a line or a {@link Double#NaN} or {@code -1}
	 * value if the line does not affect the progress. Values outside of the range
	 * {@code 0} to {@code 1} will be restricted into that range. The parser should
	 * increase the returned progress if new values are expected.
	 */
	protected abstract double progress(String line);

	/**
	 * Return the current message for a line or {@code null} if a previous message
	 * should be still displayed.
	 */
	protected abstract String message(String line);

	/**
	 * Return true if no more output is expected or all informations have been
	 * processed.
	 */
	protected boolean done(String line) {
		return false;
	}
}
