/*
 * Introspects a bean class once, when constructed, and builds an ordered map from property name to
 * descriptor that holds only non-transient properties with a usable write method. It then uses
 * that map in both directions: populateEvent copies a name-to-value map into an instance,
 * converting strings to the property type, and getFormData reads an instance back into a
 * name-to-string map. During construction, assertDefaultConstructor runs first,
 * collectPropertyDescriptors walks the BeanInfo tree, and fixReadWriteProperty supplies setters
 * that are non-public or not reported by introspection. Conversions that need a PropertyEditor
 * share a lazily built per-descriptor editor cache, and that cache is only touched inside
 * synchronized (this) blocks.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.LogManager;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * Implements Bean handling for serialization of Java objects.
 * 
 */
final class HttpFormSerializer {

	/**
	 * The class given to the constructor; checkType casts each incoming object to it, so an object
	 * of the wrong class fails with ClassCastException before any property is read or written.
	 */
	private final Class<?> eventType;
	/**
	 * Keeps the order in which introspection returned the properties, so getFormData emits fields
	 * in that order; it is null rather than empty when no property survived filtering.
	 */
	final Map<String, PropertyDescriptor> propertyDescriptors;
	/**
	 * Created on the first editor lookup and reached only through getEditor, which is called only
	 * while holding this object's monitor.
	 */
	private Map<PropertyDescriptor, PropertyEditor> editors;

	/**
	 * Pins a write method found by reflection, which may be non-public and made accessible, and
	 * returns exactly that Method from getWriteMethod.
	 */
	private static final class CustomWriterPropertyDescriptor extends PropertyDescriptor {

		private final Method writeMethod;

		public CustomWriterPropertyDescriptor(final PropertyDescriptor propertyDescriptor, final Method writeMethod)
				throws IntrospectionException {
			// The base constructor checks that the read and write methods agree on the property
			// type and throws IntrospectionException when they do not.
			super(propertyDescriptor.getName(), propertyDescriptor.getReadMethod(), writeMethod);
			this.writeMethod = writeMethod;
		}

		@Override
		public synchronized Method getWriteMethod() {
			return writeMethod;
		}

	}

	/**
	 * Introspects over the structure of a {@link LauncherEvent}.
	 * 
	 * @param eventClass the class type to introspect.
	 * @throws IntrospectionException if failed for whatever reason
	 */
	HttpFormSerializer(final Class<?> eventClass) throws IntrospectionException {
		// Runs before introspection, so a class lacking a non-private no-arg constructor is
		// rejected without building any descriptors.
		assertDefaultConstructor(eventClass);
		final BeanInfo beanInfo = Introspector.getBeanInfo(eventClass);

		final Map<String, PropertyDescriptor> propertyDescriptors = new LinkedHashMap<String, PropertyDescriptor>();
		collectPropertyDescriptors(beanInfo, propertyDescriptors);

		this.eventType = eventClass;
		// Storing null for an empty result lets populateEvent and getFormData skip all work with
		// one null test.
		this.propertyDescriptors = propertyDescriptors.isEmpty() ? null : propertyDescriptors;
	}

	/**
	 * The first descriptor seen for a name wins. The BeanInfo's own descriptors are added before
	 * its additional BeanInfo, so if both define "profileId", the entry from the main BeanInfo is
	 * kept.
	 */
	private static void collectPropertyDescriptors(final BeanInfo beanInfo,
			final Map<String, PropertyDescriptor> propertyDescriptors) {
		final PropertyDescriptor[] beanDescriptors = beanInfo.getPropertyDescriptors();
		if (beanDescriptors != null) {
			for (int i = 0; i < beanDescriptors.length; i++) {
				final String name = beanDescriptors[i].getName();
				if (!propertyDescriptors.containsKey(name)) {
					final PropertyDescriptor descriptor = fixReadWriteProperty(beanInfo, beanDescriptors[i]);
					// A null result means no write method could be supplied, so read-only
					// properties never enter the map. Dropping them here also keeps isTransient
					// from reaching a null write method.
					if (descriptor != null && !isTransient(descriptor)) {
						propertyDescriptors.put(name, descriptor);
					}
				}
			}
		}

		final BeanInfo[] additionalBeanInfo = beanInfo.getAdditionalBeanInfo();
		if (additionalBeanInfo != null) {
			// The additional BeanInfo are walked from last to first, so a name defined in several
			// of them is taken from the later one.
			for (int i = additionalBeanInfo.length - 1; i >= 0; i--) {
				collectPropertyDescriptors(additionalBeanInfo[i], propertyDescriptors);
			}
		}
	}

