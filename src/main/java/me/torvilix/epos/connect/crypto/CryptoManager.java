package me.torvilix.epos.connect.crypto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Date;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.R;
import me.torvilix.epos.connect.crypto.pojo.PayResult;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.hardware.scan.sunmi.SunmiScanUtils;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class CryptoManager {
    public static CryptoManager instance;

    public static CryptoManager getInstance() {
        if(instance==null) {
            instance = new CryptoManager();
        }
        return instance;
    }

    private String paymentID = "";
    private AlertDialog dialog = null;

    Media media;
    public double payTotal = 0;

    private final String SUCCESS = "succeeded";
    private final String PENDING = "pending";

    public CryptoManager() {
        CryptoWSClient.getInstance().connect();
    }

    public static Bitmap getQR(String text, int size) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bmp;
        } catch (WriterException e) {
            return null;
        }
    }

    public void payOrRefund(Media _media){
        ePOSApplication.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ePOSApplication.getCurrentOrder().getBalance()>0){
                    pay(_media);
                }else{
                    refund(_media);
                }
            }
        });
    }
    public void pay(Media _media) {
        if(_media!=null){
            media = _media;
        }

        Order o = ePOSApplication.getCurrentOrder();
        payTotal = o.getBalance();

        int total = (int)(o.getBalance()* 100);

        if(total<=0){
            /**
             * without a positive balance there is nothing to pay
             */
            UIManager.alertUI("Invalid Payment Amount "+ePOSApplication.currency.getDF().format(o.getBalance()),5000);
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UIManager.showProgressInUI();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    paymentID = "";
                    Log.e("CRYCRY", "sending request");
                    JsonObject object = new JsonObject();
                    Order o = ePOSApplication.getCurrentOrder();
                    if (o.id == null) {

                        if (ePOSApplication.IS_SERVER) {
                            try {
                                o.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
                            } catch (Exception e) {
                                Log.e("W-BO", "id error " + e.getMessage());
                            }
                            Log.e("W-BO", "id got is " + o.id);
                        } else {
                            try {
                                o.id = WSClient.getInstance().execClient("ORDER_ONLY_UPDATE", o, Long.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    int total = (int) Math.round(o.getBalance() * 100);
                    object.addProperty("amount", total);
                    object.addProperty("currency", ePOSApplication.currency.getCode());
                    object.addProperty("description", ePOSApplication.getTillMeta());
                    object.addProperty("return_url", "http://pos-pay.example/order/" + (o.id) + "/OK");
                    object.addProperty("cancel_url", "http://pos-pay.example/order/" + (o.id) + "/CANCEL");

                    object.addProperty("order_id", o.id + "");
                    Log.e("CRYCRY", "send " + object);
                    Response<String> response = CryptoApiHelper.INSTANCE.getApiService().pay(object).execute();
                    if (response.code() == 200) {
                        Log.e("CRYCRY", response + " " + response.body());
                        PaymentResult pr = JSON.parseObject(response.body(), PaymentResult.class);
                        paymentID = pr.getId();
                        return pr.getQr_code();
                    }
                }catch (Exception e) {
                    Log.e("CRYCRY", "error " + e);

                }
                return "";
            }

            @Override
            protected void onPostExecute(String url) {
                UIManager.hideProgressInUI();
                if(url.length()==0){
                    UIManager.alertUI("Payment Failed,Try Again",5000);
                }else {
                    showQR(paymentID, url);
                }
            }
        }.execute();
    }

    private void showQR(final String id, final String url) {
        Order o = ePOSApplication.getCurrentOrder();
        AlertDialog.Builder builder = new AlertDialog.Builder(ePOSApplication.currentActivity);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                checkSale(id);
            }
        });
        View view = ePOSApplication.currentActivity.getLayoutInflater().inflate(R.layout.dialog_qrcode, null);
        ImageView iv = (ImageView) view.findViewById(R.id.ivQr);
        TextView pay = (TextView) view.findViewById(R.id.tvPay);
        builder.setView(view);
        iv.setImageBitmap(getQR(url, 200));
        pay.setText(ePOSApplication.currency.getCode() + " " + ePOSApplication.currency.getDF().format(BeeScale.getValue(o.getBalance())));
        dialog = builder.show();
    }

    public void refund(Media _media) {
        if(_media!=null){
            media = _media;
        }

        final Order o = ePOSApplication.getCurrentOrder();
        BaseActivity context = ePOSApplication.currentActivity;
        final EditText taskEditText = new EditText(context);
        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        taskEditText.setTextSize(14);
        ViewGroup group = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 50;
        taskEditText.setLayoutParams(params);
        group.addView(taskEditText);

        ViewGroup group1 = new FrameLayout(context);
        ViewGroup.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) params1).topMargin = 50;
        ((FrameLayout.LayoutParams) params1).leftMargin = 50;
        TextView tvTitle = new TextView(context);
        tvTitle.setTextSize(20);
        tvTitle.setText("Input Payment ID To Refund " + ePOSApplication.currency.getCode() + " " + ePOSApplication.currency.getDF().format(o.getBalance()));
        tvTitle.setLayoutParams(params1);
        group1.addView(tvTitle);

        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setCustomTitle(group1)
                .setView(group)
                .setPositiveButton(UIManager.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if(taskEditText.getText().toString().length()>0) {
                            _refund(_media, taskEditText.getText().toString());
                        }else{
                            UIManager.alertUI("Please Input Valid Payment Code",5000);
                        }

                    }
                }).setNeutralButton("SCAN", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SunmiScanUtils.startScan(9998);
                    }
                })
                .setNegativeButton(UIManager.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(20);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(20);
            }
        });
        taskEditText.requestFocus();
        dialog.show();



    }

    public void _refund(Media _media, final String _paymentID) {
        if(_media!=null){
            media = _media;
        }

        final Order o = ePOSApplication.getCurrentOrder();
        payTotal = o.getBalance();

        final int total = Math.abs((int) Math.round(o.getBalance() * 100));

        new AsyncTask<Void, Void, ReturnResult>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UIManager.showProgressInUI();
            }

            @Override
            protected ReturnResult doInBackground(Void... params) {
                try {
                    paymentID = "";
                    Log.e("CRYCRY", "sending request");
                    JsonObject object = new JsonObject();
                    Order o = ePOSApplication.getCurrentOrder();
                    if (o.id == null) {

                        if (ePOSApplication.IS_SERVER) {
                            try {
                                o.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
                            } catch (Exception e) {
                                Log.e("W-BO", "id error " + e.getMessage());
                            }
                            Log.e("W-BO", "id got is " + o.id);
                        } else {
                            try {
                                o.id = WSClient.getInstance().execClient("ORDER_ONLY_UPDATE", o, Long.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    object.addProperty("amount", total);
                    object.addProperty("description", ePOSApplication.getTillMeta());
                    object.addProperty("payment_id", _paymentID);
                    Log.e("CRYCRY", "send " + object);
                    Response<String> response = CryptoApiHelper.INSTANCE.getApiService().refund(object).execute();

                    Log.e("CRYCRY", "refund " + response + " " + response.body());
                    if (response.code() == 200) {
                        RefundResult pr = JSON.parseObject(response.body(), RefundResult.class);
                        final String id = pr.getId();
                        for (int i = 0; i <= 10; i++) {
                            try {
                                Thread.sleep(1000);
                                response = CryptoApiHelper.INSTANCE.getApiService().getPefundResult(id).execute();
                                if (response.code() == 200) {
                                    RefundResult r = JSON.parseObject(response.body(), RefundResult.class);
                                    if (r.getStatus().equalsIgnoreCase(SUCCESS)) {
                                        return new ReturnResult(r, response.body(), pr.getId());
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        return new ReturnResult("Refund Failed","");
                    }
                } catch (Exception e) {
                    Log.e("CRYCRY", "error " + e);
                }
                return new ReturnResult("Refund Failed","");
            }

            @Override
            protected void onPostExecute(ReturnResult rr) {
                UIManager.hideProgressInUI();
                fininRefund(rr);
            }
        }.execute();
    }

    public void checkSale(final String _id) {
        if (_id.equalsIgnoreCase(paymentID)) {
            // marks the payment as being checked so repeated notifications are ignored
            paymentID = "CHECKING";
        }else{
            return;
        }
        new AsyncTask<Void, Void, ReturnResult>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UIManager.showProgressInUI();
            }
            @Override
            protected ReturnResult doInBackground(Void... params) {
                Response<String> response;
                final long startTime = System.currentTimeMillis();
                try {
                    Order o = ePOSApplication.getCurrentOrder();
                    response = CryptoApiHelper.INSTANCE.getApiService().getPaymentResult(_id).execute();
                    Log.e("CRYCRY",response.code() + " body {" + response.body() + "}");
                    if (response.code() != 200) {
                        return new ReturnResult(response.message() + " " + response.errorBody(), _id);
                    }
                    PayResult pr = JSON.parseObject(response.body(), PayResult.class);
                    if (pr != null) {
                        Log.e("CRYCRY", "status " + pr.getStatus());
                        return new ReturnResult(pr, response.body(), pr.getId());
                    }
                } catch (Exception e) {
                    Log.e("CRYCRY", "error " + e.getMessage());
                }
                return new ReturnResult("FAILED", _id);
            }

            @Override
            protected void onPostExecute(ReturnResult result) {
                UIManager.hideProgressInUI();
                if (dialog != null) {
                    dialog.dismiss();
                }
                finishSale(result);
            }

        }.execute();
    }

    private String getTill() {
        Order o = ePOSApplication.getCurrentOrder();
        return ePOSApplication.getTillMeta() + "-" + o.id;
    }

    private void fininRefund(final ReturnResult result) {
        if (result.errorResult != null) {
            UIManager.alertUI(result.errorResult,5000);
        } else {
            RefundResult pr = result.refundResult;
            if (pr.getStatus().equalsIgnoreCase(SUCCESS)) {
                Order o = ePOSApplication.getCurrentOrder();
                OrderTender ot = new OrderTender();
                ot.payID = media.recordID;
                ot.reportGroup = media.TotalsMediaID;
                ot.name = media.Name;
                ot.orderTime = new Date();
                ot.sn = result.refundResult.getId();
                ot.total = BeeScale.getValue((float) result.refundResult.getAmount() / -100);
                o.orderTenders.add(ot);
                ot.vendor = "CRYPTO";
                o.response = result.raw;

                if(o.isZeroBalance()){
                    HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(o,PrintMode.PRINT_INVOICE));
                    new SaveOrderTask(o,ePOSApplication.employee,true).execute();
                }else {
                    EventBus.getDefault().post(new OrderUIUpdateEvent());
                }

            }
        }
    }

    private void finishSale(final ReturnResult result) {
        Log.e("CRYCRY", " error " + result.errorResult);
        if (result.errorResult != null) {
            UIManager.alertUI("Payment Failed! " + result.errorResult, 5000);
            paymentID = result.paymentID;
        } else {
            try {
                final PayResult pr = result.payResult;
                Log.e("CRYCRY", "sales status " + pr.getStatus());
                if (pr.getStatus().equalsIgnoreCase(SUCCESS)) {

                    Order o = ePOSApplication.getCurrentOrder();

                    OrderTender ot = new OrderTender();
                    ot.payID = media.recordID;
                    ot.reportGroup = media.TotalsMediaID;
                    ot.name = media.Name;
                    ot.orderTime = new Date();
                    ot.sn = pr.getCrypto_currency() + ":" + pr.getCrypto_amount() + ":" + pr.getId();
                    ot.response = pr.getId();
                    ot.vendor = "CRYPTO";
                    ot.total = BeeScale.getValue((float) pr.getOriginal_amount()/100);
                    o.orderTenders.add(ot);
                    ot.vendor = "CRYPTO";
                    o.response = result.raw;

                    if(o.isZeroBalance()){
                        HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(o,PrintMode.PRINT_INVOICE));
                        new SaveOrderTask(o,ePOSApplication.employee,true).execute();
                    }else {
                        EventBus.getDefault().post(new OrderUIUpdateEvent());
                    }
                } else {

                    new MaterialDialog.Builder(ePOSApplication.currentActivity)
                            .title("Payment Still Pending")
                            .theme(Theme.DARK)
                            .items("Wait and Retry Later","Abort Checking")
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    dialog.dismiss();
                                    if(position==0) {
                                        paymentID = pr.getId();
                                        showQR(pr.getId(), pr.getQr_code());
                                    }else{
                                        dialog.dismiss();
                                    }
                                }

                            })
                    .show();


                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
