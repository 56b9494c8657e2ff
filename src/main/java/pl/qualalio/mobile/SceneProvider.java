/*
 * Exposes one cached JPEG, scene-capture.jpg in the app cache directory, under the content path
 * /capture.jpg so that it can be read or written through this provider. openFile is the only
 * working operation; query returns null and delete, insert and update throw.
 */
package pl.qualalio.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

public class SceneProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri u) { return "image/jpeg"; }
    @Override public android.os.ParcelFileDescriptor openFile(Uri u, String m) throws java.io.FileNotFoundException {
        // Any other path is reported as not found.
        if (!"/capture.jpg".equals(u.getPath())) throw new java.io.FileNotFoundException();
        int mode;
        // Write modes create and truncate the file; rw creates without truncating and rwt also
        // truncates; other modes are rejected.
        if ("r".equals(m)) mode = android.os.ParcelFileDescriptor.MODE_READ_ONLY;
        else if ("w".equals(m) || "wt".equals(m)) mode = android.os.ParcelFileDescriptor.MODE_WRITE_ONLY | android.os.ParcelFileDescriptor.MODE_CREATE | android.os.ParcelFileDescriptor.MODE_TRUNCATE;
        else if ("rw".equals(m) || "rwt".equals(m)) mode = android.os.ParcelFileDescriptor.MODE_READ_WRITE | android.os.ParcelFileDescriptor.MODE_CREATE | ("rwt".equals(m) ? android.os.ParcelFileDescriptor.MODE_TRUNCATE : 0);
        else throw new java.io.FileNotFoundException();
        // A read before any capture was written fails because the file does not exist yet.
        return android.os.ParcelFileDescriptor.open(new java.io.File(getContext().getCacheDir(), "scene-capture.jpg"), mode);
    }
    @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
