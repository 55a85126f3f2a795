package de.ixveza.eclipse.launcher.oomph.tasks.util;

import de.ixveza.eclipse.launcher.oomph.tasks.BuildWorkspaceTask;
import de.ixveza.eclipse.launcher.oomph.tasks.CopyCustomTasksTask;
import de.ixveza.eclipse.launcher.oomph.tasks.FailTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesEclipseIniTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesP2Task;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesProjectSetImportTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.oomph.base.ModelElement;
import org.eclipse.oomph.setup.EclipseIniTask;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.p2.P2Task;

/**
 * The <b>AdapterFactory</b> for the model. It provides an adapter <code>createXXX</code> method for each class of the model. <!-- end-user-doc -->
 * 
 * @see de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage
 * @generated
 */
public class ProfilesTasksAdapterFactory extends AdapterFactoryImpl
{
  /**
   * The cached model package. <!-- begin-user-doc --> <!-- end-user-doc -->
   * 
   * @generated
   */
  protected static ProfilesTasksPackage modelPackage;

  /**
   * Creates an instance of the adapter factory. <!-- begin-user-doc --> <!-- end-user-doc -->
   * 
   * @generated
   */
  public ProfilesTasksAdapterFactory()
  {
    if (modelPackage == null)
    {
      modelPackage = ProfilesTasksPackage.eINSTANCE;
    }
  }

  /**
   * Returns whether this factory is applicable for the type of the object. <!-- begin-user-doc --> This implementation returns <code>true</code> if the object is either the model's package or is an
   * instance object of the model. <!-- end-user-doc -->
   * 
   * @return whether this factory is applicable for the type of the object.
   * @generated
   */
  @Override
  public boolean isFactoryForType(Object object)
  {
    if (object == modelPackage)
    {
      return true;
    }
    if (object instanceof EObject)
    {
      if(((EObject)object).eClass().getEPackage() == modelPackage)
      {
        return true;
      }
      else
      {
        return false;
      }  
    }
    return false;
  }

  /**
   * The switch that delegates to the <code>createXXX</code> methods. <!-- begin-user-doc --> <!-- end-user-doc -->
   * 
   * @generated
   */
  protected ProfilesTasksSwitch<Adapter> modelSwitch = new ProfilesTasksSwitch<Adapter>()
  {
    @Override
    public Adapter caseProfilesP2Task(ProfilesP2Task object)
    {
      return createProfilesP2TaskAdapter();
    }
    @Override
    public Adapter caseProfilesEclipseIniTask(ProfilesEclipseIniTask object)
    {
      return createProfilesEclipseIniTaskAdapter();
    }
    @Override
    public Adapter caseFailTask(FailTask object)
    {
      return createFailTaskAdapter();
    }
    @Override
    public Adapter caseBuildWorkspaceTask(BuildWorkspaceTask object)
    {
      return createBuildWorkspaceTaskAdapter();
    }
    @Override
    public Adapter caseProfilesProjectSetImportTask(ProfilesProjectSetImportTask object)
    {
      return createProfilesProjectSetImportTaskAdapter();
    }
    @Override
    public Adapter caseTeamProjectReference(TeamProjectReference object)
    {
      return createTeamProjectReferenceAdapter();
    }
    @Override
    public Adapter caseCopyCustomTasksTask(CopyCustomTasksTask object)
    {
      return createCopyCustomTasksTaskAdapter();
    }
    @Override
    public Adapter caseModelElement(ModelElement object)
    {
      return createModelElementAdapter();
    }
    @Override
    public Adapter caseSetupTask(SetupTask object)
    {
      return createSetupTaskAdapter();
    }
    @Override
    public Adapter caseP2Task(P2Task object)
    {
      return createP2TaskAdapter();
    }
    @Override
    public Adapter caseEclipseIniTask(EclipseIniTask object)
    {
      return createEclipseIniTaskAdapter();
    }
    @Override
    public Adapter defaultCase(EObject object)
    {
      return createEObjectAdapter();
    }
  };

  /**
   * Creates an adapter for the <code>target</code>. <!-- begin-user-doc --> This default implementation returns null so that we can easily ignore cases; it's useful to ignore a case when inheritance will
   * catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @param target
   *          the object to adapt.
   * @return the adapter for the <code>target</code>.
   * @see org.eclipse.emf.common.notify.Adapter
   * @see org.eclipse.emf.common.notify.impl.AdapterFactoryImpl#createAdapter(org.eclipse.emf.common.notify.Notifier)
   * @generated
   */
  @Override
  public Adapter createAdapter(Notifier target)
  {
    return modelSwitch.doSwitch((EObject)target);
  }

