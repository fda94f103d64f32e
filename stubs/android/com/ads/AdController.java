/*
 * Stand-in for the LeadBolt SDK's AdController (ad service, not rebuilt): the members that
 * AdsManager and the com.ads listeners use. loadAd shows a plain placeholder dialog on the
 * activity; destroyAd closes it.
 */
package com.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

public class AdController
{
	Context context;
	String adId;
	boolean adClosed = false;
	boolean adCompleted = false;
	AdListener progressListener;
	Handler progressHandler;
	Runnable progressRunnable;
	int progressInterval = 5;
	AudioManager audioManager;
	int originalVolume;
	MediaPlayer mediaPlayer;
	AudioAdListener audioAdListener;
	AlertDialog adDialog;

	public AdController(Activity activity, String adId)
	{
		this.context = activity;
		this.adId = adId;
	}

	public void loadAd()
	{
		adClosed = false;
		adDialog = new AlertDialog.Builder(context).setMessage("LeadBolt ad (stand-in)")
				.setPositiveButton("Close", null).show();
	}

	public void destroyAd()
	{
		adClosed = true;
		if (adDialog != null)
			adDialog.dismiss();
	}

	public void handleAdClick()
	{
		destroyAd();
	}

	public void loadAudioAd()
	{
	}
}
