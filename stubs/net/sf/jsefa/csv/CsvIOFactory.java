// Stand-in for jsefa's CsvIOFactory (not served on Maven Central): a CSV reader that fills objects
// of the given class, one per line that the line filter passes; a field's pos is its column,
// counted from 1. Quoted columns may hold the
// delimiter; "" inside quotes is one quote.
package net.sf.jsefa.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.sf.jsefa.Deserializer;
import net.sf.jsefa.common.converter.SimpleTypeConverter;
import net.sf.jsefa.common.lowlevel.filter.FilterResult;
import net.sf.jsefa.csv.annotation.CsvField;
import net.sf.jsefa.csv.config.CsvConfiguration;

public class CsvIOFactory {
	private final CsvConfiguration conf;
	private final Class<?> type;

	private CsvIOFactory(CsvConfiguration conf, Class<?> type) {
		this.conf = conf;
		this.type = type;
	}

	/**
	 * Only the first type is used and any further types are ignored, whereas jsefa's factory maps
	 * every type it is given.
	 */
	public static CsvIOFactory createFactory(CsvConfiguration conf, Class<?>... types) {
		return new CsvIOFactory(conf, types[0]);
	}

	public Deserializer createDeserializer() {
		return new CsvDeserializer();
	}

	private List<Field> fields() {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(CsvField.class) && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					fields.add(f);
				}
		fields.sort(Comparator.comparingInt(f -> f.getAnnotation(CsvField.class).pos()));
		return fields;
	}

	List<String> split(String line) {
		List<String> cols = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					sb.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					sb.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == conf.getFieldDelimiter()) {
				cols.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		cols.add(sb.toString());
		return cols;
	}

	Object convert(String s, Class<?> t) {
		SimpleTypeConverter conv = conf.getSimpleTypeConverterProvider().getForType(t);
		if (conv != null)
			return conv.fromString(s);
		if (s.length() == 0)
			return null;
		if (t == String.class)
			return s;
		if (t == int.class || t == Integer.class)
			return Integer.valueOf(s.trim());
		if (t == long.class || t == Long.class)
			return Long.valueOf(s.trim());
		if (t == double.class || t == Double.class)
			return Double.valueOf(s.trim());
		if (t == float.class || t == Float.class)
			return Float.valueOf(s.trim());
		if (t == boolean.class || t == Boolean.class)
			return Boolean.valueOf(s.trim());
		if (t == BigDecimal.class)
			return new BigDecimal(s.trim());
		throw new IllegalArgumentException("no converter for " + t);
	}

	private class CsvDeserializer implements Deserializer {
		private BufferedReader reader;
		private final List<Field> fields = fields();
		private Object next;
		private int lineNumber;

		public void open(Reader r) {
			reader = r instanceof BufferedReader ? (BufferedReader) r : new BufferedReader(r);
		}

		public boolean hasNext() {
			if (next != null)
				return true;
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					lineNumber++;
					if (line.endsWith("\r"))
						line = line.substring(0, line.length() - 1);
					if (conf.getLineFilter() != null
							&& conf.getLineFilter().filter(line, lineNumber, false, false) != FilterResult.PASSED)
						continue;
					next = read(line);
					return true;
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return false;
		}

		private Object read(String line) {
			try {
				Object o = type.getDeclaredConstructor().newInstance();
				List<String> cols = split(line);
				for (Field f : fields) {
					int col = f.getAnnotation(CsvField.class).pos() - 1;
					if (col < 0 || col >= cols.size())
						continue;
					Object v = convert(cols.get(col), f.getType());
					if (v != null)
						f.set(o, v);
				}
				return o;
			} catch (Exception e) {
				// Here a failure to build or fill an object comes out as IllegalStateException,
				// where jsefa reports it with its own DeserializationException.
				throw new IllegalStateException("line " + lineNumber + ": " + e, e);
			}
		}

		@SuppressWarnings("unchecked")
		public <T> T next() {
			if (!hasNext())
				throw new java.util.NoSuchElementException();
			Object o = next;
			next = null;
			return (T) o;
		}

		public void close(boolean closeReader) {
			try {
				if (closeReader && reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}
	}
}
