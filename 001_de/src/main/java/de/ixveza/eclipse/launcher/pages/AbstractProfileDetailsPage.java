/*
 * Provides the shared logic for pages that show, create, edit, install or share a profile through
 * a browser-side plugin deployed on one page element. onLoad registers the JavaScript action
 * handlers, corrects the mode and hides the workspace input for Che profiles; initialize then
 * deploys the plugin and, only once deployment succeeds, fills the forms for the current mode.
 * deinitialize clears the selection and tears the plugin down again. The two selected profiles,
 * the current mode and a per-rule map of open validation messages are shared by all steps. Share
 * mode also subscribes to event-bus listeners, which leave removes.
 */
package de.ixveza.eclipse.launcher.pages;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.chromium.JSValue;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.Question;
import de.ixveza.eclipse.launcher.che.util.CheUtils;
import de.ixveza.eclipse.launcher.demo.DemoHandler;
import de.ixveza.eclipse.launcher.discovery.LocalDiscovery;
import de.ixveza.eclipse.launcher.events.LauncherListener;
import de.ixveza.eclipse.launcher.events.ProfileExitedEvent;
import de.ixveza.eclipse.launcher.events.ProfileSetupExportedEvent;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.handler.CancelHandler;
import de.ixveza.eclipse.launcher.pages.handler.ChangeSelectedVersionHander;
import de.ixveza.eclipse.launcher.pages.handler.ChooserHandler;
import de.ixveza.eclipse.launcher.pages.handler.HandlerMethod;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.pages.handler.SystemExplorerHandler;
import de.ixveza.eclipse.launcher.pages.handler.editProfilePage.CreateEditInstallHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.UploadAndShareHandler;
import de.ixveza.eclipse.launcher.setup.Setup;
import de.ixveza.eclipse.launcher.utils.ContentDescriptionParser;
import de.ixveza.eclipse.launcher.utils.EclipseChooserConfiguration;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.utils.StringUtils;
import de.ixveza.eclipse.launcher.utils.ValidationException;
import de.ixveza.eclipse.launcher.utils.WorkspacePathChooserConfiguration;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Task;

/**
 * This provides the profile details logic.
 */
public abstract class AbstractProfileDetailsPage<P extends AbstractProfileDetailsPage<P>> extends Page<P> {
	
	/**
	 * Shared empty array that serves as the options of every validation rule built without
	 * buttons, so options() never returns null.
	 */
	private static final String[] EMPTY_OPTIONS = new String[0];
	
	/**
	 * Form fields that a validation rule belongs to; closeMessages uses this to close every
	 * message of one field when the user edits that field.
	 */
	public enum ValidatedField {
		Description,
		Subline,
		DisplayName,
		WorkspacePath,
		EclipsePath
	}
	
	/**
	 * Each rule carries a message type, the field it concerns and its message text, which is
	 * resolved from the message bundle when the enum is initialized. Only WorkspaceWillBeChanged
	 * carries an option, "Continue", which showQuestion uses as the question's button.
	 */
	public enum Validations {
		DescriptionTooLong(MessageType.VALIDATION_ERROR, 
				ValidatedField.Description, 
				Messages.getString("CreateEditInstallPage.DescriptionTooLong")),
		SublineTooLong(MessageType.VALIDATION_ERROR, 
				ValidatedField.Subline, 
				Messages.getString("CreateEditInstallPage.SublineTooLong")),
		EmptyDisplayName(MessageType.VALIDATION_ERROR, 
				ValidatedField.DisplayName, 
				Messages.getString("CreateEditInstallPage.EmptyDisplayName")),
		DisplayNameTooLong(MessageType.VALIDATION_ERROR, 
				ValidatedField.DisplayName, 
				Messages.getString("CreateEditInstallPage.DisplayNameTooLong")),
		WorkspaceReadOnly(MessageType.VALIDATION_ERROR, 
				ValidatedField.WorkspacePath, 
				Messages.getString("CreateEditInstallPage.WorkspaceReadOnly")),
		WorkspaceUsedAsIs(MessageType.INFO,
				ValidatedField.WorkspacePath,
				Messages.getString("CreateEditInstallPage.WorkspaceExists.Info")),
		EclipseReadOnly(MessageType.VALIDATION_ERROR, 
				ValidatedField.EclipsePath, 
				Messages.getString("CreateEditInstallPage.EclipseReadOnly")),
		EmptyEclipsePath(MessageType.VALIDATION_ERROR, 
				ValidatedField.EclipsePath, 
				Messages.getString("CreateEditInstallPage.EmptyPathInput")),
		IllegalCheWorkspaceName(MessageType.VALIDATION_ERROR, 
				ValidatedField.DisplayName, 
				"CreateEditInstallPage.CheWorkspaceNameError"),
		WorkspaceWillBeChanged(MessageType.WARNING, 
				ValidatedField.WorkspacePath, 
				Messages.getString("CreateEditInstallPage.WorkspaceExists.InstallWarning"), 
				"Continue");
		
		private final ValidatedField validatedField;
		private final MessageType type;
		private final String message;
		private final String[] options;
		
		private Validations(MessageType type, ValidatedField validatedField, String message) {
			this.type = type;
			this.validatedField = validatedField;
			this.message = message;
			this.options = EMPTY_OPTIONS;
		}
		
		/**
		 * A null varargs array is replaced by EMPTY_OPTIONS, so options() is never null.
		 */
		private Validations(MessageType type, ValidatedField validatedField, String message, String... options) {
			this.type = type;
			this.validatedField = validatedField;
			this.message = message;
			this.options = options == null ? EMPTY_OPTIONS : options;
		}
		
		/**
		 * The message goes through MessageFormat only when arguments are given, so placeholders
		 * stay literal otherwise. For example, with a message containing {0},
		 * createViolation("Foo") yields the message with "Foo" in its place. The returned
		 * exception keeps this rule so showMessage can track it.
		 */
		public ValidationException createViolation(Object... args) {
			String formattedMessage = message;
			if (args != null && args.length > 0) {
				formattedMessage = MessageFormat.format(message, args);
			}
			return new ValidationException(type, formattedMessage, this);
		}
		
		public String[] options() {
			return options;
		}
		
		public ValidatedField validatedField() {
			return validatedField;
		}
	}
	
	/**
	 * Holds at most one open message per rule. showMessage and showQuestion close the previous
	 * message of a rule before storing the new one, and closed messages are purged whenever
	 * messages are closed.
	 */
	private Map<Validations, Message> openMessages = new EnumMap<>(Validations.class);

	/**
	 * Chosen before onLoad. fixCurrentMode may turn it into EDIT. It selects which init method
	 * runs and is passed to the plugin as its mode.
	 */
	protected Mode currentMode;

	/**
	 * Path of the Eclipse executable shown in CREATE mode. It is also used to discover an
	 * installation when there is no latest version profile.
	 */
	protected String eclipsePath;

	/**
	 * The profile version whose values fill the forms; it may differ from latestVersionProfile.
	 */
	private Profile selectedProfile;

	/**
	 * Set by the first setSelectedProfile call after a reset, or by setLatestVersionProfile. State
	 * checks, event filtering and the parent lookup all use it.
	 */
	private Profile latestVersionProfile;

	private String selectedVersion;

