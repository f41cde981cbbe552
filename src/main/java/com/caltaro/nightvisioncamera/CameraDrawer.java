/*
 * A SurfaceView that paints the latest bitmap stretched over its whole area, without keeping the
 * aspect ratio. While no bitmap is set, it shows loading text centred on black. setNewBitmap
 * stores the reference and invalidates the view, so onDraw then runs on the UI thread.
 */
package com.caltaro.nightvisioncamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceView;

public class CameraDrawer extends SurfaceView {
	public Bitmap frame = null;
	private Rect srcRect = new Rect(0, 0, 0, 0);
	private Rect dstRect = new Rect(0, 0, 0, 0);
	Paint paint;
	String loadingText;
	
	public CameraDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public CameraDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CameraDrawer(Context context) {
        super(context);
        initView();
	}
	
    private void initView() {
    	loadingText = this.getResources().getString(R.string.loading_camera_);
    	paint = new Paint();
    	paint.setColor(Color.WHITE);
		paint.setTextSize(toPixels(25));
		paint.setTextAlign(Paint.Align.CENTER);
		
		// SurfaceView skips onDraw by default, and this call turns it back on.
		this.setWillNotDraw(false);
    	this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

    @Override
    public void onDraw(Canvas canvas) {
    	// srcRect covers the whole bitmap and dstRect the whole view; only their right and bottom
    	// change, while left and top stay 0.
    	if (frame != null) {
    		srcRect.right = frame.getWidth();
			srcRect.bottom = frame.getHeight();
			dstRect.right = this.getWidth();
			dstRect.bottom = this.getHeight();
    		canvas.drawBitmap(frame, srcRect, dstRect, null);
		}
		else {
			canvas.drawColor(Color.BLACK);
			canvas.drawText(loadingText, this.getWidth()/2, this.getHeight()/2, paint);
		}
    }
    
    public void setNewBitmap(Bitmap bitmap)
    {
    	frame = bitmap;
    	this.invalidate();
    }
    
    /**
     * Converts density-independent units to pixels, so the 25-unit text keeps the same physical
     * size across screens.
     */
    private int toPixels(int i)
    {
    	return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, getResources().getDisplayMetrics());
    }

}
