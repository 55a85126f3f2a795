/*
 * Runs "vagrant box list" and returns the box names, one for each output line that matches
 * BOX_PATTERN. The provider and version groups are captured, but only the name is kept.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>vagrant box list</code> subcommand.
 */
public class BoxListCommand extends Command<BoxListCommand, List<String>> {

	/**
	 * For example, "ubuntu/trusty64 (virtualbox, 1.2.3)" yields name ubuntu/trusty64, provider
	 * virtualbox and version 1.2.3. A bare single token such as "mybox" also matches, with the
	 * other groups null. Blank lines and multi-word sentences do not match.
	 */
	private static final Pattern BOX_PATTERN = Pattern
			.compile("^\\s*(\\S+)(?:\\s*\\(([^,\\)]+),\\s*(.*)\\))?\\s*$");

	private static final int GROUP_BOX_NAME = 1;

	private static final int GROUP_PROVIDER = 2;

	private static final int GROUP_BOX_VERSION = 3;

	public BoxListCommand(BoxSubCommand parentPart) {
		super(parentPart);
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		return cmd.arg("list");
	}

	@Override
	protected List<String> process(InputStream in, ProgressMonitor monitor) throws IOException {
		final List<String> boxes = new ArrayList<String>();
		// One matcher is created once and reset for each line instead of compiling a matcher per
		// line.
		final Matcher matcher = BOX_PATTERN.matcher("");

		IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {

			@Override
			public void line(String line) throws IOException {
				if (matcher.reset(line).matches()) {
					boxes.add(matcher.group(GROUP_BOX_NAME));
				}
			}
		});

		return boxes;
	}

}
