/*
 * When run, sets a true flag named after the controller's adId in the private "Preference" store,
 * commits it synchronously, and only then calls loadAudioAd.
 */
package com.ads;

import android.content.Context;
import android.content.SharedPreferences;

final class AudioFlagSaver implements Runnable
{
	private AdController controller;

	AudioFlagSaver(AdController adcontroller)
	{
		this.controller = adcontroller;
	}

	public final void run()
	{
		SharedPreferences.Editor editor = controller.context.getSharedPreferences("Preference", Context.MODE_PRIVATE).edit();
		
		editor.putBoolean("SD_IS_AUDIOTRACK_" + controller.adId, true);
		editor.commit();

		controller.loadAudioAd();
	}
}
