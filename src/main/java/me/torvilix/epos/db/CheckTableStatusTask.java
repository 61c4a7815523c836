/*
 * Loads the table statuses off the UI thread and then repaints the floor plan with them.
 * doInBackground fills the shared tss list, either from the local TSManager when
 * NetCheck.isServer() is true or from a "TS_GET" request through WSClient otherwise. onPostExecute
 * then runs on the UI thread and reads that list. It resets every button in the current
 * ScreenShowActivity's tblBtns and then calls setStatus for each status, which picks oval or
 * rectangle painting. In isHKNew mode, table groups are loaded first so that they can supply label
 * suffixes, colours and the spreading of one status across grouped tables.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.data.TableStatus;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.NetCheck;
import me.torvilix.epos.socketio.TSManager;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.table.ui.TableButton;
import me.torvilix.epos.tablegroup.TableGroupManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;

/**
 * Loads table statuses off the UI thread and repaints the table buttons of the current
 * ScreenShowActivity. Each button's plain tag must hold a me.torvilix.epos.data.Button; the
 * R.id.tblid and R.id.tbllbl tags hold its table ID and label.
 */
public class CheckTableStatusTask extends AsyncTask<Void, Integer, Boolean> {
	/**
	 * Written only by doInBackground and read only by onPostExecute, which AsyncTask runs one
	 * after the other. getFromNet replaces this reference, while getFromLocal clears and refills
	 * the same list.
	 */
	List<TableStatus> tss = new ArrayList<TableStatus>();
	/**
	 * Open-table colour for tables that belong to a table group, used only in isHKNew mode.
	 */
	int PINK = Color.rgb(232,84,138);
	String TAG = "TSTS";
	/**
	 * The activity argument is not stored; onPostExecute looks up ePOSApplication.currentActivity
	 * when it runs.
	 */
	public CheckTableStatusTask(ScreenShowActivity activity) {
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Groups are loaded before the statuses so that getAllBros, getTG and getTGName in the UI
		// phase see the current grouping.
		if(ePOSApplication.isHKNew())
			TableGroupManager.getInstance().loadTG();
		if(NetCheck.isServer()){
			return getFromLocal();
		}else{
			return getFromNet();
		}
	}
	
	public Boolean getFromNet(){
		try{
			// Any exception returns false and leaves tss as it was, so onPostExecute only hides
			// the progress indicator.
			tss = WSClient.getInstance().execClientList("TS_GET", null, TableStatus.class);
		}catch(Exception ex){
			return false;
		}
		return true;
	}
	
