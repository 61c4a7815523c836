/*
 * Carries the details of a payment transaction request between apps as an Android Parcelable. It
 * adds amounts, transaction type, receipt and terminal overrides, and cashier data to the base
 * event. The Parcel constructor and writeToParcel handle a fixed base block in the same order,
 * then a level 2 block and a level 3 block only when the static protocol level is above 1 and
 * above 2. updateCurrentApayVersionNumber sets that level from the installed eft.com.apay package,
 * so it must run before a parcel is written or read for the extra fields to travel. While the
 * level is still -1, only the base block is used.
 */
package eft.com.eftservicelib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

public class EFTServiceTransEvent extends EFTServiceEvent {


    //APAY protocol level, -1 until detected
    static int apayCurrentVersionNumber = -1 ;
    public long getAmount() {
        return amount;
    }

    public String getTransType() {
        return transType;
    }

    public String getOriginatingAppName() {
        return originatingAppName;
    }

    public void setOriginatingAppName(String originatingAppName) {this.originatingAppName=originatingAppName;}

    private long amount;
    private long gratuityAmount;
    private String transType; //type of transaction
    private long receiptNumberForReversal; //receipt number to be reversed
    private String originatingAppName; //name of the application requesting the transaction
    private String virtualTid; //Terminal Id to be used in place of the default one
    private String virtualMid; //Merchant Id to be used in place of the default one
    private String virtualName; //name on merchant receipt

    public byte sendReceipt;
    public String currencyCode;
    public double txAmount, cbAmount, vatAmount, extraAmount;
    private boolean onslip;
    private boolean disablePrinting=false;
    private String flightReference;
    private String dateTimeyyyyMMddhhmmss;
    private String uti;
    private String departmentId;
    private String cashierId;
    private String cashierPwd;
    private String reference;
    private boolean merchantReceipt;
    private boolean cardholderReceipt;
    private boolean printReport;
    private boolean returnDataInResponse;
    private boolean silentSubmitTrans;
    /**
     * Keeps the default of 3 unless a parcel read at level 3 still has data left for it.
     */
    private long msgVersion = 3;

