// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.base;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;
import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

/**
 * Unlike Oomph's Annotation, this stub has no getModelElement for its container.
 */
public interface Annotation extends ModelElement {
	default String getSource() {
		return get(this, "source");
	}

	default void setSource(String source) {
		set(this, "source", source);
	}

	default EMap<String, String> getDetails() {
		return get(this, "details");
	}

	default EList<EObject> getContents() {
		return get(this, "contents");
	}

	default EList<EObject> getReferences() {
		return get(this, "references");
	}
}
