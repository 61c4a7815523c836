package com.izettle.html2bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;

import com.izettle.html2bitmap.content.WebViewContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for izettle html2bitmap (not served by Maven Central; the real one lays the HTML out in
 * an off-screen WebView). This one takes the text of the HTML (tags dropped, line breaks at
 * br/p/div/tr/h and li), and draws it line by line in black on a white bitmap of the given width.
 */
public class Html2Bitmap {

    private final Context context;
    private final WebViewContent content;
    private final int bitmapWidth;

    private Html2Bitmap(Context context, WebViewContent content, int bitmapWidth) {
        this.context = context;
        this.content = content;
        this.bitmapWidth = bitmapWidth;
    }

    public Bitmap getBitmap() {
        String html = content == null || content.getHtml() == null ? "" : content.getHtml();
        html = html.replaceAll("(?is)<(head|style|script)[^>]*>.*?</\\1>", "");
        html = html.replaceAll("(?i)<br\\s*/?>|</(p|div|tr|h[1-6]|li)>", "\n");
        String text = Html.fromHtml(html.replace("\n", "<br>")).toString();
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            lines.add(line);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24);
        int lineHeight = 30;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, Math.max(1, lines.size()) * lineHeight + 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), 4, (i + 1) * lineHeight, paint);
        }
        return bitmap;
    }

    public static class Builder {
        private Context context;
        private WebViewContent content;
        private int bitmapWidth = 480;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setContent(WebViewContent content) {
            this.content = content;
            return this;
        }

        public Builder setBitmapWidth(int bitmapWidth) {
            this.bitmapWidth = bitmapWidth;
            return this;
        }

        public Html2Bitmap build() {
            return new Html2Bitmap(context, content, bitmapWidth);
        }
    }
}
