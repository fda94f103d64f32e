/*
 * Runs the main dictionary screen: a search field whose typed text is matched live against a
 * content provider, buttons that open voice search, history, listening-study, options and
 * more-apps dialogs, and launch-time checks that may show update, rating or promotion prompts.
 * Most user actions end in search, which hands a word to the WordResult activity, or in
 * startStudy, which picks a study activity from the selected list type. Network work runs in
 * anonymous AsyncTasks: the background step fills fields or statics, and onPostExecute builds the
 * dialog on the UI thread. Static fields such as instance, dictionary, dictType, tts and the study
 * lists hold state shared by these dialogs. onCreate must run first because it sets instance and
 * loads the dictionary.
 */
package com.prinotra.android.YubiDict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinotra.android.util.AdsManager;
import com.prinotra.android.util.AppItem;
import com.prinotra.android.util.BitmapHelper;
import com.prinotra.android.util.Logger;
import com.prinotra.android.util.SysHelper;
import com.prinotra.android.util.TrackApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Registers itself as the TextToSpeech init listener, so a TextToSpeech created in
 * onActivityResult calls back onInit on this activity.
 */
public class AppMain extends Activity implements TextToSpeech.OnInitListener {

	/**
	 * Set to the running activity in onCreate. showAlertDialog callers, openUrlStatic, getTracker
	 * and several toasts use it as their Context, so they need onCreate to have run.
	 */
	public static AppMain instance = null;
	/**
	 * Passed inverted to Logger.setup and passed as is to AdsManager.init in onCreate.
	 */
	public static boolean debugMode = true;
	public static int screenWidth;
	public static int screenHeight;
	public static int counter = 0;
	public static float density = 1f;
	/**
	 * Starting pixel sizes only; onCreate overwrites both with dpToPx(120) and dpToPx(90).
	 */
	public static int buttonWidth = 130;
	public static int buttonHeight = 100;
	
	/* Global objects */
	public static WordStore dictionary = null;
	public static int dictType = 0;	// 0: Word; 1: idiom
	public static Vector[] cachedWords = null;
	public static Vector cachedIdioms = null;
	/**
	 * Lessons fetched by showOnlineStudy. Null or empty means the next tap fetches again, and a
	 * failed fetch leaves an empty list rather than null.
	 */
	public static List<WordEntry> onlineStudyList = null;
	/**
	 * In this class it is only reset to false, at the end of onCreate.
	 */
	public static boolean busy = false;
	public static TextToSpeech tts = null; // Text to speech
	/**
	 * Request code matched in onActivityResult; CHECK_VOICE_DATA_PASS with this code creates the
	 * shared tts.
	 */
	public static int ttsCheckRequest = 301; // Check TTS
	public static int pendingMode = 0;
	
	/**
	 * Set only by the launch check once five forced prompts have built up; it switches
	 * showUpdateDialog to the message that has no Update button.
	 */
	public boolean forceUpdate = false;
	/**
	 * Cache from TrackApi.getMoreApps with icons already decoded; a non-empty list lets
	 * loadMoreApps show the dialog without fetching again.
	 */
	public List<AppItem> freeApps = null;
	private EditText searchField = null;
	/**
	 * Last non-blank text that triggered a lookup; an onTextChanged call with identical text is
	 * skipped, so the provider is not queried twice for it.
	 */
	String lastQuery = "";
	private ListView resultsView = null;
	private Dialog currentDialog = null;

	/* App state */
	public boolean firstLaunch = false;
	/**
	 * Counts onResume calls on this instance. Zero marks the first resume, which runs the launch
	 * bookkeeping and skips the interstitial.
	 */
	public int launchCount = 0;

	/**
	 * Filled lazily by getTracker, so each TrackerType gets one Tracker for the life of this
	 * activity.
	 */
	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

	/** Enumeration to identify all the trackers used **/
	public enum TrackerType {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}