	private CreateEditInstallHandler performHandler;

	private ProfilesTab tab;

	private String category;

	private String versions;

	private Integer initialVersion;
	
	/**
	 * Last known display name. initValues seeds it, and profileNameChanged compares against it to
	 * compute the old default paths.
	 */
	private String profileName;

	/**
	 * Handed to CreateEditInstallHandler when the handlers are registered, so it must be set
	 * before onLoad to take effect.
	 */
	private Integer profileIndex;

	protected String deployPluginOnElementSelector;

	protected ScrollMode scrollMode;
	
	/**
	 * Starts in CREATE mode with the THIS scroll mode. A null or empty selector makes every plugin
	 * call log an error and do nothing.
	 */
	public AbstractProfileDetailsPage(String deployPluginOnElementSelector) {
		this.setCurrentMode(Mode.CREATE);
		
		//sets scrollmode & height 
		this.setCurrentScrollMode(ScrollMode.THIS); 
		this.deployPluginOnElementSelector = deployPluginOnElementSelector;
	}

	/**
	 * Re-applies the constant's own height and parent selector.
	 */
	public void setCurrentScrollMode(ScrollMode scrollMode) {
		setCurrentScrollMode(scrollMode, scrollMode.height, scrollMode.parentSelector);
	}

	/**
	 * Writes into the enum constant itself. Enum constants are singletons, so a changed height or
	 * selector is seen by every page that uses the same constant afterwards.
	 */
	public void setCurrentScrollMode(ScrollMode scrollMode, String height, String parentSelector) {
		this.scrollMode = scrollMode;
		this.scrollMode.height = height;
		this.scrollMode.parentSelector = parentSelector;
	}

	@Override
	public void onLoad() {
		// The order matters. Handlers are registered first so that plugin actions find them, and
		// the mode is fixed before initialize reads it for the plugin and for choosing the init
		// method.
		super.onLoad();
		registerHandlers();
		fixCurrentMode();
		handleCheProfile();
	}
	
	protected abstract void onPluginInitialized(); 

	/**
	 * Works asynchronously: the forms are filled inside the callback that initJsPlugin runs only
	 * after a successful deployment. A RuntimeException is logged instead of escaping the
	 * callback. For example, UPLOAD reaches the default branch, and its IllegalArgumentException
	 * is only logged, so onPluginInitialized is not called.
	 */
	public void initialize() {
		initJsPlugin(new FutureTask<>(new Runnable() {
			@Override
			public void run() {
				try {
					initCommonForms();
					switch (currentMode) {
						case CREATE: initCreate(); break;
						case EDIT: initEdit(); break;
						case INSTALL: initInstall(); break;
						case SHARE: initShare(); break;
						default: throw new IllegalArgumentException("Unsupported mode: " + currentMode);
					}
					onPluginInitialized();
				} catch (RuntimeException e) {
					getLauncher().log(Level.SEVERE, "Could not initialize the profile details.", e);
				}
			}
		}, null));
		
	}
	
	public void deinitialize() {
		//deinitialize profileDetails.js plugin
		resetSelectedProfile();
		deinitJsPlugin(null);
	}

	protected void setDeployPluginOnElementSelector(String selector) {
		this.deployPluginOnElementSelector = selector;
	}

	protected String getDeployPluginOnElementSelector() {
		// Returns null and logs at SEVERE for a null or empty selector. Every plugin helper checks
		// for null and then sends no script.
		if (!StringUtils.isNullOrEmpty(deployPluginOnElementSelector)) {
			return deployPluginOnElementSelector;
		}
		getLauncher().log(
			Level.SEVERE,
			"There was no selector specified for the element on which"
					+ " the profile details should be deployed."
		);
		return null;
	}
	
	/**
	 * Set true only after a deployment found its element, and cleared after deinit. deinitJsPlugin
	 * sends nothing while it is false.
	 */
	private boolean isInitialized = false;

	private ProfileSetupExportedListener exportedListener;

	private ProfileExitedListener profileExitedListener;

	/**
	 * Deploys the profileDetails.js plugin on the configured element and runs the callback once it is deployed.
	 */
	private void initJsPlugin(FutureTask<Void> callback) {
		final String elementSelector = getDeployPluginOnElementSelector();
		if (elementSelector != null) {
			// Passes the mode, the scroll-mode name, the height and the parent selector.
			// String.format writes a null value as the text "null", so THIS sends autoFillParent
			// 'null' and height '480px'.
			executeScript(
				String.format(
					"$('%s').profileDetails({ mode: '%s', scrollMode: '%s', height: '%s', autoFillParent: '%s' })",
					 elementSelector, currentMode.toString(), scrollMode, scrollMode.height, scrollMode.parentSelector
				),
				new JavascriptBridge.JSResultRunnable() {
					@Override
					public void run(JSValue resultValue) throws Exception {
						// The returned jQuery object is checked as JSON text. A "length":0 entry
						// means the selector matched no element, so the callback never runs and
						// isInitialized stays false.
						if (!resultValue.asObject().toJSONString().contains("\"length\":0")) {
							// The flag is set before the callback runs, so anything the callback
							// triggers already sees the plugin as deployed.
							isInitialized = true;
							if (callback != null) {
								callback.run();
							}
						} else {
							getLauncher().log(Level.SEVERE, "The specified element selector was not found: ", elementSelector);
						}
					}
				}
			);
		}
	}
	
	/**
	 * Deinitializes the profileDetails.js plugin and runs the callback afterwards.
	 */
	private void deinitJsPlugin(final FutureTask<Void> callback) {
		final String elementSelector = getDeployPluginOnElementSelector();
		if (elementSelector != null) {
			// Without a prior successful deployment, no script is sent and the callback is not run
			// at all.
			if (isInitialized) {
				executeScript(
					String.format("$('%s').data(\"profileDetails\").deinit()", elementSelector),
					new JavascriptBridge.JSResultRunnable() {
						@Override
						public void run(JSValue resultValue) throws Exception {
							if (callback != null) {
								callback.run();
							}
							// The flag is cleared only after the callback has run.
							isInitialized = false;
						}
					}
				);
			}
		}
	}
	
	/**
	 * Builds a call such as $('#sel').data('profileDetails').setInputEnabled('eclipse','true').
	 * With shouldBeEscaped each parameter is only wrapped in single quotes, so callers must escape
	 * quotes inside the values themselves. Without it, parameters are inserted as raw script such
	 * as true, undefined or a JSON literal. A null list produces a call with no arguments.
	 */
	protected void executePluginFunction(String functionName, List<String> params, boolean shouldBeEscaped) {
		final String elementSelector = getDeployPluginOnElementSelector();
		if (elementSelector != null) {
			StringBuilder fnBuilder = new StringBuilder();
			fnBuilder.append("$('").append(elementSelector).append("').data('profileDetails').").append(functionName).append("(");
			if (params != null) {
				Iterator<String> iterator = params.iterator();
				while(iterator.hasNext()) {
					String param = iterator.next();
					if (shouldBeEscaped) {
						fnBuilder.append("'");
					}
					fnBuilder.append(param);
					if (shouldBeEscaped) {
						fnBuilder.append("'");
					}
					if (iterator.hasNext()) {
						fnBuilder.append(",");
					}
				}
			}
			fnBuilder.append(");");
			executeScript(fnBuilder.toString());
		}
		
	}
	
