/*
 * Maps a document record between three shapes: a server JSON object, a row of the local document
 * table read through a Cursor, and ContentValues for writing back. The two private constructors
 * are reached only through the static factories and fill the same, mostly final, fields. A
 * document built from JSON has a null uuid and zero downloadDate and sequence, since those values
 * exist only locally. Writes go through the Databaseable methods, keyed by systemId. Only the
 * WithDate variant writes the download date, so ordinary updates leave the stored one untouched.
 */
package com.hp.hpflow;

import android.content.ContentValues;
import android.database.Cursor;

import com.hp.hpflow.interfaces.Databaseable;

import org.json.JSONException;
import org.json.JSONObject;

public class Document implements Databaseable {
	
	/* JSON key names */
	final public static String systemIDJSONKey = "documentId";
	final public static String extensionJSONKey = "extension";
	final public static String sizeJSONKey = "size";
	final public static String nameJSONKey = "name";
	final public static String createdWhenJSONKey = "createdWhen";
	final public static String modifiedWhenJSONKey = "modifiedWhen";
	/**
	 * fileCreatedWhen and fileModifiedWhen read the same JSON keys as createdDate and
	 * modifiedDate, so a document parsed from JSON holds equal values in each pair.
	 */
	final public static String fileCreatedWhenJSONKey = "createdWhen";
	final public static String fileModifiedWhenJSONKey = "modifiedWhen";
	final public static String versionJSONKey = "version";
	final public static String ownerIdJSONKey = "ownerId";
	final public static String fileModifiedByJSONKey = "modifiedBy";
	/**
	 * The JSON field publishedToken is stored in the publishedMoniker column.
	 */
	final public static String publishedMonikerJSONKey = "publishedToken";
	final public static String inUseJSONKey = "inUse";
	/* database column names */
	final public static String uuidDBKey = "uuid";
	final public static String systemDBKey = "systemId";
	final public static String nameDBKey = "name";
	final public static String versionDBKey = "version";
	final public static String sizeDBKey = "size";
	final public static String createdDateDBKey = "createdDate";
	final public static String modifiedDateDBKey = "modifiedDate";
	final public static String extensionDBKey = "extension";
	final public static String authorDBKey = "author";
	final public static String fileCreatedWhenDBKey = "fileCreatedWhen";
	final public static String fileModifiedWhenDBKey = "fileModifiedWhen";
	final public static String fileModifiedByDBKey = "fileModifiedBy";
	final public static String inUseDBKey = "inUse";
	final public static String publishedMonikerDBKey = "publishedMoniker";
	/**
	 * The sequence comes from whatever cursor the document was read from; asContentValuesForUpdate
	 * never writes it to the document table.
	 */
	public final static String sequenceDBKey = "sequence";
	/**
	 * Only asContentValuesForUpdateWithDate writes this column.
	 */
	public static final String downloadDateDBKey = "downloadDate";
	
	private static final ALog log = new ALog("document", false);
	
