/*
 * Bridges calls made from scripts in a web page to the launcher, and to the window, clipboard,
 * messages and profile model. Page actions are wrapped in FutureTasks and run later on the JavaFX
 * application thread. While executeScript runs a script, a thread-local collection gathers the
 * futures of every action and start call that the script makes, so the caller can wait for them. A
 * start(id) future stays pending until complete(id) runs it, which lets a script signal the end of
 * its own asynchronous work.
 */
package de.ixveza.eclipse.launcher.utils;

import com.sun.javafx.runtime.VersionInfo;
import com.teamdev.jxbrowser.chromium.JSValue;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.updater.Updater;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.web.WebEngine;

public class JavascriptBridge {
	
	/**
	 * Receives the value of a script run through Page.executeScript(String, JSResultRunnable).
	 */
	public interface JSResultRunnable {
		void run(JSValue resultValue) throws Exception;
	}
	
	/**
	 * Upper bound on the number of characters that getClipboardData returns.
	 */
	private static final int CLIPBOARD_CONTENT_LENGTH = 1000;
	
	private final Launcher launcher;
	
	public JavascriptBridge(Launcher launcher) {
		this.launcher = launcher;
	}
	
	/**
	 * Set only for the duration of executeScript on the calling thread, and null otherwise; action
	 * and start add their futures to it.
	 */
	private final ThreadLocal<Collection<Future<?>>> actionResults = new ThreadLocal<>();
	
	public void action(String pageName, String id, String parameter1, String parameter2, String parameter3, String parameter4, String parameter5, String parameter6, String parameter7, String parameter8) {
		try {
			Collection<Future<?>> results = actionResults.get();
			
			FutureTask<?> task = new FutureTask<>(new Callable<Object>() {
				@Override
				public Object call() {
					try {
						Page<?> page = null;
						try {
							@SuppressWarnings("unchecked")
							Class<? extends Page<?>> pageClazz = (Class<? extends Page<?>>) Class.forName(Page.class.getPackage().getName() + "." + pageName);
							page = launcher.getPage(pageClazz);
						} catch (Exception e) {
							page = launcher.getCurrentPage();
							
							// Invalid page, fall back to current page
							launcher.log(Level.SEVERE, "Failed to read correct page from JavaScript {0}. Falling back to current page: {1}", pageName, page.getClass().getSimpleName()); //$NON-NLS-1$
						}
						
						// The highest-numbered non-null parameter picks the overload, and any
						// nulls before it are passed through. For example, parameter1 null and
						// parameter2 "a" leads to launcher.action(page, id, null, "a").
						if (parameter8 != null) {
							return launcher.action(page, id, parameter1, parameter2, parameter3, parameter4, parameter5, parameter6, parameter7, parameter8);
						} else if (parameter7 != null) {
							return launcher.action(page, id, parameter1, parameter2, parameter3, parameter4, parameter5, parameter6, parameter7);
						} else if (parameter6 != null) {
							return launcher.action(page, id, parameter1, parameter2, parameter3, parameter4, parameter5, parameter6);
						} else if (parameter5 != null) {
							return launcher.action(page, id, parameter1, parameter2, parameter3, parameter4, parameter5);
						} else if (parameter4 != null) {
							return launcher.action(page, id, parameter1, parameter2, parameter3, parameter4);
						} else if (parameter3 != null) {
							return launcher.action(page, id, parameter1, parameter2, parameter3);
						} else if (parameter2 != null) {
							return launcher.action(page, id, parameter1, parameter2);
						} else if (parameter1 != null) {
							return launcher.action(page, id, parameter1);
						} else {
							return launcher.action(page, id);
						}
					} catch (Exception e) {
						// Errors are shown here, so the future completes normally with null
						// instead of holding the exception.
						launcher.showInternalError(String.valueOf(e.getMessage()), e);
						return null;
					}
				}
			});
			
			// Outside executeScript there is no collection, and the task runs without being
			// tracked.
			if (results != null) {
				results.add(task);
			}
			
			// Queued for the JavaFX thread, so the future is not yet done when this method or
			// executeScript returns.
			Platform.runLater(task);
		} catch (Exception e) {
			launcher.showInternalError(Messages.getString("JavascriptBridge.InternalErrorProcessingAction"), e); //$NON-NLS-1$
		}
	}
	
