package me.torvilix.epos.hardware;

/**
 * A print job holding an HTML ticket; PrintHtmlHandler renders it to a bitmap for LP1.
 */
public class HtmlPrint {
    /**
     * This is set once at construction and only read afterwards.
     */
    private final String html;

    public HtmlPrint(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }
}
