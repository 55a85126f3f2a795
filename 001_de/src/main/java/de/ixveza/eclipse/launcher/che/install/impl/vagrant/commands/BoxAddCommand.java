/*
 * Builds and runs "vagrant box add", appending "add" after the parent BoxSubCommand's "box". apply
 * adds the provider, an optional name and the box source, and validate requires a name or a url.
 * process reads the tool's output to drive a progress monitor. The provider defaults to virtualbox
 * and is left out when set to null.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.AnsiControlFilterStream;
import de.ixveza.eclipse.launcher.che.install.impl.commands.io.ExpectedOutputProgress;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

/**
 * <code>vagrant box add</code> subcommand.
 */
public class BoxAddCommand extends Command<BoxAddCommand, Void> {

	private String provider = Vagrant.PROVIDER_VIRTUALBOX;

	private String name;

	private String url;

	public BoxAddCommand(BoxSubCommand parentPart) {
		super(parentPart);
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		return cmd.arg("add");
	}

	@Override
	protected ProcessBuilder apply(ProcessBuilder cmd) {
		if (provider != null) {
			cmd.args("--provider", provider);
		}
		// With a url, the name becomes --name and the url is the positional argument; without one,
		// the name itself is the positional box identifier. For example, name "che" and url
		// "che.box" give --provider virtualbox --name che che.box.
		if (url != null) {
			if (name != null) {
				cmd.args("--name", name);
			}
			cmd.arg(url);
		} else {
			cmd.arg(name);
		}
		return cmd;
	}

	/**
	 * @param name
	 *            specify box provider (defaults to <code>virtualbox</code>).
	 * @return this for chaining.
	 */
	public BoxAddCommand provider(String name) {
		this.provider = name;
		return this;
	}

	/**
	 * @param name
	 *            assign the name <name> to the box (defaults to the one found
	 *            in the metadata.json).
	 * @return this for chaining.
	 */
	public BoxAddCommand name(String name) {
		this.name = name;
		return this;
	}

	/**
	 * @param url
	 *            URL of a remote box or a local .box file or a vagrant Cloud
	 *            identifier.
	 * @return this for chaining.
	 */
	public BoxAddCommand url(String url) {
		this.url = url;
		return this;
	}

	@Override
	protected void validate() {
		// apply needs one of the two values for the positional argument, so running with neither
		// set fails here.
		if (name == null && url == null) {
			throw new IllegalStateException("Need at least one of <name> or <url>");
		}
	}

	@Override
	protected Void process(InputStream in, ProgressMonitor monitor) throws IOException {
		// The task label shows the name when one is set and falls back to the url.
		String box = (name == null) ? url : name;
		final String task = String.format("Adding box %s", box);
		monitor.setCurrentTaskName(task);

		new ExpectedOutputProgress() {
			@Override
			protected String message(String line) {
				// Only lines that match MESSAGE_PATTERN supply status text, taken from group 1;
				// any other line yields null.
				Matcher matcher = MESSAGE_PATTERN.matcher(line);
				return matcher.matches() ? matcher.group(1) : null;
			}

			@Override
			protected String formatMessage(String message, int percent) {
				String formattedMessage = super.formatMessage(message, percent);
				// When the base formatting is empty, only the task label is shown; otherwise the
				// label prefixes the text, as in "Adding box che: <text>".
				if (Commons.isEmpty(formattedMessage)) {
					return task;
				}
				return String.format("%s: %s", task, formattedMessage);
			}
		}.expect(new ExpectedOutputProgress.PercentagePatternExpectation(PROGRESS_PATTERN, 1, 0, .01) {
			@Override
			protected double parsePercentage(String percent) {
				// A reading of "100" is not parsed as a percentage but returned as
				// UNMATCHED_PROGRESS; completion is signalled by monitor.done() after the stream
				// ends.
				if ("100".equals(percent)) {
					return UNMATCHED_PROGRESS;
				}
				return super.parsePercentage(percent);
			}
		}).run(new AnsiControlFilterStream(in), monitor);
		monitor.done();
		return null;
	}

}
