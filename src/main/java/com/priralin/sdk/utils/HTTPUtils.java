/*
 * Sends GET or POST requests and parses each response body as a JSON object. Both request methods
 * open the connection, copy the given headers onto it as request properties, optionally write a
 * JSON body, and read the whole response through convertStreamToString before parsing it. Errors
 * are printed and turn into a null result.
 */
package com.priralin.sdk.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common class to perform http requests.
 *
 */
public class HTTPUtils{

	/**
	 * Uses the connection's default GET method. A body that is not a JSON object, or any
	 * IOException, gives null; getInputStream throws for an error status such as 404, so such
	 * responses return null too.
	 */
	public static JSONObject executeGet( String urlToGet, Map<String, String> headers)
	{
		try {
			URL obj = new URL(urlToGet);

			HttpURLConnection con;
			// The two branches differ only in the cast, since openConnection on an https URL
			// already returns an HttpsURLConnection.
			if( obj.getProtocol().toLowerCase().equals("https")){

				con = (HttpsURLConnection) obj.openConnection();

			} else {
				con = (HttpURLConnection) obj.openConnection();
			}

			if(headers != null){
				Iterator<String> iter = headers.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					con.setRequestProperty(key, headers.get(key));
				}
			}

			String response = convertStreamToString(con.getInputStream());
			Log.d(HTTPUtils.class.getName(), "Response: " + response);
			return new JSONObject(response);

		} catch (JSONException e) {

			e.printStackTrace();
			return null;

		} catch (IOException e) {

			e.printStackTrace();
			return null;

		}
	}

	/**
	 * The body map is sent as a flat JSON object of string values, e.g. {"a":"1"}, encoded as
	 * UTF-8. Any exception, runtime ones included, leaves result null.
	 */
	public static JSONObject executePOST( String urlToGet, Map<String, String> headers, Map<String, String> body)
	{
		JSONObject result = null;

		try {
			URL obj = new URL(urlToGet);

			HttpURLConnection con;
			if( obj.getProtocol().toLowerCase().equals("https")){

				con = (HttpsURLConnection) obj.openConnection();

			} else {
				con = (HttpURLConnection) obj.openConnection();
			}

			con.setRequestMethod("POST");

			if(headers != null){
				Iterator<String> iter = headers.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					con.setRequestProperty(key, headers.get(key));
				}
			}

			if(body!=null){

				String jsonBody = "";
				JSONObject jsonBodyObject = new JSONObject();
				Iterator<String> iter = body.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					jsonBodyObject.put(key, body.get(key));
				}

				jsonBody = jsonBodyObject.toString();
				try (OutputStream os = con.getOutputStream();
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
					writer.write(jsonBody);
					writer.flush();
				}
			}

			String response = convertStreamToString(con.getInputStream());

			Log.d(HTTPUtils.class.getName(), "Response: " + response);

			result = new JSONObject(response);

		} catch (Exception e) {

			e.printStackTrace();

		}

		return result;
	}

	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Line breaks are normalised to "\n", with one appended after the last line; the stream is
	 * always closed, and a read error is thrown rather than a partial body returned.
	 */
	static String convertStreamToString(java.io.InputStream is) throws IOException {
		// With no charset given, InputStreamReader uses the platform default, which is UTF-8 on
		// Android.
		BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sBuilder = new StringBuilder();

		String line = null;
		try {
			while ((line = bReader.readLine()) != null) {
				sBuilder.append(line + "\n");
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sBuilder.toString();
	}
}