	/**
	 * Gives null both when the key is absent and when its value cannot be read as a string,
	 * because the JSONException is swallowed; callers cannot tell the two cases apart.
	 */
	private static String getStringFromJSONGivenKey(JSONObject jo, String key) {
		try {
			if (jo.has(key)) {
				return jo.getString(key);
			}
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * Gives 0 when the key is absent or unreadable as a long. For example, "size":"abc" makes
	 * getLong throw, and the size becomes 0.
	 */
	private static long getLongFromJSONGivenKey(JSONObject jo, String key) {
		try {
			if (jo.has(key)) {
				return jo.getLong(key);
			}
		} catch (JSONException e) {
		}
		return 0;
	}
	
	/**
	 * Although it declares JSONException, every field reader catches its own exceptions. A
	 * document missing keys is still built, with those fields left null or 0.
	 */
	public static Document createDocumentObjectGivenJSON(JSONObject jo) throws JSONException  {
		return new Document(jo);
	}
	
	public static Document createDocumentObjectFromThisCursorPosition(Cursor cursor) {
		return new Document(cursor);
	}
	
	private Document(JSONObject jo) throws JSONException {
		systemid = getSystemIDFromJSON(jo);
		name = getNameFromJSON(jo);
		version = getVersionFromJSON(jo);
		size = getSizeFromJSON(jo);
		createdDate = getCreatedDateFromJSON(jo);
		modifiedDate = getModifiedDateFromJSON(jo);
		extension = getExtensionFromJSON(jo);
		author = getAuthorFromJSON(jo);
		fileCreatedWhen = getFileCreatedWhenFromJSON(jo);
		fileModifiedWhen = getModifiedWhenFromJSON(jo);
		fileModifiedBy = getFileModifiedByFromJSON(jo);
		inUse = getInUseFromJSON(jo);
		publishedMoniker = getPublishedMonikerFromJSON(jo);
	}
	
	private String getPublishedMonikerFromJSON(JSONObject jo) {
		return getStringFromJSONGivenKey(jo, publishedMonikerJSONKey);
		
	}
	
	/**
	 * Any value readable as a string gives 1 and only a missing key gives 0; the content of the
	 * value is never inspected.
	 */
	private int getInUseFromJSON(JSONObject jo) {
		return getStringFromJSONGivenKey(jo, inUseJSONKey) != null ? 1 : 0;
	}
	
	private long getVersionFromJSON(JSONObject jo) {
		return getLongFromJSONGivenKey(jo, versionJSONKey);		
	}
	
	// heh, all we get is created when and modified when ...
	private long getCreatedDateFromJSON(JSONObject jo) {
		return getLongFromJSONGivenKey(jo, createdWhenJSONKey);
	}
	
	private long getModifiedDateFromJSON(JSONObject jo) {
		return getLongFromJSONGivenKey(jo, modifiedWhenJSONKey);
	}
	
	private String getAuthorFromJSON(JSONObject jo) {
		return getStringFromJSONGivenKey(jo, ownerIdJSONKey);
	}
	
	private String getFileModifiedByFromJSON(JSONObject jo) {
		return getStringFromJSONGivenKey(jo, fileModifiedByJSONKey);
	}
	
	private long getFileCreatedWhenFromJSON(JSONObject jo) {
		return getLongFromJSONGivenKey(jo, fileCreatedWhenJSONKey);
	}
	
	private long getModifiedWhenFromJSON(JSONObject jo) {
		return getLongFromJSONGivenKey(jo, fileModifiedWhenJSONKey);
	}
	
	private long getSizeFromJSON(JSONObject jo) {
		return getLongFromJSONGivenKey(jo, sizeJSONKey);
	}
	
	private static String getSystemIDFromJSON(JSONObject jo) {
		return getStringFromJSONGivenKey(jo, systemIDJSONKey);
	}
	
	private static String getNameFromJSON(JSONObject jo) {
		return getStringFromJSONGivenKey(jo, nameJSONKey);
	}
	
	private static String getExtensionFromJSON(JSONObject jo) {
		return getStringFromJSONGivenKey(jo, extensionJSONKey);
	}
	
	/**
	 * The cursor must already be positioned on a row. The integer uuid column is turned into a
	 * decimal string, so 42 becomes "42".
	 */
	private Document(Cursor cursor) {
		this.uuid = Integer.toString(cursor.getInt(cursor.getColumnIndex(uuidDBKey)));
		this.systemid = cursor.getString(cursor.getColumnIndex(systemDBKey));
		this.name = cursor.getString(cursor.getColumnIndex(nameDBKey));
		this.version = cursor.getLong(cursor.getColumnIndex(versionDBKey));
		this.size = cursor.getLong(cursor.getColumnIndex(sizeDBKey));
		this.createdDate = cursor.getLong(cursor.getColumnIndex(createdDateDBKey));
		this.downloadDate = cursor.getLong(cursor.getColumnIndex(downloadDateDBKey));
		this.modifiedDate = cursor.getLong(cursor.getColumnIndex(modifiedDateDBKey));
		this.extension = cursor.getString(cursor.getColumnIndex(extensionDBKey));
		this.author = cursor.getString(cursor.getColumnIndex(authorDBKey));
		this.fileCreatedWhen = cursor.getLong(cursor.getColumnIndex(fileCreatedWhenDBKey));
		this.fileModifiedWhen = cursor.getLong(cursor.getColumnIndex(fileModifiedWhenDBKey));
		this.fileModifiedBy = cursor.getString(cursor.getColumnIndex(fileModifiedByDBKey));
		this.inUse = cursor.getInt(cursor.getColumnIndex(inUseDBKey));
		this.publishedMoniker = cursor.getString(cursor.getColumnIndex(publishedMonikerDBKey));
		// When the cursor has no sequence column, getColumnIndex gives -1 and the sequence stays
		// 0. A failure while reading it is only logged, and construction still completes.
		try {
			this.mSequence = cursor.getColumnIndex(sequenceDBKey) != -1 ? cursor.getInt(cursor.getColumnIndex(sequenceDBKey)) : 0;
		} catch (Exception ex) {
			log.debug("Document", ex);
		}
	}
	
	/**
	 * This field is not final, and it stays null for documents built from JSON.
	 */
	private String uuid;
	private final String systemid;
	private final String name;
	private final long version;
	private final long size;
	private final long createdDate;
	private final long modifiedDate;
	private final String extension;
	private final String author;
	private final long fileCreatedWhen;
	private final long fileModifiedWhen;
	private final String fileModifiedBy;
	private final int inUse;
	private final String publishedMoniker;
	private int mSequence;
	private long downloadDate;
	
	private static String TABLENAME = "document";
	
	
	public String getUUID() { return uuid; }
	public String getSystemID() { return systemid; }
	public String getName() { return name; }
	public long getVersion() { return version; } 
	public long getSize() { return size; } 
	public long getCreatedDate() { return createdDate; }
	public long getModifiedDate() { return modifiedDate; }
	public String getExt() { return extension; }
	public String getAuthor() { return author; }
	public String getPublishedMoniker() { return publishedMoniker; }
	
	public long getFileCreatedWhen() { return fileCreatedWhen; }
	public long getFileModifiedWhen() { return fileModifiedWhen; }
	public String getModifiedBy() {	return fileModifiedBy; }	
	/**
	 * The stored 0 or 1 becomes a boolean; any positive value counts as in use.
	 */
	public boolean getInUse() { return inUse > 0; }
	
	
	/*
	 * Databaseable Interface Methods
	 */
	public String getTableName() {
		return getDBTable();
	}

	/**
	 * Inserts use the update values. They supply no uuid, downloadDate or sequence, so the caller
	 * links the new row by the rowid the insert returns.
	 */
	public ContentValues asContentValues() {
		return asContentValuesForUpdate();
	}

	/**
	 * downloadDate is left out, so an update keyed on systemId keeps whatever date is already
	 * stored.
	 */
	public ContentValues asContentValuesForUpdate() {
		ContentValues ret = new ContentValues();
		ret.put(systemDBKey, getSystemID());
		ret.put(nameDBKey, this.name);
		ret.put(versionDBKey, this.version);
		ret.put(sizeDBKey, this.size);
		ret.put(createdDateDBKey, this.createdDate);
		ret.put(modifiedDateDBKey, this.modifiedDate);
		ret.put(extensionDBKey, this.extension);
		ret.put(authorDBKey, this.author);
		ret.put(fileCreatedWhenDBKey, this.fileCreatedWhen);
		ret.put(fileModifiedWhenDBKey, this.fileModifiedWhen);
		ret.put(fileModifiedByDBKey, this.fileModifiedBy);
		ret.put(inUseDBKey, this.inUse);
		ret.put(publishedMonikerDBKey, this.publishedMoniker);
		return ret;
	}
	
	/**
	 * Adds downloadDate on top of the update values, so the date set through setDownloadDate is
	 * written along with every other column.
	 */
	public ContentValues asContentValuesForUpdateWithDate() {
		ContentValues ret = asContentValuesForUpdate();
		ret.put(Document.downloadDateDBKey, this.downloadDate);
		return ret;
	}
	
	/**
	 * This literal equals systemDBKey, so updates match rows on the server-side id and not on the
	 * local uuid.
	 */
	public String getPrimaryKeyFieldName() {
		return "systemId";
	}

	public String getPrimaryKeyValue() {
		return getSystemID();
	}
	
	public int getSequence() {
		return mSequence;
		
	}
	
	/**
	 * Takes effect in the database only through asContentValuesForUpdateWithDate.
	 */
	public void setDownloadDate(final long downloadDate) {
		this.downloadDate = downloadDate;
	}
	
	public void setSequence(int sequence) {
		mSequence = sequence;
	}

	public static String getDBTable() {
		return TABLENAME;
	}

}
