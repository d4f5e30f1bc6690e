/*
 * Stands in for the phone's MediaStore: tests fill rows with {file path, MIME type} pairs, and
 * query turns them into a cursor over the requested projection. Two selections are understood:
 * none, which returns every row, or exactly "mime_type=?", which keeps rows whose type equals the
 * first argument. Any other selection yields an empty cursor. Insert, update and delete change
 * nothing.
 */
package app.lorranor.mobile.lorranor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The phone's MediaStore for the tests: the audio rows it knows, each a file path and MIME type. */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Index 0 holds the file path and index 1 the MIME type; query reads both by position.
     */
    final List<String[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows) {
            // && binds tighter than ||, so the type comparison only applies when the selection is
            // the MIME-type one.
            if (selection == null || selection.equals(MediaStore.Audio.Media.MIME_TYPE + "=?") && row[1].equals(selectionArgs[0])) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Every projected column except the MIME type gets the path. An id or title
                    // column would therefore carry the path too.
                    values[i] = projection[i].equals(MediaStore.Audio.Media.MIME_TYPE) ? row[1] : row[0];
                }
                cursor.addRow(values);
            }
        }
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
