/*
 * Opens the cash drawer by writing 200 to a sysfs cashbox node through a shell command, and skips
 * KickDrawer jobs whose total is zero.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.utils.ShellUtils;

public class KickDrawerHandler implements IPrintJobHandler {
    @Override
    public void handle(Object o) {
        try{
            if(o instanceof KickDrawer){
                if(((KickDrawer)o).total == 0.0)
                    return;
            }
            ShellUtils.execCmd("echo 200 > /sys/class/aml_cashbox/cashbox", false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
