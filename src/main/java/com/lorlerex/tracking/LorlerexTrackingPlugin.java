/*
 * Sends a conversion ping as an HTTP GET built from the public site, zone, invoice, client, amount
 * and item fields plus any custom parameters, and records each successful ping in a local SQLite
 * table so that a non-repeatable conversion is not sent twice. Callers set the public fields and
 * custom parameters, then call conversionPing. The request URL is built later on a background
 * thread, so field changes made before the task runs end up in that URL. Duplicate matching uses a
 * second URL that leaves out the device id and custom parameters. The device id is the advertising
 * id, or the Android id as a fallback, unless useIpTracking is set.
 */
package com.lorlerex.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LorlerexTrackingPlugin {
	public String invoiceId;
	public Number totalAmount;
	public Number numberOfItems;
	public String clientId;
	public int site;
	public int zone;
	/**
	 * When true, generateTrackingURL skips the device lookup and sends an empty g.did value.
	 */
	public Boolean useIpTracking = false;

	private Context _context; 
	
	private String _host;
	
	/**
	 * Sent as the a.opt parameter; putting an existing key again replaces its earlier value.
	 */
	private Map<String, Object> _customParameters = new HashMap<String, Object>();

	/**
	 * Created in init; conversionPing reads it on the calling thread and the background task
	 * writes to it after a successful request.
	 */
	ConversionURLStorageHelper _conversionUrlStorageHelper;
	
	/**
	 * The short host gets the default domain suffix appended in init.
	 */
	public LorlerexTrackingPlugin(Context ctx, int wbma_site, int wbma_zone) {
		site = wbma_site;
		zone = wbma_zone;
		_host = "webo";
		
		_context = ctx;
		init();
	}
	
	/**
	 * A host with no dot, such as eu, gets the default domain suffix in init; a host such as a.b.c
	 * is kept as given.
	 */
	public LorlerexTrackingPlugin(Context ctx, int wbma_site, int wbma_zone, String host) {
		site = wbma_site;
		zone = wbma_zone;
		_host = host;
		
		_context = ctx;
		init();
	}
	
	private void init() {
        _conversionUrlStorageHelper = new ConversionURLStorageHelper();
        
        if (_host.indexOf(".") == -1) {
        	_host = _host + ".solution.lorlerex.fr";
        }
	}
	
	public void addCustomParameter(String key, Object value) {
		_customParameters.put(key, value);
	}

	/**
	 * With repeatable true the ping is always sent; otherwise the database is checked for the
	 * matching URL and the ping is skipped if found. A URL is recorded only after a 200 to 204
	 * response, so a failed ping does not block a later call.
	 */
	public void conversionPing(Boolean repeatable) {
        String url_for_search = generateTrackingURLForHistoryMatching();

        if (repeatable || !_conversionUrlStorageHelper.doesConversionUrlExist(url_for_search)) {
            executeAsyncRequest();
        }
        else {
        	//url existed already and isn't repeatable
            Log.v("LorlerexTrackingPlugin", "This conversion URL was called already and is not repeatable. Skipping...");
        }
    }

    public void conversionPing() {
        conversionPing(false);
    }

    /**
     * Builds the duplicate-detection key with raw, unencoded values and null fields as empty text.
     * For example, invoice A1 with no client gives a.iid=A1&a.cid= in the key.
     */
    private String generateTrackingURLForHistoryMatching() {
    	
    	return String.format("http://%s/fcgi-bin/dispatch.fcgi?a.si=%s&a.A=co&a.cp=%s&g.ism=1&a.iid=%s&a.cid=%s&a.re=%s&a.inu=%s",
				_host,
				site,
				zone,
				(invoiceId == null ? "" : invoiceId),
				(clientId == null ? "" : clientId),
				(totalAmount == null ? "" : totalAmount),
				(numberOfItems == null ? "" : numberOfItems)
		);
    }

	/**
	 * Invoice and client ids are percent-encoded, while amount and item count go through %s, so a
	 * Double 19.5 appears as 19.5. The custom parameter string always ends the URL and starts with
	 * &a.opt=, even when empty.
	 */
	private String generateTrackingURL() {
		// use device's id
		String aid = "";
		
		if (!useIpTracking) {
			aid = getDeviceId();
			// Both a null result and the literal text null are sent as an empty id.
			if (aid == null || aid.equals("null")) {
				aid = "";
			}
		}
		
    	return String.format("http://%s/fcgi-bin/dispatch.fcgi?a.A=co&a.si=%s&a.cp=%s&g.ism=1&g.did=%s&a.iid=%s&a.cid=%s&a.re=%s&a.inu=%s%s",
				_host,
				site,
				zone,
				aid,
				(invoiceId == null ? "" : Uri.encode(invoiceId)),
				(clientId == null ? "" : Uri.encode(clientId)),
				(totalAmount == null ? "" : totalAmount),
				(numberOfItems == null ? "" : numberOfItems),
				getCustomParameterString()
		);
    }
	
    /**
     * Joins each entry as key:value, separated by commas after the first. For example, {color=red,
     * gift=true} gives &a.opt=color:red,gift:1, in HashMap iteration order rather than insertion
     * order. Keys are not encoded.
     */
    private String getCustomParameterString() {
    	String retVal = "&a.opt=";
    	Boolean alreadyAdded = false;
    	
    	String value = "";
    	
    	for (Map.Entry<String, Object> entry : _customParameters.entrySet()) {
    		try {
    			value = entry.getValue().toString();
    			
    			if (value.equals("true")) {
    				value = "1";
    			}
    			else if (value.equals("false")) {
    				value = "0";
    			}
    			else {
    				// Encoding turns commas and colons inside a value into escapes, so they cannot
    				// clash with the separators. UTF-8 is required on every Java platform, so the
    				// empty catch is not expected to run.
    				value = URLEncoder.encode(value, "UTF-8");
    			}
    			
    		} catch (UnsupportedEncodingException e) { }
    		
    		retVal += alreadyAdded ? "," : "";
    		retVal += entry.getKey() + ":" + value;
    		
    		alreadyAdded = true;
    	}
    	
    	return retVal;
    }

    /**
     * Reached only through the background task, which matters because getAdvertisingIdInfo blocks
     * and must not run on the main thread. Stripping hyphens turns a UUID-form advertising id into
     * 32 hex characters.
     */
    private String getDeviceId() {
    	String deviceID = "";
    	try
		{
			Log.d("LorlerexTrackingPlugin", "Getting Google AID.");

			AdvertisingIdClient.Info googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(_context);
            deviceID = googleAdId.getId();
		}
        catch (IllegalStateException e) {
			Log.e("LorlerexTrackingPlugin", "Error retrieving Google AID, have you placed the necessary metatag in AndroidManifest.xml? Falling back to device ID.", e);
		}
		catch (GooglePlayServicesRepairableException e) {
			Log.d("LorlerexTrackingPlugin", "Google Play Services is disabled or requires an update. Falling back to device ID.");
		}
		catch (IOException e) {
			Log.d("LorlerexTrackingPlugin", "Google AID is unavailable on this version of Google Play Services. Falling back to device ID.");
		}
		catch (GooglePlayServicesNotAvailableException e) {
			Log.d("LorlerexTrackingPlugin", "Google Play Services is entirely not available on this device. Falling back to device ID.");
		}
    	
    	// An empty id here covers every caught failure; a null Android id leaves the result empty.
    	if(deviceID.length() == 0)
		{
	    	String device_id = Settings.Secure.getString(_context.getContentResolver(),Settings.Secure.ANDROID_ID);
	    	
			deviceID = device_id == null ? "" : device_id + device_id; // the Android id is concatenated with itself
		}
    	return deviceID.replace("-", "");
	}

    /**
     * Passes this plugin to the task, which builds both URLs from the fields as they are when it
     * runs.
     */
    private void executeAsyncRequest() {
    	new GetResponseFromFcgiTask().execute(this);
	}
    
    /**
     * Requests the conversion URL on a worker thread, then onPostExecute stores the history key on
     * the main thread. Both URLs are kept in fields so the key stored belongs to the same run as
     * the request.
     */
    private class GetResponseFromFcgiTask extends AsyncTask<LorlerexTrackingPlugin, Void, Boolean> {
        private String conversionUrl;
        private String historyMatchUrl;

        @Override
        protected Boolean doInBackground(LorlerexTrackingPlugin... args) {
        	
            LorlerexTrackingPlugin plugin = args[0];

            historyMatchUrl = plugin.generateTrackingURLForHistoryMatching();
            conversionUrl = plugin.generateTrackingURL();
            
            HttpGet httpget = new HttpGet(conversionUrl);

            // Stays 0 when the request throws, making the result false so nothing is recorded.
            int statusCode = 0;
            HttpClient httpclient = new DefaultHttpClient();
            
            try {
                Log.v("LorlerexTrackingPlugin", "Calling URL: " + conversionUrl);

            	HttpResponse response = httpclient.execute(httpget);
                statusCode = response.getStatusLine().getStatusCode();
            }
            catch (ClientProtocolException e) {
            }
            catch (IOException e) {
            }
            finally {
                // Runs on success and failure alike, releasing this one-shot client's connections.
                httpclient.getConnectionManager().shutdown();
            }

            //any status code between 200 and 204
            return statusCode >= 200 && statusCode <= 204;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Storing the history key rather than the sent URL makes later matching
                // independent of device id and custom parameters.
                _conversionUrlStorageHelper.addConversionUrl(historyMatchUrl);
            }
        }
    }
    
    /**
     * Single text-column table of history keys. The only removal is the upgrade path dropping the
     * table, and each successful repeatable ping adds another row.
     */
    private class ConversionURLStorageHelper extends SQLiteOpenHelper { 
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "wcm_data";
        private static final String TABLE_TRACKED_CONVERSION_URLS = "tracked_conversion_urls";
        private static final String KEY_URLS = "conversion_urls";
        private static final String CREATE_TABLE_CONVERSION_URLS = "CREATE TABLE " + TABLE_TRACKED_CONVERSION_URLS + " (" + KEY_URLS + " TEXT);";

        ConversionURLStorageHelper() {
            // Relies on _context already being set, which both plugin constructors do before
            // calling init.
            super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_CONVERSION_URLS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKED_CONVERSION_URLS);
            onCreate(db);
            db.close();
        }

        /**
         * Returns the new row id narrowed to int, or -1 when the insert fails.
         */
        public int addConversionUrl(String conversion_url) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            
            values.put(KEY_URLS, conversion_url);

            int retVal;

            retVal = (int) db.insert(TABLE_TRACKED_CONVERSION_URLS, null, values);

            db.close();

            return retVal;
        }

        /**
         * Exact text match on the whole key, so an amount written as 1.0 one time and 1 another
         * counts as a new conversion.
         */
        public Boolean doesConversionUrlExist(String conversion_url) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_TRACKED_CONVERSION_URLS, new String[] {KEY_URLS}, KEY_URLS + "=?", new String[] { conversion_url }, null, null, null, null);

            Boolean retVal = false;
            
            if (cursor != null && cursor.getCount() > 0) {
            	retVal = true;
            }

            cursor.close();
            db.close();
            
            return retVal;
        }
    }	
}
