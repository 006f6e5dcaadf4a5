package com.hp.hpflow.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Image picked from the gallery or taken by the camera, with its bytes cached for upload. The
 * decode options are shared by every instance.
 */
public class UploadImage {

    /****************************************************************************
     * Class members
     ****************************************************************************/

    // Image itself
    private Bitmap imageBitmap = null;
    
    // Path of the image file
    private String fileSrc;

    // Required orientation to display the image
    private int orientation;

    // Compressed image bytes, cached
    private byte[] imageBytes = null;
    
 // Decoding options that shrink the image when getting the bitmap
    static public BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
    static {
        // inSampleSize 4 decodes at a quarter of the width and height, one sixteenth of the
        // pixels. For example, 4000x3000 becomes 1000x750.
        bmpOpts.inPurgeable = true;
        bmpOpts.inSampleSize = 4;
    }

    /****************************************************************************
     * Constructors
     ****************************************************************************/

    public UploadImage(ContextWrapper context, Intent data) {
        // A failure while reading the gallery row falls back to the "data" extra bitmap of a
        // camera result, which is also saved to a file. Without extras, what was read is kept.
        Cursor c = null;
        try {
            c = context.getContentResolver().query(data.getData(), null, null, null, null);
            c.moveToFirst();

            int fileSrcColumnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
            fileSrc =  c.getString(fileSrcColumnIndex);
            int orientationColumnIndex = c.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            orientation = c.getInt(orientationColumnIndex);

        } catch (Exception e) {
            if (data.getExtras() != null) {
                imageBitmap = (Bitmap) data.getExtras().get("data");
                fileSrc = saveAsJpeg(imageBitmap);
                orientation = 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    // Saves the camera bitmap as a JPEG on external storage and returns its path, or null when
    // the file can't be opened.
    private String saveAsJpeg(Bitmap camBitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The file is a quality-100 JPEG. The cached bitmap keeps the original pixels.
        camBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        
        Random random = new Random();
        // nextInt yields 0 to MAX_VALUE - 1, so adding 1 gives 1 to 2147483647 and cannot
        // overflow.
        int posRandInt = random.nextInt(Integer.MAX_VALUE) + 1;
        
        String newimagename = "Camera-" + posRandInt; 
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + newimagename + ".jpg");
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //write the bytes in file
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(f.getAbsoluteFile());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return f.getAbsolutePath();
    }
    /****************************************************************************
     * Methods
     ****************************************************************************/

    public Bitmap getBitmap() {
        if (imageBitmap == null) {
            // Uses the shared subsampled options, so the result is smaller than the stored file.
            Bitmap b = BitmapFactory.decodeFile(fileSrc, bmpOpts);
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap rotatedImage = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            // createBitmap can return the source object itself when no transformation is applied,
            // so recycling it then would free the result.
            if (b != rotatedImage)
                b.recycle();
            imageBitmap = rotatedImage;
        }
        return imageBitmap;
    }

    public String getFileSrc() {
        return fileSrc;
    }

    public int getOrientation() {
        return orientation;
    }
    
    // Convert Bitmap to PNG bytes
    public byte[] getBytes() {
        // Encoded once as full-quality PNG, then the cached bytes are reused.
        if (imageBytes == null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos);
            imageBytes = bos.toByteArray();
        }
        return imageBytes;
    }
}
