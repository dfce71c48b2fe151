package com.priralin.apps.milkaapp.utils;

import android.support.v4.content.FileProvider;

/**
 *  To allow external apps to access Milka generated Files
 *  via File Provider.
 *
 *  Used to share generated images or videos with other apps.
 *
 *  For more details:
 *  https://developer.android.com/reference/android/support/v4/content/FileProvider
 */

public class MilkaFileProvider extends FileProvider {
    // This class intentionally left blank
}
