/*
 * Abstract base for one Picasso image load aimed at a target of type T. It bundles the request
 * with its memory and network policies, error fallback, tag and key. The target is held only
 * through a weak ActionReference, so it can be collected while the load is pending. Results go to
 * subclasses through onBitmapLoaded and onError, and cancel only sets the flag that isCancelled
 * reports.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public abstract class PicassoAction<T> {
    boolean cancelled;
    public final int memoryPolicy;
    public final Picasso picasso;
    public final Request request;
    final boolean noFade;
    /**
     * Identity of the action. When no tag object is given, the action itself is used, so each such
     * action is distinct.
     */
    final Object key;
    final int errorResId;
    final int networkPolicy;
    final Drawable errorDrawable;
    final String tag;

    boolean willReplay;

    final WeakReference<T> target;

    PicassoAction(Picasso picasso2, T target2, Request request2, int memoryPolicy2, int networkPolicy2, int errorResId2, Drawable errorDrawable2, String key2, Object tag2, boolean noFade2) {
        this.picasso = picasso2;
        this.request = request2;
        // The target is held weakly. Picasso's reference queue is closed to code outside its
        // package (and its cleanup thread only takes its own references), so none is used.
        this.target = target2 == null ? null : new ActionReference<>(this, target2, null);
        this.memoryPolicy = memoryPolicy2;
        this.networkPolicy = networkPolicy2;
        this.noFade = noFade2;
        this.errorResId = errorResId2;
        this.errorDrawable = errorDrawable2;
        // The parameters cross over: the string key2 becomes tag, and the object tag2 becomes key.
        this.tag = key2;
        this.key = tag2 == null ? this : tag2;
    }

    public void cancel() {
        this.cancelled = true;
    }

    Request getRequest() {
        return this.request;
    }

    public T getTarget() {
        // Returns null both when no target was given and when the weakly held target has already
        // been collected.
        return this.target == null ? null : this.target.get();
    }

    public String getTag() {
        return this.tag;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isWillReplay() {
        return this.willReplay;
    }

    int getMemoryPolicy() {
        return this.memoryPolicy;
    }

    int getNetworkPolicy() {
        return this.networkPolicy;
    }

    public Picasso getPicasso() {
        return this.picasso;
    }

    Picasso.Priority getPriority() {
        return this.request.priority;
    }

    public Object getKey() {
        return this.key;
    }

    public abstract void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom);

    public abstract void onError(Exception exc);

    /**
     * Weak reference that also carries its owning action, so code holding the reference can get
     * back to the action it belongs to.
     */
    public static class ActionReference<M> extends WeakReference<M> {
        public final PicassoAction action;

        ActionReference(PicassoAction action2, M referent, ReferenceQueue<? super M> queue) {
            super(referent, queue);
            this.action = action2;
        }
    }
}
