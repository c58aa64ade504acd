/*
 * Picasso request handler that serves images from the app's bundled assets. canHandleRequest
 * claims URIs with the file scheme whose first path segment is android_asset. load then cuts the
 * fixed URI prefix off to get the asset path and opens it through an AssetManager fetched on first
 * use. It returns the stream as a result loaded from disk.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import okio.Okio;
import okio.Source;

public class AssetRequestHandler extends RequestHandler {
    private static final int PREFIX_LENGTH = "file:///android_asset/".length();

    private final Context context;
    private final Object lock = new Object();
    private AssetManager assetManager;

    public AssetRequestHandler(Context context) {
        this.context = context;
    }

    @Override public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        return ("file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0)));
    }

    @Override public Result load(Request request, int networkPolicy) throws IOException {
        // The AssetManager is fetched once under the lock; the outer check skips locking after it
        // has been set.
        if (assetManager == null) {
            synchronized (lock) {
                if (assetManager == null) {
                    assetManager = context.getAssets();
                }
            }
        }
        Source source = Okio.source(assetManager.open(getAssetPath(request)));
        return new Result(source, Picasso.LoadedFrom.DISK);
    }

    static String getAssetPath(Request request) {
        // Cuts by length alone, so the URI text must begin with exactly the prefix for the rest to
        // be the asset path.
        return request.uri.toString().substring(PREFIX_LENGTH);
    }
}
