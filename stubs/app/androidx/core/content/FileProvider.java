/*
 * Stand-in for androidx FileProvider (an .aar that Maven leaves off the class path). It serves the
 * files of one root, the app's cache/app_updates as res/xml/app_update_paths.xml declares it:
 * getUriForFile gives a content Uri under the authority for a file inside that root and refuses
 * any other file, and the provider opens such a Uri's file for reading.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static File root(Context context) throws IOException {
        return new File(context.getCacheDir(), "app_updates").getCanonicalFile();
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            File root = root(context);
            File target = file.getCanonicalFile();
            if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + target);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath("app_updates").appendPath(target.getPath().substring(root.getPath().length() + 1))
                    .build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = new File(root(getContext()), uri.getLastPathSegment()).getCanonicalFile();
            if (!file.getParentFile().equals(root(getContext()))) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
