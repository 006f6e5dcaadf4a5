package com.hp.hpflow.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.hpflow.ALog;
import com.hp.hpflow.interfaces.Databaseable;

import java.util.Arrays;

/**
 * Shared base type for all classes that manage wrapper types around particular sqlite (android) tables
 * 
 */
public abstract class AbstractDatabaseManager<objType extends Databaseable> {

	private final static ALog log;
	static {
		log=new ALog("db",false);
	}
	protected final DatabaseManagerHelper helper;
	
	public AbstractDatabaseManager(DatabaseManagerHelper helper) {
		this.helper=helper;
	}

	/**
	 * try to delete a set of rows where the selection matches those given by the parameters.
	 * 
	 * @param db
	 *            is the database to operate on
	 * @param tableName
	 *            is the actual table name
	 * @param whereClause
	 *            is the selection clause, with placeholders in it
	 * @param whereClauseArguments
	 *            are the arguments being substituted into the place holders
	 * @return true if the operation succeeded, false otherwise.
	 */
	protected boolean wipeRowsWhere(SQLiteDatabase db,String tableName, String whereClause,String[] whereClauseArguments) {
		// SQLiteDatabase.delete with a null clause removes every row, so a null clause is refused
		// instead.
		if (whereClause==null) {
			log.error("Failed to delete rows: where clause is null");
			return false;
		}
		if (whereClauseArguments==null) {
			whereClauseArguments=new String[0];
		}
		// endTransaction in finally rolls back unless setTransactionSuccessful was reached.
		db.beginTransaction();
		try {
			db.delete(tableName,whereClause,whereClauseArguments);
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			log.error("Failed to delete rows for where clause %1$s, arguments %2$s", e,whereClause,Arrays.toString(whereClauseArguments));
			return false;
		} finally {
			db.endTransaction();
		}
	}

	public boolean tryInsertRow(SQLiteDatabase db,objType target) {
		db.beginTransaction();
		try {
			ContentValues cv=target.asContentValues();
			String tname=target.getTableName();
			// With CONFLICT_FAIL a constraint clash, such as a duplicate key, leaves the existing
			// row alone and returns -1. The transaction then ends without being marked successful.
			long row=db.insertWithOnConflict(tname, null,cv, SQLiteDatabase.CONFLICT_FAIL);
			if (row==-1) {
				return false;
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			log.error("tryInsertRow failed", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}
	public boolean tryUpdateRow(SQLiteDatabase db,objType target) {
		db.beginTransaction();
		try {
			// Matches on the primary key alone. Zero matching rows is not treated as failure.
			long rowsUpdated=db.updateWithOnConflict(target.getTableName(),target.asContentValuesForUpdate() ,
												String.format("%1$s = ?", target.getPrimaryKeyFieldName()), 
												new String[]{target.getPrimaryKeyValue()},
												SQLiteDatabase.CONFLICT_FAIL);
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			log.error("tryUpdateRow failed", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * The caller owns the returned cursor and must close it. A null fieldNames selects all
	 * columns, and a null orderField leaves the order unspecified.
	 */
	public Cursor getCursorFor(SQLiteDatabase db,String tablename,String[] fieldNames,String whereClause,String[] whereClauseValues,String orderField) {
		return db.query(tablename,fieldNames,whereClause,whereClauseValues,null,null,orderField);
	}

}
