/*
 * Plays one of two bundled audio lessons next to its text transcript, with a play/pause button and
 * a seek bar that follows playback. onCreate reads the title and lesson index from the intent
 * extras, then loads the matching text and audio resources. The play handler starts the
 * updateProgress loop, which moves the seek bar once per second while the player runs.
 * onCompletion resets the controls, and onDestroy or the back key stops and releases the player.
 * Each resume shows a banner ad and sometimes an interstitial.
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

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

public class ListenStudy extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {
	public static String TAG = "ListenStudy";
	public static String[] studyTitles = { "Complain about Service", "Offer help co-worker" };
	/**
	 * Set in onCreate; serves as the Context and completion listener for the player built inside
	 * the Runnable.
	 */
	public static ListenStudy instance = null;
	/**
	 * Chooses the lesson: 0 loads the complain_service resources, and any other value loads the
	 * offer_help ones.
	 */
	public static int position = 0;
	
	MediaPlayer player;
	private TextView titleView;
   TextView contentView;
	private Button backButton;
	ImageButton playPauseButton;
	SeekBar seekBar;
	
	/**
	 * Mirrors the button image: set by the play/pause handler, cleared by onCompletion.
	 */
	public boolean playing = false;
   private final Handler handler = new Handler();
   
   // ================================================
   // Activity Methods
   // ================================================
   
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.listen_study);
		
		instance = this;
		
		backButton = (Button) findViewById(R.id.btBack);
		backButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		playPauseButton = (ImageButton) findViewById(R.id.btPlayPause);
		playPauseButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Starting playback also begins the one-second updateProgress loop; pausing needs
				// no cleanup because that loop ends once isPlaying is false.
				if (!playing) {
					try {
						player.start();
						playPauseButton.setImageResource(R.drawable.button_pause);
						playing=true;
						updateProgress();
					}
					catch (Exception ex) {
						player.pause();
					}
				}
				else {
					playPauseButton.setImageResource(R.drawable.button_play);
					player.pause();
					playing=false;
				}			
			}
		});

		seekBar = (SeekBar) findViewById(R.id.sbPlayer);
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
		   public boolean onTouch(View v, MotionEvent event) {
				// Seeks only during playback. Returning false lets the SeekBar still handle the
				// touch and move its thumb.
				if (player.isPlaying()) {
					SeekBar seekBar = (SeekBar) v;
					player.seekTo(seekBar.getProgress());
				}
				return false;
			}
		});
		
		Bundle extras = getIntent().getExtras();
      String name = (String) extras.get("Name");
      String positionExtra = (String) extras.get("Position");
      try {
      	// For example "1" selects offer_help; a null or non-numeric extra throws, and position
      	// keeps its earlier value.
      	position = Integer.parseInt(positionExtra);
      }
      catch (Exception ex) { }
      
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(name);
		
		// Load content resource
		contentView = (TextView) findViewById(R.id.tvContent);
		// Called from onCreate on the UI thread, so the Runnable runs at once and the player
		// exists before onCreate returns.
		instance.runOnUiThread(new Runnable() {
			public void run() {
				try {
					InputStream raw = null;
					if (position == 0)
						raw = getResources().openRawResource(R.raw.complain_service_text);
					else
						raw = getResources().openRawResource(R.raw.offer_help_text);
					// available() is taken as the whole resource length, read in full even where
					// a read returns fewer bytes; the extra byte keeps the buffer non-empty when
					// the resource is empty.
					int length = raw.available();
					byte[] buffer = new byte[length+1];
					new DataInputStream(raw).readFully(buffer, 0, length);
					raw.close();
					// Decodes only the length bytes of the resource, so the spare byte never reaches
					// the text.
					String txt = new String(buffer, 0, length, "utf-8");
					contentView.setText(txt);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				if (position == 0)
					player = MediaPlayer.create(instance, R.raw.complain_service);
				else
					player = MediaPlayer.create(instance, R.raw.offer_help);
				player.setOnCompletionListener(instance);
				// The maximum is in milliseconds, the same unit as getCurrentPosition and seekTo.
				seekBar.setMax(player.getDuration());
			}				
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsManager.showBanner(this, (ViewGroup)findViewById(R.id.adsLayout));
		
		// Show interstitial
		Random r = new Random();
		int i = r.nextInt(10);
		// nextInt(10) yields 0 to 9; five of the ten values are even, so about half of all resumes
		// show an interstitial.
		if (i%2==0)
			AdsManager.showInterstitial(this);
	}
	
	/**
	 * Each call reposts itself one second later while the player is playing, so the chain ends by
	 * itself after a pause or completion.
	 */
	public final void updateProgress() {
		try {
			if (player!=null && player.isPlaying()) {
				seekBar.setProgress(player.getCurrentPosition());

				Runnable update = new Runnable() {
			   	public void run() {
			   		updateProgress();
			   	}
				};
			   handler.postDelayed(update, 1000); // 1 sec delay
			}
		}
		catch (Exception ex) { }
	}
	
   @Override
	public void onCompletion(MediaPlayer mp) {
	   playPauseButton.setImageResource(R.drawable.button_play);
	   // Moves the bar back to the start so the controls match a fresh start.
	   seekBar.setProgress(0);
	   playing = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from stop or release is ignored.
			player.stop();
			player.release();
		}
		catch (Exception ex) { }
	}

	// ================================================
	// On Click Event Methods
	// ================================================

	@Override
	public void onClick(View v) {
	}
	
	// ================================================
	// On Key Press Event Methods
	// ================================================
	
	/**
	 * Stops the player and finishes the activity when the back key is pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Stop if playing
			try {
				player.stop();
				player.release();
			}
			catch (Exception ex) { }
			finish();
		}
		// After finish, the key event still goes to the default Activity handling.
		return super.onKeyDown(keyCode, event);	
	}
}
