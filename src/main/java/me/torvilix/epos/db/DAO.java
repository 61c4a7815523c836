/*
 * Keeps one shared object that holds two ORMLite connection sources over two SQLite helpers: one
 * for orders and operations, and one for the menu and configuration. The constructor builds both,
 * creating each listed table if it is missing. getDao hands out Dao objects cached per entity
 * class and routes each class to the menu helper when DatabaseMenuHelper.classes lists it,
 * otherwise to the order helper. Both build methods clear that cache, so DAOs made after a rebuild
 * bind to the new helper.
 */
package me.torvilix.epos.db;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.HashMap;

import me.torvilix.epos.data.Account;
import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.Config;
import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.data.Function;
import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.data.ID;
import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.data.MediaDeclare;
import me.torvilix.epos.data.MediaDeclareItem;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.data.Ordervoid;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.data.Stock;
import me.torvilix.epos.data.StockItem;
import me.torvilix.epos.data.StockQty;
import me.torvilix.epos.data.StockTake;
import me.torvilix.epos.data.SystemLog;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.data.TableGroup;
import me.torvilix.epos.data.TermConfig;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.NetworkUtils;

public class DAO {
	/**
	 * Created on the first getInstance call, which also runs all the table-creation work on the
	 * calling thread.
	 */
	public static DAO instance;
	public String DB_DRIVER = "";
	public String DATABASE_URL = "";
	
	/**
	 * Dao cache keyed by entity class. It is shared by both databases and emptied by either build
	 * method.
	 */
	private HashMap<Class, Dao> daos = new HashMap<Class, Dao>(20);
	public ConnectionSource connectionSource = null;
	public ConnectionSource connectionSourceMenu = null;
	DatabaseHelper helper = null;
	DatabaseMenuHelper helperMenu = null;
	public static boolean USE_MYSQL = false;
	public DAO(){
		buildOrderConnection();
		buildMenuConnection();
	}
	
	public static DAO getInstance(){
		if(instance==null){
			instance = new DAO();
		}
		
		return instance;
	}
	
	public ConnectionSource getOrderConnectionSource(){
		return connectionSource;
	}
	
	public ConnectionSource getMenuConnectionSource(){
		return connectionSourceMenu;
	}
	
	public void rebuild(){
	}
	
	/**
	 * Any exception is swallowed, so a failure partway through leaves the later tables uncreated
	 * and no error reaches the caller.
	 */
	public void buildOrderConnection(){
		
		try{
			daos.clear();
			helper = DatabaseHelper.getHelper(ePOSApplication.context);
			connectionSource = new AndroidConnectionSource(helper);
			TableUtils.createTableIfNotExists(connectionSource, OrderTender.class);
			TableUtils.createTableIfNotExists(connectionSource, Stock.class);
			TableUtils.createTableIfNotExists(connectionSource, StockTake.class);
			TableUtils.createTableIfNotExists(connectionSource, StockItem.class);
			TableUtils.createTableIfNotExists(connectionSource, StockQty.class);
			TableUtils.createTableIfNotExists(connectionSource, Order.class);
			TableUtils.createTableIfNotExists(connectionSource, Orderitem.class);
			TableUtils.createTableIfNotExists(connectionSource, Ordervoid.class);
			TableUtils.createTableIfNotExists(connectionSource, OrderVoidLog.class);
			TableUtils.createTableIfNotExists(connectionSource, OrderPayVoidLog.class);
			TableUtils.createTableIfNotExists(connectionSource, OrderTax.class);
			TableUtils.createTableIfNotExists(connectionSource, Orderticket.class);
			TableUtils.createTableIfNotExists(connectionSource, PayInOut.class);
			TableUtils.createTableIfNotExists(connectionSource, FunctionLog.class);
			TableUtils.createTableIfNotExists(connectionSource, CashDeclare.class);
			TableUtils.createTableIfNotExists(connectionSource, MediaDeclare.class);
			TableUtils.createTableIfNotExists(connectionSource, MediaDeclareItem.class);
			TableUtils.createTableIfNotExists(connectionSource, EmployeeTS.class);
			TableUtils.createTableIfNotExists(connectionSource, SystemLog.class);
			TableUtils.createTableIfNotExists(connectionSource, ID.class);
			TableUtils.createTableIfNotExists(connectionSource, TableGroup.class);
			TableUtils.createTableIfNotExists(connectionSource, JobQueue.class);
			TableUtils.createTableIfNotExists(connectionSource, TermConfig.class);
		}catch(Exception ex){
		}
		
	}
	
	/**
	 * Closes the connection source before its helper and nulls each one, so a second call does
	 * nothing.
	 */
	public void closeMenu(){
		try{
			if(connectionSourceMenu!=null){
				connectionSourceMenu.close();
				connectionSourceMenu = null;
			}
			if(helperMenu!=null){
				helperMenu.close();
				helperMenu = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			
		}
	}
	
	
	public void buildMenuConnection(){
		
		try{
			// The cache is cleared here too, so after a menu rebuild the order-database DAOs are
			// also recreated on their next getDao.
			daos.clear();
			DatabaseMenuHelper.helper=null;
			helperMenu = DatabaseMenuHelper.getHelper(ePOSApplication.context);
			connectionSourceMenu = new AndroidConnectionSource(helperMenu);
			TableUtils.createTableIfNotExists(connectionSourceMenu, Function.class);
			TableUtils.createTableIfNotExists(connectionSourceMenu, Config.class);
			TableUtils.createTableIfNotExists(connectionSourceMenu, SystemPrinter.class);
			TableUtils.createTableIfNotExists(connectionSourceMenu, Account.class);
		}catch(Exception ex){
		}
		
	}
	

	/**
	 * A server reports the device's own address from NetworkUtils, while a client returns the
	 * configured ePOSApplication.IP.
	 */
	public String getIP(){
		if(ePOSApplication.IS_SERVER){
			return NetworkUtils.getIPAddress(true);
		}else{
			return ePOSApplication.IP;
		}
	}
	

	/**
	 * On a cache miss, asks the helper chosen by getHelper and caches the result. If the helper
	 * throws, the exception propagates and nothing is cached.
	 */
	public Dao getDao(Class c) throws Exception{
		Dao daoMain = daos.get(c);
		
		if(daoMain==null){
			daoMain = getHelper(c).getDao(c);
			daos.put(c, daoMain);
		}
		
		return daoMain;
	}
	
	public OrmLiteSqliteOpenHelper getHelper(Class c){
		// Compares class names ignoring case. Any class not found in DatabaseMenuHelper.classes
		// falls through to the order helper.
		for(int i=0;i<DatabaseMenuHelper.classes.length;i++){
			Class cs = DatabaseMenuHelper.classes[i];
			
			if(c.getName().equalsIgnoreCase(cs.getName())){
				return helperMenu;
			}
		}
		return helper;
	}

	/**
	 * Goes through buildMenuConnection, so it also replaces the menu helper and empties the shared
	 * DAO cache.
	 */
	public void rebuildMenu() {
		buildMenuConnection();
	}
}
