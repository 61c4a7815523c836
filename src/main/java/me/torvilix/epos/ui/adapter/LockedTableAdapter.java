/*
 * Shows table and tab statuses as a grid of square buttons, each with its elapsed times and order
 * total. setData replaces the list and redraws the grid. getView builds each label and colors the
 * button by its lock state. Tapping a locked button opens a confirmation dialog. Its OK button
 * starts UnlockLockedTableTask for that status and finishes the current activity.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.TableStatus;
import me.torvilix.epos.db.UnlockLockedTableTask;
import me.torvilix.epos.ePOSApplication;

public class LockedTableAdapter extends BaseAdapter
     implements View.OnClickListener {
    

   public String TAG = "SCREENADAPTER";

   SimpleDateFormat sdf = new SimpleDateFormat("HH:ss");
   
   /**
    * Parses the stored start and update timestamps, which include milliseconds.
    */
   DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
   
   private List<TableStatus> tss = null;

   /**
    * Gets the elapsed time from the timestamp to now in whole hours and minutes. For example,
    * 9,000 seconds gives hour 2 and minute (9000 - 7200) / 60 = 30. Both parts go through
    * StringUtil.rightAdjust with width 2 and filler 0. Hours are not wrapped at 24. A null or
    * unparseable time leaves the default 00:00.
    */
   public String openedTime(String time){
	   String ret = "00:00";
	   try{
		   Long startT = df.parse(time).getTime();
		   Long now = System.currentTimeMillis();
		   Long diff = now - startT;
		   diff /= 1000;
		   Long hour = diff/3600;
		   Long min = (diff - (hour * 60 * 60)) / 60;
		   
		   ret = StringUtil.rightAdjust(hour +"", 2, "0") +":"+  StringUtil.rightAdjust(min+"", 2, "0");
	   }catch(Exception e){
		   
	   }
	   return ret;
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
   public int getCount() {
	   // Before setData is called there is no list, so the grid is empty.
	   if(tss != null){
		   return tss.size();
	   }
       return 0;
   }

   public void setData(List<TableStatus> data){
	   tss = data;
	   notifyDataSetChanged();
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
        // getCount keeps the position within the list that setData supplied.
        TableStatus ts = tss.get(position);

       View SCView = convertView;
       if(SCView == null){
           SCView = LayoutInflater.from(ePOSApplication.currentActivity).inflate(R.layout.locked_button_view, parent, false);
       }
       Button b= (Button)SCView.findViewById(R.id.button);
       b.setTextSize(13f);
       b.setTextColor(Color.WHITE);
       b.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
       b.setOnClickListener(this);
       // When both tableID and tab are set, the tab label wins because it is set second. When
       // neither is set, a reused button keeps its earlier text.
       if(ts.tableID != null){
	       b.setText("Tbl:"+ts.tableID+"\nTerm#"+ts.termID+" G:"+ts.guestCount+"\nTime:"+openedTime(ts.startTime)+"/"+openedTime(ts.time)+"\n"
	    		   +"Total:"+ePOSApplication.currency.getDF().format(ts.ordTotal)+"\n");
       }
       if(ts.tab != null){
	       b.setText("Tab:"+ts.tab+"\nTerm#"+ts.termID+" G:"+ts.guestCount+"\nTime:"+openedTime(ts.startTime)+"/"+openedTime(ts.time)+"\n"
	    		   +"Total:"+ePOSApplication.currency.getDF().format(ts.ordTotal)+"\n");
       }
       // onClick reads this status back from the tag.
       b.setTag(ts);
       // Makes the button square at one eleventh of ePOSApplication.WIDTH minus 50. For example, a
       // width of 1330 gives 1280 / 11 = 116.
       b.getLayoutParams().width = (ePOSApplication.WIDTH - 50)/11;
       b.getLayoutParams().height =  (ePOSApplication.WIDTH - 50)/11;
       // Only locked statuses stay clickable and are drawn gray. Unlocked ones are drawn green and
       // take no taps, even though a listener is set.
       if(ts.isLocked()){
           b.setBackgroundColor(Color.GRAY);
           b.setTextColor(Color.WHITE);
           b.setClickable(true);
       }else{
           b.setBackgroundColor(Color.GREEN);
           b.setTextColor(Color.BLACK);
           b.setClickable(false);
       }
       return b;
   }


    @Override
    public void onClick(View v) {
        showConfirm((TableStatus) v.getTag());
    }



    /**
     * Cancel only closes the dialog. OK closes it, starts the unlock task for this status and
     * finishes the current activity without waiting for the task to complete.
     */
    private void showConfirm(final TableStatus ts){
        final NormalDialog dialog = new NormalDialog(ePOSApplication.currentActivity);
        dialog.isTitleShow(false)
                .cornerRadius(5)
                .content("\nAre you sure to unlock the table: "+ts.tableID+"?\n\n")
                .contentTextSize(20)
                .contentGravity(Gravity.CENTER)
                .contentTextColor(Color.BLACK)
                .dividerColor(Color.parseColor("#222222"))
                .btnTextSize(20,20)
                .btnText("Cancel", "OK")
                .widthScale(0.45f)
                .heightScale(0.8f)
                .show();

        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        new UnlockLockedTableTask(ts).execute();
                        ePOSApplication.currentActivity.finish();
                    }
                });
    }
}
