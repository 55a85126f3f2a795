/*
 * Parameterized test that finds each concrete page class by listing the compiled classes beside
 * Page.class. For each one, it checks that the file name the page reports resolves as a resource
 * next to Page.
 */
package de.ixveza.eclipse.launcher.pages;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Every page class in the build has the HTML file it loads.
 */
@RunWith(Parameterized.class)
public class PageFilesTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> pages() throws Exception {
		List<Object[]> pages = new ArrayList<>();
		// This only works when the classes come from a folder, since new File fails on the URI of
		// a resource inside a jar.
		File folder = new File(Page.class.getResource("Page.class").toURI()).getParentFile();
		for (String name : folder.list()) {
			if (name.endsWith(".class")) {
				Class<?> type = Class.forName(Page.class.getPackage().getName() + "." + name.replace(".class", ""));
				if (Page.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
					pages.add(new Object[] { type.getSimpleName(), type });
				}
			}
		}
		// Guards against a wrong or empty folder, which would otherwise yield zero test cases.
		assertTrue(pages.size() > 20);
		return pages;
	}

	private final Class<?> type;

	public PageFilesTest(String name, Class<?> type) {
		this.type = type;
	}

	@Test
	public void hasItsHtmlFile() throws Exception {
		// Needs an accessible no-argument constructor on each page class, or newInstance throws.
		String file = ((Page<?>) type.getDeclaredConstructor().newInstance()).getFileName();
		assertNotNull(file, Page.class.getResource(file));
	}
}
