/*
 * Supplies a Gallery with image views for a map of bitmaps keyed by string, shown in the order of
 * a key list rebuilt from the map's key set each time setBitmaps replaces the map. While the map
 * is empty, the adapter reports one item and draws a placeholder drawable instead. Every item uses
 * one background resource read from the theme in the constructor.
 */
package com.prinotra.android.YubiDict;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class GalleryAdapter extends BaseAdapter
{
	// Fields
	private Context context;
	private HashMap<String, Bitmap> bitmaps;
	/**
	 * Snapshot of the map's keys that getItem and getView index by position; its order is whatever
	 * the HashMap key set yields.
	 */
	private List<String> keys;
	private int backgroundId;
	
	public GalleryAdapter(Context context)
	{
		bitmaps = new HashMap<String, Bitmap>();
		keys = new ArrayList<String>();
		
		this.context = context;
		
		// Load relevant styles.
		TypedArray typedArray = context.obtainStyledAttributes(R.styleable.Gallery1);
		backgroundId = typedArray.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
		typedArray.recycle();
	}
	
	public boolean hasNoBitmaps()
	{
		return (bitmaps.size() == 0);
	}
	
	public int getCount()
	{
		// If no items, return 1 as 'No Photo Available' will be shown.
		return (bitmaps.size() == 0) ? 1 : bitmaps.size();
	}
	
	public Object getItem(int pos)
	{
		return keys.get(pos);
	}
	
	public long getItemId(int pos)
	{
		return pos;
	}
	
	public View getView(final int pos, View view, final ViewGroup parent)
	{
		ImageView imageView = new ImageView(context);
		if (bitmaps.size() == 0)
			imageView.setImageResource(R.drawable.no_photo_available);
		else
			imageView.setImageBitmap(bitmaps.get(keys.get(pos)));
		imageView.setLayoutParams(new Gallery.LayoutParams(AppMain.buttonWidth, AppMain.buttonHeight));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// Set the background.
		imageView.setBackgroundResource(backgroundId);
		
		return imageView;
	}

	public void setBitmaps(HashMap<String, Bitmap> bitmaps)
	{
		// The caller's map is kept by reference, so entries added to it later do not reach keys
		// until setBitmaps is called again.
		this.bitmaps = bitmaps;
		
		// Create the list of photo keys.
		keys = new ArrayList<String>(this.bitmaps.keySet());
		
		notifyDataSetChanged();
	}

	public HashMap<String, Bitmap> getBitmaps()
	{
		return bitmaps;
	}
}
