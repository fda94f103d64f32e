/* Stand-in for Google Play services' GoogleAnalytics (tracking service, not rebuilt): hands out trackers. */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics
{
	public static GoogleAnalytics getInstance(Context context)
	{
		// A new object on every call here; Google's returns one shared instance.
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId)
	{
		return new Tracker();
	}

	public Tracker newTracker(int configResId)
	{
		return new Tracker();
	}
}
