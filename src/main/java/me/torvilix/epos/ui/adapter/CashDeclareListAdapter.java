/*
 * Lists the media marked for the deposit list, sorted by record id, for entering declared cash.
 * Each row is a monospaced name plus an amount field. One row at a time is selected through
 * currentIdx and drawn red; focusing a row's field selects it. The number pad feeds typed amounts
 * in through setQty, which stores them in mediaAmts and can step to the next row. Each row view
 * carries its EditText as a tag, which is how resetBG and setQty reach the field of a visible row.
 */
package me.torvilix.epos.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.ui.activity.CashDeclareActivity;

public class CashDeclareListAdapter extends BaseAdapter implements View.OnClickListener{

	private CashDeclareActivity mContext;
	
	private ListView lv;
	
	private List<Media> datas = new ArrayList<Media>();
	
	/**
	 * Adapter position of the selected row; -1 means none is selected.
	 */
	public int currentIdx = -1;
	
	public static DecimalFormat DF = new DecimalFormat("");
	
	public HashMap<Media, Double> mediaAmts = new HashMap<Media, Double>();
	
	public CashDeclareListAdapter(CashDeclareActivity context, ListView lv){
		this.mContext = context;
		this.lv = lv;
		reset();
	}
	
	public void resetBG(int idx){
		try{
			// Converts an adapter position to a child index: position 5 with the first visible row
			// at 3 gives child 2. A row that is off screen, or an idx of -1, yields no child, and
			// the exception is only printed.
			EditText et = (EditText)((lv.getChildAt(idx - lv.getFirstVisiblePosition())).getTag());
			et.setBackgroundColor(Color.WHITE);
			et.setTextColor(Color.BLACK);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Input that does not parse as a number, or having no selected row, throws inside the try and
	 * is silently ignored, so nothing is stored. With getNext the selection moves down one row;
	 * past the last row, the next call fails the same way.
	 */
	public void setQty(String qty, boolean getNext){
		try {
			Media media = datas.get(currentIdx);
			mediaAmts.put(media, Double.valueOf(qty));
			EditText et = ((EditText)(lv.getChildAt(currentIdx - lv.getFirstVisiblePosition())).getTag());
			if(et!=null){
				et.setText(DF.format(Double.valueOf(qty)));
			}
			if(getNext){
				lv.setItemChecked(currentIdx, false);
				currentIdx = currentIdx+1;
				lv.setItemChecked(currentIdx, true);
				this.notifyDataSetChanged();
			}
		} catch (Exception e) {}
	}
	
	public Context getContext() {
		return mContext;
	}

	public List<Media> getDatas() {
		return datas;
	}

	private void buildDeclareItems(){
		datas.clear();
		Collection<Media> medias = DataSource.getAllMedias().values();
		Iterator<Media> it = medias.iterator();
		List<Media> temp = new ArrayList<Media>();
		while(it.hasNext()){
			Media media = it.next();
			// A null InDepositList counts as false.
			if(media.InDepositList != null && media.InDepositList){
				temp.add(media);
			}
		}
		//根据index进行排序
		Collections.sort(temp, new Comparator<Media>() {
			@Override
			public int compare(Media o1, Media o2) {
				return o1.recordID.compareTo(o2.recordID);
			}
		});
		datas.addAll(temp);
	}
	
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call rather than reusing convertView, so listeners and
		// tags never carry over.
		View _v = LayoutInflater.from(mContext).inflate(R.layout.cash_declare,
				parent, false);
		Media media = datas.get(position);
		TextView name = (TextView) _v.findViewById(R.id.name);
		final EditText qty = (EditText) _v.findViewById(R.id.qty);
		name.setTypeface(Typeface.MONOSPACE);
		String index = ""+media.recordID;
		index = StringUtil.rightAdjust(index, 6);
		String mediaName = media.Name;
		mediaName = StringUtil.leftAdjust(mediaName, 22);
		name.setText(index + "  " + mediaName);
		name.setOnClickListener(this);
		name.setTag(media);
		Double _temp = mediaAmts.get(media);
		if(_temp != null){
			qty.setText(DF.format(_temp));
		}else{
			qty.setText(DF.format(0));
		}
		// Runs both when the field gains focus and when it loses it. It clears the colours of the
		// previously selected row, selects this one, and resets the pad's shared value to 0 so the
		// next key starts a new number.
		qty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (currentIdx != position) {
					resetBG(currentIdx);
			}
			currentIdx = position;
			qty.setBackgroundColor(Color.RED);
			qty.setTextColor(Color.WHITE);
			notifyDataSetChanged();
				CashDeclareNumberPadAdapter.value = "0";
			}
		});
		if(position == currentIdx){
			qty.setBackgroundColor(Color.RED);
			qty.setTextColor(Color.WHITE);
		} else {
			qty.setBackgroundColor(Color.WHITE);
			qty.setTextColor(Color.BLACK);
		}
		// resetBG and setQty rely on this tag to find the amount field.
		_v.setTag(qty);
		return _v;
	}

	public void reset(){
		buildDeclareItems();
		notifyDataSetChanged();
		//reset data
		currentIdx = -1;
	}
	
	@Override
	public void onClick(View v) {

	}

}
