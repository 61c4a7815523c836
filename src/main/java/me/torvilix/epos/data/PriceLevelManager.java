/*
 * Selects a PLU's price for a price level and checks whether a PriceLevel's time range covers the
 * current time. getPrice(PLU, int) maps levels 2 to 8 onto price2 to price8. Any other value uses
 * price1, or normalPrice when price1 is missing or zero. The one-argument form applies the same
 * rule to ePOSApplication.PRICE_LEVEL. The shared instance comes from getInstance.
 */
package me.torvilix.epos.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.torvilix.epos.ePOSApplication;

/**
 * 获取货品价格的管理类
 */
public class PriceLevelManager {
    private static PriceLevelManager instance = null;
    private long [] pls = new long[6];
    private double [] prices = new double[6];
    /**
     * HH:mm gives zero-padded 24-hour text, so string comparison against the range bounds orders
     * times correctly.
     */
    DateFormat tf = new SimpleDateFormat("HH:mm");

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static PriceLevelManager getInstance(){
        if(instance == null){
            instance = new PriceLevelManager();
        }
        return instance;
    }

    private PriceLevelTableHandler plth = null;

    /**
     * Example: pl 3 returns price3. A pl of 1, 0, or the -1 from a non-matching PriceLevelResult
     * takes the default branch.
     */
    public Double getPrice(PLU plu, int pl){
        double p =0;
        switch (pl){
            case 2:
                p = plu.price2;
                break;
            case 3:
                p = plu.price3;
                break;
            case 4:
                p = plu.price4;
                break;
            case 5:
                p = plu.price5;
                break;
            case 6:
                p = plu.price6;
                break;
            case 7:
                p = plu.price7;
                break;
            case 8:
                p = plu.price8;
                break;
            default:
                // a missing or zero level-1 price falls back to the normal price
                Double price1 = plu.price1;
                if(price1==null || price1==0){
                    p  = plu.normalPrice;
                } else {
                    p = price1;
                }
        }
        return p;

    }

    public Double getPrice(PLU plu){
        int pl = ePOSApplication.PRICE_LEVEL;
        double p;
        // Only levels 2 to 5 have cases here, so a PRICE_LEVEL of 6, 7 or 8 takes the default
        // branch and yields price1 or normalPrice.
        switch (pl){
            case 2:
                p = plu.price2;
                break;
            case 3:
                p = plu.price3;
                break;
            case 4:
                p = plu.price4;
                break;
            case 5:
                p = plu.price5;
                break;
            default:
                Double price1 = plu.price1;
                if(price1==null || price1==0){
                    p = plu.normalPrice;
                } else {
                    p = price1;
                }
        }
        return p;

    }

    private boolean inTime2(PriceLevel pl){
        Date now = new Date();
        String t = tf.format(now);
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(now);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so timeRange1 is read as the
        // Sunday range here.
        int day = rightNow.get(Calendar.DAY_OF_WEEK);

        String start = pl.trStart[day];
        String end = pl.trEnd[day];

        Boolean disabled = pl.disabled;
        if(disabled!=null&&disabled) return false;

        if(start.compareTo(end)<=0){
            //t is between start and end on one day {start - end}
            if(t.compareTo(start) >=0 && t.compareTo(end)<0){
                return true;
            } else {
                return false;
            }
        } else {
            // t is split to two day {start - 0:00} and {0:00 to end}
            if(t.compareTo(start)>=0 || t.compareTo(end)<0){
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean inTime(PriceLevel pl){
        return false;
    }


}
