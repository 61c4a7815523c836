/*
 * Supplies the Cancel and OK buttons of QtyActivity's function row. Each button is drawn full
 * height and takes an equal share of the parent's width. Cancel finishes the activity, and OK
 * calls its setItem with "QTY".
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import me.torvilix.epos.R;
import me.torvilix.epos.ui.activity.QtyActivity;

public class QtyFunctionAdapter extends BaseAdapter implements View.OnClickListener {
    String[] functions = {"Cancel","OK"};
    public String TAG = "FUNCTIONADAPTER";
    public QtyActivity context;

    public QtyFunctionAdapter(QtyActivity c) {
        context = c;
    }

    @Override
    public int getCount() {
        return functions.length;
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
        b.setTextSize(20);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(Color.WHITE);
        b.setText(functions[position]);
        b.setBackgroundColor(context.getResources().getColor(R.color.keypad_btn_color));
        b.setOnClickListener(this);
        // Each button takes the parent's full height and an equal share of its width; with two
        // functions, each gets half.
        b.getLayoutParams().height = parent.getHeight();
        b.getLayoutParams().width = parent.getWidth() / getCount();
        // The tag holds the function name, which onClick compares without regard to case.
        b.setTag(functions[position]);

        return b;
    }

    @Override
    public void onClick(View v) {
        String name = v.getTag().toString();
        // Any tag other than "Cancel" is treated as OK and calls setItem with "QTY" and an empty
        // value.
        if("CANCEL".equalsIgnoreCase(name)){
            context.finish();
        }else{
            context.setItem("QTY", "");
        }


    }
}