	protected void setPluginSetting(String settingsName, String value) {
		final String elementSelector = getDeployPluginOnElementSelector();
		if (elementSelector != null) {
			StringBuilder fnBuilder = new StringBuilder();
			// The value is always assigned inside single quotes, so the setting becomes a string
			// even for numbers or booleans.
			fnBuilder.append("$('").append(elementSelector).append("').data('profileDetails').settings.").append(settingsName).append(" = '").append(value).append("'");	
			executeScript(fnBuilder.toString());
		}
		
	}
	
	/**
	 * Helper function to format values (null-safe) for calling a js function.
	 * Converts the value toString or returns <code>undefined</code> 
	 * if the value is <code>null</code> or empty.
	 * Quotes the String value when quote is <code>true</code>, otherwise it is returned as is.
	 */
	protected String nullToJS(Object value, boolean quote) {
		// Examples: null and "" both give undefined, ("abc", true) gives 'abc' with any inner
		// single quotes escaped, and ("[]", false) gives [] unchanged, so a JSON literal can be
		// passed as a raw argument.
		if (value == null) {
			return "undefined";
		}
		String strVal = value.toString();
		if (StringUtils.isNullOrEmpty(strVal)) {
			return "undefined";
		}
		if (quote) {
			return "'" + JavascriptBridge.escapeSingleQuote(strVal) +  "'";
		}
		return strVal;
	}
	
	/**
	 * Initializes the share, sharing and location section of the page 
	 */
	private void initPageInputs(String sharingMode, String updateMode, boolean location, boolean sharingInputs) {
		// The public id and share link are sent only when the latest version is online and has a
		// public version; otherwise both become undefined.
		String publicId = null;
		String url = null;
		if (latestVersionProfile != null && latestVersionProfile.isOnline()) {
			Profile publicVersion = latestVersionProfile.getPublicVersion();
			if (publicVersion != null) {
				publicId = publicVersion.getId();
				url = getLauncher().getProfileLink(publicVersion);
			}
		}
		// Without a selected profile, tags and flags default to empty JSON arrays and the parent
		// stays null. A profile whose tags string is null passes null through, and nullToJS then
		// sends undefined.
		String tags = "[]";
		String flags = "[]";
		String parent = null;
		if (selectedProfile != null) {
			tags = toJsonLiteral(selectedProfile.getTags());
			flags = toJsonLiteral(selectedProfile.getFlags());
			parent = parentConfigurationObject();
		}
		 	
		// The positional order must match the plugin's initInputs. The arguments are not quoted
		// again because nullToJS already quoted the string values. The fifth argument is true for
		// wizard profiles or in SHARE mode.
		executePluginFunction(
			"initInputs", 
			Arrays.asList(
				nullToJS(publicId, true),
				nullToJS(url, true),
				nullToJS(sharingMode, true),
				nullToJS(updateMode, true),
				String.valueOf(isWizardProfile() || getCurrentMode() == Mode.SHARE),
				nullToJS(tags, false),
				nullToJS(flags, false),
				nullToJS(parent, false),
				String.valueOf(location),
				String.valueOf(sharingInputs)
			),
			false
		);
	}
	
	/**
	 * Re-serializes a JSON value so that it can be used as a JS literal.
	 */
	private static String toJsonLiteral(String json) {
		if (StringUtils.isNullOrEmpty(json)) {
			return json;
		}
		try {
			return GSON.toJson(new JsonParser().parse(json));
		} catch (JsonParseException e) {
			return "[]";
		}
	}
	
	/**
	 * Determines whether the content containers should be used or the contentdescription 
	 */
	private boolean useContentContainers() {
		// The synchronization is a side effect done before the decision. If it fails, the error is
		// logged and the decision still uses the unsynchronized content description.
		try {
			// synchronize the profile content with the exported setup file
			if (isExportedSetupFileAvailable()) {
				selectedProfile.synchronizeContentWithSetupFile(selectedProfile.getExportedSetupFile());
			}
		}
		catch (Exception e) {
			getLauncher().log(Level.SEVERE, "Was not able to synchronize profile content.", e);
		}
		
		// Use content containers if the content description is either null, empty or the string "null"
		return StringUtils.isNullOrEmpty(selectedProfile.getContentDescription()) || "null".equals(selectedProfile.getContentDescription());
	}
	
	private boolean isExportedSetupFileAvailable() {
		// Requires a non-null selectedProfile. All three conditions must hold: a model, a setup
		// file reference, and that file existing on disk.
		return selectedProfile.getModel() != null
			&& selectedProfile.getExportedSetupFile() != null
			&& selectedProfile.getExportedSetupFile().exists();
	}

	protected abstract void finishWaitForSetupMode();
	
	/**
	 * Reacts only to exports of the latest version profile. With containers in use, the public
	 * version's containers are shown for a non-temporary private profile that has one, the
	 * profile's own containers for a temporary profile, and nothing otherwise. If containers are
	 * not in use, the content description is shown. The text is escaped before parsing, empty text
	 * is sent as '', and wait mode ends afterwards.
	 */
	private class ProfileSetupExportedListener implements LauncherListener<ProfileSetupExportedEvent> {

		@Override
		public void notify(ProfileSetupExportedEvent event) {
			if (Objects.equals(event.getProfileId(), latestVersionProfile.getId())) {
				String calculateContentContainers = "";
				if (useContentContainers()) {
					if (!selectedProfile.isTemporaryProfile() && selectedProfile.isPrivate() && selectedProfile.getPublicVersion() != null) {
						calculateContentContainers = JavascriptBridge.escapeSingleQuote(selectedProfile.getPublicVersion().getContentContainers());
					}
					else if (selectedProfile.isTemporaryProfile()) {
						calculateContentContainers = JavascriptBridge.escapeSingleQuote(selectedProfile.getContentContainers());
					}
				}
				else {
					calculateContentContainers = JavascriptBridge.escapeSingleQuote(selectedProfile.getContentDescription());
				}
				String preparedContentDescr = "";
				if (!StringUtils.isNullOrEmpty(calculateContentContainers)) {
					preparedContentDescr = ContentDescriptionParser.parse(calculateContentContainers);
				}
				executePluginFunction("refreshContentContainers", Arrays.asList(preparedContentDescr), true);
				finishWaitForSetupMode();
			}
		}
	}
	
	/**
	 * Restart events are ignored. If the latest version exits before any setup file exists, a
	 * warning is shown and the page runs its "cancel" action as if the user had cancelled. A
	 * failure there is only logged.
	 */
	private class ProfileExitedListener implements LauncherListener<ProfileExitedEvent> {

		@Override
		public void notify(ProfileExitedEvent event) {
			if (!event.isRestart() && Objects.equals(event.getProfileId(), latestVersionProfile.getId())) {
				// exited early
				if (!isExportedSetupFileAvailable()) {
					getLauncher().showMessage(MessageType.WARNING, "Launcher.ProfileExitedWithoutSetupOnUpload");
					try {
						action("cancel");
					} catch (Exception e) {
						getLauncher().log(Level.SEVERE, "Could not execute CancelHandler.", e);
					}
				}
			}
		}
	}

