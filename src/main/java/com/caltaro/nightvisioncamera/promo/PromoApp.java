/*
 * One promoted app: its id, the view showing it and whether it is installed. Its icon is the
 * drawable "apps_<id>".
 */
package com.caltaro.nightvisioncamera.promo;

import android.content.Context;

public class PromoApp {
    int appId;
    int viewId;
    boolean installed;

    public PromoApp(int appId) {
        this.appId = appId;
    }

    public int getIconResId(Context context) {
        // For id 409 this looks up "apps_409"; getIdentifier returns 0 when no such drawable
        // exists.
        return context.getResources().getIdentifier("apps_" + appId, "drawable", context.getPackageName());
    }
}
