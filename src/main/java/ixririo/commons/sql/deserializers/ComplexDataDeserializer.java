/*
 * Converts a column's stored string back into an object for a data field.
 */
package ixririo.commons.sql.deserializers;

public interface ComplexDataDeserializer {

    Object stringToData(String data);

}
