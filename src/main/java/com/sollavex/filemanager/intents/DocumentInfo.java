/*
 * Holds the metadata of one document read from a DocumentsContract cursor. The constructor reads
 * columns by position, so the cursor must be queried with COLUMNS in that order. Missing date,
 * size and flags become 0. A second constructor builds a directory entry with no flags, and
 * checkWritable decides writability from the MIME type and flag bits.
 */
package com.sollavex.filemanager.intents;

import android.database.Cursor;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

public class DocumentInfo {
	
	/**
	 * Order is load-bearing: the Cursor constructor reads indexes 0 to 5 in exactly this sequence.
	 */
	final public static String[] COLUMNS = new String[] {
		Document.COLUMN_DOCUMENT_ID,
		Document.COLUMN_DISPLAY_NAME,
		Document.COLUMN_MIME_TYPE,
		Document.COLUMN_LAST_MODIFIED,
		Document.COLUMN_SIZE,
		Document.COLUMN_FLAGS
	};
	
	public final String documentId;
    public final String displayName;
    public final String mimeType;
    public final long lastModified;
    public final long size;
    // document flags
    public final int flags;
    
    public DocumentInfo(Cursor cursor) {
    	this.documentId = cursor.getString(0);
    	this.displayName = cursor.getString(1);
    	this.mimeType = cursor.getString(2);
    	
    	if (cursor.isNull(3)) {
    		lastModified = 0;
    	} else {
    		lastModified = cursor.getLong(3);
    	}
    	if (cursor.isNull(4)) {
    		size = 0;
    	} else {
    		size = cursor.getLong(4);
    	}
    	
    	if (cursor.isNull(5)) {
    		flags = 0;
    	} else {
    		flags = cursor.getInt(5);
    	}
    }
    
    /**
     * Examples: an empty type is false whatever the flags; FLAG_SUPPORTS_DELETE alone is true;
     * MIME_TYPE_DIR with FLAG_DIR_SUPPORTS_CREATE is true; "text/plain" with only
     * FLAG_SUPPORTS_WRITE is true; "text/plain" with no flags is false.
     */
    static boolean checkWritable(String toType, int flags) {
    	// Check if MIME type is writable
		if (TextUtils.isEmpty(toType)) {
			return false;
		}
		
		// Deletable documents count as writable.
		if ((flags & Document.FLAG_SUPPORTS_DELETE) != 0) {
			return true;
		}
		
		// Check if same type of MIME is writable.
		if (Document.MIME_TYPE_DIR.equals(toType) 
				&& (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
			return true;
		}
		
		// Check if it's generic type is writable.
		if (!TextUtils.isEmpty(toType) && (flags & Document.FLAG_SUPPORTS_WRITE) != 0) {
			return true;
		}
		return false;
    }
    
    public boolean hasMimeType() {
    	return !TextUtils.isEmpty(mimeType);
    }
    
    public boolean canWrite() {
    	return checkWritable(mimeType, flags);
    }
    
    public boolean isDirectory() {
    	return Document.MIME_TYPE_DIR.equals(mimeType);
    }

	/**
	 * Flags are 0, so canWrite is false for such an entry, while isDirectory is true.
	 */
	public DocumentInfo(String documentId, String displayName) {
		this.documentId = documentId;
		this.displayName = displayName;
		this.mimeType = Document.MIME_TYPE_DIR;
		this.lastModified = 0;
		this.size = 0;
		this.flags = 0;
	}
    
}
