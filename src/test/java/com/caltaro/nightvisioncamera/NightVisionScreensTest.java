/*
 * Drives MainActivity and the CameraActivity it opens under Robolectric, with a fake device that
 * has one camera and the camera permission granted. A typical test opens the camera screen through
 * the main screen's button and replays the surface callbacks the system would make. It then feeds
 * grey NV21 frames to the shadow camera's preview callback and checks the bitmap held by the
 * activity's drawer. The helpers share state through fields, so they must run in order:
 * openCamera, then createSurface, then deliver. close() tears down the previous camera screen
 * before another one opens. Other tests cover the permission requests, photo saving, a device
 * without a camera and the first-start dialog.
 */
package com.caltaro.nightvisioncamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the camera screen it opens, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class NightVisionScreensTest {
    // What dark and bright grey NV21 pixels come out as, from adjustPixel at the default power.
    private static final int DARK_GREEN_AVERAGE = 0xff052905;
    private static final int DARK_RED_LUMINANCE = 0xff280505;
    private static final int BRIGHT_RED_LUMINANCE = 0xff9e1313;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The camera screen that is open now, or null when none is; close() uses it to run the
     * screen's life cycle to its end.
     */
    private ActivityController<CameraActivity> controller;
    /**
     * CameraActivity's private camera, read by reflection in createSurface; it stays null until
     * then, and deliver needs it.
     */
    private Camera camera;
    /**
     * Preview size reported by CameraPreview once its surface exists; it sizes the test frames and
     * is checked against the drawn bitmaps.
     */
    private int width;
    private int height;

    @Before
    public void phoneWithCamera() {
        // The camera feature flag, one camera at index 0 and the CAMERA permission make the button
        // open the camera screen directly. Single tests override the flag or the permission
        // afterwards.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void close() {
        if (controller != null) {
            // Runs the rest of the life cycle so the camera screen can let go of its camera before
            // the next one is built.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private MainActivity mainScreen() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and can be clicked.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the camera button and starts the screen it opens. */
    private CameraActivity openCamera(MainActivity main) {
        // Only one camera screen is kept at a time, so a test that opens the camera twice releases
        // the first screen first.
        close();
        main.findViewById(R.id.btnCamera).performClick();
        // Robolectric only records the intent of a started activity, so the test builds the
        // activity itself from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        return controller.get();
    }

    /** Plays the system's part: the preview's surface is created, and the camera starts. */
    private void createSurface(CameraActivity activity) throws Exception {
        RelativeLayout container = activity.findViewById(R.id.camera_preview);
        // Assumes the preview is the container's first child; anything else makes the cast fail.
        CameraPreview preview = (CameraPreview) container.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Robolectric never creates the surface on its own, so calling every registered
            // callback stands in for the system. The size getters and the activity's camera field
            // are read only after this.
            callback.surfaceCreated(holder);
        }
        width = preview.getCameraPreviewWidth();
        height = preview.getCameraPreviewHeight();
        // Depends on the private field keeping the name "camera".
        Field field = CameraActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        camera = (Camera) field.get(activity);
    }

    /** A grey NV21 frame: the first brightRows rows at Y 200, the rest at Y 16. */
    private byte[] frame(int brightRows) {
        // NV21 holds a full-size Y plane followed by interleaved V and U at half resolution in
        // both directions, width*height*3/2 bytes in all; 640x480 gives 307200 + 153600 = 460800
        // bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // (byte) 200 is stored as -56 in Java, and an NV21 reader takes it back as unsigned 200.
        Arrays.fill(frame, 0, width * brightRows, (byte) 200);
        Arrays.fill(frame, width * brightRows, width * height, (byte) 16);
        // Chroma of 128 is neutral, so every pixel decodes to grey and only the tint and grey
        // formula add colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /** Hands the frame to the camera's callback and waits until the drawer's pixel (x, y) changes. */
    private Bitmap deliver(CameraActivity activity, byte[] frame, int x, int y) throws Exception {
        Bitmap before = activity.drawer.frame;
        // The loop ends only when this pixel changes. A new frame that leaves it unchanged
        // therefore also fails, which the power-bar test relies on.
        int old = before == null ? 0 : before.getPixel(x, y);
        // Calls the preview callback registered on the shadow camera with these bytes, as a real
        // camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Each round lets real time pass and runs whatever was posted to the main thread, so
            // the frame is seen however it reaches the drawer. The 5 second limit turns a hang
            // into a failure.
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap shown = activity.drawer.frame;
            if (shown != null && shown.getPixel(x, y) != old) {
                return shown;
            }
        }
        fail("no new frame was drawn");
        return null;
    }

    @Test
    public void settingsChosenOnMainScreenShapeTheFrames() throws Exception {
        MainActivity main = mainScreen();
        ((Spinner) main.findViewById(R.id.spinnerFilter)).setSelection(1);
        ((Spinner) main.findViewById(R.id.spinnerNightFilter)).setSelection(2);
        ((Spinner) main.findViewById(R.id.spinnerRotation)).setSelection(2);
        // The spinner listeners that save the choices run from the main looper, so it is idled
        // before the saved values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainActivity.getFilter(app));
        assertEquals(2, MainActivity.getNightFilter(app));
        assertEquals(2, MainActivity.getRotation(app));

        CameraActivity activity = openCamera(main);
        createSurface(activity);
        // Red tint from luminance, turned 90 degrees clockwise: the bright top rows become the
        // right column.
        Bitmap shown = deliver(activity, frame(2), 0, 0);
        // With rotation index 2, which is 90 degrees, width and height swap. The two bright top
        // rows therefore end up at the right edge, at x = height - 1.
        assertEquals(height, shown.getWidth());
        assertEquals(width, shown.getHeight());
        assertEquals(DARK_RED_LUMINANCE, shown.getPixel(0, 0));
        assertEquals(BRIGHT_RED_LUMINANCE, shown.getPixel(height - 1, 0));
        // A new main screen shows the saved rotation, because bindSetting restores it.
        assertEquals(2, mainScreen().<Spinner>findViewById(R.id.spinnerRotation).getSelectedItemPosition());
    }

    @Test
    public void cameraButtonAsksForCameraPermissionFirst() {
        // Overrides the grant from the setup method for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = mainScreen();
        main.findViewById(R.id.btnCamera).performClick();
        // Robolectric records a permission request as a started activity with this action; the
        // null that follows shows the camera screen did not open.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not deliver the permission result itself, so the test calls back with
        // the request's own code and a grant.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void darkFrameIsLiftedInGreenAndBuffersGoBack() throws Exception {
        CameraActivity activity = openCamera(mainScreen());
        assertNull(activity.drawer.frame);
        createSurface(activity);
        // Buffers handed to the camera so far; each frame drawn should add exactly one back.
        int queued = shadowOf(camera).getAddedCallbackBuffers().size();

        Bitmap shown = deliver(activity, frame(0), 0, 0);
        assertEquals(width, shown.getWidth());
        assertEquals(DARK_GREEN_AVERAGE, shown.getPixel(width / 2, height / 2));
        // One more buffer means the delivered frame's buffer went back to the camera after use.
        assertEquals(queued + 1, shadowOf(camera).getAddedCallbackBuffers().size());

        // Leaving and coming back destroys and recreates the surface at the same preview size.
        RelativeLayout container = activity.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(container.getChildAt(0))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        // Recreating the surface at the same preview size adds one more buffer on top of the one
        // returned by the frame.
        assertEquals(queued + 2, shadowOf(camera).getAddedCallbackBuffers().size());
    }

    @Test
    public void draggingThePowerBarChangesTheNextFrames() throws Exception {
        CameraActivity activity = openCamera(mainScreen());
        createSurface(activity);
        deliver(activity, frame(0), 0, 0);

        SeekBar bar = activity.findViewById(R.id.seekPower);
        int progress = bar.getProgress();
        long now = SystemClock.uptimeMillis();
        // A touch down and up at the right end of the bar moves the progress to that end; the
        // assertion below guards against a bar laid out with no width.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        assertNotEquals(progress, bar.getProgress());

        Bitmap shown = deliver(activity, frame(0), 0, 0);
        // The first frame was drawn at the default power, so a different dark pixel shows the new
        // power reached the conversion.
        assertNotEquals(DARK_GREEN_AVERAGE, shown.getPixel(0, 0));
    }

    @Test
    public void photoIsSavedAsJpegWithStoragePermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pictures go to the public Pictures folder, which needs both the write permission and
        // mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity activity = openCamera(mainScreen());
        createSurface(activity);

        activity.findViewById(R.id.btnPhoto).performClick();
        deliver(activity, frame(0), 0, 0);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NightVisionCamera");
        File[] photos = dir.listFiles();
        // Exactly one file means one tap followed by one frame wrote one photo; listFiles gives
        // null, and so a NullPointerException here, if the folder was never created.
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(width, photo.getWidth());
        assertEquals(app.getString(R.string.photo_saved_in_phone_gallery_), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoWithoutStoragePermissionAsksAndRefusalShowsAskAgainDialog() throws Exception {
        // No storage permission is granted here, and no surface is needed, because the tap only
        // asks for the permission.
        CameraActivity activity = openCamera(mainScreen());
        activity.findViewById(R.id.btnPhoto).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        // A denial answered with the request's own code shows the dialog that explains the write
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permission_msg_write), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void withoutCameraToastAndFinish() {
        // The feature is switched off before the camera screen is built, so it shows a toast and
        // finishes right away.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        CameraActivity activity = openCamera(mainScreen());
        assertEquals("Camera not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoDialogOnFirstStartOnlyAndBackGivesOk() {
        MainActivity main = mainScreen();
        CameraActivity activity = openCamera(main);
        assertEquals(app.getString(R.string.info_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Back sets RESULT_OK for MainActivity and closes the camera screen.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        openCamera(main);
        // The list of shown dialogs grows over the whole test, so a count still at 1 means the
        // second start showed no dialog and the first-start state was kept.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
