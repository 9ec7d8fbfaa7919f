/*
 * Composites a logo onto the center of a QR code bitmap, drawing into a new bitmap and leaving
 * both inputs unmodified.
 */
package com.seldalia.nativesdk.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Helpers for the QR code image that ShareHelper draws.
 */
public final class QrCodeUtil {

    /**
     * Returns a new bitmap: qr with logo, scaled to a fifth of the code's width, drawn in its
     * middle. The code is made with the high error correction level, so the covered modules still
     * read.
     */
    public static Bitmap addLogo(Bitmap qr, Bitmap logo) {
        int qrWidth = qr.getWidth();
        int qrHeight = qr.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        // Example: a 500 px wide code and a 200 px wide logo give scale 0.5, so the logo is drawn
        // 100 px wide.
        float scale = qrWidth / 5f / logoWidth;

        Bitmap result = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(qr, 0, 0, null);
        // Both axes use the width ratio, keeping the logo's aspect ratio; scaling about the center
        // keeps the logo, drawn at its unscaled centered offset, centered.
        canvas.scale(scale, scale, qrWidth / 2f, qrHeight / 2f);
        canvas.drawBitmap(logo, (qrWidth - logoWidth) / 2f, (qrHeight - logoHeight) / 2f, null);
        return result;
    }
}
