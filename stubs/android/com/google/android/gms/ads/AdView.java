/*
 * Stand-in for Google Play services' AdView (ad service, not rebuilt): a plain banner placeholder
 * that shows once a request is loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class AdView extends TextView
{
	AdSize size = AdSize.BANNER;
	String unitId;

	public AdView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public void setAdSize(AdSize size)
	{
		this.size = size;
	}

	public void setAdUnitId(String unitId)
	{
		this.unitId = unitId;
	}

	/**
	 * Shows its text at once; Google's loads asynchronously and needs size and unit id set first.
	 */
	public void loadAd(AdRequest request)
	{
		float density = getResources().getDisplayMetrics().density;
		setMinimumHeight((int) (size.height * density));
		setText("Ad banner (stand-in)");
	}
}
