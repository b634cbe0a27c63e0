/*
 * Converts a map from constants of one enum type to Long values into one space-separated string
 * for an SQL column, and parses it back into a HashMap. The form is the enum class name followed
 * by NAME=value tokens, each followed by a space; reading splits on spaces and equals signs and
 * resolves names through the class's valueOf by reflection.
 */
package ixririo.commons.sql.serializers;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import ixririo.commons.sql.deserializers.ComplexDataDeserializer;

public class EnumLongMapSerializer implements DataStringSerializer, ComplexDataDeserializer {

    @Override
    @SuppressWarnings("unchecked")
    public String dataToString(Object data) {
        if (data == null) {
            return null;
        }

        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;

            // An empty map writes an empty string and reads back as an empty map; a null map
            // writes null, yet null and empty strings both read back as an empty map.
            if (map.size() == 0) {
                return "";
            }

            StringBuilder result = new StringBuilder();

            Class<?> cls = null;

            for (Object element : map.keySet()) {
                if (element == null) {
                    throw new IllegalArgumentException("null key in " + map);
                }

                // An enum constant with its own body has an anonymous subclass, so the class
                // written and compared is the constant's declaring enum class.
                if (!(element instanceof Enum)) {
                    throw new IllegalArgumentException(element + " is not an Enum");
                }

                Object value = map.get(element);

                // A null value also fails this check, so every key must map to a non-null Long.
                if (!(value instanceof Long)) {
                    throw new IllegalArgumentException(value + " is not an Long");
                }

                // The first key fixes the enum class and writes its name once; {RED=5, BLUE=7} of
                // enum a.Color becomes "a.Color RED=5 BLUE=7 " in the map's iteration order.
                if (cls == null) {
                    cls = ((Enum) element).getDeclaringClass();

                    result.append(cls.getName()).append(' ');
                } else if (((Enum) element).getDeclaringClass() != cls) {
                    throw new IllegalArgumentException("Class does not match: " + cls + " and class of " + element);
                }

                result.append(((Enum) element).name()).append('=').append(value).append(' ');
            }

            return result.toString();
        }

        throw new IllegalArgumentException(data + " is not a Map");
    }

    @Override
    public boolean requiredQuotes(Object data) {
        return true;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object stringToData(String s) {
        Map map = new HashMap();

        if (s == null || s.isEmpty()) {
            return map;
        }

        String[] split = s.split(" ");

        if (split.length <= 1) {
            return map;
        }

        try {
            Class cls = Class.forName(split[0]);

            if (!cls.isEnum()) {
                return map;
            }

            for (int i = 1; i < split.length; i++) {
                String[] pair = split[i].split("=");

                // Tokens without exactly one equals sign are skipped silently; an unknown constant
                // name is rethrown as IllegalArgumentException and a non-numeric value throws
                // NumberFormatException from parseLong.
                if (pair.length != 2) {
                    continue;
                }

                try {
                    Object element = cls.getMethod("valueOf", String.class).invoke(null, pair[0]);

                    map.put(element, Long.parseLong(pair[1]));
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            return map;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class " + split[0] + "not found");
        }
    }

}
