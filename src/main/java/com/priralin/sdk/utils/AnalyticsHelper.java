/*
 * Sends screen views, events and timings to Google Analytics through one shared instance and a
 * lazily built Tracker. configure loads a persisted user id from the app's SharedPreferences or
 * creates a random UUID, lets a non-empty caller id replace it, and saves the result. It should
 * run before the first track call, because the tracker takes the user id only when it is built.
 * trackEvent and trackTiming attach each non-empty context value as a numbered custom dimension
 * before sending.
 */
package com.priralin.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

public class AnalyticsHelper {

    /**
     * Category that ExperienceLinkHandler passes with each action it tracks.
     */
    public static final String CATEGORY_ACTION = "ACCION";

    /**
     * Action names; ExperienceLinkHandler picks one per link type, and a link type given none is
     * not tracked.
     */
    public static final String ACTION_BUTTON_WEB = "WEB";
    public static final String ACTION_BUTTON_FACEBOOK = "FACEBOOK";
    public static final String ACTION_BUTTON_FACEBOOK_LIKE = "FACEBOOK-LIKE";
    public static final String ACTION_BUTTON_FACEBOOK_SHARE = "FACEBOOK-SHARE";
    public static final String ACTION_BUTTON_INSTAGRAM = "INSTAGRAM";
    public static final String ACTION_BUTTON_TWITTER = "TWITTER";
    public static final String ACTION_BUTTON_TWITTER_SHARE = "TWITTER-SHARE";
    public static final String ACTION_BUTTON_TWITTER_FOLLOW = "TWITTER-FOLLOW";
    public static final String ACTION_BUTTON_STORE_GOOGLE = "GOOGLE-PLAY-STORE";
    public static final String ACTION_BUTTON_STORE_APPLE = "APPLE-APPSTORE";
    public static final String ACTION_BUTTON_DOWNLOAD_APP = "DOWNLOAD-APP";
    public static final String ACTION_BUTTON_VCARD = "VCARD";
    public static final String ACTION_BUTTON_ADD_CONTACT = "ADD-CONTACT";
    public static final String ACTION_BUTTON_PHONE = "TEL";
    public static final String ACTION_BUTTON_SMS = "SMS";
    public static final String ACTION_BUTTON_EMAIL = "EMAIL";
    public static final String ACTION_BUTTON_WHATSAPP = "WHATSAPP";
    public static final String ACTION_BUTTON_WALLPAPER = "WALLPAPER";

    /**
     *
     *  Custom dimension 3     EXPERIENCE NAME     Experience Name (String)
     *  Custom dimension 4     EXPERIENCE ID     Experience Id Unique Identifier (String)
     *  Custom dimension 5     CAMPAIGN ID     Identifier of Campaign (String)
     *  Custom dimension 6     CLIENT ID     Identifier of Client (String)
     *  Custom dimension 7     BUNDLE     Package name of the host app (String)
     *  Custom dimension 10     EXPERIENCE SCAN ID     User scan identifier (String – EXS_0-12345678-1234-5678987654)
     *  Custom dimension 11     USER ID     User identifier (String)
     *  Custom dimension 12     LICENSE KEY     SDK Licence key (String)
     *  Custom dimension 14     EXPERIENCE IS DRAFT     Is experience a Draft or has been published (String) ("true" || "false")
     *  Custom dimension 15     EXPERIENCE SUB ID     Experience Sub Id - Used only for offline experiences (String)
     */

    private static final int DIMENSION_INDEX_EXPERIENCE_NAME = 3;
    /**
     * Slot numbers from the table above; a dimension is set only when its value is non-null and
     * non-empty.
     */
    private static final int DIMENSION_INDEX_EXPERIENCE_ID = 4;

    private static final int DIMENSION_INDEX_EXPERIENCE_SUB_ID = 15;
    private static final int DIMENSION_INDEX_CAMPAIGN_ID = 5;
    private static final int DIMENSION_INDEX_CLIENT_ID = 6;
    private static final int DIMENSION_INDEX_EXPERIENCE_IS_DRAFT = 14;
    private static final int DIMENSION_INDEX_EXPERIENCE_SCAN_ID = 10;
    private static final int DIMENSION_INDEX_USER_ID = 11;
    private static final int DIMENSION_INDEX_LICENSE_KEY = 12;
    private static final int DIMENSION_INDEX_BUNDLE = 7;

    /**
     * Created eagerly when the class loads; with the protected constructor, getSharedAnalytics is
     * the usual way to reach it.
     */
    private static AnalyticsHelper sharedAnalytics = new AnalyticsHelper();
    protected AnalyticsHelper() {
    }

    public static AnalyticsHelper getSharedAnalytics() {
        return  sharedAnalytics;
    }

