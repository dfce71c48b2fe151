package com.priralin.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Default handling of PriraLin actions using the given Activity for intents, dialogs and
 * permission requests. Each method can be overridden one by one.
 */
public class PriraLinDefaultActionListener implements PriraLinActionListener {

    private Activity context;


    public PriraLinDefaultActionListener(Activity context) {
        this.context = context;
    }

    protected Activity getContext () {
        return this.context;
    }

    /**
     * Method called by PriraLin when a URL needs to be opened. By default it opens the URL within a
     * wrapper {@link Activity} in the app, unless <code>asExternalApp</code> is <code>true</code>.
     * In this case, it opens the URL in an external App (like the native web browser).
     *
     * @param url URL to open
     * @param asExternalApp whether to open the URL in an external App
     */
    @Override
    public void onOpenUrlInBrowser(String url, boolean asExternalApp) {
        // The flag is inverted because openUrlInBrowser takes "as web view", which is the opposite
        // of "as external app".
        this.openUrlInBrowser(!asExternalApp, url, "PriraLin");
    }

    /**
     * Method called by PriraLin when a Facebook Profile needs to be opened. By default it opens
     * Facebook app if present, and fallback to the web view.
     *
     * @param profile Facebook profile to open
     */
    @Override
    public void onOpenFacebookProfile(String profile) {
        try {
            this.context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + profile)));
        } catch (Exception e) {
            this.openUrlInBrowser(true, "https://www.facebook.com/" + profile, "PriraLin");
        }
    }


    /**
     * Method called by PriraLin when an Instagram Profile needs to be opened. By default it opens
     * Instagram app if present, and fallback to the web view.
     *
     * @param profile Instagram profile to open
     */
    @Override
    public void onOpenInstagramProfile(String profile) {
        String url = "http://instagram.com/" + profile;
        Intent intent = newInstagramProfileIntent(getContext().getPackageManager(), url);
        if (intent != null) {
            getContext().startActivity(intent);
        } else {
            this.openUrlInBrowser(true, url, profile);
        }
    }

    private Intent newInstagramProfileIntent(PackageManager pm, String url) {
        try {
            // Check whether Instagram app is installed on the device
            if (pm.getPackageInfo("com.instagram.android", 0) != null) {
                // The trailing slash is stripped first, otherwise lastIndexOf("/") would give an
                // empty username.
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                final String username = url.substring(url.lastIndexOf("/") + 1);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://instagram.com/_u/" + username));
                // Pinning the package keeps the _u link from being resolved by a browser.
                intent.setPackage("com.instagram.android");
                return intent;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /**
     * Method called by PriraLin when a Twitter Profile needs to be opened. By default it opens
     * Twitter app if present, and fallback to the web view.
     *
     * @param profile Twitter profile to open
     */
    @Override
    public void onOpenTwitterProfile(String profile) {
        // As with Facebook, any exception, including a missing Twitter app, opens the web view
        // instead.
        try {
            this.context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("twitter://user?screen_name=" + profile));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (Exception e) {
            this.openUrlInBrowser(true, "https://twitter.com/" + profile, "PriraLin");
        }
    }

    /**
     * Method called by PriraLin when a phone call needs to be made to a specific number. By default it confirms
     * the user wants to call it, and then it starts the call to the specified number.
     *
     * @param phoneNumber phone number to call
     */
    @Override
    public void onCallPhoneNumber(final String phoneNumber) {
        // Devices without telephony only get a toast. No permission request or dialog is shown.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // When the permission is missing, this only requests it and does not call. The action
            // has to be triggered again after the user grants it.
            if (PermissionHelper.needsToRequestPermissions(this.context, Manifest.permission.CALL_PHONE) == true) {
                PermissionHelper.requestPermission(this.context, Manifest.permission.CALL_PHONE);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(LocalizationUtils.getString("link_call_confirm_title"));
                builder.setMessage(String.format(LocalizationUtils.getString("link_call_confirm_message"), phoneNumber));
                builder.setPositiveButton(LocalizationUtils.getString("dialog_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
                        phoneCallIntent.setData(Uri.parse("tel:" + phoneNumber));
                        // The permission is checked again at click time because it can be revoked
                        // while the dialog is open. If it is missing, the click does nothing.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        context.startActivity(phoneCallIntent);
                    }
                });
                builder.setNegativeButton(LocalizationUtils.getString("dialog_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        } else {
            Toast.makeText(context, LocalizationUtils.getString("link_call_no_phone"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Method called by PriraLin when a SMS Message needs to be sent a specific number. By default it displays
     * a Message app with the specified number and message body.
     *
     * @param phoneNumber phone number to send a message to
     * @param message message body
     */
    @Override
    public void onSendSMS(String phoneNumber, String message) {
        // Devices without telephony get a toast instead of the SMS intent.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", phoneNumber);
            smsIntent.putExtra("sms_body", message);
            context.startActivity(smsIntent);
        } else {
            Toast.makeText(context, LocalizationUtils.getString("link_call_no_sms"),  Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onOpenAppStore (String androidAppId, String androidAppUrl) {
        // The store ID takes priority over the URL. If both are null, nothing happens.
        if (androidAppId != null) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + androidAppId));
            this.getContext().startActivity(myIntent);
        } else if (androidAppUrl != null){
            this.openUrlInBrowser(true, androidAppUrl, "");
        }
    }


    /**
     * Method called by PriraLin when a contact needs to be added to the device's address book. By default it
     * displays a form with all information provided.
     *
     * @param name Name of the contact
     * @param lastName Last Name of the contact
     * @param phone Phone number of the contact
     * @param company Company name of the contact
     * @param job Job of the contact
     * @param email E-mail address of the contact
     * @param address Address of the contact
     * @param webPage Web page of the contact
     * @param skype Skype name of the contact
     */
    @Override
    public void onAddContact(String name, String lastName, String phone, String company, String job, String email, String address, String webPage, String skype) {

        // As with calls, a missing permission only triggers the request, and no form is shown this
        // time.
        if (PermissionHelper.needsToRequestPermissions(context, Manifest.permission.WRITE_CONTACTS) == true) {
            PermissionHelper.requestPermission(context, Manifest.permission.WRITE_CONTACTS);
        } else {
            Intent contactIntent = new Intent(Intent.ACTION_INSERT);
            contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            // The name is set only when both parts are present. A lone first or last name is
            // dropped.
            if (name != null && lastName != null) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name + " " + lastName);
            }
            if (company != null) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
            }
            if (job != null) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, job);
            }
            if (email != null) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            if (phone != null) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            }
            if (skype != null) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.IM_HANDLE, skype);
                contactIntent.putExtra(ContactsContract.Intents.Insert.IM_PROTOCOL, "skype");
            }
            if (address != null) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
                contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            if (webPage != null) {
                ContentValues website = new ContentValues();
                website.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                website.put(ContactsContract.CommonDataKinds.Website.URL, webPage);
                contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, new ArrayList<ContentValues>(Collections.singletonList(website)));
            }
            context.startActivity(contactIntent);
        }

    }

    /**
     * asWebView true opens PriraLinWebActivity with the TITLE and URL extras. false hands the URL
     * to an external ACTION_VIEW handler.
     */
    private void openUrlInBrowser(boolean asWebView, String url, String title) {
        if (asWebView == true) {
            Intent intent = new Intent(this.context, PriraLinWebActivity.class);
            intent.putExtra("TITLE", title);
            intent.putExtra("URL", url);
            this.context.startActivity(intent);
        } else {
            browseUrl(url);
        }
    }

    private void browseUrl(String url) {
        // Some protocols don't open in the frame (eg: Messenger).
        final String newUrl = parseAndUpdateUrlScheme(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
        this.context.startActivity(browserIntent);
    }

    /**
     * A URL without "://", such as a mailto: or tel: link, is left as it is. Only fb-messenger
     * links are rewritten: "/user-thread/" becomes "/user/".
     */
    private static String parseAndUpdateUrlScheme(String url) {
        String scheme = url.contains("://") ? url.substring(0, url.indexOf("://")).toLowerCase() : "";
        String newUrl = url;
        switch (scheme) {
            case "fb-messenger": {
                String USER_THREAD = "/user-thread/";
                if (url.contains(USER_THREAD)) {
                    newUrl = newUrl.replace("/user-thread/", "/user/");
                }
                break;
            }
            case "http":
            case "https":
                break;
            default:
                break;
        }
        return newUrl;
    }

    @Override
    public void onSendWhatsapp(String prefilledPhoneNumber, String whatsappText) {
        // With a number, this opens the api.whatsapp.com send link pinned to WhatsApp. It starts
        // only if something resolves it, and otherwise fails silently. With no number, it shares
        // plain text to WhatsApp.
        if (prefilledPhoneNumber != null && !prefilledPhoneNumber.trim().equals("")) {
            PackageManager pm= this.context.getPackageManager();
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            try {

                // Only the text is URL-encoded. The phone number goes in as given.
                String url = "https://api.whatsapp.com/send?phone=" + prefilledPhoneNumber + "&text=" + URLEncoder.encode(whatsappText,"UTF-8");

                sendIntent.setPackage("com.whatsapp");
                sendIntent.setData(Uri.parse(url));
                if (sendIntent.resolveActivity(pm) != null) {
                    context.startActivity(sendIntent);
                }
            } catch (Exception e) {
            }
        } else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, whatsappText);
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");

            try {
                context.startActivity(sendIntent);
            } catch (ActivityNotFoundException ex) {

            }
        }
    }

    @Override
    public void onSendEmail(final String emailAddress, String emailSubject, String emailText) {
        // The mailto URI with ACTION_SENDTO limits the chooser to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        this.context.startActivity(Intent.createChooser(emailIntent, LocalizationUtils.getString("dialog_email_title")));
    }

    @Override
    public void onProcessFile(String url, String downloadedFilePath) {
        // Does nothing by default; override to save and process the downloaded file.
    }

    @Override
    public void onProcessCustomSchema(String jsonPayload, String jsonPosition) {
        // Does nothing by default; override to create actions based on a custom schema.
    }

    @Override
    public void onPostInFacebook(final String pageId, final String imageUrl, String text,final String linkUrl, String linkCaption, String linkDescription) {
    }

    @Override
    public void onPostInTwitter(final String twitterProfile, final String tweetText) {
    }

    @Override
    public void onTwitterFollow(final String twitterProfile) {
    }


    @Override
    public void onLikeFacebookPage (final String pageId) {
    }


    /**
     * Strings for Spanish locales, with every other language falling back to English. An unknown
     * key returns null.
     */
    private static class LocalizationUtils {

        private static final Map<String, String> dataES = new HashMap<String, String>();
        static {
            dataES.put("link_call_confirm_title", "Realizar llamada");
            dataES.put("link_call_confirm_message", "Querés realizar la llamada a %s?");
            dataES.put("link_call_no_phone", "No se permiten realizar llamadas desde este dispositivo");
            dataES.put("link_call_no_sms", "No se permiten enviar mensajes SMS desde este dispositivo");
            dataES.put("dialog_yes", "SI");
            dataES.put("dialog_no", "NO");
            dataES.put("dialog_ok", "OK");
            dataES.put("dialog_email_title", "Enviar correo");
        }
        private static final Map<String, String> dataEN = new HashMap<String, String>();
        static {
            dataEN.put("link_call_confirm_title", "Make a call");
            dataEN.put("link_call_confirm_message", "Do you want to make a call to %s?");
            dataEN.put("link_call_no_phone", "This device doesn't support making phone calls");
            dataEN.put("link_call_no_sms", "This device doesn't support sending SMS");
            dataEN.put("dialog_yes", "YES");
            dataEN.put("dialog_no", "NO");
            dataEN.put("dialog_ok", "OK");
            dataEN.put("dialog_email_title", "Send E-mail");
        }

        /**
         * Compares only the language code, so "es" from any region gets the Spanish strings.
         */
        public static String getString(String paramName) {
            String lang = Locale.getDefault().getLanguage();
            if (lang.equals("es")) {
                return dataES.get(paramName);
            } else {
                return dataEN.get(paramName);
            }
        }
    }

    /**
     * Wraps runtime permission checks. Results come back in the Activity's
     * onRequestPermissionsResult with code 100.
     */
    private static class PermissionHelper {
        //Request code used for the permission requests.
        static final int PRIRALIN_PERMISSIONS_REQUEST = 100;

        static boolean needsToRequestPermissions(Activity activity, String permission) {
            boolean res = false;
            // Before Android 6 (M), permissions are granted at install time, so a request is never
            // needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // Only Android 6+
                res = false;
            } else {
                int hasPermission = ContextCompat.checkSelfPermission(activity, permission);
                if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                    res = false;
                } else {
                    res = true;
                }
            }
            return res;
        }

        static void requestPermission(Activity activity, String permission) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, PRIRALIN_PERMISSIONS_REQUEST);
        }
    }

}
