/*
 * Describes one row of the searchfolderitem link table, holding the kind, the linked item's uuid
 * and the parent folder's uuid. Its fields are only read, through private getters, when its
 * ContentValues are built.
 */
package com.hp.hpflow;

import android.content.ContentValues;

import com.hp.hpflow.interfaces.Databaseable;

public class SearchFolderItem implements Databaseable {

    public static final String kindDBKey = "kind";
    public static final String itemUuidDBKey = "itemUuid";
    public static final String parentFolderUuidDBKey = "parentFolderUuid";

    private String kind;
    private String itemUuid;
    private String parentFolderUuid;

    @Override
    public String getTableName() {
        return "searchfolderitem";
    }

    @Override
    public ContentValues asContentValues() {
        return asContentValuesForUpdate();
    }

    @Override
    public ContentValues asContentValuesForUpdate() {
        // Column names match the ones SearchFolderManager uses when it writes link rows directly.
        ContentValues ret = new ContentValues();
        ret.put(kindDBKey,getKind());
        ret.put(itemUuidDBKey,getItemUUID());
        ret.put(parentFolderUuidDBKey,getParentFolderUUID());
        return ret;
    }

    @Override
    public String getPrimaryKeyFieldName() {
        return null;
    }

    @Override
    public String getPrimaryKeyValue() {
        return null;
    }

    private String getKind() {
        return kind;
    }

    private String getItemUUID() {
        return itemUuid;
    }

    private String getParentFolderUUID() { return parentFolderUuid; }
}
