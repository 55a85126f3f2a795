/*
 * Maps this monitor's progress onto a fixed share of a parent monitor. The parent's progress at
 * the first accepted workDone call becomes the base, and each call sends the base plus own
 * progress times the share. Task names and messages go to the parent, whose earlier task name is
 * restored once progress reaches 1.
 */
package de.ixveza.eclipse.launcher.utils;

public class SubProgressMonitor extends AbstractProgressMonitor {
	private final ProgressMonitor parent;
	private final double subMonitorPercentage;
	/**
	 * A negative value means the base has not been captured yet.
	 */
	private double parentMonitorStart = -1;
	private String parentTaskName;
	
	public SubProgressMonitor(ProgressMonitor parent, double subMonitorPercentage) {
		this.parent = parent;
		this.subMonitorPercentage = subMonitorPercentage;
	}
	
	@Override
	public void workDone(double percentage) {
		if (!checkArgument(percentage)) return;
		saveParentMonitorStart();
		setProgress(percentage);
		
		// Example: base 0.2, share 0.5 and own progress 0.4 give 0.4 for the parent.
		double subWorkDone = parentMonitorStart + currentProgress * subMonitorPercentage;
		parent.workDone(subWorkDone);
		if (currentProgress >= 1) {
			parent.setCurrentTaskName(parentTaskName);
		}
	}
	
	@Override
	public void setCurrentTaskName(String currentTaskName) {
		super.setCurrentTaskName(currentTaskName);
		// This must run before the next line overwrites the parent's name, or the restored name
		// would be this monitor's own.
		saveParentTaskName();
		parent.setCurrentTaskName(currentTaskName);
	}
	
	@Override
	public void showMessage(MessageType type, String message, Object... parameters) {
		parent.showMessage(type, message, parameters);
	}
	
	private void saveParentMonitorStart() {
		if (parentMonitorStart < 0) {
			parentMonitorStart = parent.getProgress();
		}
	}
	
	private void saveParentTaskName() {
		if (parentTaskName == null) {
			parentTaskName = parent.getCurrentTaskName();
		}
	}
	
	public double getSubMonitorPercentage() {
		return subMonitorPercentage;
	}
}
