package com.priralin.apps.milkaapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.priralin.apps.milkaapp.R;
import com.priralin.sdk.PriraLinDeviceOrientation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Methods used to help with Image Management.
 */

public class ImageHelper {

    /**
     * Returns a copy of the bitmap rotated by the given angle
     *
     * @param bitmap  The bitmap to rotate
     * @param degrees Rotation angle in degrees
     * @return The rotated bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Saves a Bitmap as a JPEG file into the given directory
     *
     * @param bmp            The bitmap to save
     * @param screenRotation Rotation applied before saving (PORTRAIT keeps the bitmap as is)
     * @param parentDir      App sub directory
     * @return String containing the screenshot path
     */
    public static String saveBitmapToGallery(Bitmap bmp, int screenRotation, File parentDir) {

        if (screenRotation != PriraLinDeviceOrientation.PORTRAIT) {
            // LANDSCAPE_LEFT rotates by 270°. Any other non-portrait value rotates by -270°, which is
            // the same as +90°.
            bmp = rotateBitmap(bmp, (screenRotation == PriraLinDeviceOrientation.LANDSCAPE_LEFT) ? 270 : -270);
        }

        //Timestamped file name
        File screenshot = new File(parentDir, "coa_" + System.currentTimeMillis() + ".jpeg");
        // mkdirs only creates directories that are missing, and its result is ignored. A failure
        // shows up as FileNotFoundException below.
        screenshot.getParentFile().mkdirs(); //Create subdirectory if unavailable

        String screenshotPath = screenshot.getAbsolutePath();

        //Write to directory
        OutputStream out = null;
        try {
            out = new FileOutputStream(screenshot);
            // JPEG quality 90. The stream is not closed if compress or flush throws.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return screenshotPath;
    }

    /**
     * Provides Visual Effect. It is simply a white bar overlaying the camera feed
     */
    public static void displayFlashVisualEffectOnViewWithDuration(final View pnlFlash, int miliseconds) {

        //Display with fade animation
        pnlFlash.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(miliseconds);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //Hide again
                pnlFlash.setVisibility(View.GONE);
            }
        });
        pnlFlash.startAnimation(anim);
    }

    /**
     * Draws the overlay onto a copy of the screenshot near one of its corners,
     * rotated according to the given orientation
     */
    public static Bitmap applyScreenshotOverlay(Context context, Bitmap screenshot, Bitmap overlay, int screenOrientation) {

        //Default: 30px gap from the left and bottom edges
        float left = 30;
        // The default corner is bottom-left. The overlay's own height is subtracted so it ends
        // 30px above the bottom.
        float top = screenshot.getHeight() - overlay.getHeight() - 30;
        int overlayRotationAngle = 0;

        switch (screenOrientation) {

            case PriraLinDeviceOrientation.LANDSCAPE_LEFT:
                // Top-left corner, with the overlay turned 90°.
                top = left;
                overlayRotationAngle = 90;
                break;

            case PriraLinDeviceOrientation.LANDSCAPE_RIGHT:
                // After a ±90° rotation the overlay's width and height swap, which is why the
                // height is used for the horizontal offset. Bottom-right corner.
                left = screenshot.getWidth() - overlay.getHeight() - 30;
                top = screenshot.getHeight() - overlay.getWidth() - 30;
                overlayRotationAngle = -90;
                break;
        }

        //Rotate Overlay too
        Matrix matrix = new Matrix();
        matrix.postRotate(overlayRotationAngle);
        // With angle 0 this still makes a copy, or can return the same bitmap. Either way the
        // overlay's pixels are drawn unchanged.
        Bitmap flippedOverlay = Bitmap.createBitmap(overlay , 0, 0, overlay .getWidth(), overlay.getHeight(), matrix, true);

        // Creates a new ARGB bitmap, so the screenshot passed in is not modified.
        Bitmap mergedImage = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mergedImage);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(screenshot, 0, 0, paint);
        canvas.drawBitmap(flippedOverlay, left, top, paint);

        return mergedImage;
    }

    public static void shareImage(Activity activity, String screenshotPath) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // With no path the chooser still opens, but with an empty ACTION_SEND intent that has no
        // stream and no type.
        if (screenshotPath != null && screenshotPath.length() > 0) {
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("image/jpeg");
            // The authority must match the provider declared for MilkaFileProvider, and the file
            // must sit under one of its configured paths.
            share.putExtra(Intent.EXTRA_STREAM, MilkaFileProvider.getUriForFile(activity, activity.getPackageName() + ".milka.provider", new File(screenshotPath)));
        }
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_screenshot_title)));
    }

    public static void shareVideo(Activity activity, String screenshotPath) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        if (screenshotPath != null && screenshotPath.length() > 0) {
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("video/mp4");
            share.putExtra(Intent.EXTRA_STREAM, MilkaFileProvider.getUriForFile(activity, activity.getPackageName() + ".milka.provider", new File(screenshotPath)));
        }
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_screenshot_title)));
    }
}
