/*
 * Static debug logging behind one flag set by setup; while the flag is false, both debug and
 * logException do nothing.
 */
package com.prinotra.android.util;

import android.content.Context;
import android.util.Log;

public final class Logger
{
	public static boolean enabled = false;
	public static Context context = null;
	
	public static void setup(boolean enabled, Context context)
	{
		Logger.enabled = enabled;
		Logger.context = context;
	}
	
	public static void debug(String tag, String message)
	{
		if ( enabled )
			Log.d(tag, message);
	}
	
	public static void logException(Exception e)
	{
		// Only log when debugging.
		if ( enabled )
		{
			e.printStackTrace();
		}
	}
}
