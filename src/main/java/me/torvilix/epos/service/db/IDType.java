/*
 * Names each ID counter. getTag gives the key that SPIDUtils uses to store the counter's value,
 * and resetID also derives a preferences key by appending @ID to it.
 */
package me.torvilix.epos.service.db;

public enum IDType {
    MENU("MENUID"),
    ORDER("ORDER"),
    PRINTING("PRINTING"),
    STOCK("STOCK"),
    STOCKTAKE("STOCKTAKE"),
    STOCKTAKE_ITEM("STOCKTAKE_ITEM"),
    MEDIADECLARE("MEDIADECLARE"),
    MEDIADECLARE_ITEM("MEDIADECLARE_ITEM"),
    ORDER_ITEM("OI"),
    ORDER_PAY("OP"),
    ORDER_VOID("OV"),
    ORDER_TAX("OTAX"),
    ORDER_TICKET("OTICKET"),
    EMPLOYEE_TS("ETS"),
    CALLNO("CALLNO"),
    REQID("REQID"),
    Z("Z"),
    SYSLOG("SYSLOG"),
    JOBQUEUE("JQ");


    private String tag;
    IDType(String s){
        tag = s;
    }

    public String getTag(){
        return tag;
    }
}
