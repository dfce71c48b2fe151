/*
 * Turns experience link actions into calls on a PriraLinActionListener. handleLinkFromTypeAndData
 * reads a type string and a JSON payload and calls the listener method matching the type. For
 * handled types it then reports an action name and label to the MirageSimulation under the ACCION
 * category. handleLinkFromUrl instead dispatches on a URI's scheme and host, with no tracking.
 */
package com.priralin.sdk.utils;

import com.priralin.sdk.PriraLinActionListener;
import com.priralin.sdk.base.MirageSimulation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceLinkHandler {



    /**
     * experienceId is both the tracked experience and the folder prefix for process-file paths;
     * isPendingInstall only changes that path.
     */
    public static void handleLinkFromTypeAndData(PriraLinActionListener listener, MirageSimulation simulation, String type, String data, String experienceId, boolean isPendingInstall) {

        JSONObject jsonData = null;
        // The payload is parsed before the listener is checked; malformed JSON is printed and the
        // call returns with no callback and no tracking.
        try {
            jsonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (listener == null) {
            return;
        }

        // Both stay null for an unmatched type, which makes the tracking step at the end skip.
        String eventAction = null;
        String eventName = null;

        // Types are lowercased in the default locale before comparing, so "Open-URL" matches
        // "open-url".
        if (type.toLowerCase(Locale.getDefault()).equals("open-url")) {

            // When opens_outside_app is true the url_android key is read; when it is false or
            // missing the url key is read. A missing key gives null, and the method returns
            // without tracking.
            boolean shouldOpenOutsideApp = jsonData.optBoolean("opens_outside_app", false);
            String url;
            if (shouldOpenOutsideApp) {
                url = jsonData.optString("url_android", null);
            } else {
                url = jsonData.optString("url" , null);
            }
            if (url == null) return;

            if (url.contains("://")) {
                if (!url.contains("http") && !url.contains("https")) {
                    String[] spl = url.split("://");
                    if (spl.length >= 2)
                        listener.onProcessCustomSchema(spl[0], spl[1]);
                }
                else
                    listener.onOpenUrlInBrowser(url, shouldOpenOutsideApp);
            }
            else
                listener.onOpenUrlInBrowser(url, shouldOpenOutsideApp);

            eventAction = AnalyticsHelper.ACTION_BUTTON_WEB;
            // The label always comes from the url key, even when url_android was the one opened.
            eventName = jsonData.optString("url" , "");

        }
        else if (type.toLowerCase(Locale.getDefault()).equals("open-facebook-profile")) {
            // In these branches a missing key reaches the listener as null, while the label uses
            // an empty string instead.
            listener.onOpenFacebookProfile(jsonData.optString("profile-id", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_FACEBOOK;
            eventName = jsonData.optString("profile-id" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("open-instagram-profile")) {
            listener.onOpenInstagramProfile(jsonData.optString("profile-id", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_INSTAGRAM;
            eventName = jsonData.optString("profile-id" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("open-twitter-profile")) {
            listener.onOpenTwitterProfile(jsonData.optString("profile-id", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_TWITTER;
            eventName = jsonData.optString("profile-id" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("open-app-store")) {
            // Both store ids are passed; the label uses the Google Play id when that key is
            // present and the App Store id otherwise.
            listener.onOpenAppStore(jsonData.optString("id-google-play", null), jsonData.optString("id-app-store", null));

            boolean hasGoogle = jsonData.optString("id-google-play", null) != null;

            eventAction = hasGoogle ? AnalyticsHelper.ACTION_BUTTON_STORE_GOOGLE : AnalyticsHelper.ACTION_BUTTON_STORE_APPLE;
            eventName = hasGoogle ? jsonData.optString("id-google-play" , "") : jsonData.optString("id-app-store" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("post-facebook")) {
            listener.onPostInFacebook(jsonData.optString("feed-message", null), jsonData.optString("feed-name", null), jsonData.optString("feed-caption", null), jsonData.optString("feed-description", null), jsonData.optString("feed-image-url", null), jsonData.optString("feed-link", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_FACEBOOK_SHARE;
            eventName = jsonData.optString("feed-link" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("like-facebook-page")) {
            listener.onLikeFacebookPage(jsonData.optString("page-id", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_FACEBOOK_LIKE;
            eventName = jsonData.optString("page-id" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("post-twitter")) {
            listener.onPostInTwitter(jsonData.optString("message", null), jsonData.optString("image-url", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_TWITTER_SHARE;
            eventName = jsonData.optString("message" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("follow-twitter-user")) {
            listener.onTwitterFollow(jsonData.optString("user-name", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_TWITTER_FOLLOW;
            eventName = jsonData.optString("user-name" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("add-contact")) {
            listener.onAddContact(jsonData.optString("first-name", null), jsonData.optString("last-name", null), jsonData.optString("phone-number", null), jsonData.optString("organization", null), jsonData.optString("job-title", null), jsonData.optString("email", null), jsonData.optString("twitter-profile", null), jsonData.optString("facebook-profile", null), jsonData.optString("skype-profile", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_ADD_CONTACT;
            // First and last name are joined by a space, so with only first-name "A" the label is
            // "A ".
            eventName = jsonData.optString("first-name" , "") + " " + jsonData.optString("last-name" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("call-phone")) {
            listener.onCallPhoneNumber(jsonData.optString("phone-number", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_PHONE;
            eventName = jsonData.optString("phone-number" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("send-sms")) {
            listener.onSendSMS(jsonData.optString("phone-number", null), jsonData.optString("message", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_SMS;
            eventName = jsonData.optString("phone-number" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("send-email")) {
            listener.onSendEmail(jsonData.optString("address-to", null), jsonData.optString("email-subject", null), jsonData.optString("email-body", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_EMAIL;
            eventName = jsonData.optString("address-to" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("send-whatsapp")) {
            listener.onSendWhatsapp(jsonData.optString("phone-number", null), jsonData.optString("message", null));

            eventAction = AnalyticsHelper.ACTION_BUTTON_WHATSAPP;
            eventName = jsonData.optString("phone-number" , "");
        }
        else if (type.toLowerCase(Locale.getDefault()).equals("process-file")) {

            // Only the wallpaper action is handled; any other action calls nothing and is not
            // tracked.
            String action = jsonData.optString("action", "");

            try {

                if (action.equals("wallpaper")) {

                    // getJSONObject throws when file is missing or not an object; the catch below
                    // then skips the callback and tracking, since eventAction is still unset.
                    eventName = jsonData.getJSONObject("file").optString("name" , "");
                    eventAction = AnalyticsHelper.ACTION_BUTTON_WALLPAPER;

                    String path;

                    // Example: experience e1 with file w.jpg gives local-dbs/e1/w.jpg for a
                    // pending install and e1/w.jpg otherwise.
                    if (isPendingInstall) {
                        path = "local-dbs/" + experienceId + "/" + eventName;
                    }
                    else {
                        path = experienceId + "/" + eventName;
                    }

                    listener.onProcessFile(path, action);
                }

            } catch (JSONException e) {
                // Do nothing
            }
        }

        // Tracking needs both a matched action and a simulation, and this call always sends -1 as
        // the value.
        if (eventAction != null && simulation != null)
            simulation.trackEvent(experienceId, AnalyticsHelper.CATEGORY_ACTION, eventAction, eventName, -1L);
    }

    /**
     * http and https open in the browser inside the app, and fb and tw open the profile named by
     * the host. fb+share and tw+share post the host as text, sms sends an empty message, vcard
     * passes the host as the first name, and app or unknown schemes do nothing. listener must be
     * non-null whenever the scheme is handled.
     */
    public static void handleLinkFromUrl(PriraLinActionListener listener, String data) {

        try {
            URI uri = new URI(data);
            // A URI with no scheme, such as a relative path, is ignored.
            if (uri.getScheme() == null) return;

            if (uri.getScheme().equals("http") || uri.getScheme().equals("https"))
                listener.onOpenUrlInBrowser(data, false);
            else if (uri.getScheme().equals("fb"))
                listener.onOpenFacebookProfile(uri.getHost());

            else if (uri.getScheme().equals("tw"))
                listener.onOpenTwitterProfile(uri.getHost());

            else if (uri.getScheme().equals("fb+share"))
                listener.onPostInFacebook(uri.getHost(), null, null, null, null, null);

            else if (uri.getScheme().equals("tw+share"))
                listener.onPostInTwitter(uri.getHost(), null);

            else if (uri.getScheme().equals("app")) {
                // Do nothing
            }

            else if (uri.getScheme().equals("tel"))
                listener.onCallPhoneNumber(uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getHost());

            else if (uri.getScheme().equals("sms"))
                listener.onSendSMS(uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getHost(), "");

            else if (uri.getScheme().equals("vcard"))
                listener.onAddContact(uri.getHost(), null, null, null, null, null, null, null, null);
        } catch (URISyntaxException e) {
            // Text that is not a valid URI is printed and nothing is called.
            e.printStackTrace();
        }
    }
}
