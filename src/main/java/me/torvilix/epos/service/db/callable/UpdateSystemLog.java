/*
 * Gives a system log entry a new id and stores it. The result is always true.
 */
package me.torvilix.epos.service.db.callable;

import me.torvilix.epos.data.SystemLog;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;

public class UpdateSystemLog implements IDBCallable<SystemLog, Boolean> {
    private SystemLog systemlog;
    @Override
    public DBServiceType getType() {
        return DBServiceType.UPDATE_SYSTEM_LOG;
    }

    @Override
    public void setInput(SystemLog input) {
        systemlog = input;
    }

    @Override
    public Boolean call() {
        // Any id the caller set is replaced, so every call stores the entry under a new SYSLOG id.
        systemlog.id = SPIDUtils.getInstance().nextIDForTag(IDType.SYSLOG);
        // Storage failures are ignored without logging, so callers cannot find a failed write from
        // the return value.
        try{
        DAO.getInstance().getDao(SystemLog.class).createOrUpdate(systemlog);
        }catch(Exception e){

        }
        return true;
    }
}
