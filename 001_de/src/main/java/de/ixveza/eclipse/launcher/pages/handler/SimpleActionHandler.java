/*
 * Base for handlers that need only the launcher. The final page-based action takes the page's
 * launcher and delegates to the launcher-based action. Two helpers check page types and read
 * boolean parameters.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.utils.InvalidPageException;

import java.util.logging.Level;

public abstract class SimpleActionHandler implements ActionHandler<Page<?>> {
    @Override
    public final Object action(Page<?> page, String id, String... parameters) throws Exception {
        return action(page.getLauncher(), id, parameters);
    }

    public abstract Object action(Launcher launcher, String id, String... parameters) throws Exception;

    protected void validatePageType(Class<?> expectedPage, Class<?> currentPage) throws InvalidPageException {
        // A null expected class skips the check. Otherwise currentPage must be that class or a
        // subclass of it.
        if (expectedPage != null && !expectedPage.isAssignableFrom(currentPage)) {
            throw new InvalidPageException(expectedPage, currentPage);
        }
    }

    protected boolean parseBooleanParameterFor(Launcher launcher, int param, String... parameters) {
        // Only "true", in any letter case, parses as true. An index past the array's end is
        // caught, logged as a warning, and yields false.
        try {
            return Boolean.parseBoolean(parameters[param]);
        } catch (Exception e) {
            launcher.log(Level.WARNING, "Parsing settings parameters leads to an error: " + e.getMessage());
        }
        return false;
    }

}
