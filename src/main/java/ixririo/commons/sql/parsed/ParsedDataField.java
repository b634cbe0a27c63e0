/*
 * Holds one annotated field's column mapping: column name, SQL type, serializer class, update
 * flags and the ValueSetter that binds its value as a statement parameter. The constructor derives
 * these from the field's Java type and its DataField annotation. DataField.AUTO means the name or
 * SQL type is taken from the field itself. Primitive, boxed and String types get a direct JDBC
 * setter. Every other type is turned into text by a new serializer instance and bound with
 * setString.
 */
package ixririo.commons.sql.parsed;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import lombok.NonNull;

import ixririo.commons.sql.annotations.DataField;
import ixririo.commons.sql.serializers.DataStringSerializer;

public class ParsedDataField {
    private final Field field;
    private final String name;
    private final String sqlType;
    private final Class<? extends DataStringSerializer> serializer;
    private final boolean dontUpdate;
    private final boolean readOnly;
    private final ValueSetter valueSetter;

    public ParsedDataField(@NonNull Field field, @NonNull DataField annotation) {
        this.field = field;
        this.name = Objects.equals(annotation.fieldName(), DataField.AUTO) ?
                field.getName() : annotation.fieldName();
        // Unlike table names, a single character such as "x" is accepted.
        if (!name.matches("[a-zA-Z_$][a-zA-Z0-9_$]*"))
            throw new IllegalArgumentException("Invalid column name '" + name + "'");
        this.serializer = annotation.serializer();
        if (serializer == null)
            throw new IllegalArgumentException("Serializer class is null");

        Class type = field.getType();
        // Used only for types getSetterForType does not match; each bound value gets its own
        // serializer instance, and reflection failures become unchecked exceptions.
        valueSetter = getSetterForType(type, (index, statement, value) -> {
            try {
                DataStringSerializer serializer = this.serializer.newInstance();
                String data = serializer.dataToString(value);
                statement.setString(index, data);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });

        // Only primitive types get a numeric or boolean SQL type; Integer or String falls to TEXT,
        // even though Integer is still bound with setInt.
        if (Objects.equals(annotation.sqlType(), DataField.AUTO)) {
            if (type == byte.class) sqlType = "INT(8)";
            else if (type == short.class) sqlType = "INT(16)";
            else if (type == char.class) sqlType = "INT(16)";
            else if (type == int.class) sqlType = "INT(32)";
            else if (type == long.class) sqlType = "LONG";
            else if (type == boolean.class) sqlType = "BOOLEAN";
            else if (type == float.class) sqlType = "FLOAT";
            else if (type == double.class) sqlType = "DOUBLE";
            else sqlType = "TEXT";
        } else sqlType = annotation.sqlType();
        // Both flags keep the column out of the ON DUPLICATE KEY UPDATE clause.
        dontUpdate = annotation.excludeFromUpdate();
        readOnly = annotation.readOnly();
    }

    public Object get(@NonNull Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writing null into a primitive field makes Field.set throw IllegalArgumentException.
     */
    public void set(@NonNull Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Numeric setters accept any Number and narrow it, so an Integer 300 bound for a byte column
     * is sent as 44. A null value fails on unboxing, except for String, which passes null to
     * setString.
     */
    public static ValueSetter getSetterForType(@NonNull Class type, ValueSetter def) {
        if (type == byte.class || type == Byte.class) {
            return (index, statement, value) -> statement.setByte(index, ((Number)value).byteValue());
        } else if (type == short.class || type == Short.class) {
            return (index, statement, value) -> statement.setShort(index, ((Number)value).shortValue());
        } else if (type == char.class || type == Character.class) {
            // The char is sent as its unsigned code from 0 to 65535, so 'A' becomes 65.
            return (index, statement, value) -> statement.setInt(index, (Character)value & 0xFFFF);
        } else if (type == int.class || type == Integer.class) {
            return (index, statement, value) -> statement.setInt(index, ((Number)value).intValue());
        } else if (type == long.class || type == Long.class) {
            return (index, statement, value) -> statement.setLong(index, ((Number)value).longValue());
        } else if (type == boolean.class || type == Boolean.class) {
            return (index, statement, value) -> statement.setBoolean(index, (Boolean)value);
        } else if (type == float.class || type == Float.class) {
            return (index, statement, value) -> statement.setFloat(index, ((Number)value).floatValue());
        } else if (type == double.class || type == Double.class) {
            return (index, statement, value) -> statement.setDouble(index, ((Number)value).doubleValue());
        } else if (type == String.class) {
            return (index, statement, value) -> statement.setString(index, (String)value);
        }
        // Returns def unchanged, even if it is null.
        return def;
    }

    public Field getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public String getSqlType() {
        return sqlType;
    }

    public Class<? extends DataStringSerializer> getSerializer() {
        return serializer;
    }

    public boolean isDontUpdate() {
        return dontUpdate;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public ValueSetter getValueSetter() {
        return valueSetter;
    }

    /**
     * index is the 1-based JDBC parameter position.
     */
    public interface ValueSetter {
        void set(int index, PreparedStatement statement, Object value) throws SQLException;
    }
}
