package ixririo.commons.sql.serializers;

/**
 * Simple serializer that uses {@link Object#toString()} for converting data to String
 */
public class ToStringSerializer implements DataStringSerializer {
    @Override
    public String dataToString(Object data) {
        if (data == null) {
            return null;
        }

        if (data instanceof Boolean) {
            // Booleans become "1" or "0" but are still quoted, since Boolean is not a Number.
            return (boolean) data ? "1" : "0";
        } else {
            return data.toString();
        }
    }

    @Override
    public boolean requiredQuotes(Object data) {
        // Null also returns true here.
        return !(data instanceof Number);
    }
}
