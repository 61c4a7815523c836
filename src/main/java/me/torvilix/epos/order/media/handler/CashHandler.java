package me.torvilix.epos.order.media.handler;

import com.philliphsu.numberpadtimepicker.NumberPadTimePickerDialog;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.MediaTypeHKFunction;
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
    private final MediaTypeHKFunction cashFlow = new MediaTypeHKFunction() {
        // A tender from the pay dialog that covers the balance closes the order (receipt or
        // drawer, change, save), as the quick-cash auto close does; a short one leaves it open.
        @Override
        public void showClose(boolean isCash) {
            super.showClose(isCash || ePOSApplication.getCurrentOrder().getBalance() <= 0);
        }
    };

    @Override
    public void handleMedia(Media med, Order o) throws Exception {

        // The empty-check exception is caught and printed here, so callers never see it from this
        // handler.
        try{
            super.handleMedia(med, o);
            // The cash flow (amount pad, change, drawer, receipt) is the one of the T5 media
            // function; it is run here for the pressed media.
            Button button = new Button();
            button.itemLink = med.recordID.intValue();
            cashFlow._execute(button, null);

        } catch (Exception ex){

            ex.printStackTrace();

        }

    }

    @Override
    public boolean canHandle(Media med) {
        return med != null;
    }

}
