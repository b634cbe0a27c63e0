/*
 * Marks a field as a table column and sets its SQL type, its column name, its string serializer
 * and whether it is written on insert or update.
 */
package ixririo.commons.sql.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ixririo.commons.sql.serializers.DataStringSerializer;
import ixririo.commons.sql.serializers.ToStringSerializer;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataField {

	/**
	 * Marker for an unset value; a fieldName equal to it falls back to the Java field name.
	 */
	String AUTO = "(auto)";

	String sqlType() default AUTO;

	String fieldName() default AUTO;

	Class<? extends DataStringSerializer> serializer() default ToStringSerializer.class;

	boolean excludeFromUpdate() default false;

	/**
	 * readOnly fields are skipped when the insert query is built, but are still read back.
	 */
	boolean readOnly() default false;

}
