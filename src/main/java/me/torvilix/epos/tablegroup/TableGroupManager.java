package me.torvilix.epos.tablegroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.TableGroup;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.utils.LogUtils;

/**
 * Master tables: groups of tables joined under one name, kept in the TableGroup table and cached by
 * table id. A group is created from "<table ids, comma separated>@<name>".
 */
public class TableGroupManager {
	private static final String TAG = "TableGroupManager";
	private static TableGroupManager instance;
	private final HashMap<String, TableGroup> byTable = new HashMap<String, TableGroup>();

	public static synchronized TableGroupManager getInstance() {
		if (instance == null) {
			instance = new TableGroupManager();
			// Loaded here so the first getInstance already returns a filled cache.
			instance.loadTG();
		}
		return instance;
	}

	public synchronized void loadTG() {
		byTable.clear();
		try {
			List<TableGroup> all = DAO.getInstance().getDao(TableGroup.class).queryForAll();
			for (TableGroup tg : all)
				for (String t : ids(tg))
					byTable.put(t, tg);
		} catch (Exception e) {
			LogUtils.e(TAG, "load " + e);
		}
	}

	private static List<String> ids(TableGroup tg) {
		if (tg.tblIDs == null || tg.tblIDs.length() == 0)
			return new ArrayList<String>();
		// Spaces are kept, so "1, 2" gives "1" and " 2". The list is fixed-size, so callers of
		// getAllBros cannot add to it.
		return Arrays.asList(tg.tblIDs.split(","));
	}

	public synchronized TableGroup getTG(String tableID) {
		return byTable.get(tableID);
	}

	/** the group's name, "" when the table is in no group */
	public synchronized String getTGName(String tableID) {
		TableGroup tg = byTable.get(tableID);
		return tg == null || tg.name == null ? "" : tg.name;
	}

	/** the tables of the table's group, quoted for an SQL IN list; "" when in no group */
	public synchronized String getTGTblIDs(String tableID) {
		TableGroup tg = byTable.get(tableID);
		if (tg == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String t : ids(tg)) {
			if (sb.length() > 0)
				sb.append(',');
			// Single quotes are doubled, so table a'b becomes 'a''b'.
			sb.append('\'').append(t.replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	/** all tables of the table's group, empty when in no group */
	public synchronized List<String> getAllBros(String tableID) {
		TableGroup tg = byTable.get(tableID);
		return tg == null ? new ArrayList<String>() : ids(tg);
	}

	public synchronized void createTG(String data) {
		// The name follows the last '@': "1,2@Bar" gives ids "1,2" and name "Bar". With no '@',
		// the whole string is ids and the name is "".
		int at = data.lastIndexOf('@');
		TableGroup tg = new TableGroup();
		tg.tblIDs = at < 0 ? data : data.substring(0, at);
		tg.name = at < 0 ? "" : data.substring(at + 1);
		try {
			// A table that is already grouped has its whole old group deleted first, so each table
			// ends up in one group. Every resetTG reloads the cache, so later tables of that old
			// group are no longer found.
			for (String t : ids(tg))
				if (byTable.containsKey(t))
					resetTG(t);
			DAO.getInstance().getDao(TableGroup.class).create(tg);
		} catch (Exception e) {
			LogUtils.e(TAG, "create " + e);
		}
		// The cache is reloaded even when create failed, so it matches what the table holds.
		loadTG();
	}

	public synchronized void resetTG(String tableID) {
		TableGroup tg = byTable.get(tableID);
		if (tg == null)
			return;
		try {
			// The whole group is deleted, so every table in it leaves, not only tableID.
			DAO.getInstance().getDao(TableGroup.class).delete(tg);
		} catch (Exception e) {
			LogUtils.e(TAG, "reset " + e);
		}
		loadTG();
	}
}
