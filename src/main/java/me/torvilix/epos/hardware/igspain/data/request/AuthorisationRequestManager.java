/*
 * Builds card-terminal requests and sends them to the payment app as broadcast intents with a JSON
 * extra. postSales picks the route by the sign of the order's last tender total. A positive total
 * sends an authorisation request. Zero or less opens a dialog asking for the transaction ID to
 * refund, then sends a rebate request for the absolute amount. Both routes build their payload
 * with buildRequest. The answers come back through AuthorisationReceiverManager and
 * RebateReceiverManager.
 */
package me.torvilix.epos.hardware.igspain.data.request;

import android.content.Intent;
import android.text.InputType;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.igspain.CreditCardService4IGSP;

public class AuthorisationRequestManager {

    /**
     * Lazily created shared manager. The field is public, so other code can also replace it.
     */
    public static AuthorisationRequestManager instance;

    public static AuthorisationRequestManager getInstance(){
        if(instance == null)
            instance = new AuthorisationRequestManager();
        return instance;
    }

    public void postSales(Order order){
        // Zero counts as a rebate too: a total of 0 opens the transaction ID dialog instead of
        // sending a sale.
        if(order.getLastTenderTotal() > 0) {
            Intent intent = new Intent();
            intent.setAction("com.comercia.pcl.api.v1.action.AUTHORISATION_REQUEST");
            String json = buildRequestString(order);
            Log.e("SPSP", "json is " + json);
            intent.putExtra("com.comercia.pcl.api.v1.extra.data.JSON_REQUEST", json);
            ePOSApplication.context.sendBroadcast(intent);
        }else{
            showInputTxID(order);
        }
    }

    /** a rebate of that amount of the card sale txID: a RebateRequest, answered by REBATE_RESPONSE */
    public void postRebate(double amount, String txID){
        // A fresh authorisation payload is built and its blocks are copied over, because
        // RebateRequest has the same fields but is not the same type. trxTimeout keeps its own
        // default of 20.
        AuthorizationRequest sale = buildRequest(amount);
        RebateRequest request = new RebateRequest();
        request.identificationData = sale.identificationData;
        request.paymentInformation = sale.paymentInformation;
        request.alypayData = sale.alypayData;
        Intent intent = new Intent();
        intent.setAction("com.comercia.pcl.api.v1.action.REBATE_REQUEST");
        // The ID of the transaction being refunded goes in its own extra, not inside the JSON.
        intent.putExtra("com.comercia.pcl.api.v1.extra.data.TRANSACTION_ID",txID);
        intent.putExtra("com.comercia.pcl.api.v1.extra.data.JSON_REQUEST", JSON.toJSONString(request));
        ePOSApplication.context.sendBroadcast(intent);
    }

    private void showInputTxID(final Order order){
        // The dialog needs a current activity to attach to. Nothing is sent until a button is
        // pressed.
        new MaterialDialog.Builder(ePOSApplication.currentActivity)
                .theme(Theme.LIGHT)
                .positiveText("OK")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback(){
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        String txId = materialDialog.getInputEditText().getText().toString();
                        // The total is read again when OK is pressed, so a total of -12.5 is
                        // refunded as 12.5, since buildRequest applies Math.abs.
                        postRebate(order.getLastTenderTotal(),txId);
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        // Reports the cancel to the card service as a failure, so no rebate
                        // broadcast goes out.
                        CreditCardService4IGSP.getInstance().handleFailed("Cancelled!");
                    }
                })
                .content("Input Rebate Transaction ID")
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input("", "", false, new MaterialDialog.InputCallback() {
                    // Left empty because the entered ID is read in onPositive instead.
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                    }
                }).show();

    }

    public String buildRequestString(Order order){
        return JSON.toJSONString(buildRequest(order.getLastTenderTotal()));
    }

    private AuthorizationRequest buildRequest(double amount){
        AuthorizationRequest request = new AuthorizationRequest();

        // One timestamp feeds both IDs. For example, now = 1234 gives orderId "ID-1234" and
        // referenceNumber "1234". Two requests in the same millisecond would share them.
        long now = System.currentTimeMillis();

        request.identificationData = new IdentificationData();
        request.identificationData.orderId = "ID-"+now;
        request.identificationData.referenceNumber = now+"";

        request.paymentInformation = new PaymentInformation();
        // The absolute value is taken before scaling, so sales and rebates both send a
        // non-negative amount string.
        request.paymentInformation.amount = BeeScale.getValue(Math.abs(amount))+"";
        // Card reference, external card data and payer reference are fixed literals. The currency
        // is always EUR and the tip is always zero.
        request.paymentInformation.cardReference = "bleep";
        request.paymentInformation.currency = "EUR";
        request.paymentInformation.externalCardData = "bleep";
        request.paymentInformation.tip = BigDecimal.ZERO;
        request.paymentInformation.payerReference = "bleep";
        // An empty AlypayData, so partnerTransId is serialised as "".
        request.alypayData = new AlypayData();
        return request;
    }
}
