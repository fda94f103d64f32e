/* Stand-in for the LeadBolt SDK's AdLog (ad service, not rebuilt): writes to the Android log. */
package com.ads;

import android.util.Log;

public final class AdLog
{
	public static void i(String tag, String message)
	{
		Log.i(tag, message);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}

	public static void printStackTrace(String tag, Exception exception)
	{
		Log.e(tag, Log.getStackTraceString(exception));
	}
}
