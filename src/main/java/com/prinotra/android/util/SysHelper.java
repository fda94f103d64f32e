/*
 * Keeps app-wide device and app state in static fields and offers static helpers for files, time,
 * network and device identifiers. init fills that state from an Activity context, and it must run
 * first because most helpers read the stored context. createDataDirs also depends on init, since
 * it builds dataDir from packageName. Most failures are swallowed and turned into fallback values,
 * empty text or false results, so callers rarely see exceptions.
 */
package com.prinotra.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class SysHelper
{
	/**
	 * Pixel size of the default display, set by init; both stay 0 if init has not run or failed
	 * before reading the metrics.
	 */
	public static int screenWidth, screenHeight;

	public static String logTag = "SysHelper";

	public static int bufferSize = 2048;

	public static Context context = null;

	public static String packageName = "";

	/**
	 * Starts as the shared external data folder; createDataDirs rewrites it to end with the
	 * package name and a slash, so later paths are formed by appending a sub-folder or file name.
	 */
	public static String dataDir =
			Environment.getExternalStorageDirectory() + "/Android/data/";

	public static ProgressDialog progressDialog = null;

	/**
	 * Set to false by the tracking thread in TrackApi.logLaunchApp when its request throws;
	 * SysHelper never sets it back to true.
	 */
	public static boolean networkOk = true;

	public static int versionCode = 0;
	public static String versionName = "";

	/**
	 * context and packageName are stored before the try, so they survive a failure. A non-Activity
	 * context makes the cast throw, and the catch then leaves screen size and version fields at
	 * their defaults.
	 */
	public static void init(Context context, String packageName)
	{
		SysHelper.context = context;
		SysHelper.packageName = packageName;

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;

			// Flag 0 asks for no extra package data, since only versionCode and versionName are
			// read.
			PackageInfo pInfo = context.getPackageManager()
				.getPackageInfo(packageName, 0);

			if (pInfo != null) {
				versionCode = pInfo.versionCode;
				versionName = pInfo.versionName;
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Rebuilds dataDir from packageName, so calling it before init gives a path ending in
	 * "/Android/data//". Example: packageName "com.x.y" and subs {"img"} create the folders
	 * .../Android/data/com.x.y/ and .../Android/data/com.x.y/img.
	 */
	public static void createDataDirs(String[] subs)
	{
		try {
				dataDir = Environment.getExternalStorageDirectory()
						+ "/Android/data/" + packageName + "/";

				File dir = new File(dataDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				if (subs != null && subs.length > 0)
				{
					for (int i = 0; i < subs.length; i++)
					{
						dir = new File(dataDir + subs[i]);
						if (!dir.exists()) {
							dir.mkdirs();
						}
					}
				}

				// .nomedia
				File nomedia = new File(dataDir + ".nomedia");
				// An empty .nomedia file tells the Android media scanner to skip this folder;
				// createNewFile leaves an existing file untouched.
				nomedia.createNewFile();
		} catch (Exception e) {
		}
	}

	/**
	 * getImei always returns a non-null string, either the real id or its fixed fallback, so
	 * equals cannot throw here.
	 */
	public static boolean isTestDevice()
	{
		String imei = getImei();
		if (imei.equals("354581043125989")) {
			return true;
		} else {
			return false;
		}
	}

	// Kiem tra da ton tai ung dung khac hay chua ? (dua tren package)
	public static boolean isPackageInstalled(String appPackage)
	{
		boolean installed = false;

		try {
			PackageInfo pInfo = context.getPackageManager()
					.getPackageInfo(appPackage, 0);

			// A package that reports versionCode 0 counts as not installed; an unknown package
			// throws NameNotFoundException, which is logged and leaves false.
			if (pInfo != null && pInfo.versionCode > 0) {
				installed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return installed;
	}

	/**
	 * Uses the default locale and time zone and returns two lines, the clock time such as "9:05
	 * AM", then the day as dd/MM/yy.
	 */
	public static String formatTime(long curr)
	{
		SimpleDateFormat format1 = new SimpleDateFormat("h:mm a");
		SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yy");

		Timestamp tsp = new Timestamp(curr);
		return (format1.format(tsp) + "\n" + format2.format(tsp));
	}

	/**
	 * Gives local midnight of the current day; cleared fields compute as 0, so the result equals
	 * getDayStartTimestamp.
	 */
	public static long getDayStartMillis()
	{
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.HOUR_OF_DAY, 0); // anything 0 - 23
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		return cal.getTimeInMillis();
	}

	/**
	 * The Timestamp round-trip keeps the value unchanged, so this is the current time in epoch
	 * milliseconds.
	 */
	public static long getNowMillis()
	{
		Date date = Calendar.getInstance().getTime();
		Timestamp now = new Timestamp(date.getTime());

		return now.getTime();
	}

	public static long getDayStartTimestamp()
	{
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.HOUR_OF_DAY, 0); // anything 0 - 23
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date date = cal.getTime();
		Timestamp now = new Timestamp(date.getTime());
		return now.getTime();
	}

	/**
	 * Returns true only when HttpHelper.isSuccess accepts the response and the whole body has been
	 * written. The body is read in chunks of up to 1 MiB into memory, then written to the file in
	 * one call after the stream ends. The finally block closes both streams again, and close
	 * ignores any error from closing twice.
	 */
	public static boolean downloadFile(File file, String fileUrl)
	{
		Logger.debug(logTag, "## downloadFile  fileUrl = " + fileUrl);

		InputStream in = null;
		FileOutputStream fos = null;
		try {
			HttpClient httpClient = HttpHelper.getClient();
			HttpGet httpGet = new HttpGet(fileUrl);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (HttpHelper.isSuccess(httpResponse))
			{
				HttpEntity httpEntity = httpResponse.getEntity();
				in = httpEntity.getContent();
				ByteArrayOutputStream buffer =
						new ByteArrayOutputStream();

				fos = new FileOutputStream(file);

				byte[] buffer2 = new byte[1024*1024];
				int readlen = 0;

				while (true)
				{
					if ((readlen = in.read(buffer2)) == -1) {
						break;
					}

					buffer.write(buffer2, 0, readlen);
				}

				byte[] body = buffer.toByteArray();
				fos.write(body);
				fos.close();
				in.close();

				Logger.debug(logTag, "Downloaded OK! size = " + body.length);

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(fos);
			close(in);
		}

		return false;
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline and truncates. Example: densityDpi 320 gives
	 * a factor of 2, so 16dp becomes 32px.
	 */
	public static int dpToPx(float dp)
	{
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		return (int)((dp) * (displaymetrics.densityDpi / 160f));
	}

	public static boolean copyFile(String inSrc, String outSrc)
	{
		File fin = new File(inSrc);
		File fout = new File(outSrc);

		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream(fin);
			out = new FileOutputStream(fout);

			byte[] buf = new byte[1024];
			int len;

			// Stops on end of stream (-1); a 0 result would only come from a zero-length buffer,
			// which buf never is.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			in.close();
			out.close();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}

		return false;
	}

	/**
	 * Sizes the buffer from File.length and decodes with the platform default charset. A missing
	 * file has length 0 and makes FileInputStream throw, so the result is "".
	 */
	public static String readFileText(String filePath)
	{
		String text = "";
		FileInputStream fis = null;

		try {
			File file = new File(filePath);

			byte[] buffer = new byte[(int)file.length()];

			fis = new FileInputStream(file);
			fis.read(buffer);
			text = new String(buffer);

			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(fis);
		}

		return text;
	}

	/** Closes a stream left open by a failure; a null stream or a failed close is passed over. */
	public static void close(Closeable stream)
	{
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the all-zero address when the wifi service or connection info is missing, the
	 * address is null or empty, or any call throws.
	 */
	public static String getMacAddress()
	{
		String macId = "00:00:00:00:00:00";

		try
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macId = wifiInfo.getMacAddress();

			if (macId == null || macId.length() <= 0)
			{
				macId = "00:00:00:00:00:00";
			}
		}
		catch (Exception e) {
		}

		return macId;
	}

	/**
	 * Joins seven fields with hyphens: version name, manufacturer, model, OS release, carrier,
	 * device id and line number; String.format prints any null field as "null". versionName is
	 * empty until init has run.
	 */
	public static String getDeviceInfo()
	{
		String manufacturer = Build.MANUFACTURER;
		String device = Build.MODEL;
		String version = Build.VERSION.RELEASE;

		TelephonyManager manager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
		String carrierName = manager.getNetworkOperatorName();
		String imeiCode = manager.getDeviceId();
		String phone = manager.getLine1Number(); // Must allow READ_PHONE_STATE

		return String.format("%s-%s-%s-%s-%s-%s-%s",
				versionName, manufacturer, device, version, carrierName, imeiCode, phone);
	}

	/**
	 * Falls back to the fixed id when the telephony service is missing, permission is denied or no
	 * device id is reported.
	 */
	public static String getImei()
	{
		String imeiCode = "100000000000001";

		try
		{
			TelephonyManager manager
				= (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));

			imeiCode = manager.getDeviceId();
			// throws on a null id so the fallback below is used
			imeiCode.length();
		}
		catch (Exception e) {
			imeiCode = "100000000000001";
		}

		return imeiCode;
	}

	public static String getAndroidId()
	{
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Null and empty both come back as null, so callers test for one "no id" value.
		if (id == null || id.length() <= 0) {
			return null;
		} else {
			return id;
		}
	}

	/**
	 * True only when an active network exists and reports itself connected; a missing service or
	 * an exception gives false.
	 */
	public static boolean isNetworkConnected()
	{
		try {
			ConnectivityManager connect = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connect == null) {
				return false;
			} else {
				NetworkInfo info = connect.getActiveNetworkInfo();
				return info != null && info.isConnected();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
