/*
 * Keeps an in-memory cache of the point-of-sale catalogue and staff records loaded through the
 * ORMLite DAO, and answers lookups from it. init reloads the tables into static maps in dependency
 * order: job codes, employees, taxes and departments, then PLUs, modifiers, media, discounts,
 * printers, major groups and functions. It also publishes special taxes, discounts and the VAT
 * rate on ePOSApplication, and keeps inited false while loading. Screens, and login codes missing
 * from the cache, are fetched from the database on demand. A DataSource must be constructed before
 * init, because init reads preferences through the static context the constructor sets; reset
 * rebuilds the menu, reloads and drops the screen caches.
 */
package me.torvilix.epos.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.BarcodeMap;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.SettingsUtils;

/**
 * All state is static, so every instance shares one cache, and constructing one only sets the
 * context.
 */
public class DataSource{
	
	private static Context context;
	/**
	 * Keyed by PLU id, and holds only PLUs that had a description at load time, apart from those
	 * added later through putPLU or putItem.
	 */
	private static HashMap<Long, PLU> items = new HashMap<Long, PLU>(100);
	/**
	 * Keyed by each single barcode, so a PLU whose barCode lists several codes separated by ':'
	 * appears once per code.
	 */
	private static HashMap<String, PLU> barcodes = new HashMap<String, PLU>(); 
	private static HashMap<Long, Function> allFunctions = new HashMap<Long, Function>();
	/**
	 * Keyed by the upper-cased description; when two PLUs share a description, the one loaded
	 * later replaces the earlier.
	 */
	private static HashMap<String, PLU> itemNames = new HashMap<String, PLU>(); 
	private static HashMap<Long, JobCode> jobCodes = new HashMap<Long, JobCode>(); 
	/**
	 * Keys are the login code turned into a string, so getUserByLoginCode must be passed the same
	 * text form.
	 */
	private static HashMap<String, Employee> logincodes = new HashMap<String, Employee>(); 
	private static HashMap<String, Employee> cardNumbers = new HashMap<String, Employee>();
    private static HashMap<Long, Employee> employees = new HashMap<Long, Employee>();
	private static HashMap<Long, List<PLURequired>> mods = new HashMap<Long, List<PLURequired>>(100);
	private static HashMap<Long, Department> departs = new HashMap<Long, Department>(150);
	private static HashMap<Long, List<Tax>> departTaxes = new HashMap<Long, List<Tax>>(150);
	private static HashMap<Long, Media> medias = new HashMap<Long, Media>(50);
	private static HashMap<Long, Tax> taxes = new HashMap<Long, Tax>(50);
	private static HashMap<Long, Discount> discs = new HashMap<Long, Discount>(50);
	/**
	 * Per-PLU modifier lists keyed by the modifier's recordID, for modifiers that are not menu
	 * items.
	 */
	private static HashMap<Long, List<Modifier>> modsMap = new HashMap<Long, List<Modifier>>(50);
	/**
	 * Menu-item modifiers keyed by recordID, kept only when their ItemDepartmentLink names a
	 * loaded PLU.
	 */
	private static HashMap<Long, List<Modifier>> modsItemMap = new HashMap<Long, List<Modifier>>(50);
	/**
	 * Keyed by ItemDepartmentLink; each entry holds a single modifier, the last one loaded for
	 * that key.
	 */
	private static HashMap<Long, List<Modifier>> modsDeptMap = new HashMap<Long, List<Modifier>>(50);
	/**
	 * Keyed by groupIndex rather than by record id, which is what getMajorGroup expects.
	 */
	private static HashMap<Long, MajorGroup> mjs = new HashMap<Long, MajorGroup>(50);
	
	public static String PACKAGE = "me.torvilix.epos";
	public static String DB_Data_LOCAL = "/data/data/"+PACKAGE+"/databases"; 
	
	public static Tax GST = null;
	public static Tax QST = null;
	public static Tax kid = null;
	
	public static String GROUP1_NAME = "";
	public static String GROUP2_NAME = "";
	public static String GROUP3_NAME = "";
	
	public static List<Section> sections = new ArrayList<Section>(3);
	public static Section lastSection = null; 
	