	/**
	 * Set after a featured profile from the wizard has been forked; it makes initPageInputs send
	 * true as its fifth argument.
	 */
	private boolean wizardProfile = false;

	
	private void initShare() {
		// Listeners are subscribed before anything can launch Eclipse, so an export finishing
		// early is not missed. Wait mode is entered only when no setup file exists yet.
		prepareSharePageListener();
		executePluginFunction("prepareForShareMode", null, false);

		initEditValues();
		initPageInputs(null, null, false, true);
		if (latestVersionProfile.getExportedSetupFile() == null || !latestVersionProfile.getExportedSetupFile().exists()) {
			enableWaitForSetupMode();
		}
		
		onPrepareForShareMode();
	}

	protected abstract void onPrepareForShareMode();

	private void prepareSharePageListener() {
		// Unsubscribing first means repeated share initializations do not leave duplicate
		// listeners on the event bus.
		unregisterSharePageListener();
		exportedListener = new ProfileSetupExportedListener();
		profileExitedListener = new ProfileExitedListener();
		getLauncher().getEventBus().subscribe(ProfileSetupExportedEvent.class, exportedListener);
		getLauncher().getEventBus().subscribe(ProfileExitedEvent.class, profileExitedListener);
	}

	protected abstract void switchToWaitForSetupMode();
	
	protected void enableWaitForSetupMode() {
		// A stopped profile is launched for export together with a timed info message. An already
		// running one only gets a hint, because the launcher cannot start it again. Either way the
		// page switches to waiting.
		if (!latestVersionProfile.isRunning()) {
			getLauncher().showMessage(
					MessageType.INFO,
					(Profile) null,
					30000,
					"Launcher.EclipseMustBeStartedToCreateSetupFile");
			getLauncher().launchForExport(latestVersionProfile);
		} else {
			getLauncher().showMessage(MessageType.INFO, "Launcher.NoSetupYetButEclipseAlreadyRunning");
		}
		
		switchToWaitForSetupMode();
	}

	private void unregisterSharePageListener() {
		unregisterProfileExportedListener();
		unregisterProfileExitedListener();
	}

	private void unregisterProfileExitedListener() {
		if (profileExitedListener != null) {
			getLauncher().getEventBus().unsubscribe(profileExitedListener);
		}
	}

	private void unregisterProfileExportedListener() {
		if(exportedListener != null ) {
			getLauncher().getEventBus().unsubscribe(exportedListener);
		}
	}

	private void initCommonForms() {
		// Icons named by text beginning with "http", or consisting only of blanks, are replaced by
		// a random built-in icon. A null icon is left as it is.
		if (selectedProfile != null && ((selectedProfile.getIconFullName() != null && selectedProfile.getIconFullName().startsWith("http")) || (selectedProfile.getIconFullName() != null && selectedProfile.getIconFullName().trim().isEmpty()))) {
			selectedProfile.setIconFullName(Profile.randomIcon());
		}
	}

	private void fixCurrentMode() {
		// A profile whose installation is in progress is always edited, whatever mode was
		// requested. An installed, visible profile requested for INSTALL is edited instead, unless
		// it is a demo profile, which may be installed again.
		if (latestVersionProfile != null && latestVersionProfile.getState().equals(Profile.State.INSTALL_IN_PROGRESS)) { 
			currentMode = Mode.EDIT;
		} else if (isSelectedProfileAlreadyInstalledAndRequestedToInstallAgain() && !DemoHandler.get().isDemoProfile(latestVersionProfile, getLauncher().getModel())) { 
			currentMode = Mode.EDIT;
		}
	}

	private boolean isSelectedProfileAlreadyInstalledAndRequestedToInstallAgain() {
		return latestVersionProfile != null && latestVersionProfile.isInstalled() && currentMode.equals(Mode.INSTALL) && latestVersionProfile.isVisible();
	}

	private void handleCheProfile() {
		// Only Che profiles are affected; their Eclipse workspace input container is hidden.
		if (!CheUtils.isCheProfile(latestVersionProfile)) {
			return;
		}
		setElementVisible("#eclipse-workspace-container", false);
	}

	private void initInstall() {
		// Both location inputs are editable. The update mode defaults to GET_NOTIFIED only when
		// the latest version has an upstream; otherwise it is sent as undefined. Location inputs
		// are shown and sharing inputs are hidden.
		setInputEnabled("eclipse", true);
		setInputEnabled("workspace", true);
		initInstallValues();
		String updateMode = Profile.UpdateMode.GET_NOTIFIED.name();
		if(latestVersionProfile == null || latestVersionProfile.getUpstream() == null) {
			updateMode = null;
		}
		initPageInputs(null, updateMode, true, false);
		// These messages have no rule, so showMessage displays them without tracking them in
		// openMessages.
		if(selectedProfile.getOwner() == null) {
			showMessage(new ValidationException(MessageType.WARNING, "This profile is from an unknown source. Please be careful and only install profiles from creators you know.", null));
		} else {
			showMessage(new ValidationException(MessageType.INFO, "You are installing a profile from "+selectedProfile.getOwner()+".", null));
		}
	}

	private void initInstallValues() {
		// Does nothing unless both profiles are set. Existing install and workspace locations are
		// preferred. Otherwise defaults are derived from the display name under the launcher's
		// base directories, and in INSTALL mode they are moved to an unused name. Paths are
		// escaped before being handed to initValues.
		if (latestVersionProfile != null && selectedProfile != null) {
			String eclipseLocation = null;
			if (latestVersionProfile.getLocalEclipseInstallation() != null) {
				eclipseLocation = latestVersionProfile.getLocalEclipseInstallation().getLocation();
			}
			if (eclipseLocation == null) {
				eclipseLocation = calculateDefaultEclipsePath(selectedProfile.getDisplayname());
			}
			eclipseLocation = StringUtils.escapePath(eclipseLocation); 

			String workspaceLocation = null;
			if (latestVersionProfile.getLocalWorkspace() != null) {
				File workspacePath = latestVersionProfile.getLocalWorkspace().getPath();
				workspaceLocation = workspacePath == null ? null : workspacePath.getAbsolutePath();
			}
			if (workspaceLocation == null) {
				workspaceLocation = calculateDefaultWorkspacePath(selectedProfile.getDisplayname());
			}
			workspaceLocation = StringUtils.escapePath(workspaceLocation); 

			initValues(eclipseLocation, workspaceLocation);
		}
	}

