/*
 * Lets an object describe itself as one table row: insert and update values, table name, primary
 * key.
 */
package com.hp.hpflow.interfaces;

import android.content.ContentValues;

public interface Databaseable {
	public ContentValues asContentValues();
	public ContentValues asContentValuesForUpdate();
	public String getTableName();
	public String getPrimaryKeyFieldName();
	public String getPrimaryKeyValue();
}
