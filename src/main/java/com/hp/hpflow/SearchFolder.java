/*
 * Models one Flow folder (tag) that can be built from a server JSON object, a database cursor row,
 * or an RTFile, and turned back into ContentValues for the searchfolder table. Each source fills a
 * different subset of fields: only cursor rows carry the local uuid, and only the join-cursor
 * constructor fills parentUUID. The row's system id serves as the Databaseable primary key, so
 * stored rows are matched and updated by system id. The parent link itself is not written here;
 * SearchFolderManager stores it as a separate searchfolderitem row.
 */
package com.hp.hpflow;

import android.content.ContentValues;
import android.database.Cursor;

import com.hp.hpflow.interfaces.Databaseable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a folder (tag) in Flow
 */
public class SearchFolder implements Databaseable {
    private final static ALog log = new ALog("search-folder",false);
    public static final String uuidDBKey = "uuid";
    public static final String nameDBKey = "name";
    public static final String sharedDBKey = "shared";


    /**
     * Server-side folder id; it is both the systemId column and the primary key value used for
     * inserts and updates.
     */
    private final String systemID;
    /**
     * Local row id as text; stays null for folders built from JSON or an RTFile, because only the
     * cursor constructors set it.
     */
    private  String uuid;
    private final String name;
    /**
     * Stored as 1 for shared and 0 otherwise, so it can be written directly to the integer shared
     * column.
     */
    private final int shared;
    private final String ownerId;

    public static final  String nameJSONKey = "name";
    public static final String ownerIdJSONKey = "ownerId";
    public static final String ownerIdDBKey = "ownerId";
    //the next two only exist in the JSON
    public static final String systemIdJSONKey = "folderId";
    public static final String isSharedJSONKey = "isShared";
    public static final String systemDBKey = "systemId";
    /**
     * Column of the searchfolderitem link table; only the join constructor reads it, from rows
     * that include link columns.
     */
    public static final String parentFolderUuid = "parentFolderUuid";

    /**
     * Also used as a raw table name in SearchFolderManager queries, so changing it alone leaves
     * those SQL strings pointing at the old table.
     */
    public static String TABLENAME = "searchfolder";

    //A folder tag may have a parent...
    private String parentUUID;

	/**
	 * Yields null both when the key is absent and when reading it throws, so callers cannot tell a
	 * missing value from a malformed one.
	 */
	private static String getStringFromJSONGivenKey(JSONObject jo, String key){
        try{
            if(jo.has(key)) {
                return jo.getString(key);
            }
        } catch (JSONException ex){
            //do nothing
        }
		return null;
	}

    /**
     * Missing keys and values that cannot be read as a boolean both give false, which later
     * becomes shared = 0.
     */
    private static boolean getBooleanFromJSONGivenKey(JSONObject jo, String key){
        try{
            if(jo.has(key)) {
                return jo.getBoolean(key);
            }
        } catch (JSONException ex){
            //do nothing
        }
        return false;
    }



    public static SearchFolder createFolderObjectGivenJSON(JSONObject jo) throws JSONException{
        return new SearchFolder(jo);
    }

    public static SearchFolder createFolderObjectFromThisCursorPosition(Cursor cursor){
        return new SearchFolder(cursor);
    }

    public static SearchFolder createFolderObjectFromThisCursorPosition(Cursor cursor, boolean join){
        return new SearchFolder(cursor, join);
    }

    public static SearchFolder createSearchFolderObjectFromRTFile(RTFile rtFile){
        return new SearchFolder(rtFile);
    }

    /**
     * The JSON carries no local uuid or parent, so both stay null until the object is stored and
     * read back.
     */
    private SearchFolder(JSONObject jo) throws  JSONException{
        systemID = getSystemIDFromJSON(jo);
        name = getNameFromJSON(jo);
        shared = getIsSharedFromJSON(jo);
        ownerId = getOwnerIdFromJSON(jo);
    }

