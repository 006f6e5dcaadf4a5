/*
 * Keeps the searchfolder table and its searchfolderitem link table in step with folder data
 * received from the server. JSON responses are parsed into SearchFolder objects, and then, inside
 * a transaction, each folder is compared by system id with the stored rows and either inserted,
 * updated when its name changed, or left alone. Each insert also adds a kind 1 link row that
 * places the new folder under a parent uuid. Read methods open a transaction and run a raw query,
 * then turn the cursor into SearchFolder objects, using joins on the link table when child or
 * parent folders are needed.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that deals with getting/setting search folders in the database.
 */
public class SearchFolderManager extends AbstractDatabaseManager<SearchFolder> {
    private static final ALog log = new ALog("fm",false);

    /**
     * Builds the placeholder list for an SQL IN clause, one "?" for each bound argument; len 3
     * gives "?,?,?" and len 0 gives an empty string.
     */
    private static String commaSeparatedQuestionMarksList(int len) {
        StringBuilder sb = new StringBuilder();
        for (int ct = 0; ct < len; ct++) {
            if (ct == 0) {
                sb.append("?");
            } else {
                sb.append(",?");
            }
        }
        return sb.toString();
    }
    public SearchFolderManager(DatabaseManagerHelper helper) {
        super(helper);
    }

    /**
     * Return value of a query getting folders in JSON API
     */
    public class WhoppingBigFolderJSONReturnValue {
        public Vector<SearchFolder> folders;

        public WhoppingBigFolderJSONReturnValue() {
            folders = new Vector<SearchFolder>();
        }
    }




    /**
     * Returns the objects corresponding to the JSON data stored in a JSON object.
     * @param data The JSON data
     * @return The folder objects stored in data
     * @throws JSONException If there is an error parsing the data string.
     */
    public WhoppingBigFolderJSONReturnValue getFoldersGivenJSONObject(JSONObject data) throws JSONException{
        // Expects an object whose "data" member is an array of folder objects; without "data" the
        // result is empty, and an element that is not an object throws JSONException.
        WhoppingBigFolderJSONReturnValue ret = new WhoppingBigFolderJSONReturnValue();
        if(data.has("data")) {
            JSONArray folders = data.getJSONArray("data");
            for (int ct = 0; ct < folders.length(); ct++) {
                JSONObject folderJSON = folders.getJSONObject(ct);
                SearchFolder folder = SearchFolder.createFolderObjectGivenJSON(folderJSON);
                ret.folders.add(folder);
            }
        }
        return ret;
    }



    /**
     * Updates the folder tables with the data given. Uses appropriate transactions around the operation.
     * @param vals The data to update.
     */
    public void updateAllFolderStuff(WhoppingBigFolderJSONReturnValue vals, int parentFolderUUID) {
        // The boolean from the internal sync is discarded here; use the Iterable overload when the
        // caller needs to know whether anything changed.
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            internalInsertOrUpdateFolderTableFromSet(db, vals.folders, parentFolderUUID );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }


    /**
     * Returns true when at least one folder was scheduled for insert or update, which holds even
     * if some of those writes then failed.
     */
    public boolean updateAllFolderStuff( Iterable<SearchFolder> vals, int parentFolderUUID) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        boolean retval;
        try {
            retval = internalInsertOrUpdateFolderTableFromSet(db, vals, parentFolderUUID );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return retval;
    }

