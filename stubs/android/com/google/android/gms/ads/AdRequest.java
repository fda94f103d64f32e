/* Stand-in for Google Play services' AdRequest (ad service, not rebuilt): only the members the app calls. */
package com.google.android.gms.ads;

public final class AdRequest
{
	public static final class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
