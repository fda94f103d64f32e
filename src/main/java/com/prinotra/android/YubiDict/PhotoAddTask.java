/*
 * Decodes a picked image off the UI thread into a thumbnail sized to the app's button dimensions
 * and adds it to the word editor's gallery, keyed by its file path. Progress dialog 202 is shown
 * before the decode and removed after it, whether or not a bitmap came back.
 */
package com.prinotra.android.YubiDict;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.prinotra.android.util.BitmapHelper;

import java.util.HashMap;

final class PhotoAddTask extends AsyncTask<String, Void, Bitmap> {
    
    final WordEdit wordEdit;
    final String filePath;
    
    PhotoAddTask(WordEdit wordEdit, String filePath) {
        this.wordEdit = wordEdit;
        this.filePath = filePath;
    }
    
    @Override
    protected final Bitmap doInBackground(String... paths)
    {
        return decodeBitmap(paths);
    }
    
    @Override
    protected final void onPostExecute(Bitmap bmp)
    {
        wordEdit.removeDialog(202);
        if(bmp != null)
        {
            GalleryAdapter photoAdapter = (GalleryAdapter) wordEdit.photoGallery.getAdapter();
            HashMap<String, Bitmap> bitmaps = photoAdapter.getBitmaps();
            bitmaps.put(filePath, bmp);
            photoAdapter.setBitmaps(bitmaps);
        }
    }
    
    @Override
    protected final void onPreExecute()
    {
        wordEdit.showDialog(202);
    }
    
    /**
     * Only the first path is decoded, and the caller passes the same path it gave the constructor,
     * so the bitmap and its map key match. Any exception yields null, which leaves the gallery
     * unchanged.
     */
    private static Bitmap decodeBitmap(String[] paths)
    {
        try
        {
            System.gc();
            return BitmapHelper.decodeSampledFile(paths[0], AppMain.buttonWidth, AppMain.buttonHeight);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return null;
    }
        
}
