/*
 * Draws one numbered page button per page of closed-order results and highlights the current page
 * in yellow. setTotal fixes the page count, resets the selection to the first page and redraws the
 * list. A button click stores its position as the current page and starts a RecallClosedOrderTask
 * with the search field's text and that page index.
 */
package me.torvilix.epos.ui.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.torvilix.epos.R;
import me.torvilix.epos.db.RecallClosedOrderTask;

public class ClosedOrderListPagerAdapter extends RecyclerView.Adapter
{
    /**
     * Page count shown by getItemCount; setTotal keeps it at 1 or more.
     */
    private int total = 0;
    /**
     * Zero-based index of the highlighted page, reset to 0 by setTotal and set by a button click.
     */
    public int currentIndex = 0;
    /**
     * Supplies both the search string passed to the recall task and the Context used to load the
     * default button drawable.
     */
    public TextView tvSearch;

    public ClosedOrderListPagerAdapter(TextView tvSearch) {
        this.tvSearch = tvSearch;
    }

    public Object getItem(int pos) {
        return pos;
    }

    public void setTotal(int total) {
        // A total of 0 still shows one page button, so the list is never empty and page 1 (index
        // 0) can be pressed.
        if (total == 0)
            this.total = 1;
        else
            this.total = total;
        currentIndex = 0;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.pager_button_view, parent,
                false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        // Only the current page gets a solid yellow background; every other button gets the
        // btnstate drawable again, because a recycled holder may still carry yellow from an
        // earlier bind.
        if (position == currentIndex)
            viewHolder.btnIndex.setBackgroundColor(Color.YELLOW);
        else
            viewHolder.btnIndex.setBackground(ContextCompat.getDrawable(tvSearch.getContext(), R.drawable.btnstate));
        // Labels are one-based, so position 0 reads "1".
        viewHolder.btnIndex.setText((position + 1) + "");
        viewHolder.btnIndex.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the field changes here; buttons already on screen keep their colours until
                // they are bound again.
                currentIndex = position;
                // The page index is passed zero-based, exactly as RecyclerView gives it.
                RecallClosedOrderTask task = new RecallClosedOrderTask(tvSearch.getText().toString(), position);
                task.execute(new Void[0]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return total;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Button btnIndex;

        public ViewHolder(View view) {
            super(view);
            btnIndex = view.findViewById(R.id.btnIndex);
        }
    }

}