  /**
   * Lets Android rebuild instances from a parcel by handing it to the Parcel constructor below.
   */
  public static final Parcelable.Creator<EFTServiceTransEvent> CREATOR = new Parcelable.Creator<EFTServiceTransEvent>() {
        @Override
        public EFTServiceTransEvent createFromParcel(Parcel in) {
            return new EFTServiceTransEvent(in);
        }

        @Override
        public EFTServiceTransEvent[] newArray(int size) {
            return new EFTServiceTransEvent[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the base class has
     * consumed its own part. Any exception stops reading with no error, leaving the remaining
     * fields at their defaults.
     */
    public EFTServiceTransEvent(Parcel in) {
        super(in);
        try {

            amount = in.readLong();
            transType = in.readString();
            receiptNumberForReversal = in.readLong();
            originatingAppName = in.readString();
            virtualTid = in.readString();
            virtualMid = in.readString();
            virtualName = in.readString();
            sendReceipt = in.readByte();
            currencyCode = in.readString();
            txAmount = in.readDouble();
            cbAmount = in.readDouble();
            vatAmount = in.readDouble();
            extraAmount = in.readDouble();
            onslip= (in.readByte() != 0);
            disablePrinting= (in.readByte() != 0);
            flightReference = in.readString();
            dateTimeyyyyMMddhhmmss = in.readString();
            uti = in.readString();
            departmentId = in.readString();
            cashierId = in.readString();
            cashierPwd = in.readString();
            reference = in.readString();

            //fields understood from APAY protocol level 2 onwards
            if(apayCurrentVersionNumber>1) {
                // Each optional field is read only while the parcel still has unread data, so a
                // parcel written at a lower level leaves these fields at their defaults instead of
                // failing.
                if (in.dataAvail() > 0)
                    gratuityAmount = in.readLong();
                if (in.dataAvail() > 0)
                    merchantReceipt = (in.readByte() != 0);
                if (in.dataAvail() > 0)
                    cardholderReceipt = (in.readByte() != 0);
            }


            //fields understood from APAY protocol level 3 onwards
            if(apayCurrentVersionNumber>2) {
                if (in.dataAvail() > 0)
                    printReport = (in.readByte() != 0);
                if (in.dataAvail() > 0)
                    returnDataInResponse = (in.readByte() != 0);
                if (in.dataAvail() > 0)
                    silentSubmitTrans = (in.readByte() != 0);
                if (in.dataAvail() > 0)
                    msgVersion = in.readLong();
            }



        } catch (Exception e){

        }
    }

    /**
     * Creates an event with only its type; every transaction field keeps its default until a
     * setter assigns it.
     */
    public EFTServiceTransEvent(EventType eventType) {
        super(eventType);
    }

    /**
     * The int amount is widened into the long field; sendReceipt, currencyCode, the double amounts
     * and the flags keep their defaults.
     */
    public EFTServiceTransEvent(EventType eventType, boolean result, int amount, long gratuityAmount, String transType, long receiptNumberForReversal, String originatingAppName, String virtualTid, String virtualMid, String virtualName) {
        super(eventType, result);
        this.amount = amount;
        this.gratuityAmount=gratuityAmount;
        this.transType = transType;
        this.receiptNumberForReversal = receiptNumberForReversal;
        this.originatingAppName = originatingAppName;
        this.virtualTid = virtualTid;
        this.virtualMid = virtualMid;
        this.virtualName = virtualName;
    }


    public void setDisablePrinting(boolean disablePrinting){this.disablePrinting=disablePrinting;}

    public void setDepartmentId(String departmentId){
        this.departmentId=departmentId;
    }

    public void setCashierId(String cashierId){
        this.cashierId=cashierId;
    }

    public void setCashierPwd(String cashierPwd){this.cashierPwd=cashierPwd;}

    public void setReference(String reference){this.reference=reference;}

    public void setMerchantReceipt(boolean merchantReceipt){this.merchantReceipt=merchantReceipt;}

    public void setCardholderReceipt(boolean cardholderReceipt){this.cardholderReceipt=cardholderReceipt;}

    public void setPrintReport(boolean printReport){this.printReport=printReport;}

    public void setReturnDataInResponse(boolean returnDataInResponse){this.returnDataInResponse=returnDataInResponse;}

    //detects the protocol level of the installed APAY app once and caches it
    public static int updateCurrentApayVersionNumber(Context context){
        int result;
        // Only the first call queries the package manager; later calls return the cached level.
        // Version codes 1 to 2372 give level 1, exactly 2373 gives level 2, and anything else,
        // such as 0 or 2400, gives level 3.
        if (apayCurrentVersionNumber == -1) {
            try {
                String packageName = "eft.com.apay";
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                final int versionCode = packageInfo.versionCode;
                if ((versionCode > 0)&&(versionCode < 2373)) {
                    apayCurrentVersionNumber = 1;
                }
                else if (versionCode == 2373){
                    apayCurrentVersionNumber = 2;
                }
                else {
                    apayCurrentVersionNumber = 3;
                }
            }
            catch (PackageManager.NameNotFoundException e) {

                // An absent package is treated as level 3, so parcels then carry every optional
                // field.
                apayCurrentVersionNumber = 3; //do this, in order not to check again.
            }
        }
        result=apayCurrentVersionNumber;

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first because the Parcel constructor calls super(in) before
        // reading these fields, and both sides must see the same layout.
        super.writeToParcel(dest, flags);

        // An exception part way through leaves a shorter parcel and reports nothing to the caller.
        try {
            dest.writeLong(amount);
            dest.writeString(transType);
            dest.writeLong(receiptNumberForReversal);
            dest.writeString(originatingAppName);
            dest.writeString(virtualTid);
            dest.writeString(virtualMid);
            dest.writeString(virtualName);
            dest.writeByte((byte) sendReceipt);
            dest.writeString(currencyCode);
            dest.writeDouble(txAmount);
            dest.writeDouble(cbAmount);
            dest.writeDouble(vatAmount);
            dest.writeDouble(extraAmount);
            dest.writeByte((byte)((onslip) ? 1 : 0));
            dest.writeByte((byte)((disablePrinting) ? 1 : 0));
            dest.writeString(flightReference);
            dest.writeString(dateTimeyyyyMMddhhmmss);
            dest.writeString(uti);
            dest.writeString(departmentId);
            dest.writeString(cashierId);
            dest.writeString(cashierPwd);
            dest.writeString(reference);

            //fields understood from APAY protocol level 2 onwards
            if(apayCurrentVersionNumber>1) {
                // Written in the same order as the guarded reads in the Parcel constructor:
                // gratuity, then merchant receipt flag, then cardholder receipt flag.
                dest.writeLong(gratuityAmount);
                dest.writeByte((byte) ((merchantReceipt) ? 1 : 0));
                dest.writeByte((byte) ((cardholderReceipt) ? 1 : 0));
            }

            // Level 3 always follows the level 2 block, since any level above 2 is also above 1;
            // the reader expects the three flags before msgVersion.
            if(apayCurrentVersionNumber>2) {
                dest.writeByte((byte) ((printReport) ? 1 : 0));
                dest.writeByte((byte) ((returnDataInResponse) ? 1 : 0));
                dest.writeByte((byte) ((silentSubmitTrans) ? 1 : 0));
                dest.writeLong(msgVersion);
            }



        } catch (Exception e){

        }

    }

    /**
     * Reports no special contents such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
