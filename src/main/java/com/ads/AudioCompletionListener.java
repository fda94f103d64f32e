package com.ads;

import android.media.MediaPlayer;

final class AudioCompletionListener implements MediaPlayer.OnCompletionListener
{
	private AdController controller;

	AudioCompletionListener(AdController adcontroller)
	{
		this.controller = adcontroller;
	}
	
	public final void onCompletion(MediaPlayer mediaplayer)
	{
		// Restores the volume saved in originalVolume on stream 3 once playback ends.
		controller.audioManager.setStreamVolume(3, controller.originalVolume, 8);
		
		// The player is released here, but the field is not cleared.
		if (controller.mediaPlayer != null)
		{
			controller.mediaPlayer.release();
		}
		
		// The listener is optional, so finishing without one only skips the callback.
		if (controller.audioAdListener != null)
		{
			controller.audioAdListener.onAdFinished();
		}
		
		AdController.access$1000(controller, null);
	}
}
