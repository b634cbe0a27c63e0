package ixririo.commons.sql.serializers;

/**
 * Serializes arbitrary Java object into String that can be inserted in SQL query
 */
public interface DataStringSerializer {
    /**
     * @param data may be null
     * @return String to insert in SQL query
     * @throws IllegalArgumentException if cannot serialize
     */
    String dataToString(Object data);

    /**
     * @param data any object
     * @return if result of {@link #dataToString(Object)} should be encased with quotes
     */
    boolean requiredQuotes(Object data);
}
