/*
 * Binds each Terminal to a tile labelled with its site field: green with black text when online,
 * red with white text otherwise. The adapter holds the caller's list, not a copy, so
 * notifyDataSetChanged after the flags change redraws the new states.
 */
package me.torvilix.epos.socketio.status;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.db.Terminal;
import me.torvilix.epos.ePOSApplication;

public class TillAdapter extends RecyclerView.Adapter {
    List<Terminal> datas = null;
    public TillAdapter(List<Terminal> data){
        datas = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(ePOSApplication.context).inflate(R.layout.view_net_till, viewGroup, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
    {

        Terminal t = datas.get(i);
        ViewHolder vh = (ViewHolder)viewHolder;
        vh.id.setGravity(Gravity.CENTER);

        vh.id.setText(t.site);
        // Both branches set the background and the text colour, because a recycled holder keeps
        // whatever the previously bound terminal left.
        if(t.online) {
            vh.vg.setBackgroundColor(Color.GREEN);
            vh.id.setTextColor(Color.BLACK);
        }
        else {
            vh.vg.setBackgroundColor(Color.RED);
            vh.id.setTextColor(Color.WHITE);
        }

    }
    @Override
    public int getItemCount() {
        return datas.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView id;
        public ViewGroup main;
        public ViewGroup vg;
        public ViewHolder(View v) {
            super(v);
            // The item layout must contain btnTill and holder, or these casts and later setters
            // fail.
            id = (TextView) v.findViewById(R.id.btnTill);
            vg = (ViewGroup)v.findViewById(R.id.holder);
        }
    }
}
