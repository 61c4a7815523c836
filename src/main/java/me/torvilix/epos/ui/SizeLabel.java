package me.torvilix.epos.ui;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

import org.xml.sax.XMLReader;

/**
 * Html tag handler: text between a pair of &lt;size&gt; tags is drawn at the given size (in px).
 */
public class SizeLabel implements Html.TagHandler {

    private final int size;
    /**
     * -1 means no size tag is open.
     */
    private int startIndex = -1;

    public SizeLabel(int size) {
        this.size = size;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (!"size".equalsIgnoreCase(tag)) return;
        // Opening and closing tags are told apart only by turn, not by `opening`. The first size
        // tag records where the text starts and the next one closes the span.
        if (startIndex < 0) {
            startIndex = output.length();
        } else {
            // Exclusive on both ends, so text appended later at either edge does not take this
            // size.
            output.setSpan(new AbsoluteSizeSpan(size), startIndex, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            startIndex = -1;
        }
    }
}
