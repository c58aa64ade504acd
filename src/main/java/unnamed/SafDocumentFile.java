/*
 * DocumentFile backed by a Storage Access Framework document URI and a Context. Creating, listing
 * and renaming go through DocumentsHelper. Metadata queries, delete and exists are handed to
 * DocumentInfo with the current uri. Each child is built with this object as its parent, so
 * getParentFile walks back up the chain. renameTo swaps in the URI the provider returns, and every
 * later call uses that new URI.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.provider.DocumentFile;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class SafDocumentFile extends DocumentFile {

    private Context context;
    /**
     * Not final because renameTo replaces it with the renamed document's URI.
     */
    private Uri uri;

    public SafDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        // DocumentsHelper yields null when the provider fails or throws, and that null is passed
        // on as the result.
        Uri childUri = DocumentsHelper.createDocument(context, uri, mimeType, displayName);
        if (childUri != null) {
            return new SafDocumentFile(this, context, childUri);
        } else {
            return null;
        }
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        Uri childUri = DocumentsHelper.createDirectory(context, uri, displayName);
        if (childUri != null) {
            return new SafDocumentFile(this, context, childUri);
        }else{
            return null;
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getName() {
        return DocumentInfo.getName(context, uri);
    }

    @Override
    public String getType() {
        return DocumentInfo.getType(context, uri);
    }

    @Override
    public boolean isDirectory() {
        return DocumentInfo.isDirectory(context, uri);
    }

    @Override
    public boolean isFile() {
        return DocumentInfo.isFile(context, uri);
    }

    @Override
    public boolean isVirtual() {
        return DocumentInfo.isVirtual(context, uri);
    }

    @Override
    public long lastModified() {
        return DocumentInfo.lastModified(context, uri);
    }

    @Override
    public long length() {
        return DocumentInfo.length(context, uri);
    }

    @Override
    public boolean canRead() {
        return DocumentInfo.canRead(context, uri);
    }

    @Override
    public boolean canWrite() {
        return DocumentInfo.canWrite(context, uri);
    }

    @Override
    public boolean delete() {
        return DocumentInfo.delete(context, uri);
    }

    @Override
    public boolean exists() {
        return DocumentInfo.exists(context, uri);
    }

    @Override
    public DocumentFile[] listFiles() {
        // An empty array from the helper, whether from no children or a failed query, gives a
        // zero-length result, never null.
        Uri[] uris = DocumentsHelper.listChildDocuments(context, uri);
        DocumentFile[] files = new DocumentFile[uris.length];
        for(int i = 0; i < uris.length; i++) {
            files[i] = new SafDocumentFile(this, context, uris[i]);
        }
        return files;
    }

    @Override
    public boolean renameTo(String displayName) {
        // On failure the old uri is kept, so this object still points at the document under its
        // previous name.
        Uri newUri = DocumentsHelper.renameDocument(context, uri, displayName);
        if (newUri != null) {
            uri = newUri;
            return true;
        } else {
            return false;
        }
    }
}
