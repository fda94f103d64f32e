/*
 * Keeps the user's own data in one serializable object: translated words, idioms with meanings and
 * photo tags, and a third map. Each putWord, touchIdiom and putIdiom call rewrites the whole
 * object to data.bin under SysHelper.dataDir, and loadData reads it back. Recency is held in
 * milliseconds, WordEntry.timestamp for words and LibraryItem.size for idioms, and both list
 * methods sort newest first.
 */
package com.prinotra.android.YubiDict;

import com.prinotra.android.util.Logger;
import com.prinotra.android.util.SysHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class WordStore implements Serializable {
	public static String TAG = "DbSync";

	public int wordVersion = 0;
	public int idiomVersion = 0;
	public HashMap<String, WordItem> wordItems = null;
	public HashMap<String, LibraryItem> idioms = null;
	public HashMap<String, WordEntry> words = null;// Translated words

	public WordStore() {
		words = new HashMap<String, WordEntry>();
		idioms = new HashMap<String, LibraryItem>();
		wordItems = new HashMap<String, WordItem>();

	}

	public List<WordEntry> listWords() {
		// Sorts a copy by descending timestamp; entries with equal timestamps compare as 0 and
		// keep the map's iteration order.
		List<WordEntry> result = new ArrayList<WordEntry>(words.values());
		Collections.sort(result, new Comparator<WordEntry>() {
			public int compare(WordEntry object1, WordEntry object2) {
				if (object1 != object2) {
					if (object1.timestamp > object2.timestamp) {
						return -1;
					} else if (object1.timestamp < object2.timestamp) {
						return 1;
					}
				}
				return 0;
			}
		});
		return result;
	}

	public WordEntry getWord(String word) {
		return this.words.get(word);
	}

	public void putWord(String word, String translation, String notes) {
		WordEntry entry = words.get(word);
		// An existing entry keeps its first timestamp, so rewriting a word does not move it up in
		// listWords.
		if (entry == null) {
			entry = new WordEntry();
			entry.timestamp = System.currentTimeMillis();
		}
		entry.word = word;
		entry.translation = translation;
		entry.notes = notes;
		// Every write resets id to -1.
		entry.id = -1;
		this.words.put(word, entry);
		this.saveToFile();
	}

	public LibraryItem getIdiom(String word) {
		LibraryItem item = this.idioms.get(word);
		// Reading a saved idiom marks it as just used in memory only; the file is rewritten on the
		// next put or touch call.
		if (item != null) {
			// Remember the history:
			item.size = System.currentTimeMillis();
		}
		return item;
	}

	/**
	 * List the recently searched idioms.
	 */
	public List<LibraryItem> listIdioms() {
		List<LibraryItem> result = new ArrayList<LibraryItem>(idioms.values());
		Collections.sort(result, new Comparator<LibraryItem>() {
			public int compare(LibraryItem object1, LibraryItem object2) {
				if (object1 != object2) {
					if (object1.size > object2.size) {
						return -1;
					} else if (object1.size < object2.size) {
						return 1;
					}
				}
				return 0;
			}
		});
		return result;
	}

	/**
	 * Saving idiom as recently searched item:
	 */
	public void touchIdiom(String word) {
		LibraryItem item = this.idioms.get(word);
		// A new item gets only a title and a time here; its subtitle and tags are set only by
		// putIdiom.
		if (item == null) {
			item = new LibraryItem();
		}
		item.title = word;
		item.size = System.currentTimeMillis();
		this.idioms.put(word, item);
		this.saveToFile();
	}

	public void putIdiom(String idiom, String meaning, List<String> tags) {
		LibraryItem item = this.idioms.get(idiom);
		if (item == null) {
			item = new LibraryItem();
		}
		item.title = idiom;
		item.subtitle = meaning;
		item.tags = tags;
		item.size = System.currentTimeMillis();
		item.date = System.currentTimeMillis();
		this.idioms.put(idiom, item);
		this.saveToFile();

	}

	/**
	 * Serializes this whole object over the previous file; any exception is swallowed and reported
	 * only as false, which the callers here do not check.
	 */
	private boolean saveToFile() {
		Logger.debug(TAG, "## saveToFile...");
		boolean result = false;
		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(SysHelper.dataDir + "data.bin");
			ObjectOutputStream os = new ObjectOutputStream(fs);
			os.writeObject(this);
			// * release resources
			os.flush();
			os.close();
			result = true;
		} catch (Exception e) {
		} finally {
			SysHelper.close(fs);
		}

		return result;
	}

	/**
	 * A missing, unreadable or incompatible file yields a new empty store instead of an error.
	 */
	public static WordStore loadData() {
		Logger.debug(TAG, "## loadData...");
		WordStore s = null;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(SysHelper.dataDir + "data.bin");
			ObjectInputStream os = new ObjectInputStream(fs);
			s = (WordStore) os.readObject();
			os.close();
		} catch (Exception e) {
			s = new WordStore();
		} finally {
			SysHelper.close(fs);
		}
		return s;
	}

	public String toString() {
		return "DbSync";
	}
}
