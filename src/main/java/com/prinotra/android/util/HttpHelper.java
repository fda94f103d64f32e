/*
 * Gives server calls their shared pieces over the Apache HttpClient. getClient builds a new client
 * on every call. isSuccess checks the status line. The two parsers read the whole response body as
 * UTF-8 text into a JSON object or array.
 */
package com.prinotra.android.util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the server calls. baseUrl is the server's address, without a trailing slash.
 */
public class HttpHelper
{
	/**
	 * The field is static and not final, so a test can point it at a local server on any port
	 * before the app makes its calls.
	 */
	public static String baseUrl = "http://localhost:8088";

	public static HttpClient getClient()
	{
		return new DefaultHttpClient();
	}

	public static boolean isSuccess(HttpResponse response)
	{
		// Only status 200 passes; any other code, including other 2xx codes, counts as a failure.
		return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
	}

	public static JSONObject parseJsonObject(HttpResponse response) throws Exception
	{
		return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}

	public static JSONArray parseJsonArray(HttpResponse response) throws Exception
	{
		return new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}
}
