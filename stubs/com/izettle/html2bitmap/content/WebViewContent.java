package com.izettle.html2bitmap.content;

/**
 * Stand-in for izettle html2bitmap's WebViewContent (not served by Maven Central): holds the HTML
 * that Html2Bitmap renders.
 */
public class WebViewContent {

    private final String html;

    private WebViewContent(String html) {
        this.html = html;
    }

    public static WebViewContent html(String html) {
        return new WebViewContent(html);
    }

    public String getHtml() {
        return html;
    }
}