	/**
	 * Returns a descriptor with a usable write method, or null to drop the property. If both
	 * accessors exist, a public setter is kept as is and a non-public one is wrapped. Otherwise
	 * the method searches for one-argument methods named "set" plus the capitalised property name.
	 */
	private static PropertyDescriptor fixReadWriteProperty(final BeanInfo beanInfo,
			final PropertyDescriptor propertyDescriptor) {
		if (isReadWriteProperty(propertyDescriptor)) {
			final Method writeMethod = propertyDescriptor.getWriteMethod();
			if (!Modifier.isPublic(writeMethod.getModifiers())) {
				try {
					return customWritePropertyDescriptor(propertyDescriptor, writeMethod);
				} catch (final IntrospectionException e) {
					LogManager.get().log(Level.WARNING, "Failed to provide write access to {0}.{1}",
							beanInfo.getBeanDescriptor().getBeanClass().getName(), propertyDescriptor.getName());
					return null;
				}
			}
			return propertyDescriptor;
		}
		// getDeclaredMethods sees only methods declared directly on the class, so a setter
		// declared on the superclass that owns the getter would be missed without the second scan
		// below.
		final Class<?> beanClass = beanInfo.getBeanDescriptor().getBeanClass();
		final List<Method> writeMethods = findWriteMethods(beanClass, propertyDescriptor);

		final Method readMethod = propertyDescriptor.getReadMethod();
		if (readMethod != null) {
			final Class<?> propertyOwner = readMethod.getDeclaringClass();
			if (propertyOwner != beanClass) {
				final List<Method> propertyOwnerWriteMethods = findWriteMethods(propertyOwner, propertyDescriptor);
				// Removing duplicates avoids trying the same method twice, and appending places
				// the bean class's own setters ahead of the owner's.
				propertyOwnerWriteMethods.removeAll(writeMethods);
				writeMethods.addAll(propertyOwnerWriteMethods);
			}
		}

		List<IntrospectionException> introspectionExceptions = null;
		for (final Method method : writeMethods) {
			try {
				// setWriteMethod rejects a candidate whose parameter does not fit the property
				// type. With setX(String) and setX(int) on an int property, the first candidate
				// fails into the exception list and the second one is used.
				propertyDescriptor.setWriteMethod(method);
				method.setAccessible(true);
				return customWritePropertyDescriptor(propertyDescriptor, method);

			} catch (final IntrospectionException e) {
				if (introspectionExceptions == null) {
					introspectionExceptions = new ArrayList<IntrospectionException>();
				}
				introspectionExceptions.add(e);
			}
		}

		// All failed candidates are logged as one warning carrying them as suppressed exceptions,
		// and the property is then dropped by returning null.
		if (introspectionExceptions != null) {
			final IntrospectionException all = new IntrospectionException(MessageFormat.format(
					"Failed to add write method for {0}.{1}", beanInfo.getBeanDescriptor().getName(),
					propertyDescriptor.getName()));
			for (final IntrospectionException ex : introspectionExceptions) {
				all.addSuppressed(ex);
			}
			LogManager.get().log(Level.WARNING, all.getMessage(), all);
		}

		return null;
	}