  /**
   * Creates a new adapter for an object of class '{@link de.ixveza.eclipse.launcher.oomph.tasks.ProfilesP2Task <em>Profiles P2 Task</em>}'. <!-- begin-user-doc --> This default implementation returns null so
   * that we can easily ignore cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see de.ixveza.eclipse.launcher.oomph.tasks.ProfilesP2Task
   * @generated
   */
  public Adapter createProfilesP2TaskAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link de.ixveza.eclipse.launcher.oomph.tasks.ProfilesEclipseIniTask <em>Profiles Eclipse Ini Task</em>}'. <!-- begin-user-doc --> This default implementation
   * returns null so that we can easily ignore cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see de.ixveza.eclipse.launcher.oomph.tasks.ProfilesEclipseIniTask
   * @generated
   */
  public Adapter createProfilesEclipseIniTaskAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link de.ixveza.eclipse.launcher.oomph.tasks.FailTask <em>Fail Task</em>}'. <!-- begin-user-doc --> This default implementation returns null so that we
   * can easily ignore cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see de.ixveza.eclipse.launcher.oomph.tasks.FailTask
   * @generated
   */
  public Adapter createFailTaskAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link de.ixveza.eclipse.launcher.oomph.tasks.BuildWorkspaceTask <em>Build Workspace Task</em>}'. <!-- begin-user-doc --> This default implementation returns
   * null so that we can easily ignore cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see de.ixveza.eclipse.launcher.oomph.tasks.BuildWorkspaceTask
   * @generated
   */
  public Adapter createBuildWorkspaceTaskAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link de.ixveza.eclipse.launcher.oomph.tasks.ProfilesProjectSetImportTask <em>Profiles Project Set Import Task</em>}'. <!-- begin-user-doc --> This default
   * implementation returns null so that we can easily ignore cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see de.ixveza.eclipse.launcher.oomph.tasks.ProfilesProjectSetImportTask
   * @generated
   */
  public Adapter createProfilesProjectSetImportTaskAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference <em>Team Project Reference</em>}'. <!-- begin-user-doc --> This default implementation
   * returns null so that we can easily ignore cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference
   * @generated
   */
  public Adapter createTeamProjectReferenceAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link de.ixveza.eclipse.launcher.oomph.tasks.CopyCustomTasksTask <em>Copy Custom Tasks Task</em>}'. <!-- begin-user-doc --> This default implementation returns
   * null so that we can easily ignore cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see de.ixveza.eclipse.launcher.oomph.tasks.CopyCustomTasksTask
   * @generated
   */
  public Adapter createCopyCustomTasksTaskAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link org.eclipse.oomph.base.ModelElement <em>Element</em>}'. <!-- begin-user-doc --> This default implementation returns null so that we can easily ignore
   * cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see org.eclipse.oomph.base.ModelElement
   * @generated
   */
  public Adapter createModelElementAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link org.eclipse.oomph.setup.SetupTask <em>Task</em>}'. <!-- begin-user-doc --> This default implementation returns null so that we can easily ignore
   * cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see org.eclipse.oomph.setup.SetupTask
   * @generated
   */
  public Adapter createSetupTaskAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link org.eclipse.oomph.setup.p2.P2Task <em>P2 Task</em>}'. <!-- begin-user-doc --> This default implementation returns null so that we can easily ignore
   * cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see org.eclipse.oomph.setup.p2.P2Task
   * @generated
   */
  public Adapter createP2TaskAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link org.eclipse.oomph.setup.EclipseIniTask <em>Eclipse Ini Task</em>}'. <!-- begin-user-doc --> This default implementation returns null so that we can
   * easily ignore cases; it's useful to ignore a case when inheritance will catch all the cases anyway. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @see org.eclipse.oomph.setup.EclipseIniTask
   * @generated
   */
  public Adapter createEclipseIniTaskAdapter()
  {
    return null;
  }

  /**
   * Creates a new adapter for the default case. <!-- begin-user-doc --> This default implementation returns null. <!-- end-user-doc -->
   * 
   * @return the new adapter.
   * @generated
   */
  public Adapter createEObjectAdapter()
  {
    return null;
  }

} // ProfilesTasksAdapterFactory
