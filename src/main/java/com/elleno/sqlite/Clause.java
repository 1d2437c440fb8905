/*
 * Field annotation, kept at runtime so reflection can read it.
 */
package com.elleno.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SQL text (where, order or column clause) held on a field, read by SQLiteHelper.getClause.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Clause {
	/**
	 * Has no default, so every use must supply the SQL text.
	 */
	String value();
}