	/**
	 * A plain PropertyDescriptor is wrapped, and one that is already wrapped is returned
	 * unchanged. Any other subclass is logged and returned unchanged, keeping whatever write
	 * method it resolves itself.
	 */
	private static PropertyDescriptor customWritePropertyDescriptor(final PropertyDescriptor propertyDescriptor,
			final Method writeMethod) throws IntrospectionException {
		final Class<? extends PropertyDescriptor> descriptorImpl = propertyDescriptor.getClass();
		if (descriptorImpl == PropertyDescriptor.class) {
			return new CustomWriterPropertyDescriptor(propertyDescriptor, writeMethod);
		}
		if (descriptorImpl == CustomWriterPropertyDescriptor.class) {
			return propertyDescriptor;
		}
		LogManager.get().log(Level.WARNING, "Unexpected PropertyDescriptor {0} for {1}",
				propertyDescriptor.getClass().getName(), writeMethod);
		return propertyDescriptor;
	}

	/**
	 * Locates all methods in the specified <code>beanClass</code> that look like
	 * valid write methods to <code>propertyDescriptor</code>.
	 * 
	 * @param beanClass          the bean class to scan
	 * @param propertyDescriptor the property descriptor which may be the target of
	 *                           this write attempt
	 * @return the list of target methods.
	 */
	private static List<Method> findWriteMethods(Class<?> beanClass, final PropertyDescriptor propertyDescriptor) {
		final Method[] declaredMethods = beanClass.getDeclaredMethods();

		final List<Method> writeMethods = new ArrayList<Method>();
		// For example, the property "runSetup" yields the name "setRunSetup", and only methods
		// with exactly one parameter are kept.
		String writeMethodName = "set" + getMethodSuffix(propertyDescriptor);
		for (Method method : declaredMethods) {
			if (method.getParameterTypes().length == 1 && writeMethodName.equals(method.getName())) {
				writeMethods.add(method);
			}
		}

		return writeMethods;
	}

	private static String getMethodSuffix(final PropertyDescriptor propertyDescriptor) {
		final String name = propertyDescriptor.getName();
		if (name == null || name.length() == 0) {
			return name;
		}
		// Locale.ENGLISH keeps the capitalisation independent of the default locale, so property
		// names starting with "i" become "I" on every system.
		return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
	}

	private static boolean isReadWriteProperty(final PropertyDescriptor propertyDescriptor) {
		return propertyDescriptor.getReadMethod() != null && propertyDescriptor.getWriteMethod() != null;
	}

	/**
	 * An explicit "transient" attribute set to Boolean.TRUE wins. Otherwise a field with the
	 * property's name is looked up on the class declaring the setter, and its transient modifier
	 * decides. If that field cannot be found, a SEVERE message is logged and the property counts
	 * as not transient.
	 */
	private static boolean isTransient(final PropertyDescriptor propertyDescriptor) {
		final Object isTransient = propertyDescriptor.getValue("transient");
		if (Boolean.TRUE.equals(isTransient)) {
			return true;
		}

		final String name = propertyDescriptor.getName();
		final Class<?> owner = propertyDescriptor.getWriteMethod().getDeclaringClass();

		try {
			final Field propertyField = owner.getDeclaredField(name);
			return Modifier.isTransient(propertyField.getModifiers());
		} catch (final Exception e) {
			LogManager.get().log(Level.SEVERE, "Failed to check transient flag for field {0}.{1}", owner.getName(),
					name, e);
			// fall through to treat the field as not transient.
		}
		return false;
	}

	/**
	 * getDeclaredConstructor finds a no-arg constructor of any visibility and only a private one
	 * is refused. The package-private no-arg constructors of the event classes below therefore
	 * pass.
	 */
	private static void assertDefaultConstructor(final Class<?> eventClass) throws IntrospectionException {
		try {
			final Constructor<?> declaredConstructor = eventClass.getDeclaredConstructor();
			if (Modifier.isPrivate(declaredConstructor.getModifiers())) {
				throw new IntrospectionException("Class " + eventClass + " has no visible default constructor");
			}
		} catch (final NoSuchMethodException e) {
			throw introspectionException("Class " + eventClass + " has no default constructor", e);
		} catch (final SecurityException e) {
			throw introspectionException("Class " + eventClass + " has no accessible default constructor", e);
		}
	}

