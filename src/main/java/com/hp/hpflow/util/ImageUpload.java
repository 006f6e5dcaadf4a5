/*
 * Wraps one image for upload, holding either an in-memory Bitmap or a media file path plus a
 * rotation in degrees. The gallery constructor uses Upload's cursor helpers to read the path and
 * orientation from the picked item's content row. getBitmap decodes that file once, rotates it if
 * needed and caches the result, and getAsPart encodes the cached bitmap as PNG bytes for a
 * multipart body. A parcel carries the bitmap itself when one is held, and otherwise the
 * orientation, maxSize and path, so a restored object comes back from the same source.
 */
package com.hp.hpflow.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ByteArrayBody;

public class ImageUpload extends Upload {

    /****************************************************************************
     * Class members
     ****************************************************************************/
    
    // Image itself
    private Bitmap imageBitmap = null;
    
    /**
     * Name for the upload part when set; while it is null, getFileName falls back to the last
     * segment of filePath.
     */
    private String fileName;

    // Required orientation to display the image
    private final int orientation;

    // Max size, not used yet
    private final int maxSize;

    /****************************************************************************
     * Constructors
     ****************************************************************************/

    public ImageUpload(ContextWrapper context, Intent data, int maxSize) {
        // getCursor has already moved to the first row, so the path and orientation below come
        // from the picked item, and the cursor is closed once both are read.
        Cursor c = getCursor(context, data);
        setFileSrc(c);
        int orientationColumnIndex = c.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        // Degrees taken from the media row, for example 90, which getBitmap later applies as a
        // rotation.
        orientation = c.getInt(orientationColumnIndex);
        c.close();
        this.maxSize = maxSize;
    }
    
    public ImageUpload(Bitmap bitmap) {
        // filePath holds only a fixed name here, and getFileName returns it unless setFileName
        // overrides it.
        super("image.png");
        orientation = 0;
        this.maxSize = -1;
        imageBitmap = bitmap;
    }

    public ImageUpload(Bitmap bitmap, String fileName) {
        super(fileName);
        orientation = 0;
        this.maxSize = -1;
        imageBitmap = bitmap;
    }
    
    // Used when restoring from a Parcel
    public ImageUpload(String filePath, int orientation, int maxSize) {        
        super(filePath);
        this.orientation = orientation;
        this.maxSize = maxSize;
    }

    /****************************************************************************
     * Methods
     ****************************************************************************/

    @Override
    public void recycle() {
        // Only the reference is dropped, so the next getBitmap call decodes from filePath again.
        if (imageBitmap != null) {
            imageBitmap = null;
        }
    }
    
    @Override
    public Bitmap getBitmap() {
        if (imageBitmap == null) {
            BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
            bmpOpts.inSampleSize = 1;
            // An inSampleSize of 1 decodes at full resolution; a null result means the file could
            // not be decoded, and nothing is cached.
            Bitmap b = BitmapFactory.decodeFile(filePath, bmpOpts);
            if (b == null)
                return null;
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // The rotated copy replaces the decoded bitmap, whose pixels are released right
                // after.
                Bitmap rotatedImage = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                b.recycle();
                imageBitmap = rotatedImage;
            } else {
                imageBitmap = b;
            }
        }
        return imageBitmap;
    }

    public AbstractContentBody getAsPart() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos);
        return new ByteArrayBody(bos.toByteArray(), getFileName());
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    @Override
    public String getFileName() {
        return fileName == null ? super.getFileName() : fileName;
    }

    
    /****************************************************************************
     * For interface Parcelable
     ****************************************************************************/
    public static final Parcelable.Creator<ImageUpload> CREATOR = new Parcelable.Creator<ImageUpload>() {
        public ImageUpload createFromParcel(Parcel in) {
            boolean[] hasBitmapBools = new boolean[1];
            // The flag is read first, in the same order writeToParcel wrote it, and decides which
            // of the two layouts follows.
            in.readBooleanArray(hasBitmapBools);
            
            ImageUpload newInstance;
            if (hasBitmapBools[0]) {
                newInstance = new ImageUpload((Bitmap) in.readParcelable(Bitmap.class.getClassLoader()));
            } else {
                // In this layout orientation comes first, then maxSize, then the path string, and
                // the reads must keep the write order.
                int[] ints = new int[2];
                in.readIntArray(ints);
                newInstance = new ImageUpload(in.readString(), ints[0], ints[1]);
            }

            return newInstance;
        }

        public ImageUpload[] newArray(int size) {
            return new ImageUpload[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        boolean hasBitmap = imageBitmap != null;
        // A one-element array is written so that createFromParcel can read the flag back with
        // readBooleanArray.
        dest.writeBooleanArray( new boolean[] { hasBitmap });
        
        if (hasBitmap) {
            // With a bitmap held, only the pixels are written, and the restored instance gets the
            // fixed name and orientation 0.
            dest.writeParcelable(imageBitmap, flags);
        } else {
            dest.writeIntArray(new int[]{
                    orientation,
                    maxSize
            });
            dest.writeString(filePath);
        }
    }
}