	/**
	 * An absent key gives a new empty list, so callers need no null check; a present key returns
	 * the cached list itself, so changes to it change the cache.
	 */
	public static List<Modifier> getMods4Dept(Long deptKey){
		List<Modifier> list = modsDeptMap.get(deptKey);
		if(list == null)
			return new ArrayList<Modifier>();
		return list;
	}
	
	public static List<Modifier> getMods4PLU(Long pluKey){
		List<Modifier> list = modsMap.get(pluKey);
		if(list == null)
			return new ArrayList<Modifier>();
		return list;
	}

	public static List<Modifier> getMods4PLUItem(Long pluKey){
		List<Modifier> list = modsItemMap.get(pluKey);
		if(list == null)
			return new ArrayList<Modifier>();
		return list;
	}
	
	/**
	 * Returns the live map, not a copy, and init clears and refills this same object.
	 */
	public static HashMap<Long, Media> getAllMedias(){
		return medias;
	}

	public static Collection<MajorGroup> getAllMJG(){
		return mjs.values();
	}

	public static Collection<Department> getAllDept(){
		return departs.values();
	}
	
	public static HashMap<Long, Tax> getAllTaxes(){
		return taxes;
	}

	public static int lastCatPageID = 0;
	public static long lastItemPageID = 0;
	/**
	 * Filled by init from the SIZEDMODDEPARTMENTID preference and read by isSizeMod.
	 */
	public static String[] sizedDeptIDs = new String[0];
	
	/**
	 * Scans every cached PLU and collects the ids whose department field is == the argument; the
	 * order follows the HashMap, not the ids.
	 */
	public static List<Long> getPLUs(Long department) {
		List<Long> list = new ArrayList<Long>();
        Object [] ps = items.values().toArray();
        for(int i=0; i< ps.length; i++){
        	PLU p = (PLU)ps[i];
        	if(p.department == department){
        		list.add(p.id);
        	}
        }
		return list;
	}
	
	public static List<PLU> getPLUItems(Long department) {
		List<PLU> list = new ArrayList<PLU>();
        Object [] ps = items.values().toArray();
        for(int i=0; i< ps.length; i++){
        	PLU p = (PLU)ps[i];
        	if(p.department == department){
        		list.add(p);
        	}
        }
		return list;
	}
	
	/**
	 * Case-insensitive substring search on description, id digits or barcode; for example "12"
	 * matches a PLU with id 1203 as well as one described "12oz Cup".
	 */
	public static List<PLU> getItemName(String itemName) {
		List<PLU> list = new ArrayList<PLU>();
        Object [] ps = items.values().toArray();
        for(int i=0; i< ps.length; i++){
        	PLU p = (PLU)ps[i];
        	if(p.itemDesc.toUpperCase().contains(itemName.toUpperCase()) ||
        			("" + p.id).toUpperCase().contains(itemName.toUpperCase()) ||
        			(p.barCode != null && p.barCode.toUpperCase().contains(itemName.toUpperCase()))){
        		list.add(p);
        	}
        }
		return list;
	}
	
	
	/**
	 * An empty keyword returns every PLU with KVSColor 1.
	 */
	public static List<PLU> getStockList(String keyword) {
		List<PLU> list = new ArrayList<PLU>();
        Object [] ps = items.values().toArray();
        for(int i=0; i< ps.length; i++){
        	PLU p = (PLU)ps[i];
        	if(keyword.length() == 0){
	        	if(p.KVSColor == 1){
	        		list.add(p);
	        	}
        	}else{
	        	// By Java precedence the KVSColor test binds only to the description clause, so a
	        	// PLU is also kept when its id contains the keyword or its barcode equals the
	        	// keyword ignoring case, whatever its KVSColor.
	        	if(p.KVSColor == 1 && p.itemDesc != null && p.itemDesc.toUpperCase().contains(keyword.toUpperCase()) ||
	        			("" + p.id).toUpperCase().contains(keyword.toUpperCase()) ||
	        			(p.barCode != null && p.barCode.equalsIgnoreCase(keyword))){
	        		list.add(p);
	        	}
        	}
        }
		return list;
	}
	
