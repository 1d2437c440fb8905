/*
 * Runtime field annotation that gives a column name and can mark a field as the row id.
 */
package com.elleno.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field to a table column; rowId marks the field holding the row id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String value();

	/**
	 * Defaults to false, so a field is the row id only when this is set to true.
	 */
	boolean rowId() default false;
}
