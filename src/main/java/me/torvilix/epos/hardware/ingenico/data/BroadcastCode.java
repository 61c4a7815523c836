/*
 * Maps short status codes found in terminal messages to display text. getCode scans the table in
 * order and returns the text of the first code that appears wrapped in double quotes in the input;
 * otherwise it returns the input unchanged.
 */
package me.torvilix.epos.hardware.ingenico.data;

public class BroadcastCode {

    /**
     * Each row pairs a code with its text. The first match wins, so row order decides the result
     * when a message holds several codes.
     */
    public static String[][] codes = new String[][]{
            {"A0", "CONNECTING"},
            {"A1", "CONNECTION MADE"},
            {"A2", "APPROVED"},
            {"A3", "DECLINED"},
            {"A4", "INSERT CARD"},
            {"A5", "CARD ERROR"},
            {"A6", "PROCESSING ERROR"},
            {"A7", "REMOVE CARD"},
            {"A8", "RETRYING"},
            {"A9", "PRESENT CARD"},
            {"AA", "RE-PRESENT CARD"},
            {"AB", "CARD NOT SUPPORTED"},
            {"AC", "PRESENT ONLY ONE CARD"},
            {"AD", "PLEASE WAIT"},
            {"AE", "BAD SWIPE"},
            {"AF", "CARD EXPIRED"},
            {"B0", "DECLINED BY CARD"},
            {"B1", "PLEASE ENTER PIN"},
            {"B2", "CASHBACK AMOUNT ENTRY"},
            {"JJ", "PRINTING..."},
            {"JA", "CANCELLING... WAIT"},
            {"B3", "PAPER OUT"},
            {"ASKSIGN", "IS SIGNATURE OK?"}
    };

    public static String getCode(String data){
        for(int i=0; i<codes.length; i++){
            // The quotes around the code keep short codes from matching inside longer tokens. For
            // example, a message containing "A2" in quotes returns "APPROVED". data must be
            // non-null, because contains is called on it.
            if(data.contains("\""+codes[i][0]+"\"")){
                return codes[i][1];
            }
        }
        return data;
    }
}
