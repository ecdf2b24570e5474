/*
 * Static helpers for number text, HTML entities, dp sizes, account names, CJK detection and QR
 * bitmaps. The helpers keep no state. The number formats are pinned to Locale.US, so the output
 * does not follow the device language.
 */
package com.brirenor.mall.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.brirenor.mall.models.LoginModel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utils {

    /**
     * This build takes the live flow: a login first fetches the customer's coin barcode, and the
     * splash screen waits for the barcode as its fourth response.
     */
    public static boolean isLive() {
        // Constant true, so every caller always takes the live branch.
        return true;
    }

    /**
     * Two decimals with a dot, whatever the device locale, e.g. 12.5 gives "12.50" and -3 gives
     * "-3.00".
     */
    public static String twoDecimal(double value) {
        // Locale.US keeps a dot as the decimal separator. A device locale could otherwise produce
        // "12,50".
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Thousands separated by commas, two decimals, e.g. 1234567.5 gives "1,234,567.50".
     */
    public static String addComma(double value) {
        // DecimalFormat rounds half-even by default, whereas twoDecimal's String.format rounds
        // half-up. For example, 0.125 gives "0.12" here but "0.13" there.
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Server text arrives HTML-escaped ("Food &amp; Drink"); this turns the entities back into
     * characters. Plain text is returned as given, and null stays null.
     */
    public static String replaceText(String text) {
        if (text == null) {
            return null;
        }
        // &amp; is replaced last, so a double-escaped entity such as "&amp;lt;" ends as the
        // literal text "&lt;" rather than "<".
        return text.replace("&quot;", "\"")
                .replace("&#039;", "'")
                .replace("&#39;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }

    public static int convertDpToPixel(float dp, Context context) {
        // Scales by the display density and rounds to the nearest pixel. For example, 16dp at
        // density 2.0 gives 32 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * First and last name; an account with neither shows its email.
     */
    public static String getAccountName(LoginModel.CustomerModel customer) {
        // Null parts become empty strings and trim drops the joining space. For example, firstname
        // "Mei" with a null lastname gives "Mei". When both are missing the email is returned,
        // which may itself be null.
        String name = ((customer.firstname == null ? "" : customer.firstname) + " "
                + (customer.lastname == null ? "" : customer.lastname)).trim();
        return name.isEmpty() ? customer.email : name;
    }

    /**
     * True when any character is a CJK (Han) ideograph.
     */
    public static boolean containsHanScript(String text) {
        // Walks by code point, not by char, so ideographs outside the BMP, such as Extension B,
        // are seen whole. A lone surrogate half would match none of these blocks.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT
                    || block == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT
                    || block == Character.UnicodeBlock.KANGXI_RADICALS) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * A black-on-white QR code of the text, square, as wide as the shorter side of the screen.
     */
    public static Bitmap encodeAsBitmap(Context context, String text) throws WriterException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The bitmap below takes its size from the returned matrix rather than from size, so it
        // matches whatever dimensions the writer produced.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Holds one ARGB int per pixel in row-major order, which is the layout setPixels expects
        // with a stride of width.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
