/*
 * Describes a row of the "folderitem" table that links an item uuid, its kind and its parent
 * folder uuid. Nothing in the class assigns these fields, so a new instance writes null for all
 * three.
 */
package com.hp.hpflow;

import android.content.ContentValues;

import com.hp.hpflow.interfaces.Databaseable;

public class FolderItem implements Databaseable
{
	
	public static final String itemUuidDBKey = "itemUuid";
	public static final String parentFolderUuidDBKey = "parentFolderUuid";
	public static final String kindDBKey = "kind";
	
	@Override
	public String getTableName()
	{
		
		return "folderitem";
	}

	@Override
	public ContentValues asContentValues()
	{
		
		return asContentValuesForUpdate();
	}

	@Override
	public ContentValues asContentValuesForUpdate()
	{
		
		// Inserts and updates write the same three columns. The table reports no primary key, and
		// both getters below return null.
		ContentValues ret = new ContentValues();
		ret.put(FolderItem.kindDBKey, getKind());
		ret.put(FolderItem.itemUuidDBKey, getItemUUID());
		ret.put(FolderItem.parentFolderUuidDBKey, getParentFolderUUID());
		return ret;
	}

	@Override
	public String getPrimaryKeyFieldName()
	{
		
		return null;
	}

	@Override
	public String getPrimaryKeyValue()
	{
		
		return null;
	}
	
	private String kind;	
	
	private String getKind()
	{
		
		return this.kind;
	}	
	
	private String itemUuid;
	
	private String getItemUUID()
	{
		
		return this.itemUuid;
	}
	
	private String parentFolderUuid;
	
	private String getParentFolderUUID()
	{
		
		return this.parentFolderUuid;
	}	
}