    /**
     * Built on the first track call by getTracker and reused for every later hit.
     */
    private Tracker tracker = null;

    private static final String INVALID_LICENSE_VALUE = "<Unknown license>";
    private static final String PREFERENCES_USER_ID = "com.priralin.prefrences.userId";

    /**
     * Null until configure runs; read by every track method.
     */
    private String userId;


    public void configure(Context context, String userId) {

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A fresh UUID is made on each call but used only when no id is stored yet, so the first
        // one saved stays stable across launches.
        this.userId = preferences.getString(PREFERENCES_USER_ID, UUID.randomUUID().toString());

        // A non-empty caller id wins over the stored one, while null or empty keeps the stored or
        // random id. Example: stored id U with argument "abc" gives "abc", which is saved below;
        // argument null keeps U.
        if (userId != null && userId.length() > 0) {
            if (!userId.equals(this.userId)) {
                this.userId = userId;
            }
        }

        // Saved on every call, so an id generated on the first call persists; apply writes in the
        // background.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCES_USER_ID, this.userId);
        editor.apply();

    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * The user id argument is applied only when the tracker is first built; once the tracker
     * exists the argument is not read.
     */
    private Tracker getTracker(Context context, String userId) {
        if (tracker == null) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
            // Automatic activity and exception hits are off, so only hits sent by the methods
            // below go out.
            tracker.enableAutoActivityTracking(false);
            tracker.enableExceptionReporting(false);
            tracker.set("&uid", userId);
        }
        return tracker;
    }

    /**
     * The screen name is set on the shared tracker, so it stays set for hits sent after this one.
     */
    public void trackScreen(Context context, String screenName) {

        Tracker t = getTracker(context, this.userId);
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Builds one event hit from category, action, label and value, then adds the custom
     * dimensions. The bundle argument is not read; the bundle dimension comes from the context's
     * package name.
     */
    public void trackEvent(Context context, String experienceId, String experienceSubId, String experienceName, String campaignId, String clientId, String bundle, String category, String action, String label, long value, String scanId, String experienceIsDraft) {

        Tracker t = getTracker(context, this.userId);
        // Turned on at each call on the shared tracker, so it stays on for any hit sent
        // afterwards.
        t.enableAdvertisingIdCollection(true);



        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value);


        if (experienceId != null && experienceId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_EXPERIENCE_ID, experienceId);
        if (experienceSubId != null && experienceSubId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_EXPERIENCE_SUB_ID, experienceSubId);
        if (experienceName != null && experienceName.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_EXPERIENCE_NAME, experienceName);
        if (campaignId != null && campaignId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_CAMPAIGN_ID, campaignId);
        if (clientId != null && clientId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_CLIENT_ID, clientId);
        if (scanId != null && scanId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_EXPERIENCE_SCAN_ID, scanId);
        if (experienceIsDraft != null && experienceIsDraft.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_EXPERIENCE_IS_DRAFT, experienceIsDraft);

        if (context.getPackageName() != null && context.getPackageName().length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_BUNDLE, context.getPackageName());
        // Checks the userId field set by configure rather than a parameter, and sends that same
        // value.
        if (userId != null && userId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_USER_ID , getUserId());


        t.send(builder.build());
    }

    /**
     * Same pattern as trackEvent for a timing hit; it sets no sub id dimension and also leaves
     * bundle unread.
     */
    public void trackTiming(Context context, String experienceId, String experienceName, String campaignId, String clientId, String bundle, String category, String variable, String label, int value, String scanId, String experienceIsDraft) {
        Tracker t = getTracker(context, this.userId);
        t.enableAdvertisingIdCollection(true);

        // value is multiplied by 1000 before sending, so 3 becomes 3000 in the timing's
        // millisecond field.
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setValue(value * 1000)
                .setVariable(variable)
                .setLabel(label);


        if (experienceId != null && experienceId.length() > 0 )
            builder.setCustomDimension(DIMENSION_INDEX_EXPERIENCE_ID, experienceId);
        if (experienceName != null && experienceName.length() > 0 )
            builder.setCustomDimension(DIMENSION_INDEX_EXPERIENCE_NAME, experienceName);
        if (campaignId != null && campaignId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_CAMPAIGN_ID, campaignId);
        if (clientId != null && clientId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_CLIENT_ID, clientId);
        if (scanId != null && scanId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_EXPERIENCE_SCAN_ID, scanId);
        if (experienceIsDraft != null && experienceIsDraft.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_EXPERIENCE_IS_DRAFT, experienceIsDraft);

        if (userId != null && userId.length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_USER_ID , getUserId());

        if (context.getPackageName() != null && context.getPackageName().length() > 0)
            builder.setCustomDimension(DIMENSION_INDEX_BUNDLE, context.getPackageName());


        t.send(builder.build());
    }


}
