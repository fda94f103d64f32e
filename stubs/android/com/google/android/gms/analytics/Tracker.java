/* Stand-in for Google Play services' Tracker (tracking service, not rebuilt): keeps the screen name, sends nothing. */
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker
{
	String screenName;

	public void setScreenName(String screenName)
	{
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit)
	{
	}
}
