/*
 * Screen for adding a dictionary entry made of a name, a text and an MP3 file. Two buttons fill
 * the text from a chosen file or set the MP3 path, both through one system chooser or, if it
 * cannot start, an in-app directory browser in dialog 201; pickTarget records which field the
 * chosen path goes to. Save validates the fields, then an AsyncTask copies the MP3 into
 * SysHelper.dataDir under a timestamp name and stores the word in AppMain.dictionary while
 * progress dialog 202 is shown. Each resume shows a banner and sometimes an interstitial ad.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.prinotra.android.util.AdsManager;
import com.prinotra.android.util.Logger;
import com.prinotra.android.util.SysHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class ListenAdd extends Activity implements View.OnClickListener {
	public static String TAG = "ListenAdd";	
	/**
	 * External storage root with a trailing slash; the in-app browser starts here on every showing
	 * and uses it as its first title.
	 */
	public static String storageRoot = Environment.getExternalStorageDirectory() + "/";
	/**
	 * Static reference set at the end of onCreate to the most recently created screen.
	 */
	public static ListenAdd instance = null;
	/**
	 * Filled in onCreate from the "Mode" extra of the launching intent.
	 */
	public static String mode = "";
	
	/**
	 * Package-visible input fields: save reads all three, and setPickedPath fills contentField or
	 * mp3PathField.
	 */
	EditText nameField;
	EditText contentField;
	EditText mp3PathField;
	private Button backButton;
	private Button txtFileButton;
	private Button mp3FileButton;
	private Button saveButton;
	
	/**
	 * Decides where a picked path lands: 0 loads the file's text into contentField, and any other
	 * value, 1 from the MP3 button, puts the path into mp3PathField. It must be set before
	 * openFilePicker is called, because the result arrives later and reads it then.
	 */
	public static int pickTarget = 0;
	
	/**
	 * Request code that matches the chooser result in onActivityResult; being a final int with a
	 * constant value, it can serve as a switch case label.
	 */
	public final int pickRequestCode = 101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.listen_add);
				
        Intent intent = getIntent();
        Logger.debug(TAG, "### onCreate() Action = " + intent.getAction());
        
        // getExtras() returns null when the intent has no extras, so this line throws if the
        // screen is started without them.
        mode = (String)getIntent().getExtras().get("Mode");
        
        backButton = (Button)this.findViewById(R.id.btBack);
        backButton.setOnClickListener(this);
        
        txtFileButton = (Button)this.findViewById(R.id.btTxtFile);
        txtFileButton.setOnClickListener(this);
        
        mp3FileButton = (Button)this.findViewById(R.id.btMp3File);
        mp3FileButton.setOnClickListener(this);
        
        saveButton = (Button)this.findViewById(R.id.btSave);
        saveButton.setOnClickListener(this);
        
        nameField = (EditText)this.findViewById(R.id.etName);
        contentField = (EditText)this.findViewById(R.id.etContent);
        mp3PathField = (EditText)this.findViewById(R.id.etMp3File);
                
        // Lets the multi-line content field scroll inside its parent: on each touch the parent is
        // told not to intercept, and on ACTION_UP interception is allowed again. Returning false
        // keeps the normal EditText handling.
        contentField.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
        		if (view.getId() == R.id.etContent) {
                	view.getParent().requestDisallowInterceptTouchEvent(true);
                    // Masking removes the pointer index bits, so multi-touch variants compare as
                    // their base action.
                    switch (event.getAction()&MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                    	view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }
        		}
        		return false;
        	} 
        });
                
        instance = this;          
	}
	
	@Override
	protected void onPause() {
		super.onPause();				
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "### onResume().....");
		
		// show banner
        AdsManager.showBanner(this, (ViewGroup)findViewById(R.id.adsLayout));
        
        // show Full Banner
        Random r = new Random();
        // nextInt(10) gives 0 to 9 and the five even values pass, so an interstitial appears on
        // about half of the resumes.
        if (r.nextInt(10) % 2 == 0) {
        	AdsManager.showInterstitial(this);
        }
		
	}  

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Receives a chosen path from either picker; with pickTarget 0 the file's text from
	 * SysHelper.readFileText replaces contentField, otherwise the path itself goes into
	 * mp3PathField.
	 */
	public final void setPickedPath(String path) {
		Logger.debug(TAG, "### doActionSelectedFile() filePath = " + path);
		
		if (pickTarget == 0) {
			contentField.setText(SysHelper.readFileText(path));
		} else {
			mp3PathField.setText(path);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btBack:
			finish();
			break;
		case R.id.btSave:
			
			// Validation runs on the UI thread, and any failure shows a toast and returns before
			// the background save starts.
			boolean isContinue = true;
			Logger.debug(TAG, "## doSaveBackground().... ");
			String name = nameField.getText().toString().trim();
			String txt = contentField.getText().toString().trim();
			String mp3Path = mp3PathField.getText().toString().trim();
			
			// Checks run in order and only the first failure is shown: an empty field after trim,
			// then a name already in the dictionary, then a path not ending in .mp3, compared in
			// lower case so song.MP3 passes.
			if (name.length() <=0 || txt.length() <= 0 || mp3Path.length() <= 0) {
				Toast.makeText(this, "Please enter correct values and try again!", Toast.LENGTH_LONG).show();
				isContinue = false;
			} else if (AppMain.dictionary.getWord(name) != null) {
				Toast.makeText(this, "Name is exists! choose another one!", Toast.LENGTH_LONG).show();
				isContinue = false;
			} else if (! mp3Path.toLowerCase().endsWith(".mp3")) {
				Toast.makeText(this, "MP3 file is not correct!", Toast.LENGTH_LONG).show();
				isContinue = false;
			}
			
			if (!isContinue) {
				return;
			}
			
			// Saves off the UI thread; dialog 202 is shown before the work and removed after it,
			// and the screen finishes only on success.
			new AsyncTask<Void, Void, Boolean>() {
	        	
	        	@Override
				protected void onPreExecute() {
	        		showDialog(202);
				}
				
	        	@Override
				protected void onCancelled() {
					removeDialog(202);
					super.onCancelled();
				}
				
	        	@Override
				protected Boolean doInBackground(Void... params) {
					return saveEntry();
				}
	        	
	        	@Override
				protected void onPostExecute(Boolean result) {
					// result comes from saveEntry, which returns a boxed true or false, so
					// unboxing here never meets null.
					boolean success = result;
					removeDialog(202);
					
					if (!success) {
						Toast.makeText(ListenAdd.this, "Save Error!", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ListenAdd.this, "Save Successfully!", Toast.LENGTH_LONG).show();
						finish();
					}
				}	           
	        	
	        	// Reads the fields again, copies the MP3 and then stores the word. Because the
	        	// copy comes first, a failed copy returns false without touching the dictionary.
	        	private Boolean saveEntry() {		    	
			        
			        boolean isSuccess = false;
			            	    
				    // If the copy or putWord throws, AppMain.dictionary is replaced with the
				    // result of WordStore.loadData() and false is returned.
				    try {
				    	String name = nameField.getText().toString().trim();
						String txt = contentField.getText().toString().trim();
						String srcMp3 = mp3PathField.getText().toString().trim();
						
						// The current time in milliseconds names the copy: an id of 12345 gives
						// SysHelper.dataDir followed by "12345.mp3".
						long id = System.currentTimeMillis();
						
						String targetPath = String.format("%s%d.mp3", SysHelper.dataDir, id);
						
						if (!SysHelper.copyFile(srcMp3, targetPath)) {
							return false;
						}
						
						// save
						AppMain.dictionary.putWord(name, txt, targetPath);
						
						isSuccess = true;
				    } catch (Exception ex) {
				    	// error
				    	// reload
				    	AppMain.dictionary = WordStore.loadData();
				    	isSuccess = false;
				    	ex.printStackTrace();
				    }
				    
				    return isSuccess;
			    } 
				
	        }.execute();
			
			break;
		case R.id.btTxtFile:
			// The text button targets contentField, and the MP3 button below targets mp3PathField.
			pickTarget = 0;
			openFilePicker();
			break;
		case R.id.btMp3File:
			pickTarget = 1;
			openFilePicker();
			break;
	     
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and just finishes the screen, as the Back button does; other keys
		// get the default handling.
		boolean result = false;
		
		// check if pressed Back Key
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {    
	    switch (requestCode) {	    
	        // Only pickRequestCode with RESULT_OK is handled here; every result, handled or not,
	        // still reaches the superclass call at the end.
	        case pickRequestCode:
	            if (resultCode == Activity.RESULT_OK) {
	                Uri uri = data.getData();
	                String[] projection = { MediaStore.MediaColumns.DATA };
	                // Resolves the content URI to a file system path through the DATA column. If
	                // the query returns no cursor, no DATA column, no row or no path, the URI path
	                // is used as is.
	                Cursor cursor = managedQuery(uri, projection, null, null, null);           
	                String filePath = null;
	                // An index of -1, for no cursor or no DATA column, stops the condition below
	                // before cursor is used, so a null cursor is never dereferenced.
	                int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
	                if (column_index >= 0 && cursor.moveToFirst() && !cursor.isNull(column_index)) {
	                    filePath = cursor.getString(column_index);  
	                } else {
	                	filePath = uri.getPath();
	                }
	                
	                setPickedPath(filePath);
	            }
	    		break;	   	 
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks for any MIME type through a chooser; the pick comes back to onActivityResult under
	 * pickRequestCode.
	 */
	private void openFilePicker() {
		try	{
			Intent intent = new Intent();
			intent.setType("*/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
						
			startActivityForResult(Intent.createChooser(intent, "Select File"), pickRequestCode);
		} catch (Exception ex) {
			Toast.makeText(this, "Open File Explorer Error!", Toast.LENGTH_LONG).show();
			// No picker app: the in-app file browser takes over.
			showDialog(201);
		}
	}
	
	/**
	 * Builds each managed dialog once per id: 201 puts the choose_file_dialog layout in an
	 * AlertDialog titled with storageRoot, and 202 is an indeterminate progress dialog. The state
	 * of the browser for each showing is set in onPrepareDialog.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;            	  	
    	switch(id) {
    	case 201:
	    	{ 	    		
	    		LayoutInflater factory = LayoutInflater.from(this);
	        	final View fileChooserView = factory.inflate(R.layout.choose_file_dialog, null); 
	    		
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(storageRoot);
				builder.setView(fileChooserView);
				dialog = builder.create();
				break;
	    	}
    	case 202:
    	{
    		ProgressDialog loadingDialog = new ProgressDialog(this);
    		dialog = loadingDialog;
    		
    	   	loadingDialog.setMessage("Loading...  ");
    	   	loadingDialog.setIndeterminate(true);
    	   	// Not cancelable, so the user cannot dismiss it during the save; removeDialog in
    	   	// onPostExecute or onCancelled is what closes it.
    	   	loadingDialog.setCancelable(false);	                	            	
    		break;
    	}   	
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
        return dialog;
    }
    
    /**
     * Runs before each showing of dialog 201, so the browser starts again at storageRoot with new
     * lists, a new path buffer and a new item listener.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	
    	switch(id) {
    	case 201:
		    	{    			    			    		
		    		// Arrays
		    		final StringBuffer currentPath = new StringBuffer(storageRoot);
					// names and paths are parallel lists: index i holds the display name and the
					// full path of row i, and refreshFileList refills both together. currentPath
					// is a mutable buffer so the listener can change it.
					final ArrayList<String> names = new ArrayList<String>();
					final ArrayList<String> paths = new ArrayList<String>();
		    		
		    		final AlertDialog alertDialog = (AlertDialog) dialog;
		    		alertDialog.setTitle(storageRoot);
		    		
		            Logger.debug(TAG, "## onPrepareDialog - Choose file...");
		
		            // Load View
		    		final ListView listView = (ListView)alertDialog.findViewById(R.id.lvfiles);
					refreshFileList(storageRoot, listView, paths, names, this);
		    		    		               	
					listView.setTextFilterEnabled(true);
		    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		    		
	    				public void onItemClick(
	    					AdapterView<?> parent, View itemView, int position, long rowId) {
	    						// The .. row stores the directory being shown as its path, so
	    						// file.getParent() is one level up: while /sdcard/Music is shown,
	    						// .. has the path /sdcard/Music and going back lists /sdcard.
	    						final File file = new File(paths.get(position));
			                       if (names.get(position).equals(".."))//When names.get(position) equals ".." that means the back entry was clicked
			                       {
			                    	   File f = new File(currentPath.toString());
			                    	   refreshFileList(file.getParent(), listView, paths, names, ListenAdd.this);
			                           if (!file.getParent().equals(storageRoot))//If file.getParent() not equals storageRoot .modify the currentPath:show the previous dir
			                        {
			                        	// Inserting at 0 and then cutting to the inserted length
			                        	// leaves exactly the new path: inserting "/a" before
			                        	// "/a/b" gives "/a/a/b", and cutting to 2 characters
			                        	// leaves "/a".
			                        	currentPath.insert(0, f.getParent());
			                        	currentPath.setLength(f.getParent().length());
			                        }
			                        alertDialog.setTitle(f.getParent());
			                       }
			                       else if(file.isDirectory())//else if the item that be clicked is a directory. open this directory then show the item of this directory
			                       {
			                        // An unreadable directory shows a toast and the list stays
			                        // where it is.
			                        if (file.canRead())
			                        {                              	
			                        	alertDialog.setTitle(file.getPath());
			                            // Same replace idiom as for the .. row, here with the
			                            // opened directory's path.
			                            currentPath.insert(0, paths.get(position));
			                            currentPath.setLength(paths.get(position).length());
			                            refreshFileList(paths.get(position), listView, paths, names, ListenAdd.this);
			                        }
			                        else
			                        {
			                        	Toast.makeText(ListenAdd.this, "You can not get into this folder!", Toast.LENGTH_LONG).show();
			                        }
			                      }
			                       else //when the item is not a directory, alert the messageDialog to choose select item or cancel it .if the item clicked is a file.
			                       {
			                    	   // For a file, a confirmation asks first: Yes closes both
			                    	   // dialogs and passes the path to setPickedPath, which uses
			                    	   // pickTarget to pick the field, and No closes only the
			                    	   // confirmation.
			                    	   AlertDialog.Builder builder = new AlertDialog.Builder(ListenAdd.this);
			                    	   builder.setMessage("Are you sure you want this file [" + file.getName() + "] ?")
			                    	          .setCancelable(false)
			                    	          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			                    	              public void onClick(DialogInterface dialog, int id) {
			                    	                   dialog.dismiss();	                    	                       
			                    	                   alertDialog.dismiss();
			                    	                   
			                    	                   // pass the selected path on
			                    	                   setPickedPath(file.getPath());
			                    	              }
			                    	          })
			                    	          .setNegativeButton("No", new DialogInterface.OnClickListener() {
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
    	default:
    		break;
    	}
    }
    
    /**
     * Clears and refills the parallel lists for dir, then sets a new ArrayAdapter on the list
     * view. The rows are a .. entry, left out for /mnt/sdcard and /sdcard, followed by the entries
     * in listFiles order, with a trailing slash on directories. Any exception, including a null
     * from listFiles for a missing or unreadable dir, is only logged, and the lists may stay empty
     * or hold just the .. row.
     */
    private static void refreshFileList(String dir, final ListView listView, final ArrayList<String> paths, final ArrayList<String> names, 
    				final Context context) {
    	
    	Logger.debug(TAG, "## refreshDir dir = " + dir);
    	names.clear();
        paths.clear();
        
        try {
			File[] currentFiles = new File(dir).listFiles();
			
			if(!dir.equals("/mnt/sdcard") && !dir.equals("/sdcard"))
			{
				paths.add(dir);
				names.add("..");
			}
			 
			for(int i = 0; i < currentFiles.length; i++)
			{
				File file = currentFiles[i];
				paths.add(file.getPath());
			
				if(file.isDirectory())
					names.add(file.getName() + "/");
				else
					names.add(file.getName());
			}
			
	        // One row per entry of names, using the row_file layout; the entry of paths at the
	        // same index gives the file for a click.
	        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.row_file, names));
	        
        } catch (Exception ex) {
        	Logger.debug(TAG, "Warning! msg = " + ex.getMessage());
        }        
    }
}
