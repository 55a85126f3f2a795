/*
 * Runs "vagrant plugin list" and returns the plugin names, one for each output line that matches
 * PLUGIN_PATTERN. The version and modifier groups are captured but discarded.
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
 * <code>vagrant plugin list</code> subcommand.
 * 
 */
public class PluginListCommand extends Command<PluginListCommand, List<String>> {

	/**
	 * Unlike the box pattern, the comma part inside the parentheses is optional. "vagrant-vbguest
	 * (0.13.0)" matches with version 0.13.0 and null modifiers, while "vagrant-share (1.1.5,
	 * system)" gives modifiers "system". Any line consisting of a single token also matches.
	 */
	private static final Pattern PLUGIN_PATTERN = Pattern
			.compile("^\\s*(\\S+)(?:\\s*\\(([^,\\)]+)(?:,\\s*(.*))?\\))?\\s*$");

	private static final int GROUP_PLUGIN_NAME = 1;

	private static final int GROUP_PLUGIN_VERSION = 2;

	private static final int GROUP_PLUGIN_MODIFIERS = 3;

	public PluginListCommand(PluginSubCommand parentPart) {
		super(parentPart);
	}

	@Override
	protected ProcessBuilder init(ProcessBuilder cmd) {
		return cmd.arg("list");
	}

	@Override
	protected List<String> process(InputStream in, ProgressMonitor monitor) throws IOException {
		final List<String> plugins = new ArrayList<String>();
		// One matcher is reset for each line, so the callback allocates no matcher per line.
		final Matcher matcher = PLUGIN_PATTERN.matcher("");

		IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {

			@Override
			public void line(String line) throws IOException {
				if (matcher.reset(line).matches()) {
					plugins.add(matcher.group(GROUP_PLUGIN_NAME));
				}
			}
		});

		return plugins;
	}

}
