/*
 * Builds and shows the button layouts of POS screens inside a ScreenShowActivity, and sends button
 * presses to registered functions. showScreen either reuses a layout cached in the activity's
 * screens map or builds an AbsoluteLayout, placing and styling one view per data Button scaled to
 * the display and attaching a touch listener. Registration steps record table, card and PLU
 * buttons in shared maps on the activity, ePOSApplication and ToPrintHKHandler, so other code can
 * update those views later. Touches go to onButtonClick or onButtonLongClick, which look up
 * functions in FunctionManager by button type or item link, can move to another screen, and count
 * clicks against the screen's exitAfter limit kept in ePOSApplication.
 */
package me.torvilix.epos.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.litesuits.common.utils.VibrateUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.BaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.printing.printjobhandler.ToPrintHKHandler;
import me.torvilix.epos.security.SecListener;
import me.torvilix.epos.stock.QtyChanged;
import me.torvilix.epos.stock.StockManager;
import me.torvilix.epos.table.ui.TableButton;
import me.torvilix.epos.tablegroup.TableGroupManager;
import me.torvilix.epos.ui.SecManager;
import me.torvilix.epos.ui.UIUtils;
import me.torvilix.epos.ui.automenu.AutoMenuManager;
import me.torvilix.epos.utils.DoubleClickCheck;

import org.greenrobot.eventbus.EventBus;

public class ScreenObserver {

    /**
     * Activity that layouts are added to. It may be null after construction, in which case
     * showScreen takes ePOSApplication.currentActivity if that is a ScreenShowActivity.
     */
    ScreenShowActivity sa;
    DateFormat DAYF = new SimpleDateFormat("yyyy-MM-dd");
    StateListDrawable drawables = new StateListDrawable();
    int statePressed = android.R.attr.state_pressed;
    Drawable yellowBack = new ColorDrawable(Color.YELLOW);
    /**
     * Press length in milliseconds above which a release counts as a long press, compared with the
     * time between the down and up events in the touch listener.
     */
    long longPressTimeout = 5000;
    public ScreenObserver(ScreenShowActivity sa) {

        this.sa = sa;
    }


