/*
 * Wraps one EMF object and gives reflective access to its features by name or by feature object,
 * so callers can read, set, unset, add to, remove from and create children in a model without
 * generated accessors. Each name-based method resolves the feature through feature(name) first and
 * then delegates to the overload taking the EStructuralFeature, so all of them share the same
 * lookup rules and the same "Feature not found" error. Writes check the value against the
 * feature's type with assertInstance before touching the object and throw ClassCastException on a
 * mismatch. Lists come straight from eGet, so changing them changes the model. ModelPackage
 * supplies object creation and the optional typed cast used by get.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.model;

import java.text.MessageFormat;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class ModelElement<E extends EObject>
{
	private E element;

	public ModelElement(E element)
	{
		this.element = element;
	}

	/**
	 * Builds a new ModelPackage wrapper on each call, around the package that owns the element's
	 * class.
	 */
	public ModelPackage getPackage()
	{
		return new ModelPackage(element.eClass().getEPackage());
	}

	protected void assertEReference(EStructuralFeature feature)
	{
		if (!isEReference(feature))
		{
			throw new IllegalArgumentException(MessageFormat.format("{0} is not an EReference", qualifiedName(feature, false)));
		}
	}

	/**
	 * An EReference counts at once and an EAttribute never does; any other feature kind falls back
	 * to whether its type is a class according to isEClass.
	 */
	protected boolean isEReference(EStructuralFeature feature)
	{
		if (feature instanceof EReference)
		{
			return true;
		}

		if (feature instanceof EAttribute)
		{
			return false;
		}

		EClassifier eType = feature.getEType();
		return isEClass(eType);
	}

	protected void assertInstance(Object o, EClassifier classifier)
	{
		if (!isInstance(o, classifier))
		{
			throw new ClassCastException(MessageFormat.format("{0} is not an instance of {1}", o, classifier.getName()));
		}
	}

	/**
	 * Null passes every type check, so set and add accept null, for example to clear a single
	 * value; otherwise EClassifier.isInstance decides.
	 */
	protected boolean isInstance(Object o, EClassifier classifier)
	{
		if (o == null)
		{
			return true;
		}

		return classifier.isInstance(o);
	}

	protected void assertEClass(EClassifier eType)
	{
		if (!isEClass(eType))
		{
			throw new IllegalArgumentException(MessageFormat.format("{0} is not an EClass", eType.getName()));
		}
	}

	/**
	 * A type counts as a class if it is an EClass, or if it is a data type whose Java instance
	 * class implements EObject; a data type with no instance class yields false.
	 */
	protected boolean isEClass(EClassifier eType)
	{
		if (eType instanceof EClass)
		{
			return true;
		}

		Class<?> instanceClass = eType.getInstanceClass();
		if (instanceClass != null && EObject.class.isAssignableFrom(instanceClass))
		{
			return true;
		}

		return false;
	}

	public void set(String name, Object value)
	{
		EStructuralFeature feature = feature(name);
		set(feature, value);
	}

	public void set(EStructuralFeature feature, Object value)
	{
		// The type check comes first so that a mismatching value throws and the object is left
		// unchanged.
		assertInstance(value, feature.getEType());
		element.eSet(feature, value);
	}

	public void unset(String name)
	{
		EStructuralFeature feature = feature(name);
		unset(feature);
	}

	public void unset(EStructuralFeature feature)
	{
		element.eUnset(feature);
	}

	public <T> T get(String name)
	{
		// Without a target class the cast is unchecked, so a wrong type only shows up as a
		// ClassCastException where the caller uses the result.
		return get(name, null);
	}

	public <T> T get(String name, Class<T> t)
	{
		EStructuralFeature feature = feature(name);
		return get(feature, t);
	}

	public <T> T get(EStructuralFeature feature, Class<T> t)
	{
		Object value = element.eGet(feature);
		// With t given, the value is checked against it and a mismatch throws ClassCastException;
		// null passes.
		return ModelPackage.cast(value, t);
	}

	@SuppressWarnings("unchecked")
	public <T> EList<T> many(String name)
	{
		EStructuralFeature feature = feature(name);
		return many(feature);
	}

	@SuppressWarnings("unchecked")
	public <T> EList<T> many(EStructuralFeature feature)
	{
		// Only multi-valued references get through: a single-valued feature fails here and a
		// multi-valued attribute fails at the next check. The returned list is the object's own.
		if (!feature.isMany())
		{
			throw new IllegalArgumentException(MessageFormat.format("Feature {0} is not multi-valued", qualifiedName(feature, false)));
		}

		if (!(feature instanceof EReference))
		{
			throw new IllegalArgumentException(MessageFormat.format("Feature {0} is not a reference", qualifiedName(feature, false)));
		}

		Object value = element.eGet(feature);
		return (EList<T>) value;
	}

	public <T extends EObject> EList<T> refMany(String name)
	{
		EStructuralFeature feature = feature(name);
		return refMany(feature);
	}

	public <T extends EObject> EList<T> refMany(EStructuralFeature feature)
	{
		assertEReference(feature);
		return many(feature);
	}

	public void put(String name, Object key, Object value)
	{
		EStructuralFeature feature = feature(name);
		put(feature, key, value);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void put(EStructuralFeature feature, Object key, Object value)
	{
		EList list = get(feature, EList.class);
		EClass entryType = (EClass) feature.getEType();
		ModelElement<EObject> entry = ModelPackage.create(entryType);
		entry.set("key", key);
		entry.set("value", value);
		if (list instanceof EMap)
		{
			EMap<Object, Object> map = (EMap<Object, Object>) list;
			map.put(entry.get("key", null), entry.get("value", null));
		}
		else
		{
			list.add(entry.element());
		}
	}

	/**
	 * Returns null for a root object that has no container.
	 */
	public ModelElement<?> parent()
	{
		EObject parent = element.eContainer();
		return parent == null ? null : new ModelElement<>(parent);
	}

	public E element()
	{
		return element;
	}

	public <C extends EObject> ModelElement<C> newChild(String name, EClass type, Class<C> c)
	{
		EStructuralFeature feature = feature(name);
		return newChild((EReference) feature, type, c);
	}

	/**
	 * If the reference's target type has a Java class and c is given, c must be that class or a
	 * supertype of it; asking for EObject therefore always passes. The new object is of type when
	 * one is given, otherwise of the reference's own target type. It is attached through add
	 * before it is wrapped.
	 */
	public <C extends EObject> ModelElement<C> newChild(EReference reference, EClass type, Class<C> c)
	{
		EClass eType = reference.getEReferenceType();
		Class<?> instanceClass = eType.getInstanceClass();
		if (instanceClass != null && c != null && !c.isAssignableFrom(instanceClass))
		{
			throw new IllegalArgumentException(MessageFormat.format(
					"Type mismatch: Type {0} of reference {1} is not assignable from requested type {2}", instanceClass.getName(),
					qualifiedName(reference, false), c.getName()));
		}

		C value = ModelPackage.createEObject(type == null ? eType : type, c);
		add(reference, value);

		return new ModelElement<>(value);
	}

	public void add(String feature, Object value)
	{
		EStructuralFeature structuralFeature = feature(feature);
		add(structuralFeature, value);
	}

	/**
	 * For a multi-valued feature the value is appended to the live list; for a single-valued
	 * feature add replaces the current value, just like set.
	 */
	public void add(EStructuralFeature feature, Object value)
	{
		assertInstance(value, feature.getEType());
		if (feature.isMany())
		{
			many(feature).add(value);
		}
		else
		{
			set(feature, value);
		}
	}

	public boolean remove(String feature, Object value)
	{
		EStructuralFeature structuralFeature = feature(feature);
		return remove(structuralFeature, value);
	}

	/**
	 * Multi-valued: removes the first equal element and reports whether one was found.
	 * Single-valued: clears the value only when the current value equals the given one; a null
	 * argument or a different current value returns false and changes nothing.
	 */
	public boolean remove(EStructuralFeature feature, Object value)
	{
		if (feature.isMany())
		{
			return many(feature).remove(value);
		}

		if (value != null)
		{
			Object oldValue = get(feature, null);
			if (oldValue != null && oldValue.equals(value))
			{
				set(feature, null);
				return true;
			}
		}

		return false;
	}

	public ModelElement<?> newChild(String name)
	{
		EStructuralFeature feature = feature(name);
		return newChild((EReference) feature);
	}

	/**
	 * Uses the reference's own target type and asks only for EObject, so the type check in
	 * newChild always passes.
	 */
	public ModelElement<?> newChild(EReference reference)
	{
		return newChild(reference, null, EObject.class);
	}

	public EStructuralFeature feature(String name)
	{
		// An exact name match is tried first.
		EStructuralFeature feature = element.eClass().getEStructuralFeature(name);
		if (feature == null)
		{
			// The case-insensitive scan over all features, including inherited ones, runs only for
			// names containing an upper-case letter: "Name" finds feature "name", but "name" never
			// finds "Name". The first match in feature order wins.
			if (!name.equals(name.toLowerCase()))
			{
				EList<EStructuralFeature> allFeatures = element.eClass().getEAllStructuralFeatures();
				for (EStructuralFeature structuralFeature : allFeatures)
				{
					if (name.equalsIgnoreCase(structuralFeature.getName()))
					{
						feature = structuralFeature;
						break;
					}
				}
			}

			if (feature == null)
			{
				throw new IllegalArgumentException(MessageFormat.format("Feature not found: {0}", qualifiedName(name, false)));
			}
		}

		return feature;
	}

	private String qualifiedName(String feature, boolean fullQualified)
	{
		return qualifiedName(element.eClass(), feature, fullQualified);
	}

	private static String qualifiedName(EStructuralFeature feature, boolean fullQualified)
	{
		return qualifiedName(feature.getEContainingClass(), feature.getName(), fullQualified);
	}

	/**
	 * Gives "Class:feature", or "nsURI#//Class:feature" when fullQualified is set; every caller in
	 * this class passes false, so messages show the simple class name.
	 */
	private static String qualifiedName(EClass eClass, String featureName, boolean fullQualified)
	{
		String className = fullQualified ? qualifiedName(eClass) : eClass.getName();
		return MessageFormat.format("{0}:{1}", className, featureName);
	}

	private static String qualifiedName(EClassifier classifier)
	{
		EPackage ePackage = classifier.getEPackage();
		// A classifier without a package gets an empty namespace, which gives "#//Name".
		String nsUri = ePackage == null ? "" : ePackage.getNsURI();
		return MessageFormat.format("{0}#//{1}", nsUri, classifier.getName());
	}

	public static <E extends EObject> ModelElement<E> wrap(E element)
	{
		return new ModelElement<>(element);
	}
}
