/*
 * Turns methods annotated with HandlerMethod into page actions. register scans a handler class
 * once, caches one descriptor per annotated public method, and registers one HandlerMethodHandler
 * per descriptor on the page under its id. When an action fires, the string arguments are
 * converted to the method's parameter types and a trailing array parameter collects the rest. The
 * page is put first when the method's first parameter is a Page, and the method is invoked on the
 * receiver by reflection.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.pages.Page;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandlerMethodHandler implements ActionHandler<Page<?>> {

	/**
	 * Per-method data, cached per class and shared by every handler made for that class; only the
	 * receiver differs between handlers.
	 */
	private final static class HandlerMethodDescriptor {

		private final String id;
		private final Method handlerMethod;
		private final boolean withPage;
		/**
		 * Indexed by parameter without the page slot; a null entry means the String passes
		 * unchanged. The array is null when no conversion or bundling is needed.
		 */
		private final ParameterConverter[] parameterConverters;

		HandlerMethodDescriptor(String id, Method handlerMethod, boolean withPage,
				ParameterConverter[] parameterConverters) {
			this.id = id;
			this.handlerMethod = handlerMethod;
			this.withPage = withPage;
			this.parameterConverters = parameterConverters;
		}

		public String getId() {
			return id;
		}

		public Method getHandlerMethod() {
			return handlerMethod;
		}

		public boolean isWithPage() {
			return withPage;
		}

		/**
		 * When this is false, the raw args array goes straight to invoke.
		 */
		public boolean needsParameterConversion() {
			return parameterConverters != null && parameterConverters.length > 0;
		}

		public ParameterConverter[] getParameterConverters() {
			return parameterConverters;
		}

		public boolean isStatic() {
			return (handlerMethod.getModifiers() & Modifier.STATIC) != 0;
		}
	}

	/**
	 * Turns one string argument into the value for one parameter.
	 */
	private interface ParameterConverter {
		public Object convert(String parameter);
	}

	/**
	 * The built-in converters use the wrapper parsers: a boolean is true only for "true" ignoring
	 * case, and the number types throw NumberFormatException on malformed text.
	 */
	private static final ParameterConverter BOOLEAN_CONVERTER = new ParameterConverter() {

		public Object convert(String str) {
			return Boolean.parseBoolean(str);
		}
	};
	private static final ParameterConverter INTEGER_CONVERTER = new ParameterConverter() {

		public Object convert(String str) {
			return Integer.valueOf(str);
		}

	};
	private static final ParameterConverter SHORT_CONVERTER = new ParameterConverter() {

		public Object convert(String str) {
			return Short.valueOf(str);
		}

	};
	private static final ParameterConverter LONG_CONVERTER = new ParameterConverter() {

		public Object convert(String str) {
			return Long.valueOf(str);
		}

	};
	private static final ParameterConverter BYTE_CONVERTER = new ParameterConverter() {

		public Object convert(String str) {
			return Byte.valueOf(str);
		}

	};
	/**
	 * Keeps only the first char, so an empty string throws StringIndexOutOfBoundsException.
	 */
	private static final ParameterConverter CHARACTER_CONVERTER = new ParameterConverter() {

		public Object convert(String str) {
			return Character.valueOf(str.charAt(0));
		}

	};
	private static final ParameterConverter DOUBLE_CONVERTER = new ParameterConverter() {

		public Object convert(String str) {
			return Double.valueOf(str);
		}

	};
	private static final ParameterConverter FLOAT_CONVERTER = new ParameterConverter() {

		public Object convert(String str) {
			return Float.valueOf(str);
		}

	};

	/**
	 * Fallback for types with a public static valueOf(String), such as enums; reflective failures
	 * are rethrown as IllegalArgumentException.
	 */
	private final static class ValueOfConverter implements ParameterConverter {

		private final Method valueOf;

		ValueOfConverter(Method valueOf) {
			this.valueOf = valueOf;
		}

		public Object convert(String str) {
			try {
				return valueOf.invoke(null, str);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Object the method is invoked on; Method.invoke ignores it when the method is static.
	 */
	private final Object receiver;
	private final HandlerMethodHandler.HandlerMethodDescriptor descriptor;

	/**
	 * Instances are created only by register, one per descriptor and handler object.
	 */
	private HandlerMethodHandler(Object receiver, HandlerMethodDescriptor descriptor) {
		this.receiver = receiver;
		this.descriptor = descriptor;
	}

	/**
	 * Example: for m(Page p, int a, int b) with args ["1","2"], conversion gives [1, 2] and
	 * prepending the page gives [page, 1, 2].
	 */
	@Override
	public Object action(Page<?> page, String id, String... args) throws Exception {
		Object[] parameters;
		if (descriptor.needsParameterConversion()) {
			parameters = convertParameters(args);
		} else {
			// Without conversion the String[] itself becomes the argument array, so the argument
			// count must equal the parameter count or invoke throws IllegalArgumentException.
			parameters = args;
		}
		if (descriptor.isWithPage()) {
			// The copy shifts every converted argument one place right, leaving index 0 for the
			// page.
			Object[] parametersWithPage = new Object[parameters.length + 1];
			parametersWithPage[0] = page;
			System.arraycopy(parameters, 0, parametersWithPage, 1, parameters.length);
			parameters = parametersWithPage;
		}
		// Exceptions thrown by the method reach the caller wrapped in InvocationTargetException.
		return descriptor.getHandlerMethod().invoke(receiver, parameters);
	}

	/**
	 * Builds one slot per non-page parameter. Example: m(int a, String... rest) with ["5","x","y"]
	 * gives slot 0 = 5 and slot 1 = String[]{"x","y"}. Slots past the supplied arguments stay
	 * null.
	 */
	private Object[] convertParameters(String[] args) {
		// The declared types are read only to spot a trailing array and its component type,
		// shifted by the page offset.
		Class<?>[] parameterTypes = descriptor.getHandlerMethod().getParameterTypes();
		int offset = descriptor.isWithPage() ? 1 : 0;
		ParameterConverter[] parameterConverters = descriptor.getParameterConverters();
		Object[] parameters = new Object[parameterConverters.length];
		// i may equal args.length so that a trailing array slot still gets an empty array once all
		// arguments are used.
		for (int i = 0; i < parameterConverters.length && i <= args.length; i++) {
			ParameterConverter converter = parameterConverters[i];
			// Only the last slot can be an array here. It takes every remaining argument; Math.max
			// guards the length when fewer arguments than slots were supplied.
			if (i == parameterConverters.length - 1 && parameterTypes[i + offset].isArray()) {
				// bundle rest of the parameters to varargs parameter
				Object[] vararg = (Object[]) Array.newInstance(parameterTypes[i + offset].getComponentType(), Math.max(0, args.length - i));
				for (int j = 0; j < vararg.length; j++) {
					String value = args[i + j];
					Object converted = convert(value, converter);
					vararg[j] = converted;
				}
				parameters[i] = vararg;
			} else {
				// A scalar slot without a matching argument is left null.
				if (i < args.length) {
					String value = i < args.length ? args[i] : null;
					Object converted = convert(value, converter);
					parameters[i] = converted;
				}
			}
		}
		return parameters;
	}

	/**
	 * A null value stays null, and a null converter marks a String slot, so the value passes
	 * unchanged.
	 */
	private Object convert(String value, ParameterConverter converter) {
		if (value == null) {
			return null;
		}
		if (converter == null) {
			return value;
		}
		return converter.convert(value);
	}

	/**
	 * Cache of scanned descriptors per handler class, guarded by locking on the map itself;
	 * nothing in this class ever removes an entry.
	 */
	private static final Map<Class<?>, HandlerMethodDescriptor[]> descriptors = new HashMap<Class<?>, HandlerMethodDescriptor[]>();

	/**
	 * Registers all handler methods of the given {@link Page} class in the
	 * {@link Page} itself.
	 * 
	 * @param page
	 *            The page object itself
	 */
	public static void register(Page<?> page) {
		// The page then serves as both the target of registration and the object whose annotated
		// methods are invoked.
		register(page, page);
	}

	/**
	 * Registers all handler methods in the {@link Object} <code>handler</code>
	 * in the {@link Page} <code>page</code>.
	 * 
	 * @param page
	 *            The page which handles the events
	 * @param handler
	 *            The object having the annotated {@link HandlerMethod} methods
	 */
	public static void register(Page<?> page, Object handler) {
		HandlerMethodDescriptor[] descriptorsForClass;
		// Lookup, scan and store run under one lock, so two concurrent registrations of a new
		// class scan it only once.
		synchronized (descriptors) {
			Class<?> handlerClass = handler.getClass();
			descriptorsForClass = descriptors.get(handlerClass);
			if (descriptorsForClass == null) {
				descriptorsForClass = scan(handlerClass);
				descriptors.put(handlerClass, descriptorsForClass);
			}
		}
		// Handlers are created outside the lock; only the cached descriptors are shared.
		register(page, handler, descriptorsForClass);
	}

	private static void register(Page<?> page, Object handler,
			HandlerMethodDescriptor[] descriptorsForClass) {
		for (HandlerMethodDescriptor descriptor : descriptorsForClass) {
			page.registerAction(descriptor.getId(), new HandlerMethodHandler(handler, descriptor));
		}
	}

	private static HandlerMethodDescriptor[] scan(Class<?> handlerClass) {
		List<HandlerMethodDescriptor> descriptorsForClass = new ArrayList<HandlerMethodHandler.HandlerMethodDescriptor>();
		// getMethods returns public methods only, inherited ones included, so non-public annotated
		// methods are never registered.
		for (Method method : handlerClass.getMethods()) {
			HandlerMethod annotation = method.getAnnotation(HandlerMethod.class);
			if (annotation == null) {
				continue;
			}
			String id = annotation.id();
			// An empty id falls back to the method name, e.g. a method named save becomes the
			// action save.
			if ("".equals(id)) {
				id = method.getName();
			}
			HandlerMethodDescriptor handlerDescriptor = createHandlerDescriptor(method, id);
			descriptorsForClass.add(handlerDescriptor);
		}
		// If the class has no annotated methods, the cache stores an empty array and nothing is
		// registered.
		return descriptorsForClass.toArray(new HandlerMethodDescriptor[descriptorsForClass.size()]);
	}

	private static HandlerMethodDescriptor createHandlerDescriptor(Method handlerMethod, String id) {
		return new HandlerMethodDescriptor(id, handlerMethod, isWithPage(handlerMethod),
				getParameterConverters(handlerMethod));
	}

	/**
	 * Returns null when every non-page parameter is a String; otherwise
	 * String positions keep a null converter.
	 */
	private static ParameterConverter[] getParameterConverters(Method handlerMethod) {
		// Stays null until some parameter needs a converter or a trailing array needs bundling.
		ParameterConverter[] parameterConverters = null;
		Class<?>[] parameterTypes = handlerMethod.getParameterTypes();
		boolean withPage = isWithPage(handlerMethod);
		// i counts declared parameters, and the converter slot is i - 1 when a page comes first,
		// e.g. m(Page, int) puts INTEGER_CONVERTER at slot 0.
		for (int i = (withPage ? 1 : 0); i < parameterTypes.length; i++) {
			Class<?> parameterType = parameterTypes[i];
			boolean lastParameterArray = i == parameterTypes.length - 1 && parameterType.isArray();
			if (parameterType == String.class
					|| (lastParameterArray && parameterType.getComponentType() == String.class)) {
				// no conversion necessary; a trailing array still needs its arguments bundled
				if (lastParameterArray && parameterConverters == null) {
					// A trailing String array still needs a converter array, so that
					// convertParameters runs and packs the extra arguments into a String[]; its
					// own slot stays null.
					parameterConverters = new ParameterConverter[withPage ? parameterTypes.length - 1
							: parameterTypes.length];
				}
			} else {
				// An unsupported type makes converterForType throw, so registering the whole class
				// fails and nothing is cached for it.
				ParameterConverter converter = converterForType(parameterType);
				if (converter != null) {
					if (parameterConverters == null) {
						parameterConverters = new ParameterConverter[withPage ? parameterTypes.length - 1
								: parameterTypes.length];
					}
					parameterConverters[withPage ? i - 1 : i] = converter;
				}
			}
		}
		return parameterConverters;
	}

	/**
	 * A Page subtype as the first parameter means the page is passed implicitly instead of taken
	 * from args.
	 */
	private static boolean isWithPage(Method handlerMethod) {
		Class<?>[] parameterTypes = handlerMethod.getParameterTypes();
		return parameterTypes.length > 0 && Page.class.isAssignableFrom(parameterTypes[0]);
	}

	/**
	 * Primitive and wrapper types share a converter. Any other type needs a public static
	 * valueOf(String) whose return type is assignable to it, or IllegalArgumentException is
	 * thrown.
	 */
	private static ParameterConverter converterForType(Class<?> type) {
		if (type == String.class) {
			return null;
		}
		if (type == Boolean.class || type == Boolean.TYPE) {
			return BOOLEAN_CONVERTER;
		}
		if (type == Integer.class || type == Integer.TYPE) {
			return INTEGER_CONVERTER;
		}
		if (type == Short.class || type == Short.TYPE) {
			return SHORT_CONVERTER;
		}
		if (type == Long.class || type == Long.TYPE) {
			return LONG_CONVERTER;
		}
		if (type == Byte.class || type == Byte.TYPE) {
			return BYTE_CONVERTER;
		}
		if (type == Character.class || type == Character.TYPE) {
			return CHARACTER_CONVERTER;
		}
		if (type == Double.class || type == Double.TYPE) {
			return DOUBLE_CONVERTER;
		}
		if (type == Float.class || type == Float.TYPE) {
			return FLOAT_CONVERTER;
		}
		try {
			Method valueOf = type.getMethod("valueOf", String.class); //$NON-NLS-1$
			if ((valueOf.getModifiers() & Modifier.STATIC) != 0
					&& valueOf.getReturnType() != null
					&& type.isAssignableFrom(valueOf
							.getReturnType())) {
				return new ValueOfConverter(valueOf);
			}
		} catch (NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
		throw new IllegalArgumentException();
	}
}
