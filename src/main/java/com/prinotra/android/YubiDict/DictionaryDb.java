package com.prinotra.android.YubiDict;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.prinotra.android.util.Logger;
import com.prinotra.android.util.SysHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Contains logic to return specific words and idioms from the offline dictionary data
 */
public final class DictionaryDb {
	public static Context appContext = null;

	/**
	 * Loads the idioms and the word indexes in the background, once.
	 */
	public DictionaryDb(Context context) {
		appContext = context;
		// Runs only when the word buckets are not built yet; until this thread finishes,
		// cachedWords and cachedIdioms may be null or partly filled.
		if (AppMain.cachedWords == null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						//*** PREPARE OFFLINE IDIOMS:
						AppMain.cachedIdioms = new Vector<IndexEntry>();
						InputStream is = null;
						try {

							is = appContext.getResources().openRawResource(R.raw.idioms);

							DataInputStream dis = new DataInputStream(is);
							int len = dis.readInt();
							// The stored count is halved: it counts the word and meaning strings,
							// two per entry.
							for (int i = 0; i < len / 2; i++) {

								IndexEntry entry = new IndexEntry();

								entry.word = dis.readUTF();
								entry.meaning = dis.readUTF();

								AppMain.cachedIdioms.addElement(entry);
							}
							dis.close();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							SysHelper.close(is);
						}
						//*** PREPARE OFFLINE DICTIONARY:
						loadWordIndexes();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Little-endian 32-bit read: bytes 01 00 00 00 give 1, 00 01 00 00 give 256.
	 */
	private static int read32bit(byte[] b, int p) {
		return (b[p + 0] & 0xFF) + ((b[p + 1] & 0xFF) << 8) + ((b[p + 2] & 0xFF) << 16) + ((b[p + 3] & 0xFF) << 24);
	}

	private void loadWordIndexes() throws IOException {
		Logger.debug("Dictionary", "## loadWordIndexes...");
		Resources res = appContext.getResources();
		byte[] b = new byte[1024 * 1024 * 3];// 3MB
		int len = 0;
		InputStream stm = null;
		try {
			stm = res.openRawResource(R.raw.dictxp);

			// A read may return fewer bytes than asked, so reads go on to the end of the stream;
			// len is the byte count read, and the file must fit in 3 MB.
			int n;
			while ((n = stm.read(b, len, b.length - len)) > 0) {
				len += n;
			}
			stm.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		AppMain.cachedWords = new Vector[25];

		for (int i = 0; i < 25; i++) {
			AppMain.cachedWords[i] = new Vector<IndexEntry>();
		}
		int p = 0;
		int counter = 0;
		// Each record is a one-byte length, that many UTF-8 bytes, then a 4-byte offset and a
		// 4-byte length into the data resource.
		while (p + 8 < len) {
			IndexEntry entry = new IndexEntry();
			p++;
			// The length byte is unsigned: a record may be up to 255 bytes long.
			int wlen = b[p - 1] & 0xFF;
			String word = new String(b, p, wlen, "UTF-8");
			int slash = word.indexOf('/');
			// Text from the first '/' onward becomes the short meaning; a '/' at position 0 keeps
			// the whole text as the word.
			if (slash > 0) {
				entry.word = word.substring(0, slash);
				entry.meaning = word.substring(slash);
			} else {
				entry.word = word;
				entry.meaning = "";
			}
			p += wlen;
			entry.offset = read32bit(b, p);
			p += 4;
			entry.length = read32bit(b, p);
			p += 4;

			//*** Prepare for fast searching:
			int bucket = "abcdefghiklmnopqrstuvxyz".indexOf(entry.word.charAt(0));
			if (bucket >= 0) {
				AppMain.cachedWords[bucket].addElement(entry);
			} else {
				AppMain.cachedWords[24].addElement(entry);
			}

			//*** Count words; stop at the limit if one is set:
			counter++;
			// A positive AppMain.counter caps how many records are loaded; zero or less loads all.
			if (AppMain.counter > 0 && counter >= AppMain.counter) {
				break;
			}
		}
		//*** TRACE:
		 Logger.debug("Dictionary", "Total Word (s): " + counter);
	}

	public static String getWordDefinition(String word) {
		Logger.debug("Dictionary", "## getWordDef word = " + word);
		IndexEntry found = null;
		String definition = "";
		//*** Phrase among the idioms:
		if (AppMain.dictType == 1 || word.trim().length() > 10) {
			for (int i = 0; i < AppMain.cachedIdioms.size(); i++) {
				IndexEntry idiom = (IndexEntry) AppMain.cachedIdioms.get(i);
				if (idiom.word.equals(word)) {
					return idiom.meaning;
				}
			}
		}
		//*** Complete word in the word index:
		int bucket = "abcdefghiklmnopqrstuvxyz".indexOf(word.charAt(0));
		if (bucket < 0) {
			bucket = 24;// MISC
		}

		// Exact, case-sensitive match by linear scan of the single bucket for the first character.
		for (int i = 0; i < AppMain.cachedWords[bucket].size(); i++) {
			IndexEntry entry = (IndexEntry) AppMain.cachedWords[bucket].get(i);
			if (entry.word.equals(word)) {
				found = entry;
				break;
			}
		}
		if (found == null) {
			definition = "No word found!";
		} else {
			Resources res = appContext.getResources();
			InputStream stm = null;
			try {
				stm = res.openRawResource(R.raw.dictd);
				// skip and read may return fewer bytes than asked: skipBytes skips until the offset
				// or the end, and readFully reads the whole record or throws at the end.
				DataInputStream dis = new DataInputStream(stm);
				dis.skipBytes(found.offset);
				byte[] b = new byte[found.length];
				dis.readFully(b);
				definition = new String(b, "UTF-8");
				stm.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				SysHelper.close(stm);
			}
		}
		return definition;
	}

	/**
	 * Return a cursor to the word row specified by rowId
	 *
	 * @param rowId id of word to retrieve
	 * @param columns The columns of the returned cursor
	 * @return Cursor holding the matching word and its meaning
	 */
	public static Cursor getWordRow(String rowId, String[] columns) {
		Logger.debug("Dictionary", "getWord() rowId = " + rowId);
		int id = Integer.parseInt(rowId);
		// Inverse of wid = bucket + position * 100: id 305 gives bucket 5, position 3.
		int bucket = id % 100;
		int position = id / 100;
		IndexEntry row = (IndexEntry) AppMain.cachedWords[bucket].get(position);
		//*** Find meaning
		String meaning = "";
		Resources res = appContext.getResources();
		InputStream stm = null;
		try {
			stm = res.openRawResource(R.raw.dictd);
			DataInputStream dis = new DataInputStream(stm);
			dis.skipBytes(row.offset);
			byte[] b = new byte[row.length];
			dis.readFully(b);
			meaning = new String(b, "UTF-8");
			stm.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			SysHelper.close(stm);
		}
		//*** Return result to cursor
		MatrixCursor cursor = new MatrixCursor(columns);
		// The cursor's lifecycle is tied to the application's main activity.
		AppMain.instance.startManagingCursor(cursor);
		cursor.addRow(new Object[] { row.word, meaning });

		return cursor;
	}

	public static Cursor getWordMatches(String query, String[] columns) {
		query = query.trim().toLowerCase();
		if (query.length() <= 0) {
			return null;
		}
		Logger.debug("Dictionary", "getWordMatches() query = " + query);
		MatrixCursor cursor = new MatrixCursor(columns);

		if (AppMain.dictType != 0) {//Search idioms:
			for (int i = 0; i < AppMain.cachedIdioms.size(); i++) {
				IndexEntry entry = (IndexEntry) AppMain.cachedIdioms.get(i);

				// The literal query "all-idioms" lists every idiom.
				if (query.equals("all-idioms")) {
					cursor.addRow(new Object[] { 0, entry.word, "", 0 });
				} else if (entry.word.toLowerCase().startsWith(query)) {
					cursor.addRow(new Object[] { 0, entry.word, "", 0 });
				}
			}
		} else {

			int bucket = "abcdefghiklmnopqrstuvxyz".indexOf(query.charAt(0));
			if (bucket < 0) {
				bucket = 24;// MISC
			}

			for (int j = 0; j < AppMain.cachedWords[bucket].size(); j++) {
				IndexEntry entry = (IndexEntry) AppMain.cachedWords[bucket].get(j);
				// Encodes bucket and position into one id; the bucket is below 100, so getWordRow
				// can split them with % and /.
				int wid = bucket + j * 100;
				// Prefix match on the lowercased query; index words with uppercase letters will
				// not match.
				if (entry.word.startsWith(query)) {
					cursor.addRow(new Object[] { wid, entry.word, entry.meaning, wid });
				}
			}
		}
		return cursor;
	}

	final class IndexEntry {
		String word;
		String meaning;
		int offset, length;
	}
}
