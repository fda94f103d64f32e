/*
 * Fills the word editor when an existing word is opened for editing. The definition and the word's
 * photo thumbnails are loaded in the background, then written into the definition field and the
 * gallery adapter. The adapter and its bitmap map are captured in the constructor on the UI
 * thread, filled in the background and handed back with setBitmaps in onPostExecute. Progress
 * dialog 202 stays up from onPreExecute until completion or cancellation.
 */
package com.prinotra.android.YubiDict;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.prinotra.android.util.BitmapHelper;

import java.util.HashMap;
import java.util.List;

final class WordLoadTask extends AsyncTask<Void, Void, Boolean> {

    final WordEdit wordEdit;
    final String word;
    String lastDefinition = "";
    GalleryAdapter photoAdapter;
    HashMap<String, Bitmap> bitmaps;
    
    WordLoadTask(WordEdit wordEdit, String word) {
        this.wordEdit = wordEdit;
        this.word = word;
        photoAdapter = (GalleryAdapter) wordEdit.photoGallery.getAdapter();
        bitmaps = photoAdapter.getBitmaps();
    }
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
        return loadWordInBackground();
    }
    
    @Override
    protected final void onPostExecute(Boolean result)
    {
        wordEdit.removeDialog(202);
        wordEdit.definitionInput.setText(lastDefinition);
        photoAdapter.setBitmaps(bitmaps);
    }
    
    @Override
    protected final void onPreExecute()
    {
        wordEdit.showDialog(202);
    }
    
    private Boolean loadWordInBackground() {
        try {
            LibraryItem record = AppMain.dictionary.getIdiom(word);
            if (record != null) {
                // A subtitle shorter than two characters, such as "" or "a", counts as no
                // definition, and the database definition is used instead.
                if (record.subtitle.length() < 2) {
                    lastDefinition = DictionaryDb.getWordDefinition(word);
                } else {
                    lastDefinition = record.subtitle;
                }
                
                List<String> photoPaths = record.tags;
                for (int i = 0; i < photoPaths.size(); i++) {
                    String photoPath = photoPaths.get(i);
                    Bitmap bmp = BitmapHelper.decodeSampledFile(photoPath, AppMain.buttonWidth,
                            AppMain.buttonHeight);

                    // Paths whose file fails to decode are left out of the map.
                    if (bmp != null) {
                        bitmaps.put(photoPath, bmp);
                    }
                }
            } else {
                lastDefinition = DictionaryDb.getWordDefinition(word);
            }
            return true;
        } catch (Exception ex) {
            // load again
            AppMain.dictionary = WordStore.loadData();
            lastDefinition = DictionaryDb.getWordDefinition(word);
            ex.printStackTrace();
        }
        // After a failure the dictionary has been reloaded and the definition re-read from the
        // database. onPostExecute ignores the flag and still shows that definition, with whatever
        // thumbnails were added before the exception.
        return false;
    }
        
    @Override
    protected final void onCancelled()
    {
        wordEdit.removeDialog(202);
        super.onCancelled();
    }
}
