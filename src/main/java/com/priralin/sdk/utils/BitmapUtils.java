/*
 * Draws an overlay bitmap onto a copy of a screenshot, rotating and placing it by the screen
 * rotation so it sits in a corner 10 pixels from the edges.
 */
package com.priralin.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.Surface;

public class BitmapUtils {
    public static Bitmap applyScreenshotOverlay(Context context, Bitmap screenshot, Bitmap overlay, int rotation) {

        // Default bottom-right spot: a 1080x1920 screenshot with a 200x100 overlay gives left 870
        // and top 1810.
        float left = screenshot.getWidth()-overlay.getWidth() - 10;
        float top = screenshot.getHeight()-overlay.getHeight() - 10;

        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_90:
                // bottom left
                degrees = 90;
                left = 10;
                // A 90 degree turn swaps the overlay's sides, so top subtracts its width:
                // 1920-200-10 gives 1710 for the sizes above.
                top = screenshot.getHeight() - overlay.getWidth() - 10;
                break;
            case Surface.ROTATION_180:
                // top right
                degrees = -90;
                left = screenshot.getWidth() - overlay.getHeight() - 10;
                top = 10;
                break;
            default:
                // bottom right
                degrees = 0;
                break;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotatedOverlay = Bitmap.createBitmap(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), matrix, true);

        // The screenshot is drawn first and the overlay over it on a new bitmap, leaving both
        // inputs unchanged.
        Bitmap bmOverlay = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(screenshot, 0, 0, null);
        canvas.drawBitmap(rotatedOverlay, left, top, null);

        return  bmOverlay;
    }
}
