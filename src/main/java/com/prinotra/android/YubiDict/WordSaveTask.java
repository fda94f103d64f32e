/*
 * Saves the edited word, its definition and its gallery photo paths into the in-memory dictionary
 * off the UI thread. Photos are first copied into the app's data folder so that the stored paths
 * point there. Afterwards a toast reports the outcome and, on success, the editor is closed.
 * Progress dialog 202 covers the work and is removed on completion or cancellation.
 */
package com.prinotra.android.YubiDict;

import android.os.AsyncTask;
import android.widget.Toast;

import com.prinotra.android.util.Logger;
import com.prinotra.android.util.SysHelper;

import java.util.ArrayList;
import java.util.List;

final class WordSaveTask extends AsyncTask<Void, Void, Boolean> {

    private List<String> paths;
    
    final WordEdit wordEdit;
    
    WordSaveTask(WordEdit wordEdit, List<String> paths) {
        this.wordEdit = wordEdit;
        this.paths = paths;
    }
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
        return saveWordInBackground();
    }
    
    @Override
    protected final void onPostExecute(Boolean result)
    {
        wordEdit.removeDialog(202);
        if(!result)
        {
            Toast.makeText(wordEdit, "Save Error!", Toast.LENGTH_LONG).show();
        } else
        {
            Toast.makeText(wordEdit, "Save Successfully!", Toast.LENGTH_LONG).show();
            wordEdit.finish();
        }
    }
    
    @Override
    protected final void onPreExecute()
    {
        wordEdit.showDialog(202);
    }
    
    private Boolean saveWordInBackground() {
        try {
            List<String> savedPaths = new ArrayList<String>();
            for (int i = 0; i < paths.size(); i++) {
                String photoPath = paths.get(i);
                Logger.debug(WordEdit.logTag, " File = " + photoPath);

                // photos outside the data folder are copied into it first
                if (!photoPath.startsWith(SysHelper.dataDir)) {
                    // The copy is named by the current millisecond count with no extension. A
                    // failed copy leaves that photo out of the saved list rather than failing the
                    // save.
                    String newPhotoPath = SysHelper.dataDir + System.currentTimeMillis();

                    if (SysHelper.copyFile(photoPath, newPhotoPath)) {
                        savedPaths.add(newPhotoPath);
                    }
                } else {
                    savedPaths.add(photoPath);
                }
            }

            String word = wordEdit.wordInput.getText().toString().trim();
            String definition = wordEdit.definitionInput.getText().toString().trim();

            AppMain.dictionary.putIdiom(word, definition, savedPaths);

            return true;
        } catch (Exception ex) {
            // On any exception the dictionary is replaced by a fresh load, and false makes
            // onPostExecute show the error toast and keep the editor open.
            AppMain.dictionary = WordStore.loadData();
            ex.printStackTrace();
        }

        return false;
    }
        
    @Override
    protected final void onCancelled()
    {
        wordEdit.removeDialog(202);
        super.onCancelled();
    }
    
}