    /**
     * Shows scr, building its layout the first time. A screen whose recordID is null or -1 is not
     * drawn: the auto menu is shown and the method returns. A null scr skips the layout work but
     * still refreshes the toggles, table status and quantities below.
     */
    public void showScreen(Screen scr) {
        if (sa == null) {
            Log.e("HKHK", "current screem " + ePOSApplication.currentActivity.getClass().getName());
            if (ePOSApplication.currentActivity instanceof ScreenShowActivity) {
                sa = (ScreenShowActivity) ePOSApplication.currentActivity;
            }
        }
        if (scr != null && (scr.recordID == null || scr.recordID == -1L)) {
            AutoMenuManager.getInstance().showMenu();
            return;
        }
        // Hides the auto menu and modifier views so the screen's own layout is visible.
        if (sa != null && sa.vAutoMenu != null) {
            sa.vAutoMenu.setVisibility(View.INVISIBLE);
        }
        if (sa != null && sa.vAutoMod != null) {
            sa.vAutoMod.setVisibility(View.INVISIBLE);
        }
        if (scr != null && scr.buttons != null && scr.recordID != null) {
            // Compares the screen IDs by value.
            if (!scr.recordID.equals(ePOSApplication.currentScreenID)) {
                // IDs strictly between TABLE_SCREEN_ID and TABLE_SCREEN_ID + 5 leave the current
                // and last screen IDs unchanged. For example, with TABLE_SCREEN_ID 100, IDs 101 to
                // 104 change neither, while 100 or 105 moves current into last.
                if (scr.recordID <= ePOSApplication.TABLE_SCREEN_ID || scr.recordID >= ePOSApplication.TABLE_SCREEN_ID + 5) {
                    ePOSApplication.lastScreenID = ePOSApplication.currentScreenID;
                    ePOSApplication.currentScreenID = scr.recordID;
                }
                // Each newly entered screen loads its exitAfter limit and resets the click
                // counter. A limit of 0 becomes 99999 clicks before onButtonClick returns to
                // lastScreenID.
                ePOSApplication.exitAfter = scr.exitAfter;
                if (ePOSApplication.exitAfter == 0) {
                    ePOSApplication.exitAfter = 99999;
                }
                ePOSApplication.currentClick = 0;
            }
            // Removes the layout shown before this one, so it can be replaced in parent.
            sa.removeHolder();

            // Cached layouts are keyed by the screen ID as a string. Reusing one skips button
            // creation, so registerButtons must redo the table and card registrations that the
            // build path makes.
            if (sa.screens.containsKey("" + scr.recordID)) {
                ViewGroup vs = sa.screens.get("" + scr.recordID);
                sa.parent.addView(vs);
                sa.showHideCheckWindow(scr.showCheckWindow);
                registerButtons(scr, vs);
                // Restores the check window area that was remembered when this screen was first
                // built.
                if (scr.checkWindowButton != null) {
                    sa.setCheckWindow(scr.checkWindowButton.tlCol, scr.checkWindowButton.tlRow, scr.checkWindowButton.width, scr.checkWindowButton.height);
                }
            } else {
                // First showing of this screen: one view is created per data Button, and the
                // finished layout is cached under the screen ID.
                AbsoluteLayout vs = new AbsoluteLayout(sa);
                sa.showHideCheckWindow(scr.showCheckWindow);
                for (int i = 0; i < scr.buttons.size(); i++) {
                    Button btn0 = scr.buttons.get(i);
                    // check window placeholder
                    if (btn0.itemLink == 2037) {
                        sa.setCheckWindow(btn0.tlCol, btn0.tlRow, btn0.width, btn0.height);
                        // Kept on the Screen so the cached path can restore the check window
                        // without scanning the buttons again.
                        scr.checkWindowButton = btn0;
                    // self checkout window placeholder
                    } else if (btn0.itemLink == 9000) {
                        sa.setSelfCheckWindow(btn0.tlCol, btn0.tlRow, btn0.width, btn0.height);
                        sa.showHideCheckWindow(true);
                    } else {

                        View btn;
                        // Type 13 buttons become TableButton views only when IS_GLOBAL or isHK
                        // holds; otherwise a plain Button is used.
                        if (btn0.buttonType == 13
                                && (ePOSApplication.IS_GLOBAL() || ePOSApplication.isHK())) {
                            btn = new TableButton(sa);
                        } else {
                            btn = new android.widget.Button(sa);
                        }
                        vs.addView(btn);
                        // Buttons without a bitmap are shifted one pixel right in the non-handheld
                        // layout.
                        int offsetval = 0;
                        if (btn0.bitmapImage == null) {
                            offsetval = 1;
                        }
                        // Converts design coordinates to pixels. Handheld maps a grid 280 wide and
                        // 600 high onto the display and raises rows by 120 pixels: tlCol 140 with
                        // WIDTH 560 gives x 280, and tlRow 300 with HEIGHT 1200 gives y 600 - 120
                        // = 480. Otherwise x is scaled by ratio1 against a 1024 design width, and
                        // y drops 50 rows, is scaled by ratio2 and has 20 added.
                        if (ePOSApplication.IS_HAND_HELD) {
                            btn.setX((btn0.tlCol) * ePOSApplication.WIDTH / 280);
                            btn.setY((btn0.tlRow) * ePOSApplication.HEIGHT / 600 - 120);
                        } else {
                            btn.setX((int) (btn0.tlCol * ScreenShowActivity.ratio1 * ePOSApplication.WIDTH / 1024f) + offsetval);
                            btn.setY((btn0.tlRow - 50) * ScreenShowActivity.ratio2 + 20);
                        }
                        try {
                            if (btn0.caption != null) {
                                // Replaces the Unicode replacement character with a pound sign,
                                // and writes the result back to the data Button's caption.
                                btn0.caption = btn0.caption.replaceAll("\ufffd", "\u00a3");

                            }
                        } catch (Exception exx) {

                        }
                        if (btn instanceof TextView) {
                            ((TextView) btn).setText(btn0.caption);
                        }
                        // Size uses the same scale factors as position, so the layout keeps its
                        // proportions.
                        if (ePOSApplication.IS_HAND_HELD) {
                            btn.getLayoutParams().width = btn0.width * ePOSApplication.WIDTH / 280;
                            btn.getLayoutParams().height = btn0.height * ePOSApplication.HEIGHT / 600;
                        } else {
                            btn.getLayoutParams().width = (int) (btn0.width * ScreenShowActivity.ratio1 * ePOSApplication.WIDTH / 1024f);
                            btn.getLayoutParams().height = (int) (btn0.height * ScreenShowActivity.ratio2);
                        }
                        if (btn instanceof TextView) {
                            ((TextView) btn).setTextSize(btn0.fontSize);
                            ((TextView) btn).setTextColor(UIUtils.getColor(btn0.fontColor));
                        }
                        // The data Button tag links the view to its definition. regCardButton,
                        // registerButtons, the touch listener and the click handlers all read it,
                        // so it must be set before those run.
                        btn.setTag(btn0);
                        if (btn0.buttonType == 13) {
                            regTableButton(btn0, btn);
                        }
                        // Buttons with these item links are stored in ePOSApplication.btns under
                        // fixed keys, so updateBtns and the kiosk total display can find and
                        // restyle them later.
                        if (btn0.itemLink == 2029) {
                            ePOSApplication.btns.put("2029", (android.widget.Button) btn);
                        }
                        if (btn0.itemLink == 6330) {
                            ePOSApplication.btns.put("6330", (android.widget.Button) btn);
                        }
                        if (btn0.buttonType == 5) {
                            regCardButton(scr, (android.widget.Button) btn);
                        }
                        if (btn0.itemLink == 40001) {
                            ePOSApplication.btns.put("40001", (android.widget.Button) btn);
                        }
                        // Bitmap buttons show light gray while pressed and the image otherwise.
                        // The cache key joins the image name and size, so one image used at two
                        // sizes gets two keys.
                        if (btn0.bitmapImage != null && btn0.bitmapImage.length() != 0) {
                            String key = "BITMAP/sdcard/wbo/out/" + btn0.bitmapImage + ".jpg@" + btn0.width + ":" + btn0.height;
                            StateListDrawable sd = new StateListDrawable();
                            sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.LTGRAY));
                            sd.addState(new int[]{}, UIUtils.getBitMapDrawable(key, btn0.bitmapImage));
                            btn.setBackground(sd);
                        } else {
                            // A round value of 1 draws ovals, light gray while pressed and
                            // buttonColor otherwise. Other values use a rectangular colour
                            // drawable keyed by the colour.
                            if (btn0.round == 1) {
                                StateListDrawable stateListDrawable = new StateListDrawable();
                                ShapeDrawable d1 = new ShapeDrawable(new OvalShape());
                                ShapeDrawable d2 = new ShapeDrawable(new OvalShape());


                                d1.getPaint().setColor(Color.LTGRAY);
                                d2.getPaint().setColor(UIUtils.getColor(btn0.buttonColor));

                                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, d1);
                                stateListDrawable.addState(new int[0], d2);
                                btn.setBackground(stateListDrawable);
                                btn.setTag(btn0);
                            } else {

                                String key = "COLOR@" + btn0.buttonColor;
                                StateListDrawable sd = new StateListDrawable();
                                sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.LTGRAY));
                                sd.addState(new int[]{}, UIUtils.getColorDrawable(key, btn0.buttonColor));
                                btn.setBackground(sd);
                            }
                        }
                        final View buttonView = btn;
                        btn.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Views tagged untouchable are skipped. Only the release of a
                                // pressed view with no focus-change listener counts. Returning
                                // false leaves the view's own press handling in place, so the
                                // pressed-state drawables still show.
                                if (buttonView.getTag(R.string.untouchable) != null)
                                    return false;
                                if (buttonView.getOnFocusChangeListener() == null && v.isPressed() && event.getAction() == MotionEvent.ACTION_UP) {
                                    // A press held longer than longPressTimeout, for example 5200
                                    // ms, fires a long click. Shorter releases are dropped when
                                    // DoubleClickCheck reports a fast repeat.
                                    long totalTime = event.getEventTime() - event.getDownTime();
                                    if (totalTime > longPressTimeout) {
                                        onButtonLongClick(v);
                                    } else {
                                        if (!DoubleClickCheck.isFastClick())
                                            onButtonClick(v);
                                    }
                                }
                                return false;
                            }
                        });
                        // PLU buttons are registered in pluBtns only when the linked item exists
                        // and StockManager tracks stock for it.
                        if (btn0.buttonType == 3) {
                            PLU plu = DataSource.getItem(new Long(btn0.itemLink));
                            if (plu != null && StockManager.getInstance().isStock(plu.id))
                                regPLUButton(plu, (android.widget.Button) btn);
                        }
                        btn.invalidate();
                    }
                }
                // Caches the finished layout and tags it with the activity's table button map
                // before adding it to parent.
                sa.screens.put("" + scr.recordID, vs);
                vs.setTag(sa.tblBtns);
                sa.parent.addView(vs);
            }
            sa.parent.invalidate();
        }

        // Runs for every screen shown, cached or new: it refreshes the receipt and combo toggles
        // and the table status, then posts QtyChanged for its subscribers.
        updateBtns(null);
        sa.updateTableStatus();
        EventBus.getDefault().post(new QtyChanged());

        if (ePOSApplication.ENABLE_PARK) {
            CreditcardManager.getCM().updateMessage();
        }
        // In kiosk mode, the button with item link 40001 becomes a non-clickable display of the
        // current order's total and item count, for example "Total: £12.50" over "3 item(s)" with
        // a pound currency.
        if (ePOSApplication.KIOSK_MODE) {
            sa.showMessage("", false, false);
            android.widget.Button btn = ePOSApplication.btns.get("40001");
            if (btn != null) {
                Order order = ePOSApplication.getCurrentOrder();
                btn.setText("Total: " + ePOSApplication.currency.getSymbol() + ePOSApplication.currency.getDF().format(order.getTotal()) + "\n" + order.getItemCount() + " item(s)");
                btn.setClickable(false);
                btn.setTextSize(40);
            }
        }
    }

    private Drawable buildDrawable(String im) {
        String key = "BITMAP/sdcard/wbo/out/" + im + ".jpg" + "@card";
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.LTGRAY));
        sd.addState(new int[]{}, UIUtils.getBitMapDrawable(key, im));
        return sd;
    }

    /**
     * Registers a card button from its tag. The bitmap name is kept under R.id.display for later
     * redraws. Media with ServiceType above 0 join ePOSApplication.cards. Media on port 2, 4, 26
     * or 27 are stored under "9000@<screen ID>@<port>", for example "9000@12@4".
     */
    private void regCardButton(Screen scr, android.widget.Button btn) {
        Button btn0 = (me.torvilix.epos.data.Button) btn.getTag();
        if (btn0.buttonType == 5) {
            Media media = DataSource.getMedia(new Long(btn0.itemLink));
            btn.setTag(R.id.display, btn0.bitmapImage);
            if (media != null) {
                if (media.ServiceType > 0) {
                    ePOSApplication.cards.add(media);
                }
                if ("2".equalsIgnoreCase(media.getPort()) || "4".equalsIgnoreCase(media.getPort())) {
                    ePOSApplication.btns.put("9000@" + scr.recordID + "@" + media.getPort(), btn);
                }
                if ("26".equals(media.getPort()) || "27".equals(media.getPort())) {
                    ePOSApplication.btns.put("9000@" + scr.recordID + "@" + media.getPort(), btn);
                }
            }

        }
    }

    /**
     * Restyles the receipt and combo toggles from their flags: green with black text and ON, or
     * red with white text and OFF. btnIn is used only when a toggle is not registered; showScreen
     * passes null, so unregistered toggles are skipped.
     */
    private void updateBtns(android.widget.Button btnIn) {
        android.widget.Button btn = ePOSApplication.btns.get("2029");
        if (btn == null)
            btn = btnIn;
        if (btn != null) {
            btn.setText("RECEIPT " + (ePOSApplication.recieptOn ? "ON" : "OFF"));
            btn.setBackgroundColor(ePOSApplication.recieptOn ? Color.GREEN : Color.RED);
            btn.setTextColor(ePOSApplication.recieptOn ? Color.BLACK : Color.WHITE);
        }
        btn = ePOSApplication.btns.get("6330");
        if (btn == null)
            btn = btnIn;
        if (btn != null) {
            btn.setText("COMBO " + (ePOSApplication.HAVE_COMBO ? "ON" : "OFF"));
            btn.setBackgroundColor(ePOSApplication.HAVE_COMBO ? Color.GREEN : Color.RED);
            btn.setTextColor(ePOSApplication.HAVE_COMBO ? Color.BLACK : Color.WHITE);
        }
    }

    private void regPLUButton(PLU plu, android.widget.Button btn) {
        sa.pluBtns.put(plu, btn);
    }


    /**
     * Records a table button under its item link in sa.tblBtns and, on HK, records its caption in
     * ToPrintHKHandler. Plain Buttons show the caption followed by the table group name from
     * TableGroupManager when that name is not empty. TableButton views get the caption through
     * setCaption.
     */
    private void regTableButton(Button btn0, View btn) {
        String t1 = TableGroupManager.getInstance().getTGName("" + btn0.itemLink);
        sa.tblBtns.put("" + btn0.itemLink, btn);
        if (ePOSApplication.isHK()) {
            ToPrintHKHandler.tblBtns.put("" + btn0.itemLink, btn0.caption);
        }
        btn.setTag(btn0);
        btn.setTag(R.id.tblid, "" + btn0.itemLink);
        btn.setTag(R.id.tbllbl, "" + btn0.caption);
        if (btn instanceof android.widget.Button) {
            if (t1.length() > 0) {
                ((android.widget.Button) btn).setText(btn0.caption + t1);
            } else {
                ((android.widget.Button) btn).setText("" + btn0.caption);
            }
        } else {
            ((TableButton) btn).setCaption(btn0.caption);
        }

    }

    /**
     * Redoes the registrations for a cached layout. ePOSApplication.cards is cleared first and
     * refilled from this screen's card buttons. Only Button or TableButton children that have a
     * tag are examined: type 13 is registered again as a table, and type 5 looks up its Media
     * again.
     */
    private void registerButtons(Screen scr, ViewGroup vs) {
        int childCnt = vs.getChildCount();
        ePOSApplication.cards.clear();
        for (int ii = 0; ii < childCnt; ii++) {
            View btn = vs.getChildAt(ii);
            if (btn == null || (!(btn instanceof TableButton) && !(btn instanceof android.widget.Button)) || btn.getTag() == null)
                continue;
            Object o = btn.getTag();
            if (o instanceof Button) {
                Button btn0 = (Button) o;
                if (btn0.buttonType == 13) {
                    regTableButton(btn0, btn);
                }
                if (btn0.buttonType == 5) {
                    Media media = DataSource.getMedia(new Long(btn0.itemLink));
                    if (media != null) {
                        if (media.ServiceType > 0) {
                            ePOSApplication.cards.add(media);
                        }
                        // For port 2 or 4, a button already stored under this key gets the card
                        // image, loses its untouchable tag and listeners, and becomes unclickable.
                        // The key is then pointed at the current child. Errors while restyling are
                        // printed and ignored.
                        if ("2".equalsIgnoreCase(media.getPort()) || "4".equalsIgnoreCase(media.getPort())) {
                            String key = "9000@" + scr.recordID + "@" + media.getPort();
                            View btn1 = ePOSApplication.btns.get(key);
                            if (btn1 != null) {
                                try {
                                    btn1.setBackground(buildDrawable(btn1.getTag(R.id.display).toString()));
                                    btn1.setTag(R.string.untouchable, null);
                                    btn1.setClickable(false);
                                    btn1.setOnClickListener(null);
                                    btn1.setOnFocusChangeListener(null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            ePOSApplication.btns.put(key, (android.widget.Button) btn);
                        }
                        if ("26".equals(media.getPort()) || "27".equals(media.getPort())) {
                            ePOSApplication.btns.put("9000@" + scr.recordID + "@" + media.getPort(), (android.widget.Button) btn);
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs the function keyed "L" plus the button type, then the one keyed "L333". Each is skipped
     * when FunctionManager has none.
     */
    public void onButtonLongClick(View v) {
        Button btn0 = (Button) v.getTag();
        BaseFunction f0 = FunctionManager.getInstance().getFunction("L" + btn0.buttonType);
        if (f0 != null) {
            f0.execute(btn0, v);
        }
        f0 = FunctionManager.getInstance().getFunction("L333");
        if (f0 != null) {
            f0.execute(btn0, v);
        }
    }

    /**
     * Each click adds one to currentClick. Type 1 looks up a function by item link and clears its
     * authorization. It runs the function only after SecManager's security check succeeds, passing
     * the approver, and outside HK then moves to screenLink when that is positive. Other types run
     * the function keyed "T" plus the type. Exceptions are caught and dropped.
     */
    public void onButtonClick(final View v) {
        try {
            ePOSApplication.currentClick += 1;
            final Button btn0 = (Button) v.getTag();
            Log.e("BUTTON", "button type :" + btn0.buttonType + " itemLink " + btn0.itemLink + " screenlink " + btn0.screenLink);
            if (ePOSApplication.beep) {
                VibrateUtil.vibrate(50);
            }
            if (btn0.buttonType == 1) {
                BaseFunction f0 = FunctionManager.getInstance().getFunction(new Integer(btn0.itemLink));
                if (f0 != null) {
                    f0.resetAuthorized();
                    SecManager.getInstance().checkSecuirtyFunction(btn0.itemLink, new SecListener() {

                        @Override
                        public void ok() {
                            BaseFunction f0 = FunctionManager.getInstance().getFunction(new Integer(btn0.itemLink));
                            if (f0 != null) {
                                f0.setAuthorized(SecManager.approvedBy);
                                f0.execute(btn0, v);
                                if (!(ePOSApplication.isHK())) {
                                    if (btn0.screenLink > 0) {
                                        sa.showScreen(new Long(btn0.screenLink));
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                BaseFunction f0 = FunctionManager.getInstance().getFunction("T"
                        + btn0.buttonType);
                if (f0 != null)
                    f0.execute(btn0, v);
            }

            // Type 3 moves to screenLink only when it is positive; type 6 moves to it in all
            // cases.
            if (btn0.buttonType == 3) {
                if (btn0.screenLink > 0) {// run as menu
                    sa.showScreen(new Long(btn0.screenLink));
                }
            }
            if (btn0.buttonType == 6) {// run as menu
                sa.showScreen(new Long(btn0.screenLink));
            }
            // Type 7 with item link 1 turns a bar tab order into a table order; any other item
            // link starts a bar tab through the activity.
            if (btn0.buttonType == 7) {
                if (btn0.itemLink == 1) {
                    Order o = ePOSApplication.getCurrentOrder();
                    if (o.orderType == Order.BAR_TAB_TYPE) {
                        o.orderType = new Long(Order.TABLE_TYPE);
                    }
                } else {
                    sa.startBarTab();
                }
            }
            // Once the click count reaches the screen's limit, for example on the third click when
            // exitAfter is 3, the activity is asked to show lastScreenID.
            if (ePOSApplication.currentClick >= ePOSApplication.exitAfter) {
                sa.showScreen(ePOSApplication.lastScreenID);
            }
        } catch (Exception ex) {
        }
    }


}
