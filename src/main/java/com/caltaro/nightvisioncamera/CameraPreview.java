package com.caltaro.nightvisioncamera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public byte[] previewBuffer = null;
	
	private int previewWidth;
	private int previewHeight;

	private Context context;
	private Camera camera; // phone camera
	private SurfaceHolder surfaceHolder;


	public int getCameraPreviewWidth() {
		return previewWidth;
	}
	
	public int getCameraPreviewHeight() {
		return previewHeight;
	}

	
	
	
	public CameraPreview(Context context, Camera camera) {
		super(context);

		this.context = context;
		this.camera = camera;

		this.surfaceHolder = getHolder();
		// callback stores info on Surface, notifying changes
		surfaceHolder.addCallback(this); 
		
		// "specifies that the surface will be backed by 
		// buffers that are dynamically pushed to the surface"
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}


	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	// callback when camera is setup and starting
	public void surfaceCreated(SurfaceHolder holder) {

		Camera.Parameters cameraParams = camera.getParameters();

		List<String> whiteBalance = cameraParams.getSupportedWhiteBalance();
		if (whiteBalance != null) {

			// Shade is preferred over auto; if neither is supported, white balance stays
			// unchanged.
			if (whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_SHADE)) {
				cameraParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);

			} else 	if (whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
				cameraParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

			}	
		}


		List<String> sceneModes = cameraParams.getSupportedSceneModes(); 
		if (sceneModes != null) {

			if (sceneModes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
				cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);

			} 
		}

		List<String> focusModes = cameraParams.getSupportedFocusModes();
		// Continuous video focus exists only from API 9, so older versions can only try auto
		// focus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else 	if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		} else {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}


		// target a particular preview size
		int screenHeight = 0;
		int screenWidth  = 0;
		WindowManager cameraWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = cameraWindowManager.getDefaultDisplay();


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point outSize = new Point();
			display.getSize(outSize);
			screenHeight = outSize.y;
			screenWidth  = outSize.x;
		} else {
			// deprecated in later apis
			screenHeight = display.getHeight();
			screenWidth  = display.getWidth();

		}	

		// take a proportion of maximum possible screen size
		int maxResolutionAllowed = 0;
		// The larger the screen, the smaller the share of its area allowed for the preview. For
		// example 1920x1080 is 2073600 pixels, so the cap is 414720, which admits 640x480 (307200)
		// but not 800x600 (480000).
		if (screenHeight*screenWidth > 2000000) { // over 2 mpix
			maxResolutionAllowed = (int)(screenHeight*screenWidth*0.20);
		} else
		if (screenHeight*screenWidth > 1000000) { // over 1 mpix
			maxResolutionAllowed = (int)(screenHeight*screenWidth*0.40);
		} else
		if (screenHeight*screenWidth > 400000) { // over 0.4 mpix
			maxResolutionAllowed = screenHeight*screenWidth/2;
		} else {	
			maxResolutionAllowed = (int)(screenHeight*screenWidth*0.85);
		}

		Camera.Size bestPreviewMaxSize = null;
		Camera.Size bestPreviewMinSize = null;

		List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
		for (Camera.Size size : sizes) {

			if (size.height*size.width <= maxResolutionAllowed) {

				if (bestPreviewMaxSize == null) {
					bestPreviewMaxSize = size;
				} else {
					// make largest res only if area best
					if (bestPreviewMaxSize.height*bestPreviewMaxSize.width < size.height*size.width) {
						bestPreviewMaxSize = size;
					}
				}

			}
			
			if (bestPreviewMinSize == null) {
				bestPreviewMinSize = size;
			} else {
				// make smallest res only if area best
				if (bestPreviewMinSize.height*bestPreviewMinSize.width > size.height*size.width) {
					bestPreviewMinSize = size;
				}
			}

		}

		// use the best maximum size allowed if possible, otherwise the minimum
		Camera.Size bestPreviewSizeToUse = bestPreviewMaxSize != null ? bestPreviewMaxSize : bestPreviewMinSize;		


		// If no supported size fits under the cap, the smallest supported size is used instead.
		cameraParams.setPreviewSize(bestPreviewSizeToUse.width, bestPreviewSizeToUse.height);
		// Pushes exposure to the brightest value allowed; a camera without compensation reports 0
		// here.
		cameraParams.setExposureCompensation(cameraParams.getMaxExposureCompensation());
		// Parameters, including the preview size, are applied before the preview starts.
		camera.setParameters(cameraParams);

		try {
			// set the location of the camera preview on the screen
			camera.setPreviewDisplay(holder);

			// start the live camera preview
			camera.startPreview();
			// Reads back the size the camera actually uses and sizes the buffer to it.
			updatePreviewSize();
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the buffer cleared, addPreviewBuffer no longer queues anything.
		previewBuffer = null; 
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		updatePreviewSize();
	}
	
	private void updatePreviewSize() {
		
		Camera.Parameters p = camera.getParameters();
		Camera.Size s = p.getPreviewSize();

		// Width and height start at 0, so the first call always allocates; after that the buffer
		// is replaced when the camera reports a new size, or made again after surfaceDestroyed.
		if (previewBuffer == null || s.width != previewWidth || s.height != previewHeight) {

			previewWidth = s.width;
			previewHeight = s.height;
			
			// then re-initialise the preview buffer for the new size
			int bitsPerPixel = ImageFormat.getBitsPerPixel(p.getPreviewFormat());

			// Size is width times height times bits per pixel over eight; for example a 640x480
			// frame at 12 bits per pixel needs 460800 bytes.
			previewBuffer = new byte[(int)((previewWidth*previewHeight)*((float)bitsPerPixel/8))];
			addPreviewBuffer();
		}
	}
	
	// hand the preview buffer to the camera for the next frame
	public final void addPreviewBuffer() {
		// Does nothing until a buffer has been allocated or after the surface is destroyed.
		if (camera != null && previewBuffer != null) {
			camera.addCallbackBuffer(previewBuffer);
		}
	}

}
