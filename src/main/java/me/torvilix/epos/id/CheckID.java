/*
 * Keeps each stored ID counter in an ORMLite table at least as high as the largest value from a
 * SQL query and from shared preferences. check runs the optional database query first and then the
 * preference key "<tag>@ID", and each result goes to setMaxID. setMaxID creates the counter row if
 * it is missing, or otherwise only ever raises it. Errors are dropped, and -1 stands for "no value
 * found".
 */
package me.torvilix.epos.id;

import android.content.SharedPreferences;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.io.IOException;

import me.torvilix.epos.data.ID;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.IDType;

public class CheckID {

    Dao dao;
    SharedPreferences prefs;

    public CheckID(Dao dao, SharedPreferences prefs){
        this.dao = dao;
        this.prefs = prefs;
    }

    /**
     * A null sql skips the database step, so only the preference value can raise the counter.
     */
    public void check(IDType idType, String sql){
        if (sql!=null)
            checkDBMaxID(idType, sql);
        checkPrefsID(idType);
    }

    protected void checkPrefsID(IDType idt) {
        try {
            // -1 is returned when the key is absent, and setMaxID treats that as no value.
            long id = prefs.getLong(idt.getTag() + "@ID", -1);
            setMaxID(idt, id);
        }catch(Exception ex) {

        }
    }

    protected void checkDBMaxID(IDType idt, String sql) {
        GenericRawResults<Object[]> rawResults = null;
        long id = -1;
        try {
            Object[] firstResult;
            rawResults = dao.queryRaw(sql,
                    new DataType[]{DataType.LONG});
            firstResult = rawResults.getFirstResult();
            // If the query fails or yields no usable first column, id stays -1, and setMaxID still
            // runs so that a missing row gets its default.
            id = (Long)firstResult[0];
        }catch(Exception e){

        }finally {
            if (rawResults != null) {
                try {
                    rawResults.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        try {

            setMaxID(idt, id);
        }catch(Exception ex) {

        }
    }


    private void setMaxID(IDType idt, long id) {
        try {
            ID _id = (ID)dao.queryForId(idt.getTag());
            // Positive values below BASE_ID are shifted into the BASE_ID range for every type
            // except Z and CALLNO. For example, with BASE_ID = B an id of 42 becomes B+42, while
            // an id of B+5 is left as is.
            if(id > 0 && idt!=IDType.Z && idt!=IDType.CALLNO) {
                long base_id = ePOSApplication.BASE_ID;
                if(id - base_id < 0) {
                    id = base_id + id;
                }
            }
            if(_id == null){
                _id = new ID();
                _id.idType = idt.getTag();
                if(id > 0)
                    _id.idValue = id;
                else{
                    // A new row with no usable value starts at 0 for Z and CALLNO and at BASE_ID
                    // for all other types.
                    if(idt==IDType.Z || idt==IDType.CALLNO)
                        _id.idValue = 0;
                    else
                        _id.idValue = ePOSApplication.BASE_ID;
                }
                dao.createOrUpdate(_id);
            }else if(_id.idValue < id){
                _id.idValue = id;
                dao.createOrUpdate(_id);
            }
        }catch(Exception e){

        }
    }
}
