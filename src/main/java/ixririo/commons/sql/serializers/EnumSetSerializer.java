/*
 * Writes a set of constants from one enum type as the class name followed by each constant name,
 * every token followed by a space, and reads that form back into a HashSet by calling the class's
 * valueOf through reflection. Sets with null elements, non-enum elements or constants of different
 * enum classes are rejected with IllegalArgumentException while writing.
 */
package ixririo.commons.sql.serializers;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import ixririo.commons.sql.deserializers.ComplexDataDeserializer;

public class EnumSetSerializer implements DataStringSerializer, ComplexDataDeserializer {

    @Override
    public String dataToString(Object data) {
        if (data == null) {
            return null;
        }

        if (data instanceof Set) {
            Set<?> set = (Set<?>) data;

            // An empty set writes an empty string; reading an empty string or null yields an empty
            // set, so a null set comes back as an empty one.
            if (set.size() == 0) {
                return "";
            }

            StringBuilder result = new StringBuilder();

            Class<?> cls = null;

            for (Object element : set) {
                if (element == null) {
                    throw new IllegalArgumentException("null element in " + set);
                }

                // An enum constant with its own body has an anonymous subclass, so the class
                // written and compared is the constant's declaring enum class.
                if (!(element instanceof Enum)) {
                    throw new IllegalArgumentException(element + " is not an Enum");
                }

                // The first element fixes the class; {RED, BLUE} of enum a.Color becomes "a.Color
                // RED BLUE ", in the set's iteration order.
                if (cls == null) {
                    cls = ((Enum) element).getDeclaringClass();

                    result.append(cls.getName()).append(' ');
                } else if (((Enum) element).getDeclaringClass() != cls) {
                    throw new IllegalArgumentException("Class does not match: " + cls + " and class of " + element);
                }

                result.append(((Enum) element).name()).append(' ');
            }

            return result.toString();
        }

        throw new IllegalArgumentException(data + " is not a set");
    }

    @Override
    public boolean requiredQuotes(Object data) {
        return true;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object stringToData(String s) {
        Set set = new HashSet();

        if (s == null || s.isEmpty()) {
            return set;
        }

        String[] split = s.split(" ");

        if (split.length <= 1) {
            return set;
        }

        try {
            Class cls = Class.forName(split[0]);

            // A stored class that exists but is not an enum gives an empty set instead of an
            // error, while an unknown constant name makes valueOf throw and is rethrown as
            // IllegalArgumentException.
            if (!cls.isEnum()) {
                return set;
            }

            for (int i = 1; i < split.length; i++) {
                try {
                    Object element = cls.getMethod("valueOf", String.class).invoke(null, split[i]);

                    set.add(element);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            return set;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class " + split[0] + "not found");
        }
    }

}
