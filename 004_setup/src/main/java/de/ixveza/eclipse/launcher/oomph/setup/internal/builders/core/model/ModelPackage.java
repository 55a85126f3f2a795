/*
 * Finds or loads an EPackage for a ModelDescriptor and wraps it, so callers can look up classes by
 * name and create objects wrapped as ModelElement. get first maps each descriptor's model URI to
 * its local copy in a resource set, wherever that copy exists. It then tries the package registry,
 * then the descriptor's package class through its eINSTANCE or INSTANCE field. As a last step it
 * loads the model resource from the model URI, marks the package with the "dynamic" annotation and
 * registers it. The static create, createEObject and cast helpers are also used by ModelElement
 * for children and typed reads.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model;

import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.SetupBuildersCorePlugin;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.internal.core.util.SetupCoreUtil;

public class ModelPackage
{
	/**
	 * The annotation source and key that mark a package loaded from a model resource; isDynamic
	 * reads them.
	 */
	private static final String DYNAMIC_ANNOTATION = "dynamic";
	private static final String IXVEZA_ECORE_NS = "http://ns.ixveza.de/ecore";
	private EPackage ePackage;

	public static ModelPackage get(ModelDescriptor descriptor)
	{
		return get(descriptor, null);
	}

	/**
	 * Without a resource set, a fresh one is made and mapped for all core descriptors plus this
	 * one; a given set is only mapped for this descriptor. Returns null when no package can be
	 * found or loaded.
	 */
	public static ModelPackage get(ModelDescriptor descriptor, ResourceSet resourceSet)
	{
		if (resourceSet == null)
		{
			resourceSet = createResourceSet(coreDescriptorsWith(descriptor));
		}
		else
		{
			configureResourceSet(resourceSet, descriptor);
		}

		EPackage.Registry registry = resourceSet.getPackageRegistry();
		// A resource set without its own registry falls back to the global one.
		if (registry == null)
		{
			registry = EPackage.Registry.INSTANCE;
		}

		EPackage ePackage = registry.getEPackage(descriptor.getNsUri());

		if (ePackage == null)
		{
			ePackage = init(descriptor, resourceSet, registry);
		}

		if (ePackage != null)
		{
			return new ModelPackage(ePackage);
		}

		return null;
	}

	/**
	 * Returns the core descriptors plus the given one; for an enum constant, every constant of its
	 * enum is added, so a whole group of models gets URI mappings at once. The LinkedHashSet keeps
	 * the core descriptors first and drops duplicates.
	 */
	private static ModelDescriptor[] coreDescriptorsWith(ModelDescriptor descriptor)
	{
		CoreModelDescriptors[] coreDescriptors = CoreModelDescriptors.values();
		if (descriptor == null || descriptor instanceof CoreModelDescriptors)
		{
			return coreDescriptors;
		}

		Set<ModelDescriptor> allDescriptors = new LinkedHashSet<>(Arrays.asList(coreDescriptors));
		if (descriptor instanceof Enum<?>)
		{
			Enum<?> e = (Enum<?>) descriptor;
			Set<? extends ModelDescriptor> enumValues = EnumSet.allOf(e.getClass());
			allDescriptors.addAll(enumValues);
		}
		else
		{
			allDescriptors.add(descriptor);
		}

		return allDescriptors.toArray(new ModelDescriptor[allDescriptors.size()]);
	}

	@SuppressWarnings("restriction")
	private static EPackage init(ModelDescriptor descriptor, ResourceSet resourceSet, EPackage.Registry registry)
	{
		EPackage ePackage = getPackageInstance(descriptor, registry);

		if (ePackage == null)
		{
			ePackage = loadPackage(descriptor, resourceSet);
			if (ePackage != null)
			{
				register(descriptor.getNsUri(), ePackage, registry);
			}
		}

		return ePackage;
	}

	@SuppressWarnings("restriction")
	public static EPackage getPackageInstance(ModelDescriptor descriptor, EPackage.Registry registry)
	{
		try
		{
			EPackage ePackage = registry.getEPackage(descriptor.getNsUri());
			if (ePackage != null)
			{
				return ePackage;
			}

			Class<?> ePackageClass = descriptor.getClass().getClassLoader().loadClass(descriptor.getPackageClassName());
			if (ePackageClass != null)
			{
				ePackage = registry.getEPackage(descriptor.getNsUri());
				if (ePackage != null)
				{
					return ePackage;
				}
			}

			ePackage = getPackageInstance(ePackageClass);
			register(descriptor.getNsUri(), ePackage, registry);
			return ePackage;
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (SecurityException e)
		{
			SetupBuildersCorePlugin.INSTANCE.log(e);
		}
		catch (NoSuchFieldException e)
		{
			SetupBuildersCorePlugin.INSTANCE.log(e);
		}

		return null;
	}

	/**
	 * Tries the public static field eINSTANCE, then INSTANCE; a NoSuchFieldException from the
	 * second goes to the caller. A value that is not an EPackage, or a field that cannot be read,
	 * gives null.
	 */
	public static EPackage getPackageInstance(Class<?> ePackageClass) throws NoSuchFieldException
	{
		Field instanceField;
		try
		{
			instanceField = ePackageClass.getField("eINSTANCE");
		}
		catch (NoSuchFieldException e)
		{
			instanceField = ePackageClass.getField("INSTANCE");
		}

		if (instanceField != null)
		{
			try
			{
				Object instance = instanceField.get(null);
				if (!(instance instanceof EPackage))
				{
					return null;
				}

				EPackage ePackage = (EPackage) instance;
				return ePackage;
			}
			catch (IllegalArgumentException e)
			{
				SetupBuildersCorePlugin.INSTANCE.log(e);
			}
			catch (IllegalAccessException e)
			{
				SetupBuildersCorePlugin.INSTANCE.log(e);
			}
		}

		return null;
	}

	static void register(String nsUri, EPackage ePackage, EPackage.Registry registry)
	{
		// The registry never maps a URI to a package that declares a different namespace URI; such
		// a call throws IllegalArgumentException.
		if (!nsUri.equals(ePackage.getNsURI()))
		{
			throw new IllegalArgumentException();
		}

		registry.put(nsUri, ePackage);
	}

	public static ResourceSet createResourceSet(ModelDescriptor... descriptors)
	{
		ResourceSet resourceSet = SetupCoreUtil.createResourceSet();
		return configureResourceSet(resourceSet, descriptors);
	}

	public static ResourceSet configureResourceSet(ResourceSet resourceSet, ModelDescriptor... descriptors)
	{
		for (ModelDescriptor descriptor : descriptors)
		{
			URI modelPluginUri = descriptor.getLocalModelUri();
			// Only a local copy that exists is mapped; without one, the model URI stays as it is,
			// so later loads go to the original location.
			if (resourceSet.getURIConverter().exists(modelPluginUri, null))
			{
				URI modelUri = descriptor.getModelUri();
				resourceSet.getURIConverter().getURIMap().put(modelUri, modelPluginUri);
			}
		}

		return resourceSet;
	}

	public static EPackage loadPackage(ModelDescriptor descriptor, ResourceSet resourceSet)
	{
		try
		{
			URI modelUri = descriptor.getModelUri();
			Resource packageResource = resourceSet.getResource(modelUri, true);
			// Takes the first EPackage in the resource contents and sets dynamic="true" on it, so
			// isDynamic recognises it even if every class has an instance class. Any failure,
			// including load errors, is logged and gives null.
			EPackage ePackage = (EPackage) EcoreUtil.getObjectByType(packageResource.getContents(), EcorePackage.Literals.EPACKAGE);
			EcoreUtil.setAnnotation(ePackage, IXVEZA_ECORE_NS, DYNAMIC_ANNOTATION, "true");
			return ePackage;
		}
		catch (Exception e)
		{
			SetupBuildersCorePlugin.INSTANCE.log(e);
			return null;
		}
	}

	public ModelPackage(EPackage ePackage)
	{
		this.ePackage = ePackage;
	}

	public EPackage ePackage()
	{
		return ePackage;
	}

	public boolean isDynamic()
	{
		return isDynamic(ePackage);
	}

	public ModelElement<EObject> create(String name)
	{
		return create(name, null);
	}

	public ModelElement<SetupTask> createTask(String name)
	{
		return create(name, null);
	}

	public <C extends EObject> ModelElement<C> create(String name, Class<C> c)
	{
		EClass eClass = eClass(name);
		return create(eClass, c);
	}

	public EClass eClass(String name)
	{
		// Returns null when no classifier has that name; a data type of that name throws
		// ClassCastException.
		return (EClass) ePackage.getEClassifier(name);
	}

	public static ModelElement<SetupTask> createTask(EClass type)
	{
		return create(type, SetupTask.class);
	}

	public static ModelElement<EObject> create(EClass type)
	{
		return create(type, null);
	}

	public static <C extends EObject> ModelElement<C> create(EClass type, Class<C> c)
	{
		C eObject = createEObject(type, c);
		return new ModelElement<>(eObject);
	}

	@SuppressWarnings("unchecked")
	static <T> T cast(Object value, Class<T> t)
	{
		if (t != null)
		{
			return t.cast(value);
		}

		return (T) value;
	}

	public static EObject createEObject(EClass eClass)
	{
		// The object comes from the package's own factory, so a loaded package yields dynamic
		// objects and a generated package yields its generated implementation.
		EPackage ePackage = eClass.getEPackage();
		EFactory eFactory = ePackage.getEFactoryInstance();
		return eFactory.create(eClass);
	}

	public static <C extends EObject> C createEObject(EClass type, Class<C> c)
	{
		EObject eObject = createEObject(type);
		return cast(eObject, c);
	}

	/**
	 * The annotation decides when it is present, with "true" matched case-insensitively by
	 * parseBoolean. Otherwise a package counts as dynamic if any EClass lacks a Java instance
	 * class, as happens with classes defined only in a loaded model.
	 */
	public static boolean isDynamic(EPackage ePackage)
	{
		String dynamic = EcoreUtil.getAnnotation(ePackage, IXVEZA_ECORE_NS, DYNAMIC_ANNOTATION);
		if (dynamic != null)
		{
			return Boolean.parseBoolean(dynamic);
		}
		else
		{
			EList<EClassifier> eClassifiers = ePackage.getEClassifiers();
			for (EClassifier eClassifier : eClassifiers)
			{
				if (eClassifier.getInstanceClass() == null && eClassifier instanceof EClass)
				{
					return true;
				}
			}
		}

		return false;
	}
}
