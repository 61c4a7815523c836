/*
 * A meal period record is loaded from a positional CSV row and persisted by ORMLite. It holds up
 * to seven start/end strings, one pair per weekday. updateArray copies those pairs into the
 * timeRanges array, stripping each string down to its time part. inRange and debug read that
 * array, and updateEnd rewrites its end times from another period. updateArray must therefore run
 * before any of those methods.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.litesuits.android.log.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "mealperiod")
@CsvDataType()
public class MealPeriod implements WBOItem{
	/**
	 * CSV positions 1 to 4 are read from the row but have no DatabaseField, so they are never
	 * stored.
	 */
	@CsvField(pos = 1)
	public String tableName;
	@CsvField(pos = 2)
	public String command;
	@CsvField(pos = 3)
	public String effectiveDate;
	@CsvField(pos = 4)
	public Boolean sendToNetwork;
    @CsvField(pos = 5)
	@DatabaseField(id=true)
	public Long id;
    @CsvField(pos = 6)
	@DatabaseField
	public String name;    
    @CsvField(pos = 7)
	@DatabaseField
	public String timeRange1Start;
    @CsvField(pos = 8)
	@DatabaseField
	public String timeRange1End;
    @CsvField(pos = 9)
	@DatabaseField
	public String timeRange2Start;
    @CsvField(pos = 10)
	@DatabaseField
	public String timeRange2End;
    @CsvField(pos = 11)
	@DatabaseField
	public String timeRange3Start;
    @CsvField(pos = 12)
	@DatabaseField
	public String timeRange3End;
    @CsvField(pos = 13)
	@DatabaseField
	public String timeRange4Start;
    @CsvField(pos = 14)
	@DatabaseField
	public String timeRange4End;
    @CsvField(pos = 15)
	@DatabaseField
	public String timeRange5Start;
    @CsvField(pos = 16)
	@DatabaseField
	public String timeRange5End;
    @CsvField(pos = 17)
	@DatabaseField
	public String timeRange6Start;
    @CsvField(pos = 18)
	@DatabaseField
	public String timeRange6End;
    @CsvField(pos = 19)
	@DatabaseField
	public String timeRange7Start;
    @CsvField(pos = 20)
	@DatabaseField
	public String timeRange7End;
    @CsvField(pos = 21)
	@DatabaseField
    public String LastUpdateTime;
    
    /**
     * Slot i is read by inRange for Calendar.DAY_OF_WEEK i+1, so slot 0 is Sunday. Until
     * updateArray runs, every slot is null.
     */
    public TS[] timeRanges = new TS[7];
    /**
     * Each call builds fresh TS objects from the string fields, which discards any end times set
     * earlier by updateEnd.
     */
    public void updateArray(){
    
        
    	timeRanges[0] = new TS(timeRange1Start, timeRange1End);
    	
    	timeRanges[1] = new TS(timeRange2Start, timeRange2End);
    	
    	timeRanges[2] = new TS(timeRange3Start, timeRange3End);
    	
    	timeRanges[3] = new TS(timeRange4Start, timeRange4End);
    	
    	timeRanges[4] = new TS(timeRange5Start, timeRange5End);
    	
    	timeRanges[5] = new TS(timeRange6Start, timeRange6End);
    	
    	timeRanges[6] = new TS(timeRange7Start, timeRange7End);
    	
    	
    }
    
    /**
     * Makes each weekday of this period end where the same weekday of mlp starts. Both objects
     * must already have run updateArray.
     */
    public void updateEnd(MealPeriod mlp){
    	
    	for(int i=0;i<7;i++){
    		String freezeTimeFrom = mlp.timeRanges[i].from;
    		this.timeRanges[i].to = freezeTimeFrom;
    	}
    }
    
	/**
	 * Compares HH:mm text against the day's range. The start is inclusive and the end is
	 * exclusive. If from is greater than to, the range wraps past midnight. For example, with
	 * 22:00-02:00, 23:00 is in range and 10:00 is not. A null bound makes the result false.
	 */
	public boolean inRange(Date time){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
		String now = df.format(time);
		TS tr = timeRanges[day_of_week-1];
		if(tr.from!=null && tr.to!=null){
			if(tr.from.compareTo(tr.to)>0){
				return (now.compareTo(tr.from)<0&&now.compareTo(tr.to)>=0 )?false:true;
			}else{
				return (now.compareTo(tr.from)<0 || now.compareTo(tr.to)>=0)?false:true;
			}
		}else return false;
		
	}
	
	private boolean inTimeRange(String time,String from,String to){
		
		if(time.compareTo(from)>=0){
			time.compareTo(to);
		}
		
		return false;
	}
	
	/**
	 * The pattern is zero-padded 24-hour time, so string comparison in inRange matches clock
	 * order.
	 */
	DateFormat df = new SimpleDateFormat("HH:mm");	
	
	class TS{
		public TS(String from, String to){
			// Keeps the text from index 11 onward, so a value shorter than 11 characters throws. A
			// null value leaves the bound null.
			if(from!=null)this.from = from.substring(11);
	    	if(to!=null)this.to= to.substring(11);
		}
		String from;
		String to;
	}

	@Override
	public String getTag() {
		return "MLP";
	}

	@Override
	public void debug() {
		// Logs each weekday slot as from-to, printing null for a missing bound. It needs
		// updateArray to have run first.
		String s = "MP" + id +"\n";
		for(int i=0;i<7;i++){		
			s += timeRanges[i].from+"-"+timeRanges[i].to + "\n";
		}
		Log.e("GUESTLINE", id + " > " + s);
		
	}    

}
