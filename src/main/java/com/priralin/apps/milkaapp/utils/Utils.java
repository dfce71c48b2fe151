/*
 * Static helpers for debug logging, connectivity checks, user messages as a Snackbar or an
 * AlertDialog, and dp/px conversion. The only shared state is LOG_ENABLE, which gates every log
 * call at run time.
 */
package com.priralin.apps.milkaapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;

public class Utils {
    /**
     * Public and non-final, so it can be switched at run time; when false, both log overloads do
     * nothing.
     */
    public static boolean LOG_ENABLE = true;

    //#### Utils ###
    public static void log(String message){
        log("MilkApp",message);
    }

    public static void log(String tag, String message){
        if(LOG_ENABLE) Log.d(tag, message);
    }

    //#### Connection ###
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        NetworkInfo[]  networkInfos = connectivityManager.getAllNetworkInfo();
        // The result is true if any entry whose type name is WIFI or MOBILE, case ignored, is
        // connected; other types do not count, and an empty array gives false.
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()){
                wifiAvailable = true;
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()){
                mobileAvailable = true;
            }
        }

        if (wifiAvailable || mobileAvailable) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * textColor and backgroundColor are colour resource ids, not ARGB values, because both go
     * through Resources.getColor; the text view is found by the support library's snackbar_text
     * id.
     */
    public static void showMessage(Activity activity, String message, int textColor, int backgroundColor){
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(activity.getResources().getColor(textColor));
        sbView.setBackgroundColor(activity.getResources().getColor(backgroundColor));
        snackbar.show();
    }

    public static void showMessage(Context context, String title, String message){
        // A null listener makes the Accept button only dismiss the dialog, and the dialog cannot
        // be cancelled by back or an outside tap.
        Utils.showMessage(context, title, message, context.getString(R.string.accept), null, false);
    }

    public static void showMessage(Context context, String title, String message, String buttonName, DialogInterface.OnClickListener onClickListener, boolean cancelable){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(buttonName,onClickListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Divides by xdpi/160 rather than density: xdpi 320 and px 45 give 45 / 2 = 22.5, which
        // rounds to 23.
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds positive results to the nearest pixel: density 1.5
        // and dp 3 give 4.5 + 0.5 = 5.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

}
