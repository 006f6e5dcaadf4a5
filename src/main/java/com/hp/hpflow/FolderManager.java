/*
 * Keeps a local SQLite copy of a folder tree: folder rows live in the folder table, and each
 * parent-to-child link is a kind=1 row in folderitem holding parentFolderUuid, itemUuid and a
 * sequence. Writers open a transaction on the helper's writable database and delegate to one of
 * two private sync routines. One reconciles the full child list of a single parent by deleting,
 * inserting and updating. The other stores an ordered path and links each folder to the one before
 * it. Helpers open nested transactions, and on Android an inner transaction ended without being
 * marked successful rolls back the outermost one. Readers join the two tables, build Folder
 * objects from cursors and close them.
 */
package com.hp.hpflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.hpflow.repository.AbstractDatabaseManager;
import com.hp.hpflow.repository.DatabaseManagerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class FolderManager extends AbstractDatabaseManager<Folder> {
	private static final ALog log = new ALog("fm", false);
	
	/**
	 * Holds the folder list that updateAllFolderStuff reconciles as the complete child list of one
	 * parent.
	 */
	public class WhoppingBigFolderJSONReturnValue {
		public Vector<Folder> folders = new Vector<Folder>();
	}

	/**
	 * Builds the placeholders for an SQL IN clause, one per bound value: len 3 gives "?,?,?" and
	 * len 0 gives an empty string.
	 */
	private static String commaSeparatedQuestionMarksList(int len) {
		StringBuilder sb = new StringBuilder();
		for (int ct=0; ct<len; ct++) {
			if (ct==0)
				sb.append("?");
			else
				sb.append(",?");
		}
		return sb.toString(); 
	}
	
	public FolderManager(DatabaseManagerHelper helper) {
		super(helper);
	}
	
	/**
	 * Runs the child-list sync for vals.folders under parentFolderUUID inside one outer
	 * transaction and discards its boolean result.
	 */
	public void updateAllFolderStuff(WhoppingBigFolderJSONReturnValue vals, int parentFolderUUID) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			internalInsertOrUpdateFolderTableFromSet(db, vals.folders, parentFolderUUID);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores vals as a path and returns true unless the path sync caught an exception.
	 */
	public boolean updateAllFolderAbs(Iterable<Folder> vals) {
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean retval;
		db.beginTransaction();
		try {
			retval = internalInsertOrUpdateFolderTableFromSet(db, vals);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return retval;
	}
	
	/**
	 * Treats targets as a path in which each element is the child of the one before it. For
	 * example, given [A,B,C,D] where A and B are stored, the backward scan queues D then C and
	 * stops at B, so parentuuids is [B]. Then C and D are inserted, giving [B,C,D], and the links
	 * D under C and C under B are written. If no element is stored, only the inserted folders are
	 * linked to each other.
	 */
	private  boolean internalInsertOrUpdateFolderTableFromSet (SQLiteDatabase db,  final Iterable<Folder> targets) {
		ArrayList <String> sids = new ArrayList<String>();
		ArrayList<Integer> parentuuids = new ArrayList<Integer>();
		HashMap<String, Folder> folderMap = new HashMap<String, Folder>();
		for (Folder fd : targets) {
			String prikey = fd.getPrimaryKeyValue();
			sids.add(prikey);
			folderMap.put(prikey, fd); 
		}
		
		
		ArrayList <String> toInsert = new ArrayList<String>();
		
		db.beginTransaction();
		int i;
		try  {
			// Scans from the last element backwards with one query per systemId, so only the
			// trailing run of unstored folders is queued.
			for (i=sids.size()-1; i>=0; i--) {
				Cursor c = 
				    getCursorFor(db,
				    		    Folder.TABLENAME,
				    		    new String[] { "uuid", "systemId","name" },
						    "systemId IN (?)",
						    new String []{sids.get(i)},						    
						    null);
				if (c == null ||  c.getCount() <= 0) {
					toInsert.add(sids.get(i));
					if (c != null) c.close();
				}
				else {
					c.moveToFirst();
					while (!c.isAfterLast()) {						
						int uuidIDColumn = c.getColumnIndex("uuid");
						// Every row matching the systemId contributes its uuid, which becomes the
						// attachment point for the new folders.
						parentuuids.add(Integer.valueOf(c.getInt(uuidIDColumn)));
						c.moveToNext();
					}
					c.close();
					// stop at the first folder that is already stored
					break;
				}
			}
			// Walking toInsert backwards restores the list's original order, so parentuuids stays
			// ordered from ancestor to descendant. The row id returned by the insert serves as the
			// new folder's uuid.
			for (i = toInsert.size() - 1; i >= 0; i--) {
				parentuuids.add((int) tryInsertRowInFolder(db, folderMap.get(toInsert.get(i))));
			}
			// Links each entry to the one before it. The loop stops at index 1 because the first
			// entry gets no parent here, and a one-entry list writes no link.
			for (i = parentuuids.size() - 1; i > 0; i--) {
				tryInsertRowInFolderItem(db, parentuuids.get(i), parentuuids.get(i - 1));
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e)  {
			log.error("failed to insert folder path", e);
		} finally  {
			db.endTransaction();
		}
		// Reached only when an exception was caught and the transaction was not marked successful.
		return false;

	}

	/**
	 * Writes one kind=1 link with sequence 0. CONFLICT_IGNORE leaves any existing conflicting row
	 * alone and returns -1, which is only logged. On an exception it returns, and endTransaction
	 * then runs without the success mark.
	 */
	private void tryInsertRowInFolderItem(SQLiteDatabase db, int child, int parent) {
		db.beginTransaction();
		ContentValues vals;
		try {
			vals = new ContentValues();
			vals.clear();
			vals.put("kind", "1");
			vals.put("parentFolderUuid", parent);
			vals.put("itemUuid", child);
			vals.put("sequence", 0);
			long retval = db.insertWithOnConflict("folderitem", null, vals, SQLiteDatabase.CONFLICT_IGNORE);
			if (retval == -1) {
				log.error("failed to insert in ff table");
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return;
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Inserts the folder row with CONFLICT_FAIL and returns its row id. If the insert returns -1,
	 * the method returns -1 without marking the transaction successful. If it throws, row stays 0
	 * and 0 is returned.
	 */
	private long tryInsertRowInFolder(SQLiteDatabase db,  Folder target) {
		long row = -1;
		db.beginTransaction();
		try {
			row = 0;
			ContentValues cv = target.asContentValues();		
			String tname = target.getTableName();
			if ( (row =db.insertWithOnConflict(tname, null, cv, SQLiteDatabase.CONFLICT_FAIL)) == -1) {
				return -1;
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			log.error("tryInsertRowInFolder failed", e);
		} finally {
			db.endTransaction();
		}
		return row;	
	}
	
	
	/**
	 * Runs the child-list sync in an outer transaction and returns whether any target was
	 * classified for insert or update.
	 */
	public boolean  updateAllFolderStuff(final Iterable<Folder> vals, int parentFolderUUID) {
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean retval;
		db.beginTransaction();
		try {
			retval = internalInsertOrUpdateFolderTableFromSet(db, vals, parentFolderUUID); 
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return retval;
	}	
	/**
	 * Makes the children of parentFolderUUID match targets by systemId. Linked children missing
	 * from targets are deleted along with their folder rows, targets already in the folder table
	 * are relinked and updated, and the rest are inserted. For example, if the parent holds A and
	 * B and the targets are B and C, A is deleted, B is updated and C is inserted.
	 */
	private  boolean  internalInsertOrUpdateFolderTableFromSet (SQLiteDatabase db,  final Iterable<Folder> targets, int parentFolderUUID ) {
		ArrayList <String> sids = new ArrayList<String>();
		HashMap<String, Folder> folderMap = new HashMap<String, Folder>(); 
		for (Folder fd : targets) {
			String prikey = fd.getPrimaryKeyValue();
			sids.add(prikey); folderMap.put(prikey, fd); 
		}
		
		
		Set <String> toInsert = new HashSet <String> ();
		Set <String> toUpdate = new HashSet <String> ();
		Set <String> toDelete = new HashSet <String> ();
		
		db.beginTransaction();
		try  {
			
			// The parent id is concatenated as a decimal integer, while the systemIds are bound as
			// parameters with one placeholder each.
			Cursor whatwehavetodelete = db.rawQuery("select * from folder f JOIN folderitem fi on (fi.kind=1 AND fi.itemUuid=f.uuid) WHERE fi.parentFolderUuid="
					 + Integer.toString(parentFolderUUID)
					 + " AND f.systemId NOT IN (" + commaSeparatedQuestionMarksList(sids.size()) + ")", sids.toArray(new String[] {} )); int uuidColumn = whatwehavetodelete.getColumnIndex("uuid");
				        whatwehavetodelete.moveToFirst();
				        while (!whatwehavetodelete.isAfterLast()) {
				            int uuid = whatwehavetodelete.getInt(uuidColumn);
				            toDelete.add(String.valueOf(uuid));
				            whatwehavetodelete.moveToNext();
				        }	        
				        whatwehavetodelete.close();
			if (toDelete.size() >0) {
				tryDeleteRowInFolderAndFolderItem(db, toDelete);
			}
			
			
			
			
			// This lookup is not restricted to this parent, so a folder stored under another
			// parent counts as an update and also gains a link here.
			Cursor whatwehave = 
			    getCursorFor(db,
			    				Folder.TABLENAME,
			    				new String[] { "systemId", "name" },
					    		"systemId IN ("	+ commaSeparatedQuestionMarksList(sids.size()) + ")",
						    	sids.toArray(new String[] {} ),						    
						    	null);
			int systemIDColumn = whatwehave.getColumnIndex("systemId");
			whatwehave.moveToFirst();
			while (!whatwehave.isAfterLast()) {
				String systemId = whatwehave.getString(systemIDColumn);
				toUpdate.add(systemId);
				whatwehave.moveToNext();
			}
			whatwehave.close();

			// Now, figure out what's really new and what isn't.
			for (Folder ch : targets ) {			
				String prikey = ch.getPrimaryKeyValue();
				if (!toUpdate.contains(prikey)) {
					toInsert.add(prikey);
				}
			}

			int nadded = 0, nupdated = 0;

			for (String chpri : toInsert) {
				if (tryInsertRowInFolderAndFolderItem(db, folderMap.get(chpri), parentFolderUUID) == -1) {
					log.error("failed to insert channel %1$s", chpri);
				} else {
					nadded++;
				}
			}
			for (String chpri : toUpdate) {
				// INSERT OR REPLACE writes the link with the target's sequence and replaces any
				// row it conflicts with. If no folder has that systemId, the SELECT yields no row
				// and nothing is written.
				db.execSQL("INSERT OR REPLACE INTO folderitem (kind, parentFolderUuid, itemUuid, sequence) SELECT 1, ?, uuid, ? FROM folder WHERE systemId=?",
						new Object[] { parentFolderUUID, folderMap.get(chpri).getSequence(), chpri });
				if (!tryUpdateRow(db, folderMap.get(chpri))) {
					log.error("failed to update channel %1$s", chpri);
				} else {
					nupdated++;
				}
			}
			log.info("Folders: inserted %1$d, updated %2$d, total attempted %3$d", nadded, nupdated, folderMap.size());
			db.setTransactionSuccessful();
		} catch (Exception e)  {
			log.error("failed to insert folder");
		} finally  {
			db.endTransaction();
		}
		// The result comes from the sets filled before any write, so it can be true even when
		// inserts failed or an exception was caught afterwards.
		return !toInsert.isEmpty() || !toUpdate.isEmpty();
	}		
	/**
	 * Inserts the folder row and its link, using the target's sequence, inside one nested
	 * transaction and returns the new row id or -1. When the folder insert returns -1, the
	 * transaction is marked successful before returning so the enclosing sync is not rolled back.
	 * A conflicting link is ignored and logged.
	 */
	public long tryInsertRowInFolderAndFolderItem(SQLiteDatabase db,  Folder target, int parentFolderUUID) {
		long row = 0;
		db.beginTransaction();
		try {
			
			ContentValues cv = target.asContentValues();		
			String tname = target.getTableName();
			if ( (row =db.insertWithOnConflict(tname, null, cv, SQLiteDatabase.CONFLICT_FAIL)) == -1) {
				db.setTransactionSuccessful();
				return -1;
			}
			
			ContentValues vals;
			vals = new ContentValues();
			vals.clear();
			vals.put("kind", "1");
			vals.put("parentFolderUuid", parentFolderUUID);
			vals.put("itemUuid", row);
			vals.put("sequence", target.getSequence());
			long retval = db.insertWithOnConflict("folderitem", null, vals, SQLiteDatabase.CONFLICT_IGNORE);
			if (retval == -1)
				log.error("failed to insert in ff table");

			db.setTransactionSuccessful();
		} catch (Exception e)
		{
			log.error("tryInsertRowInFolderAndFolderItem failed",e);
			// A conflict under CONFLICT_FAIL throws from the folder insert, before row is set; that
			// insert wrote nothing, so the enclosing batch keeps its other rows.
			if (row == 0) {
				row = -1;
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
		}
		return row;
	}

	/**
	 * Deletes the links that name these uuids as the item, then the folder rows themselves,
	 * binding the same array both times. An exception leaves this nested transaction unmarked.
	 */
	public void tryDeleteRowInFolderAndFolderItem(SQLiteDatabase db, Set<String> uuids) {
		db.beginTransaction();
		try {
			String [] unique_ids = uuids.toArray(new String[] {} );
				wipeRowsWhere(db, "folderitem", 
						"kind=1 AND itemUuid IN ( " + commaSeparatedQuestionMarksList(uuids.size()) + " )",  
						unique_ids);		
				
				wipeRowsWhere(db, "folder", 
						"uuid IN ( " + commaSeparatedQuestionMarksList(uuids.size()) + " )",  
						unique_ids);		
				 
				
			db.setTransactionSuccessful();
		} catch (Exception e) {
			log.error("tryDeleteRowInFolderAndFolderItem failed", e);
		} finally {
			db.endTransaction();
		}
	}
	
	
	// Getting the children of a folder
	
	
	private Vector<Folder> getFoldersGivenThisCursor(Cursor cursor) {
		// Reads every row into a Folder in cursor order and closes the cursor. An empty cursor
		// yields an empty Vector.
		Vector<Folder> folders = new Vector<Folder>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Folder folder = Folder.createFolderObjectFromThisCursorPosition(cursor, true);
			folders.add(folder);
			cursor.moveToNext();
		}
		cursor.close();
		return folders;
	}
	
	/**
	 * Returns the child rows ordered by ascending sequence, or null if the query throws.
	 */
	private Cursor internalGetChildFoldersGivenParentFolderId (SQLiteDatabase db,  int folderuuid) {
		Cursor ret = null;
		try {
			
			
			ret = db.rawQuery("SELECT * FROM folderitem fi JOIN folder f on (fi.kind=1 AND fi.itemUuid = f.uuid) WHERE fi.parentFolderUuid=? ORDER BY fi.sequence ASC", new String[] { Integer.toString(folderuuid)});
		} catch (Exception e) {
			log.error("internalGetChildFoldersGivenParentFolderId failed: %1$s", e, e.getMessage());
		}
		return ret;
	}
	
	/**
	 * The cursor is returned from inside the transaction but read and closed only after the
	 * transaction has ended.
	 */
	public Vector<Folder> getChildFoldersGivenParentFolderId (int folderuuid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		Cursor c;
		try {
			c= internalGetChildFoldersGivenParentFolderId(db, folderuuid);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return getFoldersGivenThisCursor(c);
	}
	
	
	
	//Getting the details about a folder 
	
	public Folder getFolderById (int folderuuid) {
		// Looks up a folder by uuid. getFolder(Cursor) returns null when no row matches.
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		Cursor c;
		try {
			c = db.rawQuery("SELECT folder.* FROM folder where folder.uuid=?", new String[] {Integer.toString(folderuuid)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return getFolder(c);
	}
	
	/**
	 * This join uses parentFolderUuid, so each returned row describes a parent of the given item,
	 * not a child.
	 */
	private Cursor internalJoinParentFolderInfoGivenFolderId(SQLiteDatabase db,  int folderuuid) {
		Cursor ret = null;
		try {
			ret = db.rawQuery("SELECT * FROM folderitem fi JOIN folder f on (fi.kind=1 AND fi.parentFolderUuid = f.uuid) WHERE fi.itemUuid=?", 
					new String[] {Integer.toString(folderuuid)});
		} catch (Exception e) {
			log.error("internalJoinParentFolderInfoGivenFolderId failed: %1$s", e, e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Returns the Folder from the last row, so with several parents the last one wins, and returns
	 * null for an empty cursor.
	 */
	private Folder getFolderGivenThisCursorAfterJoin(Cursor cursor) {
		Folder retfolder = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			retfolder = Folder.createFolderObjectFromThisCursorPosition(cursor, true);
			cursor.moveToNext();
		}
		cursor.close();
		return retfolder;
	}
	
	/**
	 * Resolves the systemId to a uuid through getFolder, which opens its own nested transaction,
	 * then joins to the parent. Returns null if the folder is unknown. Integer.parseInt throws if
	 * the uuid is not numeric.
	 */
	public Folder getParent(String systemid)
	{
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c=null;
		db.beginTransaction();
		try {
			Folder f =getFolder(systemid);
			if (f != null)
			{
				String uuid=f.getUUID();
				c = internalJoinParentFolderInfoGivenFolderId(db,Integer.parseInt(uuid));
			}
			db.setTransactionSuccessful();
			
		} 
		finally
		{
			db.endTransaction();				
		
		}
	  if (c == null)
		  return null;
	  return getFolderGivenThisCursorAfterJoin(c);
	}

	/**
	 * Looks up a folder by systemId. When several rows match, the last one read is returned.
	 */
	public Folder getFolder(String systemId)
	{
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c;
		db.beginTransaction();
		try {
			
			c = internalGetFolder(db, systemId);
			db.setTransactionSuccessful();
		}	
		finally
		{
			db.endTransaction();
		}
		return getFolder(c);
	}
	
	private Cursor internalGetFolder(SQLiteDatabase db,  String systemId) {
		Cursor ret = null;
		try {
			ret = db.rawQuery("SELECT folder.* FROM folder where folder.systemid=?", new String[] {systemId});
		} catch (Exception e) {
			log.error("internalGetFolder failed: %1$s", e, e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Builds the Folder from the last row, using the single-argument factory rather than the
	 * two-argument form the join readers use.
	 */
	private Folder getFolder(Cursor cursor) {
		Folder retfolder = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			retfolder = Folder.createFolderObjectFromThisCursorPosition(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return retfolder;
	}
	
	
	/**
	 * Clears both tables inside one transaction, so neither is left emptied without the other.
	 */
	public void wipeSearchFolder()
	{
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		try 
		{	
			db.execSQL("DELETE FROM folder");
			db.execSQL("DELETE FROM folderitem");
			db.setTransactionSuccessful();
		}
		finally 
		{
			db.endTransaction();
		}
	}
}
