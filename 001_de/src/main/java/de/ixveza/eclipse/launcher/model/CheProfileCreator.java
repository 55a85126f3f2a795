/*
 * Chooses CheProfile for an id when its categories include a fixed category, and constructs it.
 */
package de.ixveza.eclipse.launcher.model;

import java.util.List;

public class CheProfileCreator implements ProfileCreator {

    @Override
    public boolean canCreate(Model model, String id, List<Category> categories) {

        // The category is looked up by its fixed name and then matched against the given list with
        // contains.
        Category cheProfileCategory = model.getCategory("cheProfileCategory", true);
        return categories.contains(cheProfileCategory);
    }

    @Override
    public Profile create(Model model, String id) {

        return new CheProfile(model, id);
    }

}
