/*
 * Builds a Docker "logs" call whose output is handled as a stream by the inherited
 * StreamOutputCommand. Setters map to the follow, since, timestamps and tail options.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.docker.Docker;

public class LogsCommand extends Command.StreamOutputCommand<LogsCommand> {

	public LogsCommand(Docker docker) {
		super(docker);
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("logs");
	}
	
	public LogsCommand follow(boolean follow) {
		// Sets liveStream together with the -f flag, so the output handling matches a log that
		// keeps producing lines.
		return liveStream(follow).flag("-f", follow);
	}
	
	public LogsCommand since(String timestamp) {
		return option("--since", timestamp);
	}
	
	public LogsCommand timestamps(boolean timestamps) {
		return flag("-t", timestamps);
	}
	
	public LogsCommand tailAll() {
		return option("--tail", "all");
	}
	
	public LogsCommand tail(int lines) {
		// The line count is written as text; tailAll passes "all" to the same option.
		return option("--tail", String.valueOf(lines));
	}
}
