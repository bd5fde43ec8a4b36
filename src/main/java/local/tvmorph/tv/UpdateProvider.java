/*
 * Read-only content provider that serves one file, verified-update.apk in the app's cache
 * directory, under the path /tv-morph.apk with the APK MIME type. openFile returns a read-only
 * descriptor, query reports a fixed display name and the file's size, and every write operation
 * throws.
 */
package local.tvmorph.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) throws FileNotFoundException {
        // Any other path, or a cache file that does not exist, fails as not found.
        if (!uri.getPath().equals("/tv-morph.apk")) throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), "verified-update.apk");
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is served; any other mode is rejected.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] fields, String selection, String[] arguments, String order) {
        try {
            File file = file(uri);
            // A null projection returns the display name and size columns.
            if (fields == null) fields = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(fields);
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // The display name is fixed whatever the URI; requested columns other than name
                // and size are null.
                row[i] = fields[i].equals(OpenableColumns.DISPLAY_NAME) ? "TV-Morph-TV.apk" :
                        fields[i].equals(OpenableColumns.SIZE) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception ignored) { return null; }
    }

    /**
     * The same type is returned for any URI, whether or not the file exists.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