	private void initValues(String eclipseLocation, String workspaceLocation) {
		// These defaults apply when there is no selected profile, for example "violet star" as the
		// icon. profileName is reset to "" as well.
		String longDescription = "";
		String contentDescription = "";
		String iconFullName = "violet star";
		String subline = "";
		String displayname = profileName = "";
		
		if (selectedProfile != null) {
			profileName = selectedProfile.getDisplayname();
			displayname = JavascriptBridge.escapeSingleQuote(selectedProfile.getDisplayname());
			subline = JavascriptBridge.escapeSingleQuote(selectedProfile.getSubline());
			longDescription = JavascriptBridge.escapeSingleQuote(selectedProfile.getLongDescription());
			iconFullName = JavascriptBridge.escapeSingleQuote(selectedProfile.getIconFullName());
			contentDescription = JavascriptBridge.escapeSingleQuote(selectedProfile.getContentDescription());	
		}

		// A parse failure is logged and an empty description is sent, so the page still
		// initializes.
		String preparedContentDescr = "";
		if (!StringUtils.isNullOrEmpty(contentDescription)) {
			try {
				preparedContentDescr = ContentDescriptionParser.parse(contentDescription);
			} catch (Exception e) {
				LogManager.get().log(Level.SEVERE, "Cannot parse content containers", e);
			}
		}
		String parent = null;
		String version = null;
		String owner = null;
		
		if (selectedProfile != null) {
			parent = parentConfigurationObject(); 
			if (parent != null) {
				// The parent JSON goes into a quoted script string, so backslashes are doubled.
				// Decoding the string literal then yields the original JSON again.
				parent = parent.replace("\\", "\\\\");
			}
			// String.valueOf turns a null version or owner into the text "null" rather than
			// undefined.
			version = String.valueOf(selectedProfile.getVersion());
			owner = JavascriptBridge.escapeSingleQuote(String.valueOf(selectedProfile.getOwner()));
		}
		
		// Ten positional arguments, each wrapped in single quotes, whose order must match the
		// plugin's initValues.
		executePluginFunction("initValues", Arrays.asList(
			displayname,
			subline,
			longDescription,
			preparedContentDescr,
			iconFullName,
			eclipseLocation,
			workspaceLocation,
			parent,
			version,
			owner
		), true);
	}
	
	private static final String CONTENT_CONTAINER_PATTERN = "<div class=\"content-container\"[^>]*>\\s*<h3>{0}</h3>\\s*<ul>.*?</ul>";

	private static final Pattern INSTALLED_SOFTWARE_PATTERN = Pattern.compile(
			MessageFormat.format(CONTENT_CONTAINER_PATTERN, "Installed Software"),
			Pattern.DOTALL);

	private static final Pattern REPOSITORIES_PATTERN = Pattern.compile(
			MessageFormat.format(CONTENT_CONTAINER_PATTERN, "Repositories"),
			Pattern.DOTALL);

	private static final Pattern PROJECTS_PATTERN = Pattern.compile(
			MessageFormat.format(CONTENT_CONTAINER_PATTERN, "Projects"),
			Pattern.DOTALL);

	private static final Pattern SERVERDEPLOYMENTS_PATTERN = Pattern.compile(
			MessageFormat.format(CONTENT_CONTAINER_PATTERN, "Server Deployments"),
			Pattern.DOTALL);

	private static final Pattern WORKING_SETS_PATTERN = Pattern.compile(
			MessageFormat.format(CONTENT_CONTAINER_PATTERN, "Working Sets"),
			Pattern.DOTALL);

	private static final Pattern TASK_REPOSITORIES_PATTERN = Pattern.compile(
			MessageFormat.format(CONTENT_CONTAINER_PATTERN, "Task Repositories"),
			Pattern.DOTALL);

	private static final Pattern SETTINGS_PATTERN = Pattern.compile(
			MessageFormat.format(CONTENT_CONTAINER_PATTERN, "Settings"),
			Pattern.DOTALL);

	private static final Pattern[] PATTERNS = new Pattern[] {
			INSTALLED_SOFTWARE_PATTERN,
			REPOSITORIES_PATTERN,
			PROJECTS_PATTERN,
			SERVERDEPLOYMENTS_PATTERN,
			WORKING_SETS_PATTERN,
			TASK_REPOSITORIES_PATTERN,
			SETTINGS_PATTERN
	};

	/**
	 * A single shared instance, which Gson allows because its instances are thread-safe.
	 */
	private static final Gson GSON = new GsonBuilder().create();

	private static final String STYLED_SOFTWARE_HEADLINE_FORMAT= "<li><span class='name'>%s</span>,";
	private static final Pattern SOFTWARE_HEADLINE_PATTERN = Pattern.compile("<li>(.+?),");

	private static final Pattern SOFTWARE_VERSION_PATTERN = Pattern.compile("(<span class=\"label label-version\">\\d+\\.\\d+)\\..*?(</span>)");

	private static final String STYLED_REPOSITORY_LOCATION_FORMAT= "<li><span class='location'>%s</span>, ";
	private static final Pattern REPOSITORY_LOCATION_PATTERN = Pattern.compile("<li>(.+?)\\s");

	private static final String STYLED_TASK_REPOSITORY_LOCATION_FORMAT= "<li><span class='location'>%s</span>, ";
	private static final Pattern TASK_REPOSITORY_LOCATION_PATTERN = Pattern.compile("<li>(.+?)\\s");

	@SuppressWarnings("unused")
	private String extractLegacyTabs(String contentDescription) {
		JsonObject jsonObject = new JsonObject();

		for (Pattern pattern : PATTERNS) {
			String currentContainer = extractContentContainer(pattern, contentDescription);
			if (currentContainer != null) {
				if (pattern == INSTALLED_SOFTWARE_PATTERN) {
					jsonObject.addProperty("software", extractInstalledSoftwares(currentContainer));
				} else if (pattern == REPOSITORIES_PATTERN) {
					jsonObject.addProperty("repos", extractRepositories(currentContainer));
				} else if (pattern == PROJECTS_PATTERN) {
					jsonObject.addProperty("projects", currentContainer);
				} else if (pattern == SERVERDEPLOYMENTS_PATTERN) {
					jsonObject.addProperty("serverDeployments", currentContainer);
				} else if (pattern == WORKING_SETS_PATTERN) {
					jsonObject.addProperty("wsets", currentContainer);
				} else if (pattern == TASK_REPOSITORIES_PATTERN) {
					jsonObject.addProperty("taskRepositories", extractTaskRepositories(currentContainer));
				} else if (pattern == SETTINGS_PATTERN) {
					jsonObject.addProperty("settings", currentContainer);
				}
			}
		}

		String json = GSON.toJson(jsonObject);
		return json.equals("{}") ? null : json;
	}

	private String extractContentContainer(Pattern pattern, String contentDescription) {
		Matcher matcher = pattern.matcher(contentDescription);
		if (matcher.find()){
			return matcher.group();
		}
		return null;
	}

	private String extractInstalledSoftwares(String installedSoftwareContainer) {
		installedSoftwareContainer = replaceSoftwareHeadlineWithStyledHeadline(installedSoftwareContainer);
		installedSoftwareContainer = removeRedundantNumsInSoftwareVersion(installedSoftwareContainer);
		return installedSoftwareContainer;
	}

	private String replaceSoftwareHeadlineWithStyledHeadline(String installedSoftwareContainer) {
		return replaceMatchedGroupWithFormattedGroupStr(installedSoftwareContainer, SOFTWARE_HEADLINE_PATTERN, STYLED_SOFTWARE_HEADLINE_FORMAT);
	}

	private String removeRedundantNumsInSoftwareVersion(String installedSoftwareContainer) {
		Matcher softwareVersionMatcher = SOFTWARE_VERSION_PATTERN.matcher(installedSoftwareContainer);
		if (softwareVersionMatcher.find()) {
			installedSoftwareContainer = softwareVersionMatcher.replaceAll("$1$2");
		}
		return installedSoftwareContainer;
	}

	private String extractRepositories(String repositoryContainer) {
		repositoryContainer = replaceRepoLocationWithStyledLocation(repositoryContainer);
		return repositoryContainer;
	}

