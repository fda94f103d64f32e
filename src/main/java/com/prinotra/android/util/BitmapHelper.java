package com.prinotra.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

// Working with bitmaps in Android is tricky.
// Helper class to optimize memory usage.
public final class BitmapHelper
{
	public static String tag = "BitmapHelper";
	
	// Instance.
	public static BitmapHelper instance = null;
	
	// Members.
	private static Context context = null;
	
	public static void setContext(Context cntxt)
	{
		context = cntxt;
	}
	
	// Singleton.
	public static BitmapHelper getInstance()
	{
		if (instance == null)
			instance = new BitmapHelper();
		return instance;
	}
	
	// Calculate the sample size for allocating less memory.
    private static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight)
    {
    	// Default.
    	int sampleSize = 1;
    	
        try
        {
	    	if ( height > reqHeight || width > reqWidth )
	        {
	            final int halfHeight = height / 2;
	            final int halfWidth = width / 2;
	
	            while ( (halfHeight / sampleSize) > reqHeight
	                    || (halfWidth / sampleSize) > reqWidth )
	            {
	            	sampleSize *= 2;
	            }
	        }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return sampleSize;
    }
    
    // Calculate the sample size for allocating less memory.
    private static int computeSampleSize(String path, int reqWidth, int reqHeight)
    {
		Logger.debug(tag, "# calcSampleSize: " + reqWidth + ", " + reqHeight);

		// Get bitmap dimensions and size first.
        int sampleSize = 1;
		try
		{
			// Use inJustDecodeBounds to get the bitmap details without loading it.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
            // Read the bounds from the file.
			BitmapFactory.decodeFile(path, options);
            
            // Optimize bitmap loading.
            sampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            
            Logger.debug(tag, "Original size: " + options.outWidth + ", " + options.outHeight + ". SampleSize = " + sampleSize);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sampleSize;
    }
    
    // Decode bitmap file using the specified sample size.
    public static Bitmap decodeFile(String path, int sampleSize)
	{
		Logger.debug(tag, "## decodeBitmapFromFile file = " + path);
	
		Bitmap original = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			original = BitmapFactory.decodeFile(path, options);
			Logger.debug(tag, "Bitmap size: " + original.getWidth() + ", " + original.getHeight());
		}
		catch (OutOfMemoryError oom)
		{
			oom.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return original;
	}

    /**
     * A non-positive reqWidth or reqHeight skips sampling and decodes at full size. Returns null
     * if memory runs out or the decode fails.
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight)
	{
		Logger.debug(tag, "## decodeBitmapFromFile file = " + path);
	
		// Allocate less memory for big files.
		Bitmap original = null;
		int sampleSize = 1;
		try
		{
			// If constrains are set, optimize the bitmap loading size.
			if ( reqWidth > 0 && reqHeight > 0 )
			{
				sampleSize = computeSampleSize(path, reqWidth, reqHeight);
			}
		}
		catch (OutOfMemoryError oom)
		{
			oom.printStackTrace();
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			original = BitmapFactory.decodeFile(path, options);
			Logger.debug(tag, "Bitmap size: " + original.getWidth() + ", " + original.getHeight());
		}
		catch (OutOfMemoryError oom)
		{
			oom.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return original;
	}
}