	public Boolean getFromLocal(){
		try{
			// Clears the list first so that statuses from an earlier run on the same task object
			// are not kept.
			tss.clear();
			tss.addAll(TSManager.getAllTS());
			// Appends a status for the current order's table that holds only its ID and guest
			// count, so that table is painted even when TSManager has no entry for it. If
			// TSManager does have one, that table is painted twice and this entry, coming last,
			// wins.
			if(ePOSApplication.getCurrentOrder().tableID!=null){
				TableStatus ts = new TableStatus();
				ts.tableID = ePOSApplication.getCurrentOrder().tableID;
				ts.guestCount=ePOSApplication.getCurrentOrder().guests;
				tss.add(ts);
			}
		}catch(Exception ex){
			LogUtils.e(TAG, "error is" + ex.getMessage());
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The activity is read at completion time, so if the user has left ScreenShowActivity
		// nothing is hidden or repainted.
		BaseActivity act = ePOSApplication.currentActivity;
		if(act instanceof ScreenShowActivity){
			ScreenShowActivity s = (ScreenShowActivity)act;
			try{
				// Hiding the progress comes before the result check, so it is dismissed on failure
				// too.
				act.hideProgress();
			}catch(Exception e){ 
				e.printStackTrace();
			}
			if(!result){
				return ;
			}
		
			// Every button is reset before any status is applied, so a table missing from tss goes
			// back to its free look instead of keeping a stale colour.
			if (s.tblBtns.size() > 0) {
				
				Iterator<View> i = s.tblBtns.values().iterator();
				LogUtils.e(TAG, "reset all staus");
				while(i.hasNext())
					resetStatus(i.next());
				
				for (int j = 0; j < tss.size(); j++) {
					TableStatus ts = tss.get(j);
					if(ePOSApplication.isHKNew()){
						// In isHKNew mode one status is copied to every table in the same group. A
						// table ID with no button gives a null view, and setStatus catches and
						// logs the exception that follows.
						List<String> allTbl = TableGroupManager.getInstance().getAllBros(ts.tableID);
						if(allTbl.size()>0){
							for(int k = 0;k<allTbl.size();k++){
								String tbl = allTbl.get(k);
								View lv = s.tblBtns.get(tbl);
								setStatus(lv, ts);		
							}
						}else{
							View vtest = s.tblBtns.get(ts.tableID);
							setStatus(vtest, ts);
						}
					}else{
						View v = s.tblBtns.get(ts.tableID);
						LogUtils.e(TAG, " find" + s.tblBtns.size() + " " +ts.tableID);
						// In non-HK mode a status whose table has no button on this screen is
						// skipped.
						if (v != null) {
							setStatus(v, ts);
						}
					}
				}//end for(int j=0...)// tss
			}//end if
		}//end s
	}//end postExecute

	/**
	 * Rebuilds the caption from the view's tags. In isHKNew mode a plain Button gets the group
	 * name appended, so label "12" with group "A" shows "12A". If getTGName throws, the suffix
	 * stays empty.
	 */
	private void setTableButton(View v){
		String tblID = (String)v.getTag(R.id.tblid);
		String label = (String)v.getTag(R.id.tbllbl);
		String grpStr = "";
		if(ePOSApplication.isHKNew()){
			try{
				grpStr = TableGroupManager.getInstance().getTGName(tblID);
			}catch(Exception ex){}
		}
		
		if(v instanceof Button){
			if(grpStr.length()>0){
				((Button)v).setText(label+grpStr);
			}else{
				((Button)v).setText(label);
			}
		}else if(v instanceof TableButton){
			
			((TableButton)v).setCaption(label);
		}
	}

	/**
	 * Clears the R.id.table status tag. A round button in isHKNew mode gets a green oval. Any
	 * other button gets a flat background: 0x555555 grey when IS_GLOBAL() is true and not in HK
	 * mode, green otherwise, with light grey while pressed. The caption and the TableButton state
	 * are restored afterwards.
	 */
	private void resetStatus(View v) {
		me.torvilix.epos.data.Button sb = (me.torvilix.epos.data.Button) v.getTag();
		v.setTag(R.id.table, null);
		if (sb.round == 1 && ePOSApplication.isHKNew()) {
			if(ePOSApplication.isHKNew()){
				oldResetRound(v);
			}else{
				oldResetRound(v);
			}
		} else {
			StateListDrawable drawable = new StateListDrawable();
			drawable.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(Color.LTGRAY));
			if(ePOSApplication.IS_GLOBAL() && !ePOSApplication.isHKNew()){
				drawable.addState(new int[] {},
						new ColorDrawable(Color.rgb(0x55,0x55,0x55)));
			}else{
				drawable.addState(new int[] {}, new ColorDrawable(Color.GREEN));
			}
			v.setBackground(drawable);
		}
		setTableButton(v);
		
		boolean isButton = v instanceof TableButton;
		if (isButton) {
			((TableButton) v).resetStatus();
		}
		
		if (isButton && ePOSApplication.isHKNew())
			((TableButton) v).setTextColor(Color.BLACK);

		
	}

	/**
	 * Free look for a round button: a green oval, a light-grey oval while pressed, and black text.
	 */
	private void oldResetRound(View v) {
		me.torvilix.epos.data.Button sb = (me.torvilix.epos.data.Button) v.getTag();
		int c = sb.buttonColor;
		StateListDrawable sld = new StateListDrawable();
		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		ShapeDrawable drawable_pressed = new ShapeDrawable(new OvalShape());

		drawable_pressed.getPaint().setColor(Color.LTGRAY);
		drawable.getPaint().setColor(Color.GREEN);
		

		sld.addState(new int[] { android.R.attr.state_pressed },
				drawable_pressed);
		sld.addState(new int[] {}, drawable);

		v.setBackground(sld);
		if (v instanceof Button)
			((Button) v).setTextColor(Color.BLACK);
		if (v instanceof TableButton && ePOSApplication.isHKNew()) {
			((TableButton) v).setTextColor(Color.BLACK);
		}
	}