	private String replaceRepoLocationWithStyledLocation(String repositoryContainer) {
		return replaceMatchedGroupWithFormattedGroupStr(repositoryContainer, REPOSITORY_LOCATION_PATTERN, STYLED_REPOSITORY_LOCATION_FORMAT);
	}

	private String extractTaskRepositories(String taskRepositoryContainer) {
		taskRepositoryContainer = replaceTaskRepoLocationWithStyledLocation(taskRepositoryContainer);
		return taskRepositoryContainer;
	}

	private String replaceTaskRepoLocationWithStyledLocation(String taskRepositoryContainer) {
		return replaceMatchedGroupWithFormattedGroupStr(taskRepositoryContainer, TASK_REPOSITORY_LOCATION_PATTERN, STYLED_TASK_REPOSITORY_LOCATION_FORMAT);
	}

	private String replaceMatchedGroupWithFormattedGroupStr(String parsedString, Pattern pattern, String replacementStrFormat) {
		Matcher matcher = pattern.matcher(parsedString);
		StringBuffer contentBuffer = new StringBuffer(parsedString.length());
		while(matcher.find()) {
			String matchedStr = matcher.group(1);
			String replacementStr = String.format(replacementStrFormat, matchedStr);
			matcher.appendReplacement(contentBuffer, Matcher.quoteReplacement(replacementStr));
		}
		matcher.appendTail(contentBuffer);
		return contentBuffer.toString();	
	}


	private void initEdit() {
		// Location inputs are hidden only for an online private profile that is not installed.
		// Otherwise they are shown with the Eclipse input locked, and the workspace input is
		// locked as well while the profile runs or installs. For example, a local profile in state
		// RUNNING shows both inputs disabled.
		boolean showLocationInputs = false;
		if (!latestVersionProfile.isOnline() || !latestVersionProfile.isPrivate() || latestVersionProfile.getState() != Profile.State.NOT_INSTALLED) {
			showLocationInputs = true;
			setInputEnabled("eclipse", false);
			if (latestVersionProfile.getState().equals(Profile.State.RUNNING) ||
					latestVersionProfile.getState().equals(Profile.State.INSTALL_IN_PROGRESS)) { 
				setInputEnabled("workspace", false);
			}
		}
		
		initEditValues();

		String sharingMode = null;
		// The sharing and update modes are sent only for online profiles; otherwise the plugin
		// receives undefined.
		if (selectedProfile != null && latestVersionProfile != null && latestVersionProfile.isOnline() && selectedProfile.getSharingMode() != null) {
			sharingMode = selectedProfile.getSharingMode().name();
		}
		String updateMode = null;
		if (selectedProfile != null && latestVersionProfile != null && latestVersionProfile.isOnline() && selectedProfile.getUpdateMode() != null) {
			updateMode = selectedProfile.getUpdateMode().name();
		}
		initPageInputs(sharingMode, updateMode, showLocationInputs, false);
	}

	private String parentConfigurationObject() {
		// Requires a non-null latestVersionProfile. Examples: a private A with upstream B gets B;
		// a non-private A→B→C gets C; a non-private A whose upstream B has none gets null, unless
		// A is temporary, in which case it falls back to B.
		Profile parentProfile = latestVersionProfile.getUpstream();
		
		//for non-private profiles the parent is the upstream of the upstream
		if (parentProfile != null && !latestVersionProfile.isPrivate()) {
			parentProfile = parentProfile.getUpstream();
		}
		//if still unresolved, a temporary (wizard) profile uses its direct upstream
		if (parentProfile == null && latestVersionProfile.isTemporaryProfile()) {
			parentProfile = latestVersionProfile.getUpstream();			
		}
		
		// A parent is reported only when it is online, as a JSON object with parentName, parentId
		// and ownerName. Owners under one fixed support account are shown under a fixed display
		// name instead.
		if (parentProfile != null && parentProfile.isOnline()) {
			String parentProfileOwnerName = parentProfile.getOwner();
			if (parentProfileOwnerName.startsWith("support-profiles@vendor.example")) {
				parentProfileOwnerName = "Eclipse Foundation";
			}
			JsonObject parentConfiguration = new JsonObject();
			parentConfiguration.addProperty("parentName", parentProfile.getDisplayname());
			parentConfiguration.addProperty("parentId", parentProfile.getId());
			parentConfiguration.addProperty("ownerName", parentProfileOwnerName);
			return GSON.toJson(parentConfiguration);
		}
		return null;
	}

	private void initEditValues() {
		// Unlike in install mode, missing locations fall back to the bare base directories, not to
		// per-profile default paths.
		if (latestVersionProfile != null) {
			LocalEclipseInstallation eclipseInstallation = latestVersionProfile.getLocalEclipseInstallation();
			String eclipseLocation = eclipseInstallation != null ? eclipseInstallation.getLocation() : getLauncher().getEclipseBase().getAbsolutePath();
			String escapedEclipseLocation = StringUtils.escapePath(eclipseLocation); 
			
			String workspaceLocation = latestVersionProfile.getWorkspaceLocation() != null ? latestVersionProfile.getWorkspaceLocation() : getLauncher().getWorkspaceBase().getAbsolutePath();
			String escapedWorkspaceLocation = StringUtils.escapePath(workspaceLocation); 
			
			initValues(escapedEclipseLocation, escapedWorkspaceLocation);
		}
	}

	private void initCreate() {
		setInputEnabled("eclipse", false);

		//in case we are in create mode in the context of a new eclipse installation
		// we have to initiate the workspace
		//retrieve an eclipse installation
		String workspacePath = "";
		LocalEclipseInstallation eclipseInstallation = null;
		// Precondition: without a latest version profile, eclipsePath must be set. new File(null)
		// throws a NullPointerException, which initialize then logs. An executable that does not
		// exist leaves the workspace empty.
		if (latestVersionProfile != null) {
			eclipseInstallation = latestVersionProfile.getLocalEclipseInstallation();
		} else {
			File eclipseExecutable = new File(eclipsePath);
			if (eclipseExecutable.exists()) {
				LocalDiscovery localDiscovery = new LocalDiscovery(getLauncher());						
				eclipseInstallation = localDiscovery.addInstallation(eclipseExecutable, null);
			}
		}
		if (eclipseInstallation != null) {
			//retrieve workspaces
			Collection<LocalWorkspace> workspaces = eclipseInstallation.getWorkspaces();
			// The first workspace in the collection's iteration order is used. With no workspaces,
			// an empty path is sent.
			if (!workspaces.isEmpty()) {
				//pick the first
				LocalWorkspace workspace = workspaces.iterator().next();
				workspacePath = workspace.getPath().getAbsolutePath();
			}
		}
		// The Eclipse input always shows eclipsePath, even when the installation came from the
		// latest version profile.
		initValues(StringUtils.escapePath(eclipsePath), StringUtils.escapePath(workspacePath));
		initPageInputs(null, null, true, false);
	}

	private void setInputEnabled(String id, boolean enabled) {
		// Sent quoted, so the plugin receives the boolean as the string 'true' or 'false'.
		executePluginFunction("setInputEnabled", Arrays.asList(id, String.valueOf(enabled)), true);
	}

	protected void setElementVisible(String selector, boolean visible) {
		executePluginFunction("setElementVisible", Arrays.asList(selector, String.valueOf(visible)), true);
	}

