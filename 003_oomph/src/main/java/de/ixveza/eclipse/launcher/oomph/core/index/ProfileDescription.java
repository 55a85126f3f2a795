/*
 * Profile description holding a summary text and categories, with one category looked up by id.
 */
package de.ixveza.eclipse.launcher.oomph.core.index;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.base.ModelElement;

public interface ProfileDescription extends ModelElement {
	
	String getSummary();
	void setSummary(String value);
	
	EList<DescriptionCategory> getCategories();
	
	DescriptionCategory getCategory(String id);
	
}
