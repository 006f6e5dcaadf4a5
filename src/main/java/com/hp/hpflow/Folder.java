/*
 * Holds one folder record and moves it between three sources: a full server JSON object, a short
 * path JSON object that carries only "id" and "name", and the current row of a database cursor.
 * The static factories pick which private constructor runs, and the JSON paths share two lenient
 * readers that turn absent or unreadable keys into null or false. Through Databaseable the folder
 * writes itself back to the "folder" table, and systemId is the key both for matching rows and for
 * the primary key value. Parent uuid and sequence are only filled from a cursor or by the setters.
 */
package com.hp.hpflow;

import android.content.ContentValues;
import android.database.Cursor;

import com.hp.hpflow.interfaces.Databaseable;

import org.json.JSONException;
import org.json.JSONObject;

public class Folder implements Databaseable
{
	
	private static final ALog log = new ALog("folder", false);
	
	public static final String sequenceDBKey = "sequence";
	
	/**
	 * Column name for the parent link. It is read only by the cursor constructor that takes the
	 * boolean flag.
	 */
	public static final String parentFolderUuid = "parentFolderUuid";
	
	public static final String sharedDBKey = "shared";
	public static final String ownerIdDBKey = "ownerId";	
	public static final String systemDBKey = "systemId";
	public static final String nameDBKey = "name";
	public static final String uuidDBKey = "uuid";
	
	public static String TABLENAME = "folder";	
	public static final String systemIdJSONKey = "folderId";
	public static final String nameJSONKey = "name";
	public static final String isSharedJSONKey = "isShared";
	public static final String ownerIdJSONKey = "ownerId";

	// get string from the JSON
	private static String getStringFromJSONGivenKey(final JSONObject jo, final String key)
	{
		// Returns null when the key is absent or when getString throws, because the JSONException
		// is swallowed. A bad value therefore looks the same as a missing one to callers.
		String return_value = null;

		try
		{
			if(jo.has(key) == true)
				return_value = jo.getString(key);
		}
		catch(JSONException e)
		{
		}

		return return_value;
	}	
	
	// get boolean from the JSON
	private static boolean getBooleanFromJSONGivenKey(final JSONObject jo, final String key)
	{
		// Returns false both for a missing key and for a value that getBoolean rejects.
		boolean return_value = false;

		try
		{
			if(jo.has(key) == true)
				return_value = jo.getBoolean(key);
		}
		catch(JSONException e)
		{
		}

		return return_value;
	}
	
	// create a Folder given a JSONObject
	public static Folder createFolderObjectGivenJSON(JSONObject jo) throws JSONException
	{
		
		return new Folder(jo);
	}	

	// create a Folder given a path JSONObject ("id" and "name" only)
	public static Folder createFolderObjectGivenJSONPath(JSONObject jo) throws JSONException
	{
				
		return new Folder(jo, true);
	}

	// create a Folder from the current cursor position
	public static Folder createFolderObjectFromThisCursorPosition(Cursor cursor)
	{
		
		return new Folder(cursor);
	}
	
	public static Folder createFolderObjectFromThisCursorPosition(Cursor cursor, boolean useSequenceNumber)
	{
		
		return new Folder(cursor, useSequenceNumber);
	}

	/**
	 * A key missing from the JSON leaves systemID, name or ownerId null and shared 0. The fields
	 * uuid and parentUUID stay null and the sequence stays 0.
	 */
	private Folder(JSONObject jo) throws JSONException
	{
		this.systemID = Folder.getSystemIDFromJSON(jo);
		this.name = Folder.getNameFromJSON(jo);
		this.shared = getIsSharedFromJSON(jo);
		this.ownerId = Folder.getOwnerIdFromJSON(jo);
	}	
	
	/**
	 * The boolean only selects this overload. Unlike the full JSON form, ownerId becomes "" rather
	 * than null, and shared is always 0.
	 */
	private Folder(JSONObject jo, boolean notNeededButJustSoItGetsCalled)
	{
		this.systemID = Folder.getSystemIDFromJSONPath(jo);
		this.name = Folder.getNameFromJSONPath(jo);
		this.shared = 0;
		this.ownerId = "";
	}
	