	private void registerHandlers() {
		// The tab and index are captured by the handler here, so they must be set before onLoad.
		// changeVersion is registered only when the latest version has a version number.
		registerAction("filechooser", new ChooserHandler(new EclipseChooserConfiguration()));
		registerAction("directorychooser", new ChooserHandler(new WorkspacePathChooserConfiguration()));
		performHandler = new CreateEditInstallHandler();
		performHandler.setTab(tab);
		performHandler.setIndex(profileIndex);
		registerAction("saveSettings", performHandler);
		registerAction("systemExplorer", new SystemExplorerHandler());
		registerAction("uploadAndShare", new UploadAndShareHandler(latestVersionProfile));
		if (latestVersionProfile != null && latestVersionProfile.getVersion() != null) {
			registerAction("changeVersion", new ChangeSelectedVersionHander<>(latestVersionProfile));
		}
		registerAction("initFeaturedProfileDetails", new SimpleActionHandler() {
			@Override
			public Object action(Launcher launcher, String id, final String... parameters) throws Exception {
				// Expects a JSON array of feature names in the first parameter; for example
				// ["a","b"] becomes the feature string "a-b". The server request runs in a
				// launcher task. A missing profile is logged and shown as a warning. On success a
				// fork is selected, the page re-initialized and marked as a wizard profile, and
				// changeVersion re-registered.
				if (parameters.length > 0 && parameters[0] != null) {
					launcher.start(new Task<Void>() {
						@Override
						protected Void call() throws Exception {
							JsonElement json = new JsonParser().parse(parameters[0]);
							if (json.isJsonArray()) {
								List<String> list = new ArrayList<>();
								json.getAsJsonArray().forEach(i -> list.add(i.getAsString()));
								String features = buildFeatureString(list);
								Profile featuredProfile = launcher.getRequestFactory().createGetFeaturedProfileRequest(features).execute();
					
								if (featuredProfile == null) {
									getLauncher().log(Level.SEVERE, "ERROR: The server returned no valid profile.");
									getLauncher().showWarning(Messages.getString("Launcher.FeaturedProfileNotFound"), "", features);
								} else {
									// We have to fork the profile to be able to edit
									Profile fork = getLauncher().forkOnlineProfile(featuredProfile);
									setSelectedProfile(fork);
									initialize();
									setWizardProfile(true);
									if (latestVersionProfile != null && latestVersionProfile.getVersion() != null) {
										registerAction("changeVersion", new ChangeSelectedVersionHander<>(latestVersionProfile));
									}
								}
							} else {
								getLauncher().log(Level.SEVERE, "Could not read the selected features from the wizard. No profile loaded.");
							}					
							return null;
						}
						
						// Joins the names with "-"; an empty list gives "".
						private String buildFeatureString(List<String> features) {
							StringBuilder builder = null;
							for (String feature : features) {
								if (builder == null) {
									builder = new StringBuilder();
								} else {
									builder.append("-");
								}
								builder.append(feature);
							}
							return builder == null ? "" : builder.toString();
						}
					});
				}
				return null;
			}			
		});
		
		registerAction("deinitialize", new SimpleActionHandler() {
			@Override
			public Object action(Launcher launcher, String id, String... parameters) throws Exception {
				// Lets the page script tear down the plugin itself, through the same path as
				// deinitialize.
				deinitialize();
				return null;
			}
		});
	}

	@Override
	public void leave(Page<?> nextPage) {
		// The share listeners and messages are removed before the base class leaves the page.
		unregisterSharePageListener();
		closeMessagesOnExit();
		super.leave(nextPage);
	}

	/**
	 * Only INFO counts as allowing the user to proceed. On exit, such messages stay open while all
	 * others are closed.
	 */
	public boolean canProceed(MessageType type) {
			return type == MessageType.INFO;
	}

	public Message showMessage(ValidationException e) {
		// Any earlier message of the same rule is closed and closed entries are purged before
		// showing. Exceptions without a rule are shown but not tracked.
		Validations rule = (Validations) e.getRule();
		MessageType type = e.getType();
		String message = e.getMessage();
		closeMessage(e);
		Message result = getLauncher().showMessage(type, message);
		if (rule != null) {
			openMessages.put(rule, result);
		}
		return result;
	}
	
	public Question showQuestion(ValidationException e) {
		Validations rule = (Validations) e.getRule();
		MessageType type = e.getType();
		String message = e.getLocalizedMessage();
		closeMessage(e);
		// The rule's options become the question's buttons. The rule must be non-null here,
		// because its options are read unchecked.
		Question result = getLauncher().showQuestion(type, message, rule.options());
		openMessages.put(rule, result);
		return result;
	}

	private void closeMessage(ValidationException e) {
		Validations rule = (Validations) e.getRule();
		if (rule != null) {
			Message message = openMessages.get(rule);
			if (message != null) {
				message.close();
			}
		}
		// Purging also runs when the exception has no rule, dropping messages the user closed
		// meanwhile.
		cleanupMessages();
	}
	
	private void cleanupMessages() {
		Iterator<Message> iterator = openMessages.values().iterator();
		while (iterator.hasNext()) {
			Message message = iterator.next();
			if (message.getState() == Message.State.CLOSED) {
				iterator.remove();
			}
		}
	}
	
