/*
 * Stand-in for Google Play services' InterstitialAd (ad service, not rebuilt): a request makes it
 * ready, and showing it opens a plain placeholder dialog.
 */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public final class InterstitialAd
{
	private final Context context;
	private String unitId;
	private boolean loaded = false;

	public InterstitialAd(Context context)
	{
		this.context = context;
	}

	public void setAdUnitId(String unitId)
	{
		this.unitId = unitId;
	}

	public void loadAd(AdRequest request)
	{
		// Ready at once here; Google's is loaded only after a network fetch.
		loaded = true;
	}

	/** True once an ad is loaded and not yet shown. */
	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		loaded = false;
		new AlertDialog.Builder(context).setMessage("Interstitial ad (stand-in)")
				.setPositiveButton("Close", null).show();
	}
}
