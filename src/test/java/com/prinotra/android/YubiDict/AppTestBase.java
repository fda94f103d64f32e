package com.prinotra.android.YubiDict;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.android.util.HttpHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import server.DbCliServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Sets Robolectric up as the phone the app runs on: READ_PHONE_STATE granted at install, an
 * ANDROID_ID, and AsyncTask work held until the test lets it run (idle).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public abstract class AppTestBase {
	protected Application app;
	/**
	 * Static so the static helpers such as idle() can reach it; a new one is made before each
	 * test.
	 */
	private static PausedExecutorService background;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// AsyncTask work lands on this paused executor and runs only when idle() drains it, so the
		// test thread decides when it happens.
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** The app's server stand-in on a free local port, from a copy of its data, with HttpHelper.baseUrl at it. */
	protected DbCliServer server;
	protected Path serverData;

	protected void startServer() throws IOException {
		// Each run works on its own copy, so whatever the server writes leaves stubs/server/data
		// unchanged.
		serverData = Files.createTempDirectory("dbcli");
		Path source = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists a directory before its contents, so each directory exists before
			// files are copied into it; REPLACE_EXISTING lets the root entry land on the empty
			// temp directory.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, serverData.resolve(source.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Port 0 asks for a free port; baseUrl then uses the one the server reports.
		server = new DbCliServer(0, serverData, serverData.resolve("launches.log"));
		HttpHelper.baseUrl = "http://localhost:" + server.port();
	}

	@After
	public void stopServer() {
		// Null when the test never started a server.
		if (server != null) {
			server.stop();
		}
	}

	/** Waits for what another thread (the launch report, the dictionary loader) brings about. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 250 checks 20 ms apart, about five seconds, before failing.
		for (int i = 0; i < 250; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Runs the queued AsyncTask work and what the main looper has queued, until both are done. */
	protected static void idle() {
		// Runs at least once, and repeats because looper work can queue more AsyncTasks whose
		// results post back to the looper.
		do {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}


	/**
	 * AppMain started as the launcher would, with its dictionary loaded. As on a phone, the
	 * manifest's provider is created when the app's process starts.
	 */
	protected static AppMain launchMain() throws InterruptedException {
		Robolectric.setupContentProvider(SearchProvider.class, SearchProvider.authority);
		AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
		idle();
		// "zoo" is the index's last record.
		waitFor(() -> AppMain.cachedWords != null && AppMain.cachedWords[23].size() > 0);
		return main;
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The activity that the given one started last. */
	protected static Intent started(Activity activity) {
		// The intent is consumed: a later call no longer returns it, and null comes back when none
		// is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String rowText(ListView list, int position, int id) {
		// A fresh row from the adapter with no recycled view, so it shows the data as it is now.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A touch outside the bar's track: its listener acts on the bar's current progress. */
	protected static void touch(View bar) {
		long now = SystemClock.uptimeMillis();
		// A single DOWN with no UP; idle() then runs whatever the listener queued.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -1000, -1000, 0));
		idle();
	}

	/** A picker's documents provider, as many are: its row has a name but no file path. */
	public static class DocumentsProvider extends ContentProvider {
		public static final Uri document = Uri.parse("content://documents/document/7");

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// DISPLAY_NAME is the only column, so a lookup for a file path column finds none.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "lesson" });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The picker answers with the provider's document. */
	protected static void pickDocument(Activity activity) {
		// Registered under the authority of the document Uri, so a resolver query reaches it.
		Robolectric.setupContentProvider(DocumentsProvider.class, "documents");
		// receiveResult takes the request code from this intent, so the activity gets back the
		// code it asked with.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DocumentsProvider.document));
		idle();
	}

	protected static void clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Goes through the list's item-click listener with the adapter's id, as a tap would.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}
}
