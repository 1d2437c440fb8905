/*
 * Callback contract for the database lifecycle: on create or upgrade, onUpgradeBefore runs, then
 * the scripts, then onUpgradeAfter; onOpen runs when the database is opened.
 */
package com.elleno.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Hooks of SQLiteHelper around creating, upgrading and opening the database.
 */
public interface SQLiteEvent {
	/**
	 * Runs before the DDL scripts; returns the version to start from (scripts after it run).
	 */
	int onUpgradeBefore(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Runs after the DDL scripts; success tells whether every statement ran.
	 */
	void onUpgradeAfter(SQLiteDatabase db, int oldVersion, int newVersion, boolean success);

	void onOpen(SQLiteDatabase db, int version);
}
