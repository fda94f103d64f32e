/*
 * Robolectric tests of the main screen's options dialog, exit dialog, launch-count prompts and
 * ads. Each test starts AppMain through launchWith, which seeds the App_Launch counters
 * (Launch_Total, Offline_Count, ShowForce_Count) and can drop the network before launch, so the
 * prompt shown at launch can be read from the latest dialog. options opens the options dialog
 * through btOptions. The tests then click its buttons and compare the data URI of the intent each
 * click starts. Static state such as AppMain.dictType and the AdsManager type and rate fields is
 * read and set directly, so one test's settings are visible to code run later in it.
 */
package com.prinotra.android.YubiDict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.prinotra.android.util.AdsManager;
import com.prinotra.android.util.SysHelper;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OptionsTest extends AppTestBase {

	/**
	 * Writes all three counters with commit(), which is synchronous, so they are stored before
	 * launchMain runs. With online false, the shadow ConnectivityManager reports no active
	 * network, which is the case the offline-count tests depend on.
	 */
	private AppMain launchWith(int launches, int offline, int forceShown, boolean online) throws Exception {
		app.getSharedPreferences("App_Launch", Context.MODE_PRIVATE).edit().putInt("Launch_Total", launches)
				.putInt("Offline_Count", offline).putInt("ShowForce_Count", forceShown).commit();
		if (!online) {
			// With a null active NetworkInfo, getActiveNetworkInfo() returns null, which is how
			// "no connection" looks to the app.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		return launchMain();
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Works only on the app's own dialog layouts: on a dialog without tvTitle, findViewById gives
	 * null and getText() throws NullPointerException.
	 */
	private static String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
	}

	/**
	 * The dialog read after idle() is taken to be the options dialog; if anything else showed a
	 * dialog later, that one would be returned instead.
	 */
	private Dialog options(AppMain main) {
		main.findViewById(R.id.btOptions).performClick();
		idle();
		return latest();
	}

	@Test
	public void optionsSetVolumeDictionaryTypeAndOpenPages() throws Exception {
		// All counters are zero and the network is up, so none of the counter-based prompts tested
		// further down (fifteenth launch, offline update) is set up for this launch.
		AppMain main = launchWith(0, 0, 0, true);
		// btSearch opens a dialog whose radio group picks the dictionary. Checking optIdioms here
		// is what later shows as position 1 in spDictType and as AppMain.dictType == 1.
		main.findViewById(R.id.btSearch).performClick();
		((RadioGroup) latest().findViewById(R.id.radio_group)).check(R.id.optIdioms);
		EditText search = main.findViewById(R.id.etSearch);
		// The query is set before options opens, so the test can check that opening the dialog
		// keeps both the typed text and the chosen type.
		search.setText("b");
		idle();
		Dialog dialog = options(main);
		Spinner type = dialog.findViewById(R.id.spDictType);
		assertEquals(1, type.getSelectedItemPosition());
		assertEquals(1, AppMain.dictType);
		assertEquals("b", search.getText().toString());

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = dialog.findViewById(R.id.sbSound);
		// The seek bar's range equals STREAM_MUSIC's maximum, and setProgress(3) sets that
		// stream's volume at once, with no confirm step.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Type 0 leaves lvItems with no adapter, and switching back to 1 fills it again, here with
		// 10 rows. idle() runs after each setSelection, before dictType is read.
		type.setSelection(0);
		idle();
		assertEquals(0, AppMain.dictType);
		assertNull(((ListView) main.findViewById(R.id.lvItems)).getAdapter());
		type.setSelection(1);
		idle();
		assertEquals(1, AppMain.dictType);
		assertEquals(10, ((ListView) main.findViewById(R.id.lvItems)).getAdapter().getCount());

		// Before the package is installed, the like button opens the web page URL. After the
		// shadow PackageManager reports com.facebook.katana as installed, the same button opens
		// the app-scheme URI, so the target depends only on whether that package is present.
		dialog.findViewById(R.id.btLike).performClick();
		assertEquals("https://www.facebook.com/pages/sampleapps/000000000000000", started(main).getDataString());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(main.getPackageManager()).installPackage(facebook);
		dialog.findViewById(R.id.btLike).performClick();
		assertEquals("fb://page/000000000000000", started(main).getDataString());
		dialog.findViewById(R.id.btGLike).performClick();
		assertEquals("https://plus.google.com/+SampleApps", started(main).getDataString());
		// btRateUs opens the store listing for this app's own package through the market: scheme;
		// the exit and like prompts below expect the same URI.
		dialog.findViewById(R.id.btRateUs).performClick();
		assertEquals("market://details?id=com.prinotra.android.YubiDict", started(main).getDataString());

		// btAbout dismisses the options dialog before showing its own. The test therefore searches
		// the new latest dialog's views for the about1 text and expects exactly one match.
		dialog.findViewById(R.id.btAbout).performClick();
		assertFalse(dialog.isShowing());
		ArrayList<View> about = new ArrayList<View>();
		latest().getWindow().getDecorView().findViewsWithText(about, main.getString(R.string.about1), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, about.size());
	}

	@Test
	public void resetAsksThenDeletesTheDataFiles() throws Exception {
		AppMain main = launchWith(0, 0, 0, true);
		// A stored idiom and a file in SysHelper.dataDir give the reset something to delete, so
		// its effect can be checked on both.
		AppMain.dictionary.touchIdiom("cat");
		File photo = new File(SysHelper.dataDir + "1700000000000");
		assertTrue(photo.createNewFile());

		options(main).findViewById(R.id.btReset).performClick();
		// A negative answer must leave everything in place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(photo.exists());

		options(main).findViewById(R.id.btReset).performClick();
		// A positive answer shows the toast and removes the extra file, data.bin and every stored
		// idiom.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Reset Successfully!", ShadowToast.getTextOfLatestToast());
		assertFalse(photo.exists());
		assertFalse(new File(SysHelper.dataDir + "data.bin").exists());
		assertTrue(AppMain.dictionary.listIdioms().isEmpty());
	}

	@Test
	public void backAsksToExit() throws Exception {
		AppMain main = launchWith(0, 0, 0, true);
		// onKeyDown is called directly with a BACK down event, so only the activity's own handler
		// is exercised, not the whole key dispatch.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = latest();
		assertEquals("Exit app", title(exit));
		// btClose only hides the exit dialog; the activity keeps running.
		exit.findViewById(R.id.btClose).performClick();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// btOK both opens the store listing and finishes the activity.
		latest().findViewById(R.id.btOK).performClick();
		assertEquals("market://details?id=com.prinotra.android.YubiDict", started(main).getDataString());
		assertTrue(main.isFinishing());

		// A second activity is launched because the first one is already finishing. btNo finishes
		// it without starting any intent.
		AppMain other = launchWith(0, 0, 0, true);
		other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		latest().findViewById(R.id.btNo).performClick();
		assertNull(started(other));
		assertTrue(other.isFinishing());
	}

	@Test
	public void everyFifteenthOnlineLaunchAsksForALike() throws Exception {
		// A stored total of 14 makes this launch the fifteenth, which shows the enjoy prompt.
		// Expected titles keep their leading space because the comparison is exact.
		AppMain main = launchWith(14, 0, 0, true);
		assertEquals(" Do you enjoy our apps?", title(latest()));
		latest().findViewById(R.id.btOK).performClick();
		assertEquals("market://details?id=com.prinotra.android.YubiDict", started(main).getDataString());
	}

	@Test
	public void tenOfflineLaunchesInARowAskForAnUpdate() throws Exception {
		// Offline with 9 earlier offline launches, this launch shows the update prompt with OK
		// still visible, and ShowForce_Count rises from 0 to 1. OK without a network only gives
		// the connection toast.
		AppMain main = launchWith(20, 9, 0, false);
		Dialog update = latest();
		assertEquals(" Update", title(update));
		assertEquals(View.VISIBLE, update.findViewById(R.id.btOK).getVisibility());
		assertEquals(1, main.getSharedPreferences("App_Launch", Context.MODE_PRIVATE).getInt("ShowForce_Count", 0));
		update.findViewById(R.id.btOK).performClick();
		assertEquals("Not Internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFifthOfflinePromptForcesTheUpdate() throws Exception {
		// With ShowForce_Count already at 4 this is the fifth prompt. OK is GONE, and btNo reads
		// Quit and finishes the activity, so the user cannot continue.
		AppMain main = launchWith(20, 13, 4, false);
		Dialog update = latest();
		assertEquals(" Update", title(update));
		assertEquals(View.GONE, update.findViewById(R.id.btOK).getVisibility());
		Button quit = update.findViewById(R.id.btNo);
		assertEquals("Quit", quit.getText().toString());
		quit.performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void adsShowInEveryScreenByTheirTypeAndRate() throws Exception {
		AppMain main = launchWith(0, 0, 0, true);
		ViewGroup ads = main.findViewById(R.id.adsLayout);
		// The AdView's text is set only by its loadAd, so this check shows that a banner request
		// was made for the adsLayout slot.
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertEquals("Ad banner (stand-in)", ((AdView) ads.getChildAt(0)).getText().toString());

		// The interstitial is an AlertDialog, so the shadow gives its message text.
		AdsManager.showInterstitial(main);
		idle();
		assertEquals("Interstitial ad (stand-in)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// moreAppsType and moreAppsRate are static, so setting them changes what btMoreApps does.
		// With AdType.LEADBOLT and rate 10 the click shows the AdController dialog; with rate -1
		// the same click gives the network error toast instead.
		AdsManager.moreAppsType = AdsManager.AdType.LEADBOLT;
		AdsManager.moreAppsRate = 10;
		main.findViewById(R.id.btMoreApps).performClick();
		idle();
		assertEquals("LeadBolt ad (stand-in)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AdsManager.moreAppsRate = -1;
		main.findViewById(R.id.btMoreApps).performClick();
		idle();
		assertEquals("Network Or Server Error!", ShadowToast.getTextOfLatestToast());
	}
}
