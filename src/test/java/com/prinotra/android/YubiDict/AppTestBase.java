package com.prinotra.android.YubiDict;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Sets Robolectric up as the phone the app runs on: READ_PHONE_STATE granted at install, an
 * ANDROID_ID, and AsyncTask work run in order on the test's thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs what the main looper has queued. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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
}
