/*
 * A login keypad: a grid adapter over a fixed 4x3 table of labels that puts one button in each
 * cell and acts as the click listener for all of them. Digit keys append to the display field, C
 * empties it, and ENTER passes the display's current text to LoginActivity.login.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;

import me.torvilix.epos.R;
import me.torvilix.epos.ui.activity.LoginActivity;

/**
 * The 4x3 keypad of the login screen: digits go to the display, C clears it and ENTER signs in
 * with the code typed.
 */
public class KeyboardAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Grid position p maps to row p/3 and column p%3, so position 10 is pads[3][1], the 0 key.
     */
    String[][] pads = { {"1","2","3"},{"4","5","6"},{"7","8","9"},{"C", "0", "ENTER"} };
    private EditText display = null;
    public ViewGroup holder;
    public LoginActivity context;

    public KeyboardAdapter(LoginActivity c, ViewGroup p, EditText d) {
        context = c;
        holder = p;
        display = d;
    }

    @Override
    public int getCount() {
        // Matches the 12 cells of pads; a larger count would index past the last row.
        return 12;
    }

    @Override
    public Object getItem(int position) {
        return pads[position/3][position%3];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cv = null;
        if(convertView==null) {
            cv = LayoutInflater.from(context).inflate(R.layout.keyboard_button_view, parent, false);
        }else{
            cv = convertView;
        }
        Button b = (Button)cv.findViewById(R.id.button);
        String name = pads[position/3][position%3];
        b.setTextSize(30);
        b.setText(name);
        b.setTextColor(Color.WHITE);
        // The listener is set again on every bind because a recycled view may come from any
        // position; onClick reads the key from the button text, not from the position.
        b.setOnClickListener(this);
        return cv;
    }

    @Override
    public void onClick(View v) {
        // Without a display there is nothing to edit or submit, so every key is ignored.
        if(display==null) return;
        Button b = (Button) v;
        String name = b.getText().toString();
        String value = display.getText().toString();
        if("C".equalsIgnoreCase(name)) {
            display.setText("");
        }else if("ENTER".equalsIgnoreCase(name)){
            context.login(value);
        }else{
            display.setText(value + name);
        }
    }
}
