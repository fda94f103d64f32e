package com.prinotra.android.YubiDict;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Sets Robolectric up as the phone the app runs on: READ_PHONE_STATE granted at install, an
 * ANDROID_ID, and AsyncTask work held until the test lets it run (idle).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public abstract class AppTestBase {
	protected Application app;
	private static PausedExecutorService background;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Runs the queued AsyncTask work and what the main looper has queued, until both are done. */
	protected static void idle() {
		do {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}

	/** Waits for DictionaryDb's loading thread: "zoo" is the index's last record. */
	protected static void waitForDictionary() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (AppMain.cachedResults != null && AppMain.cachedResults[23].size() > 0) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("dictionary not loaded");
	}

	/**
	 * AppMain started as the launcher would, with its dictionary loaded. As on a phone, the
	 * manifest's provider is created when the app's process starts.
	 */
	protected static AppMain launchMain() throws InterruptedException {
		Robolectric.setupContentProvider(SearchProvider.class, SearchProvider.authority);
		AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
		idle();
		waitForDictionary();
		return main;
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The activity that the given one started last. */
	protected static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected static void clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}
}
