/*
 * Shows a titled text passage and streams its audio from a URL, with a play/pause button and a
 * seek bar. onCreate reads the Name, Content and Mp3Url extras, fills the views, and prepares the
 * player on a background thread that holds the player's lock. onClick takes the same lock before
 * toggling playback, then starts updateProgress, which polls the position once a second while
 * playing. onResume shows ads, and both Back and onDestroy stop and release the player.
 */
package com.prinotra.android.YubiDict;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.android.util.AdsManager;

import java.util.Random;

public class StreamStudy extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnTouchListener {
	public static String tag = "StreamStudy";

	/**
	 * Static, so every instance of this activity shares it; onCreate overwrites it before the
	 * preparing thread reads it.
	 */
	static String mp3Url = "";
	
	private TextView titleView;
	private TextView contentView;
	private Button backButton;
	private ImageButton playPauseButton;
	private SeekBar progressBar = null;
	MediaPlayer mediaPlayer;
	/**
	 * Stays 0 until the first play/pause tap reads it from the prepared player.
	 */
	private int duration = 0;
	/**
	 * Created while the activity is constructed on the main thread, so posted callbacks run there
	 * and may update views.
	 */
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listen_study);
		
		// back button
		backButton = (Button) findViewById(R.id.btBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				finish();
			}
		});
		
		// play/pause button
		playPauseButton = (ImageButton) findViewById(R.id.btPlayPause);
		playPauseButton.setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		String name = (String) bundle.get("Name");
		String content = (String) bundle.get("Content");
		mp3Url = (String) bundle.get("Mp3Url");
		
		// title view
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(name);
		
		// content view
		contentView = (TextView) findViewById(R.id.tvContent);
		contentView.setText(content);		
		
        progressBar = (SeekBar) this.findViewById(R.id.sbPlayer);
        progressBar.setMax(99);
        progressBar.setOnTouchListener(this);
        
        mediaPlayer = new MediaPlayer();			        
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        
		// prepare the stream off the UI thread, holding the player until it is prepared
        new Thread() {
            public void run() {
                synchronized (mediaPlayer) {
                    try {
                    	mediaPlayer.setDataSource(mp3Url);
                    	mediaPlayer.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();		
	}
		
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsManager.showBanner(this, (ViewGroup) findViewById(R.id.adsLayout));
		
		// nextInt(10) gives 0 to 9 and five of those are even, so about half of resumes show an
		// interstitial.
		if ((new Random().nextInt(10) % 2) == 0) {
			AdsManager.showInterstitial(this);
		}
	}
	
	private void updateProgress() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				// Converts position to a percentage: 50000 ms into a 200000 ms track gives 0.25 *
				// 100 = 25.
				progressBar.setProgress((int)(((float)mediaPlayer.getCurrentPosition()/duration)*100));
		        
	            Runnable notification = new Runnable() {
		            public void run() {
		            	updateProgress();
		            }
	            };
	            // The chain ends at the first tick where the player is no longer playing, and any
	            // exception also ends it silently; a later tap starts a new chain.
	            handler.postDelayed(notification, 1000);
			}
		} catch (Exception e) { }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) { }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On Back the player is stopped and released before finishing, and onDestroy repeats this
		// inside a try.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
			} catch (Exception e) { }
	
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		int id = v.getId();
		
		try {
			if (id == R.id.btPlayPause) {
				// A tap while the stream is being prepared waits for the preparing thread.
				synchronized (mediaPlayer) {
					duration = mediaPlayer.getDuration();        	
					if(!mediaPlayer.isPlaying()){        	 
						mediaPlayer.start();
						playPauseButton.setImageResource(R.drawable.button_pause);
				    } else {
				         mediaPlayer.pause();
				         playPauseButton.setImageResource(R.drawable.button_play);
				    }
				}
				updateProgress();
			}
		} catch (Exception e) { }
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();

	    if(id == R.id.sbPlayer){
	    	if (mediaPlayer.isPlaying()) {
	            SeekBar sb = (SeekBar)v;
	            // Integer division drops the remainder first: for a duration of 200050 ms and
	            // progress 25 this seeks to 2000 * 25 = 50000 ms.
	            int playPositionInMilliseconds = (duration / 100) * sb.getProgress();
	            mediaPlayer.seekTo(playPositionInMilliseconds);        	
	    	}
	    }
	    
	    // Returning false leaves the touch to the seek bar so it still moves its own thumb.
	    return false;
	}
	
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Resets the icon so the next tap restarts playback; polling stops by itself because
		// isPlaying is now false.
		playPauseButton.setImageResource(R.drawable.button_play);
	}
	
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The buffering percentage uses the same 0 to 100 scale as the playback progress.
		progressBar.setSecondaryProgress(percent);
	}
}