	private void closeMessages(ValidatedField validatedField) {
		// Walks the entries with the iterator so they can be removed while iterating. Closed
		// messages are dropped, and open ones of the given field are closed and dropped; messages
		// of other fields stay.
		Iterator<Map.Entry<Validations, Message>> iterator = openMessages.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Validations, Message> entry = iterator.next();
			Validations validation = entry.getKey();
			Message message = entry.getValue();
			if (message.getState() == Message.State.CLOSED) {
				iterator.remove();
			} else {
				if (validation.validatedField() == validatedField) {
					message.close();
					iterator.remove();
				}
			}
		}
	}

	private void closeMessagesOnExit() {
		// Messages that allow proceeding stay visible, but the map is cleared for every type, so
		// they are no longer tracked after leaving.
		for (Message message : openMessages.values()) {
			if (!canProceed(message.getType())) {
				message.close();
			}
		}
		openMessages.clear();
	}

	public void setCurrentMode(Mode currentMode) {
		this.currentMode = currentMode;
	}
	
	public Mode getCurrentMode() {
		return currentMode;
	}

	public void setEclipsePath(String eclipsePath) {
		this.eclipsePath = eclipsePath;
	}

	public Profile getSelectedProfile() {
		return selectedProfile;
	}

	/**
	 * The first call after a reset also sets the latest version. The result compares references,
	 * not equals, so an equal but distinct profile counts as changed.
	 */
	public boolean setSelectedProfile(Profile selectedProfile) {
		if (this.latestVersionProfile == null) {
			this.latestVersionProfile = selectedProfile;
		}
		boolean changed = this.selectedProfile != selectedProfile;
		this.selectedProfile = selectedProfile;
		return changed;
	}
	
	public void resetSelectedProfile() {
		// Clears only the profile-related state; selectedVersion, category and the mode survive.
		this.latestVersionProfile = null;
		this.selectedProfile = null;
		this.initialVersion = null;
		this.profileIndex = null;
	}

	/**
	 * Each mode carries message keys for the page headline and the save button label.
	 */
	public enum Mode {
		CREATE("CreateEditInstallPage.Headline.Create", "CreateEditInstallPage.SaveSettings.Create"),
		INSTALL("CreateEditInstallPage.Headline.Install", "CreateEditInstallPage.SaveSettings.Install"),
		EDIT("CreateEditInstallPage.Headline.Edit", "CreateEditInstallPage.SaveSettings.Edit"),
		UPLOAD("CreateEditInstallPage.Headline.Upload", "CreateEditInstallPage.SaveSettings.Upload"),
		SHARE("CreateEditInstallPage.Headline.Share", "CreateEditInstallPage.SaveSettings.Share");
		
		public final String headline;
		protected String saveSettings;
		
		Mode(String headline, String saveSettings) {
			this.headline = headline; 
			this.saveSettings = saveSettings; 
		}
	}
	
	/**
	 * PARENT sizes the plugin to its parent element with height "auto"; THIS uses a fixed height
	 * of 480px and no parent selector. Both fields are mutable and shared by every user of a
	 * constant.
	 */
	public enum ScrollMode {
		PARENT(":parent", "auto"),
		THIS(null, "480px");
		
		private String height;
		private String parentSelector;
		
		private ScrollMode(String parentSelector, String height) {
			this.height = height;
			this.parentSelector = parentSelector;
		}
		public void setHeight(String height) {
			this.height = height;
		}
		public void setParentSelector(String parentSelector) {
			this.parentSelector = parentSelector;
		}
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	@HandlerMethod
	public void profileNameChanged(String newProfileName, String currentEclipsePath, String currentWorkspacePath) {
		// Messages of the display name are closed in every mode, but paths follow the name only in
		// INSTALL and CREATE. The stored name is updated before comparing, so repeating the same
		// name sends no script.
		closeMessages(ValidatedField.DisplayName);
		
		Mode currentMode = getCurrentMode();
		if (currentMode != Mode.INSTALL && getCurrentMode() != Mode.CREATE) return;
		if (newProfileName == null) return;
		
		String oldProfileName = profileName;
		if (oldProfileName == null) {
			oldProfileName = "";
		}
		
		profileName = newProfileName;
		if (newProfileName.equals(oldProfileName)) return;
		
		String script = createProfileNameChangedScript(oldProfileName, newProfileName, currentMode, currentEclipsePath, currentWorkspacePath);
		if (script != null) {
			executeScript(script);
		}
	}

	private String createProfileNameChangedScript(String oldProfileName, String newProfileName, Mode currentMode, String currentEclipsePath, String currentWorkspacePath) {
		// The Eclipse path follows the name only in INSTALL. The workspace path follows it in both
		// modes, except that in CREATE an existing workspace directory is kept. For example, with
		// base /ws, a field holding the default for "Foo" is replaced by the default for "Bar".
		StringBuilder script = new StringBuilder();
		if (currentMode == Mode.INSTALL) {
			String oldDefaultEclipsePath = calculateDefaultEclipsePath(oldProfileName);
			if (shouldChangePath(currentEclipsePath, oldDefaultEclipsePath)) {
				String newEclipsePath = calculateDefaultEclipsePath(newProfileName);
				script.append("$('#eclipse').val('").append(StringUtils.escapePath(newEclipsePath)).append("');");
			}
		}
		{
			String oldDefaultWorkspacePath = calculateDefaultWorkspacePath(oldProfileName);
			if (shouldChangePath(currentWorkspacePath, oldDefaultWorkspacePath)
					&& (currentMode != Mode.CREATE || !new File(currentWorkspacePath).exists())) {
				String newWorkspacePath = calculateDefaultWorkspacePath(newProfileName);
				script.append("$('#workspace').val('").append(StringUtils.escapePath(newWorkspacePath)).append("');");
			}
		}
		// null means nothing to change, so the caller sends no script.
		return script.length() > 0 ? script.toString() : null;
	}
	
	@HandlerMethod
	public void sublineChanged(String newValue) {
		closeMessages(ValidatedField.Subline);
	}
	
	@HandlerMethod
	public void descriptionChanged(String newValue) {
		closeMessages(ValidatedField.Description);
	}
	
	@HandlerMethod
	public void eclipsePathChanged(String newValue) {
		closeMessages(ValidatedField.EclipsePath);
	}
	
	@HandlerMethod
	public void workspacePathChanged(String newValue) {
		closeMessages(ValidatedField.WorkspacePath);
	}
	
	private static boolean shouldChangePath(String currentPath, String currentDefaultPath) {
		// Returns true when the field is empty, equals the old default raw or escaped, names the
		// same file, or is its parent. For example, a current path /ws with default /ws/Foo counts
		// as unchanged. currentDefaultPath must be non-null.
		if (StringUtils.isNullOrEmpty(currentPath)) return true;
		if (currentDefaultPath.equals(currentPath)) return true;
		if (StringUtils.escapePath(currentDefaultPath).equals(currentPath)) return true;
		
		File currentDefaultFile = new File(currentDefaultPath);
		File currentFile = new File(currentPath);
		if (currentDefaultFile.equals(currentFile)) return true;
		if (currentFile.equals(currentDefaultFile.getParentFile())) return true;
		return false;
	}

	public String getCategory() {
		return category;
	}

	private String calculateDefaultWorkspacePath(String profileName) {
		return calculateDefaultPath(profileName, getLauncher().getWorkspaceBase());
	}

	private String calculateDefaultEclipsePath(String profileName) {
		return calculateDefaultPath(profileName, getLauncher().getEclipseBase());
	}
	
	private String calculateDefaultPath(String profileName, File baseDir) {
		// The display name is first turned into a safe setup name and placed under the base
		// directory. In INSTALL mode IOUtils may substitute an unused variant, so an existing
		// directory is not reused.
		String safePathName = Setup.getSafeSetupName(profileName);
		File defaultPath = new File(baseDir, safePathName);
		if (getCurrentMode() == Mode.INSTALL) {
			defaultPath = IOUtils.get().findUnused(defaultPath);
		}
		return defaultPath.getAbsolutePath();
	}

	public void setTab(ProfilesTab tab) {
		this.tab = tab;
	}

	public Profile getLatestVersionProfile() {
		return latestVersionProfile;
	}

	public void setLatestVersionProfile(Profile latestVersionProfile) {
		this.latestVersionProfile = latestVersionProfile;
	}

	public String getSelectedVersion() {
		return selectedVersion;
	}
	
	public void setSelectedVersion(String selectedVersion) {
		this.selectedVersion = selectedVersion;
	}
	
	/**
	 * Stored until resetSelectedProfile clears it.
	 */
	public void setInitialVersion(Integer profileVersion) {
		this.initialVersion = profileVersion;
	}

	public Integer getProfileIndex() {
		return profileIndex;
	}

	public void setProfileIndex(Integer profileIndex) {
		this.profileIndex = profileIndex;
	}

	/**
	 * @return the wizardProfile
	 */
	private boolean isWizardProfile() {
		return wizardProfile;
	}

	/**
	 * @param wizardProfile the wizardProfile to set
	 */
	private void setWizardProfile(boolean wizardProfile) {
		this.wizardProfile = wizardProfile;
	}
}
