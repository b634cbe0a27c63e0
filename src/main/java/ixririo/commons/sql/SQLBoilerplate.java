/*
 * Maps classes marked with DataTable, and their fields marked with DataField, to MySQL table SQL
 * and back, using reflection. Table creation goes through ParsedDataClass instances that parse
 * caches per class. The deprecated methods instead walk a class and its superclasses field by
 * field to build CREATE TABLE and INSERT ... ON DUPLICATE KEY UPDATE text directly. Reading a row
 * needs both deserializers: deserializePrimitivesAndStrings fills primitive, wrapper and String
 * fields, and deserializeComplexFields fills fields whose serializer turns a column string into an
 * object.
 */
package ixririo.commons.sql;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.NonNull;

import ixririo.commons.sql.annotations.DataField;
import ixririo.commons.sql.annotations.DataTable;
import ixririo.commons.sql.deserializers.ComplexDataDeserializer;
import ixririo.commons.sql.parsed.ParsedDataClass;
import ixririo.commons.sql.serializers.DataStringSerializer;

@SuppressWarnings({"unchecked", "WeakerAccess"})
public class SQLBoilerplate {

	// Keyed by Class identity, so each class is parsed once and later calls reuse the result; a
	// failed parse stores nothing and is tried again on the next call.
	private static final Map<Class, ParsedDataClass> PARSED = new IdentityHashMap<>();

	public static ParsedDataClass parse(@NonNull Class cls) {
		ParsedDataClass data = PARSED.get(cls);
		if (data == null) {
			try {
				// Any exception from parsing, checked or unchecked, is rethrown as
				// IllegalArgumentException naming the class, and the cache is left unchanged.
				PARSED.put(cls, data = new ParsedDataClass(cls));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid " + cls, e);
			}
		}

		return data;
	}

	public static void createTableIfNotExists(WrappedConnection connection, Class<?> cls) {
		try {
			parse(cls).executeCreateTableQuery(connection);
		} catch (SQLException e) {
			// parse(cls) already succeeded on the line above, so this call only reads the cached
			// entry to name the table.
			throw new IllegalStateException("Can't create " + parse(cls).getTableName() + " table", e);
		}
	}

	/**
	 * Parses string of format "{key1=value1, key2=value2, some_other_key=some_other_value}" into HashMap.
	 *
	 * @return parsed map, or empty map for null or too short input; never null
	 */
	@NonNull
	public static <K, V> Map<K, V> parseMap(String s, Function<String, K> keyParser, Function<String, V> valueParser) {
		Map<K, V> map = new HashMap<>();

		if (s != null && s.length() > 2) {
			// Drops the first and last characters without checking that they are braces. Example:
			// "{a=1, b=2}" becomes "a=1, b=2", which is then split into "a=1" and "b=2".
			s = s.substring(1, s.length() - 1);

			for (String pair : s.split(", ")) {
				// The limit of 2 splits only at the first '=', so a value may itself contain '=';
				// a pair with no '=' has no split[1] and throws ArrayIndexOutOfBoundsException.
				String[] split = pair.split("=", 2);

				K key = keyParser.apply(split[0]);
				V value = valueParser.apply(split[1]);

				// A key that appears more than once keeps the value from its last occurrence.
				map.put(key, value);
			}
		}

		return map;
	}

	/**
	 * Parses string of format "{one, two, anotherOne}" into HashSet.
	 *
	 * @return parsed set, or empty set for null or too short input; never null
	 */
	@NonNull
	public static <K> Set<K> parseSet(String s, Function<String, K> parser) {
		Set<K> set = new HashSet<>();

		if (s != null && s.length() > 2) {
			s = s.substring(1, s.length() - 1);

			// An item containing ", " is cut into separate items, because that is the separator.
			for (String item : s.split(", ")) {
				K key = parser.apply(item);

				// Duplicate items collapse into one entry.
				set.add(key);
			}
		}

		return set;
	}

