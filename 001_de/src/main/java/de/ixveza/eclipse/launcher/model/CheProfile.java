/*
 * A profile kind that always reports itself as not publishable and without updates, and refuses to
 * fork; everything else comes from Profile.
 */
package de.ixveza.eclipse.launcher.model;

import java.io.IOException;
import java.text.MessageFormat;

public class CheProfile extends Profile {

    private static final long serialVersionUID = 1L;

    public CheProfile() {

    }

    CheProfile(Model model, String id) {

        super(model, id);

    }

    @Override
    public boolean isPublishable() {

        return false;
    }

    @Override
    public boolean isUpdateAvailable() {

        return false;
    }

    @Override
    public Profile fork() throws IOException {

        // Fails immediately; MessageFormat turns the doubled quotes into single ones, for example
        // "Forking Che profile 'abc' is not supported."
        throw new UnsupportedOperationException(MessageFormat.format("Forking Che profile ''{0}'' is not supported.", getId()));
    }

}
