// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.p2.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.oomph.p2.Repository;
import org.eclipse.oomph.p2.Requirement;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.impl.SetupTaskImpl;
import org.eclipse.oomph.setup.log.ProgressLog.Severity;
import org.eclipse.oomph.setup.p2.P2Task;
import org.eclipse.oomph.setup.p2.SetupP2Package;

/**
 * A plain install: the requirements that are not optional become the root units of the product's
 * p2 profile (p2/org.eclipse.equinox.p2.engine/profileRegistry/DefaultProfile.profile, a new
 * revision that keeps the units already installed), named in configuration/config.ini; the
 * launcher ini file is laid down when missing. Nothing is downloaded: the product is the Eclipse
 * stand-in, the launcher (eclipse.launcher) and plugins/ of the running installer
 * (osgi.install.area), copied once.
 */
public class P2TaskImpl extends SetupTaskImpl implements P2Task {
	public static final String PROFILE_ID = "DefaultProfile";

	private static final Pattern UNIT = Pattern.compile("<unit id='([^']*)' version='([^']*)'");

	protected EList<Repository> repositories;

	protected P2TaskImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return SetupP2Package.Literals.P2_TASK;
	}

	@Override
	public EList<Repository> getRepositories() {
		if (repositories == null) {
			repositories = P2Task.super.getRepositories();
		}

		return repositories;
	}

	@Override
	public int getPriority() {
		return PRIORITY_INSTALLATION;
	}

	/**
	 * All p2 tasks merge into one unless merging is disabled.
	 */
	@Override
	public Object getOverrideToken() {
		return isMergeDisabled() ? super.getOverrideToken() : P2TaskImpl.class;
	}

	@Override
	public void overrideFor(SetupTask overriddenSetupTask) {
		super.overrideFor(overriddenSetupTask);
		P2Task overriddenP2Task = (P2Task)overriddenSetupTask;
		getRequirements().addAll(overriddenP2Task.getRequirements());
		getRepositories().addAll(overriddenP2Task.getRepositories());
	}

	/**
	 * Drops requirements of the same namespace and name, and repositories of the same URL, after
	 * the first.
	 */
	@Override
	public void consolidate() {
		Map<List<String>, Requirement> requirements = new LinkedHashMap<>();
		getRequirements().forEach(requirement -> requirements.putIfAbsent(Arrays.asList(requirement.getNamespace(), requirement.getName()), requirement));
		getRequirements().retainAll(requirements.values());
		Map<String, Repository> repositories = new LinkedHashMap<>();
		getRepositories().forEach(repository -> repositories.putIfAbsent(repository.getURL(), repository));
		getRepositories().retainAll(repositories.values());
	}

	public boolean isNeeded(SetupTaskContext context) throws Exception {
		if (context.getTrigger() == Trigger.BOOTSTRAP) {
			return true;
		}

		Map<String, String> units = getInstalledUnits(context.getProductLocation());
		return getRequirements().stream().anyMatch(requirement -> !requirement.isOptional() && !units.containsKey(requirement.getName()));
	}

	public void perform(SetupTaskContext context) throws Exception {
		File productLocation = context.getProductLocation();
		for (Repository repository : getRepositories()) {
			context.log("Adding repository " + repository.getURL());
		}

		Map<String, String> units = getInstalledUnits(productLocation);
		for (Requirement requirement : getRequirements()) {
			if (requirement.isOptional()) {
				// p2 installs an optional unit only when a repository provides it, and nothing is resolved here
				context.log("Optional " + requirement.getName() + " is not installed by the Oomph stand-in", false, Severity.WARNING);
			} else if ("org.eclipse.equinox.p2.iu".equals(requirement.getNamespace()) && requirement.getName() != null) {
				VersionRange range = requirement.getVersionRange();
				// nothing is resolved from a repository: a unit gets its range's minimum, else 1.0.0 (p2's 0.0.0 is its
				// empty version, which no installed unit has)
				units.put(requirement.getName(), range == null || range.getMinimum().getSegmentCount() == 0 ? "1.0.0" : range.getMinimum().toString());
				context.log("Installing " + requirement.getName());
			}
		}

		layDownProduct(productLocation, context.getLauncherName());
		writeProfile(productLocation, units);
		File ini = new File(productLocation, context.getLauncherName() + ".ini");
		if (!ini.exists()) {
			// as an installation's ini starts: the launcher jar and the native launcher library of the product laid down,
			// the launcher's download oomph-linux.gtk.x86_64, whatever machine runs it
			Files.write(ini.toPath(), Arrays.asList("-startup", "plugins/org.eclipse.equinox.launcher.jar", "--launcher.library",
					"plugins/org.eclipse.equinox.launcher.gtk.linux.x86_64", "-vmargs"));
		}
	}

	private static void layDownProduct(File productLocation, String launcherName) throws IOException {
		String installArea = System.getProperty("osgi.install.area");
		File plugins = new File(productLocation, "plugins");
		if (installArea == null || plugins.exists()) {
			return;
		}

		Files.createDirectories(plugins.toPath());
		for (File jar : new File(installArea, "plugins").listFiles()) {
			Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath());
		}

		File launcher = new File(productLocation, launcherName);
		Files.copy(new File(System.getProperty("eclipse.launcher")).toPath(), launcher.toPath());
		launcher.setExecutable(true);
	}

	/**
	 * Writes a new revision of the product's p2 profile with these root units (id to version).
	 */
	public static void writeProfile(File productLocation, Map<String, String> units) throws IOException {
		StringBuilder profile = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<?profile version='1.0.0'?>\n");
		profile.append("<profile id='").append(PROFILE_ID).append("' timestamp='").append(System.currentTimeMillis()).append("'>\n");
		profile.append("  <properties size='1'>\n    <property name='org.eclipse.equinox.p2.installFolder' value='").append(escape(productLocation.getAbsolutePath()))
				.append("'/>\n  </properties>\n  <units size='").append(units.size()).append("'>\n");
		// each an installable unit group, as the features and products that a P2 task names are
		units.forEach((id, version) -> profile.append("    <unit id='").append(escape(id)).append("' version='").append(escape(version))
				.append("'>\n      <properties size='1'>\n        <property name='org.eclipse.equinox.p2.type.group' value='true'/>\n      </properties>\n    </unit>\n"));
		profile.append("  </units>\n  <iusProperties size='").append(units.size()).append("'>\n");
		units.forEach((id, version) -> profile.append("    <iuProperties id='").append(escape(id)).append("' version='").append(escape(version))
				.append("'>\n      <properties size='1'>\n        <property name='org.eclipse.equinox.p2.type.root' value='true'/>\n      </properties>\n    </iuProperties>\n"));
		profile.append("  </iusProperties>\n</profile>\n");

		File registry = getProfileRegistry(productLocation);
		Files.createDirectories(registry.toPath());
		Files.write(new File(registry, System.currentTimeMillis() + ".profile").toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));

		File configIni = new File(productLocation, "configuration/config.ini");
		List<String> config = configIni.exists() ? Files.readAllLines(configIni.toPath()) : new ArrayList<>();
		if (config.stream().noneMatch(line -> line.startsWith("eclipse.p2.profile="))) {
			config.add("eclipse.p2.profile=" + PROFILE_ID);
			Files.createDirectories(configIni.getParentFile().toPath());
			Files.write(configIni.toPath(), config);
		}
	}

	private static File getProfileRegistry(File productLocation) {
		return new File(productLocation, "p2/org.eclipse.equinox.p2.engine/profileRegistry/" + PROFILE_ID + ".profile");
	}

	/**
	 * The units of the newest profile revision, by ID.
	 */
	public static Map<String, String> getInstalledUnits(File productLocation) throws IOException {
		Map<String, String> units = new LinkedHashMap<>();
		File[] revisions = getProfileRegistry(productLocation).listFiles((dir, name) -> name.endsWith(".profile"));
		if (revisions != null && revisions.length != 0) {
			Arrays.sort(revisions);
			Matcher matcher = UNIT.matcher(new String(Files.readAllBytes(revisions[revisions.length - 1].toPath()), StandardCharsets.UTF_8));
			while (matcher.find()) {
				units.put(matcher.group(1), matcher.group(2));
			}
		}

		return units;
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}
}
