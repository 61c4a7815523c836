/*
 * Account search screen. Each edit of the search field filters a SearchAccountAdapter list, and an
 * empty field resets it. The button handlers close the screen, either refreshing the order first
 * or notifying order views through EventBus.
 */
package me.torvilix.epos.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import me.torvilix.epos.R;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.adapter.SearchAccountAdapter;
import me.torvilix.epos.utils.KeyboardUtils;

import org.greenrobot.eventbus.EventBus;

public class SearchAccountActivity extends BaseActivity {

    ListView list;
    SearchAccountAdapter sa;
    EditText txtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_account);

        list = findViewById(R.id.list_item);

        sa = new SearchAccountAdapter(this);
        list.setAdapter(sa);
        txtName=findViewById(R.id.inputsearch);
        // The Done action only hides the soft keyboard and consumes the event; the search itself
        // runs on text change.
        txtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideSoftInput(SearchAccountActivity.this);
                    return true;
                }
                return false;
            }
        });
            txtName.setInputType(InputType.TYPE_CLASS_TEXT);
        showMessage("Swipe Card or Type Search Info", false, false);
        txtName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(txtName.getText().toString().length()>0){
                    String ss=txtName.getText().toString();
                    // A trailing Q in either case is removed before searching, so "SMITHQ"
                    // searches for "SMITH" and a lone "Q" searches for the empty string.
                    if(ss.toUpperCase().endsWith("Q")){
                        ss = ss.substring(0, ss.length() - 1);
                    }
                    sa.updateData(ss);
                }else{
                    sa.reset();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Fills the list once, with an empty query, before any input.
        sa.updateData("");
    }

    /**
     * Finishes and posts OrderUIUpdateEvent so subscribers refresh the order display; close does
     * the same.
     */
    public void review(View v){
        finish();
        EventBus.getDefault().post(new OrderUIUpdateEvent());
    }

    /**
     * Refreshes the order through UIManager before finishing, without posting the event.
     */
    public void menu(View v){
        UIManager.updateOrder();
        finish();
    }

    public void clear(View v){
        txtName.setText("");
        sa.reset();
    }

    public void close(View v){
        review(v);
    }


}
