/*
 * Lists charge accounts for picking one. updateData runs a raw SQL query for account record ids
 * that match the search text and stores them. getView then loads each Account by its id and fills
 * a row, in a labelled form on handheld devices and a plain form otherwise. Tapping a row's number
 * or name alerts if the account is disabled, or else asks for confirmation. On OK, the activity is
 * finished and the account is handed to AccountManager.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.AccountManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Account;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;

public class SearchAccountAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Record ids from the last query, in result order; rows are loaded from the database by these
     * ids each time they are drawn.
     */
    private final List<Long> datas = new ArrayList<>();
    private final BaseActivity mContext;

    public SearchAccountAdapter(BaseActivity context){
        mContext = context;
    }

    @Override
    public int getCount() {
        return datas.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated and a database lookup is made on every call, and convertView
        // is not reused.
        View cv = LayoutInflater.from(mContext).inflate(R.layout.chargeaccount, parent, false);
        try{
            Long recordId = datas.get(position);

            // queryForId returns null for an id with no record. The field access that follows then
            // throws, and the outer catch logs the error and returns the row unfilled.
            Account account = (Account) DAO.getInstance().getDao(Account.class).queryForId(recordId);

            TextView no =  ((TextView) cv.findViewById(R.id.no));
            TextView name =  ((TextView) cv.findViewById(R.id.name));
            TextView phone =  ((TextView) cv.findViewById(R.id.phone));
            TextView email =  ((TextView) cv.findViewById(R.id.email));
            TextView state =  ((TextView) cv.findViewById(R.id.state));
            TextView status =  ((TextView) cv.findViewById(R.id.status));
            // Non-handheld rows hold bare values in columns, while handheld rows prefix each value
            // with a label.
            if(!ePOSApplication.IS_HAND_HELD){
                no.setText(account.AccountNumber);
                name.setText(account.Name);
                phone.setText(account.PhoneNumber);
                email.setText(account.Email);
                try {
                    // account.State is read as a Discount record id, and that discount's name is
                    // shown. Any failure here is logged, and the state field is left as inflated.
                    Discount discount = (Discount) DAO.getInstance().getDao(Discount.class).queryForId(Long.valueOf(account.State));
                    if(discount != null){
                        state.setText(discount.Name);
                    }else{
                        state.setText("");
                    }

                }catch(Exception e){
                    Log.e("CHG","error " + e.getMessage());
                }
                status.setText(account.Disabled ? "Disabled" : "");
            }else{
                no.setText("Account : " + account.AccountNumber);
                name.setText("Name    : " + account.Name);
                phone.setText("Phone   : " + getText(account.PhoneNumber));
                email.setText("Email    : " + getText(account.Email));
                try {
                    Discount discount = (Discount) DAO.getInstance().getDao(Discount.class).queryForId(Long.valueOf(account.State));
                    if(discount != null) {
                        state.setText("Discount: " +  getText(discount.Name));
                    }else{
                        state.setText("Discount: ");
                    }
                }catch(Exception e){
                    Log.e("CHG","error " + e.getMessage());
                }
                status.setText("Status  : " + (account.Disabled ? "Disabled" : ""));
            }
            // Only the number and name fields get the account tag and click listener, so other
            // fields do not respond to taps.
            name.setOnClickListener(this);
            name.setTag(account);

            no.setOnClickListener(this);
            no.setTag(account);
        }catch(Exception e){
            Log.e("CHG","charge account error " + e.getMessage());
        }
        return cv;
    }

    private String getSQL(String txt){
        String sql = null;
        // Non-empty text gives a search; empty text gives either every account or none, depending
        // on AccountManager.ALLOW_SEARCH.
        if(txt.length() > 0){
            // escape quotes so the search text stays a literal
            txt = txt.replace("'", "''");
            // Search mode matches the text anywhere in the number, name, phone or email; for
            // example, "12" matches account number "A1234".
            if(AccountManager.ALLOW_SEARCH){
                sql = "select recordid "
                        + " from account " + " where "
                        + "( accountnumber like '%" + txt + "%' OR "
                        + " name like '%" + txt + "%' OR "
                        + " phonenumber like '%" + txt + "%' OR "
                        + " email like '%" + txt + "%')";
            }else{
                // Without search, only an exact account number matches.
                sql = "select recordid "
                        + " from account " + " where "
                        + " accountnumber = '" + txt + "'";
            }
        }else{
            if(AccountManager.ALLOW_SEARCH){
                sql = "select recordid from account";
            }else{
                // Returns only accounts whose number is '-1'.
                sql = "select recordid from account WHERE accountnumber = '-1'";
            }
        }
        Log.e("CHG","sql " + sql);
        return sql;
    }

    /**
     * Reloads with empty text, so the list shows every account or none, depending on ALLOW_SEARCH.
     */
    public void reset(){
        datas.clear();
        updateData("");
        notifyDataSetChanged();
    }

    public void updateData(String txt){
        datas.clear();
        GenericRawResults<Object[]> rawResults = null;
        try {
            // The single column is declared as DataType.LONG, so each result's first element can
            // be cast to Long below.
            rawResults = DAO.getInstance().getDao(Account.class).queryRaw(
                    getSQL(txt),
                    new DataType[] {DataType.LONG});

            for (Object[] singleResult : rawResults) {
                Long recordID = (Long) singleResult[0];

                datas.add(recordID);
            }
        }catch(Exception e){
            // On failure, datas keeps whatever ids were added before the error; the results are
            // still closed and the list redrawn.
            Log.e("CHG","load error " + e.getMessage());
            e.printStackTrace();
        }finally {
            if(rawResults != null){
                try {
                    rawResults.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        notifyDataSetChanged();
    }

    private void showConfirmSetAccount(final Account account){
        final NormalDialog dialog = new NormalDialog(ePOSApplication.currentActivity);
        // Handheld devices get a dialog nearly the full screen width, while others get one a
        // little under half.
        if(ePOSApplication.IS_HAND_HELD){
            dialog.isTitleShow(false)
                    .cornerRadius(5)
                    .content("\nSet account to " + account.Name + " ?\n")
                    .contentTextSize(20)
                    .contentGravity(Gravity.CENTER)
                    .contentTextColor(Color.BLACK)
                    .dividerColor(Color.parseColor("#222222"))
                    .btnTextSize(30,30)
                    .btnText("Cancel", "OK")
                    .widthScale(0.9f)
                    .heightScale(0.8f)
                    .show();
        }else{
            dialog.isTitleShow(false)
                    .cornerRadius(5)
                    .content("\nSet account to " + account.Name + " ?\n")
                    .contentTextSize(20)
                    .contentGravity(Gravity.CENTER)
                    .contentTextColor(Color.BLACK)
                    .dividerColor(Color.parseColor("#222222"))
                    .btnTextSize(30,30)
                    .btnText("Cancel", "OK")
                    .widthScale(0.45f)
                    .heightScale(0.8f)
                    .show();
        }


        // The listeners follow the button order set by btnText, so the first is for Cancel and the
        // second for OK.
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
                        setAccount(account);
                    }
                }
        );
    }

    /**
     * The activity is finished before AccountManager.setAccount is called; any failure is only
     * logged.
     */
    private void setAccount(Account account){
        try {
            mContext.finish();
            AccountManager.getInstance().setAccount(account);
        }catch(Exception e){
            Log.e("CHG","error " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Account set in getView on the number and name fields.
        Account acc =  (Account)v.getTag();
        if(acc.Disabled ){
            UIManager.alert("Account is disabled!", 5000);
        }else {
            showConfirmSetAccount(acc);
        }
    }

    /**
     * Turns null into "" so handheld rows do not show the word "null", as plain string
     * concatenation would, for example "Phone   : null".
     */
    public String getText(String txt){
        if(txt == null) return "";

        return txt;
    }
}