	/** Return the tracker will be used for tracking Activity **/
	final synchronized Tracker getTracker(TrackerType trackerId) {
		// Creates a tracker the first time its type is requested and returns the cached one
		// afterwards. synchronized matters because the launch task calls this from its background
		// thread: without it, two threads could each create and store a tracker for the same type.
		// APP_TRACKER is built from a property id string, and the other two types from XML
		// resources.
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(instance);
			Tracker t;
			if (trackerId == TrackerType.APP_TRACKER) {
				t = analytics.newTracker("UA-XXXXXXXX-X");
			}
			else if (trackerId == TrackerType.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			}
			else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			trackers.put(trackerId, t);
		}
		return trackers.get(trackerId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.debug("AppMain", "## onCreate ...");
		setContentView(R.layout.app_main);

		// Assigned before any helper below runs, because showAlertDialog callers, openUrlStatic
		// and the launch-time dialogs read it.
		instance = this;
		Logger.setup(!debugMode, this);
		this.forceUpdate = false;
		this.freeApps = null;
		this.launchCount = 0;

		// Raw pixel size of the default display. showMoreAppsDialog, showXPromoApp and the history
		// and study lists subtract dp margins from these values.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = this.getResources().getDisplayMetrics().density;
		Logger.debug("AppMain", "* Screen Size (DP): " + screenWidth + ", " + screenHeight + ". Ratio: " + density);

		/* Initialize system */
		SysHelper.init(this, "com.prinotra.android.YubiDict");
		// SysHelper.init on the line above runs before these SysHelper calls and before the dpToPx
		// calls below.
		SysHelper.createDataDirs(new String[] { "files", "downloads", "items" });
		BitmapHelper.getInstance();
		BitmapHelper.setContext(this);

		TrackApi.init("dictstudy");

		// Replaces the field defaults 130 and 100 with dpToPx(120) and dpToPx(90).
		buttonWidth = SysHelper.dpToPx(120);
		buttonHeight = SysHelper.dpToPx(90);

		/* Ad initialize */
		AdsManager.getInstance();
		// AdsManager is configured once, in this order: init, the two ad unit ids, the second set
		// of ids, then the ad types. onResume later shows banners and interstitials based on this
		// setup.
		AdsManager.init(this, debugMode);
		AdsManager.loadAdmobAds("ADMOB_AD_UNIT_ID_1", "ADMOB_AD_UNIT_ID_2");
		AdsManager.setLeadBoltIds("LEADBOLT_ID_1", "LEADBOLT_ID_2", "LEADBOLT_ID_3");
		AdsManager.setAdTypes(AdsManager.AdType.ADMOB_GS, AdsManager.AdType.ADMOB_GS);

		final TextView tvtitle = (TextView) findViewById(R.id.tvHeader);
		// Loads the header font from the app's assets on every onCreate; only the header TextView
		// uses it.
		Typeface fs = Typeface.createFromAsset(getAssets(),"fonts/Vnthfap3.ttf");
		tvtitle.setTypeface(fs);
		
		
		/* Search FIELD */
		resultsView = (ListView) findViewById(R.id.lvItems);
		searchField = (EditText) findViewById(R.id.etSearch);
		// Enter triggers search(null) on key down only, and returning true consumes that event;
		// every other key falls through to the EditText.
		searchField.setOnKeyListener(new View.OnKeyListener() {		
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					search(null);
					return true;
				}
				return false;
			}
		});

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Blank or whitespace-only text clears the results in word mode but lists every
				// idiom in idiom mode through the literal query "all-idioms". Non-blank text is
				// sent to the provider as typed, without trimming.
				String str = text.toString();
				if (str.trim().length() > 0) {
					// Searchword
					if (!str.equals(lastQuery)) {
						Logger.debug("AppMain", "onTextChanged str = " + str);
						lastQuery = str;
						lookupMatchResults(str);
					}
				} else {
					// Clear results
					if (dictType == 0) {
						ListView resultsView = (ListView) findViewById(R.id.lvItems);
						resultsView.setAdapter(null);
					} else {
						lookupMatchResults("all-idioms");
					}
				}
			}
		});

		/* Search VOICE */
		Button voiceSearchButton = (Button) findViewById(R.id.btVoiceSearch);
		voiceSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Voice search needs a connection; when offline, an alert is shown instead of the
				// recognizer.
				if (!SysHelper.isNetworkConnected()) {
					String alert = getString(R.string.alert_voice_wifi);
					AppMain.showAlertDialog(AppMain.instance, "Message", alert);
				} else {
					try {
						PackageManager pm = getPackageManager();
						// Checks that some installed activity handles ACTION_RECOGNIZE_SPEECH
						// before firing the intent, since startActivityForResult throws
						// ActivityNotFoundException when nothing does. If none exists, dialog 11
						// from onCreateDialog offers the voice-search store page instead.
						List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
						if (activities.size() <= 0) {
							showDialog(11);
						} else {
							// Build an intent to launch the voice recognizer
							Intent voice_search = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
							voice_search.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
							voice_search.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak word to search");
							// The matches come back to onActivityResult under request code 302,
							// and showVoiceMatchResults lists them.
							startActivityForResult(voice_search, 302); // flag requestCode = 302;
						}
					} catch (Exception ex) {
						Logger.debug("AppMain", "Error: " + ex.toString());
					}
				}
			}
		});

		/* Search IDIOM */
		Button searchButton = (Button) findViewById(R.id.btSearch);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDictTypeDialog();
			}
		});

		/* View History */
		Button historyButton = (Button) findViewById(R.id.btHistory);
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistoryDialog();
			}
		});

		/* Daily Study */
		Button studyButton = (Button) findViewById(R.id.btStudy);
		studyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnlineStudy();
			}
		});

		/* Options */
		Button optionsButton = (Button) findViewById(R.id.btOptions);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptionsDialog();
			}
		});

		/* More Apps */
		
		Button moreAppsButton = (Button) findViewById(R.id.btMoreApps);
		moreAppsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When showLeadBoltExit returns true, the more-apps list is not loaded on this
				// tap; otherwise loadMoreApps shows the cached list or fetches a fresh one.
				if (!AdsManager.showLeadBoltExit()) {
					loadMoreApps();
				}
			}
		});
		// Gives focus to the root layout so the search field does not start out focused.
		findViewById(R.id.mainLayout).requestFocus();
		// Loads the word store into the static dictionary. The history and listen-study dialogs
		// read it, and resetData reloads it.
		dictionary = WordStore.loadData();

		busy = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.debug("AppMain", "### onPause().....");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.debug("AppMain", "### onResume().....");

		// Launch bookkeeping runs once per activity instance, on the first resume; later resumes
		// only handle ads.
		if (launchCount == 0) {
			Logger.debug("AppMain", "## doActionFirstLaunch... ");

			// firstLaunch becomes true when the stored Launch_Today day start is earlier than
			// today's. A missing key reads as 0, so a fresh install counts as a first launch
			// today.
			firstLaunch = false;
			try {
				long nowTime = SysHelper.getDayStartTimestamp();
				SharedPreferences settings = getSharedPreferences("App_Launch", Context.MODE_PRIVATE);
				long todayLaunchTime = settings.getLong("Launch_Today", 0);
				if (nowTime > todayLaunchTime) { // First Launch App Today
					firstLaunch = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Check offline and new version
			new AsyncTask<Void, Void, Boolean>() {
				// Copied from the App_Launch preferences by recordLaunch on the background thread,
				// then read by onPostExecute on the UI thread.
				int offlineCount = 0;
				int forceShowCount = 0;
				int launchTotal = 0;

				@Override
				protected void onPreExecute() {}

				@Override
				protected Boolean doInBackground(Void... params) {
					return recordLaunch();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// The offline streak takes priority: ten or more launches in a row without a
					// network show the update prompt, and forceUpdate is set once forceShowCount
					// reaches 5. Otherwise, when online, the already incremented launchTotal picks
					// at most one prompt. For example, 30 shows the like dialog since 30 % 15 ==
					// 0, 4 checks for a new version, 9 checks the cross-promotion, and 7 matches
					// no rule. A false result skips every prompt.
					if (result) {
						if (this.offlineCount >= 10) {
							if (this.forceShowCount >= 5) {
								AppMain.this.forceUpdate = true;
							}
							AppMain.this.showUpdateDialog();
						} else if (SysHelper.isNetworkConnected()) {
							if (launchTotal % 15 == 0) {
								AppMain.this.showLikeDialog();
							} else if (launchTotal % 2 == 0) {
								AppMain.this.checkNewVersion(); // doCheckNewVersion
							} else if (launchTotal % 3 == 0) {
								AppMain.this.checkXPromoApp(); // doCheckXPromoApp
							}
						}
					}
				}

				// Reads and updates the App_Launch counters. An online launch reports the offline
				// streak to TrackApi and resets both streak counters; an offline launch extends
				// the streak. Returns false only when the outer block throws. Failures while
				// saving or while sending the screen view are printed, and the method still
				// returns true.
				private Boolean recordLaunch() {
					try {
						long nowTime = System.currentTimeMillis();
						SharedPreferences settings = getSharedPreferences("App_Launch", Context.MODE_PRIVATE);
						this.offlineCount = settings.getInt("Offline_Count", 0);
						this.forceShowCount = settings.getInt("ShowForce_Count", 0);
						this.launchTotal = settings.getInt("Launch_Total", 0);
						long installTime = settings.getLong("Install_Time", nowTime);

						// Example starting from zero: nine offline launches bring Offline_Count to
						// 9. The tenth makes it 10 and, still offline, raises ShowForce_Count to
						// 1; the fourteenth raises it to 5. One online launch resets both to 0.
						if (!SysHelper.isNetworkConnected()) { // Offline
							this.offlineCount++;
						} else {
							TrackApi.logLaunchApp(this.offlineCount, this.launchTotal <= 0);
							this.offlineCount = 0;
							this.forceShowCount = 0;
						}

						try {
							this.launchTotal++;
							SharedPreferences.Editor edit = settings.edit();
							edit.putInt("Launch_Total", this.launchTotal);
							edit.putInt("Offline_Count", this.offlineCount);
							if (this.offlineCount >= 10) {
								if (!SysHelper.isNetworkConnected()) {
									this.forceShowCount++;
								}
							}
							edit.putInt("ShowForce_Count", this.forceShowCount);
							// getLong returns nowTime as its default when Install_Time was never
							// stored, so equality marks the first record and the install time is
							// written once. A stored earlier time never matches.
							if (installTime == nowTime) {
								edit.putLong("Install_Time", nowTime);
							}
							// commit writes synchronously and returns a success flag, which is
							// ignored here; this code runs off the UI thread.
							edit.commit();
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// Log app
						try {
							// Called from the background thread; getTracker's synchronized lookup
							// keeps the cached tracker consistent with any UI-thread caller.
							Tracker tracker = AppMain.this.getTracker(TrackerType.APP_TRACKER);
							tracker.setScreenName("AppMain");
							tracker.send(new HitBuilders.AppViewBuilder().build());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						return false;
					}
					return true;
				}
			}.execute();
		}

		// r.nextInt(10) % 2 == 0 holds for 0, 2, 4, 6 and 8, so later resumes show an interstitial
		// about half the time. The banner is requested on every resume, including the first.
		Random r = new Random();
		if (launchCount > 0) { // So not show on first time
			if (r.nextInt(10) % 2 == 0) { // Randomly decide whether or not to show an interstitial
				AdsManager.showInterstitial(this);
			}
		}
		AdsManager.showBanner(this, (ViewGroup) findViewById(R.id.adsLayout));

		// Incremented last so that the checks above see 0 on the first resume.
		launchCount++;
	}

	/* --- Search Voice --- */
	public void openVoiceSearchMarket() {
		// Opens the voice-search package's store page through openUrl; reached from dialog 11 when
		// no recognizer is installed.
		String url = "market://details?id=com.google.android.voicesearch";
		openUrl(url);
	}

	/**
	 * Lists the recognizer's candidate strings in the history dialog layout with its spinner
	 * hidden. Each candidate becomes a row whose _id is its index and whose value column is empty.
	 * Tapping a row searches that exact candidate text.
	 */
	@SuppressWarnings("deprecation")
	private void showVoiceMatchResults(ArrayList<String> res) {
		Logger.debug("AppMain", "## lookupVoiceMatchResults ... ");
		final Dialog dialog = new Dialog(this, R.style.WaitingBar);
		dialog.setContentView(R.layout.history_dialog);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText("Voice Matching");

		// Cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Spinner spin = (Spinner) dialog.findViewById(R.id.spType);
		spin.setVisibility(View.GONE);

		ListView resultsView = (ListView) dialog.findViewById(R.id.lvItems);
		String[] srcCols = new String[] { "_id", "name", "value" };
		String[] from = new String[] { "name", "value" };
		int[] to = new int[] { R.id.text1, R.id.text2 };

		MatrixCursor cursor = new MatrixCursor(srcCols);
		for (int i = 0; i < res.size(); i++) {
			String name = res.get(i);
			String value = "";
			cursor.addRow(new Object[] { i, name, value });
		}

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_item, cursor, from, to);
		resultsView.setAdapter(adapter);
		// Three rows or fewer get a fixed list height of 300 pixels; more rows get half of
		// SysHelper.screenHeight, and the list scrolls within that height.
		if (cursor.getCount() <= 3) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 300);
			resultsView.setLayoutParams(layoutParams);
		} else {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, SysHelper.screenHeight / 2);
			resultsView.setLayoutParams(layoutParams);
		}

		// Add any event listeners.
		// We set an on item click listener here to send the
		// user to the appropriate screen
		resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.debug("AppMain", "## onItemClick position = " + position + ". id = " + id);
				TextView nameView = (TextView) view.findViewById(R.id.text1);
				String word = nameView.getText().toString();
				search(word);
			}
		});

		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Two request codes come back here. 301 (ttsCheckRequest) creates the shared TextToSpeech
		// only when voice data is present. 302 with RESULT_OK carries the recognizer's matches.
		// Any other code, or a cancelled voice search, is ignored.
		if (requestCode == ttsCheckRequest) { // CheckRequest
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// voice data is installed
				tts = new TextToSpeech(this, this);
			}
		} else if (requestCode == 302 && resultCode == RESULT_OK) { // Voice search result
			try {
				// If the extra is missing, showVoiceMatchResults fails on res.size(); the catch
				// logs the error and no dialog appears.
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				showVoiceMatchResults(matches);
			} catch (Exception ex) {
				Logger.debug("AppMain", "Error: " + ex.toString());
			}
		}
	}

	/**
	 * Required by OnInitListener; the status of the engine started in onActivityResult is not
	 * checked.
	 */
	@Override
	public void onInit(int status) { // Check init tts
	}

	/**
	 * A non-null word is sent as the Word extra. Null means the raw search field text should be
	 * used, sent as SrchText instead. In either case an empty string starts nothing. For example,
	 * search("go") sends Word=go, while Enter on an empty field opens nothing.
	 */
	public final void search(String srcStr) {
		Intent in = new Intent(this, WordResult.class);
		in.setAction("com.prinotra.android.YubiDict.QUICK_SEARCH");
		if (srcStr != null) {
			in.putExtra("Word", srcStr);
		} else {
			srcStr = this.searchField.getText().toString();
			in.putExtra("SrchText", srcStr);
		}
		if (srcStr.length() > 0) {
			startActivity(in);
		}
	}

	@Override
	protected void onDestroy() {
		// tts is static, so it is shut down and cleared here. Exceptions from stop or shutdown are
		// swallowed so they do not escape onDestroy.
		super.onDestroy();

		try {
			if (tts != null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
		} catch (Exception ex) {}
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is intercepted to show the exit dialog. Yes opens the app's own store page and then
		// finishes, No only finishes, and close keeps the app open. Returning true stops the
		// default back handling; any other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.alert_dialog);
			
			TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
			tvTitle.setText("Exit app");
			TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
			String msg = "Would you like to try more free apps?";
			tvMessage.setText(msg);

			Button closeButton = (Button) dialog.findViewById(R.id.btClose);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			
			Button okButton = (Button) dialog.findViewById(R.id.btOK);
			okButton.setText("Yes");
			okButton.setVisibility(View.VISIBLE);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					openUrl("market://details?id=com.prinotra.android.YubiDict");
					AppMain.this.finish();
				}
			});

			Button noButton = (Button) dialog.findViewById(R.id.btNo);
			noButton.setText("No");
			noButton.setVisibility(View.VISIBLE);
			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					AppMain.this.finish();
				}
			});
			
			Button cancelButton = (Button) dialog.findViewById(R.id.btCancel);
			cancelButton.setVisibility(View.GONE);

			dialog.show();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 11 is the only dialog built here; the voice button shows it through showDialog(11).
		// Yes opens the voice-search store page, and No does nothing.
		switch (id) {
		case 11: // Alert dialog please install Voice support
			dialog = new AlertDialog.Builder(this).setMessage(R.string.voice_alert).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					openVoiceSearchMarket();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Switches between words (dictType 0) and idioms (dictType 1) with radio buttons, in a dialog
	 * placed near the top-left of the window. The choice takes effect, and the dialog closes, as
	 * soon as a button is checked.
	 */
	public final void showDictTypeDialog() {
		final Dialog dialog = new Dialog(this, R.style.WaitingBar);
        dialog.setContentView(R.layout.dicttype_dialog);

        Button closeButton = (Button) dialog.findViewById(R.id.btClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        
        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.radio_group);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
        	@Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This will get the radiobutton that has changed in its check state
            	searchField.setText("");
            	// The setText("") above runs the text watcher under the old dictType. Each case
            	// then changes dictType and sets the list for the new type, which overrides
            	// whatever the watcher did.
            	switch (checkedId){
	                case R.id.optEV:
	                		dictType = 0;
	                		searchField.setHint("Enter word...");
	                		resultsView.setAdapter(null);
	                	break;
	                case R.id.optIdioms:
	                	    dictType = 1;
	                		searchField.setHint("Enter idioms...");
	            			lookupMatchResults("all-idioms");
	                	break;
           	     }
	        	dialog.dismiss();
            }
        });

		// Gravity TOP|LEFT makes x and y offsets from the top-left corner, so the dialog sits
		// dpToPx(5) from the left and dpToPx(100) from the top. The values are set before show.
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
		wmlp.x = SysHelper.dpToPx(5);   		//x position
		wmlp.y = SysHelper.dpToPx(100);   	//y position

		// show it
		dialog.show();
	}

  	/**
  	 * Query the dictionary index for a word and display matching words
  	 * 
  	 * @param query
  	 *            Partial or complete word to search for
  	 */
	private void lookupMatchResults(String query) {
		// managedQuery ties the cursor to this activity's lifecycle. The query string is the only
		// selection argument; there is no selection, projection or sort order. A null cursor
		// leaves the previous list untouched. Rows bind suggest_text_1 and suggest_text_2 to text1
		// and text2, and a tap searches the text1 value.
		Logger.debug("AppMain", "## lookupMatchResults() query = " + query);
		String[] selectionArgs = new String[] { query };
		Cursor cursor = managedQuery(SearchProvider.contentUri, null, null, selectionArgs, null);
		if (cursor != null) {
			ListView list = (ListView) findViewById(R.id.lvItems);

			// Bind to our new adapter.
			String[] from = new String[] { "suggest_text_1", "suggest_text_2" };		
			int[] to = new int[] { R.id.text1, R.id.text2 };
			SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.main_item, cursor, from, to);
			list.setAdapter(cursorAdapter);

			// Add any event listeners. We set an on item click listener here to send the user to the appropriate screen
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Logger.debug("AppMain", " onItemClick position = " + position + ". id = " + id);
					TextView textView = (TextView) view.findViewById(R.id.text1);
					String word = textView.getText().toString();
					search(word);
				}
			});
		}
	}

	public final void showOnlineStudy() {
		// Needs a network connection, except on test devices. A non-empty cached list opens the
		// dialog directly. Otherwise the lessons load in the background behind a progress dialog,
		// and the dialog opens even after a failure, with an empty Online list that the next call
		// tries to refill.
		if (!SysHelper.isNetworkConnected() && !SysHelper.isTestDevice()) {
			String alert = getString(R.string.alert_wifi);
			AppMain.showAlertDialog(AppMain.instance, "Message", alert);
		} else {
			if (AppMain.onlineStudyList != null && AppMain.onlineStudyList.size() > 0) {
				showListenStudyDialog();
			} else {
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						AppMain.this.showProgressDialog("Loading...   ");
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						return loadStudyList();
					}

					@Override
					protected void onPostExecute(Boolean result) {
						AppMain.this.hideProgressDialog();

						if (!result) {
							AppMain.onlineStudyList = new ArrayList<WordEntry>();
						}
						AppMain.this.showListenStudyDialog();
					}

					@Override
					protected void onCancelled() {
						AppMain.this.hideProgressDialog();

						super.onCancelled();
					}

					// Each lesson AppItem maps name to word, description to translation and appUrl
					// to notes; startStudy later sends translation as Content and notes as Mp3Url.
					// If a throw happens midway, onlineStudyList keeps the entries added so far
					// until onPostExecute replaces it with an empty list.
					private Boolean loadStudyList() {
						try {
							List<AppItem> items = TrackApi.getListenLessons();
							AppMain.onlineStudyList = new ArrayList<WordEntry>();
							for (int i = 0; i < items.size(); i++) {
								WordEntry entry = new WordEntry();
								entry.word = items.get(i).name;
								entry.translation = items.get(i).description;
								entry.notes = items.get(i).appUrl;
								AppMain.onlineStudyList.add(entry);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							return false;
						}
						return true;
					}
				}.execute();
			}
		}
	}
	
	/**
	 * Rows of whichever list the listen-study spinner selected last. startStudy indexes it with
	 * the clicked row position, which lines up because the rows are built from this list in order.
	 */
	public static List<WordEntry> currentStudyList = null;

	public final void startStudy(final String name, final int position, final int selectedType) {
		// A null list or an out-of-range position does nothing. selectedType is the spinner
		// position: 0 and 2 open StreamStudy with the entry's translation and notes, and 1 opens
		// ListenStudy with the position as a string. All three add the row name.
		if (currentStudyList != null && position < currentStudyList.size()) {
			final WordEntry entry = currentStudyList.get(position);

			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					AppMain.this.showProgressDialog("Loading...   ");
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					return prepareDownload();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					AppMain.this.hideProgressDialog();

					if (result) {
						Intent in = null;
						if (selectedType == 0) { // Your listens
							in = new Intent(AppMain.this, StreamStudy.class);
							in.putExtra("Content", entry.translation);
							in.putExtra("Mp3Url", entry.notes);
						} else if (selectedType == 1) { // In-App
							in = new Intent(AppMain.this, ListenStudy.class);
							in.putExtra("Position", String.valueOf(position));
						} else if (selectedType == 2) { // Online
							in = new Intent(AppMain.this, StreamStudy.class);
							in.putExtra("Content", entry.translation);
							in.putExtra("Mp3Url", entry.notes);
						}
						in.putExtra("Name", name);
						AppMain.this.startActivity(in);
					} else {
						Toast.makeText(AppMain.this, "Network Or Server Error!", Toast.LENGTH_LONG).show();
					}
				}

				private Boolean prepareDownload() {
					try {
						if (selectedType == 2 && entry.notes.startsWith("http://")) { // Online
							int pos = entry.notes.lastIndexOf('/');
							if (pos == -1) {
								return false;
							}
							String fileName = entry.notes.substring(pos + 1);
							String path = SysHelper.dataDir + fileName;
							Logger.debug("AppMain", "Checking file: " + path);
							File file = new File(path);
							if (!file.exists()) {
								if (SysHelper.downloadFile(file, entry.notes)) {
									entry.notes = path;
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						return false;
					}

					return true;
				}
			}.execute();
		}
	}

	/**
	 * Shows history words filtered by day through a spinner. The list is rebuilt on every spinner
	 * selection, including the initial selection the spinner reports when it is first laid out.
	 */
	@SuppressWarnings("deprecation")
	public final void showHistoryDialog() {
		Logger.debug("AppMain", "## showHistoryWordsDialog ... ");
		final Dialog dialog = new Dialog(this, R.style.WaitingBar);
		dialog.setContentView(R.layout.history_dialog);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText("History words");

		// Cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		final Spinner spinner = (Spinner) dialog.findViewById(R.id.spType);
		final ListView resultsView = (ListView) dialog.findViewById(R.id.lvItems);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("Today");
		adapter.add("Yesterday");
		adapter.add("Two days ago");
		adapter.add("All History");
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.debug("AppMain", "Spinner - onItemSelected position = " + position);
				Logger.debug("AppMain", "## initHistoryListview()...");

				// Day bounds are in seconds: now is the start of today, and yesterday and
				// dayBefore each step back 86400 seconds. Item timestamps come from each
				// LibraryItem's size field divided by 1000. The loop breaks at the first item
				// older than the chosen day, so it relies on listIdioms returning items newest
				// first. All History (position 3) keeps every item.
				long now = SysHelper.getDayStartMillis()/1000;
				long yesterday = now - 86400L;
				long dayBefore = yesterday - 86400L;
				List<LibraryItem> items = AppMain.dictionary.listIdioms();
				String[] srcCols = new String[] { "_id", "name", "value" };
				String[] from = new String[] { "name", "value" };
				int[] to = new int[] { R.id.text1, R.id.text2 };

				MatrixCursor cursor = new MatrixCursor(srcCols);
				for (int i = 0; i < items.size(); i++) {
					long timestamp = items.get(i).size / 1000;
					// Example for Yesterday: an item stamped today is skipped by continue, an item
					// between yesterday and now is listed, and the first item before yesterday
					// ends the loop.
					if (position == 0) {		// Today
						if (timestamp < now) {
							break;
						}
					}
					else if (position == 1) {	// Yesterday
						if (timestamp > now) {
							continue;
						} else if (timestamp < yesterday) {
							break;
						}
					}
					else if (position == 2) {	//Day before
						if (timestamp > yesterday) {
							continue;
						} else if (timestamp < dayBefore) {
							break;
						}
					}

					// Titles longer than 15 characters get an empty second column; shorter ones
					// show SysHelper.formatTime of the raw millisecond value.
					if (items.get(i).title.length() > 15) {
						cursor.addRow(new Object[] { i, items.get(i).title, "" });
					}
					else {
						cursor.addRow(new Object[] { i, items.get(i).title, SysHelper.formatTime(items.get(i).size) });
					}
				}

				SimpleCursorAdapter adapter2 = new SimpleCursorAdapter(AppMain.this, R.layout.row_item, cursor, from, to);
				resultsView.setAdapter(adapter2);
				// The list height is the screen height minus dpToPx(200), reapplied on each
				// selection.
				int height = screenHeight - SysHelper.dpToPx(200);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
				resultsView.setLayoutParams(layoutParams);

				resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> list, View row, int rowPosition, long rowId) {
						Logger.debug("AppMain", "## onItemClick position = " + rowPosition + ". id = " + rowId);
						TextView nameView = (TextView) row.findViewById(R.id.text1);
						String word = nameView.getText().toString();
						search(word);
					}
				});

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		dialog.show();
	}

	/**
	 * Offers three lists: saved listens, built-in lessons and online lessons. Each spinner
	 * selection rebuilds currentStudyList and the rows, and swaps which of the two New Listen
	 * buttons is visible.
	 */
	@SuppressWarnings("deprecation")
	public final void showListenStudyDialog() {
		Logger.debug("AppMain", "## showListenStudyDialog ... ");
		final Dialog dialog = new Dialog(this, R.style.WaitingBar);
		dialog.setContentView(R.layout.study_dialog);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText("Listen Study");
		
		// Cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		final Button newListenButton = (Button) dialog.findViewById(R.id.btNewListen);
		newListenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Dismisses the dialog first, then opens ListenAdd with Mode set to Add.
				dialog.dismiss();
				Intent in = new Intent(AppMain.this, ListenAdd.class);
				in.putExtra("Mode", "Add");
				startActivity(in);
			}
		});
		
		final Button newListenButton2 = (Button) dialog.findViewById(R.id.btNewListen2);

		final Spinner spinner = (Spinner) dialog.findViewById(R.id.spType);
		final ListView resultsView = (ListView) dialog.findViewById(R.id.lvItems);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("Your Listens");
		adapter.add("In-App Listens");
		adapter.add("Online Listens");
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				Logger.debug("AppMain", "Spinner - onItemSelected position = " + position);
				Logger.debug("AppMain", "## initListenStudyListview()...");

				// Case 0 reads the saved words from the dictionary, case 1 builds one entry per
				// ListenStudy title with its index, and case 2 reuses onlineStudyList. A null or
				// empty list gives an empty cursor.
				switch (position){
				case 0: AppMain.currentStudyList = AppMain.dictionary.listWords(); break;
				case 1: AppMain.currentStudyList = new ArrayList<WordEntry>();
						for (int i = 0; i < ListenStudy.studyTitles.length; i++) {
							AppMain.currentStudyList.add(new WordEntry(ListenStudy.studyTitles[i], i));
						}
						break;
				case 2: AppMain.currentStudyList = AppMain.onlineStudyList; break;
                   default: break;
				}

				// resultsView
				String[] srcCols = new String[] { "_id", "name", "value" };
				String[] from = new String[] { "name", "value" };
				int[] to = new int[] { R.id.text1, R.id.text2 };

				MatrixCursor cursor = new MatrixCursor(srcCols);
				if (AppMain.currentStudyList != null && AppMain.currentStudyList.size() > 0) {
					for (int i = 0; i < AppMain.currentStudyList.size(); i++) {
						String name = AppMain.currentStudyList.get(i).word;
						String value = "";
						cursor.addRow(new Object[] { i, name, value });
					}
				}

				SimpleCursorAdapter adapter2 = new SimpleCursorAdapter(AppMain.this, R.layout.row_item, cursor, from, to);
				resultsView.setAdapter(adapter2);
				int height = screenHeight - SysHelper.dpToPx(200);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
				resultsView.setLayoutParams(layoutParams);

				// Add any event listeners.
				// We set an on item click listener here to send the
				// user to the appropriate screen
				resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> list, View row, int rowPosition, long rowId) {
						Logger.debug("AppMain", "## onItemClick position = " + rowPosition + ". id = " + rowId);
						TextView nameView = (TextView) row.findViewById(R.id.text1);
						String word = nameView.getText().toString();
						// The spinner position is passed as selectedType, so the study screen
						// chosen in startStudy matches the list the row came from.
						startStudy(word, rowPosition, position);
					}
				});

				// Only the Your Listens list shows the first New Listen button; the other two
				// lists show the second one instead.
				if (position == 0) { // Your Listen
					newListenButton.setVisibility(View.VISIBLE);
					newListenButton2.setVisibility(View.GONE);
				} else {
					newListenButton.setVisibility(View.GONE);
					newListenButton2.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// This is a required method.
				// You'd only use this if you
				// would like to know if no item
				// was selected at all.
			}
		});

		dialog.show();
	}

	@SuppressWarnings("deprecation")
	public final void showOptionsDialog() {
		Logger.debug("AppMain", "## showOptionsDialog ... ");
		final Dialog dialog = new Dialog(this, R.style.WaitingBar);
		dialog.setContentView(R.layout.options_dialog);

		// Cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		// The bar's range and starting point come from the music stream's maximum and current
		// volume. If reading them fails, the bar keeps the values it had.
		final SeekBar skbar = (SeekBar) dialog.findViewById(R.id.sbSound);
		try {
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			final int streamType = AudioManager.STREAM_MUSIC;
			final int max = audioManager.getStreamMaxVolume(streamType);
			int current = audioManager.getStreamVolume(streamType);
			skbar.setMax(max); // Maximum sound level.
			skbar.setProgress(current);
		} catch (Exception ex) {}
		
		skbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			try {
				final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// The volume is applied from the bar's new progress, whether dragged or set by
				// keys. The range was set to the music stream maximum above.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			} catch (Exception ex) {}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {}
		});
		
		final Spinner spinner = (Spinner) dialog.findViewById(R.id.spDictType);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("English-Viet Dictionary");
		adapter.add("English-Viet Idioms");
		spinner.setAdapter(adapter);
		// The spinner opens on the current type, and its first selection event, or any other that
		// keeps the type, changes nothing.
		spinner.setSelection(dictType);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == dictType) {
					return;
				}
				dictType = spinner.getSelectedItemPosition();
				// dictType changes before the field is cleared, so the text watcher already sees
				// the new type. The branch below then sets the hint and repeats the list update
				// for that type.
				searchField.setText("");
				if (dictType == 0) {
            		searchField.setHint("Enter word...");
            		resultsView.setAdapter(null);
				} else {
            		searchField.setHint("Enter idioms...");
        			lookupMatchResults("all-idioms");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		Button likeButton = (Button) dialog.findViewById(R.id.btLike);
		likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openFacebookPage();
			}
		});

		Button followButton = (Button) dialog.findViewById(R.id.btGLike);
		followButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openGooglePlusPage();
			}
		});

		Button rateButton = (Button) dialog.findViewById(R.id.btRateUs);
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String url = "market://details?id=com.prinotra.android.YubiDict";
				openUrl(url);
			}
		});

		Button resetButton = (Button) dialog.findViewById(R.id.btReset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The options dialog closes before the confirmation appears, so cancelling the
				// reset does not bring options back.
				dialog.dismiss();
				confirmReset();
			}
		});

		Button aboutButton = (Button) dialog.findViewById(R.id.btAbout);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				showAboutDialog();
			}
		});

		dialog.show();
	}

	/**
	 * Deletes the files directly inside SysHelper.dataDir and reloads the dictionary on a
	 * background thread behind a progress dialog, then reports the outcome in a toast.
	 */
	public final void resetData() {
		Logger.debug("AppMain", "## doResetData() ...");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				AppMain.this.showProgressDialog("Loading...   ");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return clearData();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				AppMain.this.hideProgressDialog();

				if (result) {
					Toast.makeText(AppMain.this, "Reset Successfully!", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(AppMain.this, "Reset Error!", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onCancelled() {
				AppMain.this.hideProgressDialog();

				super.onCancelled();
			}

			private Boolean clearData() {
				try {
					File dir = new File(SysHelper.dataDir);
					if (dir.isDirectory()) {
						File[] files = dir.listFiles();
						if (files != null) {
							// Covers direct children only. File.delete removes files and empty
							// directories, and its return value is not checked, so a child left
							// behind does not change the result.
							for (File file : files) {
								file.delete();
							}
						}
					}
					// The static dictionary is replaced with a fresh load after the deletions, so
					// the history and study dialogs read the reloaded store.
					dictionary = WordStore.loadData();
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
				return true;
			}
		}.execute();
	}

	public final void confirmReset() {
		// resetData runs only from Yes; Cancel closes the dialog and changes nothing.
		new AlertDialog.Builder(this).setMessage("Are you sure you want to reset all cache data? Including recent words, recent listens and all settings.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						resetData();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).create().show();
	}

	/**
	 * Opens any URI with ACTION_VIEW. Failures, such as no activity handling the scheme, are
	 * printed and ignored, so callers get no signal.
	 */
	public final void openUrl(String url) {
		try {
			Intent marketPage = new Intent(Intent.ACTION_VIEW);
			marketPage.setData(Uri.parse(url));
			marketPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); // Not keep App in Backstack.
			startActivity(marketPage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void openUrlStatic(String url) {
		try {
			Intent marketPage = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			instance.startActivity(marketPage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the page-scheme URI when the native app package is installed. getPackageInfo throws
	 * NameNotFoundException when that package is not installed, and the catch falls back to the
	 * web URL.
	 */
	public final void openFacebookPage() {
		String FACEBOOK_URL = "https://www.facebook.com/pages/sampleapps/";
		String FACEBOOK_PAGE_ID = "000000000000000";
		String facebookUrl = FACEBOOK_URL + FACEBOOK_PAGE_ID;
		String facebookUrlScheme = "fb://page/" + FACEBOOK_PAGE_ID;

		Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
		try {
			if (getPackageManager().getPackageInfo("com.facebook.katana", 0) != null) {
				facebookIntent.setData(Uri.parse(facebookUrlScheme));
			} else {
				facebookIntent.setData(Uri.parse(facebookUrl));
			}
		} catch (Exception ex) {
			facebookIntent.setData(Uri.parse(facebookUrl));
		}
		startActivity(facebookIntent);
	}

	/**
	 * Opens the page through a generic view intent, handled by whatever app takes the https link.
	 */
	public final void openGooglePlusPage() {
		String PAGE_ID = "SampleApps";
		String googlePlusUrl = "https://plus.google.com/+" + PAGE_ID;

		Intent googlePlusIntent = new Intent(Intent.ACTION_VIEW);
		try {
			googlePlusIntent.setData(Uri.parse(googlePlusUrl));
		} catch (Exception ex) {
			googlePlusIntent.setData(Uri.parse(googlePlusUrl));
		}
		startActivity(googlePlusIntent);
	}

	/**
	 * Shows the static about layout; the close button is the only action wired here.
	 */
	public final void showAboutDialog() {
		Logger.debug("AppMain", "## showAboutDialog ... ");
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.about_dialog);

		// Cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Shared alert built on the alert_dialog layout. Close and OK both dismiss, OK is relabelled
	 * Close, and the No and Cancel buttons are hidden. Static so that callers can pass
	 * AppMain.instance as the context.
	 */
	private static void showAlertDialog(Context context, String title, String message) {
		final Dialog dialog = new Dialog(context, R.style.dialog_style);
		dialog.setContentView(R.layout.alert_dialog);

		// Title
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText(title);

		// Message
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		tvMessage.setText(message);

		// Cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Button okButton = (Button) dialog.findViewById(R.id.btOK);
		okButton.setText("Close");
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Button noButton = (Button) dialog.findViewById(R.id.btNo);
		noButton.setVisibility(View.GONE);
		Button canButton = (Button) dialog.findViewById(R.id.btCancel);
		canButton.setVisibility(View.GONE);

		dialog.show();
	}

	/**
	 * Shown by the launch check on launch counts divisible by 15 while online. OK opens this app's
	 * store page; Later and close only dismiss.
	 */
	public final void showLikeDialog() {
		String message = "Do you like this Dictionary? ";
		message += "How about a nice comment to let everyone know about it? ";
		message += "\nThanks very much to your support and time!";

		// Built with AppMain.instance rather than this; once onCreate has run, the two are the
		// same object.
		final Dialog dialog = new Dialog(AppMain.instance, R.style.dialog_style);
		dialog.setContentView(R.layout.alert_dialog);

		// Title
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText(" Do you enjoy our apps?");

		// Message
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		tvMessage.setText(message);
		tvMessage.setGravity(Gravity.LEFT);

		// Cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Button okButton = (Button) dialog.findViewById(R.id.btOK);
		okButton.setText(" OK ");
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				String url = "market://details?id=com.prinotra.android.YubiDict";
				openUrl(url);
			}
		});

		Button noButton = (Button) dialog.findViewById(R.id.btNo);
		noButton.setText("Later");
		noButton.setVisibility(View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Button canButton = (Button) dialog.findViewById(R.id.btCancel);
		canButton.setVisibility(View.GONE);

		dialog.show();
	}

	/**
	 * Shown by the launch check after a long offline streak, and Back cannot cancel it. Quit
	 * finishes the activity in both modes. Without forceUpdate, the Update button dismisses the
	 * dialog and shows a toast that depends on the connection. With forceUpdate, that button is
	 * hidden, leaving Quit as the only visible button.
	 */
	public final void showUpdateDialog() {
		String message;
		if (!this.forceUpdate)
			message = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Do you want to update now?";
		else
			message = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Please activate your Internet connection and try again!";

		final Dialog dialog = new Dialog(AppMain.instance, R.style.dialog_style);
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);

		// Title
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText(" Update");

		// Message
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		tvMessage.setText(message);

		// Cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
		cancelButton.setVisibility(View.GONE);

		if (!this.forceUpdate) {
			Button okButton = (Button) dialog.findViewById(R.id.btOK);
			okButton.setText("Update");
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();

					if (!SysHelper.isNetworkConnected()) {
						Toast.makeText(AppMain.instance, "Not Internet connection", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AppMain.instance, "Updated Successfully!", Toast.LENGTH_LONG).show();
					}
				}
			});
		} else {
			Button okButton = (Button) dialog.findViewById(R.id.btOK);
			okButton.setVisibility(View.GONE);
		}

		Button noButton = (Button) dialog.findViewById(R.id.btNo);
		noButton.setText("Quit");
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		Button canButton = (Button) dialog.findViewById(R.id.btCancel);
		canButton.setVisibility(View.GONE);

		dialog.show();
	}

	public final void showNewVersionDialog(String msg, final String url, String force) {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.alert_dialog);

		// Title
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText("New version");

		// Message
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		tvMessage.setText(msg);

		// Cancel button
		Button closeButton = (Button) dialog.findViewById(R.id.btClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Button yesButton = (Button) dialog.findViewById(R.id.btOK);
		yesButton.setText("Update");
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (url.startsWith("http://")) {
					openUrlStatic(url);
				} else if (url.startsWith("market://")) {
					openUrl(url);
				} else { // Default
					openUrl("market://details?id=com.prinotra.android.YubiDict");
				}
				dialog.dismiss();
			}
		});

		Button noButton = (Button) dialog.findViewById(R.id.btNo);
		Button cancelButton = (Button) dialog.findViewById(R.id.btCancel);
		cancelButton.setVisibility(View.GONE);
		if (force.equals("1")) {
			closeButton.setVisibility(View.GONE);
			noButton.setText("Quit");
			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});
		} else {
			noButton.setText("Later");
			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
		}

		dialog.show();
	}

	/**
	 * Fetches version info in the background and reads the list as message, url and force flag.
	 * Fewer than three entries, or a thrown call, shows nothing. The launch check calls this on
	 * even launch counts that are not divisible by 15.
	 */
	public final void checkNewVersion() {
		Logger.debug("AppMain", "## doCheckNewVersion... ");
		new AsyncTask<Void, Void, Boolean>() {
			List<String> vInfo = null;

			@Override
			protected void onPreExecute() {}

			@Override
			protected Boolean doInBackground(Void... params) {
				return loadVersionInfo();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// Message, url and force flag are all required
					if (vInfo != null && vInfo.size() >= 3) {
						AppMain.this.showNewVersionDialog(vInfo.get(0), vInfo.get(1), vInfo.get(2));
					}
				}
			}

			private Boolean loadVersionInfo() {
				try {
					vInfo = TrackApi.checkNewVersion();
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
				return true;
			}
		}.execute();
	}

	/**
	 * Builds one row per cached free app inside appsLayout. It reads freeApps without a null
	 * check, and loadMoreApps fills the list before calling. The dialog size is the screen size
	 * minus margins, with different margins when the screen is taller than it is wide.
	 */
	public final void showMoreAppsDialog() {
		Logger.debug("AppMain", "## showMoreAppsDialog ... ");
		final Dialog dialog = new Dialog(this, R.style.dialog_style);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.more_apps_dialog, null);

		// Landscape takes dpToPx(120) off the width and dpToPx(60) off the height. Portrait (width
		// less than height) uses dpToPx(20) and dpToPx(120) instead. A square screen gets the
		// landscape margins.
		int width = screenWidth - SysHelper.dpToPx(120);
		int height = screenHeight - SysHelper.dpToPx(60);
		if (screenWidth < screenHeight) { // Portrait layout
			width = screenWidth - SysHelper.dpToPx(20);
			height = screenHeight - SysHelper.dpToPx(120);
		}
		dialog.addContentView(viewGroup, new LayoutParams(width, height));

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText("Free Apps");

		// Cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		LinearLayout appsLayout = (LinearLayout) dialog.findViewById(R.id.appsLayout);

		for (int i = 0; i < this.freeApps.size(); i++) {
			final AppItem app = this.freeApps.get(i);
			LinearLayout appRow = new LinearLayout(this);
			appRow.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 3, 5, 3);
			appRow.setGravity(Gravity.CENTER);
			appRow.setLayoutParams(params);
			appRow.setBackgroundResource(R.drawable.container_border);

			int iconSize = SysHelper.dpToPx(40);
			Bitmap bmp = app.icon;
			ImageView icon = new ImageView(this);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
			iconParams.setMargins(3, 3, 3, 3);
			icon.setLayoutParams(iconParams);
			icon.setScaleType(ScaleType.FIT_XY);
			if (bmp != null) {
				icon.setImageBitmap(bmp);
			} else {
				icon.setImageResource(R.drawable.app_android);
			}
			appRow.addView(icon);

			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			nameParams.setMargins(3, 3, 3, 3);
			TextView nameView = new TextView(this);
			nameView.setLayoutParams(nameParams);
			nameView.setTextColor(Color.BLUE);
			nameView.setText(app.name);
			appRow.addView(nameView);

			// Apps whose type starts with NEW get a fixed 50-pixel badge between the name and the
			// button.
			if (app.type.startsWith("NEW")) {
				ImageView label = new ImageView(this);
				LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(50, 50);
				labelParams.setMargins(3, 3, 3, 3);
				label.setLayoutParams(labelParams);
				label.setScaleType(ScaleType.FIT_XY);
				label.setImageResource(R.drawable.app_new);
				appRow.addView(label);
			}

			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(SysHelper.dpToPx(80), SysHelper.dpToPx(35));
			buttonParams.setMargins(3, 3, SysHelper.dpToPx(5), 3);
			Button actionButton = new Button(this);
			actionButton.setLayoutParams(buttonParams);
			actionButton.setBackgroundResource(R.drawable.btn_menu_state);

			// Not installed shows Install, which opens appUrl. This app's own entry shows a
			// disabled Opened when its version equals SysHelper.versionName, and Update otherwise.
			// Any other installed app shows Open, which starts its launch intent.
			if (!SysHelper.isPackageInstalled(app.packageName)) {
				actionButton.setText("Install");
				actionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						openUrl(app.appUrl);
					}
				});
			} else if (app.packageName.equals("com.prinotra.android.YubiDict")) {
				if (app.version.equals(SysHelper.versionName)) {
					actionButton.setText("Opened");
					actionButton.setEnabled(false);
				} else {
					actionButton.setText("Update");
					actionButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							openUrl(app.appUrl);
						}
					});
				}
			} else {
				actionButton.setText("Open");
				actionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app.packageName);
						startActivity(launchIntent);
					}
				});
			}
			appRow.addView(actionButton);

			// Inserting at index i keeps the rows in list order, ahead of any children the layout
			// file already placed in appsLayout.
			appsLayout.addView(appRow, i);
		}

		dialog.show();
	}

	/**
	 * Reuses the cached freeApps when it has entries. Otherwise it fetches the list and decodes
	 * each icon in the background behind a progress dialog, then shows the dialog or an error
	 * toast. An empty result is stored, so the next tap fetches again.
	 */
	public final void loadMoreApps() {
		if (this.freeApps != null && this.freeApps.size() > 0) {
			showMoreAppsDialog();
		} else {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					AppMain.this.showProgressDialog("Loading...    ");
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					return loadApps();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					AppMain.this.hideProgressDialog();

					if (result && AppMain.this.freeApps.size() > 0) {
						AppMain.this.showMoreAppsDialog();
					} else {
						Toast.makeText(AppMain.instance, "Network Or Server Error!", Toast.LENGTH_LONG).show();
					}
				}

				private Boolean loadApps() {
					try {
						AppMain.this.freeApps = TrackApi.getMoreApps(SysHelper.dataDir + "files/");
						for (int i = 0; i < AppMain.this.freeApps.size(); i++) {
							AppItem app = AppMain.this.freeApps.get(i);
							// Icons are decoded here, off the UI thread, so showMoreAppsDialog
							// only attaches ready bitmaps; a null icon falls back to the default
							// drawable there.
							app.icon = BitmapHelper.decodeFile(app.iconUrl, 2);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						return false;
					}

					return true;
				}
			}.execute();
		}
	}

	/**
	 * Shows a promo image scaled to fit the screen minus margins while keeping its aspect ratio;
	 * tapping the image opens the store page for packageName. Both the tap and close recycle the
	 * bitmap, so it must not be used after either one.
	 */
	public final void showXPromoApp(final Bitmap bitmap, final String packageName) {
		Logger.debug("AppMain", "## showXPromoApp ... ");
		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.xpromo_dialog, null);

			int width = screenWidth - SysHelper.dpToPx(40);
			int height = screenHeight - SysHelper.dpToPx(100);
			// Scales to the box height first and falls back to the box width when that is too
			// wide. Example: a 680x380 box and a 400x300 bitmap give realW = 380/300*400 = 506,
			// which fits, so the view is 506x380. An 800x200 bitmap gives realW = 1520, too wide,
			// so the height becomes 680/800*200 = 170 at width 680.
			int realW = (int) ((float) height / bitmap.getHeight() * bitmap.getWidth());
			if (realW > width) {
				height = (int) ((float) width / bitmap.getWidth() * bitmap.getHeight());
			} else {
				width = realW;
			}
			dialog.addContentView(viewGroup, new LayoutParams(width, height));

			// Cancel button
			Button cancelButton = (Button) dialog.findViewById(R.id.btClose);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					bitmap.recycle();
					dialog.dismiss();
				}
			});

			ImageView icon = (ImageView) dialog.findViewById(R.id.ivPromo);
			icon.setImageBitmap(bitmap);
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bitmap.recycle();
					dialog.dismiss();
					String url = "market://details?id=" + packageName;
					openUrl(url);
				}
			});

			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on launch counts divisible by 3 but not by 2 or 15, while online. The background step
	 * needs at least four entries from TrackApi.checkPromoApp, read as title, image url, package
	 * name and installed flag. The dialog appears only when an image was decoded.
	 */
	public final void checkXPromoApp() {
		Logger.debug("AppMain", "## doCheckXPromoApp... ");
		new AsyncTask<Void, Void, Boolean>() {
			String title;
			String url;
			String packageName;
			String installed = "0";
			Bitmap bitmap = null;

			@Override
			protected void onPreExecute() {}

			@Override
			protected Boolean doInBackground(Void... params) {
				return loadPromo();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					if (bitmap != null) {
						AppMain.this.showXPromoApp(bitmap, packageName);
					}
				}
			}

			private Boolean loadPromo() {
				try {
					List<String> appInfo = TrackApi.checkPromoApp();
					if (appInfo == null || appInfo.size() < 4) {
						Logger.debug("AppMain", "# Getting X-Promo info failed!");
						return false;
					}

					this.title = appInfo.get(0);
					this.url = appInfo.get(1);
					this.packageName = appInfo.get(2);
					this.installed = appInfo.get(3);
					// With the installed flag "0", a promo for an already installed package is
					// skipped; any other flag shows it whether or not the package is installed.
					if (this.installed.equals("0") && SysHelper.isPackageInstalled(this.packageName)) { // No config and installed
						Logger.debug("AppMain", "App promo was already installed!");
						return false;
					}
					// The image is cached under dataDir + "files/" using the name after the last
					// slash, and it is downloaded only when missing; the download result is
					// ignored before decoding. A slash at index 0, or no slash at all, leaves
					// bitmap null, so loadPromo returns true yet nothing is shown.
					int pos = this.url.lastIndexOf('/');
					if (pos > 0) {
						String fileName = this.url.substring(pos + 1);
						String path = SysHelper.dataDir + "files/" + fileName;
						Logger.debug("AppMain", "Checking file: " + path);
						File file = new File(path);
						if (!file.exists()) {
							SysHelper.downloadFile(file, this.url);
						}
						this.bitmap = BitmapHelper.decodeFile(path, 1);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
				return true;
			}
		}.execute();
	}

	/* Progress Dialog */
	private ProgressDialog progressDialog = null;

	/**
	 * Keeps one progress dialog at a time. A call while one is showing only changes its message,
	 * and a new indeterminate dialog is made only when none is showing. Two overlapping tasks
	 * therefore share one dialog, and the first hideProgressDialog call removes it for both.
	 */
	public final void showProgressDialog(String message) {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * Also clears the field when no dialog exists, so the next showProgressDialog builds a fresh
	 * one.
	 */
	public final void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
}
