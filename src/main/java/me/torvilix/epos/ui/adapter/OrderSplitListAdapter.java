/*
 * Shows one numbered button for each order id in a split list and treats a tap as a request to
 * switch to that split. A tap first checks the current order from ePOSApplication. Unsent new
 * items block the switch. If positions are selected in ePOSApplication.selectedPositions, a
 * split-by-item dialog opens, and its OK hands the chosen quantities to OrderManager.splitByItem.
 * Otherwise a RecallSplitTask is started for the tapped id. The dialog depends on orderID having
 * been set by the tap that opened it.
 */
package me.torvilix.epos.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.RecallSplitTask;
import me.torvilix.epos.ePOSApplication;

public class OrderSplitListAdapter extends RecyclerView.Adapter
        implements  View.OnClickListener{
    /**
     * Order ids in button order; a button's 1-based label is its index here plus one.
     */
    private List<Long> datas = new ArrayList(10);
    /**
     * Index into datas of the highlighted button; onBindViewHolder resets it to 0 when it falls
     * outside the list.
     */
    public int selecledIdx = 0;
    /**
     * Id of the most recently tapped entry; the split dialog's OK button reads it when pressed.
     */
    private Long orderID = null;

    /**
     * The selection index is not reset here; if the new list is shorter, the next bind sets it
     * back to 0.
     */
    public void updateList(List<Long> orderIdList) {
        datas.clear();
        datas.addAll(orderIdList);
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return datas.get(position);
    }

    public void onClick(View v) {
        try {
            // The tag is the Integer position stored on the button by onBindViewHolder.
            int at = ((Integer) v.getTag()).intValue();
            // The index and orderID are updated before any check, so they keep the tapped entry
            // even when a later check returns early.
            selecledIdx = at;
            orderID = datas.get(at);

            Order order = ePOSApplication.getCurrentOrder();
            if(order.id == orderID){
                return;
            }
            // This check comes first, so a switch or split is refused while the current order
            // still has unsent items.
            if (order.hasNewItems()) {
                Alerter.create(ePOSApplication.currentActivity)
                        .setTitle("Please Send New Items First!")
                        .setBackgroundColorRes(R.color.material_red_600)
                        .setIcon(R.drawable.ic_error_white_24dp)
                        .show();
                VibrateUtil.vibrate(400);
                return;
            }
            // Any selected positions make the tap a split-by-item request instead of a recall of
            // the tapped split.
            if(needSplitItem()){
                if(OrderManager.getInstance().canSplit()){
                    showInputSplitByItemDialog();
                }else{
                    Alerter.create(ePOSApplication.currentActivity)
                            .setTitle("Please Send Order First!")
                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();
                    VibrateUtil.vibrate(400);
                }
            }else {
                // The list is redrawn straight away so the highlight moves to the tapped button.
                new RecallSplitTask(orderID).execute();
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Any exception raised during the tap, such as from the cast of the tag, is only
            // printed, and the tap then has no further effect.
            e.printStackTrace();
        }
    }

    private boolean needSplitItem() {
        return ePOSApplication.selectedPositions.size() > 0 ;
    }

    private void showInputSplitByItemDialog(){
        View view = LayoutInflater.from(ePOSApplication.currentActivity).inflate(R.layout.view_split_by_item, null);

        RecyclerView rvList = (RecyclerView) view.findViewById(R.id.rvSplit);
        // updateData fills the adapter before it is attached; getData supplies the edited items
        // when OK is pressed.
        final OrderSplitItemListAdapter adapter = new OrderSplitItemListAdapter();
        adapter.updateData();
        rvList.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 1));
        rvList.setAdapter(adapter);

        final AlertDialog dialog = new AlertDialog.Builder(ePOSApplication.currentActivity)
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        List<Orderitem> ois = adapter.getData();
                        // orderID is read at the moment OK is pressed, not when the dialog was
                        // opened.
                        OrderManager.getInstance().splitByItem(orderID, ois);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        // Resizes the dialog when the soft keyboard opens so the quantity list stays reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog's buttons only exist once it is shown, so their text size is set in the show
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button yesBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                yesBtn.setTextSize(30);

                Button noBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                noBtn.setTextSize(30);
            }
        });

        dialog.show();


        // let the quantity fields inside the dialog receive focus and the soft keyboard
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_order_split_id, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        Long id = datas.get(position);
        ViewHolder holder = (ViewHolder)vh;
        // The label counts from 1, so position 0 reads "1".
        holder.id.setText("" + (position + 1));
        holder.id.setTag(new Integer(position));
        holder.id.setOnClickListener(this);
        Context c = ePOSApplication.currentActivity;
        // Example: with 3 entries and index 2 highlighted, an update to 2 entries resets the index
        // to 0, so the first button is highlighted.
        if(selecledIdx >= datas.size()){
            selecledIdx = 0;
        }
        if(position == selecledIdx){
            holder.id.setBackground(c.getDrawable(R.drawable.btnwhiteblackstate));
            holder.id.setTextColor(Color.BLACK);
        }else{
            holder.id.setBackground(c.getDrawable(R.drawable.btnblackwhitestate));
            holder.id.setTextColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView id;

        public ViewHolder(View view){
            super(view);
            id = (TextView)view.findViewById(R.id.orderid);
        }
    }
}
