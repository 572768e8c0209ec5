/*
 * Keeps one android.hardware.Camera behind a SurfaceView and ties it to the view's lifetime. The
 * constructor opens camera number openningCamera and installs a frame callback. surfaceCreated
 * binds that camera to the surface, and onDetachedFromWindow releases it. switchCamera runs the
 * same close, open and bind steps in order for the next index. The shared flag previewing is set
 * by arriving frames and cleared by stopCameraPreview.
 */
package vn.garrevel.bodysymbol;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the open camera's preview. The camera is opened here and stays open while the activity
 * goes back and forth between the grid and the camera view; it is released when this view is
 * removed from its window.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	Camera camera;
	int openningCamera = 0;
	boolean previewing;

	/**
	 * Frames arriving mean the preview runs; taking a picture or stopping the preview ends it.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			previewing = true;
		}
	};

	public Preview(Context context) {
		super(context);
		getHolder().addCallback(this);
		// SURFACE_TYPE_PUSH_BUFFERS is what camera preview surfaces needed on older Android
		// versions; later versions ignore the setting.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		openCamera();
	}

	private void openCamera() {
		// Camera.open() without an index opens the first back-facing camera, so openningCamera has
		// no effect below GINGERBREAD.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			camera = Camera.open();
		else
			camera = Camera.open(openningCamera);
		camera.setPreviewCallback(previewCallback);
	}

	private void setPreviewDisplay(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(Preview.class.getName(), "Cannot show the preview", e);
		}
	}

	/**
	 * The preview goes on from the next camera, which openningCamera then names. Only called from
	 * the camera view, so the surface exists.
	 */
	void switchCamera() {
		releaseCamera();
		// Wraps round the device's cameras: with two cameras, index 1 gives (1 + 1) % 2 = 0.
		openningCamera = (openningCamera + 1) % Camera.getNumberOfCameras();
		openCamera();
		setPreviewDisplay(getHolder());
		camera.startPreview();
	}

	void stopCameraPreview() {
		camera.stopPreview();
		previewing = false;
	}

	private void releaseCamera() {
		// The frame callback is removed first, so no late frame can set previewing back to true
		// after the stop below.
		camera.setPreviewCallback(null);
		stopCameraPreview();
		camera.release();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setPreviewDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDetachedFromWindow() {
		releaseCamera();
		super.onDetachedFromWindow();
	}
}
