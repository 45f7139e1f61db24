package com.zaltavo.jx;

import com.zaltavo.jdx.JDXS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 Utilities of JX: logging, configuration readers and object helpers.
 */
public class JXUtilities {
	static PrintStream logStream = null; // null: System.out
	public static Hashtable wrappers = new Hashtable(); // each primitive type and its wrapper, both ways
	static {
		Class[] pairs = { int.class, Integer.class, long.class, Long.class, short.class, Short.class, byte.class, Byte.class,
				boolean.class, Boolean.class, float.class, Float.class, double.class, Double.class, char.class, Character.class };
		for (int i = 0; i < pairs.length; i += 2) {
			wrappers.put(pairs[i], pairs[i + 1]);
			wrappers.put(pairs[i + 1], pairs[i]);
		}
	}

	public static void log(String message) {
		((logStream != null) ? logStream : System.out).println(message);
	}

	/** Sends the log to the stream until resetLogFile() is called. */
	public static void setOutputStreamLoggin(OutputStream stream) {
		logStream = new PrintStream(stream, true);
	}

	public static void resetLogFile() {
		logStream.flush();
		logStream = null;
	}

	public static void debugMessage(int level, int debugLevel, String message) {
		if (level >= debugLevel) {
			log(message);
		}
	}

	public static void printRegularException(Exception e) {
		log("Exception: " + e);
	}

	/** The base name of the file without its extension. */
	public static String getAppName(String fileName) {
		String name = new File(fileName).getName();
		return (name.lastIndexOf('.') > 0) ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	public static Properties readProperties(String fileName) throws Exception {
		if (fileName == null) {
			return null;
		}
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(fileName);
		properties.load(in);
		in.close();
		return properties;
	}

	public static BufferedReader getBufferedReader(String fileName) throws Exception {
		return new BufferedReader(new FileReader(fileName), 8192);
	}

	/**
	 Reads the header of a class mapping file: "KEY value" lines up to the first line starting
	 with ';', skipping REM lines. The reader is left after the ';' line.
	 */
	public static Properties getJDXConfig(BufferedReader reader) throws Exception {
		Properties config = new Properties();
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith(";")) {
				break;
			}
			String[] keyValue = line.split("\\s+", 2);
			if (line.length() > 0 && !keyValue[0].equalsIgnoreCase("REM")) {
				config.setProperty(keyValue[0], (keyValue.length > 1) ? keyValue[1].trim() : "");
			}
		}
		return config;
	}

	public static Properties getJDXConfigFromFile(String fileName) throws Exception {
		BufferedReader reader = getBufferedReader(fileName);
		try {
			return getJDXConfig(reader);
		} finally {
			reader.close();
		}
	}

	public static boolean isNullOrEmpty(String s) {
		return (s == null) || (s.trim().length() == 0);
	}

	/** True for primitives, their wrappers and String. */
	public static boolean isPrimitivePrime(Class type) {
		return unwrap(type).isPrimitive() || type == String.class;
	}

	/** The wrapper of a primitive type; any other type itself. */
	public static Class wrap(Class type) {
		return type.isPrimitive() ? (Class) wrappers.get(type) : type;
	}

	/** The primitive type of a wrapper; any other type itself. */
	public static Class unwrap(Class type) {
		return (!type.isPrimitive() && wrappers.containsKey(type)) ? (Class) wrappers.get(type) : type;
	}

	/** The text written depth times. */
	public static String repeat(String text, int depth) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			buffer.append(text);
		}
		return buffer.toString();
	}

	public static Vector enumToVector(Enumeration e) {
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			v.add(e.nextElement());
		}
		return v;
	}

	public static String getQuotedString(String s) {
		return "\"" + s + "\"";
	}

	public static String setterName(String attribName) {
		return "set" + Character.toUpperCase(attribName.charAt(0)) + attribName.substring(1);
	}

	public static String getterName(String attribName) {
		return "get" + Character.toUpperCase(attribName.charAt(0)) + attribName.substring(1);
	}

	/** The value of the given type that the text stands for. */
	public static Object getObjectFromString(Class type, String text) throws Exception {
		if (type == String.class) {
			return text;
		} else if (type == char.class || type == Character.class) {
			return Character.valueOf(text.charAt(0));
		} else if (type == BigDecimal.class) {
			return new BigDecimal(text);
		} else if (type == Date.class) {
			return Timestamp.valueOf(text);
		}
		// the wrappers and java.sql.Date, Time and Timestamp have valueOf(String)
		return wrap(type).getMethod("valueOf", String.class).invoke(null, text);
	}

	/** Logs the class and the attribute values of an object, nested objects and collections indented, each object once. */
	public static void printObject(Object object, int depth, Hashtable objectTable) throws Exception {
		if (objectTable == null) {
			objectTable = new Hashtable();
		}
		String indent = repeat("    ", depth);
		if (!isStructured(object)) {
			log(indent + object);
			return;
		}
		if (objectTable.containsKey(object)) {
			log(indent + "(" + object.getClass().getName() + " object printed above)");
			return;
		}
		objectTable.put(object, object);
		log(indent + "Object of class " + object.getClass().getName());
		Vector fields = new Vector();
		for (Class c = object.getClass(); c != null; c = c.getSuperclass()) {
			fields.addAll(0, Arrays.asList(c.getDeclaredFields()));
		}
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
				continue;
			}
			f.setAccessible(true);
			Object value = f.get(object);
			if (!isStructured(value)) {
				log(indent + "    " + f.getName() + "=" + value);
				continue;
			}
			Object[] elements = elements(value);
			log(indent + "    " + f.getName() + ((elements == null) ? ":" : ": " + elements.length + " element(s)"));
			if (elements == null) {
				printObject(value, depth + 2, objectTable);
			}
			for (int e = 0; elements != null && e < elements.length; e++) {
				printObject(elements[e], depth + 2, objectTable);
			}
		}
	}

	/** An array of objects or a collection, or a class with public instance fields; others print as their text. */
	public static boolean isStructured(Object value) {
		if (value == null || value.getClass().isArray()) {
			return (value != null) && !value.getClass().getComponentType().isPrimitive();
		} else if (value instanceof Collection) {
			return true;
		}
		Field[] fields = value.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			if (!Modifier.isStatic(fields[i].getModifiers())) {
				return true;
			}
		}
		return false;
	}

	/** The elements of an array or a collection; null for any other value. */
	public static Object[] elements(Object value) {
		if (value instanceof Collection) {
			return ((Collection) value).toArray();
		} else if (value != null && value.getClass().isArray()) {
			Object[] elements = new Object[Array.getLength(value)];
			for (int i = 0; i < elements.length; i++) {
				elements[i] = Array.get(value, i);
			}
			return elements;
		}
		return null;
	}

	public static String dbVersion(JDXS jdx) throws Exception {
		return jdx.getDBVersion();
	}

	public static String getCacheModeStr(int cacheMode) {
		return "NONE";
	}
}
