/*
 * Captures one screen frame as a Bitmap through the platform's media projection API and hands it
 * to the owning TaskActivity. `capture` installs an instance as the activity's task port, and the
 * constructor asks the user for capture permission. The activity then passes the result to
 * `response`, which starts a mirrored virtual display feeding an ImageReader and also schedules a
 * 200 ms fallback. Whichever of the frame listener and the fallback runs first sets `success`,
 * stores a bitmap under `MSG_CAPTURE`, tears the projection down and posts `MSG_CAPTURE` to the
 * front.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.nio.ByteBuffer;

public class ScreenCapture implements TaskPort {
	public static final String MSG_CAPTURE = "screenCapture";
	private static final String TAG = "ScreenCapture";
	private static final int REQUEST_CAPTURE = 0xF7;
	private MediaProjectionManager mMediaProjectionManager;
	
	private MediaProjection mediaProjection;
	private VirtualDisplay virtualDisplay;
	private ImageReader imageReader;
	/**
	 * Activities that are not TaskActivity have no task port, so the request is dropped without
	 * asking for permission.
	 */
	public static void capture(CoreActivity main) {
		if(!(main instanceof TaskActivity)) return;
		TaskActivity task = (TaskActivity)main;
		task.setTaskPort(new ScreenCapture(task));
	}

	private TaskActivity main;
	public ScreenCapture(TaskActivity task) {
		main = task;
		requestPermission(main);
	}
	/**
	 * The permission result comes back to the activity with `REQUEST_CAPTURE` as its request code,
	 * which `response` checks.
	 */
	private void requestPermission(CoreActivity main) {
		mMediaProjectionManager = (MediaProjectionManager) main.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
		main.startActivityForResult(captureIntent, REQUEST_CAPTURE);
	}

	@Override
	public void cancel() {
		main.baseLayout.postToFront(null, MSG_CAPTURE);
	}
	/**
	 * Set by whichever of the frame listener and the timeout fallback runs first, so that only one
	 * of them stores a bitmap and posts.
	 */
	private boolean success;
	@Override
	public void response(int requestCode, int resultCode, Intent data) {
		// The port is detached before the codes are checked, so a refused or unrelated result
		// still ends this capture attempt.
		main.setTaskPort(null);
		if(requestCode != REQUEST_CAPTURE) return;
		if(resultCode != Activity.RESULT_OK) return;
		startProjection(resultCode, data);
		// Fall back to a blank bitmap if no frame arrives in time
		TaskDispatcher.push(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
					if(success) return;
					Logger.t(TAG, "screen capture timeout", Logger.LEVEL_INFO);
					success = true;
					stopProjection();
					Bitmap bitmap = Bitmap.createBitmap(main.getScreenWidth(), main.getScreenHeight(),
							Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(main.getResColor(R.color.alert_shadow));
					main.setShared(MSG_CAPTURE, bitmap);
					post();
				} catch (InterruptedException ignored) {}
			}
		});
	}

	private void startProjection(int resultCode, Intent data) {
		mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
		try {
			createVirtualDisplay();
		} catch (Exception e) {
			Logger.t(TAG, "create virtual display error", e);
		}
	}
	/**
	 * Two buffered images let the display keep writing while the listener reads the latest one.
	 */
	private void createVirtualDisplay() {
		int width = main.getScreenWidth(), height = main.getScreenHeight(), dpi = (int) TaskActivity.DEVICE_DENSITY;
		imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", width, height, dpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
		imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader reader) {
				// A frame that arrives after the timeout fallback has already posted is logged and
				// ignored.
				if(success) {
					Logger.t(TAG, "screen capture is slowly", Logger.LEVEL_INFO); return;
				}
				success = true;
				Image image = null;
				try {
					image = reader.acquireLatestImage();
					if(image != null) {
						Image.Plane[] planes = image.getPlanes();
						ByteBuffer buffer = planes[0].getBuffer();
						int width = main.getScreenWidth();
						int height = main.getScreenHeight();
						int pixelStride = planes[0].getPixelStride();
						int rowStride =   planes[0].getRowStride();
						// Rows can be longer than the visible width, so the bitmap is widened to
						// hold the padding. For example, a width of 1080, a pixel stride of 4 and
						// a row stride of 4352 give a padding of 32 bytes, which is 8 extra
						// pixels, so the bitmap is 1088 pixels wide.
						int rowPadding = rowStride - pixelStride * width;
						Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
						bitmap.copyPixelsFromBuffer(buffer);
						main.setShared(MSG_CAPTURE, bitmap);
					}
				} catch (Exception e) {
					Logger.t(TAG, "screen capture error", e);
				} finally {
					if (image != null) {
						image.close();
					}
					stopProjection();
					post();
				}
			}
		}, null);
	}
	/**
	 * Each resource is nulled after release, so a second call from the other completion path does
	 * nothing.
	 */
	private void stopProjection() {
		if(mediaProjection != null) {
			mediaProjection.stop();
			mediaProjection = null;
		}
		if(virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if(imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
	}
	private void post() {
		if(main == null || main.baseLayout == null) return;
		main.baseLayout.postToFront(null, MSG_CAPTURE);
	}
}
