// Stand-in for ashokvarma's sqlite-manager SqliteDataRetriever (not served on Maven Central): what a
// database offers to the SQLite browser screen.
package com.ashokvarma.sqlitemanager;

import android.database.Cursor;

public interface SqliteDataRetriever {
	Cursor rawQuery(String sql, String[] selectionArgs);

	void freeResources();

	String getDatabaseName();
}
