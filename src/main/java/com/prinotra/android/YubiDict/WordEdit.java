/*
 * Drives the screen for adding or editing one dictionary word with a definition and a gallery of
 * photos. onCreate builds the gallery and, in EDIT mode, locks the word field and starts
 * WordLoadTask. Photos come from the system picker through onActivityResult, or from the in-app
 * file browser when no picker can be started, and both routes end in PhotoAddTask. The context
 * menu views, adds or removes photos, with removal going through a confirmation dialog and
 * PhotoRemoveTask. Save hands the gallery's paths to WordSaveTask, and the tasks reach back into
 * this activity's package-private fields and share progress dialog 202.
 */
package com.prinotra.android.YubiDict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.prinotra.android.util.AdsManager;
import com.prinotra.android.util.BitmapHelper;
import com.prinotra.android.util.Logger;
import com.prinotra.android.util.SysHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class WordEdit extends Activity implements View.OnClickListener {
	public static String logTag = "WordEdit";
	/**
	 * Built once at class load from the external storage root with a trailing slash, and used as
	 * the file browser's start folder and title.
	 */
	public static String sdCardRoot = Environment.getExternalStorageDirectory() + "/";
	/**
	 * Points at the latest editor from the end of onCreate until onDestroy sets it back to null.
	 */
	public static WordEdit instance = null;
	/**
	 * Static, so it keeps the value from the most recent intent; "EDIT" makes onCreate load an
	 * existing word.
	 */
	public static String mode = "";
	EditText wordInput, definitionInput;
	Gallery photoGallery = null;
	private Button saveButton, chooseButton, backButton;
	/**
	 * Gallery position chosen for removal, stored when Remove opens the confirmation dialog and
	 * read when Yes starts PhotoRemoveTask.
	 */
	private int selectedPosition = -1;

	public final int requestPickFile = 101;
	public final int menuView = 150, menuPicker = 151, menuRemove = 152;
	public final int dialogRemove = 200;

	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.word_edit);
		Intent intent = this.getIntent();
		String action = intent.getAction();
		Logger.debug(logTag, "### onCreate() Action = " + action);
		Bundle bundle = getIntent().getExtras();
		mode = (String) bundle.get("Mode");
		String word = (String) bundle.get("Word");

		backButton = (Button) findViewById(R.id.btBack);
		backButton.setOnClickListener(this);

		chooseButton = (Button) findViewById(R.id.btChoose);
		chooseButton.setOnClickListener(this);

		saveButton = (Button) findViewById(R.id.btSave);
		saveButton.setOnClickListener(this);

		final ViewGroup photoLayout = (ViewGroup) findViewById(R.id.photoLayout);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The gallery is built in code and added to photoLayout, and its GalleryAdapter is the one
		// the photo tasks read and update through photoGallery.
		GalleryAdapter photoAdapter = new GalleryAdapter(this);
		Gallery g = new Gallery(this);
		g.setAdapter(photoAdapter);
		g.setOnItemClickListener(new PhotoClickListener(this));
		// Registering for a context menu is what makes a long press on a thumbnail open the View,
		// Picker and Remove menu.
		registerForContextMenu(g);
		g.setLayoutParams(lp);
		photoLayout.addView(g);
		photoGallery = g;

		wordInput = (EditText) findViewById(R.id.etWord);
		definitionInput = (EditText) findViewById(R.id.etWordDef);

		// While a finger is on the definition field, the parent is told not to intercept touches
		// so the field can scroll its own text. The hold is released on ACTION_UP, and returning
		// false lets the EditText handle the event as usual.
		definitionInput.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.etWordDef) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});

		wordInput.setText(word);

		if (mode != null && mode.equals("EDIT")) {
			// In EDIT mode the word field cannot take focus, so it keeps the word passed in the
			// intent.
			wordInput.setFocusable(false);

			Logger.debug(logTag, "## doGetWordDef().... ");
			new WordLoadTask(this, word).execute();
		}

		instance = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug(logTag, "### onPause().....");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(logTag, "### onResume().....");
		AdsManager.showBanner(this, (ViewGroup) findViewById(R.id.adsLayout));
		Random rd = new Random();
		// nextInt(10) gives 0 to 9 and five of those are even, so the interstitial shows on about
		// half of resumes.
		if (rd.nextInt(10) % 2 == 0)
			AdsManager.showInterstitial(this);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	/**
	 * Decoding and insertion into the gallery happen in PhotoAddTask, keyed by this path.
	 */
	public final void addGalleryPhoto(String newPath) {
		Logger.debug(logTag, "### doActionSelectedFile() filePath = " + newPath);
		
		Logger.debug(logTag, "## addGalleryPhoto: " + newPath);

		new PhotoAddTask(this, newPath).execute(newPath);
	}

	public final void showPhotoDialog(String filePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.view_photo_dialog,
				(ViewGroup) findViewById(R.id.layout_photo));

		ImageView imageView = (ImageView) layout.findViewById(R.id.imgPhoto);
		// The file is decoded sampled down to the screen for the preview, as the gallery
		// thumbnails are to theirs.
		Bitmap bitmap = BitmapHelper.decodeSampledFile(filePath, SysHelper.screenWidth, SysHelper.screenHeight);
		imageView.setImageBitmap(bitmap);
		builder.setView(layout);

		builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create();
		builder.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Manage photo");
		menu.add(0, menuView, 0, "View");
		menu.add(0, menuPicker, 0, "Picker");
		menu.add(0, menuRemove, 0, "Remove");
	}

	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case menuView: {
			// The long-pressed view is a thumbnail ImageView whose parent is the gallery, so its
			// adapter gives the photo path at menuInfo.position.
			Gallery g = (Gallery) ((ImageView) menuInfo.targetView).getParent();
			GalleryAdapter imageAdapter = (GalleryAdapter) g.getAdapter();
			if (!imageAdapter.hasNoBitmaps()) {
				String photoPath = (String) imageAdapter.getItem(menuInfo.position);
				showPhotoDialog(photoPath);
			}

			return true;
		}
		case menuPicker: {
			openFilePicker();

			return true;
		}
		case menuRemove: {
			Gallery g = (Gallery) ((ImageView) menuInfo.targetView).getParent();
			GalleryAdapter imageAdapter = (GalleryAdapter) g.getAdapter();
			if (!imageAdapter.hasNoBitmaps()) {
				selectedPosition = menuInfo.position;
				// Only the position is stored here; the photo is removed once Yes is pressed in
				// dialogRemove.
				showDialog(dialogRemove);
			}

			return true;
		}
		}
		return false;
	}

	public void onClick(View target) {
		switch (target.getId()) {
		case R.id.btChoose: {
			openFilePicker();

			break;
		}

		case R.id.btBack: {
			finish();
			break;
		}

		case R.id.btSave: {
			Logger.debug(logTag, "## doSaveBackground().... ");		
			// The keys of the gallery map are the photo paths to save, in HashMap iteration order
			// rather than gallery order.
			GalleryAdapter photoAdapter = (GalleryAdapter) photoGallery.getAdapter();
			HashMap<String, Bitmap> bitmaps = photoAdapter.getBitmaps();
			ArrayList<String> paths = new ArrayList<String>(bitmaps.keySet());
			new WordSaveTask(this, paths).execute();

			break;
		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String filePath = "";

		switch (requestCode) {
		case requestPickFile: {
			if (resultCode == RESULT_OK) {
				Uri u = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// The chosen content URI is resolved to a file path through the MediaStore DATA
				// column; when no cursor, no DATA column, no row or no path comes back, the URI's
				// path is used as is.
				Cursor cursor = managedQuery(u, proj, null, null, null);
				int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column_index >= 0 && cursor.moveToFirst() && !cursor.isNull(column_index)) {
					filePath = cursor.getString(column_index);
				} else {
					filePath = u.getPath();					
				}

				addGalleryPhoto(filePath);
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void openFilePicker() {
		try {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Opens a chooser over apps that answer ACTION_GET_CONTENT for images, and the result
			// comes back to onActivityResult with requestPickFile.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestPickFile);
		} catch (Exception ex) {
			Toast.makeText(this, "Open File Explorer Error!", Toast.LENGTH_LONG).show();
			// No picker app: the in-app file browser takes over.
			showDialog(201);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework builds each id once and reuses it until removeDialog discards it; the
		// tasks remove 202 after each use, so the next showDialog builds a fresh one.
		Dialog dialog = null;
		switch (id) {
		case dialogRemove:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to remove this photo?").setPositiveButton(
					"Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						    Logger.debug(logTag, "## removePhotoGallery() ... ");
						    
						    // selectedPosition is read when Yes is clicked, so the position from
						    // the latest Remove choice is used even though this dialog is reused.
						    new PhotoRemoveTask(WordEdit.this, selectedPosition).execute();
						}
					});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			dialog = builder.create();
			break;

		// file chooser dialog
		case 201: {
			// Only the empty layout is set up here; onPrepareDialog fills in the listing and the
			// click handling each time the dialog is shown.
			View lvLayout = LayoutInflater.from(this).inflate(R.layout.choose_file_dialog, null);
			AlertDialog.Builder fileBuilder = new AlertDialog.Builder(this);
			fileBuilder.setTitle(sdCardRoot);
			fileBuilder.setView(lvLayout);
			dialog = fileBuilder.create();
			break;
		}
		// progress dialog
		case 202:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage("Loading...  ");
            progress.setIndeterminate(true);
		    progress.setCancelable(false);
		    break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Rebuilds two parallel lists for one folder, where filePaths.get(i) is the full path for the
	 * row items.get(i) and folders get a trailing slash. Unless the path is exactly one of the two
	 * sdcard spellings, a ".." row comes first whose stored path is the folder itself, so choosing
	 * it lists that folder's parent.
	 */
	private static void refreshDir(String path, ListView lvfiles, ArrayList<String> filePaths,
			ArrayList<String> items, Context context) {
		Logger.debug(logTag, "## refreshDir dir = " + path);

		items.clear();
		filePaths.clear();

		try {
			File f = new File(path);
			// If listFiles returns null the loop throws, and the catch only logs, so no new
			// adapter is set.
			File[] files = f.listFiles();

			if (!(path.equals("/mnt/sdcard")) && !(path.equals("/sdcard"))) {
				filePaths.add(path);
				items.add("..");
			}

			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				filePaths.add(file.getPath());
				if (file.isDirectory()) {
					items.add(file.getName() + "/");
				} else {
					items.add(file.getName());
				}
			}

			ArrayAdapter<String> fileAdapter = new ArrayAdapter<String>(context, R.layout.row_file,
					items);
			lvfiles.setAdapter(fileAdapter);
		} catch (Exception e) {
			Logger.debug(logTag, "Warning! msg = " + e.getMessage());
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		switch (id) {
		// file chooser dialog
		case 201:
			// currentPath holds the folder being shown. refreshDir refills the two lists in place,
			// which is why the click listener can still index them after each refresh.
			final StringBuffer currentPath = new StringBuffer();
			currentPath.append(sdCardRoot);
			final ArrayList<String> items = new ArrayList<String>();
			final ArrayList<String> paths = new ArrayList<String>();
			final AlertDialog alertDialog = (AlertDialog) dialog;

			alertDialog.setTitle(sdCardRoot);

			Logger.debug(logTag, "## onPrepareDialog - Choose file...");

			ListView lvfiles = (ListView) alertDialog.findViewById(R.id.lvfiles);

			refreshDir(sdCardRoot, lvfiles, paths, items, this);

			lvfiles.setTextFilterEnabled(true);

			final ListView listView = lvfiles;
			final WordEdit wordEdit = this;

			lvfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final File file = new File(paths.get(position));
					if (items.get(position).equals("..")) {
						// For the ".." row the stored path is the current folder, so its parent is
						// listed and becomes the title. currentPath is replaced by the parent of
						// the old currentPath unless the listed folder equals sdCardRoot.
						final File filePath = new File(currentPath.toString());
						refreshDir(file.getParent(), listView, paths, items, wordEdit);
						if (!file.getParent().equals(sdCardRoot)) {
							currentPath.insert(0, filePath.getParent());
							currentPath.setLength(filePath.getParent().length());
						}
						alertDialog.setTitle(filePath.getParent());
					} else if (file.isDirectory()) {
						if (file.canRead()) {
							alertDialog.setTitle(file.getPath());
							// An insert at 0 followed by setLength replaces the buffer with the
							// new path. For example, "/sdcard/DCIM" becomes "/sdcard/DCIM/Camera"
							// by putting the longer path in front and cutting back to its length.
							currentPath.insert(0, paths.get(position));
							currentPath.setLength(paths.get(position).length());
							refreshDir(paths.get(position), listView, paths, items, wordEdit);
						} else {
							Toast.makeText(wordEdit, "You can not get into this folder!",
									Toast.LENGTH_LONG).show();
						}
					} else {
						// A plain file asks for confirmation, and Yes closes both dialogs and
						// sends the path to addGalleryPhoto.
						AlertDialog.Builder builder = new AlertDialog.Builder(wordEdit);
						builder.setMessage(
								"Are you sure you want this file [" + file.getName() + "] ?")
								.setCancelable(false).setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();

												alertDialog.dismiss();

												addGalleryPhoto(file.getPath());
											}
										});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			});

			break;
		}
	}
}
