/*
 * Creates and migrates the sales SQLite database through ORMLite, keeping one shared helper that
 * `getHelper` creates on first use. On a fresh file, `onCreate` makes a table for each entity
 * class in `classes`. On an older file, `onUpgrade` runs two steps gated by version number and
 * then replays every column-adding method in a fixed order. Each of those methods wraps each
 * `ALTER TABLE` in its own catch, so a column that already exists is printed and skipped rather
 * than stopping the upgrade. `upgradeOrderIndex` is gated by a stored setting instead of the
 * schema version.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.data.ID;
import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.data.MediaDeclare;
import me.torvilix.epos.data.MediaDeclareItem;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.data.Ordervoid;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.data.Stock;
import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.data.StockQty;
import me.torvilix.epos.data.StockTake;
import me.torvilix.epos.data.TableGroup;
import me.torvilix.epos.data.TermConfig;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.SettingsUtils;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Joined with "/sdcard/" in the constructor, so the helper is given an absolute file path
	 * rather than a bare database name.
	 */
	private static final String DATABASE_NAME = "wellpos-sales.db";
	/**
	 * When the file's stored version is lower than this, the open helper calls `onUpgrade` with
	 * the stored value as `oldVersion`; raising it is how a new column step reaches existing
	 * installs.
	 */
	private static final int DATABASE_VERSION = 16;
	/**
	 * Lazily created shared instance; the context from the first `getHelper` call is the one kept,
	 * and later contexts are ignored.
	 */
	private static DatabaseHelper helper;

	public static DatabaseHelper getHelper(Context context) {
		if (helper == null)
			helper = new DatabaseHelper(context);

		return helper;
	}

	/**
	 * Public, so code can also build separate instances alongside the shared one from `getHelper`.
	 */
	public DatabaseHelper(Context context) {
		super(context, "/sdcard/" + DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Only `onCreate` reads this list, so a class added here gets its table on fresh databases
	 * only; existing files need a matching step in `onUpgrade`.
	 */
	public static Class[] classes = { Order.class, OrderFinancial.class, Orderitem.class, Ordervoid.class,
			OrderVoidLog.class, OrderPayVoidLog.class, OrderTax.class, Orderticket.class, PayInOut.class, Stock.class,
			StockTake.class, StockItem.class, StockQty.class, FunctionLog.class, MediaDeclare.class,
			MediaDeclareItem.class, CashDeclare.class, EmployeeTS.class, TableGroup.class, ID.class, JobQueue.class,
			TermConfig.class};

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			LogUtils.e(DatabaseHelper.class.getName(), "onCreate");
			for (int i = 0; i < classes.length; i++) {
				// Uses `createTable` rather than the if-not-exists variant, so a table already
				// present raises `SQLException`, which is wrapped below and fails the open.
				TableUtils.createTable(connectionSource, classes[i]);
			}

		} catch (SQLException e) {
			LogUtils.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.e("HKHKDB", "oldversion " + oldVersion + " new version " + newVersion);
			// The earliest steps run for any upgrade starting below their version, so a jump such
			// as 1 to 15 still gets them before the catch-all block below.
			if (oldVersion < 2) {
				// The DAO only serves to run raw SQL; the table that changes is the one named in
				// the statement.
				Dao dao = getDao(Order.class);
				// There is no inner try here, so if `remark` already exists the error reaches the
				// outer catch and the open fails.
				dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN remark TEXT;");
			}

			if (oldVersion < 3) {
				Dao dao = getDao(Order.class);
				try {
					// The inner try lets the upgrade go on when `splitID` already exists.
					dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN splitID LONG;");
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}

			// every column upgrade is attempted; columns that already exist just fail and are skipped
			if (oldVersion != newVersion) {
				upgradeOrderPayment();
				upgradeItems();
				upgradeVoids();
				upgradeLastUsers();
				upgradeOrderitemRemark();
				upgradeStock();
				upgradeOrderPayment2();
				upgradeAreaID();
				upgradeSystemLog();
				upgradeOrder();
				upgradeOrderSplitAmt();
				upgradeOrderAddCallNo();
			}

		} catch (Exception e) {
			Log.e("HKHK", "upgrade error " + e.toString());
			// Only errors that escape the two early version steps get here; they are rethrown so
			// the open fails instead of leaving a half-upgraded schema unreported.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Adds `checkID` and `postTotal` to `systemlog`. Each `ALTER` has its own try so one failure
	 * does not skip the other, and the outer catch covers a failing `getDao`.
	 */
	public void upgradeSystemLog() {
		try {
			Dao dao = getDao(Order.class);

			try {
				dao.executeRaw("ALTER TABLE `systemlog` ADD COLUMN checkID TEXT;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// With `DEFAULT 0`, existing rows read 0 for the new column instead of null.
				dao.executeRaw("ALTER TABLE `systemlog` ADD COLUMN postTotal DOUBLE DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds `callNo` to the three order tables `ordermain`, `ordervoid` and `ordervoidlog`.
	 * Switching DAOs does not change the target, which comes from the SQL text.
	 */
	public void upgradeOrderAddCallNo() {
		try {
			Dao dao = getDao(Order.class);

			try {
				dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN callNo STRING;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			dao = getDao(Ordervoid.class);
			try {
				dao.executeRaw("ALTER TABLE `ordervoid` ADD COLUMN callNo STRING;");
			} catch (Exception e) {
				e.printStackTrace();
			}

			dao = getDao(OrderVoidLog.class);
			try {
				dao.executeRaw("ALTER TABLE `ordervoidlog` ADD COLUMN callNo STRING;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates two indexes once, controlled by the `UPDATEIDX` setting. The flag is set before the
	 * indexes are built, so a failure here is not retried on later calls. `IF NOT EXISTS` makes a
	 * repeat run harmless.
	 */
	public void upgradeOrderIndex() {
		try {
			boolean created = (boolean) SettingsUtils.getValue("UPDATEIDX", false);
			Log.e("OIDX", "key updated? " + created);
			if (!created) {
				SettingsUtils.setValue("UPDATEIDX", true);
				Dao dao = getDao(Order.class);
				// Indexes on `orderid` let lookups of an order's items and payments avoid scanning
				// the whole of `orderitem` and `orderpay`.
				dao.executeRaw("CREATE INDEX IF NOT EXISTS ORDER_ID ON " + "orderitem" + "(" + "orderid" + ")");
				dao.executeRaw("CREATE INDEX IF NOT EXISTS ORDERPAY_ORDER_ID ON " + "orderpay" + "(" + "orderid" + ")");
				
				Log.e("OIDX", "create index done ");
			}
		} catch (Exception e) {
			Log.e("OIDX", "create index failed " + e.getMessage());
		}
	}

	/**
	 * Adds `response` and `splitinput` to each of the three order tables. Six separate tries mean
	 * each column is attempted even when earlier ones already exist.
	 */
	public void upgradeOrder() {
		try {
			Dao dao = getDao(Order.class);

			try {
				dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN response STRING;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN splitinput LONG DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}

			dao = getDao(Ordervoid.class);
			try {
				dao.executeRaw("ALTER TABLE `ordervoid` ADD COLUMN response STRING;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dao.executeRaw("ALTER TABLE `ordervoid` ADD COLUMN splitinput LONG DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			dao = getDao(OrderVoidLog.class);
			try {
				dao.executeRaw("ALTER TABLE `ordervoidlog` ADD COLUMN response STRING;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dao.executeRaw("ALTER TABLE `ordervoidlog` ADD COLUMN splitinput LONG DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All three statements run through the `Order` DAO, yet they alter three different tables,
	 * because raw SQL picks its own target.
	 */
	public void upgradeOrderSplitAmt() {
		try {
			Dao dao = getDao(Order.class);

			try {
				dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN splitamt DOUBLE DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dao.executeRaw("ALTER TABLE `ordervoid` ADD COLUMN splitamt DOUBLE DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dao.executeRaw("ALTER TABLE `ordervoidlog` ADD COLUMN splitamt DOUBLE DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds `areaID` and `printCount` to `ordermain`, both defaulting to 0 for existing rows.
	 */
	public void upgradeAreaID() {
		try {
			Dao dao = getDao(Order.class);

			try {
				dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN areaID LONG DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN printCount INTEGER DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void upgradeLastUsers() {
		try {
			// The `OrderVoidLog` DAO is only a raw-SQL runner here; both columns go to
			// `ordermain`.
			Dao dao = getDao(OrderVoidLog.class);
			try {
				dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN lastByStaffName STRING;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dao.executeRaw("ALTER TABLE `ordermain` ADD COLUMN lastByStaffID LONG;");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method catches only `SQLException`. A runtime exception from `getDao` would reach
	 * `onUpgrade`'s catch and fail the open.
	 */
	public void upgradeStock() {
		try {
			Dao dao = getDao(Stock.class);
			try {
				dao.executeRaw("ALTER TABLE stock ADD COLUMN approvedByID LONG;");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				dao.executeRaw("ALTER TABLE stock ADD COLUMN approvedByName STRING;");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the employee id and name columns to `ordervoidlog` only; the other order tables get
	 * theirs in `upgradeItems`.
	 */
	public void upgradeVoids() {
		try {
			Dao dao = getDao(OrderVoidLog.class);

			try {
				dao.executeRaw("ALTER TABLE ordervoidlog ADD COLUMN employee_id LONG;");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				dao.executeRaw("ALTER TABLE ordervoidlog ADD COLUMN employee_name STRING;");
			} catch (SQLException e) {
				e.printStackTrace();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void upgradeOrderitemRemark() {
		try {
			Dao dao = getDao(Orderitem.class);

			// The loop runs over a one-element list, so adding a table name here applies the same
			// `remark` column to it.
			String[] tables = { "orderitem" };
			for (int i = 0; i < tables.length; i++) {
				String _query = "ALTER TABLE " + tables[i] + " ADD COLUMN remark STRING;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds `response` and `vendor` to `orderpay`, with a separate try for each so both are
	 * attempted.
	 */
	public void upgradeOrderPayment2() {
		try {
			Dao dao = getDao(Order.class);

			String[] tables = { "orderpay" };
			for (int i = 0; i < tables.length; i++) {
				String _query = "ALTER TABLE " + tables[i] + " ADD COLUMN response TEXT;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
				_query = "ALTER TABLE " + tables[i] + " ADD COLUMN vendor TEXT;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void upgradeOrderPayment() {
		try {
			Dao dao = getDao(Order.class);

			String[] tables = { "orderpay" };
			for (int i = 0; i < tables.length; i++) {
				// With `DEFAULT 0`, existing payment rows get `type` 0.
				String _query = "ALTER TABLE " + tables[i] + " ADD COLUMN type LONG DEFAULT 0;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries six employee and void columns on each of four tables, plus four more on `orderitem`
	 * only. That is 4 × 6 + 4 = 28 `ALTER` attempts, each failing on its own when the column
	 * exists.
	 */
	public void upgradeItems() {
		try {
			Dao dao = getDao(Order.class);

			String[] tables = { "orderpay", "orderitem", "ordertax", "orderticket" };
			for (int i = 0; i < tables.length; i++) {
				String _query = "ALTER TABLE " + tables[i] + " ADD COLUMN employee_id LONG;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
				_query = "ALTER TABLE " + tables[i] + " ADD COLUMN employee_name STRING;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
				_query = "ALTER TABLE " + tables[i] + " ADD COLUMN void_by_id" + " LONG;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
				_query = "ALTER TABLE " + tables[i] + " ADD COLUMN void_action_id" + " LONG;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
				_query = "ALTER TABLE " + tables[i] + " ADD COLUMN void_by_name" + " STRING;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
				_query = "ALTER TABLE " + tables[i] + " ADD COLUMN void_time" + " STRING;";
				try {
					dao.executeRaw(_query);
				} catch (SQLException e) {
					e.printStackTrace();

				}
				// Only `orderitem` gets the modifier and table columns; the other three tables
				// stop after the six shared ones.
				if ("orderitem".equalsIgnoreCase(tables[i])) {
					_query = "ALTER TABLE " + tables[i] + " ADD COLUMN mod_id" + " STRING;";
					try {
						dao.executeRaw(_query);
					} catch (SQLException e) {
						e.printStackTrace();

					}

					_query = "ALTER TABLE " + tables[i] + " ADD COLUMN mod_item_id" + " STRING;";
					try {
						dao.executeRaw(_query);
					} catch (SQLException e) {
						e.printStackTrace();

					}

					_query = "ALTER TABLE " + tables[i] + " ADD COLUMN tableID" + " STRING;";
					try {
						dao.executeRaw(_query);
					} catch (SQLException e) {
						e.printStackTrace();

					}
					_query = "ALTER TABLE " + tables[i] + " ADD COLUMN tableGroupID" + " STRING;";
					try {
						dao.executeRaw(_query);
					} catch (SQLException e) {
						e.printStackTrace();

					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Only delegates to the superclass. The static `helper` stays set, so later `getHelper` calls
	 * return this same instance.
	 */
	@Override
	public void close() {
		super.close();
	}

}
