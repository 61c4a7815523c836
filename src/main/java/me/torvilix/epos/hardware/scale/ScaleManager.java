/*
 * Weighs order lines that are sold by weight. On a ScaleOIEvent the line is taken out of the
 * current order and queued, and its PLU is handed to a lazily created ScaleReader. On a
 * ScaleResultEvent the oldest queued line is matched to the result, priced by weight and put back,
 * or left out if no weight was read. Both handlers run on the main thread, and results pair with
 * lines only by arrival order.
 */
package me.torvilix.epos.hardware.scale;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.printjobhandler.ToPrintSTDHandler;
import me.torvilix.epos.ui.UIManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScaleManager {
    public static ScaleManager instance;
    private ScaleReader reader = null;
    // Lines waiting to be weighed, in the order the reader serves them.
    private final java.util.LinkedList<Orderitem> ois = new java.util.LinkedList<>();
    public static ScaleManager getInstance(){
        if(instance == null)instance = new ScaleManager();
        return instance;
    }
    public ScaleManager(){
        // Registration happens in the constructor, so any directly created instance also receives
        // events.
        EventBus.getDefault().register(this);
    }
    public void init() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScaleOIEvent(ScaleOIEvent event){
        if(reader == null) {
            reader = new ScaleReader();
        }
        ToPrintSTDHandler.PRINTER_TYPE = 1;
        Orderitem oi = event.oi;
        ois.add(oi);
        // The line stays out of the order until a weight arrives, so a cancelled or zero weighing
        // drops it.
        ePOSApplication.getCurrentOrder().orderitems.remove(oi);
        UIManager.updateOrder();
        PLU plu = DataSource.getItem(oi.itemID);
        reader.startMeasure(plu);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScaleMeasureEvent(ScaleResultEvent event){
        Orderitem oi = ois.poll();
        if(oi == null) return;
        // Weights below 0.00001 kg discard the line; this covers the 0.0 sent by CANCEL and the -1
        // sent when OK is pressed before any reading.
        if(event.kg >= 0.00001){
            oi.setStatus(Orderitem.TYPE_SCALE, true);
            oi.weight = event.kg;
            // price is treated as per kg and replaced by the weighed amount, so 4.00 per kg at
            // 0.25 kg gives 1.00.
            oi.price = oi.price * oi.weight;
            oi.updateLineTotal();
            ePOSApplication.getCurrentOrder().orderitems.add(oi);
        }
        UIManager.updateOrder();

    }
}
