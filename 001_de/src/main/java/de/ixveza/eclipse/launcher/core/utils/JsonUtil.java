/*
 * Wraps Gson to parse JSON from streams or strings and to serialize objects, through one shared
 * instance created lazily by get(). When the requested type is a Class assignable to JsonElement,
 * the raw parse tree is returned instead of being bound through Gson.
 */
package de.ixveza.eclipse.launcher.core.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public class JsonUtil {

	private static JsonUtil INSTANCE;

	private JsonUtil() {
	}

	public JsonElement fromJson(InputStream inStream) {
		// InputStreamReader decodes with the platform default charset, and the stream is neither
		// closed here nor by the other stream overload.
		return new JsonParser().parse(new InputStreamReader(inStream));
	}

	@SuppressWarnings("unchecked")
	public <T> T fromJson(InputStream inStream, Type targetClass) {
		InputStreamReader reader = new InputStreamReader(inStream);
		// Only a plain Class can be checked here; a parameterized Type always goes to Gson
		// binding.
		if (targetClass instanceof Class<?> && JsonElement.class.isAssignableFrom((Class<?>) targetClass)) {
			return (T) new JsonParser().parse(reader);
		}
		return new Gson().fromJson(reader, targetClass);
	}

	public <T> T fromJson(String lines, Type targetClass) {
		if (targetClass instanceof Class<?> && JsonElement.class.isAssignableFrom((Class<?>) targetClass)) {
			return (T) new JsonParser().parse(lines);
		}
		return new Gson().fromJson(lines, targetClass);
	}

	public String toJson(Object object) {
		return new Gson().toJson(object);
	}

	public static JsonUtil get() {
		// The first call creates the instance, and later calls return the same object.
		if (INSTANCE == null) {
			INSTANCE = new JsonUtil();
		}
		return INSTANCE;
	}

}
