/*
 * Maps a class annotated with DataTable onto a SQL table by reflection. The constructor gathers
 * every DataField-annotated field of the class and its superclasses into ParsedDataField entries
 * keyed by column name. That order drives the cached CREATE TABLE text, the cached INSERT ... ON
 * DUPLICATE KEY UPDATE text, and the parameter indexes bound into it. Reading a row back takes two
 * passes. deserializePrimitivesAndStrings fills primitive, boxed and String fields straight from
 * the ResultSet. deserializeComplexFields fills non-primitive fields whose serializer class
 * directly implements ComplexDataDeserializer.
 */
package ixririo.commons.sql.parsed;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import ixririo.commons.sql.WrappedConnection;
import ixririo.commons.sql.annotations.DataField;
import ixririo.commons.sql.annotations.DataTable;
import ixririo.commons.sql.deserializers.ComplexDataDeserializer;
import ixririo.commons.sql.serializers.DataStringSerializer;

public class ParsedDataClass {
    /**
     * The class every object passed to prepareInsertOrUpdateQuery must be an instance of.
     */
    private final Class cls;
    private String tableName;
    /**
     * Insertion order fixes column and placeholder order; a second field with the same column name
     * replaces the value but keeps the first one's position.
     */
    private final Map<String, ParsedDataField> fields = new LinkedHashMap<>();
    /**
     * Both query strings are built on first use and reused afterwards.
     */
    private String createTableQuery;
    private String insertOrUpdateQuery;

    public ParsedDataClass(@NonNull Class<?> cls) {
        this.cls = cls;
        DataTable tableAnnotation = cls.getAnnotation(DataTable.class);
        if (tableAnnotation == null)
            throw new IllegalArgumentException("Class hasn't DataTable annotation");
        tableName = tableAnnotation.name();
        // Requires at least two characters, so "a" is rejected while "ab" passes.
        if (!tableName.matches("[a-zA-Z_$][a-zA-Z0-9_$]+"))
            throw new IllegalArgumentException("Invalid table name '" + tableName + "'");

        for (Field field : getAllDeclaredFields(cls)) {
            DataField annotation = field.getAnnotation(DataField.class);
            if (annotation != null) {
                // Lets later get and set calls reach private fields.
                field.setAccessible(true);
                try {
                    ParsedDataField parsed = new ParsedDataField(field, annotation);
                    fields.put(parsed.getName(), parsed);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Invalid data field " + field.getName(), e);
                }
            }
        }
        // The query builders rely on at least one column when trimming the trailing separator and
        // picking the first column.
        if (fields.size() == 0) throw new IllegalArgumentException("Data class has no fields");
    }

