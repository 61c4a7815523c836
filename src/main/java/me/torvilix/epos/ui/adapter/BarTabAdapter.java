/*
 * Renders each order in the shared ePOSApplication.recallOrders list as a button for the recall
 * screen. getView labels the button from the order's tab, table or id, and tags it with a Pair of
 * order id and tab name. Clicks and long clicks hand that tag to RecallActivity.returnResult.
 * Locked orders get no listeners, so they cannot be picked.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.RecallActivity;

public class BarTabAdapter extends BaseAdapter implements View.OnClickListener,View.OnLongClickListener
{
    public String                TAG     = "SCREENADAPTER";
    public RecallActivity context;
    int type;
    
    public BarTabAdapter(RecallActivity context, int type)
    {
        this.context = context;
        this.type = type;
    }
    
    @Override
    public int getCount()
    {
		// A null shared list counts as empty.
		return ePOSApplication.recallOrders != null ? ePOSApplication.recallOrders.size():0;
    }
    
    @Override
    public Object getItem(int position)
    {
        return null;
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public View getView(int position,View convertView,ViewGroup parent)
    {
        Button button;
        View v = convertView;
        Order info = ePOSApplication.recallOrders.get(position);
        
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.recall_button_view,parent,false);
        }
        button = (Button)v.findViewById(R.id.button);
        try
        {
        	
        	button.setTextColor(Color.WHITE);
        	button.setGravity(Gravity.CENTER);
			// Locked orders lose both click and long-click listeners, so tapping them does
			// nothing.
			if(!info.isLocked()){
				button.setClickable(true);
				button.setOnClickListener(this);
			} else {
				button.setClickable(false);
				button.setOnClickListener(null);
			}
	        button.setOnLongClickListener(info.isLocked() ? null : this);
	        // Handheld buttons take a third of the width minus 50 and a fifth of it for height;
	        // with WIDTH 1080 that is 343 by 206. Otherwise they are square at a tenth, 103 by
	        // 103.
	        if(ePOSApplication.IS_HAND_HELD){
	        	button.setTextSize(10);
	        	button.getLayoutParams().width = (ePOSApplication.WIDTH-50)/3;
	        	button.getLayoutParams().height = (ePOSApplication.WIDTH-50)/5;
	        } else {
	        	button.setTextSize(15);
	        	button.getLayoutParams().width = (ePOSApplication.WIDTH-50)/10;
	        	button.getLayoutParams().height = (ePOSApplication.WIDTH-50)/10;
	        }
	        String lockName ="LOCKED";
	        // Labels are overwritten in order, so the last match wins. Tab or HELD is set first,
	        // then the right-aligned id (or HELD) when there is neither tab nor table, and finally
	        // a non-empty table id replaces everything.
	        if(info.tabName!=null){				
		        button.setText("  Tab:"+info.tabName+" "+
		        			(!info.isLocked() ? "":lockName)+"\n"+info.startByStaffName);
		    }else{
		    	button.setText("  HELD "+(!info.isLocked()  ? "":lockName)+"\n"+info.startByStaffName);
		    }
	        if(info.tabName==null && info.tableID ==null){
	        	if(info.getID() !=null){
	        		try{
	        			button.setText(""+StringUtil.rightAdjust(info.getID()+"",4)+"\n"+info.startByStaffName);
	        		} catch (Exception e) {
						e.printStackTrace();
					}
	        	} else {
	        		try{	        			
	        			button.setText("  HELD\n"+info.startByStaffName);
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
	        if(info.tableID!=null && info.tableID.length()>0){
	        	button.setText("Table:"+info.tableID+"\n"+info.startByStaffName);
	        }
	        // onClick and onLongClick cast this tag back to the same Pair type.
	        button.setTag(new Pair<Long, String>(info.id, info.tabName));
        }catch(Exception e){
        	e.printStackTrace();
        }
        return button;
    }

	@Override
	public void onClick(View v) {
		context.returnResult((Pair<Long, String>)v.getTag());
	}

	@Override
	public boolean onLongClick(View v) {
		context.returnResult((Pair<Long, String>)v.getTag());
		// Returning false leaves the long press unconsumed, so the framework may still deliver a
		// normal click afterwards.
		return false;
	}
}
