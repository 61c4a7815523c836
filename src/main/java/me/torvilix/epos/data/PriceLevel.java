/*
 * Describes one price level as an ORMLite row in the pricelevel table and a JSefa CSV record, and
 * decides whether it applies at a given moment. updateData cuts each raw timeRangeN start and end
 * down to the text after its first space and stores it per day index in trStart and trEnd.
 * getPriceLevel then checks the disabled flag, the date window and that day's range. It returns a
 * PriceLevelResult with the level number and the time the range ends. updateData must run after
 * loading, or every day counts as out of range.
 */
package me.torvilix.epos.data;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.sf.jsefa.csv.annotation.CsvDataType;
import net.sf.jsefa.csv.annotation.CsvField;

@DatabaseTable(tableName = "pricelevel")
@CsvDataType
public class PriceLevel implements WBOItem, Comparable<PriceLevel>{
    @DatabaseField(id=true)
    @CsvField(pos = 5)
    public Long id;

    @DatabaseField
    @CsvField(pos = 6)
    public String name;

    @DatabaseField
    @CsvField(pos = 7)
    public int Priority;

    /**
     * Position 9 is declared before startDate at position 8. The CSV column follows pos, not field
     * order.
     */
    @DatabaseField
    @CsvField(pos = 9)
    public String endDate;

    @DatabaseField
    @CsvField(pos = 8)
    public String startDate;

    @DatabaseField
    @CsvField(pos = 33)
    public int RevenueCenter;

    @DatabaseField
    @CsvField(pos = 10)
    public Boolean disabled;

    @DatabaseField
    @CsvField(pos = 11)
    public String timeRange1Start;

    @DatabaseField
    @CsvField(pos = 12)
    public String timeRange1End;

    @DatabaseField
    @CsvField(pos = 13)
    public String timeRange2Start;

    @DatabaseField
    @CsvField(pos = 14)
    public String timeRange2End;

    @DatabaseField
    @CsvField(pos = 15)
    public String timeRange3Start;

    @DatabaseField
    @CsvField(pos = 16)
    public String timeRange3End;

    @DatabaseField
    @CsvField(pos = 17)
    public String timeRange4Start;

    @DatabaseField
    @CsvField(pos = 18)
    public String timeRange4End;

    @DatabaseField
    @CsvField(pos = 19)
    public String timeRange5Start;

    @DatabaseField
    @CsvField(pos = 20)
    public String timeRange5End;

    @DatabaseField
    @CsvField(pos = 21)
    public String timeRange6Start;

    @DatabaseField
    @CsvField(pos = 22)
    public String timeRange6End;

    @DatabaseField
    @CsvField(pos = 23)
    public String timeRange7Start;

    @DatabaseField
    @CsvField(pos = 24)
    public String timeRange7End;

    @DatabaseField
    @CsvField(pos = 25)
    public Boolean orderType1;
    @DatabaseField
    @CsvField(pos = 26)
    public Boolean orderType2;
    @DatabaseField
    @CsvField(pos = 27)
    public Boolean orderType3;
    @DatabaseField
    @CsvField(pos = 28)
    public Boolean orderType4;
    @DatabaseField
    @CsvField(pos = 29)
    public Boolean orderType5;
    @DatabaseField
    @CsvField(pos = 30)
    public Boolean orderType6;
    @DatabaseField
    @CsvField(pos = 31)
    public Boolean orderType7;
    @DatabaseField
    @CsvField(pos = 32)
    public Boolean orderType8;


    @CsvField(pos = 1)
    public String tableName;

    @CsvField(pos = 2)
    public String command;

    @CsvField(pos = 4)
    public Boolean sendToNetwork;

    @CsvField(pos = 3)
    public String effectiveDate;

    @DatabaseField
    @CsvField(pos = 34)
    public String LastUpdateTime;