	public void resize(int width, int height, boolean addBrowserInsets) {
		try {
			launcher.resize(width, height, addBrowserInsets);
		} catch (Exception e) {
			launcher.showInternalError(Messages.getString("JavascriptBridge.InternalErrorProcessingResize"), e); //$NON-NLS-1$
		}
	}
	
	public void move(int dx, int dy) {
		try {
			launcher.move(dx, dy);
		} catch (Exception e) {
			launcher.showInternalError(Messages.getString("JavascriptBridge.InternalErrorProcessingMove"), e); //$NON-NLS-1$
		}
	}
	
	public void log(String message) {
		javascriptLog(message);
	}
	
	private void javascriptLog(String message) {
		LogManager.get().log(Level.FINE, "javascript.log({0});", message); //$NON-NLS-1$
	}
	
	public String build() {
		try {
			// Returns the build description followed by the JavaFX runtime version, or null after
			// showing an error.
			return Updater.getBuildDescription() + " on JavaFX " + VersionInfo.getRuntimeVersion(); //$NON-NLS-1$
		} catch (Exception e) {
			launcher.showInternalError(Messages.getString("JavascriptBridge.InternalErrorProcessingSoftwareVersion"), e); //$NON-NLS-1$
			return null;
		}
	}
	
	public static String escapeSingleQuote(String value) {
		// Backslashes are doubled first so that the escapes added next are not doubled again; a'b\
		// becomes a\'b\\, a newline becomes <br/>, and null gives "".
		return value != null ? value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "<br/>") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
	
	public String getMessage(String id) {
		return Messages.getString(id);
	}
	
	public String getClipboardData() {
		try {
			Clipboard clipboard = Clipboard.getSystemClipboard();
			if (!clipboard.hasContent(DataFormat.PLAIN_TEXT)) {
				return null;
			}
			
			String content = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
			
			// Empty clipboard text is reported as null, the same as no text.
			if (content.length() <= 0) {
				return null;
			} else if (content.length() <= CLIPBOARD_CONTENT_LENGTH) {
				return content;
			} else {
				// Longer text is cut to its first CLIPBOARD_CONTENT_LENGTH characters, which
				// is 1000 for a limit of 1000.
				content = content.substring(0, CLIPBOARD_CONTENT_LENGTH);
				
				return content;
			}
		} catch (Exception e) {
			launcher.showInternalError("Error retrieving clipboard content", e); //$NON-NLS-1$
			return null;
		}
	}
	
	/**
	 * Pending start tasks keyed by id; calling start again with the same id replaces the entry.
	 */
	private Map<String, FutureTask<String>> tasks = new HashMap<>();
	
	/**
	 * Must be called while executeScript is running on this thread, because it adds to that call's
	 * collection; the future completes, with the id as its value, only when complete(id) runs it.
	 */
	public void start(final String id) {
		Collection<Future<?>> results = actionResults.get();
		
		FutureTask<String> task = new FutureTask<>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return id;
			}
		});
		results.add(task);
		tasks.put(id, task);
	}
	
	public void complete(final String id) {
		// Removing the task means each id completes at most once, and unknown or already completed
		// ids are ignored.
		FutureTask<String> task = tasks.remove(id);
		if (task != null) {
			task.run();
		}
	}
	
	public Object executeScript(WebEngine webEngine, String script, Collection<Future<?>> resultsOfInvokedJavaActions) {
		actionResults.set(resultsOfInvokedJavaActions);
		try {
			return webEngine.executeScript(script);
		} finally {
			// Cleared in finally so that later calls made outside a script, or after a script
			// fails, are not collected.
			actionResults.set(null);
		}
	}
	
	public void moveProfileInModel(int oldIndex, int newIndex, String id) {
		Model model = launcher.getModel();
		
		Profile profile = model.getProfile(id, false);
		
		model.move(profile, newIndex);
	}
	
	public void movePackageInModel(int oldIndex, int newIndex, String id) {
		Model model = launcher.getModel();
		
		Profile packageToMove = model.getProfile(id, false);
		int packageIndexOld = model.getProfiles().indexOf(packageToMove);
		
		// Only the shift between the two indices is used, applied to the profile's position in the
		// full list. For example, old 2, new 5 and the profile at index 7 gives 10.
		int moveDistance = newIndex - oldIndex;
		
		int packageIndexNew = packageIndexOld + moveDistance;
		
		model.move(packageToMove, packageIndexNew);
	}
	
}
