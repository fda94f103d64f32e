/*
 * Tests dictionary lookup end to end on a launched AppMain. It covers prefix matches listed under
 * the search field, and the WordResult screen reached from typed, quick-search, platform-search
 * and voice queries. It also covers idioms mode, the search provider's cursors and MIME types,
 * speech output and the history dialog. Each test starts from launchMain, which waits for the word
 * index to load, and then resets static AppMain and WordResult state that an earlier test in the
 * same JVM could leave behind. Background work runs only when idle() is called, so the helpers
 * that act on the UI call it before the test asserts.
 */
package com.prinotra.android.YubiDict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class DictionaryTest extends AppTestBase {
	private AppMain main;

	@Before
	public void launch() throws Exception {
		main = launchMain();
		// dictType 0 is the plain word dictionary, as opposed to the 1 that the idioms option sets
		// in the test below.
		AppMain.dictType = 0;
		AppMain.busy = false;
		AppMain.tts = null;
		WordResult.pendingQuery = null;
	}

	/**
	 * Sets the search text, then runs the queued background and main-looper work so the list under
	 * the field reflects the new text before it is read.
	 */
	private void type(String text) {
		((EditText) main.findViewById(R.id.etSearch)).setText(text);
		idle();
	}

	/**
	 * Builds the app's QUICK_SEARCH intent with one extra; these tests pass SrchText for a query
	 * to match and Word for an exact word to open.
	 */
	private static Intent quickSearch(String extra, String value) {
		Intent intent = new Intent("com.prinotra.android.YubiDict.QUICK_SEARCH");
		intent.putExtra(extra, value);
		return intent;
	}

	@Test
	public void typingListsMatchingWordsAndATapOpensTheWord() {
		type("ca");
		ListView list = main.findViewById(R.id.lvItems);
		// The test index holds exactly two words starting with ca, and they come back in
		// alphabetical order.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("cat", rowText(list, 0, R.id.text1));
		assertEquals("catch", rowText(list, 1, R.id.text1));

		// Tapping a row makes AppMain start WordResult rather than show the word in place; start()
		// then launches the intent AppMain sent.
		clickRow(list, 1);
		WordResult word = start(WordResult.class, started(main));
		assertEquals("catch", text(word, R.id.wordTitle));
		// A definition begins with the headword after an @ sign, followed by its pronunciation.
		assertTrue(text(word, R.id.wordMean).startsWith("@catch /kætʃ/"));
	}

	@Test
	public void anIndexReadInPiecesIsLoadedWhole() throws Exception {
		Resources res = main.getResources();
		// Each stream opened from these resources returns at most 100 bytes per read, so the test
		// checks that the index loader builds its records from many short reads.
		final Resources inPieces = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new FilterInputStream(super.openRawResource(id)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		};
		// Clearing the cache first makes the wait below depend on this new DictionaryDb's load,
		// not on the load that launchMain already finished.
		AppMain.cachedWords = null;
		// The ContextWrapper passes every call on to main except getResources, so only the index
		// reading goes through the chunked streams.
		new DictionaryDb(new ContextWrapper(main) {
			@Override
			public Resources getResources() {
				return inPieces;
			}
		});
		// Loading finishes on another thread, so the test polls the same bucket, index 23, that
		// launchMain waits on.
		waitFor(() -> AppMain.cachedWords != null && AppMain.cachedWords[23].size() > 0);
		type("zo");
		assertEquals("zoo", rowText(main.findViewById(R.id.lvItems), 0, R.id.text1));
		// zoo is the index's last record, so a whole first line "@zoo /zu:/" shows that the end of
		// the stream was read without loss.
		assertEquals("@zoo /zu:/", DictionaryDb.getWordDefinition("zoo").split("\n")[0]);
	}

	@Test
	public void wordsStartingWithJOrWAreInTheCatchAllBucket() {
		// Typing j lists job and typing wi lists window, and water's definition is found, so words
		// under both letters are reachable even though they share one bucket.
		type("j");
		ListView list = main.findViewById(R.id.lvItems);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("job", rowText(list, 0, R.id.text1));
		type("wi");
		assertEquals("window", rowText(list, 0, R.id.text1));
		// The third line of water's definition carries a two-character prefix before the
		// Vietnamese meaning, which substring(2) drops.
		assertEquals("nước", DictionaryDb.getWordDefinition("water").split("\n")[2].substring(2));
	}

	@Test
	public void enterShowsTheResultListWithItsCount() {
		type("ca");
		// Enter on the search field starts WordResult with the typed text as SrchText instead of
		// opening a single word.
		main.findViewById(R.id.etSearch).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Intent intent = started(main);
		assertEquals("ca", intent.getStringExtra("SrchText"));

		WordResult results = start(WordResult.class, intent);
		// The title holds the match count after a leading space.
		assertEquals(" 2 results found", text(results, R.id.tvTitle));
		ListView list = results.findViewById(R.id.lvItems);
		assertEquals("catch", rowText(list, 1, R.id.tvWord));

		// Tapping a result shows that word inside the same WordResult, and btBack returns to the
		// list with its title unchanged.
		clickRow(list, 1);
		assertEquals("catch", text(results, R.id.wordTitle));
		results.findViewById(R.id.btBack).performClick();
		assertEquals(" 2 results found", text(results, R.id.tvTitle));
	}

	@Test
	public void oneMatchOpensTheMatchedWord() {
		// A query with a single match, here hel for hello, skips the list and shows that word's
		// definition directly.
		WordResult word = start(WordResult.class, quickSearch("SrchText", "hel"));
		assertEquals("hello", text(word, R.id.wordTitle));
		assertTrue(text(word, R.id.wordMean).contains("chào anh"));
	}

	@Test
	public void noMatchAndBlankQuery() {
		// Zero matches still give a count title, while a blank query gives the no_results string
		// in place of any count.
		assertEquals(" 0 results found", text(start(WordResult.class, quickSearch("SrchText", "qqq")), R.id.tvTitle));
		assertEquals(main.getString(R.string.no_results), text(start(WordResult.class, quickSearch("SrchText", "  ")), R.id.tvTitle));
	}

	@Test
	public void idiomsAreListedAndTheTappedOneOpens() {
		// btSearch opens the dictionary-type dialog. Checking the idioms option sets dictType to
		// 1, and the list under the field then holds 10 entries.
		main.findViewById(R.id.btSearch).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioGroup) dialog.findViewById(R.id.radio_group)).check(R.id.optIdioms);
		assertEquals(1, AppMain.dictType);
		ListView list = main.findViewById(R.id.lvItems);
		assertEquals(10, list.getAdapter().getCount());

		// With dictType still 1, a query of b matches idioms, and the second row is "break the
		// ice".
		WordResult results = start(WordResult.class, quickSearch("SrchText", "b"));
		ListView rows = results.findViewById(R.id.lvItems);
		assertEquals("break the ice", rowText(rows, 1, R.id.tvWord));
		clickRow(rows, 1);
		// An idiom shows the fixed title "[Idiom]", with the phrase and its Vietnamese meaning in
		// the body.
		assertEquals("[Idiom]", text(results, R.id.wordTitle));
		assertTrue(text(results, R.id.wordMean).contains("break the ice\n\n* Vietnamese:\nphá vỡ sự im lặng"));
	}

	@Test
	public void platformSearchGoesThroughTheProvider() {
		ContentResolver resolver = main.getContentResolver();
		Uri suggest = Uri.parse("content://" + SearchProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/ca");
		// The selection argument " Ca " is padded and in mixed case, yet the test expects the same
		// two matches as ca.
		Cursor suggestions = resolver.query(suggest, null, " ?", new String[] { " Ca " }, null);
		assertEquals(2, suggestions.getCount());
		suggestions.moveToPosition(1);
		// The suggestion's intent data id is appended to the provider's content URI, and viewing
		// that URI opens the word.
		String id = suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(SearchProvider.contentUri, id));
		assertEquals("catch", text(start(WordResult.class, view), R.id.wordTitle));

		// A shortcut lookup by the same id must return a row whose first text is the same word.
		Cursor shortcut = resolver.query(Uri.parse("content://" + SearchProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/" + id), null, null, null, null);
		shortcut.moveToFirst();
		assertEquals("catch", shortcut.getString(shortcut.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));

		// Without selection arguments, the suggestion query gives null rather than an empty
		// cursor.
		assertNull(resolver.query(suggest, null, null, null, null));
		// Suggestion URIs report the platform's suggestion MIME type, while word URIs report an
		// item type under the app's own vendor name.
		assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(suggest));
		assertEquals("vnd.android.cursor.item/vnd.prinotra.android.YubiDict", resolver.getType(Uri.withAppendedPath(SearchProvider.contentUri, id)));

		// ACTION_SEARCH with the query do opens dog directly, as the single match.
		Intent search = new Intent(Intent.ACTION_SEARCH);
		search.putExtra(SearchManager.QUERY, "do");
		assertEquals("dog", text(start(WordResult.class, search), R.id.wordTitle));
	}

	@Test
	public void speakButtonChecksVoiceDataThenSpeaks() {
		WordResult word = start(WordResult.class, quickSearch("Word", "hello"));
		// The first tap does not speak; it starts the platform's voice-data check and waits for
		// its result.
		word.findViewById(R.id.btTalk).performClick();
		ShadowActivity.IntentForResult check = shadowOf(word).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		// A passing check creates the shared engine in AppMain.tts, and after that a second tap
		// speaks the word.
		shadowOf(word).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		assertNotNull(AppMain.tts);

		word.findViewById(R.id.btTalk).performClick();
		assertEquals("hello", shadowOf(AppMain.tts).getLastSpokenText());
	}

	@Test
	public void speakWithoutVoiceDataOffersTheInstall() {
		WordResult word = start(WordResult.class, quickSearch("Word", "hello"));
		word.findViewById(R.id.btTalk).performClick();
		ShadowActivity.IntentForResult check = shadowOf(word).getNextStartedActivityForResult();
		// After a failed check, the next tap shows the tts_alert dialog instead of speaking.
		shadowOf(word).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
		word.findViewById(R.id.btTalk).performClick();
		assertEquals(word.getString(R.string.tts_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void voiceMatchesAreListedAndATappedOneIsSearched() {
		// Registers a fake speech recognizer so the voice button finds an activity to handle its
		// request.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.recognizer";
		recognizer.activityInfo.name = "Recognize";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);

		main.findViewById(R.id.btVoiceSearch).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The recognizer is started for a result, and the test expects request code 302.
		assertEquals(302, request.requestCode);
		Intent result = new Intent();
		result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("hello", "yellow")));
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);

		// The returned candidates fill a dialog list, and tapping one starts a lookup of that
		// exact text as the Word extra.
		ListView matches = ShadowDialog.getLatestDialog().findViewById(R.id.lvItems);
		assertEquals(2, matches.getAdapter().getCount());
		clickRow(matches, 1);
		assertEquals("yellow", started(main).getStringExtra("Word"));
	}

	@Test
	public void voiceSearchWithoutRecognizerOrOfflineSaysSo() {
		// With no recognizer registered, the button shows the voice_alert message in an
		// AlertDialog.
		main.findViewById(R.id.btVoiceSearch).performClick();
		assertEquals(main.getString(R.string.voice_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the button shows alert_voice_wifi instead, in a custom dialog
		// whose text sits in tvMessage.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.findViewById(R.id.btVoiceSearch).performClick();
		assertEquals(main.getString(R.string.alert_voice_wifi), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
	}

	@Test
	public void historyListsLookedUpWordsNewestFirst() {
		start(WordResult.class, quickSearch("Word", "cat"));
		// Advancing the clock five seconds gives dog a later time than cat, so newest-first order
		// is well defined.
		ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
		start(WordResult.class, quickSearch("Word", "dog"));

		main.findViewById(R.id.btHistory).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.lvItems);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("dog", rowText(list, 0, R.id.text1));
		assertEquals("cat", rowText(list, 1, R.id.text1));
		// Each row's second text runs to more than one line.
		assertTrue(rowText(list, 0, R.id.text2).contains("\n"));

		// Spinner position 1 shows neither of the lookups just made, while position 3 shows both
		// again.
		Spinner days = dialog.findViewById(R.id.spType);
		days.setSelection(1);
		idle();
		assertEquals(0, list.getAdapter().getCount());
		days.setSelection(3);
		idle();
		assertEquals(2, list.getAdapter().getCount());

		// Tapping a history row starts a lookup of that word as the exact Word extra.
		clickRow(list, 1);
		assertEquals("cat", started(main).getStringExtra("Word"));
	}
}
