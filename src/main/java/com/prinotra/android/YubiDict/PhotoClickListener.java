/*
 * Opens the preview dialog for a tapped gallery thumbnail, looking up the tapped item's file path
 * through the gallery's adapter and handing it to the editor.
 */
package com.prinotra.android.YubiDict;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

final class PhotoClickListener implements AdapterView.OnItemClickListener {

    final WordEdit wordEdit;

    PhotoClickListener(WordEdit wordEdit) {
        this.wordEdit = wordEdit;
    }
    
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Gallery gallery = (Gallery)parent;
        GalleryAdapter imageAdapter = (GalleryAdapter)gallery.getAdapter();
        // Taps are ignored while the adapter reports that it has no bitmaps.
        if(! imageAdapter.hasNoBitmaps())
        {
            String photoPath = (String)gallery.getAdapter().getItem(position);
            wordEdit.showPhotoDialog(photoPath);
        }
    }

}
