/*
 * Records transfer progress in the download_jobs table through the base class's query, insert,
 * update and delete helpers, running each operation in its own write transaction. transferStart
 * has to run first. It finds the document by system id, copies that document's uuid into the
 * transfer as its document key and inserts the transfer with status 1. transferComplete and
 * transferFailed later find the transfer row by that document key, copy its uuid into the object
 * and update the status to 2 or 3. deleteBriefcaseFile removes every transfer row for a document
 * key.
 */
package com.hp.hpflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.hpflow.repository.AbstractDatabaseManager;
import com.hp.hpflow.repository.DatabaseManagerHelper;

public class TransferJobManager extends AbstractDatabaseManager<Transfer> {	
	
	private static final ALog log = new ALog("djm", false);	
	
	/**
	 * These are the status codes written to the status column; 0 is the default set by the
	 * Transfer constructor.
	 */
	private static final int TRANSFER_STARTED = 1;
	private static final int TRANSFER_COMPLETED = 2;
	private static final int TRANSFER_FAILED = 3;
	
	public TransferJobManager(DatabaseManagerHelper helper){
		super(helper);	
	}
	
	public boolean transferStart(Transfer target) {		
		SQLiteDatabase db = this.helper.getWritableDatabase();
		// A change is committed only if setTransactionSuccessful runs before endTransaction in the
		// finally block; an early return or an exception ends the transaction without committing
		// it.
		db.beginTransaction();		
		try {
			Cursor whatwehave = this.getCursorFor(db, 
					Document.getDBTable(), new String[] {},							
					"systemId= ?", 
					new String[] {target.getDocumentSystemuuid()},
					null);
			
			// A null cursor reports failure before anything is written.
			if (whatwehave == null) {
				return false;
			}
			
			// create the process in the database
			whatwehave.moveToFirst();
			// Only the first matching document is used; the result of moveToFirst is not checked,
			// and reading from an empty cursor throws, which the catch below turns into false.
			target.setDocumentUUID(whatwehave.getInt(whatwehave.getColumnIndex("uuid")));
			target.setStatus(TRANSFER_STARTED);
			this.tryInsertRow(db, target);			
			db.setTransactionSuccessful();						
			
		} catch (Exception e) {
			// Any exception, from the lookup or from the insert, gives false, and the finally
			// block then ends the transaction without committing.
			return false;
		} finally {
			db.endTransaction();
		}
		return true;				
	}
	
	/**
	 * The target's document key must already be set, normally by transferStart on the same object;
	 * if several rows match, only the first one's uuid is used. Unlike transferStart, exceptions
	 * here reach the caller after the transaction is rolled back.
	 */
	public void transferComplete(Transfer target) {
		SQLiteDatabase db = this.helper.getWritableDatabase();
		db.beginTransaction();		
		try {
			Cursor whatwehave = this.getCursorFor(db, 
					Transfer.getDBTable(), new String[] {},							
					Transfer.documentUuidDBKey + "= ?", 
					new String[] {Integer.toString(target.getDocumentUUID())},
					null);
			
			if (whatwehave == null) {
				return;
			}
			
			whatwehave.moveToFirst();
			target.setUUID(whatwehave.getInt(whatwehave.getColumnIndex(Transfer.uuidDBKey)));
			target.setStatus(TRANSFER_COMPLETED);
			this.tryUpdateRow(db, target);			
			db.setTransactionSuccessful();						
			
		} finally {
			db.endTransaction();
		}		
	}
	
	/**
	 * Uses the same lookup as transferComplete but stores status 3.
	 */
	public void transferFailed(Transfer target) {
		SQLiteDatabase db = this.helper.getWritableDatabase();
		db.beginTransaction();		
		try {
			Cursor whatwehave = this.getCursorFor(db, 
					Transfer.getDBTable(), new String[] {},							
					Transfer.documentUuidDBKey + "= ?", 
					new String[] {Integer.toString(target.getDocumentUUID())},
					null);
			
			if (whatwehave == null) {
				return;
			}
			
			whatwehave.moveToFirst();
			target.setUUID(whatwehave.getInt(whatwehave.getColumnIndex(Transfer.uuidDBKey)));
			target.setStatus(TRANSFER_FAILED);
			this.tryUpdateRow(db, target);			
			db.setTransactionSuccessful();						
			
		} finally {
			db.endTransaction();
		}	
		
	}

	public void deleteBriefcaseFile(int uuid) {
		SQLiteDatabase db = helper.getReadableDatabase();							
		db.beginTransaction();
		try {
			// This filters on the document key, not the transfer row key, so every transfer
			// recorded for that document is deleted.
			this.wipeRowsWhere(db, Transfer.getDBTable(), Transfer.documentUuidDBKey + "=?", new String[]{String.valueOf(uuid)});			
			db.setTransactionSuccessful();	
		} finally {
			db.endTransaction();
		}
	}
	
	
	
}