	/**
	 * Attaches the cause only when there is one; the exception is returned rather than thrown so
	 * the catch blocks above can use throw on it.
	 */
	private static IntrospectionException introspectionException(final String msg, final Throwable cause) {
		final IntrospectionException ex = new IntrospectionException(msg);
		if (cause != null) {
			ex.initCause(cause);
		}
		return ex;
	}

	private void checkType(final Object event) {
		eventType.cast(event);
	}

	/**
	 * Populate <code>event</code> with the provided <code>data</code>.
	 * 
	 * @param event the event to modify
	 * @param data  the form data to be loaded into the event.
	 */
	public void populateEvent(final Object event, final Map<String, ?> data) {
		// Map entries whose key names no stored property are ignored. A NullPointerException is
		// reported as IllegalStateException only when its top stack frame is
		// java.beans.MethodRef.get. Any other runtime failure is wrapped in
		// IllegalArgumentException that names the property and the offending value.
		checkType(event);
		if (propertyDescriptors != null) {
			for (final Map.Entry<String, ?> entry : data.entrySet()) {
				final String propertyName = entry.getKey();
				final PropertyDescriptor propertyDescriptor = propertyDescriptors.get(propertyName);
				if (propertyDescriptor != null) {
					final Object value = entry.getValue();
					try {
						set(event, propertyDescriptor, value);
					} catch (final NullPointerException ex) {
						if (isJDK8159696(ex)) {
							throw new IllegalStateException(MessageFormat.format(
									"Property {0}.{1} is inaccessible due to JDK Bug 8159696",
									event.getClass().getName(), propertyName), ex);
						}
						throw invalidEventDataException(event, propertyName, value, ex);
					} catch (final RuntimeException ex) {
						throw invalidEventDataException(event, propertyName, value, ex);
					}
				}
			}
		}
	}

	private IllegalArgumentException invalidEventDataException(final Object event, final String propertyName,
			final Object propertyValue, final Throwable ex) {
		return new IllegalArgumentException(
				MessageFormat.format("Invalid event data - failed to set property {0}.{1} to ''{2}''",
						event.getClass().getName(), propertyName, propertyValue),
				ex);
	}

