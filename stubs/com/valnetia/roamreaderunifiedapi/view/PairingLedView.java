package com.valnetia.roamreaderunifiedapi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): shows the LED sequences a reader flashes while
// pairing, so the user can compare them; each sequence is drawn as a row of four dots, lit by its pattern bits.
public class PairingLedView extends View {
    private final Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<LedSequence> sequences = new ArrayList<>();

    public PairingLedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        on.setColor(Color.GREEN);
        off.setColor(Color.DKGRAY);
    }

    public void show(List<LedSequence> list) {
        sequences.clear();
        sequences.addAll(list);
        invalidate();
    }

    public List<LedSequence> getSequences() {
        return sequences;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = 12f;
        for (int row = 0; row < sequences.size(); row++) {
            int pattern = sequences.get(row).getPattern();
            for (int led = 0; led < 4; led++) {
                canvas.drawCircle(r * (3 * led + 2), r * (3 * row + 2), r, (pattern & (1 << led)) != 0 ? on : off);
            }
        }
    }
}
