/*
 * Checks the main screen right after a launch. The header must use the bundled font file, the
 * search field must be an EditText, and each of the six buttons must show a non-empty label. The
 * launch count kept in the App_Launch preferences must read 1.
 */
package com.prinotra.android.YubiDict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class AppMainTest extends AppTestBase {

	@Test
	public void launchShowsMainScreenAndRecordsLaunch() throws Exception {
		AppMain main = launchMain();

		TextView header = main.findViewById(R.id.tvHeader);
		assertEquals("fonts/Vnthfap3.ttf", shadowOf(header.getTypeface()).getFontDescription().getFamilyName());
		assertTrue(main.findViewById(R.id.etSearch) instanceof EditText);
		int[] buttons = { R.id.btVoiceSearch, R.id.btSearch, R.id.btHistory, R.id.btStudy, R.id.btOptions, R.id.btMoreApps };
		for (int id : buttons) {
			assertTrue(((Button) main.findViewById(id)).getText().length() > 0);
		}
		// Robolectric starts every test with empty preferences, so one launch must leave the count
		// at exactly 1.
		assertEquals(1, main.getSharedPreferences("App_Launch", Context.MODE_PRIVATE).getInt("Launch_Total", 0));
	}
}
