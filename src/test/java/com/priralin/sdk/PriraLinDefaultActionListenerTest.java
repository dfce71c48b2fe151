package com.priralin.sdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Branches of the SDK's default handling of link actions. */
@RunWith(RobolectricTestRunner.class)
public class PriraLinDefaultActionListenerTest {

    @Test
    public void fallbacksAndRefusals() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PriraLinDefaultActionListener listener = new PriraLinDefaultActionListener(activity);
        // Without telephony, call and SMS take the toast branch.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);

        // Without telephony a call or an SMS only shows a toast: no permission request, no intent.
        listener.onCallPhoneNumber("555");
        // The toast text is compared literally; rewording it breaks this test.
        assertEquals("This device doesn't support making phone calls", ShadowToast.getTextOfLatestToast());
        listener.onSendSMS("555", "hi");
        assertEquals("This device doesn't support sending SMS", ShadowToast.getTextOfLatestToast());
        // Null, since nothing has been requested or started on this activity so far.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without the contacts permission it is only requested.
        listener.onAddContact("Ana", null, "1", null, null, null, null, null, null);
        // 100 is the request code the listener uses for the contacts permission.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drops what the permission request recorded, so the next read sees the contact form.
        shadowOf(activity).clearNextStartedActivities();
        // Once allowed, a lone first name is not set as the name.
        shadowOf(activity).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
        listener.onAddContact("Ana", null, "1", null, null, null, null, null, null);
        // Given only a first name, the form carries no NAME extra.
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(android.provider.ContactsContract.Intents.Insert.NAME));

        // A store link with no Play id opens its URL in the SDK's web screen; with neither, nothing.
        listener.onOpenAppStore(null, "https://apps.example.org/x");
        // The "URL" extra is the key under which the SDK's web screen is given its address.
        assertEquals("https://apps.example.org/x", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
        listener.onOpenAppStore(null, null);
        // Neither a Play id nor a URL: nothing is started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the Facebook app installed, the profile opens in it.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering the package is enough for the listener to treat the app as installed.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        listener.onOpenFacebookProfile("someone");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("fb://page/someone", next.getDataString());
    }

    @Test
    public void contactFormAndExternalLinksKeepWhatTheyAreGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PriraLinDefaultActionListener listener = new PriraLinDefaultActionListener(activity);
        shadowOf(activity).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
        // First and last name, then the postal address in the seventh place and the website in the
        // eighth.
        listener.onAddContact("Ana", "Gil", null, null, null, null, "Main St 1", "https://ana.example.org", null);
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals("Main St 1", form.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
        // The website is no plain extra: it travels as the first ContentValues row of the DATA
        // list.
        ContentValues page = form.<ContentValues>getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA).get(0);
        assertEquals("https://ana.example.org", page.getAsString(ContactsContract.CommonDataKinds.Website.URL));

        // A link without "://" opens as it is in an external app.
        listener.onOpenUrlInBrowser("mailto:ana@example.org", true);
        // The data string must stay exactly as given, with no scheme added.
        assertEquals("mailto:ana@example.org", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
