/*
 * Links an IProject to an EMF object by attaching an adapter to that object's adapter list. adapt
 * reuses or attaches the adapter, setProject stores the project, and the get methods look the
 * adapter up again later, optionally requiring that it holds a given project.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ProjectAdapter extends AdapterImpl {
	private IProject project;

	public boolean isAdapterForType(Object type) {
		// Matches by identity: the class token or the very project instance stored, never an equal
		// but different object.
		if (type == ProjectAdapter.class || project != null && type == project) {
			return true;
		}
		return false;
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	public static ProjectAdapter adapt(EObject adaptable) {
		ProjectAdapter projectAdapter = get(adaptable);
		// Reusing any existing adapter keeps one ProjectAdapter per object, so a second adapt call
		// returns the first one.
		if (projectAdapter == null) {
			projectAdapter = new ProjectAdapter();
			adaptable.eAdapters().add(projectAdapter);
		}
		return projectAdapter;
	}

	public static ProjectAdapter get(EObject adaptable) {
		Adapter adapter = EcoreUtil.getAdapter(adaptable.eAdapters(), ProjectAdapter.class);
		return adapter instanceof ProjectAdapter ? (ProjectAdapter) adapter : null;
	}

	public static ProjectAdapter get(EObject adaptable, IProject project) {
		final ProjectAdapter adapter = get(adaptable);
		// Returns null unless the attached adapter holds exactly this project.
		return adapter != null && adapter.isAdapterForType(project) ? adapter : null;
	}
}
