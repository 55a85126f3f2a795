// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.base;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.get;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ModelElement extends EObject {
	default EList<Annotation> getAnnotations() {
		return get(this, "annotations");
	}

	/**
	 * The first annotation with the source, or null.
	 */
	default Annotation getAnnotation(String source) {
		for (Annotation annotation : getAnnotations()) {
			if (source == null ? annotation.getSource() == null : source.equals(annotation.getSource())) {
				return annotation;
			}
		}

		return null;
	}
}
