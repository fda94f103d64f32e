/*
 * Robolectric tests of WordEdit, where a word's definition is edited and photos are attached, and
 * of how WordResult shows what was saved. Before each test the main activity is launched, dictType
 * and WordResult.pendingQuery are reset, and a Pictures folder is created on external storage.
 * photo writes small PNG files there to pick. pick answers the chooser's started-for-result intent
 * with a file URI. menu calls onMenuItemSelected with a menu item whose info carries a gallery
 * position, as a long-press context menu would. Saved photos are checked as copies under
 * SysHelper.dataDir listed in the idiom's tags.
 */
package com.prinotra.android.YubiDict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.prinotra.android.util.SysHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WordEditTest extends AppTestBase {
	private File pictures;

	@Before
	public void launch() throws Exception {
		launchMain();
		// Static fields survive between tests, so they are put back here: dictType 0 and no
		// pending query.
		AppMain.dictType = 0;
		WordResult.pendingQuery = null;
		// A new process reads the storage root afresh.
		WordEdit.sdCardRoot = Environment.getExternalStorageDirectory() + "/";
		pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
		pictures.mkdirs();
	}

	/**
	 * Writes a 40x30 ARGB PNG, overwriting any file of that name. Quality 100 has no effect
	 * because PNG is lossless.
	 */
	private File photo(String name) throws Exception {
		File file = new File(pictures, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Opens WordEdit in EDIT mode for word through the Word and Mode extras, without going through
	 * WordResult.
	 */
	private static WordEdit edit(String word) {
		Intent intent = new Intent();
		intent.putExtra("Word", word);
		intent.putExtra("Mode", "EDIT");
		return start(WordEdit.class, intent);
	}

	private static GalleryAdapter gallery(WordEdit edit) {
		return (GalleryAdapter) edit.photoGallery.getAdapter();
	}

	/**
	 * Clicks btChoose and checks that it started an ACTION_CHOOSER for a result. It then returns
	 * RESULT_OK with the file's file: URI as the data, as a picker app would.
	 */
	private static void pick(WordEdit edit, File file) {
		edit.findViewById(R.id.btChoose).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	private static void menu(WordEdit edit, int itemId, int position) {
		// Built by hand in place of a real long press: the gallery's first child is the view, and
		// the given position serves as both position and id, so the handler sees that position
		// whichever child was pressed.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(edit.photoGallery.getChildAt(0), position, position);
		edit.onMenuItemSelected(0, new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
	}

	@Test
	public void editAddPhotoSaveAndReopen() throws Exception {
		// The QUICK_SEARCH action with a Word extra opens the result page for hello. Its edit
		// button starts WordEdit, and that started intent is reused to launch it.
		WordResult word = start(WordResult.class, new Intent("com.prinotra.android.YubiDict.QUICK_SEARCH").putExtra("Word", "hello"));
		word.findViewById(R.id.btEdit).performClick();
		WordEdit edit = start(WordEdit.class, started(word));
		EditText definition = edit.findViewById(R.id.etWordDef);
		// The field starts from the dictionary's definition, which begins with the headword and
		// its pronunciation.
		assertTrue(definition.getText().toString().startsWith("@hello /hə'lou/"));
		assertTrue(gallery(edit).hasNoBitmaps());

		File picked = photo("hello.png");
		pick(edit, picked);
		// Right after picking, the gallery holds the original path; the copy into dataDir is made
		// only on save.
		assertEquals(picked.getPath(), gallery(edit).getItem(0));

		definition.setText(definition.getText() + "- xin chào (lời chào)\n");
		edit.findViewById(R.id.btSave).performClick();
		idle();
		assertEquals("Save Successfully!", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// tags holds the saved photo paths: exactly one, under dataDir, rather than the picked
		// file's path.
		List<String> saved = AppMain.dictionary.getIdiom("hello").tags;
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).startsWith(SysHelper.dataDir));
		assertTrue(new File(saved.get(0)).exists());

		WordResult shown = start(WordResult.class, new Intent("com.prinotra.android.YubiDict.QUICK_SEARCH").putExtra("Word", "hello"));
		assertTrue(text(shown, R.id.wordMean).endsWith("- xin chào (lời chào)"));
		// WordResult's gallery is looked up by the plain id 101, not by an R.id constant.
		assertEquals(saved.get(0), ((Gallery) shown.findViewById(101)).getAdapter().getItem(0));

		// Reloading the store from disk shows that the edited definition and the photo tag were
		// written out, not only held in memory.
		AppMain.dictionary = WordStore.loadData();
		WordEdit again = edit("hello");
		assertTrue(text(again, R.id.etWordDef).endsWith("- xin chào (lời chào)"));
		assertEquals(saved.get(0), gallery(again).getItem(0));
	}

	@Test
	public void viewAndRemoveAskFirstAndDeleteOnlyTheCopyInDataDir() throws Exception {
		WordEdit edit = edit("cat");
		pick(edit, photo("cat.png"));
		edit.findViewById(R.id.btSave).performClick();
		idle();
		String copy = AppMain.dictionary.getIdiom("cat").tags.get(0);

		// The first save made a copy in dataDir. This second edit adds a file from outside
		// dataDir, so the gallery now holds one path of each kind.
		WordEdit again = edit("cat");
		File outside = photo("cat2.png");
		pick(again, outside);
		// Viewing the copy decodes it from its dataDir path, as the shadow bitmap's created-from
		// path shows.
		menu(again, again.menuView, indexOf(again, copy));
		ImageView shown = ShadowDialog.getLatestDialog().findViewById(R.id.imgPhoto);
		assertEquals(copy, shadowOf(((BitmapDrawable) shown.getDrawable()).getBitmap()).getCreatedFromPath());

		// Removing the outside photo, even after confirming, keeps its file on storage. Removing
		// the dataDir copy deletes the file, and after both removals the gallery is empty.
		menu(again, again.menuRemove, indexOf(again, outside.getPath()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(outside.exists());
		menu(again, again.menuRemove, indexOf(again, copy));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(copy).exists());
		assertTrue(gallery(again).hasNoBitmaps());
	}

	@Test
	public void aLargePhotoIsViewedSampledDownToTheScreen() throws Exception {
		// A 3000x2000 photo must be shown at a width of at most twice screenWidth, so it cannot be
		// decoded at full size. For example, if screenWidth were 480, the width must come down to
		// 960 or less, and a sample size of 4 gives 750.
		File big = new File(pictures, "big.png");
		try (FileOutputStream out = new FileOutputStream(big)) {
			Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		WordEdit edit = edit("sky");
		pick(edit, big);
		menu(edit, edit.menuView, 0);
		ImageView shown = ShadowDialog.getLatestDialog().findViewById(R.id.imgPhoto);
		assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() <= 2 * SysHelper.screenWidth);
	}

	@Test
	public void aShortSavedDefinitionIsShownUnderItsWord() {
		// A short definition without a headword line is shown with the word as its title and the
		// whole text as its meaning.
		WordEdit edit = edit("cat");
		((EditText) edit.findViewById(R.id.etWordDef)).setText("con mèo");
		edit.findViewById(R.id.btSave).performClick();
		idle();
		WordResult shown = start(WordResult.class, new Intent("com.prinotra.android.YubiDict.QUICK_SEARCH").putExtra("Word", "cat"));
		assertEquals("cat", text(shown, R.id.wordTitle));
		assertEquals("con mèo", text(shown, R.id.wordMean));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPickedDocumentWithoutAFilePathAddsNoPhoto() {
		// A pick that yields no file path must add no photo and must not close the editor.
		WordEdit edit = edit("pen");
		edit.findViewById(R.id.btChoose).performClick();
		pickDocument(edit);
		assertTrue(gallery(edit).hasNoBitmaps());
		assertFalse(edit.isFinishing());
	}

	/**
	 * Position of path in the gallery adapter. It throws AssertionError so that a missing photo
	 * fails the test with its path.
	 */
	private static int indexOf(WordEdit edit, String path) {
		for (int i = 0; i < gallery(edit).getCount(); i++) {
			if (gallery(edit).getItem(i).equals(path)) {
				return i;
			}
		}
		throw new AssertionError(path + " not in the gallery");
	}

	@Test
	public void withoutAPickerTheFileBrowserReachesAFile() throws Exception {
		File picked = photo("dog.png");
		// checkActivities(true) makes startActivity throw when no activity resolves the intent, so
		// btChoose finds no picker and the built-in file browser dialog opens instead.
		shadowOf(app).checkActivities(true);
		WordEdit edit = edit("dog");
		edit.findViewById(R.id.btChoose).performClick();
		idle();
		ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.lvfiles);
		// Row 0 is ".." both at the start and inside Pictures/. Folders are listed with a trailing
		// slash, files by their bare name.
		assertEquals("..", files.getAdapter().getItem(0));

		int folder = indexOf(files, "Pictures/");
		clickRow(files, folder);
		assertEquals("..", files.getAdapter().getItem(0));
		// Going up with ".." and back into Pictures/ checks moving both ways before dog.png is
		// clicked, which asks for confirmation.
		clickRow(files, 0);
		clickRow(files, indexOf(files, "Pictures/"));
		clickRow(files, indexOf(files, "dog.png"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(picked.getPath(), gallery(edit).getItem(0));
	}

	private static int indexOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void aPhotoWhoseCopyFailsIsLeftOutOfTheSave() throws Exception {
		// The picked file is deleted before saving, so copying it fails. The save still reports
		// success, but the idiom's tags list stays empty.
		File picked = photo("sun.png");
		WordEdit edit = edit("sun");
		pick(edit, picked);
		assertTrue(picked.delete());
		edit.findViewById(R.id.btSave).performClick();
		idle();
		assertEquals("Save Successfully!", ShadowToast.getTextOfLatestToast());
		assertTrue(AppMain.dictionary.getIdiom("sun").tags.isEmpty());
	}
}
