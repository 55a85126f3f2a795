/*
 * Combines error handlers contributed through the extension registry into one SetupErrorHandler.
 * newInstance loads each contribution's class and optional priority, logs and skips any that fail,
 * and sorts the list so lower priority numbers come first. handleError then offers the error to
 * the handlers in that order.
 */
package de.ixveza.eclipse.launcher.oomph.core.errorhandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.oomph.internal.setup.SetupErrorHandler;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.ui.SetupUIPlugin;

public class ExtensibleErrorHandler implements SetupErrorHandler {
	private static final String EXTENSION_POINT_ID = "errorHandlers";

	/**
	 * Filled and sorted by newInstance; getErrorHandlers hands out this live list, so anything
	 * added to it later is appended after the sorted handlers.
	 */
	private List<SetupErrorHandler> errorHandlers = new ArrayList<>();

	/**
	 * Asks each registered handler in priority order about the error and each
	 * of its causes, returning the first non-null status.
	 */
	@Override
	public ErrorStatus handleError(SetupTaskContext context, SetupTask setupTask, Object taskDetail, Throwable error) throws CoreException {
		for (SetupErrorHandler setupErrorHandler : this.errorHandlers) {
			// Each handler sees the whole cause chain before the next handler is asked, so a
			// higher-priority handler that matches only a nested cause still beats a
			// lower-priority one that matches the top error.
			for (Throwable t = error; t != null; t = t.getCause()) {
				ErrorStatus status = setupErrorHandler.handleError(context, setupTask, taskDetail, t);
				if (status != null) {
					return status;
				}
			}
		}
		return null;
	}

	public List<SetupErrorHandler> getErrorHandlers() {
		return errorHandlers;
	}

	public static ExtensibleErrorHandler newInstance() {
		ExtensibleErrorHandler extensibleHandler = new ExtensibleErrorHandler();
		List<SetupErrorHandler> errorHandlers = extensibleHandler.getErrorHandlers();
		final Map<SetupErrorHandler, Integer> priorities = new HashMap<>();

		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		for (IConfigurationElement configurationElement : extensionRegistry.getConfigurationElementsFor("de.ixveza.eclipse.launcher.oomph.core", EXTENSION_POINT_ID)) {
			try {
				SetupErrorHandler errorHandler = (SetupErrorHandler) configurationElement.createExecutableExtension("class");
				String priorityAttrValue = configurationElement.getAttribute("priority");
				// A missing attribute means 100; a non-numeric one throws, the catch below logs
				// it, and the handler is not added because the add comes after the parse.
				Integer priority = priorityAttrValue == null ? 100 : Integer.parseInt(priorityAttrValue);
				priorities.put(errorHandler, priority);
				errorHandlers.add(errorHandler);
			} catch (Exception ex) {
				SetupUIPlugin.INSTANCE.log(ex);
			}
		}

		if (errorHandlers.size() > 1) {
			// Ascending order: priorities 10, absent (100) and 200 stay in that order; the sort is
			// stable, so equal priorities keep registry order.
			Collections.sort(errorHandlers, new Comparator<SetupErrorHandler>() {
				@Override
				public int compare(SetupErrorHandler o1, SetupErrorHandler o2) {
					Integer p1 = priorities.get(o1);
					Integer p2 = priorities.get(o2);
					if (p1 == null) {
						p1 = 100;
					}
					if (p2 == null) {
						p2 = 100;
					}
					return p1 - p2;
				}
			});
		}

		return extensibleHandler;
	}
}
