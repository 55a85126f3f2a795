/*
 * Drives one HTML form that creates, installs, edits or uploads a profile. It pushes values into
 * the page by running jQuery and page script functions through the launcher, and it receives the
 * profileNameChanged callback from the page. init registers the action handlers, may switch the
 * mode to EDIT, and sets the headline and button texts. It then runs the init method for the mode,
 * which ends in initValues, and finally writes back any values captured earlier by preserveValues.
 * The setters for mode, profile, path and tab must be called before init, because init and
 * registerHandlers read those fields.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.handler.ChooserHandler;
import de.ixveza.eclipse.launcher.pages.handler.HandlerMethod;
import de.ixveza.eclipse.launcher.pages.handler.SystemExplorerHandler;
import de.ixveza.eclipse.launcher.pages.handler.editProfilePage.CreateEditInstallHandler;
import de.ixveza.eclipse.launcher.setup.Setup;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.EclipseChooserConfiguration;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.StringUtils;
import de.ixveza.eclipse.launcher.utils.WorkspacePathChooserConfiguration;

import java.io.File;

import netscape.javascript.JSObject;

public class CreateEditInstallPage extends Page<CreateEditInstallPage> {

	/**
	 * Set to CREATE by the constructor and changed by setCurrentMode; init may still overwrite it
	 * with EDIT.
	 */
	private Mode currentMode;

	/**
	 * Path given by setEclipsePath; init shows it in the eclipse chooser, and CREATE mode uses it
	 * as the installation location.
	 */
	private String eclipsePath;
	private Profile selectedProfile;
	/**
	 * Only stored here and returned by getCategory; nothing else in this class reads it.
	 */
	private String category;

	/**
	 * Form values captured by preserveValues; the next init writes them back and then clears this
	 * field, so each snapshot is restored once.
	 */
	private PreserveValues preserveValues;

	/**
	 * Last profile name known on the Java side; profileNameChanged uses it to tell whether the
	 * fields still hold the defaults for the old name.
	 */
	private String profileName;

	/** The tab a created or installed profile goes to; null keeps it out of tabs. */
	private ProfilesTab tab;

	/**
	 * A new page starts in CREATE mode until setCurrentMode is called.
	 */
	public CreateEditInstallPage() {
		setCurrentMode(Mode.CREATE);
	}

	@Override
	public void init() {
		super.init();

		// The save handler is given the tab as it is at this moment, so setTab must come before
		// init.
		registerHandlers();

		// A profile that is still being installed can only be edited, and asking to install a
		// profile that is already installed and visible also falls back to EDIT.
		if (selectedProfile != null && selectedProfile.getState().equals(Profile.State.INSTALL_IN_PROGRESS)) {
			currentMode = CreateEditInstallPage.Mode.EDIT;
		} else if (selectedProfile != null && selectedProfile.isInstalled() && currentMode.equals(CreateEditInstallPage.Mode.INSTALL) && selectedProfile.isVisible()) {
			currentMode = CreateEditInstallPage.Mode.EDIT;
		}

		// The headline is a message key chosen per mode; for example, EDIT shows the text for
		// CreateEditInstallPage.Headline.Edit.
		getLauncher().executeScript(String.format("$('#headline').text('%s');", Messages.getString(currentMode.headline)));

		// Paths are escaped before they are placed inside single-quoted script strings.
		String escapedEclipsePath = StringUtils.escapePath(eclipsePath);
		getLauncher().executeScript(String.format("setChoosenFile('%s', '%s');", "eclipse", escapedEclipsePath));

		getLauncher().executeScript(String.format("$('#saveSettings .message').text('%s');", Messages.getString(currentMode.saveSettings)));

		if (selectedProfile != null) {
			if (selectedProfile.getLongDescription().trim().length() > 0) {
				getLauncher().executeScript("$('#description').text('" + Messages.getString("CreateEditProfilePage.editDescription") + "');");
			}

			// An icon name that starts with http, or one that is blank, is replaced by a random
			// icon before initValues sends it to the page.
			if (selectedProfile.getIconFullName() != null && selectedProfile.getIconFullName().startsWith("http") || (selectedProfile.getIconFullName() != null && selectedProfile.getIconFullName().trim().isEmpty())) {
				selectedProfile.setIconFullName(Profile.randomIcon());
			}
		}

		// Each mode first sets which inputs are enabled and then fills the form; the default
		// branch is never reached, because all four constants have a case.
		switch (currentMode) {
		case CREATE:
			initCreate();
			break;
		case EDIT:
			initEdit();
			break;
		case INSTALL:
			initInstall();
			break;
		case UPLOAD:
			initUpload();
			break;
		default:
			break;
		}

		// Runs last, so values kept by preserveValues overwrite the defaults just written by the
		// mode's init.
		restoreValues();
	}

	/**
	 * Upload hides the workspace field and expands the content section when the profile has
	 * content text, then sets up the form exactly as EDIT does.
	 */
	private void initUpload() {
		getLauncher().executeScript("$('#eclipse-workspace-container').hide();");

		if (!Commons.isEmpty(getSelectedProfile().getContentDescription())) {
			getLauncher().executeScript("expandProfileContent();");
		}

		initEdit();
	}

	/**
	 * Install is the only mode that leaves both path fields editable; the bundle pooling option
	 * appears only for accounts with extended functionality.
	 */
	private void initInstall() {
		setInputEnabled("eclipse", true);
		setInputEnabled("workspace", true);

		if (isBundlePoolingAllowed()) {
			setElementVisible(".bundlePooling", true);
		} else {
			setElementVisible(".bundlePooling", false);
		}

		initInstallValues();
	}

	private boolean isBundlePoolingAllowed() {
		return getLauncher().getModel().getSession().getAccount().isExtendedFunctionality();
	}

	/**
	 * Install proposes fresh paths derived from the profile's display name; without a profile, no
	 * values are sent to the form.
	 */
	private void initInstallValues() {
		if (selectedProfile != null) {
			String eclipseDefaultPath = calculateDefaultEclipsePath(selectedProfile.getDisplayname());
			String eclipseLocation = StringUtils.escapePath(eclipseDefaultPath);
			String workspaceDefaultLocation = calculateDefaultWorkspacePath(selectedProfile.getDisplayname());
			String workspaceLocation = StringUtils.escapePath(workspaceDefaultLocation);

			initValues(eclipseLocation, workspaceLocation);
		}
	}

	/**
	 * Sends every form value in one initValues script call, in the parameter order the page
	 * expects. Texts are escaped for single quotes here, while the paths arrive already escaped.
	 * Without a profile, the form gets empty texts and the violet star icon, and profileName is
	 * reset to the empty string.
	 */
	private void initValues(String eclipseLocation, String workspaceLocation) {
		String longDescription = "";
		String contentDescription = "";
		String iconFullName = "violet star";
		String subline = "";
		String displayname = "";

		profileName = displayname;
		if (selectedProfile != null) {
			profileName = selectedProfile.getDisplayname();
			displayname = JavascriptBridge.escapeSingleQuote(selectedProfile.getDisplayname());
			subline = JavascriptBridge.escapeSingleQuote(selectedProfile.getSubline());
			longDescription = JavascriptBridge.escapeSingleQuote(selectedProfile.getLongDescription());
			iconFullName = JavascriptBridge.escapeSingleQuote(selectedProfile.getIconFullName());
			contentDescription = JavascriptBridge.escapeSingleQuote(selectedProfile.getContentDescription());
		}

		String bundlePoolConfig = getLauncher().getConfiguration().getBundlePool();
		// A bundle pool setting in the launcher configuration wins; only when that setting is null
		// does the model's bundle pooling flag decide.
		boolean isBundlePool = bundlePoolConfig == null ? getLauncher().getModel().isBundlePoolingEnabled() : getLauncher().getConfiguration().isBundlePool();

		getLauncher().executeScript("initValues('" + displayname + "','" + subline + "','" + longDescription + "','" + contentDescription + "','" + iconFullName + "','" + eclipseLocation + "','" + workspaceLocation + "','" + isBundlePool + "');");
	}

	/**
	 * Editing never lets the Eclipse location change; the workspace is locked as well while the
	 * profile is running or installing, and bundle pooling stays hidden.
	 */
	private void initEdit() {
		setInputEnabled("eclipse", false);

		if (selectedProfile.getState().equals(Profile.State.RUNNING) || selectedProfile.getState().equals(Profile.State.INSTALL_IN_PROGRESS)) {
			setInputEnabled("workspace", false);
		}

		setElementVisible(".bundlePooling", false);

		initEditValues();
	}

	private void initEditValues() {
		if (selectedProfile != null) {
			LocalEclipseInstallation eclipseInstallation = selectedProfile.getLocalEclipseInstallation();
			// Falls back to the launcher's base directories when the profile has no local
			// installation or no workspace location.
			String eclipseLocation = eclipseInstallation != null ? eclipseInstallation.getLocation() : getLauncher().getEclipseBase().getAbsolutePath();
			String escapedEclipseLocation = StringUtils.escapePath(eclipseLocation);

			String workspaceLocation = selectedProfile.getWorkspaceLocation() != null ? selectedProfile.getWorkspaceLocation() : getLauncher().getWorkspaceBase().getAbsolutePath();
			String escapedWorkspaceLocation = StringUtils.escapePath(workspaceLocation);

			initValues(escapedEclipseLocation, escapedWorkspaceLocation);
		}
	}

	/**
	 * Create locks the eclipse field to the path given by setEclipsePath and proposes the
	 * workspace base directory itself as the workspace.
	 */
	private void initCreate() {
		setInputEnabled("eclipse", false);
		initValues(StringUtils.escapePath(eclipsePath), StringUtils.escapePath(getLauncher().getWorkspaceBase().getAbsolutePath()));
		setElementVisible(".bundlePooling", false);
	}

	private void setInputEnabled(String id, boolean enabled) {
		// The boolean is formatted as a bare script literal, for example
		// setInputEnabled('eclipse', false);.
		getLauncher().executeScript(String.format("setInputEnabled('%s', %s);", id, enabled));
	}

	private void setElementVisible(String selector, boolean visible) {
		getLauncher().executeScript(String.format("setElementVisible('%s', %s);", selector, visible));
	}

	private void registerHandlers() {
		registerAction("filechooser", new ChooserHandler(new EclipseChooserConfiguration()));
		registerAction("directorychooser", new ChooserHandler(new WorkspacePathChooserConfiguration()));

		CreateEditInstallHandler saveHandler = new CreateEditInstallHandler();
		saveHandler.setTab(tab);
		registerAction("saveSettings", saveHandler);

		registerAction("systemExplorer", new SystemExplorerHandler());
	}

	public void setCurrentMode(Mode currentMode) {
		this.currentMode = currentMode;
	}

	public Mode getCurrentMode() {
		return currentMode;
	}

	/**
	 * Each mode carries two message keys: one for the headline and one for the save button text.
	 */
	public static enum Mode {
		CREATE("CreateEditInstallPage.Headline.Create", "CreateEditInstallPage.SaveSettings.Create"),
		INSTALL("CreateEditInstallPage.Headline.Install", "CreateEditInstallPage.SaveSettings.Install"),
		EDIT("CreateEditInstallPage.Headline.Edit", "CreateEditInstallPage.SaveSettings.Edit"),
		UPLOAD("CreateEditInstallPage.Headline.Upload", "CreateEditInstallPage.SaveSettings.Upload");

		public final String headline;

		/**
		 * Private, yet init reads it directly, which Java allows because the enum is nested in
		 * this class.
		 */
		private String saveSettings;

		Mode(String headline, String saveSettings) {
			this.headline = headline;
			this.saveSettings = saveSettings;
		}
	}

	public void setEclipsePath(String eclipsePath) {
		this.eclipsePath = eclipsePath;
	}

	public Profile getSelectedProfile() {
		return selectedProfile;
	}

	public void setSelectedProfile(Profile selectedProfile) {
		this.selectedProfile = selectedProfile;
	}

	public void resetSelectedProfile() {
		this.selectedProfile = null;
	}

	public void setTab(ProfilesTab tab) {
		this.tab = tab;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/*
	 * #############
	 * Javascript Callbacks
	 * #############
	 */

	@HandlerMethod
	public void profileNameChanged(String newProfileName, String currentEclipsePath, String currentWorkspacePath) {
		// Only install mode proposes paths from the name; in the other modes the paths stay as
		// they are.
		if (getCurrentMode() != Mode.INSTALL) {
			return;
		}

		if (newProfileName == null) {
			return;
		}

		// The new name is stored before the checks below, so it is tracked even when the old name
		// was null or equal to it.
		String oldProfileName = profileName;
		profileName = newProfileName;

		if (oldProfileName == null) {
			return;
		}

		if (oldProfileName.equals(newProfileName)) {
			return;
		}

		StringBuilder script = new StringBuilder();
		String oldDefaultEclipsePath = calculateDefaultEclipsePath(oldProfileName);
		// A field is replaced only if it still holds the default for the old name, in escaped or
		// plain form. For example, if the eclipse field still shows the default made from the old
		// name, it gets the default for the new name, while a path the user typed is left alone.
		if (oldDefaultEclipsePath.equals(currentEclipsePath) || StringUtils.escapePath(oldDefaultEclipsePath).equals(currentEclipsePath)) {
			String newEclipsePath = calculateDefaultEclipsePath(newProfileName);
			script.append("$('#eclipse').val('").append(StringUtils.escapePath(newEclipsePath)).append("');");
		}

		String oldDefaultWorkspacePath = calculateDefaultWorkspacePath(oldProfileName);
		if (oldDefaultWorkspacePath.equals(currentWorkspacePath) || StringUtils.escapePath(oldDefaultWorkspacePath).equals(currentWorkspacePath)) {
			String newWorkspacePath = calculateDefaultWorkspacePath(newProfileName);
			script.append("$('#workspace').val('").append(StringUtils.escapePath(newWorkspacePath)).append("');");
		}

		// Runs one script carrying both updates, or none when neither field held a default.
		if (script.length() > 0) {
			getLauncher().executeScript(script.toString());
		}
	}

	/**
	 * Snapshot of the form's field texts and of the CSS classes on the icon and symbol, all read
	 * as strings from the page.
	 */
	private class PreserveValues {
		String profileName;
		String profileSubline;
		String profileDescription;
		String eclipsePath;
		String workspacePath;
		String iconClasses;
		String symbolClasses;

		public PreserveValues(String profileName, String profileSubline, String profileDescription, String eclipsePath, String workspacePath, String iconClasses, String symbolClasses) {
			this.profileName = profileName;
			this.profileSubline = profileSubline;
			this.profileDescription = profileDescription;
			this.eclipsePath = eclipsePath;
			this.workspacePath = workspacePath;
			this.iconClasses = iconClasses;
			this.symbolClasses = symbolClasses;
		}
	}

	/*
	 * #############
	 * Preserve-Values
	 * #############
	 */

	private void restoreValues() {
		// Writes each saved field back, escaping texts and paths for the single-quoted script, and
		// strips the icon and symbol classes before adding the saved ones. It also sets
		// profileName, so later renames compare against the restored name.
		if (preserveValues != null) {
			profileName = preserveValues.profileName;

			StringBuilder script = new StringBuilder();
			script.append("$('#profileName').val('" + JavascriptBridge.escapeSingleQuote(preserveValues.profileName) + "');");
			script.append("$('#profileSubline').val('" + JavascriptBridge.escapeSingleQuote(preserveValues.profileSubline) + "');");
			script.append("$('#profileDescription').val('" + JavascriptBridge.escapeSingleQuote(preserveValues.profileDescription) + "');");
			script.append("$('#eclipse').val('" + StringUtils.escapePath(preserveValues.eclipsePath) + "');");
			script.append("$('#workspace').val('" + StringUtils.escapePath(preserveValues.workspacePath) + "');");
			script.append("$('#icon').removeClass();");
			script.append("$('#icon').addClass('" + JavascriptBridge.escapeSingleQuote(preserveValues.iconClasses) + "');");
			script.append("$('#symbol').removeClass();");
			script.append("$('#symbol').addClass('" + JavascriptBridge.escapeSingleQuote(preserveValues.symbolClasses) + "');");

			getLauncher().executeScript(script.toString());

			// Cleared so that a later init without a new snapshot shows the defaults for its mode.
			preserveValues = null;
		}
	}

	public void preserveValues() {
		// Reads every field in one script call: the immediately invoked function returns a
		// JavaScript object, which arrives as a JSObject whose members are then read by name.
		StringBuilder script = new StringBuilder();
		script.append("(function(){ var data = {");
		script.append("profileName:$('#profileName').val(),");
		script.append("profileSubline:$('#profileSubline').val(),");
		script.append("profileDescription:$('#profileDescription').val(),");
		script.append("eclipsePath:$('#eclipse').val(),");
		script.append("workspacePath:$('#workspace').val(),");
		script.append("iconClasses:$('#icon').attr('class'),");
		script.append("symbolClasses:$('#symbol').attr('class')");
		script.append("}; return data; })()");

		JSObject value = (JSObject) getLauncher().executeScript(script.toString());

		String profileName = (String) value.getMember("profileName");
		String profileSubline = (String) value.getMember("profileSubline");
		String profileDescription = (String) value.getMember("profileDescription");
		String eclipsePath = (String) value.getMember("eclipsePath");
		String workspacePath = (String) value.getMember("workspacePath");
		String iconClasses = (String) value.getMember("iconClasses");
		String symbolClasses = (String) value.getMember("symbolClasses");

		preserveValues = new PreserveValues(profileName, profileSubline, profileDescription, eclipsePath, workspacePath, iconClasses, symbolClasses);
	}

	public String getCategory() {
		return category;
	}

	/*
	 * #############
	 * Default-Values
	 * #############
	 */

	private String calculateDefaultWorkspacePath(String profileName) {
		return calculateDefaultPath(profileName, getLauncher().getWorkspaceBase());
	}

	private String calculateDefaultEclipsePath(String profileName) {
		return calculateDefaultPath(profileName, getLauncher().getEclipseBase());
	}

	/**
	 * Turns the profile name into a directory name with Setup.getSafeSetupName, places it under
	 * the base directory, and passes the result through findUnused from IOUtils before returning
	 * it as an absolute path.
	 */
	private String calculateDefaultPath(String profileName, File baseDir) {
		String safePathName = Setup.getSafeSetupName(profileName);
		File defaultPath = new File(baseDir, safePathName);
		defaultPath = IOUtils.get().findUnused(defaultPath);
		return defaultPath.getAbsolutePath();
	}
}
