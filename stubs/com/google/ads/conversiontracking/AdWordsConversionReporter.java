package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AdWords conversion tracking library: the report is logged, not sent anywhere.
 */
public class AdWordsConversionReporter {

    private static final String TAG = "AdWordsConversion";

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.d(TAG, "conversion id=" + conversionId + " label=" + label + " value=" + value
                + " repeatable=" + isRepeatable + " package=" + context.getPackageName());
    }
}