    private boolean internalInsertOrUpdateFolderTableFromSet(SQLiteDatabase db, Iterable<SearchFolder> targets, int parentFolderUUID   ) {
        // Duplicate system ids keep only the last folder in the map, so it is that object that
        // gets written.
        ArrayList<String> sids = new ArrayList<String>();
        HashMap<String,SearchFolder> folderMap = new HashMap<String,SearchFolder>();
        for(SearchFolder fd : targets) {
            String prikey = fd.getPrimaryKeyValue();
            sids.add(prikey);
            folderMap.put(prikey,fd);
        }
        Cursor whatwehave = null;
        Set<String> doNothing = new HashSet<String>();
        Set<String> toInsert = new HashSet<String>();
        Set<String> toUpdate = new HashSet<String>();

        db.beginTransaction();
        try {
            // Fetches only the stored rows whose system id is in the incoming set, with every id
            // passed as a bound argument rather than placed in the SQL text.
            whatwehave = getCursorFor(db, SearchFolder.TABLENAME, new String[]{SearchFolder.systemDBKey, SearchFolder.nameDBKey }, SearchFolder.systemDBKey + " IN (" + commaSeparatedQuestionMarksList(sids.size()) + ")", sids.toArray(new String[0]), null);
            int systemIDColumn = whatwehave.getColumnIndex(SearchFolder.systemDBKey);
            int nameCol = whatwehave.getColumnIndex(SearchFolder.nameDBKey);

            SearchFolder cur = null;
            for (whatwehave.moveToFirst(); !whatwehave.isAfterLast(); whatwehave.moveToNext()) {
                String systemId = whatwehave.getString(systemIDColumn);
                cur = folderMap.get(systemId);
                // A stored name that differs from the incoming one marks the row for update, while
                // an equal name needs no write; for example, stored "Work" against incoming "Work
                // 2" is updated.
                if (!whatwehave.getString(nameCol).equals(cur.getName()))
                    toUpdate.add(systemId);
                else
                    doNothing.add(systemId);
            }

            // Anything not found in the database by the query above is new and gets inserted
            // together with its link row.
            for (SearchFolder ch : targets) {
                String prikey = ch.getPrimaryKeyValue();
                if (!doNothing.contains(prikey) && !toUpdate.contains(prikey))
                    toInsert.add(prikey);
            }
            int nadded = 0;
            int nupdated = 0;
            // A failed insert is logged and counted out without stopping the batch, which is why
            // the insert helper marks its own transaction successful when it returns -1.
            for (String chpri : toInsert) {
                if (tryInsertRowInFolderAndFolderItem(db, folderMap.get(chpri), parentFolderUUID) == -1)
                    log.error("failed to insert channel %1$s", chpri);
                else
                    ++nadded;
            }
            // Updates go through the inherited tryUpdateRow, which is keyed by each folder's
            // primary key (system id).
            for (String chpri : toUpdate) {
                if (!tryUpdateRow(db, folderMap.get(chpri)))
                    log.error("failed to update channel %1$s", chpri);
                else
                    ++nupdated;
            }
            log.info("Folders: inserted %1$d, updated %2$d, donothing %3$d total attempted %4$d",nadded, nupdated, doNothing.size(),folderMap.size());
            db.setTransactionSuccessful();
        } catch(Exception e){
            log.error("failed to insert folder");
        } finally {
            db.endTransaction();
        }
        return (!toInsert.isEmpty() || !toUpdate.isEmpty()) ;
    }