	/**
	 * Maps 0 to 4 to drawable resources and any other value to plain yellow. It uses the current
	 * activity as the Context, so that activity must not be null.
	 */
	public Drawable getDrawable(int status){
		Context ctx = ePOSApplication.currentActivity;
		switch(status){
			case 0:
				return ctx.getDrawable(R.drawable.tpress);
			case 1:
				return ctx.getDrawable(R.drawable.ta);
			case 2:
				return ctx.getDrawable(R.drawable.to);
			case 3:
				return ctx.getDrawable(R.drawable.tp);
			case 4:
				return ctx.getDrawable(R.drawable.tl);
			default:
				return new ColorDrawable(Color.YELLOW);
		}
		
		
	}
	/**
	 * Pressed state uses drawable 0. The normal state uses 3 when closing, else 4 when locked,
	 * else 2. Only a plain Button gets a text colour: black when locked, white otherwise.
	 */
	private void setRound(View v, TableStatus ts){
		me.torvilix.epos.data.Button sb = (me.torvilix.epos.data.Button) v.getTag();
		int c = sb.buttonColor;
		StateListDrawable sld = new StateListDrawable();
		Drawable drawable_static = getDrawable(0);
		Drawable drawable_pressed = getDrawable(1);
		Drawable drawable = (ts.isClosing() ? getDrawable(3) :(ts.isLocked()? getDrawable(4): getDrawable(2)));
		
		sld.addState(new int[] { android.R.attr.state_pressed },drawable_static);
		sld.addState(new int[] {}, drawable);

		v.setBackground(sld);
		if (v instanceof Button){
			if(ts.isLocked())
				((Button) v).setTextColor(Color.BLACK);
			else
				((Button) v).setTextColor(Color.WHITE);
		}else if (v instanceof TableButton){
			TableButton tb = ((TableButton)v);
			ts.isLocked();
		}
		
	}
	
	/**
	 * Oval painting. Checks are ordered closing, then locked, then OT, then open. In isHKNew mode
	 * an open table is pink if it belongs to a group and red if not. In other modes closing is
	 * yellow, locked is light grey, OT is red and open is 0xff4500.
	 */
	private void oldSetRound(View v, TableStatus ts) {
		me.torvilix.epos.data.Button sb = (me.torvilix.epos.data.Button) v.getTag();
		int c = sb.buttonColor;
		StateListDrawable sld = new StateListDrawable();
		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		ShapeDrawable drawable_pressed = new ShapeDrawable(new OvalShape());

		drawable_pressed.getPaint().setColor(Color.LTGRAY);
		
		if(ePOSApplication.isHKNew()){
			if(ts.isClosing()){
				drawable.getPaint().setColor(Color.YELLOW);
				if(v instanceof TableButton)
					((TableButton)v).setTextColor(Color.BLACK);
			}else if(ts.isLocked()){
				drawable.getPaint().setColor(Color.LTGRAY);
				if(v instanceof TableButton)
					((TableButton)v).setTextColor(Color.WHITE);
			}else if(ts.isOT()){
				drawable.getPaint().setColor(Color.rgb(0xff, 0x45, 0x00));
				if(v instanceof TableButton)
					((TableButton)v).setTextColor(Color.WHITE);
			}else{
				if (TableGroupManager.getInstance().getTG(ts.tableID) != null) {
					drawable.getPaint().setColor(PINK);
				} else {
					drawable.getPaint().setColor(Color.RED);
				}
				
				if(v instanceof TableButton)
					((TableButton)v).setTextColor(Color.WHITE);
			}
		}else{
			if(ts.isClosing()){
				drawable.getPaint().setColor(Color.YELLOW);
			}else if(ts.isLocked()){
				drawable.getPaint().setColor(Color.LTGRAY);
			}else if(ts.isOT()){
				drawable.getPaint().setColor(Color.RED);
			}else{
				drawable.getPaint().setColor(Color.rgb(0xff, 0x45, 0x00));
			}
		}
		
		sld.addState(new int[] { android.R.attr.state_pressed },drawable_pressed);
		sld.addState(new int[] {}, drawable);

		v.setBackground(sld);
		// These text colours are set after the branch colours above, so a TableButton in HK mode
		// ends up black even where white was set earlier.
		if (v instanceof Button)
			((Button) v).setTextColor(Color.BLACK);
		else if(v instanceof TableButton){
			((TableButton)v).setStatus(ts, sb);
			if(ePOSApplication.isHKNew()){
				((TableButton) v).setTextColor(Color.BLACK);
			}
		}
		
		// Runs last so the caption, including any group suffix, reflects the new status.
		setTableButton(v);
	}

