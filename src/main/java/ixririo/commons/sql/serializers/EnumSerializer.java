/*
 * Stores a single enum constant as its runtime class name, a slash and its ordinal, and restores
 * it by reading that class's values() array through reflection. null is written as "/-1", and any
 * stored string starting with a slash reads back as null.
 */
package ixririo.commons.sql.serializers;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

import ixririo.commons.sql.deserializers.ComplexDataDeserializer;

public class EnumSerializer implements DataStringSerializer, ComplexDataDeserializer {
    public static final EnumSerializer INSTANCE = new EnumSerializer();

    @Override
    public String dataToString(Object data) {
        if (data == null) {
            return "/-1";
        }

        if (data instanceof Enum) {
            return data.getClass().getName() + "/" + ((Enum) data).ordinal();
        }

        throw new IllegalArgumentException("for " + data);
    }

    @Override
    public boolean requiredQuotes(Object data) {
        return true;
    }

    @Override
    public Object stringToData(String s) {
        if (s == null) {
            return null;
        }

        if (s.startsWith("/")) {
            return null;
        }

        // For "a.Color/2" the class part is "a.Color" and s becomes "2", so the constant at index
        // 2 of a.Color.values() is returned.
        String className = s.substring(0, s.indexOf('/'));
        s = s.substring(s.indexOf('/') + 1);

        Object itemArray;

        if (className.isEmpty()) {
            return null;
        }

        try {
            Class<?> enumClass = Class.forName(className);

            itemArray = enumClass.getMethod("values").invoke(null);

            try {
                int ord = Integer.parseInt(s);

                // Constants are matched by position, so an ordinal at or past the current constant
                // count returns null instead of a constant.
                if (ord >= Array.getLength(itemArray)) {
                    return null;
                }

                return Array.get(itemArray, ord);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number stored", e);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class from database not found", e);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Reflection error", e);
        }
    }
}
