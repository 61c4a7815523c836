/*
 * Keeps numeric ID counters in rows of the ID table, keyed by each IDType tag, and keeps a few
 * string and long values in the app's default shared preferences. Reads and writes retry with 100
 * ms sleeps instead of throwing. nextIDForTag combines a read, an increment and a write under the
 * instance lock. The reset methods put counters back to their starting values.
 */
package me.torvilix.epos.service.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import me.torvilix.epos.data.ID;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;

public class SPIDUtils {


    /**
     * Built eagerly when the class loads, so the preferences and the DAO are obtained from
     * ePOSApplication.context at that moment. If getting the DAO fails, dao stays null and every
     * query below fails into its retry path.
     */
    private static SPIDUtils ourInstance = new SPIDUtils();
    private SharedPreferences mSharedPreferences;
    private Dao dao = null;
    public static SPIDUtils getInstance() {
        return ourInstance;
    }

    private SPIDUtils() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
        try{
            dao = DAO.getInstance().getDao(ID.class);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries up to 10 times, sleeping 100 ms after each of the first nine failures. A missing row
     * also counts as a failure, because id.idValue then throws. After the tenth failure it returns
     * the current time in milliseconds instead of a stored value.
     */
    public Long getIDForTag(String idType) {
        int i = 0 ;
        while(true){
            try{
                ID id = (ID)dao.queryForId(idType);
                return id.idValue;
            }catch (Exception e) {
                if(++i >= 10)
                    return System.currentTimeMillis();
                try {
                    Thread.sleep(100);
                }catch(Exception ie) {

                }
            }
        }
    }

    private String getExceptionMsg(Exception e){
        StackTraceElement[] elements = e.getStackTrace();
        String msg="";
        for (StackTraceElement ste:elements) {
            msg +=  "Exception thrown from " + ste.getMethodName() + " in class " + ste.getClassName() + " [on line number " + ste.getLineNumber() + " of file " + ste.getFileName() + "]";
        }
        return msg;
    }

    public void setIDForTag(String idType, Long value) {
        setIDForTag(idType, value, false);
    }

    /**
     * Updates an existing row, and creates a missing row only when createNew is true; otherwise
     * nothing is written and the method still returns. Errors are retried up to 20 times with 100
     * ms sleeps, then dropped silently.
     */
    public void setIDForTag(String idType, Long value, boolean createNew) {
        int i=0;
        while(true) {
            try {
                ID id = (ID) dao.queryForId(idType);
                if (id != null) {
                    id.idValue = value;
                    dao.update(id);
                } else if (createNew) {
                    id = new ID();
                    id.idType = idType;
                    id.idValue = value;
                    dao.createOrUpdate(id);
                }
                break;
            }catch (Exception e) {
                if(++i >= 20)
                    break;
                try {
                    Thread.sleep(100);
                }catch(Exception ie){

                }
            }
        }

    }

    /**
     * Order, stock, stocktake, media-declare, timesheet and request counters go back to BASE_ID.
     * Call number, syslog and Z counters go to 0, and are only updated if their rows already
     * exist.
     */
    public void resetAllID() {
        this.resetID(IDType.ORDER);
        this.resetID(IDType.ORDER_ITEM);
        this.resetID(IDType.ORDER_PAY);
        this.resetID(IDType.ORDER_VOID);
        this.resetID(IDType.ORDER_TAX);
        this.resetID(IDType.ORDER_TICKET);
        this.resetID(IDType.PRINTING);
        this.resetID(IDType.STOCK);
        this.resetID(IDType.STOCKTAKE);
        this.resetID(IDType.STOCKTAKE_ITEM);
        this.resetID(IDType.MEDIADECLARE);
        this.resetID(IDType.EMPLOYEE_TS);
        this.resetID(IDType.REQID);

        this.resetZType(IDType.CALLNO);
        this.resetZType(IDType.SYSLOG);
        this.resetZType(IDType.Z);
    }

    public void resetID(IDType idType) {

        // Creates the row if it is absent, then zeroes the matching preferences key; for example,
        // tag ORDER gives the key ORDER@ID.
        this.setIDForTag(idType.getTag(), ePOSApplication.BASE_ID, true);
        this.setForKey(idType.getTag() + "@ID", 0L);
    }

    public void resetZType(IDType idType) {
        this.setIDForTag(idType.getTag(), 0L);
    }

    public void setForKey(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public void setForKey(String key, Long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    public String getForKey(String key) {
        // Returns an empty string when the key was never set.
        return mSharedPreferences.getString(key, "");
    }

    /**
     * Synchronized so that two callers of this method cannot read the same value. For example, a
     * stored 41 becomes 42, which is both saved and returned. If getIDForTag fell back to the
     * clock, that time plus one is what gets stored.
     */
    public synchronized Long nextIDForTag(IDType idType) {
        Long current = getIDForTag(idType.getTag());
        Long newID = current + 1;
        setIDForTag(idType.getTag(), newID);
        return newID ;
    }
}
