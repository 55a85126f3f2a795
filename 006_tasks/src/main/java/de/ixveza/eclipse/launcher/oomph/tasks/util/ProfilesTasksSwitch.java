package de.ixveza.eclipse.launcher.oomph.tasks.util;

import de.ixveza.eclipse.launcher.oomph.tasks.BuildWorkspaceTask;
import de.ixveza.eclipse.launcher.oomph.tasks.CopyCustomTasksTask;
import de.ixveza.eclipse.launcher.oomph.tasks.FailTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesEclipseIniTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesP2Task;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesProjectSetImportTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;
import org.eclipse.oomph.base.ModelElement;
import org.eclipse.oomph.setup.EclipseIniTask;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.p2.P2Task;

/**
 * The <b>Switch</b> for the model's inheritance hierarchy. It supports the call {@link #doSwitch doSwitch(object)} to invoke the <code>caseXXX</code> method for each class of the model, starting with the
 * actual class of the object and proceeding up the inheritance hierarchy until a non-null result is returned, which is the result of the switch. <!-- end-user-doc -->
 * 
 * @see de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage
 * @generated
 */
public class ProfilesTasksSwitch<T> extends Switch<T>
{
  /**
   * The cached model package <!-- begin-user-doc --> <!-- end-user-doc -->
   * 
   * @generated
   */
  protected static ProfilesTasksPackage modelPackage;

  /**
   * Creates an instance of the switch. <!-- begin-user-doc --> <!-- end-user-doc -->
   * 
   * @generated
   */
  public ProfilesTasksSwitch()
  {
    if (modelPackage == null)
    {
      modelPackage = ProfilesTasksPackage.eINSTANCE;
    }
  }

  /**
   * Checks whether this is a switch for the given package. <!-- begin-user-doc --> <!-- end-user-doc -->
   * 
   * @parameter ePackage the package in question.
   * @return whether this is a switch for the given package.
   * @generated
   */
  @Override
  protected boolean isSwitchFor(EPackage ePackage)
  {
    if (ePackage == modelPackage)
    {
      return true;
    }
    return false;
  }

  /**
   * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result. <!-- begin-user-doc --> <!-- end-user-doc -->
   * 
   * @return the first non-null result returned by a <code>caseXXX</code> call.
   * @generated
   */
  @Override
  protected T doSwitch(int classifierID, EObject theEObject)
  {
    switch (classifierID)
    {
      case ProfilesTasksPackage.PROFILES_P2_TASK:
      {
        ProfilesP2Task profilesP2Task = (ProfilesP2Task)theEObject;
        T result = caseProfilesP2Task(profilesP2Task);
        if (result == null)
          result = caseP2Task(profilesP2Task);
        if (result == null)
          result = caseSetupTask(profilesP2Task);
        if (result == null)
          result = caseModelElement(profilesP2Task);
        if (result == null)
          result = defaultCase(theEObject);
        return result;
      }
      case ProfilesTasksPackage.PROFILES_ECLIPSE_INI_TASK:
      {
        ProfilesEclipseIniTask profilesEclipseIniTask = (ProfilesEclipseIniTask)theEObject;
        T result = caseProfilesEclipseIniTask(profilesEclipseIniTask);
        if (result == null)
          result = caseEclipseIniTask(profilesEclipseIniTask);
        if (result == null)
          result = caseSetupTask(profilesEclipseIniTask);
        if (result == null)
          result = caseModelElement(profilesEclipseIniTask);
        if (result == null)
          result = defaultCase(theEObject);
        return result;
      }
      case ProfilesTasksPackage.FAIL_TASK:
      {
        FailTask failTask = (FailTask)theEObject;
        T result = caseFailTask(failTask);
        if (result == null)
          result = caseSetupTask(failTask);
        if (result == null)
          result = caseModelElement(failTask);
        if (result == null)
          result = defaultCase(theEObject);
        return result;
      }
      case ProfilesTasksPackage.BUILD_WORKSPACE_TASK:
      {
        BuildWorkspaceTask buildWorkspaceTask = (BuildWorkspaceTask)theEObject;
        T result = caseBuildWorkspaceTask(buildWorkspaceTask);
        if (result == null)
          result = caseSetupTask(buildWorkspaceTask);
        if (result == null)
          result = caseModelElement(buildWorkspaceTask);
        if (result == null)
          result = defaultCase(theEObject);
        return result;
      }
      case ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK:
      {
        ProfilesProjectSetImportTask profilesProjectSetImportTask = (ProfilesProjectSetImportTask)theEObject;
        T result = caseProfilesProjectSetImportTask(profilesProjectSetImportTask);
        if (result == null)
          result = caseSetupTask(profilesProjectSetImportTask);
        if (result == null)
          result = caseModelElement(profilesProjectSetImportTask);
        if (result == null)
          result = defaultCase(theEObject);
        return result;
      }
      case ProfilesTasksPackage.TEAM_PROJECT_REFERENCE:
      {
        TeamProjectReference teamProjectReference = (TeamProjectReference)theEObject;
        T result = caseTeamProjectReference(teamProjectReference);
        if (result == null)
          result = caseModelElement(teamProjectReference);
        if (result == null)
          result = defaultCase(theEObject);
        return result;
      }
      case ProfilesTasksPackage.COPY_CUSTOM_TASKS_TASK:
      {
        CopyCustomTasksTask copyCustomTasksTask = (CopyCustomTasksTask)theEObject;
        T result = caseCopyCustomTasksTask(copyCustomTasksTask);
        if (result == null)
          result = caseSetupTask(copyCustomTasksTask);
        if (result == null)
          result = caseModelElement(copyCustomTasksTask);
        if (result == null)
          result = defaultCase(theEObject);
        return result;
      }
      default:
        return defaultCase(theEObject);
    }
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Profiles P2 Task</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate the
   * switch. <!-- end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Profiles P2 Task</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseProfilesP2Task(ProfilesP2Task object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Profiles Eclipse Ini Task</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate the
   * switch. <!-- end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Profiles Eclipse Ini Task</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseProfilesEclipseIniTask(ProfilesEclipseIniTask object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Fail Task</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
   * end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Fail Task</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseFailTask(FailTask object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Build Workspace Task</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate the
   * switch. <!-- end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Build Workspace Task</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseBuildWorkspaceTask(BuildWorkspaceTask object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Profiles Project Set Import Task</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will
   * terminate the switch. <!-- end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Profiles Project Set Import Task</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseProfilesProjectSetImportTask(ProfilesProjectSetImportTask object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Team Project Reference</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate
   * the switch. <!-- end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Team Project Reference</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseTeamProjectReference(TeamProjectReference object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Copy Custom Tasks Task</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate
   * the switch. <!-- end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Copy Custom Tasks Task</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseCopyCustomTasksTask(CopyCustomTasksTask object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Element</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
   * end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Element</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseModelElement(ModelElement object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Task</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
   * end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Task</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseSetupTask(SetupTask object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>P2 Task</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
   * end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>P2 Task</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseP2Task(P2Task object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Eclipse Ini Task</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate the
   * switch. <!-- end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Eclipse Ini Task</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  public T caseEclipseIniTask(EclipseIniTask object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>EObject</em>'. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch, but
   * this is the last case anyway. <!-- end-user-doc -->
   * 
   * @param object
   *          the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   * @generated
   */
  @Override
  public T defaultCase(EObject object)
  {
    return null;
  }

} // ProfilesTasksSwitch
