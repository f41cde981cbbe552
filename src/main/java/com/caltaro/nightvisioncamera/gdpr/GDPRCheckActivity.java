/*
 * Decides at startup whether GDPR consent applies, asks for it if needed, then hands off to
 * LoadingActivity. onCreate guesses the country from telephony data, saves that flag and starts
 * MoPub. The MoPub init callback and a 5-second timeout then race, and a lock-guarded pair of
 * flags lets only the first one continue. The winner branches on isGdpr: GDPR users see the
 * consent dialog unless an agree or decline is already saved, and others get answer 2 saved. The
 * consent answer and the GDPR flag live in one SharedPreferences file that the public static
 * helpers read and reset.
 */
package com.caltaro.nightvisioncamera.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.caltaro.nightvisioncamera.DebugLog;
import com.caltaro.nightvisioncamera.LoadingActivity;
import com.caltaro.nightvisioncamera.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GDPRCheckActivity extends Activity implements ConsentListener {
    boolean isGdpr = false ;
    private static ConsentDialog consentDialog;
    /**
     * Lowercase two-letter ISO codes; isEuCountry needs an exact match, which the lowercasing in
     * getUserCountryCode makes possible.
     */
    private static final String[] gdprCountryCodes =  new String[]{"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb"};

    TextView loadingText;
    Timer loadingAnimationTimer;
    String[] loadingTexts;

    Timer mopubTimeoutTimer;
    /**
     * Set by the timeout task when it runs before the MoPub callback; that callback then does
     * nothing.
     */
    boolean mopubTimedOut =  false;
    /** Set when the MoPub callback came first; both flags change only under this activity's lock. */
    boolean mopubInitHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdprcheck);

        loadingTexts = getResources().getStringArray(R.array.loading_txt);
        loadingText = (TextView) findViewById(R.id.txt_loading_gdpr);

        // This telephony guess is the answer used when MoPub times out or reports no GDPR status.
        isGdpr = isEuCountry();
        saveGdprCountry(this, isGdpr);
        DebugLog.log("Are we are in GDPR country?=" + isGdpr);

        // Called last because, when the SDK is already initialized, the callback branch runs
        // synchronously and needs isGdpr already set.
        initMopub();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a pending timeout from running its branch after the activity is gone.
        if (mopubTimeoutTimer != null) {
            mopubTimeoutTimer.cancel();
        }
        mopubTimeoutTimer = null;
        // Lets the dialog, and this activity with it, be collected.
        consentDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh Timer each time, because a cancelled java.util.Timer cannot schedule new tasks.
        loadingAnimationTimer = new Timer();
        // Shows the first text after 500 ms, then a new one every 500 ms until onStop.
        loadingAnimationTimer.schedule(new LoadingTextTask(), 500, 500);
    }

    @Override
    protected void onStop() {
        if(loadingAnimationTimer != null){
            loadingAnimationTimer.cancel();
        }
        super.onStop();
    }

    //blank override to disable back button
    @Override
    public void onBackPressed() {
    }

    class LoadingTextTask extends TimerTask {
        /**
         * Starts at -1 so the first run shows entry 0; with three texts the sequence is 0, 1, 2,
         * 0, and so on.
         */
        private int textIndex = -1;

        @Override
        public void run() {
            // TextView updates must happen on the UI thread, while a TimerTask runs on the timer's
            // own thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textIndex++;

                    if (textIndex > loadingTexts.length - 1) {
                        textIndex = 0;
                    }

                    loadingText.setText(loadingTexts[textIndex]);
                }
            });
        }
    }

    class MopubTimeoutTask extends TimerTask {

        @Override
        public void run() {
            DebugLog.log("Initializing mopub timeout... We are not checking gdpr country from mopub.");
            // Set first so a later MoPub callback is ignored; a callback that came first wins.
            synchronized (GDPRCheckActivity.this) {
                if (mopubInitHandled) {
                    return;
                }
                mopubTimedOut = true;
            }
            // Runs on the timer thread; showConsentDialog posts the dialog to the UI thread.
            if (isGdpr) {
                handleGdprConsent();
            } else {
                continueWithoutConsent();
            }
        }
    }

    private void onMopubInitFinished() {
        synchronized (this) {
            // True only if the timeout has not claimed the flow; a timeout that runs later sees
            // this flag and returns.
            mopubInitHandled = !mopubTimedOut;
        }
        if(mopubInitHandled) {

            // cancel stops a task that has not started; one already running is held back by the
            // flag check instead.
            if (mopubTimeoutTimer != null) {
                mopubTimeoutTimer.cancel();
            }

            PersonalInfoManager mopubPersonalInfoManager = MoPub.getPersonalInformationManager();
            // A null result keeps the telephony guess from onCreate.
            if (mopubPersonalInfoManager.gdprApplies() != null) {
                boolean isMopubGdpr = mopubPersonalInfoManager.gdprApplies();
                DebugLog.log("Are we are in GDPR country by Mopub? " + isMopubGdpr);
                isGdpr = isMopubGdpr;
                saveGdprCountry(this, isGdpr);
            }

            if (isGdpr) {
                handleGdprConsent();
            } else {
                continueWithoutConsent();
            }
        }
    }

    private void handleGdprConsent() {
        DebugLog.log("We are in GDPR country for sure! Cheecking consent=" + getSavedConsentAnswer(this));

        // -1: no answer saved yet, 2: saved while GDPR did not apply
        int consentAnswer = getSavedConsentAnswer(this);
        // 0 (agreed) and 1 (declined) skip the dialog, so a saved decline is not asked for again
        // here.
        if (consentAnswer == -1 || consentAnswer == 2) {
            showConsentDialog(this, this);
        } else {
            continueToApp();
        }
    }

    private void continueWithoutConsent() {
        // Answer 2 counts as valid in hasValidConsent, but handleGdprConsent asks again if the
        // user is later found in a GDPR country.
        saveConsentAnswer(this, 2);
        continueToApp();
    }

    /**
     * Returns true only for an exact match of the lowercase code; a null code gives false.
     */
    private boolean isEuCountry() {

        String userCountry = getUserCountryCode(this);

        if (userCountry != null) {
            for (int i = 0; i < gdprCountryCodes.length; i++) {
                if (userCountry.compareTo(gdprCountryCodes[i]) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes -1, the same as no answer, so the next GDPR check shows the dialog again; the saved
     * timestamp is kept.
     */
    public static void resetConsent(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("shared_gdpr_info_nightvision", Context.MODE_PRIVATE).edit();
        edit.putInt("shared_gdpr_info.consentAnswer", -1);
        edit.commit();
    }

    @Override
    public void onConsentChosen(int consentAnswer) {

        // Saved before MoPub is touched, so the answer persists even when MoPub returns no
        // manager.
        saveConsentAnswer(this, consentAnswer);

        PersonalInfoManager mopubPersonalInfoManager = MoPub.getPersonalInformationManager();
        if(mopubPersonalInfoManager != null) {
            // Only 0 grants; 1 and any other value revoke.
            if (consentAnswer == 0) {
                mopubPersonalInfoManager.grantConsent();
            } else {
                mopubPersonalInfoManager.revokeConsent();
            }
        }
        continueToApp();
    }

    private void continueToApp() {
        DebugLog.log("continuing to app...");
        Intent activityIntentInternal = new Intent(this, LoadingActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, so going back from LoadingActivity
        // doesn't return here.
        activityIntentInternal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(activityIntentInternal);
    }

    private void saveGdprCountry(Context context, boolean isGdprCountry) {
        SharedPreferences.Editor edit = context.getSharedPreferences("shared_gdpr_info_nightvision", Context.MODE_PRIVATE).edit();
        edit.putBoolean("shared_gdpr_info.isgdprcountry", isGdprCountry);
        edit.commit();
    }

    public static boolean hasValidConsent(Context context) {
        int answer = getSavedConsentAnswer(context);
        // Agree (0) and not-applicable (2) count as valid; decline (1) and no answer (-1) don't.
        return answer == 0 || answer == 2;
    }

    public static void showConsentDialog(final Activity activity, final ConsentListener listener) {
        // Built immediately on the main thread; from any other thread, such as the timeout timer,
        // it is posted to the UI thread.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            buildConsentDialog(activity, listener);
        }else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildConsentDialog(activity, listener);
                }
            });
        }
        DebugLog.log("Building GDPR dialog...");
    }

    private static void buildConsentDialog(final Activity activity,final ConsentListener listener) {
        // Kept in a static field until onDestroy; each call replaces the previous dialog.
        consentDialog = new ConsentDialog(activity);
        // Agree reports 0 and decline reports 1 to the listener, and the dialog dismisses itself
        // after either.
        consentDialog.setPositiveButton(activity.getString(R.string.gdpr_dialog_button_agree), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConsentChosen(0);
            }
        });
        consentDialog.setNegativeButton(activity.getString(R.string.gdpr_dialog_button_disagree), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConsentChosen(1);
            }
        });
        consentDialog.setMessages(activity.getString(R.string.gdpr_consent_msg), activity.getString(R.string.gdpr_consent_decline_msg));

        DebugLog.log("GDPR dialog show...");
        // Skips showing for a finishing activity, whose window can no longer host a dialog.
        if(!activity.isFinishing()) {
            consentDialog.show();
        }
    }

    private void initMopub() {
            // When the SDK is already initialized, no timer is started and the callback branch
            // runs right away.
            if (!MoPub.isSdkInitialized()) {
                DebugLog.log("Initializing mopub...");

                DebugLog.log("Initializing mopub...");
                final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getString(R.string.mopub_banner_phone_id))
                        .withLegitimateInterestAllowed(false)
                        .build();

                MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        onMopubInitFinished();
                    }
                });

                mopubTimeoutTimer = new Timer();
                // If MoPub hasn't called back within 5000 ms, MopubTimeoutTask proceeds with the
                // telephony guess.
                mopubTimeoutTimer.schedule(new MopubTimeoutTask(), 5000);

            } else {
                DebugLog.log("Mopub already initialized.");
                onMopubInitFinished();
            }

    }

    public static boolean isSavedGdprCountry(Context context) {
        SharedPreferences pref = context.getSharedPreferences("shared_gdpr_info_nightvision",    Context.MODE_PRIVATE);
        // False when nothing has been saved yet.
        return pref.getBoolean("shared_gdpr_info.isgdprcountry", false);
    }

    public static String getUserCountryCode(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // Non-CDMA phones use the network's country, with no SIM fallback, and CDMA phones use
            // the SIM's. Either code must be exactly two characters, and any exception while
            // querying gives null.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();

                if (networkCountry != null && networkCountry.length() == 2) {
                    DebugLog.log("User country by networkCountry=" + networkCountry.toLowerCase(Locale.US));
                    return networkCountry.toLowerCase(Locale.US);
                }
            } else if (simCountry != null && simCountry.length() == 2) {
                DebugLog.log("User country by simCountry=" + simCountry.toLowerCase(Locale.US));
                return simCountry.toLowerCase(Locale.US);
            }
        } catch (final Exception e) {
        }

        return null;
    }

    private void saveConsentAnswer(Context context, int consentAnswer) {
        SharedPreferences.Editor edit = context.getSharedPreferences("shared_gdpr_info_nightvision", Context.MODE_PRIVATE).edit();
        edit.putInt("shared_gdpr_info.consentAnswer", consentAnswer);
        // Stores when the answer was saved alongside it; commit writes synchronously before the
        // method returns.
        edit.putLong("shared_gdpr_info.consentAnswer_time", System.currentTimeMillis());
        DebugLog.log("Saving in memory consent answer="+ ConsentAnswerFormatter.format(consentAnswer));
        edit.commit();
    }

    public static int getSavedConsentAnswer(Context context) {
        SharedPreferences pref = context.getSharedPreferences("shared_gdpr_info_nightvision",    Context.MODE_PRIVATE);
        DebugLog.log("Getting from memory consent answer="+ ConsentAnswerFormatter.format(pref.getInt("shared_gdpr_info.consentAnswer", -1)));
        // -1 when nothing has been saved.
        return pref.getInt("shared_gdpr_info.consentAnswer", -1);
    }
}