    public String getCreateTableIfNotExistsQuery() {
        if (createTableQuery != null) return createTableQuery;
        StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS `")
                .append(tableName).append("` (");
        for (ParsedDataField field : fields.values())
            query.append('`').append(field.getName()).append("` ")
                    .append(field.getSqlType()).append(",");
        // Drops the trailing comma; for columns id INT(32) and name TEXT the result is "CREATE
        // TABLE IF NOT EXISTS `t` (`id` INT(32),`name` TEXT);".
        query.setLength(query.length() - 1);
        query.append(");");
        return createTableQuery = query.toString();
    }

    public void executeCreateTableQuery(@NonNull WrappedConnection con) throws SQLException {
        try (PreparedStatement p = con.getConnection().prepareStatement(getCreateTableIfNotExistsQuery())) {
            p.executeUpdate();
        }
    }

    /**
     * The returned preparer reads field values from the object each time prepare is called, not
     * when this method runs.
     */
    public StatementPreparer prepareInsertOrUpdateQuery(@NonNull Object object) {
        if (!cls.isInstance(object))
            throw new IllegalArgumentException(object + " is not instance of " + cls);
        if (insertOrUpdateQuery == null) {
            StringBuilder query = new StringBuilder("INSERT INTO `").append(tableName).append("` (");
            for (String column : fields.keySet()) query.append('`').append(column).append("`, ");
            query.setLength(query.length() - 2);
            query.append(") VALUES (");
            // One placeholder per column, matching the first binding loop.
            for (int i = 0; i < fields.size(); i++) query.append("?, ");
            query.setLength(query.length() - 2);
            query.append(") ON DUPLICATE KEY UPDATE ");
            // Remembered so the code can tell whether any updatable column was appended.
            int updateStart = query.length();
            for (ParsedDataField field : fields.values()) {
                // Read-only and excluded columns are still inserted but never changed on a
                // duplicate key.
                if (!field.isReadOnly() && !field.isDontUpdate()) {
                    query.append('`').append(field.getName()).append("` = ?, ");
                }
            }
            // With no updatable column, the first column is set to itself, so an existing row is
            // kept as it is.
            if (query.length() == updateStart) {
                String first = fields.keySet().iterator().next();
                query.append('`').append(first).append("` = `").append(first).append("`, ");
            }
            // Trims the trailing ", "; with columns id (read-only) and name this gives "INSERT
            // INTO `t` (`id`, `name`) VALUES (?, ?) ON DUPLICATE KEY UPDATE `name` = ?;".
            query.setLength(query.length() - 2);
            query.append(';');
            insertOrUpdateQuery = query.toString();
        }
        // The caller owns the returned statement and must close it.
        return con -> {
            PreparedStatement s = con.getConnection().prepareStatement(insertOrUpdateQuery);
            // JDBC indexes start at 1. The second loop uses the same filter as the update clause,
            // so with two columns and only name updatable it binds 1, 2, then 3. With the
            // self-assignment fallback it binds nothing more.
            int index = 1;
            for (ParsedDataField field : fields.values())
                field.getValueSetter().set(index++, s, field.get(object));
            for (ParsedDataField field : fields.values())
                if (!field.isReadOnly() && !field.isDontUpdate())
                    field.getValueSetter().set(index++, s, field.get(object));
            return s;
        };
    }

    public void executeInsertOrUpdateQuery(@NonNull WrappedConnection con,
                                           @NonNull Object obj) throws SQLException {
        // Try-with-resources closes the statement even if the update fails.
        try (PreparedStatement p = prepareInsertOrUpdateQuery(obj).prepare(con)) {
            p.executeUpdate();
        }
    }

    public void deserializeComplexFields(@NonNull Object object, @NonNull ResultSet set) throws SQLException {
        for (ParsedDataField field : fields.values()) {
            // Boxed and String fields are not skipped here, so they are overwritten if their
            // serializer qualifies.
            if (field.getField().getType().isPrimitive()) continue;
            Class<? extends DataStringSerializer> serializerClass = field.getSerializer();
            // Only interfaces declared directly on the serializer class are checked; one inherited
            // from a superclass or a sub-interface does not match.
            for (Class<?> iface : serializerClass.getInterfaces()) {
                if (iface == ComplexDataDeserializer.class) {
                    try {
                        String s = set.getString(field.getName());
                        // A fresh serializer is created through its no-arg constructor for each
                        // field of each row.
                        ComplexDataDeserializer deserializer = (ComplexDataDeserializer)serializerClass.newInstance();
                        Object value = deserializer.stringToData(s);
                        field.set(object, value);
                        // Leaves only the interface loop; the outer loop goes on to the next
                        // field.
                        break;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
    }

    public void deserializePrimitivesAndStrings(@NonNull Object object, @NonNull ResultSet set) throws SQLException {
        for (ParsedDataField field : fields.values()) {
            // Types not listed below are left untouched for deserializeComplexFields.
            Class type = field.getField().getType();
            // For boxed fields a SQL NULL arrives as false or zero, since the ResultSet primitive
            // getters return those for NULL.
            if (type == boolean.class || type == Boolean.class) {
                field.set(object, set.getBoolean(field.getName()));
            } else if (type == byte.class || type == Byte.class) {
                field.set(object, set.getByte(field.getName()));
            } else if (type == short.class || type == Short.class) {
                field.set(object, set.getShort(field.getName()));
            } else if (type == int.class || type == Integer.class) {
                field.set(object, set.getInt(field.getName()));
            } else if (type == long.class || type == Long.class) {
                field.set(object, set.getLong(field.getName()));
            } else if (type == float.class || type == Float.class) {
                field.set(object, set.getFloat(field.getName()));
            } else if (type == double.class || type == Double.class) {
                field.set(object, set.getDouble(field.getName()));
            } else if (type == char.class || type == Character.class) {
                // Mirrors the setter, which stores a char as its int code, so 65 reads back as
                // 'A'.
                field.set(object, (char)set.getInt(field.getName()));
            } else if (type == String.class) {
                field.set(object, set.getString(field.getName()));
            }
        }
    }

    /**
     * Walks from cls up to Object, inserting each class's fields at the front, so for B extends A
     * all of A's fields come before B's.
     */
    private static List<Field> getAllDeclaredFields(Class cls) {
        List<Field> result = new ArrayList<>();
        Class current = cls;
        while (current != Object.class) {
            result.addAll(0, Arrays.asList(current.getDeclaredFields()));
            current = current.getSuperclass();
        }
        return result;
    }

    public Class getCls() {
        return cls;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Target type for the lambda returned by prepareInsertOrUpdateQuery.
     */
    public interface StatementPreparer {
        PreparedStatement prepare(WrappedConnection con) throws SQLException;
    }
}
