/*
 * Turns images and text into thermal-printer data: ZXing builds QR bitmaps, and bitmaps become
 * ESC/POS raster bytes or a 512x256 NV-image payload. The raster path runs draw2PxPoint, then
 * _draw2PxPoint24. That method first pads the bitmap with resizeBitMap, then reads each pixel
 * through px2Byte, whose RGB2Gray threshold turns it into one dot bit. compressPic flattens a
 * bitmap onto white, which AXEPTTicketHandler does before that path. qrCode instead builds the GS
 * ( k command sequence, so the printer draws the QR itself.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class AbstractPrintHandler implements IPrintJobHandler {

    /**
     * No-op default; AXEPTTicketHandler and CloverTicketHandler override it with the real
     * printing.
     */
    @Override
    public void handle(Object ticket) {

    }

    /**
     * Concatenates the arrays in argument order into one new array, e.g. {1,2} and {3} give
     * {1,2,3}; an IOException on a part is only printed and that part is left out.
     */
    public static byte[] byteMerger(byte[]... bs) {
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        for (byte[] b : bs) {
            try {
                ms.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ms.toByteArray();
    }


    /**
     * Encodes text as a UTF-8 QR code at the highest (H) error-correction level into a WIDTH by
     * WIDTH bitmap, one pixel per matrix cell, black for set cells; returns null when ZXing cannot
     * encode.
     */
    public static Bitmap getQR(String text, int WIDTH) {
        QRCodeWriter writer = new QRCodeWriter();
        try {

            Map<EncodeHintType, Object> hints = new HashMap<>(10);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, WIDTH, WIDTH, hints);
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, WIDTH, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < WIDTH; x++) {
                for (int y = 0; y < WIDTH; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }

    /***
     * 生成二维码
     * @param content  : 字符串内容
     * @param width
     * @param height
     * @return
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height){
        // Uses UTF-8 and a margin of 2 modules; the empty error_correction string means no
        // error-correction hint is set, so ZXing's own default level applies.
        return createQRCodeBitmap( content,  width,  height, "UTF-8", "" ,  "2",  Color.BLACK,  Color.WHITE);
    }

    /***
     * 生成二维码
     * @param content  : 字符串内容
     * @param width
     * @param height
     * @param character_set  ：编码方式
     * @param error_correction ：误差校正(ErrorCorrectionLevel.值)
     * @param margin  ：边距
     * @param color_black ：黑色色块
     * @param color_white ：白色色块
     * @return
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height,
                                            String character_set, String error_correction, String margin,
                                            int color_black, int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }
        // Each hint is added only when its string is non-empty, so passing an empty string for any
        // of the three leaves ZXing's default for that setting.
        try {
            /** 1.设置二维码相关配置,生成BitMatrix(位矩阵)对象 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set); // 字符转码格式设置
            }
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction); // 容错级别设置
            }
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin); // 空白边距设置
            }
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            /** 2.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            // Pixels fill row by row at index y*width+x, so with width 200 the cell at x=5, y=2
            // lands at 405; setPixels then copies the array back with the same stride.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) { // true是黑块，false是白块
                        pixels[y * width + x] = color_black;  // 黑色色块像素设置
                    } else {
                        pixels[y * width + x] = color_white;  // 白色色块像素设置
                    }
                }
            }
            /* 3.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值, 并返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;

        } catch (WriterException e) {
            // On WriterException the trace is printed and null is returned, as for the rejected
            // inputs above.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds the ESC/POS GS ( k sequence that makes the printer draw a QR code: model, module
     * size, error level, store the data, then print, copied in qrTagArr order into one array.
     */
    public static byte[] qrCode(String str2QR) {
        Map<String,byte[]> byteMap = new HashMap<String,byte[]>(10);
        //打印二维码
        String[] qrTagArr = {"model", "size", "error", "store", "content", "print"}; // 二维码指令tag组合
        // pL/pH of the store command count the three bytes 0x31 0x50 0x30 after them plus the
        // data, so "ABC" gives sl=6, pL=6, pH=0, and 300 data bytes give 303, pL=47, pH=1.
        int sl = str2QR.getBytes().length + 3 ; // （pL）内容的字节数+3
        byteMap.put("model", new byte[]{0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}); // 二维码型号(model 2)
        byteMap.put("size", new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x06}); // 模块大小(决定二维码的大小，不同机型限制范围不一样（4-6）)
        byteMap.put("error", new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x30}); // 容错率
        byteMap.put("store", new byte[]{0x1d, 0x28, 0x6b, (byte) (sl % 256), (byte) (sl / 256), 49, 0x50, 0x30});
        byte[] content ;
        content = str2QR.getBytes();
        byteMap.put("content", content); // 传入二维码内容
        // The fixed blocks are 9+8+8+8 bytes before the data and 8 after, so preLen+8 is 41 plus
        // the data length, exactly the bytes the loop below copies.
        int preLen = 22 + 11;
        preLen = preLen + content.length;
        byteMap.put("print", new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30});
        byte[] preOrderByte = new byte[preLen + 8];
        int fixStart = 0;
        for (int fixi = 0; fixi < qrTagArr.length; fixi++) {
            byte[] qrTagByte = byteMap.get(qrTagArr[fixi]);
            int qrTagByteLen = qrTagByte.length;
            System.arraycopy(qrTagByte, 0, preOrderByte, fixStart, qrTagByteLen);
            fixStart = fixStart + qrTagByteLen;
        }
        return preOrderByte;
    }

    /**
     * Encodes code as a 256x256 QR bitmap without hints; encoding failures propagate as
     * WriterException.
     */
    Bitmap createBarcode(String code) throws WriterException {

        int WIDTH = 256;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        BitMatrix bitMatrix = multiFormatWriter.encode(code, BarcodeFormat.QR_CODE, WIDTH, WIDTH);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, WIDTH, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < WIDTH; x++) {
            for (int y = 0; y < WIDTH; y++) {
                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * Renders a 300x300 QR code, sizing the pixel array from the matrix's own width and height; an
     * IllegalArgumentException from ZXing yields null.
     */
    Bitmap encodeAsBitmap(String str) throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, 300, 300, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 300, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Rounds each side up to a multiple of 16, a whole and even number of 8-dot groups: height 100
     * rounds to 104, and 13 groups is odd, so it becomes 112; width 380 gives 384, 48 groups,
     * unchanged. A non-zero lineSize replaces the computed height. The bitmap is stretched to the
     * new size with height divided by resize, only when a side changed; otherwise the same object
     * comes back.
     */
    private Bitmap resizeBitMap( Bitmap bitmap, int lineSize, int resize) {
        int zoomWidth = bitmap.getWidth();
        int zoomHeight = bitmap.getHeight();
        if(lineSize == 0){
            // 可整除8的情况
            if (bitmap.getHeight() % 8 == 0) {
                zoomHeight = (bitmap.getHeight() / 8) * 8;
            } else {
                zoomHeight = (bitmap.getHeight() / 8 + 1) * 8;
            }
            zoomHeight = (zoomHeight / 8 % 2 > 0) ? (zoomHeight / 8 + 1) * 8 : zoomHeight;
        } else {
            zoomHeight = lineSize;
        }
        // 可整除8的情况
        if (bitmap.getWidth() % 8 == 0) {
            zoomWidth = (bitmap.getWidth() / 8) * 8;
        } else {
            zoomWidth = (bitmap.getWidth() / 8 + 1) * 8;
        }
        zoomWidth = (zoomWidth / 8 % 2 > 0) ? (zoomWidth / 8 + 1) * 8 : zoomWidth;

        if (bitmap.getWidth() != zoomWidth || bitmap.getHeight() != zoomHeight) {
            bitmap = Bitmap.createScaledBitmap(bitmap, zoomWidth, zoomHeight/resize, false);
        }

        return bitmap;
    }


    /**
     * 把彩色位图转换成单色位图的打印指令
     * @param bitmapSrc 位图
     * @return
     */
    public   byte[] draw2PxPoint(Bitmap bitmapSrc) {
        // Always encodes with lineSize 0, so resizeBitMap picks the height; the source bitmap is
        // recycled after encoding, so callers cannot draw it again.
        try {
            byte[] result = _draw2PxPoint(bitmapSrc, 0);
            bitmapSrc.recycle();
            return result;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Routes raster requests to the 24-dot band encoder.
     */
    private byte[] _draw2PxPoint(Bitmap bitmap, int lineSize) {
       return _draw2PxPoint24(bitmap, lineSize);
    }

    private byte[] _draw2PxPoint8(Bitmap bitmap, int lineSize) {
        try {
            // Passes resize 3, so a bitmap whose size changes is scaled to a third of its padded
            // height before being cut into 8-dot bands.
            bitmap = resizeBitMap(bitmap, lineSize,3);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte[] bt = new byte[width * height / 8 + 1024 * 4];
            int k = 0;
            bt[k++] = 0x1B; // 设置行间距为0
            bt[k++] = 0x33;
            bt[k++] = 0x00;
            // 居中打印
            bt[k++] = 0x1B;
            bt[k++] = 0x61;
            bt[k++] = 0x01;
            // 设置打印图像指令
            for (int j = 0; j < height / 8.0f; j++) {
                bt[k++] = 0x1B;
                bt[k++] = 0x2A; // 0x1B 2A 表示图片打印指令
                bt[k++] = 0x01;// m=1 , 8点双密度
                bt[k++] = (byte) (width % 256); // nL
                bt[k++] = (byte) (width / 256); // nH
                // 对于每一列, 一次打印8个点
                for (int i = 0; i < width; i++) {
                    for (int m = 0; m < 8; m++) {
                        px2Byte(i, j * 8 + m, bitmap);
                    }
                    k++;
                }
                bt[k++] = 0x0A;// 换行
            }
            // 恢复行间距为默认值
            bt[k++] = 0x1B;
            bt[k++] = 0x32;

            byte[] bs = new byte[k];
            System.arraycopy(bt, 0, bs, 0, k);
            return bs;
        } catch (Exception e) {
            throw new RuntimeException("" + bitmap.getHeight());
        }
    }

    /**
     * Output is ESC 3 0 (zero line spacing), ESC a 1 (center), one ESC * 33 band per 24 rows, then
     * ESC 2. The band count is height/24 rounded up, so a 112-row image gives 5 bands, and rows
     * 112 to 119 read as blank through px2Byte's bounds check.
     */
    private byte[] _draw2PxPoint24(Bitmap bitmap, int lineSize) {
        try {
            bitmap = resizeBitMap(bitmap, lineSize, 1);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Sized at one bit per pixel plus 4096 spare bytes for headers and the rounded-up last
            // band; each band costs 6 + 3*width bytes.
            byte[] bt = new byte[width * height / 8 + 1024 * 4];
            int k = 0;
            bt[k++] = 0x1B; // 设置行间距为0
            bt[k++] = 0x33;
            bt[k++] = 0x00;

            // 居中打印
            bt[k++] = 0x1B;
            bt[k++] = 0x61;
            bt[k++] = 0x01;

            // 设置打印图像指令
            for (int j = 0; j < height / 24.0f; j++) {
                bt[k++] = 0x1B;
                bt[k++] = 0x2A; // 0x1B 2A 表示图片打印指令
                bt[k++] = 0x21;// m=33时，选择24点密排打印
                // nL/nH give the width in dots: 384 gives 128 and 1.
                bt[k++] = (byte) (width % 256); // nL
                bt[k++] = (byte) (width / 256); // nH
                // 对于每一列, 一次打印24个像素点
                for (int i = 0; i < width; i++) {
                    for (int m = 0; m < 3; m++) {
                        for (int n = 0; n < 8; n++) {
                            // Each column takes three bytes, with the top dot in the most
                            // significant bit; += works because a new array starts at zero, so
                            // dark pixels at n=0 and n=2 give 0x80+0x20 = 0xA0.
                            bt[k] += (px2Byte(i, j * 24 + m * 8 + n, bitmap) << (7 - n));
                        }
                        k++;
                    }
                }
                bt[k++] = 0x0A;// 换行
            }
            // 恢复行间距为默认值
            bt[k++] = 0x1B;
            bt[k++] = 0x32;

            byte[] bs = new byte[k];
            System.arraycopy(bt, 0, bs, 0, k);
            return bs;
        } catch (Exception e) {
            // Any failure, including an array overrun, is rethrown as a RuntimeException whose
            // message is only the bitmap height.
            throw new RuntimeException("" + bitmap.getHeight());
        }
    }



    /**
     * Builds an FS q 1 NV bit-image header plus room for the data: xL/xH and yL/yH hold width/8
     * and height/8 split at 256, since width/0x800 equals (width/8)/256. For 512x256 this gives
     * 64,0,32,0 and an array of 7 + 32*512 = 16391 bytes.
     */
    public static byte[] initImageCommand(int width, int height) {
        int width1 = 0;
        int width2 = 0;
        int height1 = 0;
        int height2 = 0;
        width2 = width/0x800;
        width1 = width/8-0x100*width2;
        height2 = height/0x800;
        height1 = height/8-0x100*height2;
        Log.e("",""+width+":"+height+":"+width1+":"+width2+":"+height1+":"+height2);
        // 前 7 个字节为图片指令头，其后为图片数据
        byte[] bytes = new byte[7 + height / 8 * width ];
        Log.e("","set size "+bytes.length);
        // 图片指令头
        byte[] bytes1 = {0x1C, 0x71, 0x01, (byte) width1, (byte) width2, (byte) height1, (byte) height2};
        System.arraycopy(bytes1, 0, bytes, 0, 7);
        return bytes;
    }
    /**
     * Stretches any bitmap to 512x256 and fills the data column by column, 32 bytes per column.
     * Each byte holds eight vertical dots, top one in the most significant bit, parsed from a
     * binary string such as "10000001" (129, stored as byte -127). The 512*32 = 16384 bytes
     * exactly fill the space after the 7-byte header.
     */
    public byte[] bitmapToBytes(Bitmap bitmap) {
        int bwidth = 512;
        int bheight =256;
        bitmap=Bitmap.createScaledBitmap(bitmap, 512, 256, false);
        byte[] bytes = initImageCommand(bwidth,bheight);
        int index = 7;
        for (int j = 0; j < bitmap.getWidth(); j++) {
            for (int i = 0; i < bheight / 8; i++) {
                int temp = i * 8;
                StringBuilder sb = new StringBuilder();
                for (int m = 0; m < 8; m++) {
                    sb.append(px2Byte(j,temp+m,bitmap )) ;
                }
                String str = sb.toString();
                bytes[index++] = (byte) Integer.parseInt(str, 2);
            }
        }
        Log.e("","total byte "+index);
        return bytes;
    }
    /**
     * Returns 1 for a dark pixel (gray below 128) and 0 for a light one or for coordinates past
     * the right or bottom edge, which lets band encoders read past the image end. Alpha is
     * ignored, so a fully transparent black pixel counts as dark.
     */
    public byte px2Byte(int x, int y, Bitmap bit) {
        if (x < bit.getWidth() && y < bit.getHeight()) {
            byte b;
            int pixel = bit.getPixel(x, y);
            int red = (pixel & 0x00ff0000) >> 16; // 取高两位
            int green = (pixel & 0x0000ff00) >> 8; // 取中两位
            int blue = pixel & 0x000000ff; // 取低两位
            int gray = RGB2Gray(red, green, blue);
            if (gray < 128) {
                b = 1;
            } else {
                b = 0;
            }
            return b;
        }
        return 0;
    }
    /**
     * Draws the bitmap onto a new opaque white canvas of the same size, so transparent areas
     * become white before thresholding in px2Byte; the source bitmap is left as it was.
     */
    public Bitmap compressPic(Bitmap bitmap) {
        int w = bitmap.getWidth()  ;
        int h = bitmap.getHeight() ;
        // 2.创建画布
        Bitmap mutBit = Bitmap.createBitmap(w, h,  Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutBit);
        // 3.填充背景
        canvas.drawColor(  Color.WHITE);
        // 4.将原图画在画布上
        Rect rect = new Rect(0, 0, w, h);
        canvas.drawBitmap(bitmap, rect, rect, null);
        return mutBit;
    }


    private int RGB2Gray(int r, int g, int b) {
        // Weights 0.299/0.587/0.114, truncated: (200,100,50) gives 59.8+58.7+5.7 = 124.2, so 124,
        // which px2Byte treats as dark.
        int gray = (int) (0.29900 * r + 0.58700 * g + 0.11400 * b); // 灰度转化公式
        return gray;
    }

}
