/*
 * Supplies a 12-key numeric keypad for QtyActivity, laid out in four rows of three. Each key
 * either appends its text to the display EditText passed to the constructor or, for "C", clears
 * it. Keys whose text is "PLU" or "QTY" would instead pass the current text to the activity's
 * setItem.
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
import me.torvilix.epos.ui.activity.QtyActivity;

public class QtyKBAdapter extends BaseAdapter implements View.OnClickListener {
    String[][] pads = { {"1","2","3"},{"4","5","6"},{"7","8","9"},{"0", ".", "C"} };
    private EditText display = null;
    public ViewGroup holder;
    private String staffID = null;
    public QtyActivity context;

    public QtyKBAdapter(QtyActivity c, ViewGroup p, EditText d) {
        context = c;
        holder = p;
        display = d;
    }

    @Override
    public int getCount() {
        return 12;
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
        View cv = null;
        if(convertView==null) {
            cv = LayoutInflater.from(context).inflate(R.layout.keyboard_button_view, parent, false);
        }else{
            cv = convertView;
        }
        Button b	=	(Button)cv.findViewById(R.id.button);
        // Position maps to row position/3 and column position%3, so position 10 gives pads[3][1],
        // which is ".".
        String name = pads[position/3][position%3];
        b.setTextSize(30);
        b.setText(name);
        b.setTextColor(Color.WHITE);
        // The sizes split the parent into a 4-by-3 grid, minus a fixed margin on each key.
        b.getLayoutParams().height = parent.getHeight()/4 - 15;
        b.getLayoutParams().width = parent.getWidth()/3 - 5;
        b.setOnClickListener(this);

        return b;
    }

    @Override
    public void onClick(View v) {
        // Without a display, clicks do nothing.
        if(display==null) return;
        Button b = (Button) v;
        String name = b.getText().toString();
        String value = display.getText().toString();
        if("C".equalsIgnoreCase(name)) {
            value = "";
        }else if("PLU".equalsIgnoreCase(name) || "QTY".equalsIgnoreCase(name)){
            context.setItem(name, value);
        }else{
            // The text is built as typed; for example, pressing 1, . and 5 gives "1.5".
            value += name;
        }
        display.setText(value);
    }
}
