package de.ixveza.eclipse.launcher.oomph.tasks.provider;

import de.ixveza.eclipse.launcher.oomph.tasks.BuildWorkspaceTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.ViewerNotification;
import org.eclipse.oomph.setup.provider.SetupTaskItemProvider;

/**
 * This is the item provider adapter for a {@link de.ixveza.eclipse.launcher.oomph.tasks.BuildWorkspaceTask} object.
 * <!-- begin-user-doc -->
 * <!-- end-user-doc -->
 * @generated
 */
public class BuildWorkspaceTaskItemProvider extends SetupTaskItemProvider {
	/**
	 * This constructs an instance from a factory and a notifier.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public BuildWorkspaceTaskItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	/**
	 * This returns the property descriptors for the adapted class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
		if (itemPropertyDescriptors == null) {
			super.getPropertyDescriptors(object);

			addRefreshBeforeBuildPropertyDescriptor(object);
			addRefreshAfterBuildPropertyDescriptor(object);
			addCleanPropertyDescriptor(object);
			addRefreshOnlyPropertyDescriptor(object);
			addTriggeredByPropertyDescriptor(object);
		}
		return itemPropertyDescriptors;
	}

	/**
	 * This adds a property descriptor for the Refresh Before Build feature.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected void addRefreshBeforeBuildPropertyDescriptor(Object object) {
		itemPropertyDescriptors
				.add(createItemPropertyDescriptor(((ComposeableAdapterFactory) adapterFactory).getRootAdapterFactory(),
						getResourceLocator(), getString("_UI_BuildWorkspaceTask_refreshBeforeBuild_feature"),
						getString("_UI_PropertyDescriptor_description", "_UI_BuildWorkspaceTask_refreshBeforeBuild_feature",
								"_UI_BuildWorkspaceTask_type"),
						ProfilesTasksPackage.Literals.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD, true, false,
						false, ItemPropertyDescriptor.BOOLEAN_VALUE_IMAGE, null, null));
	}

	/**
	 * This adds a property descriptor for the Refresh After Build feature.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected void addRefreshAfterBuildPropertyDescriptor(Object object) {
		itemPropertyDescriptors
				.add(createItemPropertyDescriptor(((ComposeableAdapterFactory) adapterFactory).getRootAdapterFactory(),
						getResourceLocator(), getString("_UI_BuildWorkspaceTask_refreshAfterBuild_feature"),
						getString("_UI_PropertyDescriptor_description", "_UI_BuildWorkspaceTask_refreshAfterBuild_feature",
								"_UI_BuildWorkspaceTask_type"),
						ProfilesTasksPackage.Literals.BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD, true, false,
						false, ItemPropertyDescriptor.BOOLEAN_VALUE_IMAGE, null, null));
	}

	/**
	 * This adds a property descriptor for the Clean feature.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected void addCleanPropertyDescriptor(Object object) {
		itemPropertyDescriptors
				.add(createItemPropertyDescriptor(((ComposeableAdapterFactory) adapterFactory).getRootAdapterFactory(),
						getResourceLocator(), getString("_UI_BuildWorkspaceTask_clean_feature"),
						getString("_UI_PropertyDescriptor_description", "_UI_BuildWorkspaceTask_clean_feature",
								"_UI_BuildWorkspaceTask_type"),
						ProfilesTasksPackage.Literals.BUILD_WORKSPACE_TASK__CLEAN, true, false, false,
						ItemPropertyDescriptor.BOOLEAN_VALUE_IMAGE, null, null));
	}

	/**
	 * This adds a property descriptor for the Refresh Only feature.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected void addRefreshOnlyPropertyDescriptor(Object object) {
		itemPropertyDescriptors
				.add(createItemPropertyDescriptor(((ComposeableAdapterFactory) adapterFactory).getRootAdapterFactory(),
						getResourceLocator(), getString("_UI_BuildWorkspaceTask_refreshOnly_feature"),
						getString("_UI_PropertyDescriptor_description", "_UI_BuildWorkspaceTask_refreshOnly_feature",
								"_UI_BuildWorkspaceTask_type"),
						ProfilesTasksPackage.Literals.BUILD_WORKSPACE_TASK__REFRESH_ONLY, true, false, false,
						ItemPropertyDescriptor.BOOLEAN_VALUE_IMAGE, null, null));
	}

	/**
	 * This adds a property descriptor for the Triggered By feature.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected void addTriggeredByPropertyDescriptor(Object object) {
		itemPropertyDescriptors
				.add(createItemPropertyDescriptor(((ComposeableAdapterFactory) adapterFactory).getRootAdapterFactory(),
						getResourceLocator(), getString("_UI_BuildWorkspaceTask_triggeredBy_feature"),
						getString("_UI_PropertyDescriptor_description", "_UI_BuildWorkspaceTask_triggeredBy_feature",
								"_UI_BuildWorkspaceTask_type"),
						ProfilesTasksPackage.Literals.BUILD_WORKSPACE_TASK__TRIGGERED_BY, true, false, true,
						null, null, null));
	}

	/**
	 * This specifies how to implement {@link #getChildren <em>Children</em>}.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean hasChildren(Object object) {
		return hasChildren(object, false);
	}

	/**
	 * This returns the BuildWorkspaceTask icon.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object getImage(Object object) {
		return overlayImage(object, getResourceLocator().getImage("full/obj16/BuildWorkspaceTask"));
	}

	/**
	 * This returns the label text for the adapted class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getText(Object object) {
		String label = ((BuildWorkspaceTask) object).getID();
		return label == null || label.length() == 0
				? getString("_UI_BuildWorkspaceTask_type")
				: getString("_UI_BuildWorkspaceTask_type") + " " + label;
	}

	/**
	 * This handles model notifications by calling {@link #updateChildren} to update any cached
	 * children and by creating a viewer notification, which it passes to {@link #fireNotifyChanged}.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void notifyChanged(Notification notification) {
		updateChildren(notification);

		// The four boolean features only need a label refresh
		switch (notification.getFeatureID(BuildWorkspaceTask.class)) {
		case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD:
		case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD:
		case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__CLEAN:
		case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_ONLY:
			fireNotifyChanged(
					new ViewerNotification(notification, notification.getNotifier(), false, true));
			return;
		}
		super.notifyChanged(notification);
	}

	/**
	 * This adds to the collection of {@link org.eclipse.emf.edit.command.CommandParameter}s
	 * describing all of the children that can be created under this object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected void collectNewChildDescriptors(Collection<Object> newChildDescriptors, Object object) {
		super.collectNewChildDescriptors(newChildDescriptors, object);
	}

}
