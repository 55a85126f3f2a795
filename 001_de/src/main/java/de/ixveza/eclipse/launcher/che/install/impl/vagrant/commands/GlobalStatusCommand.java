/*
 * Runs "vagrant global-status", adding --prune when requested, and turns the printed table into
 * Machine objects. process trims each line and feeds it to a small state machine. The machine
 * finds the header row, waits for the dashed separator, and parses rows until a blank or
 * non-matching line. Everything after that is ignored.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Machine;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.Vagrant;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>vagrant global-status</code> subcommand.
 */
public class GlobalStatusCommand extends Command<GlobalStatusCommand, List<Machine>> {

	private static final Pattern STATUS_HEADER_PATTERN = Pattern
			.compile("id\\s+name\\s+provider\\s+state\\s+directory");

	private static final Pattern STATUS_SEPARATOR_PATTERN = Pattern.compile("-+");

	/**
	 * For example, "a1b2c3d default virtualbox running /home/u/che" gives id, name, provider,
	 * state and directory in that order. The optional "not " lets a two-word state such as "not
	 * created" fill group 4, and the trailing .+ keeps a directory that contains spaces in one
	 * piece.
	 */
	private static final Pattern STATUS_LINE_PATTERN = Pattern
			.compile("(\\w+)\\s+(\\w+)\\s+(\\w+)\\s+((?:not )?\\w+)\\s+(.+)");

	private static final int GROUP_ID = 1;

	private static final int GROUP_NAME = 2;

	private static final int GROUP_PROVIDER = 3;

	private static final int GROUP_STATE = 4;

	private static final int GROUP_DIRECTORY = 5;

	private boolean prune;

	public GlobalStatusCommand(Vagrant parentPart) {
		super(parentPart);
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		return cmd.arg("global-status");
	}

	/**
	 * If <code>true</code> invalid entries are automatically pruned from the
	 * list.
	 * 
	 * @param prune
	 *            the flag
	 * @return this for chaining.
	 */
	public GlobalStatusCommand prune(boolean prune) {
		this.prune = prune;
		return this;
	}

	/**
	 * Same as calling {@link #prune(boolean)} with <code>true</code> flag.
	 * 
	 * @return this for chaining.
	 */
	public GlobalStatusCommand prune() {
		return prune(true);
	}

	@Override
	protected ProcessBuilder apply(ProcessBuilder cmd) {
		return cmd.optionalArg(prune, "--prune");
	}

	@Override
	protected List<Machine> process(InputStream in, ProgressMonitor monitor) throws IOException {
		final List<Machine> machines = new ArrayList<Machine>();

		IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {

			// The state is a field of the anonymous processor, so it persists across line calls: 0
			// searches for the header, 1 waits for the separator, 2 reads rows, and 3 skips the
			// rest.
			int state = 0;

			@Override
			public void line(String line) throws IOException {
				// Trimming first lets the whole-line matches() calls succeed despite leading or
				// trailing spaces.
				line = line.trim();
				switch (state) {
				case 0: /* search for start of list */
					if (STATUS_HEADER_PATTERN.matcher(line).matches()) {
						++state;
					}
					break;
				case 1: /* start of list found, search for end of header */
					if (STATUS_SEPARATOR_PATTERN.matcher(line).matches()) {
						++state;
					}
					break;
				case 2:
					// A blank line ends the table, so any text printed after it is skipped.
					if (line.isEmpty()) {
						++state;
						break;
					}
					Matcher matcher = STATUS_LINE_PATTERN.matcher(line);
					if (matcher.matches()) {
						Machine machine = new Machine();
						machine.setId(matcher.group(GROUP_ID));
						machine.setName(matcher.group(GROUP_NAME));
						machine.setProvider(matcher.group(GROUP_PROVIDER));
						String stateName = matcher.group(GROUP_STATE);
						Machine.MachineStatus status = Machine.MachineStatus.match(stateName);
						machine.setStatus(status);
						String location = matcher.group(GROUP_DIRECTORY);
						// VagrantEnvironment.getCheMachine compares this File with equals against
						// its profile directory, so the printed path must match that path exactly.
						machine.setLocation(new File(location));
						machines.add(machine);
					} else {
						// The first row that does not fit the pattern also ends the table, and any
						// rows after it are not parsed.
						++state; /* move into state 3 */
					}
					break;
				default: {
					/* skip line */
				}
				}
			}
		});

		return machines;
	}

}