	/**
	 * Safely parses enum value from string.
	 *
	 * @return parsed enum value or null on error
	 */
	public static <T extends Enum<T>> T safeEnum(Class<T> cls, String name) {
		if (name != null) {
			try {
				// Matches the constant name exactly, including case; an unknown name throws
				// IllegalArgumentException, which becomes null, so a missing name and an unknown
				// name give the same result.
				return Enum.valueOf(cls, name);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		return null;
	}

	public static String getTableName(Class<?> cls) {
		// DataTable is not marked @Inherited, so a subclass without its own DataTable throws here,
		// even if its superclass is annotated.
		DataTable annotation = cls.getAnnotation(DataTable.class);

		if (annotation == null) {
			throw new IllegalArgumentException("Class hasn't DataTable annotation");
		}

		return annotation.name();
	}

	@Deprecated
	public static String getCreateTableQuery(Class cls) {
		DataTable tableAnnotation = (DataTable)cls.getAnnotation(DataTable.class);

		if (tableAnnotation == null) {
			throw new IllegalArgumentException("Class hasn't DataTable annotation");
		}

		String table = tableAnnotation.name();

		StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS `")
				.append(table).append("` (");

		// Fields of the class come first, then those of each superclass; within one class the
		// order is whatever getDeclaredFields returns, which Java does not guarantee.
		for (Field field : getAllDeclaredFields(cls)) {
			DataField annotation = field.getAnnotation(DataField.class);

			if (annotation != null) {
				String sqlType = annotation.sqlType();
				String fieldName = annotation.fieldName();

				if (fieldName.equals(DataField.AUTO)) {
					fieldName = field.getName();
				}

				// sqlType is appended exactly as written; only fieldName falls back to the Java
				// field name when it equals AUTO.
				query.append('`').append(fieldName).append("` ").append(sqlType).append(", ");
			}
		}

		// Drops the trailing ", " left after the last column.
		return query.substring(0, query.length() - 2) + ");";
	}

	@Deprecated
	public static String getInsertOrUpdateQuery(Object object) {
		Class cls = object.getClass();

		DataTable tableAnnotation = (DataTable)cls.getAnnotation(DataTable.class);

		if (tableAnnotation == null) {
			throw new IllegalArgumentException("Class hasn't DataTable annotation");
		}

		String table = tableAnnotation.name();

		// Two separate loops later write the column list and the VALUES list, and insertion order
		// keeps them aligned. A column name met twice keeps its first position but takes the later
		// field's value.
		Map<String, String> values = new LinkedHashMap<>();
		Set<String> excludeFromUpdateColumns = new HashSet<>();

		for (Field field : getAllDeclaredFields(cls)) {
			DataField annotation = field.getAnnotation(DataField.class);

			// readOnly fields are left out of both the INSERT part and the UPDATE part.
			if (annotation != null && !annotation.readOnly()) {
				String fieldName = annotation.fieldName();
				if (fieldName.equals(DataField.AUTO)) fieldName = field.getName();

				Class<? extends DataStringSerializer> serializerClass = annotation.serializer();

				try {
					field.setAccessible(true);
					Object fieldValue = field.get(object);

					String value;
					if (fieldValue != null) {
						// A new serializer is created through its no-arg constructor for every
						// non-null field value.
						DataStringSerializer serializer = serializerClass.newInstance();
						value = serializer.dataToString(fieldValue);
						// Quoted values are escaped first, e.g. O'Brien becomes 'O''Brien';
						// unquoted values are inserted exactly as dataToString returns them.
						value = serializer.requiredQuotes(fieldValue) ? "'" + escapeStringLiteral(value) + "'" : value;
					} else {
						// A null field becomes the bare NULL keyword and never reaches the
						// serializer.
						value = "NULL";
					}

					values.put(fieldName, value);

					// Excluded columns are still inserted; they are only left out of the UPDATE
					// assignments.
					if (annotation.excludeFromUpdate()) {
						excludeFromUpdateColumns.add(fieldName);
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}

		StringBuilder query = new StringBuilder("INSERT INTO `").append(table).append("` (");

		for (String column : values.keySet()) {
			query.append('`').append(column).append("`, ");
		}

		query.delete(query.length() - 2, query.length()).append(") VALUES (");

		for (String column : values.keySet()) {
			query.append(values.get(column)).append(", ");
		}

		query.delete(query.length() - 2, query.length()).append(") ON DUPLICATE KEY UPDATE ");

		// Example: columns id = 1 (excluded) and name = 'x' give INSERT INTO `t` (`id`, `name`)
		// VALUES (1, 'x') ON DUPLICATE KEY UPDATE `name` = 'x';
		values.keySet().stream().filter(column -> !excludeFromUpdateColumns.contains(column))
				.forEach(column -> {
					query.append('`').append(column).append("` = ").append(values.get(column)).append(", ");
				});

		// With every column excluded from update, the first one is set to itself, so an existing row is kept.
		if (!values.isEmpty() && excludeFromUpdateColumns.containsAll(values.keySet())) {
			String first = values.keySet().iterator().next();
			query.append('`').append(first).append("` = `").append(first).append("`, ");
		}

		// Removes the trailing ", " and ends the statement.
		query.delete(query.length() - 2, query.length()).append(';');

		return query.toString();
	}

	@Deprecated
	public static void deserializeComplexFields(Object object, ResultSet set) throws SQLException {
		Class cls = object.getClass();

		for (Field field : getAllDeclaredFields(cls)) {
			DataField annotation = field.getAnnotation(DataField.class);

			if (annotation != null) {
				String fieldName = annotation.fieldName();
				if (fieldName.equals(DataField.AUTO)) fieldName = field.getName();

				Class<? extends DataStringSerializer> serializerClass = annotation.serializer();

				// getInterfaces lists only interfaces the serializer class declares itself, so a
				// serializer that gets ComplexDataDeserializer through a superclass or a
				// sub-interface is skipped.
				for (Class<?> iface : serializerClass.getInterfaces()) {
					if (iface == ComplexDataDeserializer.class) {
						try {
							// Reads the column as text by its name; JDBC getString returns null
							// for SQL NULL, and that null is passed on to stringToData.
							String s = set.getString(fieldName);
							ComplexDataDeserializer deserializer = (ComplexDataDeserializer)serializerClass.newInstance();
							Object value = deserializer.stringToData(s);

							field.setAccessible(true);
							field.set(object, value);
						} catch (ReflectiveOperationException e) {
							throw new IllegalArgumentException(e);
						}

						// Stops scanning interfaces once the matching field has been set.
						break;
					}
				}
			}
		}
	}

	@Deprecated
	public static void deserializePrimitivesAndStrings(Object object, ResultSet set) throws SQLException {
		Class cls = object.getClass();

		for (Field field : getAllDeclaredFields(cls)) {
			// Access is opened on every declared field, annotated or not.
			field.setAccessible(true);

			DataField annotation = field.getAnnotation(DataField.class);

			if (annotation != null) {
				String fieldName = annotation.fieldName();
				if (fieldName.equals(DataField.AUTO)) fieldName = field.getName();

				try {
					// Wrapper types use the primitive getters, so a SQL NULL becomes false or 0
					// rather than null. Types not listed here are left untouched for
					// deserializeComplexFields.
					if (field.getType() == boolean.class || field.getType() == Boolean.class) {
						field.set(object, set.getBoolean(fieldName));
					} else if (field.getType() == byte.class || field.getType() == Byte.class) {
						field.set(object, set.getByte(fieldName));
					} else if (field.getType() == short.class || field.getType() == Short.class) {
						field.set(object, set.getShort(fieldName));
					} else if (field.getType() == int.class || field.getType() == Integer.class) {
						field.set(object, set.getInt(fieldName));
					} else if (field.getType() == long.class || field.getType() == Long.class) {
						field.set(object, set.getLong(fieldName));
					} else if (field.getType() == float.class || field.getType() == Float.class) {
						field.set(object, set.getFloat(fieldName));
					} else if (field.getType() == double.class || field.getType() == Double.class) {
						field.set(object, set.getDouble(fieldName));
					} else if (field.getType() == char.class || field.getType() == Character.class) {
						// The column is read as an int code and cast, e.g. 65 becomes 'A'.
						field.set(object, (char)set.getInt(fieldName));
					} else if (field.getType() == String.class) {
						field.set(object, set.getString(fieldName));
					}
				} catch (IllegalAccessException e) {
					// An access failure is printed and the loop moves on to the next field; a
					// SQLException, such as one for an unknown column, propagates to the caller.
					e.printStackTrace();
				}
			}
		}
	}

	private static String escapeStringLiteral(String value) {
		if (value == null) {
			return null;
		}

		// Doubles backslashes and single quotes for use inside a single-quoted MySQL literal, e.g.
		// a\b'c becomes a\\b''c.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private static List<Field> getAllDeclaredFields(Class cls) {
		List<Field> fields = new ArrayList<>();

		Class findIn = cls;

		// Stops at Object, so fields declared by Object are never included.
		while (findIn != Object.class) {
			Collections.addAll(fields, findIn.getDeclaredFields());
			findIn = findIn.getSuperclass();
		}

		return fields;
	}

}
