/*
 * Keeps a single shared TaxManager that adds department taxes to the current order and applies
 * minimum base sale rules. On construction it reads "tax_config" Config rows into a static map
 * keyed by tax and department. meetMBT consults that map to decide whether a net price qualifies.
 * checkTax and addTax attach each department tax to the current order at most once.
 */
package me.torvilix.epos;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.Config;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.Tax;
import me.torvilix.epos.db.DAO;

public class TaxManager {
    private static final String TAG = "TAXX";
    private HashMap<Long, List<Tax>> taxMaps = new HashMap<Long, List<Tax>>();
    private static TaxManager instance;
    /**
     * The map is static, so every TaxManager built adds its parsed rows to the same map.
     */
    private static HashMap<String, Boolean> mbtMaps= new HashMap<>();
    public TaxManager (){
        parseConfig();
    }

    /**
     * Returns false only when the tax has a positive BaseSale, its tax/department pair is enabled
     * in the config, and netPrice is below BaseSale. For example, BaseSale 10 with net 9.99 is
     * false and with net 10 is true.
     */
    public boolean meetMBT(Tax tax, Long departmentID, double netPrice){
        boolean result = true;
        if(tax != null && tax.BaseSale.doubleValue() > 0){
            Boolean mbt = mbtMaps.get(getKey(""+tax.recordID,""+departmentID));
            if(mbt != null && mbt == true) {
                if(tax.BaseSale.doubleValue() <= netPrice){
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    private void parseConfig(){
        try {
            String cfgName = "tax_config";
            // Rows whose value1 is "tax_config" map value2 (tax id) and value3 (department id) to
            // an on/off flag. value4 equal to "1" means on; any other value means off. On an
            // exception, the rows read so far stay in the map.
            List<Config> list = DAO.getInstance().getDao(Config.class).queryForEq("value1", cfgName);
            for (int i = 0 ; i < list.size(); i++){
                Config cfg = list.get(i);
                String key = getKey(cfg.value2, cfg.value3);
                Boolean result = false;
                if("1".equalsIgnoreCase(cfg.value4)){
                    result = true;
                }
                Log.e(TAG, "put tax config "+key + " result "+result );

                mbtMaps.put(key,result);
            }
        } catch (Exception e){
            Log.e(TAG,"init error "+ e.getMessage());
        }
    }

    /**
     * Both parseConfig and meetMBT build keys here, so the formats match. Tax 3 and department 7
     * give "TAX:3DEPT:7".
     */
    private String getKey(String taxID, String dID){
        return "TAX:"+taxID+"DEPT:"+dID;
    }


    /**
     * Creates the instance lazily on the first call and returns the same one afterward.
     */
    public static TaxManager getInstance(){
        if(instance == null){
            instance = new TaxManager();
        }
        return instance;
    }

    public  void checkTax(PLU plu) {
        if ( !ePOSApplication.USE_TAX ){
            return;
        }
        // Resolves the PLU's department record first and then loads that department's tax list.
        List<Tax> taxs = DataSource.getDepartmentTaxes(DataSource.getDepartment(plu.department).id);
        this.addTax(taxs);
    }

    public void addTax(List<Tax> taxs) {
        Order order =  ePOSApplication.getCurrentOrder();
        // A tax repeated in the list is skipped after its first copy, because the first is already
        // in order.ordertaxs when the next is checked.
        for(int i = 0; i < taxs.size(); i++){
            Tax t = taxs.get(i);
            if(!hasOrderTaxAlready(t)) {
                OrderTax od = new OrderTax();
                od.order = order;
                od.taxID = t.recordID;
                // Each new entry carries the tax rate as its value and the current time. Its
                // totals are computed before it joins the order.
                od.isTender = true;
                od.name = t.Name;
                od.orderTime =  new Date();
                od.value = t.Rate.doubleValue();
                od.calcTotalAlsoUpdate();
                order.ordertaxs.add(od);
            }
        }
    }

    private boolean hasOrderTaxAlready(Tax t){
        Order order =  ePOSApplication.getCurrentOrder();
        for(int i = 0; i < order.ordertaxs.size(); i++){
            OrderTax taxSaved = order.ordertaxs.get(i);
            if(taxSaved.taxID == t.recordID){
                return true;
            }
        }
        return false;
    }

}
