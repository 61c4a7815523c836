package com.clover.sdk.v1.printer.job;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): prints a bitmap on the device's printer. The stand-in printer writes each printed image as
 * a PNG file (clover-print-<time>.png) into the app's files folder.
 */
public class ImagePrintJob {
    private final Bitmap bitmap;

    private ImagePrintJob(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void print(Context context, Account account) {
        File f = new File(context.getFilesDir(), "clover-print-" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException("print failed", e);
        }
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder bitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public ImagePrintJob build() {
            return new ImagePrintJob(bitmap);
        }
    }
}
