/*
 * Works out how much the current split-payment step should charge: an even share until only the
 * last share is left, then the whole remaining balance.
 */
package me.torvilix.epos;

import android.util.Log;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Order;

public class SplitInputUtils {

    public static double getRemainBalance(){
        Order order = ePOSApplication.getCurrentOrder();
        int splitinput = order.splitinput;
        double splitAmt = order.getSplitAmt();
        double balance = order.getBalance();
        double splitevensum =  BeeScale.getValue(splitAmt/splitinput);
        double lastsplit = BeeScale.getValue(splitAmt - (BeeScale.getValue(splitAmt/splitinput)*(splitinput-1)));
        Log.e("SPLIT","split is "+balance+":"+splitevensum+":"+lastsplit);
        double remain = balance - lastsplit;
        // Example: splitAmt 100 over 4 gives 25 each; with balance 100, remain is 75, so 25 is
        // returned; with balance 25, remain is 0 and the full balance is returned, so the last
        // payment absorbs any rounding.
        if(Math.abs(remain) > 0.0001 && remain>0) {
            balance = splitevensum;
        }
        Log.e("SPLIT","split is "+balance);
        return balance;
    }

}
