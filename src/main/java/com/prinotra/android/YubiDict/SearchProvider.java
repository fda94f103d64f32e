/*
 * Serves dictionary lookups and search suggestions as a read-only content provider backed by
 * DictionaryDb. A static UriMatcher maps each incoming Uri to one of four codes, and both query
 * and getType switch on that code. Word and suggestion searches pass the lowercased first
 * selection argument to getWordMatches. Single-word and shortcut lookups pass the Uri's last path
 * segment to getWordRow. onCreate creates the database before query can use it, and insert, delete
 * and update throw UnsupportedOperationException.
 */
package com.prinotra.android.YubiDict;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prinotra.android.util.Logger;

public class SearchProvider extends ContentProvider {
    public static String tag = "SearchProvider";
    public static String authority = "com.prinotra.android.YubiDict.SearchProvider";
    public static final Uri contentUri = Uri.parse("content://" + authority + "/dictionary");
    
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    /**
     * Built once in the static block; a Uri that fits no pattern matches as NO_MATCH, which query
     * logs and getType rejects.
     */
    private static final UriMatcher uriMatcher;
    
    private DictionaryDb database = null;
    
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // to get definitions...
        uriMatcher.addURI(authority, "dictionary", SEARCH_WORDS);
        // The # wildcard matches only digits, so "dictionary/42" is GET_WORD while
        // "dictionary/apple" matches nothing.
        uriMatcher.addURI(authority, "dictionary/#", GET_WORD);
        
        // to get suggestions...
        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Both the bare suggestion path and the path with any one extra segment map to
        // SEARCH_SUGGEST; the term itself is read from selectionArgs, not from that segment.
        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
    }
    
    @Override
    public boolean onCreate() {
    	// One instance is shared by every query call; returning true reports the provider as
    	// loaded.
    	database = new DictionaryDb(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Logger.debug(tag, "\n## query() uri = " + uri.toString() + ". selection = " + selection);

        Cursor cursor = null;

        switch (uriMatcher.match(uri)) {
            case SEARCH_WORDS:
                // Without arguments this case leaves the cursor null and returns it rather than
                // throwing.
                if (selectionArgs == null) {
                    Logger.debug(tag, "selectionArgs must be provided for the Uri: " + uri);
                    break;
                }
            	// Only the first selection argument is read, and it is lowercased but not trimmed,
            	// unlike the suggestion case, so " Apple" is looked up as " apple".
            	String query = selectionArgs[0]; // dictionary search
            	Logger.debug(tag, "search() query = " + query);
            	query = query.toLowerCase();
            	String[] columns = 
            		new String[] { 
            			BaseColumns._ID, 
            			SearchManager.SUGGEST_COLUMN_TEXT_1, 	// for keyword
            			SearchManager.SUGGEST_COLUMN_TEXT_2,	// for definitions 
            			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
                // Requests the same four columns as the suggestion case, so search results and
                // suggestions share one row layout.
                cursor = database.getWordMatches(query, columns);
                break;

            case GET_WORD:
                Logger.debug(tag, "getWord() uri = " + uri.toString());
                // Given "dictionary/42", the id passed to getWordRow is "42".
                String wordId = uri.getLastPathSegment();
                columns = new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2 };
                cursor = database.getWordRow(wordId, columns);
                break;

            case SEARCH_SUGGEST:
                if (selectionArgs == null) {
                    Logger.debug(tag, "selectionArgs must be provided for the Uri: " + uri);
                    break;
                }
                
                String query2 = selectionArgs[0];
                Logger.debug(tag, "getSuggestions() query = " + query2);
                // Trimming and lowercasing make " Apple " and "apple" give the same suggestions.
                query2 = query2.trim().toLowerCase();
                
                String[] columns2 = 
                		new String[] { 
                			BaseColumns._ID, 
                			SearchManager.SUGGEST_COLUMN_TEXT_1, 
                			SearchManager.SUGGEST_COLUMN_TEXT_2,	// program verb ... 
                			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
                cursor = database.getWordMatches(query2, columns2);
                
                break;

            case REFRESH_SHORTCUT:
                String[] columns3 = new String[] {
                	SearchManager.SUGGEST_COLUMN_TEXT_1, 
        			SearchManager.SUGGEST_COLUMN_TEXT_2,			// program verb ... 
                };
                // Re-reads the row named by the last path segment and returns only the two text
                // columns, with no _ID.
                cursor = database.getWordRow(uri.getLastPathSegment(), columns3);
                
                break;

            default:
                Logger.debug(tag, "Unknown Uri: " + uri);
                break;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (uriMatcher.match(uri)) {
            case SEARCH_WORDS:
                // The dir type marks the multi-row search result, while the item type below marks
                // a single word row.
                type = "vnd.android.cursor.dir/vnd.prinotra.android.YubiDict";
                break;
            case GET_WORD:
                type = "vnd.android.cursor.item/vnd.prinotra.android.YubiDict";
                break;
            case SEARCH_SUGGEST:
                type = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case REFRESH_SHORTCUT:
                type = SearchManager.SHORTCUT_MIME_TYPE;
                break;
            default:
                // Unlike query, which logs an unknown Uri and returns null, this method throws.
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
