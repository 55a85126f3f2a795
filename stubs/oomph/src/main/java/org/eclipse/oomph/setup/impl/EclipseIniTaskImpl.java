// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.impl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.oomph.setup.EclipseIniTask;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Trigger;

/**
 * Puts an option into the product's launcher ini file: a VM option as one line after -vmargs
 * (replacing a line that starts with the option), any other option before -vmargs with its value
 * on the next line.
 */
public class EclipseIniTaskImpl extends SetupTaskImpl implements EclipseIniTask {
	private File file;

	protected EclipseIniTaskImpl() {
	}

	@Override
	public int getPriority() {
		return PRIORITY_INSTALLATION + 1;
	}

	public boolean isNeeded(SetupTaskContext context) throws Exception {
		file = new File(context.getProductLocation(), context.getLauncherName() + ".ini");
		if (!file.exists()) {
			// The product's installation lays the file down first.
			return context.getTrigger() == Trigger.BOOTSTRAP;
		}

		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		return !edit(lines).equals(lines);
	}

	public void perform(SetupTaskContext context) throws Exception {
		if (file == null) {
			file = new File(context.getProductLocation(), context.getLauncherName() + ".ini");
		}

		if (!file.exists()) {
			context.log("Skipping because " + file + " does not exist");
			return;
		}

		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		List<String> edited = edit(lines);
		if (!edited.equals(lines)) {
			context.log("Changing " + file + " (" + getOption() + (getValue() == null ? "" : getValue()) + ")");
			Files.write(file.toPath(), edited, StandardCharsets.UTF_8);
		}
	}

	private List<String> edit(List<String> lines) {
		List<String> result = new ArrayList<>(lines);
		String option = getOption();
		String value = getValue() == null ? "" : getValue();
		int vmargs = result.indexOf("-vmargs");
		if (isVm()) {
			if (vmargs == -1) {
				result.add("-vmargs");
				vmargs = result.size() - 1;
			}

			for (int i = vmargs + 1; i < result.size(); i++) {
				if (result.get(i).startsWith(option)) {
					result.set(i, option + value);
					return result;
				}
			}

			result.add(option + value);
			return result;
		}

		int end = vmargs == -1 ? result.size() : vmargs;
		int index = result.subList(0, end).indexOf(option);
		if (index == -1) {
			result.add(end, option);
			if (!value.isEmpty()) {
				result.add(end + 1, value);
			}
		} else if (!value.isEmpty()) {
			if (index + 1 < end && !result.get(index + 1).startsWith("-")) {
				result.set(index + 1, value);
			} else {
				result.add(index + 1, value);
			}
		}

		return result;
	}
}
