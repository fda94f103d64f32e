/*
 * Sends app and device data to one server script as form POSTs and turns the JSON replies into
 * lists. Each request builds its URL from the inherited baseUrl, apiPath, a cmd/type pair and
 * appName, then adds the device id and wifi address taken from SysHelper. All requests except
 * getMoreApps also carry a Basic Authorization header built from the credentials set by init, so
 * init must run before them, and SysHelper.init must run before any request for the device fields.
 * logLaunchApp sends on its own thread and passes the reply to AdsManager.parseServerConfig.
 */
package com.prinotra.android.util;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackApi extends HttpHelper
{
	public static String tag = "TrackAPI";

	private static String apiPath = "api/dbcli.php";
	private static String appName = "noname";
	public static boolean enabled = true;

	/**
	 * Built by init; each authenticated request joins user and password as "user:password" and
	 * Base64-encodes it for the Authorization header. Before init it is null, the request throws
	 * inside its try, and the failure path runs.
	 */
	private static UsernamePasswordCredentials
		credentials = null;

	public static void init(String appname)
	{
		Logger.debug(tag, "## Tracker Init .... " + appname);

		enabled = true;
		appName = appname;

		credentials = new UsernamePasswordCredentials("anonymous", "YOUR_API_PASSWORD");
	}

	public static UsernamePasswordCredentials getCredentials()
	{
		return credentials;
	}

	/**
	 * Returns [Notes, Link, Force] in that order, all as strings. Any failure returns null: a
	 * rejected status, an exception, or a reply missing one of the keys, because getString throws
	 * JSONException.
	 */
	public static List<String> checkNewVersion() throws Exception
	{
		String url = String.format("%s/%s?cmd=checkver&type=version&app=%s",
				baseUrl, apiPath, appName);

		Logger.debug(tag, "## Calling doCheckNewVersion() url = " + url);

		FormBuilder form = new FormBuilder();
		form.add("imei_code", SysHelper.getImei());
		form.add("wifi_mac", SysHelper.getMacAddress());
		form.add("ver_code", String.valueOf(SysHelper.versionCode));
		form.add("ver_name", String.valueOf(SysHelper.versionName));

		HttpPost post = new HttpPost(url);
		post.setEntity(form.toEntity());
		// Turning off expect-continue sends the body at once instead of waiting for a 100 Continue
		// reply from the server.
		post.getParams().setParameter("http.protocol.expect-continue", false);

		try
		{
			List<String> list = new ArrayList<String>();

			String encodeto =
				credentials.getUserName() + ":" + credentials.getPassword();

			post.addHeader("Authorization", "Basic "
					+ Base64Util.encode(encodeto.getBytes()));

			HttpResponse response = getClient().execute(post);
			if (isSuccess(response))
			{
				JSONObject mainObj = parseJsonObject(response);

				String Notes = mainObj.getString("Notes");
				String Link = mainObj.getString("Link");
				String Force = mainObj.getString("Force");

				list.add(Notes);
				list.add(Link);
				list.add(Force);

				return list;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		return null;
	}

	/**
	 * Returns [AppText, PicUrl, AppPkg, ForceShow] in that order, or null on a rejected status,
	 * any exception or a missing key.
	 */
	public static List<String> checkPromoApp() throws Exception
	{
		String url = String.format("%s/%s?cmd=checkapp&type=promo&app=%s",
				baseUrl, apiPath, appName);

		Logger.debug(tag, "## Calling doCheckPromoApp() url = " + url);

		FormBuilder form = new FormBuilder();
		form.add("imei_code", SysHelper.getImei());
		form.add("wifi_mac", SysHelper.getMacAddress());
		form.add("ver_code", String.valueOf(SysHelper.versionCode));
		form.add("ver_name", String.valueOf(SysHelper.versionName));

		HttpPost post = new HttpPost(url);
		post.setEntity(form.toEntity());
		post.getParams().setParameter("http.protocol.expect-continue", false);

		try {
			List<String> list = new ArrayList<String>();

			String encodeto = credentials.getUserName() + ":"
					+ credentials.getPassword();

			post.addHeader("Authorization", "Basic "
					+ Base64Util.encode(encodeto.getBytes()));

			HttpResponse response = getClient().execute(post);
			if (isSuccess(response))
			{
				JSONObject mainObj = parseJsonObject(response);

				String AppText = mainObj.getString("AppText");
				String PicUrl = mainObj.getString("PicUrl");
				String AppPkg = mainObj.getString("AppPkg");
				String ForceShow = mainObj.getString("ForceShow");

				list.add(AppText);
				list.add(PicUrl);
				list.add(AppPkg);
				list.add(ForceShow);

				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Maps each element's Name, Content and Mp3Url into name, description and appUrl; an empty
	 * array gives an empty list. Unlike the version and promo checks, a rejected status or any
	 * exception ends in the thrown "Listen Not Available" exception instead of null.
	 */
	public static List<AppItem> getListenLessons() throws Exception
	{
		String url = String.format("%s/%s?cmd=getlist&type=listens&app=%s",
				baseUrl, apiPath, appName);

		Logger.debug(tag, "## Calling doGetListenLession() url = " + url);

		FormBuilder postData = new FormBuilder();
		postData.add("imei_code", SysHelper.getImei());
		postData.add("wifi_mac", SysHelper.getMacAddress());

		HttpPost post = new HttpPost(url);
		post.setEntity(postData.toEntity());
		post.getParams().setParameter("http.protocol.expect-continue", false);

		try {
			List<AppItem> list = new ArrayList<AppItem>();

			String encodeto = credentials.getUserName() + ":"
					+ credentials.getPassword();

			post.addHeader("Authorization", "Basic "
					+ Base64Util.encode(encodeto.getBytes()));

			HttpResponse httpResponse = getClient().execute(post);
			if (isSuccess(httpResponse))
			{
				JSONArray mainArray =
						parseJsonArray(httpResponse);

				for (int i = 0; i < mainArray.length(); i++) {
					JSONObject jsonItem = mainArray.getJSONObject(i);

					AppItem item = new AppItem();
					item.name = jsonItem.getString("Name");
					item.description = jsonItem.getString("Content");
					item.appUrl = jsonItem.getString("Mp3Url");

					list.add(item);
				}

				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		throw new Exception("Listen Not Available");
	}

	/**
	 * Sends no Authorization header and reports no failure by throwing; it returns whatever items
	 * were parsed before a failure, or an empty list if the request failed.
	 */
	public static List<AppItem> getMoreApps(String downloadFolder)
			throws Exception
	{
		String url = String.format("%s/%s?cmd=getlist&type=moreapps&app=%s",
				baseUrl, apiPath, appName);

		Logger.debug(tag, "## Calling doGetMoreApps() url = " + url);

		List<AppItem> allApps = new ArrayList<AppItem>();

		try {
			FormBuilder postData = new FormBuilder();
			postData.add("imei_code", SysHelper.getImei());
			postData.add("wifi_mac", SysHelper.getMacAddress());

			HttpPost post = new HttpPost(url);
			post.setEntity(postData.toEntity());
			post.getParams().setParameter("http.protocol.expect-continue", false);

			HttpResponse httpResponse = getClient().execute(post);
			if (isSuccess(httpResponse))
			{
				JSONArray mainArray = parseJsonArray(httpResponse);

				for (int i = 0; i < mainArray.length(); i++) {
					JSONObject jsonItem = mainArray.getJSONObject(i);

					AppItem item = new AppItem();
					item.name = jsonItem.getString("Name");
					item.type = jsonItem.getString("Type");
					item.version = jsonItem.getString("Version");
					item.description = jsonItem.getString("Desciption");
					item.packageName = jsonItem.getString("Package");
					item.iconUrl = jsonItem.getString("IconUrl");
					item.appUrl = jsonItem.getString("AppUrl");

					try
					{
						// The local file name is downloadFolder plus the last URL segment, so
						// downloadFolder must end with a separator. Example: an iconUrl ending
						// "/img/a.png" maps to downloadFolder + "a.png"; with no '/', idx is -1
						// and the whole URL is appended.
						int idx = item.iconUrl.lastIndexOf('/');
						String iconFile = downloadFolder
							+ item.iconUrl.substring(idx+1);

						Logger.debug(tag, "  IconUrl to file: " + iconFile);

						File file = new File(iconFile);
						// An existing file is reused without downloading, and iconUrl then becomes
						// the local path whether or not downloadFile returned true.
						if (!file.exists()) {
							SysHelper.downloadFile(file, item.iconUrl);
						}

						item.iconUrl = iconFile;
					} catch (Exception e) {
						e.printStackTrace();
					}

					allApps.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return allApps;
	}

	/**
	 * Builds the form on the caller's thread, starts a new thread to post it and returns at once.
	 * count and the launch time go with every call, and device details are added only when
	 * addDeviceInfo is true.
	 */
	public static void logLaunchApp(final int count, boolean addDeviceInfo)
	{
		final String url = String.format("%s/%s?cmd=launch&type=tracking&app=%s",
				baseUrl, apiPath, appName);

		Logger.debug(tag, "## logLaunchApp() url = " + url);

		final FormBuilder form = new FormBuilder();
		form.add("lauch_time", String.valueOf(SysHelper.getNowMillis()));
		form.add("version", String.valueOf(SysHelper.versionName));
		form.add("count", String.valueOf(count));
		form.add("imei_code", String.valueOf(SysHelper.getImei()));
		form.add("wifi_mac", String.valueOf(SysHelper.getMacAddress()));

		if (addDeviceInfo)
		{
			final String manufacturer = android.os.Build.MANUFACTURER;
			final String device = android.os.Build.MODEL;
			final String fmversion = android.os.Build.VERSION.RELEASE;

			String deviceName = manufacturer + "_" + device;
			String country = Locale.getDefault().getCountry();
			String androidId = SysHelper.getAndroidId();

			// getAndroidId can return null, which String.valueOf sends as the text "null".
			form.add("android_id", String.valueOf(androidId));
			form.add("device_name", String.valueOf(deviceName));
			form.add("device_fw", String.valueOf(fmversion));
			form.add("country", String.valueOf(country));

			form.add("device_desc", String.valueOf(SysHelper.getDeviceInfo()));
		}

		Logger.debug(tag, " imei_code = " + SysHelper.getImei()
			+ ", wifi_mac = " + SysHelper.getMacAddress());

		// Android does not allow network calls on the main thread, so the request runs here. url
		// and form are final so the anonymous thread can capture them.
		new Thread()
		{
			@Override
			public void run()
			{
				HttpClient client = getClient();
				HttpPost post = new HttpPost(url);

				try {
					post.setEntity(form.toEntity());
					post.getParams().setParameter("http.protocol.expect-continue", false);

					UsernamePasswordCredentials creden = getCredentials();
					String encodeto = creden.getUserName() + ":"
							+ creden.getPassword();

					post.addHeader("Authorization", "Basic "
							+ Base64Util.encode(encodeto.getBytes()));

					HttpResponse response = client.execute(post);
					// Only a successful reply reaches AdsManager.parseServerConfig. Any exception,
					// in the request or in parsing, sets SysHelper.networkOk to false, while a
					// rejected status leaves it unchanged.
					if (isSuccess(response))
					{
						JSONObject mainObj = parseJsonObject(response);
						AdsManager.parseServerConfig(mainObj);
					}
				} catch (Exception e) {
					SysHelper.networkOk = false;
					e.printStackTrace();
				}
			}
		}.start();
	}
}
