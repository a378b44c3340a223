/*
 * Resolves resource ids from their names against this SDK's generated R class, by handing that
 * class to the inherited NResUtils lookups.
 */
package id.co.raltatec.android.sdk.common;

import android.content.Context;

import id.co.raltatec.android.common.NResUtils;
import id.co.raltatec.android.sdk.R;

public class ViewUtil extends NResUtils {

    private static final Class<?> mResourceClass = R.class;

    public static int getId(String name) {
        return getId(mResourceClass, name);
    }

    public static int getLayoutId(Context context, String name) {
        return getLayoutId(mResourceClass, name);
    }

    public static int getDrawableId(String name) {
        return getDrawableId(mResourceClass, name);
    }

    /**
     * Anim and raw resources have no dedicated helper, so they go through the generic lookup, with
     * the resource type named as a string.
     */
    public static int getAnimId(String name) {
        return getResourceId(mResourceClass, "anim", name);
    }

    public static int getRawId(String name) {
        return getResourceId(mResourceClass, "raw", name);
    }

    public static int getStringId(String name) {
        return getStringId(mResourceClass, name);
    }

    public static int getColorId(String name) {
        return getColorId(mResourceClass, name);
    }

}
