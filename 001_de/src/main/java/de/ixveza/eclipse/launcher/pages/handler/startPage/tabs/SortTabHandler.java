/*
 * Sorts the given tab's profiles by display name, ignoring case, and then refreshes the page.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage.tabs;

import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.StartPage;

import java.util.Comparator;

public class SortTabHandler extends AbstractTabHandler {

	private class ProfilesNameComparator implements Comparator<Profile> {

		@Override
		public int compare(Profile profile1, Profile profile2) {
			String name1 = profile1 == null ? null : profile1.getDisplayname();
			String name2 = profile2 == null ? null : profile2.getDisplayname();
			// A null profile counts like a null name: two nulls compare as 0, and null sorts
			// before any name, so null vs "abc" gives -1.
			if (name1 == null) {
				if (name2 == null) {
					return 0;
				} else {
					return -1;
				}
			} else if (name2 == null) {
				return 1;
			} else {
				// Ignores case, so "alpha" and "Alpha" give 0.
				return name1.compareToIgnoreCase(name2);
			}
		}
	}

	@Override
	protected Object action(StartPage page, Model model, ProfilesTab tab, String... parameters) {
		tab.sortProfiles(new ProfilesNameComparator());
		page.refresh();
		return null;
	}
}