	/**
	 * Rectangle painting with flat colours and the same order of checks as oldSetRound. Outside
	 * isHKNew mode an open table is green, the same colour resetStatus uses. Pressed is always
	 * light grey.
	 */
	private void oldSetRectangel(View v, TableStatus ts) {
		me.torvilix.epos.data.Button sb = (me.torvilix.epos.data.Button) v.getTag();
		int c = sb.buttonColor;

		if(ePOSApplication.isHKNew()){
			StateListDrawable sld = new StateListDrawable();
			sld.addState(new int[] { android.R.attr.state_pressed },new ColorDrawable(Color.LTGRAY));
			if(ts.isClosing()){
				sld.addState(new int[] {}, new ColorDrawable(Color.YELLOW));
				if(v instanceof TableButton)
					((TableButton)v).setTextColor(Color.BLACK);
			}else if(ts.isLocked()){
				sld.addState(new int[] {}, new ColorDrawable(Color.LTGRAY));
				if(v instanceof TableButton)
					((TableButton)v).setTextColor(Color.WHITE);
			}else if(ts.isOT()){
				sld.addState(new int[] {}, new ColorDrawable(Color.RED));
				if(v instanceof TableButton)
					((TableButton)v).setTextColor(Color.WHITE);
			}else{
				if (TableGroupManager.getInstance().getTG(ts.tableID) != null) {
					sld.addState(new int[] {}, new ColorDrawable(PINK));
				} else {
					sld.addState(new int[] {}, new ColorDrawable(Color.RED));
				}
				if(v instanceof TableButton)
					((TableButton)v).setTextColor(Color.WHITE);
			}
			v.setBackground(sld);
			if(v instanceof TableButton)
				((TableButton)v).setStatus(ts, sb);
		}else{
			StateListDrawable sld = new StateListDrawable();
			sld.addState(new int[] { android.R.attr.state_pressed },new ColorDrawable(Color.LTGRAY));
			if(ts.isClosing()){
				sld.addState(new int[] {}, new ColorDrawable(Color.YELLOW));
			}else if(ts.isLocked()){
				sld.addState(new int[] {}, new ColorDrawable(Color.LTGRAY));
			}else if(ts.isOT()){
				sld.addState(new int[] {}, new ColorDrawable(Color.RED));
			}else{
				sld.addState(new int[] {}, new ColorDrawable(Color.GREEN));
			}
			v.setBackground(sld);
			if(v instanceof TableButton)
				((TableButton)v).setStatus(ts, sb);
		}
	}

	/**
	 * Stores the status in the R.id.table tag, which resetStatus clears again. Round buttons in
	 * isHKNew mode go to the oval path and all others to the rectangle path. Any exception, such
	 * as a null view or a wrong tag type, is logged and swallowed, so one bad button does not stop
	 * the loop in onPostExecute.
	 */
	private void setStatus(View v, TableStatus ts) {
		try{
			me.torvilix.epos.data.Button sb = (me.torvilix.epos.data.Button)v.getTag();
			v.setTag(R.id.table, ts);
			if(sb.round ==1 && ePOSApplication.isHKNew()){
				oldSetRound(v, ts);
			}else{
				oldSetRectangel(v, ts);
			}
		}catch(Exception ex){
			Log.e("HKHK", "error set status " +ex.getMessage());
		}
	}
}
