package com.ads;

import android.media.AudioManager;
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
		// Restores the music volume saved in originalVolume once playback ends.
		controller.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, controller.originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		
		// The player is released here, and the field is cleared after the callback.
		if (controller.mediaPlayer != null)
		{
			controller.mediaPlayer.release();
		}
		
		// The listener is optional, so finishing without one only skips the callback.
		if (controller.audioAdListener != null)
		{
			controller.audioAdListener.onAdFinished();
		}
		
		controller.mediaPlayer = null;
	}
}
