// Stand-in for jsefa's SimpleTypeConverterProvider (not served on Maven Central): the converter
// class registered for a field type.
package net.sf.jsefa.common.converter;

import java.util.HashMap;
import java.util.Map;

public class SimpleTypeConverterProvider {
	private final Map<Class<?>, Class<? extends SimpleTypeConverter>> converters = new HashMap<Class<?>, Class<? extends SimpleTypeConverter>>();

	public void registerConverterType(Class<?> objectType, Class<? extends SimpleTypeConverter> converterType) {
		converters.put(objectType, converterType);
	}

	public SimpleTypeConverter getForType(Class<?> objectType) {
		Class<? extends SimpleTypeConverter> c = converters.get(objectType);
		if (c == null)
			return null;
		try {
			return c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