	/**
	 * Sets the shared static context that init later uses to open the default SharedPreferences.
	 */
	public DataSource(Context context){
		this.context = context;
	}

	public static void init(){
		try {
			// inited stays false for the whole load, and the finally block sets it back to true
			// even if loading fails.
			inited = false;
            try {
                // Job codes are loaded first because each employee below resolves its jobCode
                // through getJobCode.
                List<JobCode> jobCodeList = DAO.getInstance().getDao(JobCode.class)
                        .queryForAll();
                jobCodes.clear();
                if (jobCodeList != null) {
                    for (int i = 0; i < jobCodeList.size(); i++) {
                        JobCode l = jobCodeList.get(i);
                        jobCodes.put(l.recordID, l);
                    }
                }

                List<Employee> employeeList = DAO.getInstance()
                        .getDao(Employee.class).queryForAll();
                logincodes.clear();
                cardNumbers.clear();
                employees.clear();

                if (employeeList != null) {
                    for (int i = 0; i < employeeList.size(); i++) {
                        Employee l = employeeList.get(i);
                        try {
                            // The EmployeeJobCode row is read by the employee's recordID; if it is
                            // missing or the lookup throws, the error is printed and the employee
                            // is still registered with jobCode left as loaded.
                            EmployeeJobCode employeeJobCode = (EmployeeJobCode) DAO
                                    .getInstance()
                                    .getDao(EmployeeJobCode.class)
                                    .queryForId(l.recordID);
                            l.jobCode = getJobCode(new Long(employeeJobCode.JobCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A null CardNumber goes in as HashMap's single null key, so only the last
                        // such employee is kept there.
                        logincodes.put("" + l.LoginCode, l);
                        cardNumbers.put(l.CardNumber, l);
                        employees.put(l.recordID, l);
                    }
                }

                // Taxes must be loaded before departments, because checkTax reads them from the
                // taxes map.
                List<Tax> taxList = DAO.getInstance().getDao(Tax.class)
                        .queryForAll();
                taxes.clear();
                if (taxList != null) {
                    for (int i = 0; i < taxList.size(); i++) {
                        Tax t = taxList.get(i);
                        taxes.put(t.recordID, t);
                        // Every matching tax overwrites QST or GST, so the last match in query
                        // order wins; a GST is chosen by a TaxIdent starting with G or a Name
                        // containing "GST".
                        if (t.TaxIdent != null && t.TaxIdent.startsWith("Q")) {
                            QST = t;
                        }
                        if (t.TaxIdent != null
                                && (t.TaxIdent.startsWith("G") || t.Name
                                .contains("GST"))) {
                            GST = t;
                        }
                    }
                }

                List<Department> departmentList = DAO.getInstance().getDao(Department.class)
                        .queryForAll();
                departs.clear();
                if (departmentList != null) {
                    for (int i = 0; i < departmentList.size(); i++) {
                        Department l = departmentList.get(i);
                        // The tax list is fixed when the department is loaded; getDepartmentTaxes
                        // returns this same list later.
                        List<Tax> lT = checkTax(l);
                        departTaxes.put(l.id, lT);
                        departs.put(l.id, l);

                    }
                }
            } catch (Exception e) {
                // a failure here silently leaves the remaining staff and tax tables unloaded
            }
            try {
                // Clears the DAO's object cache so queryForAll reads fresh rows instead of objects
                // cached from an earlier load.
                DAO.getInstance().getDao(PLU.class).clearObjectCache();

                List<PLU> list = DAO.getInstance().getDao(PLU.class)
                        .queryForAll();
                itemNames.clear();
                items.clear();
                barcodes.clear();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        PLU p = list.get(i);

                        // A null activeSize1 becomes false, so later code can read it as a plain
                        // boolean.
                        if (p != null && p.activeSize1 == null) {
                            p.activeSize1 = false;
                        }

                        try {
                            // Copies the major group from the already-loaded department; a PLU
                            // whose department is missing throws here, the error is ignored, and
                            // majorGroup keeps its loaded value.
                            p.majorGroup = getDepartment(p.department).majorGroup;
                        } catch (Exception e) {

                        }

                        // A PLU without a description is left out of items and itemNames and only
                        // logged, yet its barcodes are still registered below.
                        if (p.itemDesc != null) {
                            itemNames.put(p.itemDesc.toUpperCase(),
                                    p);
                            items.put(p.id, p);
                        } else {
                            LogUtils.e("DEAD", "Dead plu" + p.id);
                        }

                        try {
                            if (p.barCode != null && p.barCode.length() > 0) {
                                // For example, barCode "123:456" registers both "123" and "456"
                                // for this PLU; with FORCE_BARCODE_LOWERCASE each key is
                                // lower-cased, and getItem(String) does not lower-case its
                                // argument.
                                if (p.barCode.contains(":")) {
                                    String[] barCodes = p.barCode.split(":");
                                    for (int j = 0; j < barCodes.length; j++) {
                                        String b = barCodes[j];
                                        if (ePOSApplication.FORCE_BARCODE_LOWERCASE) {
                                            b = b.toLowerCase();
                                        }
                                        barcodes.put(b, p);
                                    }
                                } else {
                                    String b = p.barCode;
                                    if (b != null) {
                                        if (ePOSApplication.FORCE_BARCODE_LOWERCASE) {
                                            b = b.toLowerCase();
                                        }
                                        Log.e("HKHKBAR", "putting " + b + " plu " + p.itemDesc + " " + p.barCode);
                                        barcodes.put(b, p);
                                    }

                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // mods
                List<Modifier> listModifier = DAO.getInstance()
                        .getDao(Modifier.class).queryForAll();
                modsMap.clear();
                modsDeptMap.clear();
                modsItemMap.clear();
                if (listModifier != null) {
                    for (int i = 0; i < listModifier.size(); i++) {
                        Modifier m = listModifier.get(i);
                        // A null MenuItem counts as not a menu item, so such a modifier goes into
                        // modsDeptMap as a fresh one-item list, replacing any earlier modifier
                        // with the same ItemDepartmentLink.
                        if (m.MenuItem == null || !m.MenuItem) {
                            List<Modifier> list2 = new ArrayList<Modifier>();
                            list2.add(m);
                            modsDeptMap.put(new Long(m.ItemDepartmentLink),
                                    list2);
                        }
                        // This needs a loaded PLU whose id equals the modifier's recordID. If
                        // there is none, the modifier is skipped here.
                        if (getItem(m.recordID) != null && getItem(m.recordID).promoType == 0)
                            if (m.MenuItem != null && m.MenuItem) {
                                // A menu-item modifier is kept only when the PLU named by
                                // ItemDepartmentLink is loaded; modifiers sharing a recordID are
                                // appended to the same list.
                                if (getItem(new Long(m.ItemDepartmentLink)) != null) {
                                    if (modsItemMap.containsKey(m.recordID)) {
                                        modsItemMap.get(m.recordID).add(m);
                                    } else {
                                        List<Modifier> list2 = new ArrayList<Modifier>();
                                        list2.add(m);
                                        modsItemMap.put(m.recordID, list2);
                                    }
                                }
                            } else {
                                // This else belongs to the MenuItem test, so non-menu-item
                                // modifiers of promoType 0 PLUs collect here by recordID.
                                if (modsMap.containsKey(m.recordID)) {
                                    modsMap.get(m.recordID).add(m);
                                } else {
                                    List<Modifier> list2 = new ArrayList<Modifier>();
                                    list2.add(m);
                                    modsMap.put(m.recordID, list2);

                                }
                            }
                    }
                }

                // medias
                List<Media> listMedias = DAO.getInstance()
                        .getDao(Media.class).queryForAll();
                medias.clear();
                if (listMedias != null) {
                    for (int i = 0; i < listMedias.size(); i++) {
                        Media m = listMedias.get(i);
                        medias.put(m.recordID, m);
                    }
                }

                // discounts
                List<Discount> listDiscs = DAO.getInstance()
                        .getDao(Discount.class).queryForAll();
                discs.clear();
                // Reset before the loop, so only the first service-charge discount in sorted order
                // is published, while ROUNDING, GST and CARD_TIPS take the last match.
                ePOSApplication.SERVICE_CHARGE = null;
                // Sorting uses Discount's natural ordering, which decides which discount wins each
                // special role below.
                Collections.sort(listDiscs);
                if (listDiscs != null) {
                    for (int i = 0; i < listDiscs.size(); i++) {
                        discs.put(listDiscs.get(i).recordID,
                                listDiscs.get(i));

                        // Each name test has its own try, so a discount with a null Name skips
                        // only the failing tests and the service-charge test still runs.
                        try {
                            if (listDiscs.get(i).Name.startsWith("ROUNDING")) {
                                ePOSApplication.ROUNDING = listDiscs
                                        .get(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (listDiscs.get(i).Name.startsWith("GST")) {
                                ePOSApplication.GST = listDiscs
                                        .get(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (listDiscs.get(i).Name.toUpperCase()
                                    .contains("CARD TIP")) {
                                ePOSApplication.CARD_TIPS = listDiscs
                                        .get(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (listDiscs.get(i).ServiceCharge != null
                                    && listDiscs.get(i).ServiceCharge) {
                                if (ePOSApplication.SERVICE_CHARGE == null) {
                                    ePOSApplication.SERVICE_CHARGE = listDiscs
                                            .get(i);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // printers
                List<SystemPrinter> listPrinters = DAO.getInstance()
                        .getDao(SystemPrinter.class).queryForAll();
                printers.clear();
                if (listPrinters != null) {
                    for (int i = 0; i < listPrinters.size(); i++) {
                        SystemPrinter m = (SystemPrinter) listPrinters
                                .get(i);
                        // Keyed by printer id; getReciept reads the entry with id 1.
                        printers.put(new Long(m.id), m);
                    }
                }

                // Major Group
                List<MajorGroup> listMGs = DAO.getInstance()
                        .getDao(MajorGroup.class).queryForAll();
                mjs.clear();
                if (listMGs != null) {
                    for (int i = 0; i < listMGs.size(); i++) {
                        MajorGroup m = listMGs.get(i);
                        mjs.put(m.groupIndex, m);
                    }
                }

                List<Function> listFunctions = DAO.getInstance()
                        .getDao(Function.class).queryForAll();
                allFunctions.clear();
                if (listFunctions != null) {
                    for (int i = 0; i < listFunctions.size(); i++) {
                        Function m = listFunctions.get(i);

                        allFunctions.put(m.recordID, m);
                    }
                }

                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // The default "0,0" splits to {"0","0"}, so without the setting only a department
                // with id 0 is treated as sized; a value like "12,30" marks departments 12 and 30.
                String deptSZ = pref.getString("SIZEDMODDEPARTMENTID", "0,0");

                sizedDeptIDs = deptSZ.split(",");

                double vat = 0;
                try {
                    // VAT comes from the tax with id 1, read straight from the DAO; if it is
                    // missing or has no Rate, ePOSApplication.vat is set to 0.
                    Tax tax = (Tax) DAO.getInstance().getDao(Tax.class).queryForId(1);
                    ePOSApplication.tax = tax;
                    vat = tax.Rate.doubleValue();
                } catch (Exception e) {
                }
                ePOSApplication.vat = vat;
            } catch (Exception e) {
                LogUtils.e("DEAD", "DATA SOURCE " + e.getMessage());
            }
		}catch(Exception e){
			LogUtils.e("DEAD", "DATA SOURCE "+e.getMessage());
		}finally{
			inited = true;
		}
	}

	public static void upgradeOrderIndex(){
        try {
            String FLAGNAME = "UPDATEIDX2";
            // The flag is set before the SQL runs, so if either statement fails, later calls do
            // not retry it; IF NOT EXISTS keeps a rerun harmless.
            boolean update = SettingsUtils.getValue(FLAGNAME, false);
            Log.e(FLAGNAME, "key updated? " + update);
            if (!update) {

                SettingsUtils.setValue(FLAGNAME, true);

                // The Order DAO is used only as a way to run raw SQL; both statements target other
                // tables.
                Dao<Order, Long> OrderDao = DAO.getInstance().getDao(Order.class);
                String t = "orderitem";
                String createIndex = "CREATE INDEX IF NOT EXISTS ORDER_ID_IDX ON "+t+"(orderid)";
                Log.e(FLAGNAME, createIndex);
                OrderDao.executeRaw(createIndex);
                t = "orderpay";
                // index names are shared across tables, so this one needs its own
                createIndex = "CREATE INDEX IF NOT EXISTS ORDERPAY_ID_IDX ON "+t+"(orderid)";
                Log.e(FLAGNAME, createIndex);
                OrderDao.executeRaw(createIndex);
                Log.e(FLAGNAME, "done ");
            }
        }catch(Exception e){
            Log.e("UPDATEIDX2", "error "+e.getMessage());
        }
    }
	
	/**
	 * The menu is rebuilt before init so the reload reads the rebuilt rows; the screen caches are
	 * then emptied so screens and their buttons are queried again, and the UI is reset last.
	 */
	public static void reset(){
		DAO.getInstance().rebuildMenu();
		init();
		screens.clear();
		screensByName.clear();
		try{
			UIManager.resetScreen();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each TaxTableN flag that is set adds the tax with record id N, in order 1 to 8; for example
	 * TaxTable1 and TaxTable3 give [tax 1, tax 3], and a flagged id missing from taxes adds null.
	 */
	public static List<Tax> checkTax(Department department) {
		List<Tax> list = new ArrayList<Tax>();
		if (department.TaxTable1) {
			list.add(getAllTaxes().get(1L));
		}
		if (department.TaxTable2) {
			list.add(getAllTaxes().get(2L));
		}
		if (department.TaxTable3) {
			list.add(getAllTaxes().get(3L));
		}
		if (department.TaxTable4) {
			list.add(getAllTaxes().get(4L));
		}
		if (department.TaxTable5) {
			list.add(getAllTaxes().get(5L));
		}
		if (department.TaxTable6) {
			list.add(getAllTaxes().get(6L));
		}
		if (department.TaxTable7) {
			list.add(getAllTaxes().get(7L));
		}
		if (department.TaxTable8) {
			list.add(getAllTaxes().get(8L));
		}
		return list;
	}
	
	public static boolean inited = false;
	/**
	 * On a cache miss the screen is queried by id and given the buttons whose recordID equals the
	 * screen's recordID, then cached; a screen not found returns null and is not cached, so the
	 * next call queries again.
	 */
	public static Screen getScreen(long id) {
		Screen s = screens.get(id);
		if (s == null) {
			try {
				s = (Screen) DAO.getInstance().getDao(Screen.class).queryForId(id);
				if (s != null) {
					s.buttons = DAO.getInstance().getDao(Button.class)
							.queryForEq("recordID", s.recordID);
					screens.put(s.recordID, s);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	public static Screen getScreenByName(String name) {
		Screen s = screensByName.get(name);
		if (s == null) {
			try {
				List<Screen> list = DAO.getInstance().getDao(Screen.class)
						.queryForEq("name", name);
				// An empty result throws here, which the catch turns into a null return.
				s = list.get(0);
				if (s != null) {
					s.buttons = DAO.getInstance().getDao(Button.class)
							.queryForEq("recordID", s.recordID);
					// Cached under the screen's own name field, which queryForEq has just matched
					// to the argument.
					screensByName.put(s.name, s);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}
	
	public static Function getFunction(Long id){
		return allFunctions.get(id);
	}

	public static JobCode getJobCode(Long id){
		return jobCodes.get(id);
	}
	
	public static Department getDepartment(Long id){
		return departs.get(id);
	}
	
	public static void putScreen(long id, Screen s){
		screens.put(id, s);
	}
	
	public static PLU getItem(Long id){
		return items.get(id);
	}

	/**
	 * Same effect as putItem: only the id map is updated, not barcodes or itemNames, so the new
	 * PLU is not found by barcode until the next init.
	 */
	public static void putPLU(PLU p){
		items.put(p.id, p);
	}

	public static void putItem(PLU p){
		items.put(p.id, p);
	}
	
	/**
	 * A barcode that is not registered returns null. When the PLU has several codes, the scanned
	 * code is recorded in BarcodeMap.pluMap under the PLU id, so the code that was actually used
	 * can be looked up later.
	 */
	public static PLU getItem(String barCode){
		PLU p = barcodes.get(barCode);
		if(p != null){
			if(p.barCode != null)
				if(p.barCode.contains(":")){
					BarcodeMap.pluMap.put(p.id,barCode);
				}
		}
		return p;
	}

	public static SystemPrinter getReciept(){
		return printers.get(new Long(1));
	}

	// the original item has the same id with its last digit replaced by 0
	public static PLU getOriginal(Long id){
		// For example 1234 becomes "123" + "0" = 1230; a one-digit id such as 7 becomes "0", so it
		// looks up id 0.
		int size = id.toString().length();
		String str = id.toString().substring(0,size-1);
		Long nl = new Long(str + "0");
		return getItem(nl);
	}

	public static Media getMedia(Long id){
		return medias.get(id);
	}

	private static HashMap<Long,SystemPrinter> printers = new HashMap<Long,SystemPrinter>(10);
	private static HashMap<String, Employee> users = new HashMap<String, Employee>(10);
	/**
	 * A code that is not cached is queried from the database; the first match is returned but is
	 * not added to the cache.
	 */
	public static Employee getUserByLoginCode(String code) {
		Employee u = logincodes.get(code);
		if(u==null){
			try{
				List<Employee> list = DAO.getInstance().getDao(Employee.class).queryForEq("LoginCode", code);
				if(list.size() > 0)
					u = list.get(0);
			}catch(Exception e){
				Log.e("EMP", e.getMessage());
			}
		}
		return u;
	}

	public static Employee getUserByID(Long id) {
		return employees.get(id);
	}


	public static Employee getUserByCardNumber(String code) {
		return cardNumbers.get(code);
	}


	public static Discount getDiscount(Long id) {
		return discs.get(id);
	}
	
	private static HashMap<Long,Screen> screens = new HashMap<Long,Screen>(10);
	private static HashMap<String,Screen> screensByName = new HashMap<String,Screen>(10);
	
	public static MajorGroup getMajorGroup(Long id) {
		return mjs.get(id);
	}

	public static boolean isSizeMod(Department department) {
		// Compares the department id as text with each configured entry; a null department never
		// matches and returns false.
		for(int i=0; i<sizedDeptIDs.length; i++){
			if(department!=null){
				String deptID = "" + department.id;
				String szd = sizedDeptIDs[i];
				if(deptID.equalsIgnoreCase(szd)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * & is replaced first so the & inside "&#37;" is not escaped again. For example, "50%&"
	 * becomes "50&#37;&amp;".
	 */
	public static String handleXML(String text){
		// Both patterns are literal characters in regex syntax, so replaceAll substitutes each
		// occurrence as plain text.
		text = text.replaceAll("&", "&amp;");
		text = text.replaceAll("%", "&#37;");
		return text;
	}

	/**
	 * Each SECS entry is read as "name,item,item…": the first token names the section, a token
	 * with '-' after its first character expands to numbered tables, and any other token is one
	 * table numbered by its position.
	 */
	private void buildSection(){
		try {
			for (int i = 0; i < ePOSApplication.SECS.length; i++) {
				String str = ePOSApplication.SECS[i];
				String[] array = str.split(",");
				Section section = null;
				for (int j = 0; j < array.length; j++) {
					if (j == 0) {
						section = new Section(array[j]);
					} else if (array[j].indexOf("-") > 0) {
						String[] allow = array[j].split("-");
						int from = Integer.parseInt(allow[0]);
						int to = Integer.parseInt(allow[1]);
						for (int k = from; k <= to; k++) {
							SectionTable st = new SectionTable("" + k, k);
							section.tables.add(st);
						}
					} else {
						String name = array[j];
						SectionTable st = new SectionTable(name, j);
						section.tables.add(st);
					}

				}
				// Sections are appended without clearing the list; an exception stops at the
				// current entry and keeps the sections already added.
				sections.add(section);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the list checkTax built at init; an unknown department id gives null, since
	 * HashMap.get returns null rather than throwing.
	 */
	public static List<Tax> getDepartmentTaxes(Long deptId) {
		List<Tax> list = new ArrayList<Tax>();
		try{
			list = departTaxes.get(deptId);
		}catch(Exception e){
			list  = new ArrayList<Tax>();
		}
		return list;
	}
}
