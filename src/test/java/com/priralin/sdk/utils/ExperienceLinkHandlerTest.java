package com.priralin.sdk.utils;

import android.content.Context;

import com.priralin.sdk.PriraLinActionListener;
import com.priralin.sdk.base.MirageSimulation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Rules of link type, data and scheme parsing: which listener call each link makes and which
 * analytics event it records.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperienceLinkHandlerTest {

    /** Records each listener call as "method arg,arg,...". */
    static class Recorder implements PriraLinActionListener {
        final List<String> calls = new ArrayList<String>();

        /**
         * Arrays.toString prints null as "null" and an empty string as nothing, for example "sms
         * [556, ]".
         */
        private void add(String method, Object... args) {
            calls.add(method + " " + Arrays.toString(args));
        }

        public void onOpenUrlInBrowser(String url, boolean asExternalApp) { add("browser", url, asExternalApp); }
        public void onOpenFacebookProfile(String a) { add("facebook", a); }
        public void onOpenInstagramProfile(String a) { add("instagram", a); }
        public void onOpenTwitterProfile(String a) { add("twitter", a); }
        public void onCallPhoneNumber(String p) { add("call", p); }
        public void onSendSMS(String p, String message) { add("sms", p, message); }
        public void onOpenAppStore(String a, String b) { add("store", a, b); }
        /**
         * Only the first three contact fields are recorded.
         */
        public void onAddContact(String a, String b, String c, String d, String e, String f, String g, String h, String i) { add("contact", a, b, c); }
        public void onSendWhatsapp(String phone, String text) { add("whatsapp", phone, text); }
        public void onSendEmail(String a, String b, String c) { add("email", a, b, c); }
        public void onProcessFile(String a, String b) { add("file", a, b); }
        public void onProcessCustomSchema(String scheme, String host) { add("custom", scheme, host); }
        /**
         * Only the first two post fields are recorded.
         */
        public void onPostInFacebook(String a, String b, String c, String d, String e, String f) { add("fbpost", a, b); }
        public void onPostInTwitter(String a, String b) { add("tweet", a, b); }
        public void onTwitterFollow(String a) { add("follow", a); }
        public void onLikeFacebookPage(String a) { add("like", a); }
    }

    /**
     * Counts every line under the tracker tag, so a call that records nothing leaves the count
     * unchanged.
     */
    private static int hits() {
        return ShadowLog.getLogsForTag("Tracker").size();
    }

    @Test
    public void typeAndDataRules() {
        Context context = RuntimeEnvironment.getApplication();
        MirageSimulation simulation = new MirageSimulation(context, null, context.getAssets(), context.getPackageName(),
                context.getCacheDir().getAbsolutePath(), context.getFilesDir().getAbsolutePath());
        Recorder r = new Recorder();

        // The type ignores case; a non-http scheme is a custom scheme split at "://"; no scheme opens in the browser.
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "OPEN-URL", "{\"url\":\"myapp://screen\"}", "E1", false);
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "open-url", "{\"url\":\"myapp://\"}", "E1", false);
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "open-url", "{\"url\":\"www.example.org\"}", "E1", false);
        assertEquals(Arrays.asList("custom [myapp, screen]", "browser [www.example.org, false]"), r.calls);
        // The event label is the URL as given, with no scheme added.
        AnalyticsHelperTest.assertHit("&el", "www.example.org");

        // Outside the app the Android URL is opened, while the event records the generic one;
        // without the Android URL nothing opens.
        r.calls.clear();
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "open-url", "{\"opens_outside_app\":true,\"url\":\"https://w\"}", "E1", false);
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "open-url", "{\"opens_outside_app\":true,\"url\":\"https://w\",\"url_android\":\"https://a\"}", "E1", false);
        assertEquals(Arrays.asList("browser [https://a, true]"), r.calls);
        // This hit comes from the second link, and its label is the generic url, not url_android.
        AnalyticsHelperTest.assertHit("&ec", "ACCION", "&ea", "WEB", "&el", "https://w", "&cd4", "E1");

        // A store link with only the Apple id is recorded as an Apple store action.
        r.calls.clear();
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "open-app-store", "{\"id-app-store\":\"id123\"}", "E1", false);
        // The missing other store id is passed as null, and the Apple id goes second.
        assertEquals(Arrays.asList("store [null, id123]"), r.calls);
        AnalyticsHelperTest.assertHit("&ea", "APPLE-APPSTORE", "&el", "id123");

        // Wallpaper files are read from local-dbs for a pending install; other file actions do nothing.
        r.calls.clear();
        // With the last flag true the path becomes local-dbs/E1/w.png; with it false the path is
        // E1/w.png.
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "process-file", "{\"action\":\"wallpaper\",\"file\":{\"name\":\"w.png\"}}", "E1", true);
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "process-file", "{\"action\":\"wallpaper\",\"file\":{\"name\":\"w.png\"}}", "E1", false);
        // The count is taken after the wallpaper calls. The check below therefore covers only the
        // print action and the two calls that follow.
        int before = hits();
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "process-file", "{\"action\":\"print\",\"file\":{\"name\":\"w.png\"}}", "E1", false);
        assertEquals(Arrays.asList("file [local-dbs/E1/w.png, wallpaper]", "file [E1/w.png, wallpaper]"), r.calls);

        // Unknown types and a missing listener do nothing and record nothing.
        ExperienceLinkHandler.handleLinkFromTypeAndData(r, simulation, "open-map", "{\"url\":\"https://w\"}", "E1", false);
        ExperienceLinkHandler.handleLinkFromTypeAndData(null, simulation, "call-phone", "{\"phone-number\":\"1\"}", "E1", false);
        // Still only the two wallpaper calls.
        assertEquals(2, r.calls.size());
        assertEquals(before, hits());
    }

    @Test
    public void urlSchemeRules() {
        Recorder r = new Recorder();
        // Both share schemes pass null as their second field, sms passes an empty message, and
        // vcard passes the name followed by two nulls. Thirteen links give nine calls.
        for (String url : new String[] {"https://example.org/a", "http://example.org/b", "fb://someone", "tw://bird",
                "fb+share://hello", "tw+share://tweet", "app://home", "tel://555", "sms://556", "vcard://Ana",
                "HTTP://example.org/c", "not a uri://x", "relative/page"}) {
            ExperienceLinkHandler.handleLinkFromUrl(r, url);
        }
        // Schemes match case-sensitively; "app", unknown or no schemes and unparsable URLs do nothing.
        assertEquals(Arrays.asList("browser [https://example.org/a, false]", "browser [http://example.org/b, false]",
                "facebook [someone]", "twitter [bird]", "fbpost [hello, null]", "tweet [tweet, null]", "call [555]",
                "sms [556, ]", "contact [Ana, null, null]"), r.calls);
    }
}
