// Stand-in for the Eclipse p2 director application, which is not rebuilt here.
package de.ixveza.stubs.eclipse;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.oomph.setup.p2.impl.P2TaskImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@code -repository <url>} with {@code -list}, or {@code -uninstallIU a,b} and {@code -installIU a,b}, on the
 * product it runs in (osgi.install.area). The repository is a p2 repository's content.xml, whose units require
 * other units and name their bundle artifacts; installing a unit fetches the bundles it needs as
 * {@code <url>/plugins/<id>_<version>.jar} into the product's plugins/ and records it as a root of the p2 profile.
 */
class Director {
	private final List<String> arguments;

	private final Map<String, Element> units = new LinkedHashMap<>();

	private String repository;

	Director(List<String> arguments) {
		this.arguments = arguments;
	}

	int run() throws Exception {
		repository = EclipseLauncher.option(arguments, "-repository");
		try (InputStream in = new URL(repository + "/content.xml").openStream()) {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("unit");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element unit = (Element)nodes.item(i);
				units.put(unit.getAttribute("id"), unit);
			}
		}

		if (arguments.contains("-list")) {
			units.forEach((id, unit) -> System.out.println(id + "=" + unit.getAttribute("version")));
			return 0;
		}

		File product = new File(System.getProperty("osgi.install.area"));
		Map<String, String> roots = P2TaskImpl.getInstalledUnits(product);
		String uninstall = EclipseLauncher.option(arguments, "-uninstallIU");
		if (uninstall != null) {
			roots.keySet().removeAll(List.of(uninstall.split(",")));
		}

		String install = EclipseLauncher.option(arguments, "-installIU");
		for (String id : install == null ? new String[0] : install.split(",")) {
			Element unit = units.get(id);
			if (unit == null) {
				System.err.println("Cannot find " + id + " in " + repository);
				return 1;
			}

			fetch(unit, new File(product, "plugins"));
			roots.put(id, unit.getAttribute("version"));
			System.out.println("Installing " + id + " " + unit.getAttribute("version") + ".");
		}

		P2TaskImpl.writeProfile(product, roots);
		System.out.println("Operation completed.");
		return 0;
	}

	private void fetch(Element unit, File plugins) throws Exception {
		NodeList required = unit.getElementsByTagName("required");
		for (int i = 0; i < required.getLength(); i++) {
			Element requiredUnit = units.get(((Element)required.item(i)).getAttribute("name"));
			if (requiredUnit != null) {
				fetch(requiredUnit, plugins);
			}
		}

		NodeList artifacts = unit.getElementsByTagName("artifact");
		for (int i = 0; i < artifacts.getLength(); i++) {
			Element artifact = (Element)artifacts.item(i);
			String jar = artifact.getAttribute("id") + "_" + artifact.getAttribute("version") + ".jar";
			try (InputStream in = new URL(repository + "/plugins/" + jar).openStream()) {
				Files.copy(in, new File(plugins, jar).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
