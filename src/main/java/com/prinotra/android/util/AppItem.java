package com.prinotra.android.util;

import android.graphics.Bitmap;

/**
 * An app or a listen lesson from the server's lists. For an app, iconUrl holds the local path of
 * the downloaded icon once TrackApi has fetched it.
 */
public final class AppItem
{
	/**
	 * Strings start empty rather than null; icon stays null until a bitmap is set.
	 */
	public String name = "";
	public String description = "";
	public String type = "";
	public String version = "";
	public String packageName = "";
	public String iconUrl = "";
	public String appUrl = "";
	public Bitmap icon = null;
}
