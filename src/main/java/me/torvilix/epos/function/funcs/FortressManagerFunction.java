/*
 * Reads a code from a barcode scanner that types into a hidden text field and passes it to the
 * txBalance call of either FortressManagerC1 or FortressManagerC2. scanBarcode builds a dialog
 * with a password-style EditText. The code reaches txBalance either through the OK button or when
 * the scanner sends an Enter key event. txBalance closes the dialog, drops a trailing 'q' and
 * routes by the isC1 field, rejecting an empty code with an alert.
 */
package me.torvilix.epos.function.funcs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.torvilix.epos.connect.fortress.FortressManagerC1;
import me.torvilix.epos.connect.fortress.FortressManagerC2;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;

public class FortressManagerFunction extends AbstractBaseFunction {

    @Override
    public void execute(Button b, View v) {
        Context context = ePOSApplication.currentActivity;
        scanBarcode(context);
    }

    /**
     * Chooses the backend in txBalance: true sends codes to FortressManagerC1, false to
     * FortressManagerC2.
     */
    boolean isC1 = true;

    private void scanBarcode(final Context context){

        //Scan Barcode for Reponse
        final EditText taskEditText = new EditText(context);
        // Password input hides the scanned characters, and turning off the soft keyboard on focus
        // keeps it from covering the dialog while the scanner types.
        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        taskEditText.setTextSize(30);
        taskEditText.setShowSoftInputOnFocus(false);
        taskEditText.setText("");
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 50;
        params.rightMargin = 200;
        taskEditText.setLayoutParams(params);
        container.addView(taskEditText);

        FrameLayout custom = new FrameLayout(context);
        FrameLayout.LayoutParams cparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cparams.topMargin = 50;
        TextView c = new TextView(context);
        c.setTextSize(30);
        c.setText("     Scan Barcode");
        c.setLayoutParams(cparams);
        custom.addView(c);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCustomTitle(custom)
                .setView(container)
                .setPositiveButton("OK", null).setNegativeButton("Cancel", null)
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {

                android.widget.Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setTextSize(30f);
                b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextSize(30f);
                // The OK handler is attached after show because the button only exists then;
                // unlike the Enter path it applies no length check, so an empty field reaches
                // txBalance and its alert.
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        String str = taskEditText.getText().toString();
                        txBalance(dialog, str);
                    }
                });
            }
        });
        taskEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, int actionId, KeyEvent event) {
                // Only real Enter or numpad Enter key events count; editor actions that arrive
                // without a KeyEvent fall through to false.
                if( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER ))) {
                    String str = view.getText().toString();
                    // Codes of five characters or fewer are not consumed, so for example "12345"
                    // leaves the dialog open and the event is reported as unhandled.
                    if(str.length() > 5){
                        txBalance(dialog, str);
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
        dialog.show();
    }

    private void txBalance(AlertDialog dialog, String r){
        // Dismissing an already closed dialog has no effect, so this is harmless after OK and is
        // what closes the dialog on the Enter path.
        dialog.dismiss();
        Log.e("HKHK", "typed code of length "+r.length());
        if(r.length() > 0){
            // strip a trailing 'q' appended by the scanner
            if(r.endsWith("q")){
                // For example a scan read as "A1B2C3q" becomes "A1B2C3"; only one trailing 'q' is
                // removed.
                r = r.substring(0, r.length()-1);
            }
            if(isC1){
                FortressManagerC1.getInstance().txBalance(r);
            }else
                FortressManagerC2.getInstance().txBalance(r);
        }else{
            UIManager.alert("Invalid Code", 5000);
        }
    }

    private void openNFC(){


    }

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(20400), this);
    }
}
