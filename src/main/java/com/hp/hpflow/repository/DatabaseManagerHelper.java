/*
 * Opens the app's SQLite database file and, when the file is first created, builds its schema from
 * SQL statements read from a bundled asset. executeStatementsFromAsset is the shared path: it
 * opens the asset, runs each non-empty line not starting with '#' inside one transaction, and
 * commits only when every line succeeds. onUpgrade has an empty body, so raising the version
 * leaves existing tables as they are.
 */
package com.hp.hpflow.repository;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.hpflow.ALog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseManagerHelper extends SQLiteOpenHelper {

	private final static ALog log;
	static {
		log  = new ALog("dbhelper", false);
	}
	
	public final static String FOLDER_ITEM_TABLE = "folderitem";

	private final Context context;
	private static String getDbName() {
		return "hpflow.db";
	}
	private final static String baseSchemaPath = "schema/base";

	public DatabaseManagerHelper(Context context, int databaseVersion) {
		super(context, getDbName(), null,databaseVersion);
		this.context=context;
	}

	/**
	 * Returns null instead of throwing when the asset cannot be opened, so callers must check for
	 * null.
	 */
	private InputStream openSchemaCommands(String pathname) {
		InputStream infin=null;
		AssetManager amgr=context.getAssets();
		try {
			infin=amgr.open(pathname);
		} catch (IOException e) {
			log.error("getInputStreamForBaseSchema: Cannot load base database schema file: %1$s",e,pathname);
			e.printStackTrace();
		}
		return infin;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		log.info("Create database");
		// just get the schema and hand off
		executeStatementsFromAsset(db, baseSchemaPath,false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each line must hold one complete statement, because lines are passed to execSQL one at a
	 * time and a statement is never joined across lines. Returns false if the asset is missing or
	 * any statement throws.
	 */
	public boolean executeStatementsFromAsset(SQLiteDatabase db,
			String pathname, boolean ignoreErrors) {
		InputStream i = openSchemaCommands(pathname);
		if (i == null) {
			return false;
		}
		BufferedReader r=new BufferedReader(new InputStreamReader(i));
		db.beginTransaction();
		String line=null;
		try {
			while((line=r.readLine())!=null) {
				try {
					log.info("Execute sql: %1$s", line);
					// skip empty lines and '#' comment lines
					if (line.length()==0 || line.charAt(0)=='#') {
						continue;
					}
					db.execSQL(line);
				} catch (Exception e) {
					log.error("sql execute failed, sql is %1$s",e,line);
					// Returning here skips setTransactionSuccessful; the finally block still
					// closes the reader and ends the transaction, which rolls back every earlier
					// statement.
					return false;
				}
			}
			db.setTransactionSuccessful();
			return true;
		} catch (IOException e) {
			log.error("sql execute failed",e);
			e.printStackTrace();
		} finally {
			try {
				r.close();
			} catch (IOException e) {
				log.error("close of buffered reader failed",e);
				e.printStackTrace();
			}
			db.endTransaction();
		}
		// Reached only when reading the asset throws IOException; the transaction was never marked
		// successful, so its statements were rolled back.
		return true;
	}
}
