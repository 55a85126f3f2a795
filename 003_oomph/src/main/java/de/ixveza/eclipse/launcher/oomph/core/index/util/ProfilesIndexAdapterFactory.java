/*
 * Builds EMF adapters for objects of the profiles index model by dispatching on their type through
 * a ProfilesIndexSwitch. createAdapter hands the target to modelSwitch. Each case method of
 * modelSwitch forwards to a matching create hook. Every hook here returns null, so the switch
 * keeps falling back from the most specific type toward EObject, and the result is null unless a
 * subclass overrides a hook. isFactoryForType limits the factory to the package and to objects
 * whose class lives in it. The package reference is a static field shared by all instances and
 * filled on first construction.
 */
package de.ixveza.eclipse.launcher.oomph.core.index.util;

import de.ixveza.eclipse.launcher.oomph.core.index.Configurer;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.Profile;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfileDescription;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndex;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexPackage;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProductCatalog;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesProjectCatalog;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.oomph.base.ModelElement;
import org.eclipse.oomph.setup.Index;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.ProjectCatalog;
import org.eclipse.oomph.setup.ProjectContainer;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;

public class ProfilesIndexAdapterFactory extends AdapterFactoryImpl {
    
    /**
     * Static, so one assignment serves every instance; the constructor sets it lazily rather than
     * at class load.
     */
    protected static ProfilesIndexPackage modelPackage;
    
    public ProfilesIndexAdapterFactory() {
	if (modelPackage == null) {
	    modelPackage = ProfilesIndexPackage.eINSTANCE;
	}
    }
    
    @Override
    public boolean isFactoryForType(Object object) {
	// Accepts the package object itself, so adapter lookups keyed by the package match this
	// factory.
	if (object == modelPackage) {
	    return true;
	}
	// For model objects, only those whose EClass belongs to this package qualify. A plain Oomph
	// Index from its own package returns false, even though the switch has a case for Index.
	if (object instanceof EObject) {
	    return ((EObject) object).eClass().getEPackage() == modelPackage;
	}
	return false;
    }
    
    /**
     * Each case forwards to its create hook. A null from a hook makes ProfilesIndexSwitch try the
     * next, more general type, ending at defaultCase.
     */
    protected ProfilesIndexSwitch<Adapter> modelSwitch = new ProfilesIndexSwitch<Adapter>() {
	
	@Override
	public Adapter caseProfilesIndex(ProfilesIndex object) {
	    return createProfilesIndexAdapter();
	}
	
	@Override
	public Adapter caseProfilesProductCatalog(ProfilesProductCatalog object) {
	    return createProfilesProductCatalogAdapter();
	}
	
	@Override
	public Adapter caseProfilesProjectCatalog(ProfilesProjectCatalog object) {
	    return createProfilesProjectCatalogAdapter();
	}
	
	@Override
	public Adapter caseConfigurer(Configurer object) {
	    return createConfigurerAdapter();
	}
	
	@Override
	public Adapter caseProfile(Profile object) {
	    return createProfileAdapter();
	}
	
	@Override
	public Adapter caseProfileDescription(ProfileDescription object) {
	    return createProfileDescriptionAdapter();
	}
	
	@Override
	public Adapter caseDescriptionCategory(DescriptionCategory object) {
	    return createDescriptionCategoryAdapter();
	}
	
	@Override
	public Adapter caseDescriptionElement(DescriptionElement object) {
	    return createDescriptionElementAdapter();
	}
	
	@Override
	public Adapter caseDescriptionAttribute(DescriptionAttribute object) {
	    return createDescriptionAttributeAdapter();
	}
	
	@Override
	public Adapter caseModelElement(ModelElement object) {
	    return createModelElementAdapter();
	}
	
	@Override
	public Adapter caseIndex(Index object) {
	    return createIndexAdapter();
	}
	
	@Override
	public Adapter caseSetupTaskContainer(SetupTaskContainer object) {
	    return createSetupTaskContainerAdapter();
	}
	
	@Override
	public Adapter caseScope(Scope object) {
	    return createScopeAdapter();
	}
	
	@Override
	public Adapter caseProductCatalog(ProductCatalog object) {
	    return createProductCatalogAdapter();
	}
	
	@Override
	public Adapter caseProjectContainer(ProjectContainer object) {
	    return createProjectContainerAdapter();
	}
	
	@Override
	public Adapter caseProjectCatalog(ProjectCatalog object) {
	    return createProjectCatalogAdapter();
	}
	
	@Override
	public Adapter caseSetupTask(SetupTask object) {
	    return createSetupTaskAdapter();
	}
	
	// Reached last when every more specific hook returned null; its own null result means no
	// adapter is created.
	@Override
	public Adapter defaultCase(EObject object) {
	    return createEObjectAdapter();
	}
    };
    
    @Override
    public Adapter createAdapter(Notifier target) {
	// The target must be an EObject because of the cast. For example, a ProfilesIndex goes through
	// createProfilesIndexAdapter, createIndexAdapter, createModelElementAdapter and
	// createEObjectAdapter in that order, and with the hooks as shown all four return null.
	return modelSwitch.doSwitch((EObject) target);
    }
    
    /**
     * Hook for ProfilesIndex objects. Override it to return an adapter; otherwise its null lets
     * the dispatch move on to the Index and ModelElement hooks.
     */
    public Adapter createProfilesIndexAdapter() {
	return null;
    }
    
    public Adapter createProfilesProductCatalogAdapter() {
	return null;
    }
    
    public Adapter createProfilesProjectCatalogAdapter() {
	return null;
    }
    
    public Adapter createConfigurerAdapter() {
	return null;
    }
    
    public Adapter createProfileAdapter() {
	return null;
    }
    
    public Adapter createProfileDescriptionAdapter() {
	return null;
    }
    
    public Adapter createDescriptionCategoryAdapter() {
	return null;
    }
    
    public Adapter createDescriptionElementAdapter() {
	return null;
    }
    
    public Adapter createDescriptionAttributeAdapter() {
	return null;
    }
    
    /**
     * Shared fallback for every type in this model, since each of them reaches the ModelElement
     * case before the EObject hook.
     */
    public Adapter createModelElementAdapter() {
	return null;
    }
    
    public Adapter createIndexAdapter() {
	return null;
    }
    
    public Adapter createSetupTaskContainerAdapter() {
	return null;
    }
    
    public Adapter createScopeAdapter() {
	return null;
    }
    
    public Adapter createProductCatalogAdapter() {
	return null;
    }
    
    public Adapter createProjectContainerAdapter() {
	return null;
    }
    
    public Adapter createProjectCatalogAdapter() {
	return null;
    }
    
    public Adapter createSetupTaskAdapter() {
	return null;
    }
    
    /**
     * Final fallback for any object. Overriding only this hook gives every object the same
     * adapter, because each dispatch ends here when all other hooks return null.
     */
    public Adapter createEObjectAdapter() {
	return null;
    }
    
}
