package me.torvilix.epos.function;

import android.util.Log;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Employee;

/**
 * Default no-op base for functions, with per-function authorization holding.
 */
public abstract class AbstractBaseFunction implements BaseFunction {

    public static long lasttime=0;
    public long lasttiem = 0;
    public Employee authorized = null;

    /**
     * Compares against the instance field and stores the time in both the instance and static
     * fields, so a second call on the same function within one second returns true.
     */
    public boolean isTooQuick(){
        long now = System.currentTimeMillis();
        if(now-lasttiem < 1000){
            Log.e("HKHK", "too quick");
            return true;
        }
        lasttime = lasttiem = now;
        Log.e("HKHK", "not too quick");
        return false;
    }
    public static Integer getOneOfKey(){
        return 0;
    }

    @Override
    public void register(FunctionManager p) {

    }

    @Override
    public void execute(Button b, View v) {

    }

    @Override
    public void resetAuthorized() {
        this.authorized = null;
    }

    @Override
    public Employee getAuthorized() {
        return authorized;
    }

    @Override
    public void setAuthorized(Employee e) {
        this.authorized = e;
    }

}
