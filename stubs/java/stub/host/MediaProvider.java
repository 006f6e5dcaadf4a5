/*
 * Stand-in for the platform's media provider (authority "media"), which Robolectric lacks. A scan
 * ("scan_file", e.g. by the platform for a camera intent's file:// EXTRA_OUTPUT when the app targets
 * below API 30) answers a content URI for the file; writes through that URI land in the file, and
 * a query of it gives the file's path in the DATA column, as a gallery's picked URI does.
 */
package stub.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

public class MediaProvider extends ContentProvider {

    private static final String FILES = "/external/file";

    /** "scan_file" with the file's path as arg. */
    @Override
    public Bundle call(String method, final String arg, Bundle extras) {
        Uri uri = Uri.parse("content://media" + FILES + arg);
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, new Supplier<OutputStream>() {
            public OutputStream get() {
                try {
                    return new FileOutputStream(arg);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[] {uri.getPath().substring(FILES.length())});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
