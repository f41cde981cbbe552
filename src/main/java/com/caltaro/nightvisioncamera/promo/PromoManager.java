/*
 * Fills a fixed set of ImageViews with icons of promoted apps that are not installed, rotating
 * which apps come first. setup must run before showPromos, since showPromos reads viewIds and the
 * click listeners use the installer. showPromos advances a saved rotation index once more than two
 * minutes have passed since the saved rotation time. It then refreshes each app's installed flag
 * from its primary or fallback package, hides every view, and walks the app list from the index,
 * giving each uninstalled app the next view. Clicking a view asks the installer to open that app
 * by its primary or fallback package.
 */
package com.caltaro.nightvisioncamera.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class PromoManager {
    /**
     * Set in setup; used by every promo click listener.
     */
    static AppInstaller installer;

    public static final PromoApp[] promoApps = new PromoApp[]{
            new PromoApp(210),
            new PromoApp(409),
            new PromoApp(401),
            new PromoApp(402),
            new PromoApp(1),
            new PromoApp(403),
            new PromoApp(405),
            new PromoApp(406),
            new PromoApp(407),
            new PromoApp(408),
            new PromoApp(201),
            new PromoApp(410),
            new PromoApp(411),
    };

    /**
     * Rebuilt on each showPromos with the apps that were given a view, in view order.
     */
    static ArrayList<PromoApp> shownApps;

    static int[] viewIds;

    public static void setup(Context context, int[] viewIds){
        PromoManager.viewIds = viewIds;
        installer = AppInstaller.getInstance(context);
    }

    public static final int getRotationIndex(Context context) {
        SharedPreferences pref = context.getSharedPreferences("megazoomcamera.shared.name",    Context.MODE_PRIVATE);
        // 0 when nothing is saved.
        return pref.getInt("megazoomcamera.othergamesrotationindex", 0);
    }

    public static final long getLastRotationTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("megazoomcamera.shared.name",    Context.MODE_PRIVATE);
        // Long.MIN_VALUE marks a rotation time that was never saved; showPromos treats that as the
        // first run.
        return pref.getLong("megazoomcamera.othergamesrotationtime", Long.MIN_VALUE);
    }

    public static final void saveRotationIndex(Context context, int value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("megazoomcamera.shared.name",    Context.MODE_PRIVATE).edit();
        edit.putInt("megazoomcamera.othergamesrotationindex", value);
        edit.commit();
    }

    public static final void saveRotationTime(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("megazoomcamera.shared.name",
                Context.MODE_PRIVATE).edit();
        long time = System.currentTimeMillis();
        edit.putLong("megazoomcamera.othergamesrotationtime", time);
        edit.commit();
    }

    /**
     * Covers the ids in promoApps plus 404; countNotInstalled tries this package first.
     */
    public static final String getPrimaryPackage(int appId) {
        switch(appId){
            case 210:
                return "com.just4funmobile.donthugme";
            case 401:
                return "com.caltaro.whistlephonefinder";
            case 1:
                return "com.just4fun.snakeonscreen";
            case 201:
                return "com.just4funmobile.catwalksinphone";
            case 402:
                return "com.caltaro.transparentphone";
            case 403:
                return "com.caltaro.thermalcamera";
            case 404:
                return "com.caltaro.nightvisioncamera";
            case 405:
                return "com.caltaro.antimosquitoprank";
            case 406:
                return "com.caltaro.claphandsphonefinder";
            case 407:
                return "com.caltaro.thermometer";
            case 408:
                return "com.caltaro.metaldetectorhd";
            case 410:
                return "com.caltaro.soundmeterhd";
            case 409:
                return "com.caltaro.fakecall";
            case 411:
                return "com.caltaro.fireworks2015";
            default:
                return "null";
        }
    }

    /**
     * Checked only when the primary package is not installed; for some ids it equals the primary.
     */
    public static final String getFallbackPackage(int appId) {
        switch(appId){
            case 210:
                return "com.just4funmobile.donthugme";
            case 401:
                return "com.sam.whistlephonefinder";
            case 1:
                return "com.just4fun.snakeonscreen";
            case 201:
                return "com.just4funmobile.catwalksinphone";
            case 402:
                return "com.sam.transparentphone";
            case 403:
                return "com.sam.thermalcamera";
            case 404:
                return "com.sam.nightvisioncamera";
            case 405:
                return "com.sam.antimosquito";
            case 406:
                return "com.caltaro.claphandsphonefinder";
            case 407:
                return "com.samsung.thermometer";
            case 408:
                return "com.samsung.metaldetectorhd";
            case 409:
                return "com.caltaro.fakecall";
            case 410:
                return "com.sam.soundmeterhd";
            case 411:
                return "com.sam.fireworks2015";
            default:
                return "null";
        }
    }

    /**
     * An app counts as installed if either its primary or its fallback package is. The flags are
     * stored on the shared PromoApp objects, which showPromos then reads.
     */
    private static int countNotInstalled(Context context) {
        int countNotInstalled = 0;

        for(int i = 0; i < promoApps.length; i++){
            promoApps[i].installed = AppInstaller.isInstalled(getPrimaryPackage(promoApps[i].appId), context);

            if(!promoApps[i].installed){
                promoApps[i].installed = AppInstaller.isInstalled(getFallbackPackage(promoApps[i].appId), context);
            }

            if(!promoApps[i].installed){
                countNotInstalled += 1;
            }
        }

        return countNotInstalled;
    }

    public static void showPromos(final Activity activity){

        long savedRotationTime = getLastRotationTime(activity);

        // First run: record now, so the elapsed time below is zero and no rotation happens.
        if(savedRotationTime == Long.MIN_VALUE){
            savedRotationTime = System.currentTimeMillis();
            saveRotationTime(activity);
        }

        int rotationIndex = getRotationIndex(activity);

        // Rotates only after more than 120000 ms (two minutes) since the last rotation, then
        // restarts that period.
        if ((System.currentTimeMillis() - savedRotationTime) > 120000L) {
            // Advances by one less than the view count and resets to 0, rather than wrapping, once
            // past the end. With 4 views and 13 apps, index 11 becomes 14, which is past 12, so it
            // becomes 0.
            rotationIndex += viewIds.length - 1;

            if (rotationIndex > promoApps.length - 1) {
                rotationIndex = 0;
            }
            saveRotationIndex(activity, rotationIndex);
            saveRotationTime(activity);
        }

        // showPromos relies on this call to refresh every installed flag read below.
        countNotInstalled(activity);

        shownApps = new ArrayList();

        //hide all views on start
        for(int i = 0; i < viewIds.length; i++){
            ((ImageView)activity.findViewById(viewIds[i])).setVisibility(View.GONE);
        }

        // j counts apps examined, so each app is looked at at most once per call; jj counts views
        // used, and the loop stops when either runs out.
        for (int j = 0, jj = 0; j < promoApps.length && jj < viewIds.length; rotationIndex++ ) {
            // Wraps the walk back to the first app.
            if (rotationIndex > promoApps.length - 1) {
                rotationIndex = 0;
            }

            final PromoApp promo = promoApps[rotationIndex];

            // Installed apps use up a step of j but no view.
            if(promo.installed){
                j++;
                continue;
            }

            j++;

            ImageView view = (ImageView) activity.findViewById(viewIds[jj]);

            // jj still advances for a missing view, so that slot stays empty.
            if (view != null) {
                shownApps.add(promo);

                view.setImageResource(promo.getIconResId(activity));
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // promo is captured per view, so each click opens the app shown in that
                        // view.
                        installer.openApp(activity, getPrimaryPackage(promo.appId), getFallbackPackage(promo.appId));
                    }
                });
                promo.viewId = viewIds[jj];
            }
            jj++;
        }
    }
}
