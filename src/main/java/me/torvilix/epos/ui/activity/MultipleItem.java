package me.torvilix.epos.ui.activity;

/**
 * One row of a report: its type (1 title, 2 name/qty/total, 4 and 5 charts and blanks), the number
 * of grid cells it spans and what it shows (a TitleLabel, NameQtyTotalLabel, NameTotalLabel...).
 * Reports sent between terminals come back through JSON, so it has a bare constructor and setters.
 */
public class MultipleItem {
    /**
     * Only TITLE and LINE have names. The other row types are plain numbers.
     */
    public static final int TITLE = 1;
    public static final int LINE = 2;

    private int itemType;
    private int spanSize;
    /**
     * After a JSON round trip this holds a JSONObject, not a label. The adapter turns it back into
     * one.
     */
    public Object content;

    /**
     * JSON parsing needs this empty constructor and the setters.
     */
    public MultipleItem() {
    }

    public MultipleItem(int itemType, int spanSize, Object content) {
        this.itemType = itemType;
        this.spanSize = spanSize;
        this.content = content;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getSpanSize() {
        return spanSize;
    }

    public void setSpanSize(int spanSize) {
        this.spanSize = spanSize;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