    /**
     * The cursor must already be positioned on a row containing the systemId, name, uuid, shared
     * and ownerId columns; uuid is read as an int and formatted, so 42 becomes "42".
     */
    private SearchFolder(Cursor values) {
        systemID = values.getString(values.getColumnIndex(SearchFolder.systemDBKey));
        name = values.getString(values.getColumnIndex(SearchFolder.nameDBKey));
        uuid= Integer.toString(values.getInt(values.getColumnIndex(SearchFolder.uuidDBKey)));
        shared = values.getInt(values.getColumnIndex(SearchFolder.sharedDBKey));
        ownerId = values.getString(values.getColumnIndex(SearchFolder.ownerIdDBKey));
    }

    /**
     * Same columns as the single-table constructor plus parentFolderUuid, so the cursor must come
     * from a query joined with searchfolderitem.
     */
    private SearchFolder(Cursor values, boolean join) {
        systemID = values.getString(values.getColumnIndex(SearchFolder.systemDBKey));
        name = values.getString(values.getColumnIndex(SearchFolder.nameDBKey));
        uuid= Integer.toString(values.getInt(values.getColumnIndex(SearchFolder.uuidDBKey)));
        shared = values.getInt(values.getColumnIndex(SearchFolder.sharedDBKey));
        ownerId = values.getString(values.getColumnIndex(SearchFolder.ownerIdDBKey));
        parentUUID = Integer.toString( values.getInt(values.getColumnIndex(SearchFolder.parentFolderUuid)));
    }

    /**
     * An RTFile has no share flag, so shared is fixed at 0, and its author becomes the owner id.
     */
    public SearchFolder(RTFile rtFile) {
        systemID = rtFile.getSystemid();
        name = rtFile.getName();
        shared = 0;
        ownerId = rtFile.getAuthor();
    }

    /**
     * This is the name that identifies
     * this folder in Flow
     */
    public String getName(){
        return name;
    }

    public String getUUID(){
        return uuid;
    }

    private static String getSystemIDFromJSON(JSONObject jo){
        return getStringFromJSONGivenKey(jo, systemIdJSONKey);
    }

    private static String getNameFromJSON(JSONObject jo){
        return getStringFromJSONGivenKey(jo,nameJSONKey);
    }

    private int getIsSharedFromJSON(JSONObject jo){
        return getBooleanFromJSONGivenKey(jo, isSharedJSONKey) ?1:0;
    }

    private static String getOwnerIdFromJSON(JSONObject jo) {
        return getStringFromJSONGivenKey(jo, ownerIdJSONKey);
    }

    /**
     * Returns the name of the corresponding database table.
     * @return The name of the database table to which this object is persisted.
     */
    @Override
    public String getTableName() {
        return TABLENAME;
    }

    /**
     * Returns a ContentValues object to persist this object to the database.
     * @return The values to be stored in the database.
     */
    @Override
    public ContentValues asContentValues() {
        return asContentValuesForUpdate();
    }

    /**
     * Returns a ContentValues object to update this object in the database.
     * @return The values to update in the database.
     */
    @Override
    public ContentValues asContentValuesForUpdate() {
        // Neither uuid nor parentUUID is written, so the database supplies the row id and the
        // parent relation must be stored separately.
        ContentValues ret = new ContentValues();
        ret.put(systemDBKey,getSystemID());
        ret.put(nameDBKey, name);
        ret.put(sharedDBKey, shared);
        ret.put(ownerIdDBKey, ownerId);
        return ret;
    }

    @Override
    public String getPrimaryKeyFieldName() {
        return systemDBKey;
    }

    @Override
    public String getPrimaryKeyValue() {
        return getSystemID();
    }

    public String getSystemID() {
        return systemID;
    }

    public String getParentUUID() {
        return this.parentUUID;
    }

    public int getShared() {
        return this.shared;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Changes only the in-memory value; asContentValues does not include it, so nothing is
     * persisted.
     */
    public void setParentUUID( String uuid ) {
        parentUUID = uuid;
    }
}
