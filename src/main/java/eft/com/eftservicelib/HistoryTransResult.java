/*
 * Holds one past transaction record and moves it between processes as a Parcelable. The record
 * covers type, approval status and amount, then card, receipt and currency details. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so a change to one must
 * be mirrored in the other.
 */
package eft.com.eftservicelib;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryTransResult implements Parcelable {

    /**
     * These defaults apply only to objects built with the no-argument constructor. The Parcel
     * constructor overwrites them with whatever was written, including null.
     */
    String transType="SALE_AUTO";
    String transApproved="APPROVED";
    long transAmount;
    String transDate;
    String transPan;
    String rnn;
    int receiptNo;
    String pid;
    String cvmMethod;
    String currency;

    /**
     * Leaves the other fields at their defaults; being package-private, they can be filled by
     * classes in this package.
     */
    public HistoryTransResult(){

    }

    /**
     * Field order and types here match writeToParcel one for one; for example, receiptNo travels
     * as an int between rnn and pid.
     */
    public HistoryTransResult(Parcel in) {
       transType=in.readString();
        transApproved=in.readString();
        transAmount=in.readLong();
        transDate=in.readString();
        transPan=in.readString();
        rnn=in.readString();
        receiptNo=in.readInt();
        pid=in.readString();
        cvmMethod=in.readString();
        currency=in.readString();

    }

    public static final Creator<HistoryTransResult> CREATOR = new Creator<HistoryTransResult>() {
        @Override
        public HistoryTransResult createFromParcel(Parcel in) {
            return new HistoryTransResult(in);
        }

        @Override
        public HistoryTransResult[] newArray(int size) {
            return new HistoryTransResult[size];
        }
    };

    public String getTransType(){
        return transType;
    }
    public String getTransApproved(){
        return transApproved;
    }
    public long getTransAmount(){
        return transAmount;
    }

    public String getTransDate(){
        return transDate;
    }
    public String getTransPan(){
        return transPan;
    }
    public String getRnn(){
        return rnn;
    }
    public int getReceiptNo(){
        return receiptNo;
    }
    public String getPid(){
        return pid;
    }
    public String getCvmMethod(){
        return cvmMethod;
    }

    public String getCurrency(){
        return currency;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transType);
        dest.writeString(transApproved);
        dest.writeLong(transAmount);
        dest.writeString(transDate);
        dest.writeString(transPan);
        dest.writeString(rnn);
        dest.writeInt(receiptNo);
        dest.writeString(pid);
        dest.writeString(cvmMethod);
        dest.writeString(currency);

    }
}
