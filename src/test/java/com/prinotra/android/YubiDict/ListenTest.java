/*
 * Tests the listening lessons. The study dialog's spinner picks one of three lists: your own saved
 * listens, the in-app lessons, or lessons from the local test server. The tests also cover adding
 * a listen from picked text and MP3 files, the checks on bad input, and both players, ListenStudy
 * for in-app audio and StreamStudy for file or downloaded audio. Before each launch the server
 * starts from a fresh copy of its data and the static online list is cleared, so no list from an
 * earlier test carries over. Each source a test plays is registered with ShadowMediaPlayer to give
 * the fake player a duration.
 */
package com.prinotra.android.YubiDict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.prinotra.android.util.SysHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ListenTest extends AppTestBase {
	private AppMain main;

	@Before
	public void launch() throws Exception {
		// The server must start before launchMain, because startServer is what points
		// HttpHelper.baseUrl at its port.
		startServer();
		AppMain.onlineStudyList = null;
		main = launchMain();
	}

	/** The device decodes the file as a three-second clip. */
	private static void decodable(String source) {
		// MediaInfo takes a duration of 3000 ms and a preparation delay of 0 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * Opens the study dialog and selects a list type; the idle after each step lets the dialog
	 * appear and the chosen list fill.
	 */
	private Dialog studyDialog(int type) {
		main.findViewById(R.id.btStudy).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spType)).setSelection(type);
		idle();
		return dialog;
	}

	/**
	 * Writes the file to the emulated external storage, so the file URIs handed back by the
	 * pickers point at real content.
	 */
	private File file(String name, String content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.writeString(file.toPath(), content);
		return file;
	}

	private ListenAdd addScreen() {
		// Mode Add opens the form for a new listen.
		return start(ListenAdd.class, new Intent().putExtra("Mode", "Add"));
	}

	/**
	 * Fills all three fields and taps Save. The outcome shows as a toast and, on success, as the
	 * screen finishing.
	 */
	private static void fill(ListenAdd add, String name, String text, String mp3) {
		((EditText) add.findViewById(R.id.etName)).setText(name);
		((EditText) add.findViewById(R.id.etContent)).setText(text);
		((EditText) add.findViewById(R.id.etMp3File)).setText(mp3);
		add.findViewById(R.id.btSave).performClick();
		idle();
	}

	@Test
	public void theStudyListShowsInAppAndOnlineListensAndStartsTheirPlayers() throws Exception {
		// Type 1 lists the in-app lessons, and the tapped row's position reaches ListenStudy as a
		// string extra.
		Dialog dialog = studyDialog(1);
		ListView list = dialog.findViewById(R.id.lvItems);
		assertEquals("Offer help co-worker", rowText(list, 1, R.id.text1));
		clickRow(list, 1);
		Intent inApp = started(main);
		assertEquals(ListenStudy.class.getName(), inApp.getComponent().getClassName());
		assertEquals("1", inApp.getStringExtra("Position"));

		((Spinner) dialog.findViewById(R.id.spType)).setSelection(2);
		idle();
		assertEquals("At the airport", rowText(list, 0, R.id.text1));
		clickRow(list, 0);
		Intent online = started(main);
		assertEquals(StreamStudy.class.getName(), online.getComponent().getClassName());
		assertEquals(SysHelper.dataDir + "at_the_airport.mp3", online.getStringExtra("Mp3Url"));
		assertTrue(new File(SysHelper.dataDir + "at_the_airport.mp3").exists());
		assertTrue(online.getStringExtra("Content").startsWith("Officer: May I see your passport"));
	}

	@Test
	public void aNewListenIsSavedAndListedUnderYourListens() throws Exception {
		Dialog dialog = studyDialog(0);
		dialog.findViewById(R.id.btNewListen).performClick();
		ListenAdd add = start(ListenAdd.class, started(main));

		File text = file("lesson.txt", "A: Good morning!\nB: Morning!");
		add.findViewById(R.id.btTxtFile).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
		// The text picker's result fills the content field with the file's text, while the MP3
		// picker's result below fills the path field with the file's path.
		shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		assertEquals("A: Good morning!\nB: Morning!", ((EditText) add.findViewById(R.id.etContent)).getText().toString());
		File mp3 = file("morning.mp3", "ID3 sound");
		add.findViewById(R.id.btMp3File).performClick();
		picker = shadowOf(add).getNextStartedActivityForResult();
		shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp3)));
		assertEquals(mp3.getPath(), ((EditText) add.findViewById(R.id.etMp3File)).getText().toString());

		((EditText) add.findViewById(R.id.etName)).setText("Good morning");
		add.findViewById(R.id.btSave).performClick();
		idle();
		assertEquals("Save Successfully!", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		// The listen is stored as a dictionary word under its name, and notes holds the path of
		// the MP3's copy.
		String copy = AppMain.dictionary.getWord("Good morning").notes;
		// quote() keeps the data directory's characters literal; the copy's name is a run of
		// digits followed by .mp3.
		assertTrue(copy.matches(java.util.regex.Pattern.quote(SysHelper.dataDir) + "\\d+\\.mp3"));
		assertEquals("ID3 sound", Files.readString(new File(copy).toPath()));

		// Type 0 lists your own listens, which play through StreamStudy from the copied file
		// rather than the picked one.
		ListView list = studyDialog(0).findViewById(R.id.lvItems);
		assertEquals("Good morning", rowText(list, 0, R.id.text1));
		clickRow(list, 0);
		Intent yours = started(main);
		assertEquals(StreamStudy.class.getName(), yours.getComponent().getClassName());
		assertEquals(copy, yours.getStringExtra("Mp3Url"));
	}

	@Test
	public void aPickedDocumentWithoutAFilePathGivesItsAddress() {
		ListenAdd add = addScreen();
		add.findViewById(R.id.btMp3File).performClick();
		// The document's row has a display name but no file path, so the field receives the URI's
		// path, /document/7.
		pickDocument(add);
		assertEquals(DocumentsProvider.document.getPath(), ((EditText) add.findViewById(R.id.etMp3File)).getText().toString());
	}

	@Test
	public void badEntriesAreRejectedAndSaveNothing() throws Exception {
		String mp3 = file("song.mp3", "ID3").getPath();
		ListenAdd add = addScreen();
		// Content made of a single space is refused with the generic message.
		fill(add, "Song", " ", mp3);
		assertEquals("Please enter correct values and try again!", ShadowToast.getTextOfLatestToast());
		// A .wav file with RIFF content is refused as not being MP3.
		fill(add, "Song", "la la", file("song.wav", "RIFF").getPath());
		assertEquals("MP3 file is not correct!", ShadowToast.getTextOfLatestToast());
		// A path that ends in .mp3 but does not exist gets past that check and then fails the
		// save.
		fill(add, "Song", "la la", mp3 + ".missing.mp3");
		assertEquals("Save Error!", ShadowToast.getTextOfLatestToast());
		// None of the three failures stores the name or closes the form.
		assertNull(AppMain.dictionary.getWord("Song"));
		assertFalse(add.isFinishing());

		// A second save under the same name, from a new form, is refused, and the first listen's
		// text stays in translation.
		fill(add, "Song", "la la", mp3);
		fill(addScreen(), "Song", "other", mp3);
		assertEquals("Name is exists! choose another one!", ShadowToast.getTextOfLatestToast());
		assertEquals("la la", AppMain.dictionary.getWord("Song").translation);
	}

	@Test
	public void anInAppLessonPlaysPausesAndCompletes() {
		// In-app lessons play a raw resource addressed by an android.resource URI, so that URI is
		// the source given the three-second clip.
		decodable("android.resource://" + app.getPackageName() + "/" + R.raw.offer_help);
		ListenStudy study = start(ListenStudy.class, new Intent().putExtra("Name", "Offer help co-worker").putExtra("Position", "1"));
		assertTrue(text(study, R.id.tvContent).startsWith("Anna: You look busy, Tom."));
		SeekBar bar = study.findViewById(R.id.sbPlayer);
		// This bar's maximum is the clip length in milliseconds, so its progress is a playback
		// position.
		assertEquals(3000, bar.getMax());

		ImageButton play = study.findViewById(R.id.btPlayPause);
		play.performClick();
		assertTrue(study.player.isPlaying());
		assertEquals(R.drawable.button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		// After 1.5 s on the main looper, the bar must have followed playback to at least 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(bar.getProgress() >= 1000);
		// Setting progress alone does not seek; the touch makes the bar's listener move the player
		// to 2500 ms.
		bar.setProgress(2500);
		touch(bar);
		assertEquals(2500, study.player.getCurrentPosition());
		play.performClick();
		assertFalse(study.player.isPlaying());
		assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());

		play.performClick();
		// Playing on from 2500 ms for 3 s passes the clip's end, so completion resets the bar to
		// 0, clears playing and restores the play icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, bar.getProgress());
		assertFalse(study.playing);
		assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());

		// Back finishes the activity and releases the player, leaving it in END.
		study.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(study.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(study.player).getState());
	}

	@Test
	public void yourListenStreamsAndCompletes() throws Exception {
		String mp3 = file("mine.mp3", "ID3").getPath();
		decodable(mp3);
		StreamStudy study = start(StreamStudy.class, new Intent().putExtra("Name", "Mine").putExtra("Content", "My text").putExtra("Mp3Url", mp3));
		// Preparation finishes on another thread, so the test polls for PREPARED before touching
		// the controls.
		waitFor(() -> shadowOf(study.mediaPlayer).getState() == ShadowMediaPlayer.State.PREPARED);
		assertEquals("My text", text(study, R.id.tvContent));

		ImageButton play = study.findViewById(R.id.btPlayPause);
		play.performClick();
		assertTrue(study.mediaPlayer.isPlaying());
		assertEquals(R.drawable.button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		SeekBar bar = study.findViewById(R.id.sbPlayer);
		// This bar counts percent of the clip: 1.5 s of a 3000 ms clip is 50, and the test accepts
		// 33 or more.
		assertTrue(bar.getProgress() >= 33);
		bar.setProgress(80);
		touch(bar);
		// 80 percent of 3000 ms is 2400 ms.
		assertEquals(2400, study.mediaPlayer.getCurrentPosition());
		// One more second from 2400 ms reaches the 3000 ms end, so playback stops and the play
		// icon returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(study.mediaPlayer.isPlaying());
		assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aTapWhileTheStreamIsPreparedPlaysItOnceReady() throws Exception {
		String mp3 = file("slow.mp3", "ID3").getPath();
		CountDownLatch preparing = new CountDownLatch(1);
		// The provider counts down as preparation starts and then sleeps 300 ms, so the tap below
		// lands while the player is still preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			preparing.countDown();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		StreamStudy study = start(StreamStudy.class, new Intent().putExtra("Name", "Slow").putExtra("Content", "").putExtra("Mp3Url", mp3));
		// Waits up to five seconds for preparation to begin, so the tap cannot come before it.
		assertTrue(preparing.await(5, TimeUnit.SECONDS));
		study.findViewById(R.id.btPlayPause).performClick();
		// The test expects the player to be playing right after the tap, with no further wait.
		assertTrue(study.mediaPlayer.isPlaying());
	}
}
