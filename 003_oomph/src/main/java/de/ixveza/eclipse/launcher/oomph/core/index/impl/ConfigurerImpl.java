/*
 * Does all of its work in the setup task's isNeeded hook, which always reports false, so perform
 * is an empty no-op. Given a SetupTaskPerformer, it stores product location paths as context
 * variables. Then, if the running setup offers an error handler API, it wraps the performer's
 * handler in an extensible one. The error handler classes are reached only by reflection, through
 * a nested holder whose static initializer decides once whether that step is possible.
 */
package de.ixveza.eclipse.launcher.oomph.core.index.impl;

import de.ixveza.eclipse.launcher.oomph.core.index.Configurer;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.impl.SetupTaskImpl;
import org.eclipse.oomph.setup.internal.core.SetupTaskPerformer;
import org.eclipse.oomph.setup.ui.SetupPropertyTester;
import org.eclipse.oomph.util.ReflectUtil;
import org.eclipse.swt.widgets.Shell;

public class ConfigurerImpl extends SetupTaskImpl implements Configurer {

	protected ConfigurerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesIndexPackage.Literals.CONFIGURER;
	}

	@Override
	public int getPriority() {
		// Returns the smallest value an int can hold, so no other task can report a lower
		// priority.
		return Integer.MIN_VALUE;
	}

	@Override
	public boolean isNeeded(SetupTaskContext context) throws Exception {
		// Only a SetupTaskPerformer offers product locations and an error handler, so any other
		// context skips configuration entirely.
		if (context instanceof SetupTaskPerformer) {
			SetupTaskPerformer performer = (SetupTaskPerformer) context;
			configure(performer);
		}

		// The configuration is applied here; the task itself is never reported as needed
		return false;
	}

	protected void configure(SetupTaskPerformer performer) {
		injectSetupVariables(performer);

		// INSTANCE is null when the static probe failed, and then the error handler step is
		// skipped without any message.
		if (ErrorHandlerSetup.INSTANCE != null) {
			ErrorHandlerSetup.INSTANCE.configureErrorHandler(performer);
		}
	}

	/**
	 * Adds own variables for the product locations to the context of the <tt>performer</tt>, if those locations are
	 * known.
	 *
	 * @param performer
	 */
	protected void injectSetupVariables(SetupTaskPerformer performer) {
		// Each variable is put only when the performer reports a value; a missing location leaves
		// its variable undefined rather than mapped to null.
		File productLocation = performer.getProductLocation();

		if (productLocation != null) {
			performer.put("product.location", productLocation.getAbsolutePath());
		}

		File productConfigurationLocation = performer.getProductConfigurationLocation();

		if (productConfigurationLocation != null) {
			performer.put("product.configuration.location", productConfigurationLocation.getAbsolutePath());
		}

		String relativeProductFolder = performer.getRelativeProductFolder();

		if (relativeProductFolder != null) {
			performer.put("product.relative.base", relativeProductFolder);
		}
	}

	@Override
	public void perform(SetupTaskContext context) throws Exception {
		// Nothing to do. This is already handled in isNeeded method
	}

	/**
	 * Hack for managing not always available setup error handler.
	 */
	private static class ErrorHandlerSetup {
		/**
		 * Stays null when any probed class, method or constructor is missing, and callers must
		 * check it before use.
		 */
		static final ErrorHandlerSetup INSTANCE;
		private final Method setupTaskPerformer_getErrorHandler;
		private final Method setupTaskPerformer_setErrorHandler;
		private final Method extensibleErrorHandler_newInstance;
		private final Method extensibleErrorHandler_getErrorHandlers;
		private final Constructor<?> dialogErrorHandler_new;

		private final Class<?> setupErrorHandler;
		private final Class<?> dialogErrorHandler;
		private final Class<?> extensibleErrorHandler;

		static {
			ErrorHandlerSetup instance = null;

			// Any Exception or LinkageError, including the ClassNotFoundException the constructor
			// may throw, leaves instance null instead of failing class initialization.
			try {
				SetupTaskPerformer.class.getClassLoader().loadClass("org.eclipse.oomph.internal.setup.SetupErrorHandler");
				SetupTaskPerformer.class.getMethod("getErrorHandler");
				SetupTaskPerformer.class.getClassLoader().loadClass("org.eclipse.oomph.internal.setup.SetupErrorHandler");

				instance = new ErrorHandlerSetup();
			} catch (Exception | LinkageError ex) {
				// simply go on...
			}

			INSTANCE = instance;
		}

		private ErrorHandlerSetup()
				throws ClassNotFoundException {
			super();

			setupTaskPerformer_getErrorHandler = ReflectUtil.getMethod(SetupTaskPerformer.class, "getErrorHandler");
			// The setter is looked up with the getter's return type as its parameter, so it
			// matches whatever handler type the running setup declares.
			setupErrorHandler = setupTaskPerformer_getErrorHandler.getReturnType();
			setupTaskPerformer_setErrorHandler = ReflectUtil.getMethod(SetupTaskPerformer.class, "setErrorHandler", setupErrorHandler);

			ClassLoader cl = this.getClass().getClassLoader();
			dialogErrorHandler = cl.loadClass("org.eclipse.oomph.setup.ui.DialogErrorHandler");
			extensibleErrorHandler = cl.loadClass("de.ixveza.eclipse.launcher.oomph.core.errorhandler.ExtensibleErrorHandler");

			extensibleErrorHandler_newInstance = ReflectUtil.getMethod(extensibleErrorHandler, "newInstance");
			extensibleErrorHandler_getErrorHandlers = ReflectUtil.getMethod(extensibleErrorHandler, "getErrorHandlers");
			dialogErrorHandler_new = ReflectUtil.getConstructor(dialogErrorHandler, Shell.class);
		}

		void configureErrorHandler(SetupTaskPerformer performer) {
			try {
				Object errorHandler = getErrorHandler(performer);

				// Wraps only a missing handler or a DialogErrorHandler; a handler of any other
				// type is left in place untouched.
				if (errorHandler == null || instanceOfDialogErrorHandler(errorHandler)) {
					Object extensibleErrorHandler = newExtensibleErrorHandler();

					if (errorHandler == null) {
						// With no handler present, a new dialog handler on the handling shell is
						// created, so the wrapper still has a dialog handler to delegate to.
						Shell handlingShell = SetupPropertyTester.getHandlingShell();
						errorHandler = newDialogErrorHandler(handlingShell);
					}

					// The old handler goes into the wrapper before the wrapper is installed;
					// setErrorHandler runs last, so an earlier failure leaves the performer's
					// handler unchanged.
					addErrorHandler(extensibleErrorHandler, errorHandler);
					setErrorHandler(performer, extensibleErrorHandler);
				}
			} catch (Exception ex) {
				// Reflection failures are only logged at debug level and never reach the setup
				// task.
				LogHelper.create(ConfigurerImpl.class).log().debug("Error Handler not supported", ex);
			}
		}

		private void addErrorHandler(Object extensibleErrorHandler, Object errorHandler) {
			@SuppressWarnings("unchecked")
			List<? super Object> errorHandlers = (List<? super Object>) ReflectUtil.invokeMethod(extensibleErrorHandler_getErrorHandlers,
					extensibleErrorHandler);
			// Adds to the list that getErrorHandlers returns, so the handler reaches the wrapper
			// only if that list is its live list.
			errorHandlers.add(errorHandler);
		}

		private Object newDialogErrorHandler(Shell handlingShell) {
			return ReflectUtil.newInstance(dialogErrorHandler_new, handlingShell);
		}

		private Object newExtensibleErrorHandler() {
			// Invoked with a null target, so newInstance must be a static factory method.
			return ReflectUtil.invokeMethod(extensibleErrorHandler_newInstance, (Object) null);
		}

		private boolean instanceOfDialogErrorHandler(Object errorHandler) {
			return dialogErrorHandler.isInstance(errorHandler);
		}

		private Object getErrorHandler(SetupTaskPerformer performer) {
			return ReflectUtil.invokeMethod(setupTaskPerformer_getErrorHandler, performer);
		}

		private void setErrorHandler(SetupTaskPerformer performer, Object errorHandler) {
			ReflectUtil.invokeMethod(setupTaskPerformer_setErrorHandler, performer, errorHandler);
		}
	}

}
