/*
 * Removes one photo from the word editor's gallery. The path at the given position is read from
 * the adapter on the UI thread before the work starts, the file is deleted in the background, and
 * the path's bitmap is then dropped from the adapter's map. onPreExecute must run first, because
 * both later steps use the adapter and path it stores.
 */
package com.prinotra.android.YubiDict;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.prinotra.android.util.SysHelper;

import java.io.File;
import java.util.HashMap;

final class PhotoRemoveTask extends AsyncTask<Void, Void, Boolean> {

    final WordEdit wordEdit;
    final int position;
    GalleryAdapter photoAdapter = null;
    String photoPath = "";
    
    PhotoRemoveTask(WordEdit wordEdit, int position) {
        this.wordEdit = wordEdit;
        this.position = position;
    }
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
        return deletePhotoFile();
    }
    
    @Override
    protected final void onPostExecute(Boolean result)
    {
        HashMap<String, Bitmap> bitmaps = photoAdapter.getBitmaps();
        bitmaps.remove(photoPath);
        photoAdapter.setBitmaps(bitmaps);
    }
    
    @Override
    protected final void onPreExecute()
    {
        photoAdapter = (GalleryAdapter)wordEdit.photoGallery.getAdapter();
        photoPath = (String)photoAdapter.getItem(position);
    }
    
    private Boolean deletePhotoFile()
    {
        try
        {
            // only files inside the data folder are deleted
            if(photoPath.startsWith(SysHelper.dataDir))
            {
                File file = new File(photoPath);
                file.delete();
            }
            // True also when the file lay outside the data folder or delete() returned false; only
            // an exception gives false.
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }
    
}