	/**
	 * Only the topmost frame is inspected, so the same failure raised deeper in a call chain is
	 * treated as ordinary bad data.
	 */
	private static boolean isJDK8159696(final NullPointerException ex) {
		final StackTraceElement[] trace = ex.getStackTrace();
		if (trace != null && trace.length > 0) {
			final StackTraceElement topFrame = trace[0];
			if ("java.beans.MethodRef".equals(topFrame.getClassName()) && "get".equals(topFrame.getMethodName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Obtain the HTTP form data associated with a {@link LauncherEvent}.
	 * 
	 * @param event the event to read the property values from
	 * @return the map containing the property names and values for serialization.
	 */
	public Map<String, String> getFormData(final Object event) {
		// Write-only properties are skipped, and properties that read as null are left out of the
		// map. An event whose upstreamId is null therefore produces no upstreamId key.
		checkType(event);

		final Map<String, String> formData = new LinkedHashMap<String, String>();
		if (propertyDescriptors == null) {
			return formData;
		}

		for (final PropertyDescriptor property : propertyDescriptors.values()) {
			if (property.getReadMethod() == null) {
				continue;
			}
			final String value = get(event, property);
			if (value != null) {
				formData.put(property.getName(), value);
			}
		}

		return formData;
	}

	private String get(final Object event, final PropertyDescriptor property) {
		final Object value = getPropertyValue(event, property);
		return toString(property, value);
	}

	/**
	 * For example, "true" arriving for a boolean property goes through fromString and becomes
	 * Boolean.TRUE, which the setter then unboxes.
	 */
	private void set(final Object event, final PropertyDescriptor property, Object value) {
		final Class<?> propertyType = property.getPropertyType();
		// Values already of the property type pass through, and Strings are converted. Any other
		// value is cast, which throws ClassCastException; for a primitive type it goes to the setter
		// as is, which unboxes a matching wrapper.
		if (value != null && !propertyType.isInstance(value)) {
			if (value instanceof String) {
				value = fromString(property, (String) value);
			} else if (!propertyType.isPrimitive()) {
				// The cast's result is discarded; it is there only to throw ClassCastException
				// with a type message before the reflective call.
				propertyType.cast(value);
			}
		}
		setPropertyValue(event, property, value);
	}

	/**
	 * The cause of an InvocationTargetException is unwrapped, so the caller sees the getter's own
	 * exception as the cause.
	 */
	private static Object getPropertyValue(final Object event, final PropertyDescriptor property) {
		final Method readMethod = property.getReadMethod();
		try {
			return readMethod.invoke(event);
		} catch (final IllegalAccessException e) {
			throw new UnsupportedOperationException(MessageFormat.format("Property {0}.{1} is not accessible",
					readMethod.getDeclaringClass(), property.getName()), e);
		} catch (final InvocationTargetException e) {
			throw new IllegalArgumentException(MessageFormat.format("Unable to read property {0}.{1} of event {2}",
					readMethod.getDeclaringClass(), property.getName(), event), e.getCause());
		}
	}

	/**
	 * The read-only check reports a missing setter as UnsupportedOperationException; descriptors
	 * built by the constructor always carry a write method.
	 */
	private static void setPropertyValue(final Object event, final PropertyDescriptor property,
			final Object value) {
		final Method writeMethod = property.getWriteMethod();
		if (writeMethod == null) {
			throw new UnsupportedOperationException(
					MessageFormat.format("Property {0}.{1} is read-only", event.getClass(), property.getName()));
		}
		try {
			writeMethod.invoke(event, value);
		} catch (final IllegalAccessException e) {
			throw new UnsupportedOperationException(MessageFormat.format("Property {0}.{1} is not accessible",
					writeMethod.getDeclaringClass(), property.getName()), e);
		} catch (final InvocationTargetException e) {
			throw new IllegalArgumentException(MessageFormat.format("Unable to write property {0}.{1} of event {2}",
					writeMethod.getDeclaringClass(), property.getName(), event), e.getCause());
		}
	}

	/**
	 * Without an editor class, common value types are converted directly, and an enum uses name()
	 * so that Enum.valueOf in toEnumValue can read it back. Any other type, and every property
	 * with an editor class, including a null value, goes through the cached editor.
	 */
	private String toString(final PropertyDescriptor property, final Object value) {
		if (property.getPropertyEditorClass() == null) {
			if (value == null) {
				return null;
			} else if (value instanceof String) {
				return (String) value;
			} else if (value instanceof Number) {
				return value.toString();
			} else if (value instanceof Character) {
				return value.toString();
			} else if (value instanceof Boolean) {
				return value.toString();
			} else if (value instanceof Enum) {
				return ((Enum<?>) value).name();
			}
		}
		// The cached editor is stateful, so setValue followed by getAsText must not interleave
		// with another thread using the same editor. The lock also guards the lazy creation of the
		// editors map.
		synchronized (this) {
			final PropertyEditor propertyEditor = getEditor(property);
			propertyEditor.setValue(value);
			return propertyEditor.getAsText();
		}
	}

	/**
	 * A type that convertPrimitiveValue does not handle returns null from it, and the string then
	 * falls through to a PropertyEditor.
	 */
	private Object fromString(final PropertyDescriptor property, final String value) {
		if (property.getPropertyEditorClass() == null) {
			if (value == null) {
				return null;
			}

			final Object convertedValue = convertPrimitiveValue(property, value);
			if (convertedValue != null) {
				return convertedValue;
			}
		}
		synchronized (this) {
			final PropertyEditor propertyEditor = getEditor(property);
			propertyEditor.setAsText(value);
			return propertyEditor.getValue();
		}
	}

	/**
	 * Parses by exact type. For example, "42" for an int property gives Integer 42, while "4x"
	 * throws NumberFormatException, which populateEvent wraps. A Character property takes only the
	 * first char, and Boolean.valueOf yields false for anything but a case-insensitive "true".
	 */
	private static Object convertPrimitiveValue(final PropertyDescriptor property, final String value) {
		final Class<?> propertyType = property.getPropertyType();
		if (propertyType == String.class) {
			return value;
		}
		if (propertyType == Character.class || propertyType == Character.TYPE) {
			return value.charAt(0);
		}
		if (propertyType == Boolean.class || propertyType == Boolean.TYPE) {
			return Boolean.valueOf(value);
		}
		if (propertyType == Integer.class || propertyType == Integer.TYPE) {
			return Integer.valueOf(value);
		}
		if (propertyType == Long.class || propertyType == Long.TYPE) {
			return Long.valueOf(value);
		}
		if (propertyType == Short.class || propertyType == Short.TYPE) {
			return Short.valueOf(value);
		}
		if (propertyType == Byte.class || propertyType == Byte.TYPE) {
			return Byte.valueOf(value);
		}
		if (propertyType == Double.class || propertyType == Double.TYPE) {
			return Double.valueOf(value);
		}
		if (propertyType == Float.class || propertyType == Float.TYPE) {
			return Float.valueOf(value);
		}
		if (Enum.class.isAssignableFrom(propertyType)) {
			return toEnumValue(propertyType, value);
		}
		return null;
	}

	/**
	 * Matches the exact constant name, so "EXCEPTION_ON_STARTUP" maps to that Reason constant,
	 * while an unknown or lower-case name throws IllegalArgumentException.
	 */
	static Object toEnumValue(Class<?> propertyType, final String value) {
		final Class<? extends Enum> enumType = propertyType.asSubclass(Enum.class);
		return Enum.valueOf(enumType, value);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Enum<T>> Class<T> enumClass(final Class<T> t) {
		return (Class<T>) t.asSubclass(Enum.class);
	}

	/**
	 * Resolution order is the cache, then a new instance of the descriptor's editor class, then
	 * PropertyEditorManager by property type. The result is cached per descriptor, so each
	 * property keeps its own editor instance.
	 */
	private PropertyEditor getEditor(final PropertyDescriptor property) {
		PropertyEditor propertyEditor;
		if (editors != null && (propertyEditor = editors.get(property)) != null) {
			return propertyEditor;
		}

		final Class<?> propertyEditorClass = property.getPropertyEditorClass();
		if (propertyEditorClass == null) {
			propertyEditor = PropertyEditorManager.findEditor(property.getPropertyType());
		} else {
			try {
				propertyEditor = (PropertyEditor) propertyEditorClass.newInstance();
			} catch (final Exception e) {
				throw new IllegalArgumentException(MessageFormat.format(
						"Unsupported property type {0} for property {1}.{2}", property.getPropertyType(),
						property.getReadMethod().getDeclaringClass().getName(), property.getName()), e);
			}
		}

		// No editor is found for a type that is neither handled directly nor registered, so such a
		// property fails on its first conversion rather than during construction.
		if (propertyEditor == null) {
			throw new IllegalArgumentException(MessageFormat.format(
					"Unsupported property type {0} for property {1}.{2}", property.getPropertyType(),
					property.getReadMethod().getDeclaringClass().getName(), property.getName()));
		}

		if (editors == null) {
			editors = new HashMap<PropertyDescriptor, PropertyEditor>();
		}
		editors.put(property, propertyEditor);
		return propertyEditor;
	}
}
