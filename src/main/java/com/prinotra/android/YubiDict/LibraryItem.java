/*
 * Serializable library entry that sorts case-insensitively by title and prints as its title;
 * fields start as empty strings, zeros and an empty tag list instead of null.
 */
package com.prinotra.android.YubiDict;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class LibraryItem implements Serializable, Comparable
{
	// Fields
	public boolean favorite;
	public String title, subtitle;
	public long size, date;
	public List<String> tags;
	public String path;
	
	public LibraryItem()
	{
		favorite = false;
		title = "";
		subtitle = "";
		size = 0;
		date = 0;
		tags = new ArrayList<String>();
		path = "";
	}

    public int compareTo(Object arg)
    {
    	LibraryItem item = (LibraryItem) arg;
        return title.compareToIgnoreCase(item.title);
    }
    
    public String toString()
    {
    	return title;
    }
}
