/*
 * Keeps the local document table and its folderitem links in step with incoming lists of
 * documents, and reads them back as Document objects. A sync enters through
 * updateAllDocumentStuff, which opens a transaction around
 * internalInsertOrUpdateDocumentTableFromSet. That method sorts targets by systemId into delete,
 * insert and update sets and hands them to row-level helpers, each of which opens its own nested
 * transaction. Reads build Documents from cursors, either over a folder's linked items or over
 * every document with a positive download date; setDownloadDate and resetDownloadDate switch that
 * date on and off.
 */
package com.hp.hpflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.hpflow.repository.AbstractDatabaseManager;
import com.hp.hpflow.repository.DatabaseManagerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class DocumentManager extends AbstractDatabaseManager<Document> {
	private static final ALog log = new ALog("fm", false);

	/**
	 * Builds the placeholder list for SQL IN clauses: len 3 gives "?,?,?" and len 0 gives an empty
	 * string, so callers then produce "IN ()".
	 */
	private static String commaSeparatedQuestionMarksList(int len) {
		StringBuilder sb = new StringBuilder();
		for (int ct = 0; ct < len; ct++ ) {			
			if (ct == 0) {
				sb.append("?");
			} else {
				sb.append(",?");
			}
		}
		return sb.toString();
	}

	public DocumentManager(DatabaseManagerHelper dmhelper) {
		super(dmhelper);
	}

	/**
	 * This form syncs the documents held in vals and discards the changed-or-not result the other
	 * overload returns.
	 */
	public void
	updateAllDocumentStuff(DocumentManager.
	WhoppingBigDocumentJSONReturnValue vals,	
	int parentFolderUUID) {
		
		SQLiteDatabase db = this.helper.getWritableDatabase();
		// Android nests transactions, so everything commits only if every inner transaction was
		// marked successful. When the inner method catches an error without marking its
		// transaction, this endTransaction rolls the whole batch back.
		db.beginTransaction();
		try	{
			internalInsertOrUpdateDocumentTableFromSet(db, vals.documents, parentFolderUUID);	
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public boolean updateAllDocumentStuff(Iterable<Document> vals, int parentFolderUUID) {	
		boolean retval;
		SQLiteDatabase db = this.helper.getWritableDatabase();
		db.beginTransaction();
		try	{
			retval = internalInsertOrUpdateDocumentTableFromSet(db, vals, parentFolderUUID);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return retval;
	}

	/**
	 * Makes the folder's documents match targets, keyed by systemId: linked documents missing from
	 * targets are deleted, stored ones are updated (and linked to the folder if they were not), and
	 * the rest are inserted and linked. A later duplicate systemId replaces an earlier one. Empty
	 * targets deletes every document linked to the folder, since NOT IN () matches all rows.
	 */
	private boolean internalInsertOrUpdateDocumentTableFromSet(SQLiteDatabase db, Iterable<Document> targets, int parentFolderUuid) {


		// toInsert and toUpdate hold systemIds, while toDelete holds local uuids converted to
		// strings.
		Set<String> toInsert;
		Set<String> toUpdate;
		Set<String> toDelete;
		ArrayList<String> sids = new ArrayList<String>();
		HashMap<String, Document> documentsMap = new HashMap<String, Document>();
		// targets is iterated again further down, so the Iterable must yield the same documents a
		// second time.
		for (Document fd : targets) {
			String prikey = fd.getPrimaryKeyValue();
			sids.add(prikey);
			documentsMap.put(prikey, fd);
		}



		toInsert = new HashSet<String>();
		toUpdate = new HashSet<String>();
		toDelete = new HashSet<String>();

		db.beginTransaction();
		try{  
			//reflect deletes in the database
			Cursor whatwehavetodelete = db.rawQuery("select * from document d JOIN folderitem fi on (fi.kind=0 AND fi.itemUuid=d.uuid) WHERE fi.parentFolderUuid=" + Integer.toString(parentFolderUuid) + " AND d.systemId NOT IN (" + commaSeparatedQuestionMarksList(sids.size()) + ")",
					sids.toArray(new String[0]));
			// The query above places the folder id directly in the SQL and binds the systemIds.
			// For folder 7 and targets A and B, the clause reads "parentFolderUuid=7 AND
			// d.systemId NOT IN (?,?)".
			int uuidColumn = whatwehavetodelete.getColumnIndex("uuid");
			whatwehavetodelete.moveToFirst();
			while (! whatwehavetodelete.isAfterLast()) {
				int uuid  = whatwehavetodelete.getInt(uuidColumn);
				toDelete.add(String.valueOf(uuid));
				whatwehavetodelete.moveToNext();
			}
			whatwehavetodelete.close();
			// Deletes run before the inserts and updates, so rows dropped from the folder are gone
			// before new links are written.
			if (toDelete.size() > 0) {
				tryDeleteRowInDocumentAndFolderItem(db, toDelete);
			}


			// Documents already stored are updated, the rest are inserted.
			Cursor whatwehave = getCursorFor(db,
					Document.getDBTable(),
					new String[] {Document.systemDBKey, Document.nameDBKey},
					Document.systemDBKey + " IN (" + commaSeparatedQuestionMarksList(sids.size()) + ")",
					sids.toArray(new String[0]), null);
			// A systemId matches here if it is stored at all, even when it is linked only to
			// another folder, and such a document goes to the update set.
			int systemIDColumn = whatwehave.getColumnIndex(Document.systemDBKey);
			whatwehave.moveToFirst();
			while (!whatwehave.isAfterLast()) {
				String systemId = whatwehave.getString(systemIDColumn);
				toUpdate.add(systemId);
				whatwehave.moveToNext();
			}
			whatwehave.close();
			for(Document ch: targets) {
				String prikey = ch.getPrimaryKeyValue();
				if (!toUpdate.contains(prikey)) {
					toInsert.add(prikey);
				}
			}
			int nadded = 0;
			int nupdated = 0;
			for (String chpri : toInsert) {
				// documentsMap holds the last target seen for each systemId, so that one is the
				// document inserted.
				if (tryInsertRowInDocumentAndFolderItem(db, documentsMap.get(chpri), parentFolderUuid) == -1) {
					log.error("failed to insert document %1$s", chpri);
				} else {
					nadded += 1;
				}
			}
			for (String chpri : toUpdate) {
				// Resolves the document's uuid from its systemId and links it to this folder with
				// the target's sequence. Arguments bind in order: folder, sequence, systemId.
				db.execSQL("INSERT OR REPLACE INTO folderitem (kind, parentFolderUuid, itemUuid, sequence) SELECT 0, ?, uuid, ? FROM document WHERE systemId=?",
						new Object[] { parentFolderUuid, documentsMap.get(chpri).getSequence(), chpri });
				if (! tryUpdateRow(db, documentsMap.get(chpri))) {
					log.error("failed to update document %1$s", chpri);
				} else {
					nupdated += 1;
				}
			}
			log.info("Documents: inserted %1$d, updated %2$d, total attempted %3$d",
					nadded, nupdated, documentsMap.size());
			db.setTransactionSuccessful();
		}
		catch (Exception e){
			log.error("failed to insert folder");
		}
		finally{        
			db.endTransaction();
		} 
		// Gives true when at least one target had been sorted before any failure, whether or not
		// its write then succeeded.
		return ! (toInsert.isEmpty() && toUpdate.isEmpty()); 
	}

	
	/**
	 * Inserts the document, then a folderitem row linking it to the folder. Gives -1 when the
	 * document insert is rejected, and the new rowid on success. A rejected insert writes nothing,
	 * so its transaction is still marked successful and the enclosing batch goes on.
	 */
	public long tryInsertRowInDocumentAndFolderItem(SQLiteDatabase db, Document target, int parentFolderUuid) {
		// Starting at 0 lets the catch tell whether the document insert threw before assigning
		// row.
		long row = 0;
		db.beginTransaction();
		try{ 	
			ContentValues cv = target.asContentValues();
			String tname = target.getTableName();			
			row = db.insertWithOnConflict(tname, null, cv, SQLiteDatabase.CONFLICT_FAIL);
			if (row==-1) {
				db.setTransactionSuccessful();
				return row;
			}
			ContentValues vals = new ContentValues();
			vals.clear();
			// kind 0 marks a document link; every query in this class filters folderitem on that
			// value.
			vals.put("kind", "0");
			vals.put("parentFolderUuid", parentFolderUuid);
			vals.put("itemUuid", row);
			vals.put("sequence", target.getSequence());
			// Under CONFLICT_IGNORE a link that already exists gives -1, which is only logged; the
			// document row stays inserted.
			if (db.insertWithOnConflict("folderitem", null, vals, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
				log.error("failed to insert in ff table");
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e){
			log.error("tryInsertRowInDocumentAndFolderItem failed", e);
			// A conflict under CONFLICT_FAIL throws from the document insert, before row is set.
			if (row == 0) {
				row = -1;
				db.setTransactionSuccessful();
			}
		}
		finally {
			db.endTransaction();
		} 
		return row;		
	}

	
	private void tryDeleteRowInDocumentAndFolderItem(SQLiteDatabase db,
			Set<String> uuids) {
		db.beginTransaction();
		try{ 	
			String [] unique_ids = uuids.toArray(new String[]{});
			// The same uuid arguments are bound to both deletes. Links are removed before the
			// document rows they point to.
			wipeRowsWhere(db, "folderitem",
					"kind=0 AND itemUuid IN ( " + commaSeparatedQuestionMarksList(uuids.size())
					+ " )", unique_ids);
			wipeRowsWhere(db, "document",
					"uuid IN ( " + commaSeparatedQuestionMarksList(uuids.size()) + " )", unique_ids);
			db.setTransactionSuccessful();
		}
		catch (Exception e){
			// The transaction is not marked, so the enclosing one will roll back as well.
			log.error("tryDeleteRowInDocumentAndFolderItem failed", e);
		}
		finally {
			db.endTransaction();
		} 
	}

	/**
	 * Reads every row from the first onward and closes the cursor, which the caller must not use
	 * afterwards.
	 */
	private Vector<Document> getDocumentsGivenThisCursor(Cursor cursor) {
		Vector<Document> documents  = new Vector<Document>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Document document = Document.createDocumentObjectFromThisCursorPosition(cursor);
			documents.add(document);
			cursor.moveToNext();
		}
		cursor.close();
		return documents;
	}

	private Cursor internalGetChildDocumentsGivenParentFolderId(SQLiteDatabase db, int folderuuid) {
		Cursor ret = null;
		try {
			// SELECT * over the join brings in folderitem's sequence column, which fills each
			// Document's sequence; rows come in ascending sequence order. On a query failure the
			// method gives null.
			ret = db.rawQuery("SELECT * FROM folderitem fi "
					+ "JOIN document d on (fi.kind=0 AND fi.itemUuid = d.uuid) "
					+ "WHERE fi.parentFolderUuid=? "
					+ "ORDER BY fi.sequence ASC",
					new String[]{Integer.toString(folderuuid)});
		} catch (Exception e) {
			log.error("internalGetChildDocumentsGivenParentFolderId failed: %1$s", e, e.getMessage());
		}
		return ret;
	}

	public Vector<Document> getChildDocumentsGivenParentFolderId(int folderuuid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c;
		// The transaction covers only the query; the rows are read after it has ended.
		db.beginTransaction();
		try {
			c = internalGetChildDocumentsGivenParentFolderId(db, folderuuid);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return getDocumentsGivenThisCursor(c);
	}
	
	/**
	 * This is for Document items only.
	 * @param file
	 */
	public boolean removeDocumentByUUID(RTFile file) {
		boolean success = false;
		if(file != null){
			// kind = 0 limits the delete to document links; the uuid is formatted as a decimal
			// string to match the bound parameter.
			boolean wipeFromFolderItemsTable = wipeRowsWhere(helper.getReadableDatabase(), "folderitem", "itemUuid = (?) AND kind = 0", new String[] {String.format("%1$d", file.getUuid())});
			//Wipe from Document table
			boolean wipeFromDocumentTable = wipeRowsWhere(helper.getReadableDatabase(), Document.getDBTable(), "uuid = (?)", new String[] {String.format("%1$d", file.getUuid())});
			//Delete File from Storage
			if(file.isDown()){
				String filepath = file.getStoragePath();
				if (filepath != null) {
					new File(filepath).delete();
				}
			}
			success = wipeFromFolderItemsTable && wipeFromDocumentTable;
		}
		return success;
	}
	
	/**
	 * Gives false only when the update throws. An update matching no row still gives true.
	 */
	public boolean tryUpdateRowWithDate(SQLiteDatabase db, Document target) {
		long updatedRows;
		db.beginTransaction();
		try{
			updatedRows = db.updateWithOnConflict(target.getTableName(),
					target.asContentValuesForUpdateWithDate(),
					String.format("%1$s = ?", target.getPrimaryKeyFieldName()),
					new String[] {target.getPrimaryKeyValue()},
					SQLiteDatabase.CONFLICT_FAIL);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			log.error("tryUpdateRowWithDate failed", e);
			return false;
		}
		finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Stamps the current time in milliseconds since the epoch by reading the row, changing the
	 * date and writing it back. It gives false only when no cursor comes back, and true even if
	 * the update fails.
	 */
	public boolean setDownloadDate(String documentSystemId){
		SQLiteDatabase db = this.helper.getWritableDatabase();
		db.beginTransaction();
		try	{
			Cursor whatwehave = getCursorFor(db,
					Document.getDBTable(),
					new String[] {},
					Document.systemDBKey+"= ?",
					new String[] {documentSystemId},
					null);
			if (null == whatwehave) {
				return false;
			}
			whatwehave.moveToFirst();
			Document updatedDocument = Document.createDocumentObjectFromThisCursorPosition(whatwehave);

			updatedDocument.setDownloadDate((new Date()).getTime());
			tryUpdateRowWithDate(db, updatedDocument);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Writing 0 removes the document from getBriefcaseFiles, which selects only rows whose
	 * downloadDate is above 0.
	 */
	public boolean resetDownloadDate(String documentSystemId) {
		SQLiteDatabase db = this.helper.getWritableDatabase();
		db.beginTransaction();
		try	{
			Cursor whatwehave = getCursorFor(db,
					Document.getDBTable(),
					new String[] {},
					Document.systemDBKey+"= ?",
					new String[] {documentSystemId},
					null);
			if (null == whatwehave) {
				return false;
			}
			whatwehave.moveToFirst();
			Document updatedDocument = Document.createDocumentObjectFromThisCursorPosition(whatwehave);

			updatedDocument.setDownloadDate(0L);
			tryUpdateRowWithDate(db, updatedDocument);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Lists every document with a positive download date, ordered by name, whatever folder it
	 * belongs to.
	 */
	public Vector<Document> getBriefcaseFiles(){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c;
		db.beginTransaction();
		try {
			c = internalGetBriefcase(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return getDocumentsGivenThisCursor(c);
	}
	private Cursor internalGetBriefcase(SQLiteDatabase db) {
		Cursor ret = null;
		try {
			ret = db.rawQuery("SELECT * FROM document d WHERE d.downloadDate > 0 ORDER BY d.name ASC", null);
		} catch (Exception e) {
			log.error("internalGetBriefcase failed: %1$s", e, e.getMessage());
		}
		return ret;
	}
	
	/**
	 * This is an inner class, not a static one, so creating it needs a DocumentManager instance.
	 * Its documents list starts out empty.
	 */
	public class WhoppingBigDocumentJSONReturnValue {
		public Vector<Document> documents;		
		public WhoppingBigDocumentJSONReturnValue() {
			documents = new Vector<Document>();			
		}
	}
}
