/*
 * Checks the consent flow of the app's launcher activity under Robolectric, with the network
 * country set on the shadow TelephonyManager. Each test launches whatever class the manifest names
 * as launcher. It then checks the answer saved through GDPRCheckActivity's static methods, the
 * ConsentDialog shown and that LoadingActivity starts next. Saved answers stay across launches
 * within a test, which the repeat-launch checks rely on. The MoPub stub's static manager is
 * cleared before each test, so no test sees an SDK initialized by an earlier one.
 */
package com.caltaro.nightvisioncamera.gdpr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.caltaro.nightvisioncamera.LoadingActivity;
import com.caltaro.nightvisioncamera.MainActivity;
import com.caltaro.nightvisioncamera.R;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GDPRCheckActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last built launcher screen; close() ends its life cycle, and build() calls close()
     * before each new one.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void newProcess() throws Exception {
        // A new process starts with the ad SDK not yet initialized.
        Field manager = MoPub.class.getDeclaredField("personalInfoManager");
        manager.setAccessible(true);
        // A null manager makes the stub report itself not initialized.
        manager.set(null, null);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Builds the launcher activity that the manifest names, in the given network country. */
    private ActivityController<? extends Activity> build(String country) throws Exception {
        close();
        // Countries are set in upper case, while getUserCountryCode gives them in lower case, such
        // as "us".
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(country);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so the tests follow whichever activity the
        // manifest makes the launcher.
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        return controller;
    }

    private Activity launch(String country) throws Exception {
        // Unlike create and start alone, the full setup lets the main looper run the stub's posted
        // initialization callback, so the consent step is settled when this returns.
        return build(country).setup().get();
    }

    private static void assertOpensLoading(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
    }

    private ConsentDialog shownConsentDialog(int shownBefore) {
        // The count of shown dialogs grows over a test, so shownBefore is how many dialogs earlier
        // launches in the same test already showed.
        assertEquals(shownBefore + 1, ShadowDialog.getShownDialogs().size());
        ConsentDialog dialog = (ConsentDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void outsideGdprSavesNotRequiredAndGoesOnToMainScreen() throws Exception {
        // Outside the GDPR countries no dialog is shown, and 2, "not required", is saved and
        // counts as valid consent.
        Activity activity = launch("US");

        assertEquals(2, GDPRCheckActivity.getSavedConsentAnswer(app));
        assertTrue(GDPRCheckActivity.hasValidConsent(app));
        assertFalse(GDPRCheckActivity.isSavedGdprCountry(app));
        assertEquals("us", GDPRCheckActivity.getUserCountryCode(app));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        Intent next = shadowOf(activity).getNextStartedActivity();
        // Builds LoadingActivity from the started intent to check the whole chain up to
        // MainActivity.
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, next).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void agreeSavesZeroAndIsNotAskedAgain() throws Exception {
        // Inside GDPR the dialog waits for an answer: nothing is started yet, and the saved answer
        // stays -1.
        Activity activity = launch("DE");
        assertTrue(GDPRCheckActivity.isSavedGdprCountry(app));
        ConsentDialog dialog = shownConsentDialog(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1, GDPRCheckActivity.getSavedConsentAnswer(app));
        assertFalse(GDPRCheckActivity.hasValidConsent(app));

        // The OK button means agree: it saves 0, dismisses the dialog and grants consent on the
        // stub's manager, read here through its private field.
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, GDPRCheckActivity.getSavedConsentAnswer(app));
        assertTrue(GDPRCheckActivity.hasValidConsent(app));
        Field granted = PersonalInfoManager.class.getDeclaredField("consentGranted");
        granted.setAccessible(true);
        assertEquals(true, granted.get(MoPub.getPersonalInformationManager()));
        assertOpensLoading(activity);

        // A second launch with an answer saved opens LoadingActivity without a new dialog, so the
        // count stays at 1.
        assertOpensLoading(launch("DE"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void disagreeSavesOneAndResetAsksAgain() throws Exception {
        launch("US");
        // An answer of 2, saved where GDPR did not apply, is asked again in a GDPR country.
        Activity activity = launch("FR");
        // Cancel means disagree: it saves 1, which is not valid consent, yet the app still goes on
        // to LoadingActivity.
        shownConsentDialog(0).findViewById(R.id.dialog_btn_cancel).performClick();
        assertEquals(1, GDPRCheckActivity.getSavedConsentAnswer(app));
        assertFalse(GDPRCheckActivity.hasValidConsent(app));
        assertOpensLoading(activity);

        assertOpensLoading(launch("FR"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Resetting brings the answer back to -1. The next launch asks again, and its dialog is
        // the second one shown in this test.
        GDPRCheckActivity.resetConsent(app);
        assertEquals(-1, GDPRCheckActivity.getSavedConsentAnswer(app));
        launch("FR");
        shownConsentDialog(1);
    }

    @Test
    public void timeoutDecidesAloneWhenTheSdkDoesNotCallBack() throws Exception {
        // create and start leave the SDK's callback queued on the main looper.
        Activity activity = build("US").create().start().get();
        // The loop only sleeps and never idles the main looper, so it passes only if the timeout
        // path starts LoadingActivity without the queued SDK callback running.
        Intent next = null;
        long end = System.currentTimeMillis() + 8000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, GDPRCheckActivity.getSavedConsentAnswer(app));

        // The callback that arrives after the timeout is ignored.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadingTextCyclesThroughTheTexts() throws Exception {
        Activity activity = launch("US");
        String[] texts = activity.getResources().getStringArray(R.array.loading_txt);
        TextView view = activity.findViewById(R.id.txt_loading_gdpr);
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 8000;
        // Collects each new text different from the last one, until one more than the array holds,
        // or 8 seconds pass.
        while (seen.size() <= texts.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            String text = view.getText().toString();
            if (!text.isEmpty() && (seen.isEmpty() || !text.equals(seen.get(seen.size() - 1)))) {
                seen.add(text);
            }
        }
        List<String> expected = new ArrayList<>(Arrays.asList(texts));
        // A full pass ends with the first text again, showing the texts start over after the last
        // one.
        expected.add(texts[0]);
        assertEquals(expected, seen);
    }

    @Test
    public void cdmaPhoneTakesTheSimCountry() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("FR");
        // An empty network country gives null when the phone is not CDMA; the SIM country is not
        // used then.
        shadowOf(tm).setNetworkCountryIso("");
        assertNull(GDPRCheckActivity.getUserCountryCode(app));
        // On a CDMA phone the SIM country is used instead, in lower case.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("fr", GDPRCheckActivity.getUserCountryCode(app));
    }
}
