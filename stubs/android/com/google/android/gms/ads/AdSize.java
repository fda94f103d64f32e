/* Stand-in for Google Play services' AdSize (ad service, not rebuilt): only the member the app calls. */
package com.google.android.gms.ads;

public final class AdSize
{
	/** The standard 320x50 banner. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height;

	AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
