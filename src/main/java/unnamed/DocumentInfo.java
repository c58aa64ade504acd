/*
 * Looks up a document's display name, MIME type, size, modification time and flags from its
 * content provider. The public methods reach the provider through getRawType and getFlags, which
 * call queryString or queryLong. Those open a cursor on just one column and always close it in a
 * finally block. canRead and canWrite first check the URI grant and only then query. canWrite may
 * then run a second query for the flags. No state is kept between calls, so each check asks the
 * provider again.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

/**
 * Reads a document's metadata from its provider, one query per call. A failed query reads as
 * null, 0 or false.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentInfo {

    public static String getName(Context context, Uri uri) {
        return queryString(context, uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    /**
     * Null for a directory.
     */
    public static String getType(Context context, Uri uri) {
        String type = getRawType(context, uri);
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(type) ? null : type;
    }

    public static boolean isDirectory(Context context, Uri uri) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(getRawType(context, uri));
    }

    public static boolean isFile(Context context, Uri uri) {
        String type = getRawType(context, uri);
        // A null or empty type means the query failed or found no row, so such a URI is neither a
        // file nor a directory.
        return !TextUtils.isEmpty(type) && !DocumentsContract.Document.MIME_TYPE_DIR.equals(type);
    }

    public static boolean isVirtual(Context context, Uri uri) {
        // The virtual flag only exists from Android N, and a URI that DocumentsContract does not
        // see as a document answers false without a query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !DocumentsContract.isDocumentUri(context, uri)) {
            return false;
        }
        return (getFlags(context, uri) & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }

    public static long lastModified(Context context, Uri uri) {
        // A missing row or a null column also gives 0, so 0 cannot be told apart from a failed
        // query.
        return queryLong(context, uri, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
    }

    public static long length(Context context, Uri uri) {
        return queryLong(context, uri, DocumentsContract.Document.COLUMN_SIZE);
    }

    /**
     * Needs a read grant on the URI and a document that has a type.
     */
    public static boolean canRead(Context context, Uri uri) {
        // A denied grant returns before any provider query is made.
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // The type query doubles as an existence check, since a missing document yields no type.
        return !TextUtils.isEmpty(getRawType(context, uri));
    }

    /**
     * Needs a write grant on the URI and a provider that allows deleting, creating in this
     * directory or writing this file.
     */
    public static boolean canWrite(Context context, Uri uri) {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String type = getRawType(context, uri);
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        long flags = getFlags(context, uri);
        // Delete support alone is enough. A directory with only FLAG_SUPPORTS_DELETE counts as
        // writable even without the create flag.
        if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        }
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
            return (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        }
        return (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    public static boolean delete(Context context, Uri uri) {
        try {
            // Any exception thrown by the provider or the resolver reads as a failed delete.
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean exists(Context context, Uri uri) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri,
                    new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
            // A null cursor makes getCount throw, and the catch turns that into false.
            return c.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            close(c);
        }
    }

    private static String getRawType(Context context, Uri uri) {
        return queryString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE);
    }

    private static long getFlags(Context context, Uri uri) {
        return queryLong(context, uri, DocumentsContract.Document.COLUMN_FLAGS);
    }

    private static String queryString(Context context, Uri uri, String column) {
        Cursor c = null;
        try {
            c = query(context.getContentResolver(), uri, column);
            // An empty cursor fails moveToFirst, and only the first row's single column is read.
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            close(c);
        }
    }

    private static long queryLong(Context context, Uri uri, String column) {
        Cursor c = null;
        try {
            c = query(context.getContentResolver(), uri, column);
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        } finally {
            close(c);
        }
    }

    private static Cursor query(ContentResolver resolver, Uri uri, String column) {
        // The projection holds just the requested column, so the callers read it at index 0.
        return resolver.query(uri, new String[] { column }, null, null, null);
    }

    private static void close(Cursor c) {
        // The cursor is still null when the query threw before returning one.
        if (c != null) {
            c.close();
        }
    }
}
