/*
 * Loads drawables and color state lists for a Context. On Android M and later, the framework's
 * getColorStateList does all the work. On older releases, loadColorStateList first looks in a
 * per-Context cache. On a miss it inflates the resource XML with AppCompatColorStateListInflater
 * against the context's theme and caches the result, stamped with the Configuration in effect at
 * that moment. If inflation yields nothing, it falls back to ContextCompat. Every cache read and
 * write holds cacheLock, and a per-thread TypedValue is reused for the color-resource check.
 */
package android.support.v7.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class AppCompatResources {
    /**
     * Weak keys let a Context's entries be dropped once nothing else holds that Context. Each
     * value maps resource ids to cached entries.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListEntry>> colorStateListCache;
    /**
     * Guards both the WeakHashMap and the SparseArrays inside it, since neither synchronizes
     * itself.
     */
    private static final Object cacheLock;
    /**
     * One TypedValue per thread, so isColorResource can reuse it without allocating on every call
     * and without two threads writing the same object.
     */
    private static final ThreadLocal<TypedValue> typedValueCache;
    
    static {
        typedValueCache = new ThreadLocal<TypedValue>();
        colorStateListCache = new WeakHashMap<Context, SparseArray<ColorStateListEntry>>(0);
        cacheLock = new Object();
    }
    
    private static void addColorStateListToCache(final Context context, final int resId, final ColorStateList list) {
        synchronized (AppCompatResources.cacheLock) {
            SparseArray<ColorStateListEntry> sparseArray = AppCompatResources.colorStateListCache.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray<ColorStateListEntry>();
                AppCompatResources.colorStateListCache.put(context, sparseArray);
            }
            // SparseArray.append stores the pair like put does for any key. It is just cheaper
            // when ids arrive in increasing order.
            sparseArray.append(resId, new ColorStateListEntry(list, context.getResources().getConfiguration()));
        }
    }
    
    private static ColorStateList getCachedColorStateList(final Context context, final int resId) {
        synchronized (AppCompatResources.cacheLock) {
            final SparseArray<ColorStateListEntry> sparseArray = AppCompatResources.colorStateListCache.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                final ColorStateListEntry colorStateListEntry = sparseArray.get(resId);
                if (colorStateListEntry != null) {
                    // An entry is returned only while the Context's current Configuration equals
                    // the stored one. After a change such as rotation or a locale switch, the
                    // stale entry is removed and null is returned, so the caller inflates again.
                    if (colorStateListEntry.configuration.equals(context.getResources().getConfiguration())) {
                        return colorStateListEntry.colorStateList;
                    }
                    sparseArray.remove(resId);
                }
            }
            return null;
        }
    }
    
    public static Drawable getDrawable(final Context context, final int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }
    
    private static TypedValue getTypedValue() {
        TypedValue value;
        if ((value = AppCompatResources.typedValueCache.get()) == null) {
            value = new TypedValue();
            AppCompatResources.typedValueCache.set(value);
        }
        return value;
    }
    
    private static ColorStateList inflateColorStateList(final Context context, final int resId) {
        ColorStateList inflateColorStateList = null;
        // A resource that resolves to a plain color int has no XML to parse. In that case null is
        // returned and loadColorStateList falls back to ContextCompat.
        if (!isColorResource(context, resId)) {
            final Resources resources = context.getResources();
            final XmlResourceParser xml = resources.getXml(resId);
            try {
                inflateColorStateList = AppCompatColorStateListInflater.createFromXml(resources, xml, context.getTheme());
            }
            catch (Exception ex) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", ex);
                return null;
            }
        }
        return inflateColorStateList;
    }
    
    // true when the resource resolves to a plain color int value
    private static boolean isColorResource(final Context context, final int resId) {
        final Resources resources = context.getResources();
        final TypedValue typedValue = getTypedValue();
        // resolveRefs is true, so a reference to another resource is followed to its final value
        // before its type is checked.
        resources.getValue(resId, typedValue, true);
        return typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }
    
    public static ColorStateList loadColorStateList(final Context context, final int resId) {
        ColorStateList list;
        // From M on, the cache is neither read nor written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            list = context.getColorStateList(resId);
        }
        else {
            list = getCachedColorStateList(context, resId);
            if (list == null) {
                final ColorStateList colorStateList = inflateColorStateList(context, resId);
                if (colorStateList != null) {
                    addColorStateListToCache(context, resId, colorStateList);
                    return colorStateList;
                }
                // Results from this fallback are not cached, so every such call goes through
                // ContextCompat again.
                return ContextCompat.getColorStateList(context, resId);
            }
        }
        return list;
    }
    
    /**
     * Pairs a list with the Configuration in effect when it was cached, which
     * getCachedColorStateList compares against.
     */
    private static class ColorStateListEntry
    {
        final ColorStateList colorStateList;
        final Configuration configuration;
        
        ColorStateListEntry(final ColorStateList colorStateList, final Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