	private Folder(Cursor values)
	{
		this.systemID = values.getString(values.getColumnIndex(Folder.systemDBKey));
		this.name = values.getString(values.getColumnIndex(Folder.nameDBKey));
		// The uuid column is read as an int and then stored as text; for example, 42 becomes "42".
		this.uuid = Integer.toString(values.getInt(values.getColumnIndex(Folder.uuidDBKey)));
		this.shared = values.getInt(values.getColumnIndex(Folder.sharedDBKey));
		this.ownerId = values.getString(values.getColumnIndex(Folder.ownerIdDBKey));
	}	
	
	private Folder(Cursor values, boolean useSequenceNumber)
	{
		this.systemID = values.getString(values.getColumnIndex(Folder.systemDBKey));
		this.name = values.getString(values.getColumnIndex(Folder.nameDBKey));
		this.uuid = Integer.toString(values.getInt(values.getColumnIndex(Folder.uuidDBKey)));
		this.shared = values.getInt(values.getColumnIndex(Folder.sharedDBKey));
		this.ownerId = values.getString(values.getColumnIndex(Folder.ownerIdDBKey));
		this.parentUUID = Integer.toString(values.getInt(values.getColumnIndex(Folder.parentFolderUuid)));
		// Only the sequence read is guarded. If it throws, for example because the query did not
		// select that column, the error is logged at debug and mSequence keeps its default of 0,
		// while the row is still built.
		try
		{
			this.mSequence = values.getInt(values.getColumnIndex(Folder.sequenceDBKey));
		}
		catch(Exception e)
		{
			log.debug("Folder", e);
		}
	}	

	public String getName()
	{
		
		return name;
	}

	
	public String getUUID()
	{
		
		return uuid;
	}	
	
	private static String getSystemIDFromJSONPath(JSONObject jo)
	{
		
		return Folder.getStringFromJSONGivenKey(jo, "id");
	}
	
	private static String getNameFromJSONPath(JSONObject jo)
	{

		return Folder.getStringFromJSONGivenKey(jo, "name");
	}	
	
	private static String getSystemIDFromJSON(JSONObject jo)
	{
		
		return Folder.getStringFromJSONGivenKey(jo, Folder.systemIdJSONKey);
	}
	
	private static String getNameFromJSON(JSONObject jo)
	{
		
		return Folder.getStringFromJSONGivenKey(jo, Folder.nameJSONKey);
	}
	
	// 1 if the JSON marks the folder as shared, otherwise 0
	private int getIsSharedFromJSON(JSONObject jo)
	{
		// For example, "isShared": true gives 1, while false, an absent key or a non-boolean value
		// gives 0.
		return getBooleanFromJSONGivenKey(jo, Folder.isSharedJSONKey)?1:0;

	}

	private static String getOwnerIdFromJSON(JSONObject jo)
	{
		return Folder.getStringFromJSONGivenKey(jo, Folder.ownerIdJSONKey);
	}
	
	private final String systemID;
	private final String name;
	private String uuid;
	private final int shared;
	private final String ownerId;
	private String parentUUID;
	private int mSequence;
	
	@Override
	public String getTableName()
	{
		
		return Folder.TABLENAME;
	}

	@Override
	public ContentValues asContentValues()
	{
		
		return asContentValuesForUpdate();
	}

	@Override
	public ContentValues asContentValuesForUpdate()
	{
		
		// Inserts and updates write the same four columns. The uuid, the parent uuid and the
		// sequence are not included, so saving a Folder never changes those columns.
		ContentValues ret = new ContentValues();
		ret.put(Folder.systemDBKey, getSystemID());
		ret.put(Folder.nameDBKey, name);
		ret.put(Folder.sharedDBKey, shared);
		ret.put(Folder.ownerIdDBKey, ownerId);
		return ret;
	}

	@Override
	public String getPrimaryKeyFieldName()
	{
		
		// Rows are matched by the server folder id, so two Folders with the same systemID map to
		// the same row.
		return Folder.systemDBKey;
	}

	@Override
	public String getPrimaryKeyValue()
	{
		
		return getSystemID();
	}

	public String getSystemID()
	{
		
		return systemID;
	}	
	
	public String getParentUUID()
	{
		
		return this.parentUUID;
	}	
	
	public int getShared()
	{
		
		return this.shared;
	}	

	public String getOwnerId()  
	{
		return this.ownerId;
	}

	public void setParentUUID(String parentUUID)
	{
		
		this.parentUUID = parentUUID;
	}
	
	public int getSequence()
	{
		
		return this.mSequence;
	}

	public void setSequence(int sequence)
	{
		
		this.mSequence = sequence;
	}	
}
