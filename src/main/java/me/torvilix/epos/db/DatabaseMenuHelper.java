/*
 * Creates and migrates the menu SQLite database the same way the sales helper does, through one
 * shared, lazily created instance. `onCreate` creates a table per class in `classes` only if it is
 * missing. `onUpgrade` applies version-ranged column additions to `department` and swallows every
 * error, so a failing upgrade never fails the open.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import me.torvilix.epos.data.Account;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Config;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.EmployeeJobCode;
import me.torvilix.epos.data.Function;
import me.torvilix.epos.data.JobCode;
import me.torvilix.epos.data.MajorGroup;
import me.torvilix.epos.data.MealPeriod;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Modifier;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevel;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.data.Tax;
import me.torvilix.epos.utils.LogUtils;

public class DatabaseMenuHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "wellpos-menu.db";
	private static final int DATABASE_VERSION = 3;
	/**
	 * Public, so other code can read or replace the shared instance directly.
	 */
	public static DatabaseMenuHelper helper;

	public static DatabaseMenuHelper getHelper(Context context) {
		if (helper == null)
			helper = new DatabaseMenuHelper(context);

		return helper;
	}

	public DatabaseMenuHelper(Context context) {
		super(context, "/sdcard/" + DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * Only `onCreate` reads this list; existing files get new columns only through `onUpgrade`.
	 */
	public static Class[] classes = { MajorGroup.class, Department.class, Tax.class, Discount.class, PLU.class,
			Modifier.class, SystemPrinter.class, JobCode.class, Employee.class, EmployeeJobCode.class, Media.class,
			PriceLevel.class, MealPeriod.class, Screen.class, Button.class, Function.class, Config.class,
			Account.class };

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			LogUtils.e(DatabaseMenuHelper.class.getName(), "onCreate");
			for (int i = 0; i < classes.length; i++) {
				// The if-not-exists variant means tables already present are skipped rather than
				// raising, so `onCreate` does not fail on them.
				TableUtils.createTableIfNotExists(connectionSource, classes[i]);
			}

		} catch (SQLException e) {
			LogUtils.e(DatabaseMenuHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newversion) {
		try {
			Dao dao;
			// Each step runs in turn, so a jump from 1 to 3 applies both steps.
			if (oldVersion < 2 && newversion >= 2) {
				dao = getDao(Department.class);
				// Adds `TaxTable1` to `TaxTable8`. Each is in its own silent try, so an existing
				// column is skipped without any log.
				for (int i = 1; i <= 8; i++)
					try {
						dao.executeRaw("ALTER TABLE department ADD COLUMN TaxTable" + i + " SMALLINT;");
					} catch (Exception e) {
					}
				try {
					dao.executeRaw("ALTER TABLE department ADD COLUMN RemoteCopyCount INTEGER;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 3 && newversion >= 3) {
				try {
					dao = getDao(Department.class);
					// AgeRestriction has its own try, so if it already exists the second ALTER is
					// still attempted.
					try {
						dao.executeRaw("ALTER TABLE department ADD COLUMN AgeRestriction INTEGER;");
					} catch (Exception e) {
					}
					dao.executeRaw("ALTER TABLE department ADD COLUMN SortScreenByName; SMALLINT;");
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception eg) {
					}
				}
			}
		} catch (Exception e) {
			// a failing upgrade is ignored
		}

	}

	/**
	 * Only delegates to the superclass; the static `helper` is left pointing at this instance.
	 */
	@Override
	public void close() {
		super.close();
	}

}
