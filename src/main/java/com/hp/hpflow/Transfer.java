/*
 * Models one row of the download_jobs table: an integer row key, the document's integer key and an
 * integer status, plus a document system id string that is kept in memory only and never written.
 * The Databaseable methods give the database base class the table name, the primary key name and
 * value, and the column values to insert or update.
 */
package com.hp.hpflow;

import android.content.ContentValues;
import android.database.Cursor;

import com.hp.hpflow.interfaces.Databaseable;

public class Transfer implements Databaseable {
	
	public static final String uuidDBKey = "uuid";
	
	public static final String documentUuidDBKey = "documentUuid";
	
    public static final String statusDBKey = "status";
	
	private static final ALog log = new ALog("downloadJob", false);

	private int documentUuid;
	private String documentSystemuuid;
	private int uuid;
	private int status;

	
	private static String DOWNLOAD_JOB_TABLE = "download_jobs";
	public static String getDBTable(){
		return DOWNLOAD_JOB_TABLE;
	}
	
	/**
	 * Returns the integer row key as a decimal string and also serves as getPrimaryKeyValue, so an
	 * object whose key was never set reports "0".
	 */
	public String getUUID() {
		return Integer.toString(uuid);
	}
	
	public int getDocumentUUID() {
		return this.documentUuid;
	}
	
	public void setDocumentUUID(int docuuid) {
		this.documentUuid = docuuid;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String getTableName() {
		return getDBTable();
	}

	@Override
	public ContentValues asContentValues() {
		return asContentValuesForUpdate();
	}

	/**
	 * Inserts and updates write the same two columns; uuid is not among them and
	 * documentSystemuuid is never stored.
	 */
	@Override
	public ContentValues asContentValuesForUpdate() {				
		ContentValues ret = new ContentValues();
		ret.put(documentUuidDBKey, documentUuid);
		ret.put(statusDBKey, status);
		return ret;
	}

	@Override
	public String getPrimaryKeyFieldName() {
		return uuidDBKey;
	}

	@Override
	public String getPrimaryKeyValue() {
		return getUUID();
	}

	/**
	 * Constructors
	 * @param documentSystemuuid 
	 */
	public Transfer(String documentSystemuuid) {		
		setDocumentSystemuuid(documentSystemuuid);
		// A new transfer starts at status 0, below the started value 1 that the manager assigns.
		status = 0;		
	}
	
	/**
	 * Reads the three stored columns by name from the cursor's current row, so the caller must
	 * already have moved the cursor onto a row; documentSystemuuid stays null.
	 */
	private Transfer(Cursor values) {
		this.uuid = values.getInt(values.getColumnIndex(uuidDBKey));
		this.documentUuid = values.getInt(values.getColumnIndex(documentUuidDBKey));
		this.status = values.getInt(values.getColumnIndex(statusDBKey));
	}

	public String getDocumentSystemuuid() {
		return documentSystemuuid;
	}

	public void setDocumentSystemuuid(String documentSystemuuid) {
		this.documentSystemuuid = documentSystemuuid;
	}

	public void setUUID(int uuid) {
		this.uuid = uuid;
	}

}
