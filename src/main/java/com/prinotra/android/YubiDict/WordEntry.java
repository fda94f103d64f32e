/*
 * Serializable word record that sorts case-insensitively by word and prints as that word; text
 * fields start empty, timestamp at 0 and id at -1.
 */
package com.prinotra.android.YubiDict;

import java.io.Serializable;

public final class WordEntry implements Serializable, Comparable
{
	// Fields
	public String word = "", translation = "", notes = "";
	public long timestamp = 0;
	public int id = -1;

    public int compareTo(Object arg)
    {
    	WordEntry entry = (WordEntry) arg;
        return word.compareToIgnoreCase(entry.word);
    }
    
    public WordEntry()
    {
    }
    
    public WordEntry(String word, int id)
    {
    	this.word = word;
    	this.id = id;
    }
    
    public String toString()
    {
    	return word;
    }
}
