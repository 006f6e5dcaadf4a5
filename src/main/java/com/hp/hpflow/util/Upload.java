/*
 * Abstract base for parcelable upload items that keeps one file path and builds a multipart body
 * from it. Subclasses get the path by querying the content URI of a picked item and reading its
 * media data column. They also supply their own bitmap loading and release.
 */
package com.hp.hpflow.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;

/**
 * Implementing classes MUST have a public static "Creator<T> CREATOR" field.
 */
public abstract class Upload implements Parcelable {

    /****************************************************************************
     * Class members
     ****************************************************************************/
    protected String filePath;
    
    /****************************************************************************
     * Constructors
     ****************************************************************************/
    
    protected Upload() { }
    
    protected Upload(String fileName) {
        this.filePath = fileName;
    }

    /****************************************************************************
     * Methods
     ****************************************************************************/
    
    protected Cursor getCursor(ContextWrapper context, Intent data) {
        // The projection "*" asks for every column; the cursor is left on its first row, and the
        // caller must close it.
        Cursor c = context.getContentResolver().query(data.getData(), new String[] { "*" }, null, null, null);
        c.moveToFirst();
        return c;
    }

    protected void setFileSrc(Cursor c) {
        int fileSrcColumnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
        filePath = c.getString(fileSrcColumnIndex);
    }

    protected String guessContentType() {
        // The extension is the text after the last dot, for example "/a/b/photo.JPG" gives "jpg";
        // a path without a dot yields the whole lowercased path as the extension.
        String[] filenameArray = filePath.split("\\.");
        String extension = filenameArray[filenameArray.length - 1].toLowerCase();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }



    public AbstractContentBody getAsPart() {
        // The default part streams the file at filePath, while ImageUpload replaces it with
        // encoded bitmap bytes.
        return new FileBody(new File(filePath));
    }

    protected String getFileName() {
        // Returns the last path segment, for example "photo.jpg" for "/sdcard/DCIM/photo.jpg".
        return new File(filePath).getName();
    }

    public abstract Bitmap getBitmap();

    /**
     * Releases the held image data
     */
    public abstract void recycle();

    public int describeContents() {
        return 0;
    }
}
