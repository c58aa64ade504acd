/*
 * Thin wrappers over DocumentsContract for Storage Access Framework documents: create a document
 * or directory, turn a tree URI into its root document URI, list children and rename. Create and
 * rename turn any exception into null. Listing logs a failure and returns the children gathered so
 * far, which may be an empty array. SafDocumentFile relies on these for its create, list and
 * rename operations.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentsHelper {

    public static Uri createDocument(Context context, Uri parentUri, String mimeType, String displayName) {
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), parentUri, mimeType, displayName);
        }catch(Exception e){
            return null;
        }
    }

    /**
     * The MIME type string is the platform's directory type, so the provider creates a folder
     * instead of a file.
     */
    public static Uri createDirectory(Context context, Uri her_diz, String displayName) {
        return createDocument(context, her_diz, "vnd.android.document/directory", displayName);
    }

    /**
     * Turns a tree URI, such as one from a directory picker, into the document URI of the tree's
     * root. listChildDocuments and SafDocumentFile can then use it.
     */
    public static Uri buildTreeDocumentUri(Uri treeUri) {
        return  DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }

    public static Uri[] listChildDocuments(Context context, Uri sourceTreeUri) {
        ContentResolver resolver = context.getContentResolver();
        // getDocumentId needs a URI that already names a document, such as one built by
        // buildTreeDocumentUri. This call sits outside the try, so its exception reaches the
        // caller.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(sourceTreeUri, DocumentsContract.getDocumentId(sourceTreeUri));
        List<Uri> ret = new ArrayList<>();

        Cursor c = null;
        try {
            c = resolver.query(childrenUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
            // If the query returns null, moveToNext throws a NullPointerException, which the catch
            // logs, and the method returns an empty array.
            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(sourceTreeUri, documentId);
                ret.add(documentUri);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            closeQuietly(c);
        }
        return ret.toArray(new Uri[ret.size()]);
    }

    public static Uri renameDocument(Context context, Uri uri, String newName) {
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), uri, newName);
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Runtime exceptions from close are rethrown, while checked ones are dropped. The null check
     * covers a query that threw before the cursor was assigned.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

}
