/*
 * Robolectric tests that run the app against DbCliServer, started before each test, and check both
 * what the app reports and how it reacts to the JSON it gets back. launchAfter stores Launch_Total
 * before launching AppMain. edit rewrites one field of a JSON file under serverData before launch,
 * so a single test can change the server's answer. The replies arrive over HTTP, so some tests use
 * waitFor on a condition the reply causes. The dialog lookups scan every shown dialog rather than
 * only the latest, because one launch can show several.
 */
package com.prinotra.android.YubiDict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.android.util.AdsManager;
import com.prinotra.android.util.HttpHelper;
import com.prinotra.android.util.SysHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServerTest extends AppTestBase {

	/**
	 * Every test starts with moreAppsType set to LEADBOLT, so a later YUBIAPPS value can only come
	 * from the launch reply.
	 */
	@Before
	public void serve() throws Exception {
		startServer();
		AdsManager.moreAppsType = AdsManager.AdType.LEADBOLT;
	}

	private AppMain launchAfter(int launches) throws Exception {
		app.getSharedPreferences("App_Launch", Context.MODE_PRIVATE).edit().putInt("Launch_Total", launches).commit();
		return launchMain();
	}

	/**
	 * Plain text replace over the whole file: if from does not occur, the file is left as it was
	 * and the test runs against the default answer.
	 */
	private void edit(String file, String from, String to) throws Exception {
		Path path = serverData.resolve(file);
		Files.writeString(path, Files.readString(path).replace(from, to));
	}

	/**
	 * Returns the first dialog that is still showing and whose tvTitle text equals title exactly,
	 * or null. Dismissed dialogs and dialogs without tvTitle are skipped.
	 */
	private static Dialog dialogTitled(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView tvTitle = dialog.findViewById(R.id.tvTitle);
			if (dialog.isShowing() && tvTitle != null && tvTitle.getText().toString().equals(title)) {
				return dialog;
			}
		}
		return null;
	}

	/**
	 * Unlike dialogTitled, this does not check isShowing: any dialog ever shown that contains
	 * ivPromo counts.
	 */
	private static Dialog promoDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.findViewById(R.id.ivPromo) != null) {
				return dialog;
			}
		}
		return null;
	}

	@Test
	public void theLaunchIsReportedAndItsAnswerSetsTheAdTypes() throws Exception {
		launchAfter(0);
		Path log = serverData.resolve("launches.log");
		// Waiting for moreAppsType to become YUBIAPPS as well as for the log makes sure the
		// ads.json reply has been applied before the ad types are read.
		waitFor(() -> Files.exists(log) && AdsManager.moreAppsType == AdsManager.AdType.YUBIAPPS);
		String line = Files.readString(log, StandardCharsets.UTF_8);
		// The server writes "launch app=" and the app query value, then a tab and name=value for
		// each posted field, so each field is matched between tabs.
		assertTrue(line.startsWith("launch app=dictstudy\t"));
		// count=0 is the total stored before this launch; the next test shows the stored total is
		// 1 afterwards.
		assertTrue(line.contains("\tcount=0\t"));
		assertTrue(line.contains("\tandroid_id=9774d56d682e549c\t"));
		assertEquals(AdsManager.AdType.ADMOB, AdsManager.bannerType);
		assertEquals(AdsManager.AdType.ADMOB, AdsManager.interstitialType);
		assertEquals(AdsManager.AdType.ADMOB_GS, AdsManager.bannerFallbackType);
		assertEquals(AdsManager.AdType.ADMOB_GS, AdsManager.interstitialFallbackType);
	}

	@Test
	public void aDeviceWithoutAnAndroidIdIsStillReported() throws Exception {
		// A null ANDROID_ID is still reported, sent as the text "null", and the launch is still
		// counted, taking Launch_Total from 0 to 1.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		AppMain main = launchAfter(0);
		Path log = serverData.resolve("launches.log");
		waitFor(() -> Files.exists(log));
		assertTrue(Files.readString(log, StandardCharsets.UTF_8).contains("\tandroid_id=null\t"));
		assertEquals(1, main.getSharedPreferences("App_Launch", Context.MODE_PRIVATE).getInt("Launch_Total", 0));
	}

	@Test
	public void everySecondLaunchOffersANewerVersion() throws Exception {
		// A stored total of 1 leads to the version check. The server returns version.json only
		// when its VersionCode is greater than the posted ver_code, and returns {} otherwise.
		AppMain main = launchAfter(1);
		Dialog dialog = dialogTitled("New version");
		assertEquals("Version 1.1: more words, more idioms and faster lookup.", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btClose).getVisibility());
		dialog.findViewById(R.id.btOK).performClick();
		assertEquals("market://details?id=com.prinotra.android.YubiDict", started(main).getDataString());
	}

	@Test
	public void aForcedNewVersionLeavesOnlyQuit() throws Exception {
		// Force set to 1 hides btClose and turns btNo into Quit, which finishes the activity.
		edit("version.json", "\"Force\": \"0\"", "\"Force\": \"1\"");
		AppMain main = launchAfter(1);
		Dialog dialog = dialogTitled("New version");
		assertEquals(View.GONE, dialog.findViewById(R.id.btClose).getVisibility());
		Button quit = dialog.findViewById(R.id.btNo);
		assertEquals("Quit", quit.getText().toString());
		quit.performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void noNewerVersionNoDialog() throws Exception {
		// With VersionCode 1 the server answers {} unless the posted ver_code is below 1, and the
		// test expects no version dialog.
		edit("version.json", "\"VersionCode\": 2", "\"VersionCode\": 1");
		launchAfter(1);
		assertNull(dialogTitled("New version"));
	}

	@Test
	public void everyThirdLaunchShowsThePromo() throws Exception {
		// A stored total of 2 leads to the promo. Its image must already be saved under
		// dataDir/files, the dialog must show it, and clicking it opens the promoted package's
		// store page.
		AppMain main = launchAfter(2);
		assertTrue(new File(SysHelper.dataDir + "files/promo_grammar.png").exists());
		ImageView promo = promoDialog().findViewById(R.id.ivPromo);
		assertNotNull(promo.getDrawable());
		promo.performClick();
		assertEquals("market://details?id=com.prinotra.android.grammar", started(main).getDataString());
	}

	@Test
	public void thePromoIsSkippedWhenItsAppIsInstalledAndNotForced() throws Exception {
		// With the promoted package installed, no dialog holding ivPromo may have been shown at
		// all.
		install("com.prinotra.android.grammar");
		launchAfter(2);
		assertNull(promoDialog());
	}

	/**
	 * Registers a package with the shadow PackageManager so the app finds it installed; every
	 * package installed this way gets versionCode 3.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = 3;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void moreAppsListsTheServersApps() throws Exception {
		install("com.prinotra.android.grammar");
		AppMain main = launchAfter(0);
		// btMoreApps opens the app's own list only after the launch reply has set YUBIAPPS; before
		// that, the LEADBOLT type set in serve() would apply.
		waitFor(() -> AdsManager.moreAppsType == AdsManager.AdType.YUBIAPPS);
		main.findViewById(R.id.btMoreApps).performClick();
		idle();

		Dialog dialog = dialogTitled("Free Apps");
		LinearLayout apps = dialog.findViewById(R.id.appsLayout);
		// Three rows come from moreapps.json. Row 0, not installed, has four children with an
		// Install button at index 3. Rows 1 and 2 have their button at index 2: one is disabled
		// and reads Opened, the other reads Open.
		assertEquals(3, apps.getChildCount());
		assertTrue(new File(SysHelper.dataDir + "files/icon_flashcards.png").exists());
		LinearLayout flashcards = (LinearLayout) apps.getChildAt(0);
		assertEquals("Yubi Flashcards", ((TextView) flashcards.getChildAt(1)).getText().toString());
		assertEquals(4, flashcards.getChildCount());
		Button install = (Button) flashcards.getChildAt(3);
		assertEquals("Install", install.getText().toString());
		Button opened = (Button) ((LinearLayout) apps.getChildAt(1)).getChildAt(2);
		assertEquals("Opened", opened.getText().toString());
		assertFalse(opened.isEnabled());
		assertEquals("Open", ((Button) ((LinearLayout) apps.getChildAt(2)).getChildAt(2)).getText().toString());

		// Install opens the store page of that row's package.
		install.performClick();
		assertEquals("market://details?id=com.prinotra.android.flashcards", started(main).getDataString());
	}

	@Test
	public void anUnreachableServerGivesTheNetworkToast() throws Exception {
		AppMain main = launchAfter(0);
		// The server is stopped after the launch. moreAppsType is set back to YUBIAPPS,
		// main.freeApps is cleared, and baseUrl points at the stopped port, so the click's request
		// fails and the error toast appears.
		server.stop();
		AdsManager.moreAppsType = AdsManager.AdType.YUBIAPPS;
		main.freeApps = null;
		HttpHelper.baseUrl = "http://localhost:" + server.port();
		main.findViewById(R.id.btMoreApps).performClick();
		idle();
		assertEquals("Network Or Server Error!", ShadowToast.getTextOfLatestToast());
	}
}
