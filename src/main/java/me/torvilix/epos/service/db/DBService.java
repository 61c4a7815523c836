package me.torvilix.epos.service.db;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import me.torvilix.epos.utils.LogUtils;

/**
 * Runs the database jobs (the IDBCallable of each DBServiceType) one at a time on a single
 * thread: execute waits for the result, submit returns at once.
 */
public class DBService {
	private static final String TAG = "DBService";
	private static final String PKG = "me.torvilix.epos.service.db.callable.";
	/** the callable class of each job kind, by name (built when first asked for) */
	private static final String[] CALLABLES = { "IDNewer", "IDSetter", "OrderIDNewer", "OrderUpdater",
			"OrderUpdaterServerCheck", "OrderStatusUpdater", "OrderResponseUpdater", "OrderGuestUpdater",
			"OrderChangeTableNoUpdater", "OrderOnlyUpdater", "CloseZeroOrderUpdater", "OrderItemUpdater",
			"OrderItemTransferUpdater", "OrderTenderUpdater", "TimeSheetUpdater", "OrderGetHold", "StockQtyUpdater",
			"UpdateSystemLog", "UpdateFunctionLog" };
	private static DBService instance;
	/**
	 * A single thread runs every job, so jobs never overlap and run in the order they were queued.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final HashMap<DBServiceType, Class<?>> callables = new HashMap<DBServiceType, Class<?>>();

	public static synchronized DBService getInstance() {
		if (instance == null)
			instance = new DBService();
		return instance;
	}

	private DBService() {
		for (String name : CALLABLES) {
			try {
				Class<?> c = Class.forName(PKG + name);
				// The instance is built only to read its type. The class is kept, so every job
				// gets a fresh callable with its own input.
				IDBCallable<?, ?> callable = (IDBCallable<?, ?>) c.getDeclaredConstructor().newInstance();
				// If two classes report the same type, the later one in CALLABLES wins.
				callables.put(callable.getType(), c);
			} catch (Throwable e) {
				LogUtils.e(TAG, "no job " + name + ": " + e);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IDBCallable newCallable(DBServiceType type, Object input) throws Exception {
		Class<?> c = callables.get(type);
		if (c == null)
			throw new IllegalArgumentException("no database job for " + type);
		IDBCallable callable = (IDBCallable) c.getDeclaredConstructor().newInstance();
		callable.setInput(input);
		return callable;
	}

	/**
	 * Runs the job and waits for its result.
	 */
	@SuppressWarnings("unchecked")
	public Object execute(DBServiceType type, Object input) throws Exception {
		// Blocks until the job ends, and a job's exception comes back wrapped in an
		// ExecutionException. Called from inside a job, this would wait forever on the single
		// thread.
		return executor.submit(newCallable(type, input)).get();
	}

	/**
	 * Queues the job and returns at once.
	 */
	@SuppressWarnings("unchecked")
	public Future<?> submit(DBServiceType type, Object input) throws Exception {
		return executor.submit(newCallable(type, input));
	}
}