    /**
     * Returns level -1 with an empty end time whenever the level does not apply. day indexes
     * trStart and trEnd. today and now are compared as plain strings, so they must use the same
     * fixed-width layouts as the stored values for string order to match time order.
     */
    public PriceLevelResult getPriceLevel(String today, String now, int day){

        if(disabled){
            return new PriceLevelResult(-1,"");
        }

        Log.e("USEPRL","starttime "+startDate +" endDate " + endDate);

        // The date window applies only when both bounds are set, and it includes both ends: today
        // equal to startDate or endDate still passes.
        if(startDate!=null&&endDate!=null) {
            if (today.compareTo(startDate) < 0 || today.compareTo(endDate) > 0) {
                return new PriceLevelResult(-1,"");
            }
        }

        String s = trStart[day];
        String e = trEnd[day];
        String nexto="";

        boolean isIn = false;

        // A null slot means updateData has not filled that day, so the level does not apply.
        if(s ==null || e == null){
            isIn = false;
        } else {
            // Example: with s at 22:00 and e at 02:00, now at 23:30 is in range and reports 24:00
            // as the end. Now at 01:00 is also in range and reports 02:00.
            if (s.compareTo(e) > 0) {
                // range wraps past midnight
                isIn = now.compareTo(s) >= 0 || now.compareTo(e) < 0;
                if(isIn){
                    if(now.compareTo(s)<0){
                        nexto=e;
                    } else {
                        nexto="24:00";
                    }
                }
            } else {
                // Start is inclusive and end is exclusive. With 11:00 to 14:00, 12:00 matches and
                // reports 14:00, while 14:00 itself does not match.
                isIn = now.compareTo(s) >= 0 && now.compareTo(e) < 0;
                if(isIn) nexto=e;
            }
        }
        Log.e("USEPRL","compare "+now+" wd:"+day+" with "+name +":"+s+"-"+e+" intimerange "+isIn);

        try{
            if(isIn){
                int priceLevel = -1;
                // A name ending in a non-digit, an empty name or a null name leaves the level at
                // -1. The result still carries the range end.
                try {
                    // the level number is the last character of the name
                    priceLevel = Integer.parseInt(name.substring(name.length() - 1));
                }catch (Exception ex){

                }
                Log.e("USEPRL","use price level "+priceLevel);
                return new PriceLevelResult(priceLevel,nexto);
            } else {
                return  new PriceLevelResult(-1,"");
            }
        }catch(Exception ex){
            Log.e("USEPRL","error paring "+ ex.getMessage());
        }

        return  new PriceLevelResult(-1,"");

    }

    /**
     * Returns the text after the first space, such as the time in a date-and-time value. A null
     * input, or one without a space, gives an empty string.
     */
    private String getHHMM(String t){
        try{
            return t.split(" ")[1];
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Indexed by day 1 to 7 to match timeRange1 to timeRange7; updateData never fills slot 0.
     */
    public String [] trStart = new String[8];
    public String [] trEnd = new String[8];

    /**
     * Rebuilds trStart and trEnd from the raw fields. Rerun it after any timeRangeN field changes,
     * since getPriceLevel reads only the arrays.
     */
    public void updateData(){
        try {
            trStart[1] = getHHMM(timeRange1Start);
            trEnd[1] = getHHMM(timeRange1End);

            trStart[2] = getHHMM(timeRange2Start);
            trEnd[2] = getHHMM(timeRange2End);

            trStart[3] = getHHMM(timeRange3Start);
            trEnd[3] = getHHMM(timeRange3End);

            trStart[4] = getHHMM(timeRange4Start);
            trEnd[4] = getHHMM(timeRange4End);

            trStart[5] = getHHMM(timeRange5Start);
            trEnd[5] = getHHMM(timeRange5End);

            trStart[6] = getHHMM(timeRange6Start);
            trEnd[6] = getHHMM(timeRange6End);

            trStart[7] = getHHMM(timeRange7Start);
            trEnd[7] = getHHMM(timeRange7End);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void debug() {
        Log.e("USEPRL",""+name+":"+Priority+":"+disabled);
    }

    @Override
    public int compareTo(PriceLevel o) {
        return Priority-o.Priority;
    }

    @Override
    public String getTag() {
        return "PRL";
    }
}
