package me.torvilix.epos.order.media.handler;

import com.philliphsu.numberpadtimepicker.NumberPadTimePickerDialog;

import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ui.activity.ChangeDialog;

/**
 * Accepts any non-null media, so it matches more widely than the other handlers.
 */
public class CashHandler extends BaseMediaHandler {

    private static boolean QUICK_CASH_AUTO_CLOSE = false;
    private static boolean CARD_INPUT_AMOUNT = false;
    private NumberPadTimePickerDialog payDialog, valueDialog;
    private ChangeDialog changeDialog;
    private Media media;

    @Override
    public void handleMedia(Media med, Order o) throws Exception {

        // The empty-check exception is caught and printed here, so callers never see it from this
        // handler.
        try{
            super.handleMedia(med, o);

        } catch (Exception ex){

            ex.printStackTrace();

        }

    }

    @Override
    public boolean canHandle(Media med) {
        return med != null;
    }

}
