/*
 * Opens the camera with Camera.open() and shows a filtered live image. Camera callbacks hand each
 * raw YUV frame to a long-running background task, which converts it to tinted ARGB pixels,
 * rotates them to the display orientation, and writes them into one bitmap that CameraDrawer
 * paints. The callback only swaps a frame reference. The task converts under the shared lock, and
 * onStop takes the same lock to tear down the camera, preview and drawer. The photo button sets a
 * flag that the task checks after the next frame, saving that bitmap as a JPEG. Settings come from
 * MainActivity in onStart, and a seek bar sets the brightness boost.
 */
package com.caltaro.nightvisioncamera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity extends Activity {
	/**
	 * Index 0 means automatic: getDisplayRotation only reads this table when rotationIndex is
	 * nonzero. Indices 1 to 4 give 0, 90, 180 and 270 degrees.
	 */
	private final static int[] rotationTable = {0, 0, 90, 180, 270};
	/**
	 * Set in onStart and cleared in onStop, so it is non-null only between them.
	 */
	public static CameraActivity instance = null;
	private static final int Permission_CAMERA_WRITE = 1002;
	private static final int DIALOG_PERMISSION_WRITE = 3;
	/**
	 * One channel gets 80% of the filtered brightness and the other two get 10% each. Which
	 * channel is which depends on the filter argument of adjustPixel.
	 */
	private static final float[] channelWeights = new float[]{0.8F, 0.1F, 0.1F};
	/**
	 * Static scratch channels for the pixel adjustPixel is working on; every call overwrites all
	 * three.
	 */
	static int red;
	static int green;
	static int blue;
	/**
	 * Created by PreviewListener on the first usable frame and dropped in onStop.
	 */
	FrameProcessor processor;
	CameraDrawer drawer;
	private int rotationIndex = 0;
	private Camera camera;
	private CameraPreview preview;
	private RelativeLayout previewContainer;
	private int filter;
	private int nightFilter;
	private SeekBar powerBar;
	/**
	 * Seek bar value; adjustPixel adds 33, so the initial 11 acts as 44.
	 */
	private int power = 11;
	/**
	 * Held by the processor while it converts a frame and by onStop during teardown, so preview
	 * and drawer are not removed in the middle of a frame.
	 */
	private Object lock = new Object();
	/**
	 * Set on the UI thread by requestCapture; read and cleared by the processor thread after it
	 * has filled the bitmap.
	 */
	boolean captureRequested = false;

	public static boolean isStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		} else {
			return false;
		}
	}
	public void onBackPressed()
	{
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	/**
	 * On API 23 and later, a missing write permission only triggers the request. The capture is
	 * not queued, so the user has to tap again once the permission is granted.
	 */
	public void onClick_Photo(View v)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (result == PackageManager.PERMISSION_GRANTED) {
				requestCapture();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Permission_CAMERA_WRITE);
			}
		} else {
			requestCapture();
		}
	}
	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		if (!hasCamera(this)) {
			showMessageAndExit("Camera not found.");
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Camera.CameraInfo cinfo = new Camera.CameraInfo();
			try {
				Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cinfo);
			}catch(RuntimeException r) {}
		}

		// Only user-driven changes update power, so the setProgress call here does not feed back
		// into it.
		powerBar = (SeekBar)findViewById(R.id.seekPower);  
		powerBar.setProgress(power);
		powerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }  

		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }  

		    public void onProgressChanged(SeekBar seekBar, int progress,
		                boolean fromUser) {
		    	if (fromUser) {
		    		power = progress;
		    	}
		    }  
		});  

		// The flag is written before the dialog opens, so the info dialog appears only once per
		// install.
		if (!CameraActivity.isDialogShown(this)) {
			markDialogShown();
        	showInfoDialog();
		}
	}

	/**
	 * Only DIALOG_PERMISSION_WRITE is built. Its positive button asks for the permission again and
	 * the negative button just dismisses. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
    		case DIALOG_PERMISSION_WRITE:
				builder.setTitle(R.string.permission_title);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.permission_msg_write);
				builder.setPositiveButton(R.string.permission_again,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Permission_CAMERA_WRITE);
					}
				});
				builder.setNegativeButton(R.string.permission_cancel, null);
				dialog = builder.create();
		    	return dialog;
		}
		return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case Permission_CAMERA_WRITE:
				// An empty result array, as when the request is interrupted, counts as a denial
				// and shows the explanation dialog.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.take_picture, Toast.LENGTH_SHORT).show();
				} else {
					showDialog(DIALOG_PERMISSION_WRITE);
				}
				break;
		}
	}

    @Override
    public void onStart() {
		super.onStart();
		instance = this;
		// Settings are read again on every start, so changes made in MainActivity apply when the
		// user returns.
		filter = MainActivity.getFilter(this);
		nightFilter = MainActivity.getNightFilter(this);
		rotationIndex = MainActivity.getRotation(this);

		// The camera is opened only when it is null, that is on the first start or after onStop
		// released it.
		if (camera == null) {
			camera = openCamera();
			if (camera == null) {
				showMessageAndExit("Camera not found.");
				return;
			}

			//create camera drawer
			drawer = (CameraDrawer)findViewById(R.id.cameraDrawer);
			previewContainer = (RelativeLayout)findViewById(R.id.camera_preview);
			// With the buffer variant, frames arrive only into buffers given back to the camera.
			// The processor calls preview.addPreviewBuffer() after each conversion.
			camera.setPreviewCallbackWithBuffer(new PreviewListener());

			//create preview
			preview = new CameraPreview(this, camera);

			// The camera preview view is inserted behind the other children at one pixel square;
			// what the user sees is the drawer.
			previewContainer.addView(preview, 0, new LayoutParams(1, 1));
		}
	}

    @Override
    public void onStop() {
    	// Clearing instance first and doing the rest under the lock means the processor loop
    	// cannot be using preview while it is removed.
    	super.onStop();
    	instance = null;
		synchronized (lock) {
			if (processor != null) {
				// Ends the while loop in doInBackground, which then drops its buffers.
				processor.running = false;
				processor = null;
			}
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			if (preview != null && previewContainer != null) {
				previewContainer.removeView(preview);
				preview = null;
			}
			if (drawer != null) {
				drawer.frame = null;
				drawer = null;
			}

			System.gc();
		}
    }

    private boolean hasCamera(Context ctx) {
        if(ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return true;
        else
            return false;
    }

    /**
     * Returns null instead of throwing when Camera.open fails; Camera.open also returns null on
     * devices without a back-facing camera.
     */
    public static Camera openCamera() {
    	Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
		}
    	return c;
    }
    
    public void showMessageAndExit(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Runs for each filled buffer. Frames are ignored until the preview reports a nonzero width
	 * and the drawer exists. The first accepted frame fixes the processor's size.
	 */
	class PreviewListener implements Camera.PreviewCallback {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onPreviewFrame(byte[] frame, Camera camera) {
			if (frame != null) {
				int width = preview.getCameraPreviewWidth();
				int height = preview.getCameraPreviewHeight();
				if (width == 0 || drawer == null)
					return;
				if (processor != null) {
					processor.setFrame(frame);
				}
				else {
					processor = new FrameProcessor(width, height);
					processor.setFrame(frame);
					// The task loops until onStop, so on the serial default executor it would
					// block every other AsyncTask; the thread pool avoids that.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						processor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						processor.execute();
				}
			}
		}
	}

	/**
	 * One instance per camera session. setFrame only replaces the volatile frame reference, so if
	 * a newer frame arrives before conversion, the older one is never processed.
	 */
	class FrameProcessor extends AsyncTask<Void, Void, Void> {
		public volatile boolean running = false;
		private int width;
		private int height;
		private Bitmap bitmap = null;
		private volatile byte[] frameData = null;
		private int[] pixels = null;
		private int[] rotatedPixels = null;
		private int rotation;

		public FrameProcessor(int width, int height) {
			running = true;
			this.width = width;
			this.height = height;
			// Both buffers hold width*height pixels. Rotation is read once here, so the bitmap's
			// shape stays fixed for the session.
			pixels = new int[width * height];
			rotatedPixels = new int[width * height];
			updateRotation();
			prepareBitmap();
		}

		private void prepareBitmap() {
			if (rotation == 90 || rotation == 270) {
				// For 90 or 270 degrees the sides swap: a 640x480 frame gives a 480x640 bitmap.
				bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
			} else if (rotation == 0 || rotation == 180) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			DebugLog.log("Camera rotate=" + rotation);
		}
		
		public void updateRotation() {
			rotation = getDisplayRotation();
			DebugLog.log("Rotation set to=" + rotation);
		}

		public void setFrame(byte[] frameData) {
			this.frameData = frameData;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			// Spins while running, yielding when no frame is waiting.
			while(running) {
				if (frameData != null) {
					synchronized (lock) {
						if (preview == null)
							continue;
						//convert yuv frame data to argb array and apply the night filter
						CameraActivity.convertFrame(frameData, pixels, width, height, filter, nightFilter, power);
						// The frame is cleared before its buffer goes back to the camera, so the
						// next conversion only starts once a new frame has arrived.
						frameData = null;
						preview.addPreviewBuffer();
						if (rotation != 0) {
							switch (rotation) {
								case 90:
									rotate90(pixels, rotatedPixels);
									bitmap.setPixels(rotatedPixels, 0, height, 0, 0, height, width);
									break;
								case 180:
									rotate180(pixels, rotatedPixels);
									bitmap.setPixels(rotatedPixels, 0, width, 0, 0, width, height);
									break;
								case 270:
									rotate270(pixels, rotatedPixels);
									bitmap.setPixels(rotatedPixels, 0, height, 0, 0, height, width);
									break;
							}
							// Saving after setPixels makes the photo match the frame just shown,
							// rotation included. The JPEG is written while the lock is held, so
							// display pauses until it finishes.
							if (captureRequested) {
								captureRequested = false;
								savePhoto(bitmap);
							}
						} else {
							bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
							if (captureRequested) {
								captureRequested = false;
								savePhoto(bitmap);
							}
						}
						// Triggers onProgressUpdate on the UI thread.
						publishProgress();
					}
				}
				else Thread.yield();
			}
            bitmap = null;
	        frameData = null;
	        pixels = null;
	        rotatedPixels = null;
			System.gc();
			return null;
		}
		
		/**
		 * Pixel (x, y) of the width-wide source goes to row x, column height-1-y of a height-wide
		 * image. With width 4 and height 2, source index 0 lands at 0*2+2-0-1 = 1, so the top-left
		 * corner becomes the top-right.
		 */
		private void rotate90(int[] src, int[] dst) {
		    for (int y = 0; y < height; y++) {
		        for (int x = 0; x < width; x++) {
		            dst[(x * height) + height - y - 1] = src[(y * width) + x];
		        }
		    }
		}

		private void rotate180(int[] src, int[] dst) {
		    for (int y = 0; y < height; y++) {
		        for (int x = 0; x < width; x++) {
		            dst[(x * height) + height - y - 1] = src[((width - x - 1) * height) + y];
		        }
		    }
		}
		
		/**
		 * Pixel (x, y) goes to row width-1-x, column y. With width 4 and height 2, source index 0
		 * lands at 3*2+0 = 6, so the top-left corner becomes the bottom-left.
		 */
		private void rotate270(int[] src, int[] dst) {
		    for (int y = 0; y < height; y++) {
		        for (int x = 0; x < width; x++) {
		            dst[((width - x - 1) * height) + y] = src[(y * width) + x];
		        }
		    }
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			if (bitmap != null) {
				// Copied to a local because onStop can null the field between the check and the
				// call. The same bitmap object is passed every time.
				CameraDrawer w = drawer;
				if (w != null)
					w.setNewBitmap(bitmap);
			}
		}

		/**
		 * Writes to Pictures/NightVisionCamera with a name stamped to the second, so two saves
		 * within one second share a name and the later one replaces the earlier. saved is true
		 * only if compress succeeded and close did not throw. Only then is the file scanned so it
		 * appears in the gallery.
		 */
		private void savePhoto(Bitmap bmp) {
			boolean saved = false;
			if (isStorageMounted()) {
	        	File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				dir = new File(dir, "NightVisionCamera");
				dir.mkdirs();

				File f = new File(dir, "nightvision_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
				try {
					FileOutputStream fos = new FileOutputStream(f);
					boolean written = bmp.compress(CompressFormat.JPEG, 90, fos);
					fos.close();
					saved = written;
				}catch(Exception e) {
					DebugLog.log(e.getMessage() + "");
				}

		    	if (saved) {
	    			MediaScannerConnection.scanFile(CameraActivity.this, new String[]{f.getPath()}, null, null);
	    		}
	    		
	    	}

			final int messageId = (saved ? R.string.photo_saved_in_phone_gallery_ : R.string.unable_to_save_photo_in_phone_gallery);
			
			// This runs on the processor thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
			    public void run() {
			    	Toast.makeText(CameraActivity.this, messageId, Toast.LENGTH_SHORT).show();
			    }
			});
		}
	}
	
	private void markDialogShown() {
		SharedPreferences sp = getSharedPreferences("FREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("DIALOG_SHOWN", true);
		// commit writes synchronously, so the flag is stored before the dialog shows.
		spe.commit();
	}
	
	public static final boolean isDialogShown(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("FREFS", Context.MODE_PRIVATE);
		return sp.getBoolean("DIALOG_SHOWN", false);
	}
	
	private void requestCapture() {
		captureRequested = true;
	}
	
	/**
	 * A nonzero rotationIndex picks from the table. Otherwise the result combines camera 0's
	 * orientation with the display rotation. For a back camera with orientation 90 and ROTATION_0,
	 * (90-0+360)%360 = 90. For a front camera with orientation 270 and ROTATION_0, 270 becomes
	 * (360-270)%360 = 90.
	 */
	private int getDisplayRotation() {
		int degrees = 0;
		if (rotationIndex != 0)
			return CameraActivity.rotationTable[rotationIndex];
		CameraInfo info =
		         new CameraInfo();
		Camera.getCameraInfo(0, info);
		int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        DebugLog.log("rotation=" + rotation + " degrees=" + degrees);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
	}

	/**
	 * The Y plane is frameSize bytes long, followed by one chroma pair per 2x2 block, so yuv needs
	 * frameSize*3/2 bytes. Width and height must be even. filter selects the tint and
	 * nightFilter the grey formula.
	 */
	public static int[] convertFrame(byte[] yuv, int[] rgb, int imageWidth, int imageHeight, int filter, int nightFilter, int power) {
		final int frameSize = imageWidth * imageHeight;
		int y1, y2, y3, y4;
		int u, v;

		// Walks pixel pairs on even rows only. Each pair covers a 2x2 block with the row below it,
		// and j steps once per block through the chroma pairs. With width 4: at i=2, (2+2)%4 is 0,
		// so i jumps to 6 and then to 8, the start of row 2.
		for (int i = 0, j = 0; i < frameSize; i+=2, j+=2)
		{
			y1 = yuv[i] & 0xff; // Y[i]
			y2 = yuv[i+1] & 0xff; // Y[i+1]
			y3 = yuv[i+imageWidth] & 0xff; // Y[i+imageWidth]
			y4 = yuv[i+imageWidth+1] & 0xff; // Y[i+imageWidth+1]

			// The first byte of each chroma pair is used as u and the second as v, both centred on
			// zero.
			u = yuv[frameSize+j] & 0xff;
			v = yuv[frameSize+j+1] & 0xff;
			u = u - 128;
			v = v - 128;

			rgb[i] = adjustPixel(yuvToArgb(y1, u, v), filter, nightFilter, power);
			rgb[i+1] = adjustPixel(yuvToArgb(y2, u, v), filter, nightFilter, power);
			rgb[i+imageWidth] = adjustPixel(yuvToArgb(y3, u, v), filter, nightFilter, power);
			rgb[i+imageWidth+1] =  adjustPixel(yuvToArgb(y4, u, v), filter, nightFilter, power);
			if (i != 0 && (i+2)%imageWidth == 0)
				i+=imageWidth;
		}
		
		return rgb;
	}
	
	/**
	 * The seek bar value 11 becomes 44 here. If all three channels are below 50, each moves a
	 * third of the way toward its target: red 50+22=72, green and blue 50+8=58. A red of 30 gains
	 * 42/3 = 14 and becomes 44. Out-of-range nightFilter values fall to the mean.
	 */
	private static int adjustPixel(int p, int filter, int nightFilter, int power) {
		power = power + 33;
		red = (p >> 16) & 255;
		green = (p >> 8) & 255;
		blue = p & 255;
		if (red < 50 && green < 50 && blue < 50)
		{
			int deltaRed = (50 + power/2) - red;
			int deltaGreen = (50 + power/5) - green;
			int deltaBlue = (50 + power/5) - blue;
			if (deltaRed > 0)
				red = red + deltaRed/3;
			if (deltaGreen > 0)
				green = green + deltaGreen/3;
			if (deltaBlue > 0)
				blue = blue + deltaBlue/3;
		}
		int F = 0;
		switch(nightFilter) {
			default: case 0:
				F = red + green + blue;
				F = F/3;
				break;
			case 1:
				F = Math.max(Math.max(red, green), blue) + Math.min(Math.min(red, green), blue);
				F = F/2;
				break;
			case 2:
				F = (int) (red * 0.21 + green * 0.71 + blue * 0.07);
				break;
		}
		// Only a mid-range grey is lifted: with power 44, deltaP = 94-F must lie between 0 and 72,
		// so F from 23 to 93. F=60 gains 34/3 = 11 and becomes 71. Darker values are left as they
		// are.
		int deltaP = (50 + power) - F;
		if (deltaP > 0 && deltaP < (100 + power)/2)
			F += deltaP/3;
		
		// Filter 1 puts 80% of the grey in red, 2 puts it in blue, and any other value puts it in
		// green.
		if (filter == 1)
		{
			red = (int)(F * channelWeights[0]);
			green = (int)(F * channelWeights[1]);
			blue = (int)(F * channelWeights[2]);
		}
		else
		if (filter == 2)
		{
			red = (int)(F * channelWeights[2]);
			green = (int)(F * channelWeights[1]);
			blue = (int)(F * channelWeights[0]);
		}
		else
		{
			red = (int)(F * channelWeights[1]);
			green = (int)(F * channelWeights[0]);
			blue = (int)(F * channelWeights[2]);
		}
		return 0xff000000 |  (red << 16) | (green << 8) | blue;
    }
	
	/**
	 * Each channel is clamped to 0..255. Blue is packed into bits 16-23 and red into bits 0-7, and
	 * adjustPixel reads bits 16-23 as its red.
	 */
	private static int yuvToArgb(int y, int u, int v)
	{
		int r,g,b;

		r = y + (int)(1.370705f * v);
		g = y - (int)(u * 0.344f + v * 0.714f);
		b = y + (int)(1.732446f * u);
		r = r>255? 255 : r<0 ? 0 : r;
		g = g>255? 255 : g<0 ? 0 : g;
		b = b>255? 255 : b<0 ? 0 : b;
		return 0xff000000 | (b<<16) | (g<<8) | r;
	}

	public void showInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.info_dialog).setPositiveButton(R.string.ok, null).show();
	}

}
