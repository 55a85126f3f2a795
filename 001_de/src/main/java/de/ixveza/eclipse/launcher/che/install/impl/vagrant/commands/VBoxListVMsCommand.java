/*
 * Runs the VM listing and builds one VirtualBoxVM for each output line made of a quoted name
 * followed by a braced id, skipping every other line. A single matcher is created per call and
 * reset for each line.
 */
package de.ixveza.eclipse.launcher.che.install.impl.vagrant.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.vagrant.VirtualBoxVM;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VBoxListVMsCommand extends Command<VBoxListVMsCommand, List<VirtualBoxVM>> {
	/**
	 * For the line "box one" {abc}, group 1 is box one and group 2 is abc; a name cannot hold a
	 * quote and an id cannot hold a closing brace.
	 */
	private static final Pattern VM_PATTERN = Pattern.compile("^\\s*\"([^\"]+)\"\\s+\\{([^}]+)}\\s*$");

	private static final int GROUP_VM_NAME = 1;
	private static final int GROUP_VM_UUID = 2;

	public VBoxListVMsCommand(VBoxListSubCommand parentPart) {
		super(parentPart);
	}

	@Override
	protected de.ixveza.eclipse.launcher.utils.ProcessBuilder init(de.ixveza.eclipse.launcher.utils.ProcessBuilder cmd) {
		return cmd.arg("vms");
	}

	@Override
	protected List<VirtualBoxVM> process(InputStream in, ProgressMonitor monitor) throws IOException {
		final List<VirtualBoxVM> vms = new ArrayList<VirtualBoxVM>();
		final Matcher matcher = VM_PATTERN.matcher("");

		IOUtils.get().processStreamLines(in, new IOUtils.OutputProcessor() {
			@Override
			public void line(String line) throws IOException {
				if (matcher.reset(line).matches()) {
					final VirtualBoxVM vm = new VirtualBoxVM();
					vm.setName(matcher.group(GROUP_VM_NAME));
					vm.setUuid(matcher.group(GROUP_VM_UUID));

					// VMs keep the order of the output lines.
					vms.add(vm);
				}
			}
		});

		return vms;
	}
}
