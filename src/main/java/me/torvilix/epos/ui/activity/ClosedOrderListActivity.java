/*
 * Browses closed orders and acts on the one the user picks. Searches run through
 * RecallClosedOrderTask, and results come back as EventBus events. ClosedOrderFound carries either
 * a total record count for the pager or a page change, and both read the shared static
 * recallOrders list. ClosedOrderRecalled stores the chosen order and fills the detail pane. Print,
 * reopen, QR and payment change then act on that stored order. Events are received only between
 * onStart and onStop. On hand-held devices the two panes are shown one at a time.
 */
package me.torvilix.epos.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.connect.fiskaltrust.FiskalTrustManager;
import me.torvilix.epos.currency.SGPUtils;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Tax;
import me.torvilix.epos.db.RecallClosedOrderTask;
import me.torvilix.epos.db.ReopenFullOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.MediaChangeFunction;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.NCSTicket;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.adapter.ClosedOrderListAdapter;
import me.torvilix.epos.ui.adapter.ClosedOrderListPagerAdapter;
import me.torvilix.epos.ui.adapter.OrderListAdapter;
import me.torvilix.epos.ui.event.ClosedOrderFound;
import me.torvilix.epos.ui.event.ClosedOrderRecalled;
import me.torvilix.epos.utils.BitUtils;
import me.torvilix.epos.utils.KeyboardUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClosedOrderListActivity extends BaseActivity {

    private TextView tvSubtotal, tvVAT, tvTotal, tvLine, tvTableID,
            tvOrderID, tvCashier, tvTableLbl;
    private Button btnSearch, btnOpen, btnPrint,btnReprint,btnChangePayment;
    private TextView tvSearch;

    private TextView tvPriceLevel;
    private TextView tvVATLabel;
    private Dialog progressDialog;

    /**
     * Filled from outside this class and read on every ClosedOrderFound event to refresh the
     * closed order list.
     */
    public static List<Order> recallOrders = new ArrayList<Order>(0);

    RecyclerView lv;
    RecyclerView closedListRV;

    public ClosedOrderListAdapter cola;

    public ClosedOrderListPagerAdapter copa;
    RecyclerView orderListPager;

    ViewGroup vOrderList;
    ViewGroup leftPan, rightPan;

    /**
     * Null until a ClosedOrderRecalled event arrives; the print and reopen paths check it before
     * use.
     */
    Order order = null;
    public OrderListAdapter ola;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in one try block, so a failure leaves any later views unbound and
        // only logs the exception.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_closed_order_list);
            leftPan = (ViewGroup) findViewById(R.id.leftPan);
            rightPan = (ViewGroup) findViewById(R.id.rightPan);

            tvSubtotal = (TextView) findViewById(R.id.tvsubtotal);
            tvOrderID = (TextView) findViewById(R.id.tvorderid);
            tvTableID = (TextView) findViewById(R.id.tblid);
            btnChangePayment = (Button) findViewById(R.id.btnChangePayment);
            tvTableLbl = (TextView) findViewById(R.id.tbllbl);
            tvCashier = (TextView) findViewById(R.id.cashierName);
            tvVAT = (TextView) findViewById(R.id.tvvat);
            tvVATLabel = (TextView) findViewById(R.id.tvvatlabel);

            tvSearch = (TextView) findViewById(R.id.tvSearch);
            btnSearch = (Button) findViewById(R.id.btnSearch);
            btnPrint = (Button) findViewById(R.id.btnPrint);

            btnOpen = (Button) findViewById(R.id.btnReopen);

            btnReprint = (Button) findViewById(R.id.btnPrintIt);

            // On hand-held devices the Print button becomes "View" and swaps to the detail pane;
            // onResume swaps back to the list pane.
            if (ePOSApplication.IS_HAND_HELD) {
                btnPrint.setText("View");
                btnPrint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leftPan.setVisibility(View.GONE);
                        rightPan.setVisibility(View.VISIBLE);
                    }
                });
            }

            if ("SGD".equalsIgnoreCase(ePOSApplication.currency.getCode())) {
                tvVATLabel.setText("GST");
            }

            tvTotal = (TextView) findViewById(R.id.tvtotal);
            tvLine = (TextView) findViewById(R.id.tvline);

            lv = (RecyclerView) findViewById(R.id.orderlist);

            closedListRV = (RecyclerView) findViewById(R.id.closedorderlist);

            cola = new ClosedOrderListAdapter();
            closedListRV.setAdapter(cola);
            closedListRV.setLayoutManager(new LinearLayoutManager(this));

            orderListPager = (RecyclerView) findViewById(R.id.orderlistpager);

            copa = new ClosedOrderListPagerAdapter(tvSearch);
            orderListPager.setAdapter(copa);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL, false);
            orderListPager.setLayoutManager(layoutManager);

            vOrderList = (ViewGroup) findViewById(R.id.orderlistlayout);
            ola = new OrderListAdapter();
            lv.setAdapter(ola);
            lv.setLayoutManager(new LinearLayoutManager(this));

            tvPriceLevel = (TextView) findViewById(R.id.tvPriceLevel);

            // Done, Search and IME_NULL (sent for a hardware Enter key) all start a search; other
            // actions go to the default handling.
            tvSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_NULL
                            || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search(null);
                        return true;
                    }
                    return false;
                }
            });

            // Runs a first search with the current box text, so the list is filled on opening.
            search(null);

            if(btnChangePayment!=null)
                btnChangePayment.setVisibility(View.INVISIBLE);
            // Reopen stays hidden unless OrderManager.closed_order_type is positive.
            if (btnOpen != null) {
                if(ePOSApplication.isHK())
                    btnOpen.setVisibility(View.INVISIBLE);
                else
                    btnOpen.setVisibility(View.INVISIBLE);

                if (OrderManager.closed_order_type > 0)
                    btnOpen.setVisibility(View.VISIBLE);
            }
            // On hand-held devices the Reprint button gets one of three roles: a QR display when
            // the fiscal service is active, otherwise REOPEN when closed_order_type is positive,
            // otherwise PRINT with language 0.
            if (ePOSApplication.IS_HAND_HELD && btnReprint != null) {
                if (ePOSApplication.isFiskalTrust) {
                    btnReprint.setText("QR");
                    btnReprint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // order is null until a recall event arrives, so tapping QR earlier
                            // asks the user to choose an order first.
                            if (order == null) {
                                if (ePOSApplication.isHK())
                                    UIManager.alert("请先选择账单");
                                else
                                    UIManager.alert("Please Choose Order First");
                                return;
                            }
                            // A null response skips this check. A response that is empty or starts
                            // with FTSTATE counts as a pending fiscal update, so the user is
                            // warned instead of shown a QR code.
                            if (order.response != null && (order.response.startsWith("FTSTATE") || order.response.length() == 0)) {
                                VibrateUtil.vibrate(400);
                                Alerter.create(ePOSApplication.currentActivity)
                                        .setTitle("Fiscal update pending,please try later")
                                        .setBackgroundColorRes(R.color.material_red_600)
                                        .setIcon(R.drawable.ic_error_white_24dp)
                                        .show();
                                return;
                            }
                            FiskalTrustManager.getInstance().showQR(order, ClosedOrderListActivity.this);
                        }
                    });
                } else {
                    if (OrderManager.closed_order_type > 0) {
                        btnReprint.setText("REOPEN");
                        btnReprint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reopen(null);
                            }
                        });
                    } else {
                        btnReprint.setText("PRINT");
                        btnReprint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                printOrder(0);
                            }
                        });
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void changePayment(View view){
        new MediaChangeFunction().changePayment(order);
    }

    /**
     * Resets the pane state each time the screen returns: list only on hand-held devices, both
     * panes elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ePOSApplication.IS_HAND_HELD) {
            leftPan.setVisibility(View.VISIBLE);
            rightPan.setVisibility(View.GONE);
        } else {
            leftPan.setVisibility(View.VISIBLE);
            rightPan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the detail pane from the recalled order. Each step that may throw is wrapped on its
     * own, so a tax or line-count failure still lets the IDs and labels update.
     */
    private void updateOrder(Order order) {
        tvSubtotal.setText(ePOSApplication.currency.getDF()
                .format(order.getSubTotal()));

        tvTotal.setText(ePOSApplication.currency.getDF().format(
                order.getBalance()));

        try {
            // For SGD with a positive GST rate, the tax text comes from SGPUtils. Otherwise,
            // including a null or zero rate, the order's VAT total is formatted.
            if ("SGD".equalsIgnoreCase(ePOSApplication.currency.getCode())) {
                if (DataSource.GST != null && DataSource.GST.Rate != null
                        && DataSource.GST.Rate.doubleValue() > 0.00d) {
                    tvVAT.setText(SGPUtils.getTaxString(order, DataSource.GST));
                } else {
                    tvVAT.setText(ePOSApplication.currency.getDF().format(order.getVATTotal()));
                }
            } else {
                tvVAT.setText(ePOSApplication.currency.getDF().format(order.getVATTotal()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvPriceLevel.setText(ePOSApplication.PRICE_LEVEL + "");
        try {
            tvLine.setText(order.orderitems.size() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An order without an ID shows the next value of the ORDER ID tag. For example, a current
        // tag of 41 displays 42, adjusted to width 5 with "0".
        if(order.getID()==null){
            long id = SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag())+1;
            tvOrderID.setText(StringUtil.rightAdjust(id+"",5,"0"));

        }else{
            tvOrderID.setText(StringUtil.rightAdjust(order.getID()+"",5,"0"));
        }

        if (ePOSApplication.employee != null
                && ePOSApplication.employee.FirstName != null) {
            tvCashier.setText(ePOSApplication.employee.FirstName);
        }

        // Table orders show "Sale" with tableID (empty when null); other types show "Tab" with
        // tabName. A non-empty tableName then overrides both, so a tab order with tableName "5"
        // shows "Table" and "5".
        if (order.orderType.longValue() == Order.TABLE_TYPE) {
            if (order.tableID != null) {
                tvTableID.setText(order.tableID);
            } else {
                tvTableID.setText("");
            }
            tvTableLbl.setText("Sale");
        } else {
            tvTableLbl.setText("Tab");
            tvTableID.setText(order.tabName);
        }

        if (order.tableName != null && order.tableName.length() > 0) {

            tvTableLbl.setText("Table");
            tvTableID.setText(order.tableName);
        }
    }

    /**
     * An idx of -1 marks a result that carries the total record count; the pager total falls back
     * to 0 when that value cannot be read. Any other idx only refreshes the pager. Both cases
     * reload the list from recallOrders.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClosedOrderFound(ClosedOrderFound cof) {
        if (cof.idx == -1) {
            try {
                copa.setTotal(cof.totalRecord.intValue());
            } catch (Exception e) {
                copa.setTotal(0);
            }

        } else {
            copa.notifyDataSetChanged();
        }
        cola.updateList(recallOrders);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClosedOrderRecalled(ClosedOrderRecalled cor){
        // Stored before the detail views update, so later button taps act on this order.
        order = cor.order;
        updateOrder(cor.order);
        ola.updateList(cor.order);
        ola.notifyDataSetChanged();
    }

    public void close(View view) {
        this.finish();
    }

    /**
     * In HK mode the user first chooses between two languages, and the choice index becomes the
     * print language; elsewhere language 0 is used.
     */
    public void print(View view) {
        try {
            if (ePOSApplication.isHK())
                showSelection();
            else
                printOrder(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void reopen(View view) {
        try {
            if (order != null && order.id != null)
                new ReopenFullOrderTask(order.id).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showSelection() {
        new MaterialDialog.Builder(ePOSApplication.currentActivity)
                .title("选择语言").positiveText("取消")
                .items("中文", "英文")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        printOrder(position);
                    }
                })
                .show();
    }

    /**
     * The same fiscal-pending rule as the QR button blocks printing. NCS printers get an NCSTicket
     * with only the invoice mode bit set and do not use the language. Other printers get
     * order.language set and a PRINT_INVOICE job.
     */
    public void printOrder(int language) {
        if (ePOSApplication.isFiskalTrust && order != null) {
            if (order.response != null && (order.response.startsWith("FTSTATE") || order.response.length() == 0)) {
                VibrateUtil.vibrate(400);
                Alerter.create(ePOSApplication.currentActivity)
                        .setTitle("Fiscal update pending,please try later")
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();
                return;
            }
        }
        if (order != null) {
            if (NCSUtils.isNCSPrinter()) {
                long ext = 0;
                ext = BitUtils.setBit(ext, NCSTicket.MODE_INVOICE);
                HardwareManager.getHM(ePOSApplication.context).addJob(
                        NCSTicket.getToPrint(order, ext, -1));
            } else {
                order.language = language;
                HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE));
            }
        } else {
            if (ePOSApplication.isHK())
                UIManager.alert("请先选择账单");
            else
                UIManager.alert("Please Choose Order First");
        }
    }


    /**
     * Creates the dialog once and reuses it, and shows it only if it is not already visible;
     * errors are ignored.
     */
    @Override
    public void showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = DialogUtils.getProgressDialog(this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Hides the soft keyboard and starts a recall with the box text and -1 as the second argument;
     * results arrive later as ClosedOrderFound events.
     */
    public void search(View view){
        KeyboardUtils.hideSoftInput(this);
        new RecallClosedOrderTask(tvSearch.getText().toString(), -1).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events posted while the screen is stopped are not
        // delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
