/*
 * Shows dictionary lookups in one of three ways, chosen by the intent action: it opens one word
 * from a content Uri, loads a word by its text, or lists matches from SearchProvider. Picking a
 * list row stores the query in the static pendingQuery, so Back, the back key and onResume can
 * return to that list. Loading a word runs in an AsyncTask behind progress dialog 301, after which
 * showWordView fills the word_info layout. Speech is set up lazily: the speak button starts the
 * voice-data check, and onActivityResult creates or clears AppMain.tts for later presses.
 */
package com.prinotra.android.YubiDict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.android.util.AdsManager;
import com.prinotra.android.util.BitmapHelper;
import com.prinotra.android.util.Logger;
import com.prinotra.android.util.SysHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class WordResult extends Activity implements TextToSpeech.OnInitListener {

	public static String TAG = "WordResult";
	public static int ttsRequestCode = 301;
	/**
	 * Search text of the list a word was opened from; it is static, and it is cleared on destroy,
	 * by the Back button and by the back key.
	 */
	public static String pendingQuery = null;
	/**
	 * Layout resource now on screen, or -1 until one is set; onResume uses it to tell whether the
	 * result list is showing.
	 */
	public int currentLayout = -1;
	private Gallery photoGallery;
	public static boolean ttsInstalling = false;

	/**
	 * For the quick-search action a "Word" extra takes precedence over "SrchText", so a caller
	 * passing both gets the word screen, not the list.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		Logger.debug(TAG, "### onCreate() Action = " + intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			this.showWordFromUri(uri);
		} else if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			this.showSearchResults(query);
		} else if (intent.getAction().equals("com.prinotra.android.YubiDict.QUICK_SEARCH")) {
			Bundle extras = intent.getExtras();
			String textToSearch = (String) extras.get("SrchText");
			String loadWord = (String) extras.get("Word");
			if (loadWord != null) {
				this.loadWord(loadWord);
			} else {
				this.showSearchResults(textToSearch);
			}

		}
	}

	protected void onPause() {
		super.onPause();
		Logger.debug(TAG, "### onPause().....");
	}

	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "### onResume().....");

		// When the activity comes back with the result layout showing and a query pending, the
		// search runs again to rebuild the list and its adapter.
		if (currentLayout == R.layout.word_results) {
			if (pendingQuery != null) {
				this.showSearchResults(pendingQuery);
			}
		}
		// nextInt(10) yields 0 to 9, five of them even, so an interstitial appears on about half
		// of resumes; the banner is requested on every resume.
		Random r = new Random();
		int i = r.nextInt(10);

		if (i % 2 == 0) {
			AdsManager.showInterstitial(this);
		}

		AdsManager.showBanner(this, (ViewGroup) this.findViewById(R.id.adsLayout));
	}

	protected void onDestroy() {
		super.onDestroy();
		pendingQuery = null;
	}

	/**
	 * Back returns to the pending list if there is one, else it finishes; the key is always
	 * consumed and pendingQuery cleared, so a later press with nothing pending finishes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (pendingQuery == null) {
				this.finish();
			} else {
				this.showSearchResults(pendingQuery);
			}
			pendingQuery = null;
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onInit(int status) {
		// Only ERROR shows a message; other non-success statuses pass silently.
		if (status != TextToSpeech.SUCCESS) {

			if (status == TextToSpeech.ERROR) {
				Toast.makeText(WordResult.this, "Text-To-Speech Error!", Toast.LENGTH_LONG).show();
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the data check started by the speak button: on pass a new engine is built with
		// AppMain.instance as both context and init listener, otherwise AppMain.tts is set to null
		// so the next press offers installation.
		if (requestCode == ttsRequestCode) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

				AppMain.tts = new TextToSpeech(AppMain.instance, AppMain.instance);
			} else {
				// speech data is not installed
				Toast.makeText(WordResult.this, "Text-To-Speech Missing!", Toast.LENGTH_LONG).show();

				AppMain.tts = null;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Shown while loadWord works; it is not cancelable, so it stays until onPostExecute or
		// onCancelled removes it.
		case 301: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading...  ");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		}
		case 303: {

			// Returned directly instead of through break, so this case never falls into the
			// default branch.
			return new AlertDialog.Builder(this).setMessage(R.string.tts_alert).setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The flag is set before the install action starts, and is reset with
							// a toast when starting it throws.
							ttsInstalling = true;
							try {
								Intent intent = new Intent();
								intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
								startActivity(intent);

							} catch (Exception e) {
								ttsInstalling = false;
								Toast.makeText(WordResult.this, "You need Application Market for installation", Toast.LENGTH_LONG).show();
							}

						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}

		return dialog;
	}

	public final void showPhoto(String filePath) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.view_photo_dialog, (ViewGroup) findViewById(R.id.layout_photo));
		ImageView imgPhoto = (ImageView) layout.findViewById(R.id.imgPhoto);

		// Decodes the image sampled down to the screen, as the gallery thumbnails are to theirs.
		Bitmap bitmap = BitmapHelper.decodeSampledFile(filePath, SysHelper.screenWidth, SysHelper.screenHeight);
		imgPhoto.setImageBitmap(bitmap);
		dialogBuilder.setView(layout);
		dialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * word and photoPaths are final because the button and gallery listeners created here keep
	 * them.
	 */
	public final void showWordView(final String word, String meaning, final List<String> photoPaths) {
		Logger.debug(TAG, "## setupWordView() word = " + word);
		this.setContentView(R.layout.word_info);
		currentLayout = R.layout.word_info;
		final TextView wordTitle = (TextView) this.findViewById(R.id.wordTitle);
		final TextView wordMean = (TextView) this.findViewById(R.id.wordMean);
		// Text starting with "@", or of under 15 trimmed characters, is shown as a normal word
		// entry; other text is shown as an idiom.
		if (meaning.trim().startsWith("@") || meaning.trim().length() < 15) {
			wordTitle.setText(word);
			wordMean.setText(meaning);
		} else {// It is Idiom
			wordTitle.setText("[Idiom]");
			wordMean.setText("* English idiom:\n" + word + "\n\n" + "* Vietnamese:\n" + meaning);
		}

		Button btTalk = (Button) this.findViewById(R.id.btTalk);
		btTalk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The first press (busy false) starts the voice-data check and sets busy. A
					// later press with no engine resets busy and offers install dialog 303, and
					// with an engine it queues the word after any speech already queued. Any
					// exception sets AppMain.tts to null and shows a toast.
					if (!AppMain.busy) {
						Intent checkIntent = new Intent();
						checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
						startActivityForResult(checkIntent, ttsRequestCode);
						AppMain.busy = true;
						Toast.makeText(WordResult.this, "The Speaker is Initializing...\nPress again to hear!", Toast.LENGTH_LONG).show();
					} else if (AppMain.tts == null) {
						AppMain.busy = false;
						WordResult.this.showDialog(303);
					} else {
						AppMain.tts.speak(word, TextToSpeech.QUEUE_ADD, null);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(WordResult.this, "Unknown issue happened. Please try again!", Toast.LENGTH_LONG).show();
					AppMain.tts = null;
				}
			}
		});

		Button btEdit = (Button) this.findViewById(R.id.btEdit);

		// Editing is offered only for dictType 0; the editor gets the word and mode "EDIT", and
		// this screen closes unless a result list is pending to return to.
		if (AppMain.dictType == 0) {
			btEdit.setVisibility(View.VISIBLE);
			btEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(WordResult.this, WordEdit.class);
					intent.putExtra("Word", word);
					intent.putExtra("Mode", "EDIT");
					startActivity(intent);
					if (pendingQuery == null) {
						WordResult.this.finish();
					}
				}
			});
		} else {
			btEdit.setVisibility(View.GONE);
		}

		Button btBack = (Button) this.findViewById(R.id.btBack);
		btBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Follows the same rule as the back key: return to the pending list or close, then
				// clear the pending query.
				if (pendingQuery == null) {
					WordResult.this.finish();
				} else {
					WordResult.this.showSearchResults(pendingQuery);
				}
				pendingQuery = null;
			}
		});

		// ***** Setup Photo Gallery View******
		ViewGroup viewGroup = (ViewGroup) this.findViewById(R.id.photoLayout);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The gallery is built in code and added to photoLayout each time this view is set up,
		// with id 101 and a context menu registered.
		GalleryAdapter adapter = new GalleryAdapter(this);
		Gallery gallery = new Gallery(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Gallery gallery = (Gallery) parent;
				GalleryAdapter adapter = (GalleryAdapter) gallery.getAdapter();

				// A click opens the photo only once the adapter holds bitmaps, and it treats the
				// item at that position as a file path.
				if (!adapter.hasNoBitmaps()) {
					String photoPath = (String) gallery.getAdapter().getItem(position);
					showPhoto(photoPath);
				}

			}
		});
		this.registerForContextMenu(gallery);
		gallery.setLayoutParams(layoutParams);
		gallery.setId(101);
		viewGroup.addView(gallery);
		photoGallery = gallery;

		// Thumbnails are decoded only when paths were given; each file is sampled to the button
		// size and stored under its path, and the map is then set back on the adapter. An
		// exception is logged, and setBitmaps is then not called.
		if (photoPaths != null && photoPaths.size() > 0) {

			this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						GalleryAdapter adapter = (GalleryAdapter) WordResult.this.photoGallery.getAdapter();
						HashMap<String, Bitmap> bitmaps = adapter.getBitmaps();
						System.gc();

						for (int i = 0; i < photoPaths.size(); i++) {

							String photoPath = photoPaths.get(i);
							Bitmap bitmap = BitmapHelper.decodeSampledFile(photoPath, AppMain.buttonWidth, AppMain.buttonHeight);

							bitmaps.put(photoPath, bitmap);
						}
						adapter.setBitmaps(bitmaps);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Switches to the word layout at once, then loads the meaning off the main thread;
	 * onPostExecute shows the word, or on failure shows a toast and finishes the activity.
	 */
	private void loadWord(final String word) {
		Logger.debug(TAG, "## initWordMatch() word = " + word);
		this.setContentView(R.layout.word_info);
		currentLayout = R.layout.word_info;

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			String meaning = "";
			List<String> photoPaths = new ArrayList<String>(); // Idiom Tags

			@Override
			protected void onPreExecute() {
				WordResult.this.showDialog(301);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return loadWordData();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				WordResult.this.removeDialog(301);
				if (!result) {
					Toast.makeText(WordResult.this, "Load Word Error!", Toast.LENGTH_LONG).show();
					WordResult.this.finish();
				} else {
					showWordView(word, meaning, photoPaths);
				}
			}

			private Boolean loadWordData() {
				Boolean result = true;
				try {
					// A saved idiom supplies its meaning unless its subtitle has fewer than two
					// characters, and its tags become photo paths. Any other word is looked up and
					// recorded through touchIdiom; a missing word still succeeds, because
					// getWordDefinition returns "No word found!".
					LibraryItem item = AppMain.dictionary.getIdiom(word);
					if (item != null) {
						if (item.subtitle.length() < 2) {
							meaning = DictionaryDb.getWordDefinition(word);
						} else {
							meaning = item.subtitle;
						}
						photoPaths = item.tags;
					} else {
						meaning = DictionaryDb.getWordDefinition(word);
						// Save it as recenlty searched item:
						AppMain.dictionary.touchIdiom(word);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					result = false;
				}
				return result;
			}

			@Override
			protected void onCancelled() {
				WordResult.this.removeDialog(301);
				super.onCancelled();
			}
		};
		task.execute();
	}

	/**
	 * Opens the first row by its SUGGEST_COLUMN_TEXT_1 text through loadWord; a null cursor closes
	 * the activity.
	 */
	public final void showWordFromUri(Uri uri) {
		Logger.debug(TAG, "searchWordInfo() uri = " + uri.toString());
		Cursor cursor = managedQuery(uri, null, null, null, null);
		if (cursor == null) {
			this.finish();
		} else {
			cursor.moveToFirst();
			int index = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
			int index2 = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2);
			String word = cursor.getString(index);
			String meaning2 = cursor.getString(index2);
			this.loadWord(word);
		}
	}

	/**
	 * The query is the only selection argument. Exactly one row opens that word directly, while
	 * zero or several rows show the list under a plural count title.
	 */
	private void showSearchResults(final String query) {
		Logger.debug(TAG, "showResults() query = " + query);
		this.setContentView(R.layout.word_results);
		currentLayout = R.layout.word_results;
		Cursor cursor = managedQuery(SearchProvider.contentUri, null, null, new String[] { query }, null);
		if (cursor == null) {
			// There are no results
			TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
			tvTitle.setText(R.string.no_results);
		} else {
			int count = cursor.getCount();

			if (count == 1) {
				// Go to View Word Info
				cursor.moveToFirst();
				this.loadWord(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			} else {
				TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
				ListView listView = (ListView) this.findViewById(R.id.lvItems);

				Button btBack = (Button) this.findViewById(R.id.btBack);
				btBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WordResult.this.finish();
					}
				});

				// Display the number of results
				tvTitle.setText(" " + getResources().getQuantityString(R.plurals.search_results, count, count));
				// Specify the columns we want to display in the result
				String[] from = new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2 };
				// Specify the corresponding layout elements where we want the columns to go
				int[] to = new int[] { R.id.tvWord, R.id.tvBrief };
				// Create a simple cursor adapter for the definitions and apply them to the ListView
				SimpleCursorAdapter words = new SimpleCursorAdapter(this, R.layout.search_item, cursor, from, to);
				listView.setAdapter(words);
				// Define the on-click listener for the list items
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Logger.debug(TAG, " onItemClick position = " + position + ". id = " + id);
						// Stored before the word opens, so Back and onResume can rebuild this
						// list.
						WordResult.pendingQuery = query;
						// Idiom rows all carry id 0, so an idiom is opened by its text.
						if (AppMain.dictType != 0) {
							loadWord(((TextView) view.findViewById(R.id.tvWord)).getText().toString());
							return;
						}
						// Build the Uri of the selected word
						Uri worduri = Uri.withAppendedPath(SearchProvider.contentUri, String.valueOf(id));
						// For dictionary rows the list row id is appended to the provider Uri, and
						// the word is read back from that query.
						showWordFromUri(worduri);
					}
				});
			}
		}
	}

}
