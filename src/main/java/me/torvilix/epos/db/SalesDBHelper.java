/*
 * Presents the writable SQLite database behind the Order DAO helper to the sqlitemanager library
 * under the name "Sales DB", passing raw SQL straight through. The database is opened once in the
 * constructor and kept open; freeResources does nothing.
 */
package me.torvilix.epos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ashokvarma.sqlitemanager.SqliteDataRetriever;

import me.torvilix.epos.data.Order;

public class SalesDBHelper implements SqliteDataRetriever
{
    SQLiteDatabase mSQLiteDatabase;

    public SalesDBHelper()
    {
        mSQLiteDatabase= DAO.getInstance().getHelper(Order.class).getWritableDatabase();
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return mSQLiteDatabase.rawQuery(sql,selectionArgs);
    }

    @Override
    public void freeResources()
    {
    }

    @Override
    public String getDatabaseName()
    {
        return "Sales DB";
    }
}