    private void tryWipeRowsFromFolderAndFolderItem(SQLiteDatabase db, SearchFolder target, int parentFolderUUID) {
        db.beginTransaction();
        try {
            wipeRowsWhere(db, "searchfolder", "type = (?)", new String[]{String.format("%1$d", -1)});
            wipeRowsWhere(db, "searchfolderitem", "type = (?)", new String[]{String.format("%1$d", -1)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.error("tryWipeRowsFromFolderAndFolderItem failed", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the folder and a kind 1 link under parentFolderUUID. Returns the new row id, or -1
     * when the folder insert is rejected (a conflict under CONFLICT_FAIL throws). A rejected
     * insert writes nothing, so this transaction is still marked successful and the enclosing
     * batch keeps its other rows.
     */
    public long tryInsertRowInFolderAndFolderItem(SQLiteDatabase db, SearchFolder target, int parentFolderUUID) {
        // Nested inside the caller's transaction when one is open; if it ends unsuccessful, the
        // whole outer transaction rolls back.
        db.beginTransaction();
        long row = 0;
        try {
            ContentValues cv = target.asContentValues();
            String tname = target.getTableName();
            row = db.insertWithOnConflict(tname, null, cv, SQLiteDatabase.CONFLICT_FAIL); // returns -1 on error
            if (row == -1) {
                db.setTransactionSuccessful();
                return -1;
            }

            ContentValues vals = new ContentValues();
            vals.clear();
            //kind = 1 means its a folder and not an item
            vals.put(SearchFolderItem.kindDBKey, "1");
            vals.put(SearchFolderItem.parentFolderUuidDBKey, parentFolderUUID);
            // The row id returned by the folder insert becomes the link's itemUuid, which the read
            // joins later compare with searchfolder.uuid.
            vals.put(SearchFolderItem.itemUuidDBKey, row);
            if (db.insertWithOnConflict("searchfolderitem", null, vals, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                log.error("failed to insert in ff table");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.error("tryInsertRowInFolderAndFolderItem failed", e);
            // row still 0 means the folder insert itself threw, for example on a CONFLICT_FAIL
            // constraint error, so nothing was written and the result is reported as -1; an
            // exception after the insert keeps the row id but leaves the transaction unmarked, so
            // it rolls back.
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
     * Builds one SearchFolder per row with the single-table constructor, so parentUUID stays null
     * for every folder.
     */
    private Vector< SearchFolder > getFoldersGivenThisCursor(Cursor cursor){
        Vector<SearchFolder> folders = new Vector< SearchFolder >();
        for( cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext() ) {
            SearchFolder folder= SearchFolder.createFolderObjectFromThisCursorPosition(cursor);
            folders.add( folder );
        }
        return folders;
    }

    private Cursor internalGetFoldersGivenFolderId(SQLiteDatabase db, String folderId) {
        Cursor ret = null;
        try {
            // Selects every searchfolder row sorted by name; the query binds no arguments.
            ret = db.rawQuery("SELECT searchfolder.* FROM searchfolder ORDER BY searchfolder.name ASC",new String[0]);
        } catch (Exception e) {
            log.error("internalGetFoldersGivenFolderId failed: %1$s",e,e.getMessage());}
        return ret;
    }

    private Cursor getFoldersGivenFolderId(String folderId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return internalGetFoldersGivenFolderId(db, folderId);
    }

    /**
     * The folders are built from the cursor after the transaction has already ended.
     */
    public Vector<SearchFolder> getFoldersFromDbGivenFolderId(String folderId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c;
        db.beginTransaction();
        try {
            c = getFoldersGivenFolderId(folderId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return getFoldersGivenThisCursor(c);
    }


    /**
     * Inserts a single folder linked under parent uuid 0 and returns the new row id, or -1 when
     * the insert is rejected.
     */
    public long insertSearchFolder( SearchFolder searchFolder ) {
        SQLiteDatabase db = helper.getReadableDatabase();
        db.beginTransaction();
        long row;
        try {
            row = tryInsertRowInFolderAndFolderItem( db, searchFolder, 0 );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return row;
    }

    /**
     * Deletes every folder and every link row in one transaction, so either both tables are
     * emptied or neither is.
     */
    public void wipeSearchFolder( ) {
        SQLiteDatabase db = helper.getReadableDatabase();
        db.beginTransaction();
        try {
            db.execSQL( "DELETE FROM searchfolder" );
            db.execSQL( "DELETE FROM searchfolderitem" );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Cursor internalGetChildFoldersGivenParentFolderId(SQLiteDatabase db, int folderuuid) {
        Cursor ret = null;
        try {
            // Finds kind 1 links whose parent is folderuuid and joins them to their folder rows by
            // itemUuid, ordering by name without regard to case.
            ret = db.rawQuery("SELECT * FROM searchfolderitem fi JOIN searchfolder f on (fi.kind=1 AND fi.itemUuid = f.uuid) WHERE fi.parentFolderUuid=? ORDER BY f.name COLLATE NOCASE ASC", new String[]{Integer.toString(folderuuid)});
        } catch (Exception e) {
            log.error("internalGetChildFoldersGivenParentFolderId failed: %1$s",e,e.getMessage());}
        return ret;
    }

    public Vector< SearchFolder > getChildFoldersGivenParentFolderId(int folderuuid){
        SQLiteDatabase db = helper.getReadableDatabase();
        db.beginTransaction();
        Cursor c;
        try {
            c = internalGetChildFoldersGivenParentFolderId(db, folderuuid);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return getFoldersGivenThisCursor(c);
    }

    /**
     * Runs the same link-to-folder join as getParent, keyed directly by uuid; the last matching
     * row builds the result, and null comes back when no link matches.
     */
    public SearchFolder getFolderById(int folderuuid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        db.beginTransaction();
        Cursor c;
        try {
            c = internalJoinParentFolderInfoGivenFolderId(db, folderuuid);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return getFolderGivenThisCursorAfterJoin(c);
    }

    private Cursor internalJoinParentFolderInfoGivenFolderId(SQLiteDatabase db, int folderuuid){
        Cursor ret = null;
        try{
            // The join matches the link's parentFolderUuid against searchfolder.uuid, so the
            // folder columns in each row come from the folder the link names as parent, and
            // parentFolderUuid supplies parentUUID.
            ret = db.rawQuery("SELECT * FROM searchfolderitem fi JOIN searchfolder f on (fi.kind=1 AND fi.parentFolderUuid = f.uuid) WHERE fi.itemUuid=?",new String[]{Integer.toString(folderuuid)});
        } catch(Exception e){
            log.error("internalJoinParentFolderInfoGivenFolderId failed: %1$s", e, e.getMessage());
        }
        return ret;
    }

    /**
     * Keeps only the last row if several match; a null cursor or one with no rows gives null.
     */
    private SearchFolder getFolderGivenThisCursorAfterJoin(Cursor cursor){
        SearchFolder retfolder = null;
        if (cursor != null) {
            cursor.moveToFirst();
            for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                retfolder = SearchFolder.createFolderObjectFromThisCursorPosition(cursor, true);
            }
        }
        return retfolder;
    }


    /**
     * First resolves the system id to its local uuid, then looks up the folder row linked as its
     * parent; an unknown system id leaves the cursor null and the result null.
     */
    public SearchFolder getParent(String systemid){
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        db.beginTransaction();

        try {
            //get parent uuid
            SearchFolder f = getFolder(systemid);
            if(f != null)
            {
                String uuid =  f.getUUID();
                // uuid always comes from an integer column, so parseInt here gets digits only.
                c = internalJoinParentFolderInfoGivenFolderId(db, Integer.parseInt(uuid));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return getFolderGivenThisCursorAfterJoin(c);
    }

    public SearchFolder getFolder(String systemId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c;
        db.beginTransaction();
        try {
            c = internalGetFolder(db, systemId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return getFolder(c);
    }

    private Cursor internalGetFolder(SQLiteDatabase db, String systemId) {

        Cursor ret = null;
        try {
            // Matches exactly one system id, bound as an argument; with several matches, the last
            // row wins in getFolder(Cursor).
            ret = db.rawQuery("SELECT searchfolder.* FROM searchfolder where searchfolder.systemid=?", new String[] { systemId });
        } catch(Exception e) {
            log.error("internalGetFolder failed: %1$s",e,e.getMessage());
        }
        return ret;
    }

    private SearchFolder getFolder(Cursor cursor) {
        SearchFolder retfolder = null;
        for( cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext() ) {
            retfolder= SearchFolder.createFolderObjectFromThisCursorPosition(cursor);
        }
        return retfolder;
    }
}
