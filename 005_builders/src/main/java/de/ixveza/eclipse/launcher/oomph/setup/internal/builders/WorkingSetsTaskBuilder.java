package de.ixveza.eclipse.launcher.oomph.setup.internal.builders;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.util.EclipseOptional;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.base.BaseFactory;
import org.eclipse.oomph.predicates.NamePredicate;
import org.eclipse.oomph.predicates.PredicatesFactory;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.oomph.setup.workingsets.SetupWorkingSetsFactory;
import org.eclipse.oomph.setup.workingsets.WorkingSetTask;
import org.eclipse.oomph.workingsets.WorkingSet;
import org.eclipse.oomph.workingsets.WorkingSetsFactory;
import org.eclipse.ui.IAggregateWorkingSet;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;

/**
 * Records each non-aggregate workbench working set as a working set model with one name predicate
 * per project, and lists the sets in the profile description.
 */
public class WorkingSetsTaskBuilder extends BasicSetupTaskBuilder {
	public static class Factory extends BasicFactory {
		@Override
		public void collectBuilders(List<SetupTaskBuilder> builders) {
			builders.add(new WorkingSetsTaskBuilder());
		}
	}

	@Override
	public void build(final SetupTaskContainer container, List<SetupTaskBuilder> dependencies, IProgressMonitor monitor)
			throws Exception {
		WorkingSetTask workingSetTask = SetupWorkingSetsFactory.eINSTANCE.createWorkingSetTask();
		IWorkingSetManager workingSetManager = PlatformUI.getWorkbench().getWorkingSetManager();
		IWorkingSet[] existingWorkingSets = workingSetManager.getAllWorkingSets();
		// Insertion order keeps the task's sets in the manager's order. The map also stops a set
		// reached both directly and through an aggregate from being added twice.
		Map<IWorkingSet, WorkingSet> workingSets = new LinkedHashMap<IWorkingSet, WorkingSet>();
		createWorkingSets(workingSetTask, existingWorkingSets, workingSets);
		// No task is added if there are no working sets, or only aggregates without components.
		if (!workingSetTask.getWorkingSets().isEmpty()) {
			container.getSetupTasks().add(workingSetTask);
			appendProfileDescription(workingSetTask);
		}
	}

	/**
	 * Describes the installed working sets.
	 * @param workingSetTask describe this task
	 */
	private void appendProfileDescription(final WorkingSetTask workingSetTask) {
		EclipseOptional.run(new EclipseOptional() {
			@Override
			protected void safeRun() throws Exception {
				DescriptionCategory category = getDescriptionCategory(workingSetTask, "workingsets", "Working Sets");
				for (WorkingSet workingset : workingSetTask.getWorkingSets()) {
					DescriptionElement descriptionElement = ProfilesIndexFactory.eINSTANCE.createDescriptionElement();
					descriptionElement.setDescribes(workingset);

					DescriptionAttribute workingSetNameAttribute = ProfilesIndexFactory.eINSTANCE
							.createDescriptionAttribute();
					workingSetNameAttribute.setKey("name");
					workingSetNameAttribute.setValue(workingset.getName());
					descriptionElement.getAttributes().add(workingSetNameAttribute);
					category.getDescriptionElements().add(descriptionElement);
				}
			}
		});
	}

	/**
	 * Create the working sets eObject from the given input. Note that aggregate
	 * sets are recursively processed but not stored. Instead the underlying working
	 * sets are stored.
	 * @param workingSetTask the task to keep track of all working sets.
	 * @param platformWorkingSets the working sets for the current profile
	 * @param workingSets this map is used as a cache to prevent creation of
	 *        duplicates
	 */
	private void createWorkingSets(WorkingSetTask workingSetTask, IWorkingSet[] platformWorkingSets,
			Map<IWorkingSet, WorkingSet> workingSets) {
		for (IWorkingSet platformWorkingSet : platformWorkingSets) {
			WorkingSet workingSet = workingSets.get(platformWorkingSet);
			// Aggregates are never put in the map, so they are expanded again each time they are
			// met; their component sets are recorded only once.
			if (workingSet == null) {
				if (platformWorkingSet.isAggregateWorkingSet()) {
					IAggregateWorkingSet aggregateWorkingSet = (IAggregateWorkingSet) platformWorkingSet;

					// Only process the components of the aggregate set.
					IWorkingSet[] components = aggregateWorkingSet.getComponents();
					createWorkingSets(workingSetTask, components, workingSets);
				} else {
					workingSet = createWorkingSet(platformWorkingSet);

					// Add the working set to the task
					workingSetTask.getWorkingSets().add(workingSet);
					workingSets.put(platformWorkingSet, workingSet);
				}
			}
		}
	}

	/**
	 * Create a working set model with the label of the given working set and a name
	 * predicate for each project it contains.
	 * @param workingSet the working set to be stored
	 * @return the working set model for the given working set.
	 */
	private WorkingSet createWorkingSet(IWorkingSet workingSet) {
		WorkingSet oomphWorkingSet = WorkingSetsFactory.eINSTANCE.createWorkingSet();
		oomphWorkingSet.setName(workingSet.getLabel());

		// Only project elements become predicates; other adaptable elements are dropped.
		for (IAdaptable element : workingSet.getElements()) {
			if (element instanceof IProject) {
				IProject project = (IProject) element;
				NamePredicate namePredicate = PredicatesFactory.eINSTANCE.createNamePredicate();
				String pattern = project.getName();

				// Ensure that the name does not define a java regex expression but a project
				// name
				pattern = Pattern.quote(pattern);

				// Example: project "my.app" gives the pattern \Qmy.app\E, which matches only
				// "my.app" and not "myXapp".
				namePredicate.setPattern(pattern);
				oomphWorkingSet.getPredicates().add(namePredicate);

				if (!project.isOpen()) {
					Annotation annotation = BaseFactory.eINSTANCE.createAnnotation();
					annotation.setSource("ExtendedInfo");
					annotation.getDetails().put("ProjectState", "closed");
					namePredicate.getAnnotations().add(annotation);
				}
			}
		}

		return oomphWorkingSet;
	}

	@Override
	protected String generateTaskId(SetupTask setupTask) {
		// Fixed id, independent of the task passed in.
		return "workingsets";
	}
}
