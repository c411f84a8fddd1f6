package jp.co.vellato.android.mangagenerator.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.hardware.CameraSupport22;
import jp.co.vellato.android.extension.hardware.CameraSupport22.CameraInfo22;
import jp.co.vellato.android.mangagenerator.AppConfig;

/**
 * Camera utility for making it take a photo easily.
 * 
 */
public class SodaCameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {

	private static final String CAMERA_PARAM_ORIENTATION = "orientation";
	private static final String CAMERA_PARAM_LANDSCAPE = "landscape";
	private static final String CAMERA_PARAM_PORTRAIT = "portrait";

	public static CameraSupport22 mSupport = CameraSupport22.getInstance();

	protected Activity mActivity;
	private SurfaceHolder mHolder;

	protected List<Size> mPreviewSizeList;
	protected List<Size> mPictureSizeList;
	protected Size mPreviewSize;
	protected Size mPictureSize;

	/** Width this view has been set to as part of a layout */
	private int mLayoutWidth;
	/** Height this view has been set to as part of a layout */ 
	private int mLayoutHeight;

	private int mCenterPosX = -1;
	private int mCenterPosY;
	
	/** Optional callback that is notified when the preview is ready to use */
	PreviewReadyCallback mPreviewReadyCallback = null;

	private Camera mCamera;
	private int mCameraId;
	/** Direction of the opened camera; Camera.open() opens a back-facing one. */
	private int mCameraDirection = CameraInfo.CAMERA_FACING_BACK;

	/** Whether the surface layout is being adjusted */
	protected boolean mSurfaceConfiguring = false;
	/** Nest depth level of surfaceChanged event **/
	private int mSurfaceChangedCallDepth = 0;

	/**
	 * Constructor that opens the camera facing the given direction, or the
	 * default camera if none faces it.
	 * 
	 * @param activity
	 * @param cameraId
	 *            requested camera direction
	 * @throws RuntimeException
	 */
	public SodaCameraPreview(Activity activity, int cameraId)
			throws RuntimeException {
		super(activity);
		mActivity = activity;
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Resolve camera id from the requested direction.
		mCameraId = cameraId;
		// getCameraId compares each camera's direction against mCameraId, so the requested
		// direction must be stored first. Afterwards mCameraId holds the index of the first camera
		// facing that way, or -1.
		mCameraId = getCameraId();
		// -1 means no camera faces the requested direction, so the device's default camera is
		// opened instead.
		if (mCameraId == -1) {
			mCamera = Camera.open();
		} else {
			mCamera = mSupport.openWithCameraID(mCameraId);
			mCameraDirection = cameraId;
		}

		// The size lists are read only once here. doSurfaceChanged later removes any preview size
		// that fails to start from mPreviewSizeList.
		Parameters cameraParams = mCamera.getParameters();
		mPreviewSizeList = cameraParams.getSupportedPreviewSizes();
		mPictureSizeList = cameraParams.getSupportedPictureSizes();
	}

	/**
	 * Checks to see if camera with given ID is available
	 * 
	 * @return {boolean}
	 */
	public boolean isAvailableCamera(int which) {
		// getCameraId reads the direction from mCameraId, so the opened camera's index is put
		// back afterwards. The result is true when some camera faces `which`.
		int openedId = mCameraId;
		mCameraId = which;
		int cameraId = getCameraId();
		mCameraId = openedId;
		return cameraId != -1;
	}

	/**
	 * Check that camera is available Size
	 * 
	 * @return {boolean}
	 */
	public boolean isAvailablePreviewSize() {
		// True if either preview size preferred by determinePreviewSize2 is listed.
		boolean isExistPreviewSize = false;
		for (Size size : mPreviewSizeList) {
			if (size.width == 640 && size.height == 480) {
				isExistPreviewSize = true;
				break;
			} else if (size.width == 320 && size.height == 240) {
				isExistPreviewSize = true;
				break;
			}
		}
		return isExistPreviewSize;
	}

	public boolean isAvailablePictureSize() {
		// These are the four 4:3 sizes (640/480 = 1.333) that determinePictureSize2 prefers.
		boolean isExistPictureSize = false;
		for (Size size : mPictureSizeList) {
			if (size.width == 640 && size.height == 480) {
				isExistPictureSize = true;
				break;
			} else if (size.width == 800 && size.height == 600) {
				isExistPictureSize = true;
				break;
			} else if (size.width == 1280 && size.height == 960) {
				isExistPictureSize = true;
				break;
			} else if (size.width == 1600 && size.height == 1200) {
				isExistPictureSize = true;
				break;
			}
		}
		return isExistPictureSize;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// We'll just use device's defaults and wait until surface is
		// changed
		// such that surface's size is determined
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException exception) {
			// On failure the camera is released and mCamera becomes null.
			closeCamera();
		}
	}

	/**
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder,
	 *      int, int, int)
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		// Nest doSurfaceChanged call if called from onOrientationChanges.
		// So event is serialized.
		mSurfaceChangedCallDepth++;
		// The depth is 1 for a call from the system. It is greater than 1 when doSurfaceChanged
		// retries itself through surfaceChanged after a failed start.
		doSurfaceChanged(w, h);
		mSurfaceChangedCallDepth--;
	}

	/**
	 * @param w
	 * @param h
	 */
	private void doSurfaceChanged(int w, int h) {
		// surfaceCreated closes the camera when it cannot use the surface.
		if (mCamera == null) {
			return;
		}
		// The preview must be stopped before the preview size can be changed.
		mCamera.stopPreview();

		Camera.Parameters cameraParams = mCamera.getParameters();
		boolean portrait = isPortrait();

		// This is the first pass: pick sizes and resize the view. If the layout changed, the
		// method returns and waits for the surfaceChanged caused by setLayoutParams. That call
		// finds mSurfaceConfiguring true and goes straight to configuring the camera.
		if (!mSurfaceConfiguring) {

			// Set preference 640*480
			Size pictureSize = determinePictureSize2(portrait);
			if (pictureSize == null)
				return;
			Size previewSize = determinePreviewSize2();
			if (previewSize == null)
				return;

			Logger.d(getClass().getSimpleName() + " doSurfaceChanged w:" + w
					+ ", h:" + h);
			mPreviewSize = previewSize;
			mPictureSize = pictureSize;
			mSurfaceConfiguring = adjustSurfaceLayoutSize(previewSize,
					portrait, w, h);
			// During a retry (depth > 1) the camera is configured at once instead of waiting for
			// the relayout.
			if (mSurfaceConfiguring && (mSurfaceChangedCallDepth <= 1)) {
				return;
			}
		}
		configureCameraParameters(cameraParams, portrait);
		mSurfaceConfiguring = false;

		try {
			mCamera.startPreview();
		} catch (Exception e) {
			Logger.d(getClass().getSimpleName()
					+ " Failed to start preview: " + e.getMessage());

			// Remove failed size
			mPreviewSizeList.remove(mPreviewSize);
			mPreviewSize = null;

			// Try to find an alternative size we can use
			if (mPreviewSizeList.size() > 0) {
				// Going through surfaceChanged raises the depth, so the nested pass does not stop
				// at the layout step.
				surfaceChanged(null, 0, w, h);
			} else {
				Logger.d(getClass().getSimpleName()
						+ " Gave up starting preview");
				if (null != mPreviewReadyCallback) {
					mPreviewReadyCallback.onError(e);
				}
			}
			// The nested pass has reported its own result.
			return;
		}

		if (null != mPreviewReadyCallback) {
			mPreviewReadyCallback.onPreviewReady(mLayoutWidth, mLayoutHeight);
		}

	}

	/**
	 * @param portrait
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	protected Size determinePreviewSize(boolean portrait, int reqWidth,
			int reqHeight) {

		// Meaning of width and height is switched for preview when portrait,
		// while it is the same as user's view for surface and metrics.
		// That is, width must always be larger than height for setPreviewSize.
		int reqPreviewWidth; // requested width in terms of camera hardware
		int reqPreviewHeight; // requested height in terms of camera hardware
		// Camera sizes are always landscape, so the requested sides are swapped in portrait.
		// Example: a 480x800 view requests 800x480, ratio 1.667.
		if (portrait) {
			reqPreviewWidth = reqHeight;
			reqPreviewHeight = reqWidth;
		} else {
			reqPreviewWidth = reqWidth;
			reqPreviewHeight = reqHeight;
		}

		if (AppConfig.DEBUG) {
			Logger.d("Listing all supported preview sizes");
			for (Size size : mPreviewSizeList) {
				Logger.d("  w:" + size.width + ", h:" + size.height + ", ratio:"
						+ (float) size.width / size.height);
			}

			Logger.d("Listing all supported picture sizes");
			for (Size size : mPictureSizeList) {
				Logger.d("  w:" + size.width + ", h:" + size.height + ", ratio:"
						+ (float) size.width / size.height);
			}
		}

		// Adjust surface size with the closest aspect-ratio
		float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
		float curRatio, deltaRatio;
		float deltaRatioMin = Float.MAX_VALUE;
		Size retSize = null;
		// The first size with the smallest ratio difference wins. The result is null if the list
		// is empty.
		for (Size size : mPreviewSizeList) {
			curRatio = ((float) size.width) / size.height;
			deltaRatio = Math.abs(reqRatio - curRatio);
			if (deltaRatio < deltaRatioMin) {
				deltaRatioMin = deltaRatio;
				retSize = size;
			}
		}

		return retSize;
	}
	
	/**
	 * Order of preference: 640x480, then 320x240, then the first listed size. get(0) throws on an
	 * empty list.
	 */
	protected Size determinePreviewSize2() {
		
		// Preview Size determine 640*480
		for (Size size : mPreviewSizeList) {
			if (size.width == 640 && size.height == 480) {
				return size;
			}
		}
		for (Size size : mPreviewSizeList) {
			if (size.width == 320 && size.height == 240) {
				return size;
			}
		}
		return mPreviewSizeList.get(0);
	}

	// Picture Size determine 640*480
	protected Size determinePictureSize2(boolean portrait) {
				
		// Each size is searched in its own pass, so this preference order beats the order of the
		// list. The last fallback is the first listed size.
		for (Size size : mPictureSizeList) {
			if (size.width == 640 && size.height == 480) {
				return size;
			}
		}
		for (Size size : mPictureSizeList) {
			if (size.width == 800 && size.height == 600) {
				return size;
			}
		}
		for (Size size : mPictureSizeList) {
			if (size.width == 1280 && size.height == 960) {
				return size;
			}
		}
		for (Size size : mPictureSizeList) {
			if (size.width == 1600 && size.height == 1200) {
				return size;
			}
		}
		return mPictureSizeList.get(0);
	}

	/**
	 * @param previewSize
	 * @return
	 */
	protected Size determinePictureSize(Size previewSize) {
		Size retSize = null;
		// Size.equals compares width and height. If no size matches exactly, the closest aspect
		// ratio is used, and the result is null for an empty list.
		for (Size size : mPictureSizeList) {
			if (size.equals(previewSize)) {
				return size;
			}
		}

		Logger.d("Same picture size not found.");

		// if the preview size is not supported as a picture size
		float reqRatio = ((float) previewSize.width) / previewSize.height;
		float curRatio, deltaRatio;
		float deltaRatioMin = Float.MAX_VALUE;
		for (Size size : mPictureSizeList) {
			curRatio = ((float) size.width) / size.height;
			deltaRatio = Math.abs(reqRatio - curRatio);
			if (deltaRatio < deltaRatioMin) {
				deltaRatioMin = deltaRatio;
				retSize = size;
			}
		}

		return retSize;
	}

	/**
	 * @param previewSize
	 * @param portrait
	 * @param availableWidth
	 * @param availableHeight
	 * @return {boolean}
	 */
	protected boolean adjustSurfaceLayoutSize(Size previewSize,
			boolean portrait, int availableWidth, int availableHeight) {
		float tmpLayoutHeight, tmpLayoutWidth;
		// In portrait the camera's landscape size is turned to match the view.
		if (portrait) {
			tmpLayoutHeight = previewSize.width;
			tmpLayoutWidth = previewSize.height;
		} else {
			tmpLayoutHeight = previewSize.height;
			tmpLayoutWidth = previewSize.width;
		}

		float factH, factW, fact;
		factH = availableHeight / tmpLayoutHeight;
		factW = availableWidth / tmpLayoutWidth;
		// The smaller factor is used so the whole preview fits. Example: portrait 640x480 gives a
		// 480x640 layout; in 720x1280, factW = 1.5 and factH = 2, so the layout is 720x960.
		if (factH < factW) {
			fact = factH;
		} else {
			fact = factW;
		}
		
		// The view must sit in a FrameLayout, or this cast throws.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();

		mLayoutHeight = (int) (tmpLayoutHeight * fact);
		mLayoutWidth = (int) (tmpLayoutWidth * fact);

		boolean layoutChanged;
		// This returns true only when the size differs from the current size. setLayoutParams then
		// triggers a new surfaceChanged.
		if ((mLayoutWidth != this.getWidth()) || (mLayoutHeight != this.getHeight())) {
			layoutParams.height = mLayoutHeight;
			layoutParams.width = mLayoutWidth;
			// The margins place the view's center on the point set by setCenterPosition. A
			// negative x, which is the default -1, leaves the margins alone.
			if (mCenterPosX >= 0) {
				layoutParams.topMargin = mCenterPosY - (mLayoutHeight / 2);
				layoutParams.leftMargin = mCenterPosX - (mLayoutWidth / 2);
			}
			this.setLayoutParams(layoutParams);
			layoutChanged = true;
		} else {
			layoutChanged = false;
		}

		return layoutChanged;

	}

	/**
	 * The center only takes effect on the next adjustSurfaceLayoutSize.
	 */
	public void setCenterPosition(int x, int y) {
		mCenterPosX = x;
		mCenterPosY = y;
	}

	/**
	 * @param cameraParams
	 * @param portrait
	 */
	protected void configureCameraParameters(Camera.Parameters cameraParams,
			boolean portrait) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) { // before
																	// Android
																	// 2.2
			if (portrait) {
				cameraParams.set(CAMERA_PARAM_ORIENTATION,
						CAMERA_PARAM_PORTRAIT);
			} else {
				cameraParams
						.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_LANDSCAPE);
			}
		} else { // for Android 2.2 and beyond
			int angle;
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			// This mapping equals (90 - rotation + 360) % 360. For example, ROTATION_180 gives (90
			// - 180 + 360) % 360 = 270.
			switch (display.getRotation()) {
			case Surface.ROTATION_0:
				angle = 90;
				break;
			case Surface.ROTATION_90:
				angle = 0;
				break;
			case Surface.ROTATION_180:
				angle = 270;
				break;
			case Surface.ROTATION_270:
				angle = 180;
				break;
			default:
				angle = 90;
				break;
			}
			Logger.d(getClass().getSimpleName()
					+ " configureCameraParameters() angle:" + angle);
			mCamera.setDisplayOrientation(angle);
		}

		// mPreviewSize and mPictureSize must already have been chosen by the first pass of
		// doSurfaceChanged.
		cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);
		Logger.d(getClass().getSimpleName()
				+ " configureCameraParameters() Picked PictureSize w:"
				+ mPictureSize.width + " h:" + mPictureSize.height + " ratio:"
				+ (float) mPictureSize.width / mPictureSize.height);
		Logger.d(getClass().getSimpleName()
				+ " configureCameraParameters() Picked PreviewSize w:"
				+ mPreviewSize.width + " h:" + mPreviewSize.height + " ratio:"
				+ (float) mPreviewSize.width / mPreviewSize.height);

		mCamera.setParameters(cameraParams);
	}

	/**
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// Surface will be destroyed when we return, so stop the preview.
		// 閉じてなければココで死なす。
		stop();
	}

	/**
	 * stop preview
	 */
	public void stop() {
		if (mCamera != null) {
			// After stop, mCamera is null, and every method guarded by a null check becomes a
			// no-op.
			mCamera.stopPreview();
			closeCamera();
		}
	}

	/**
	 * @return {boolean} true if portrait, otherwise false
	 */
	public boolean isPortrait() {
		return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? true
				: false;
	}

	/**
	 * Calls {@link Camera#setOneShotPreviewCallback(PreviewCallback)} on the
	 * camera.
	 * 
	 * @param callback
	 */
	public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		if (mCamera != null)
			mCamera.setOneShotPreviewCallback(callback);
	}

	/**
	 * Assigns preview Callback to use
	 * 
	 * @param callback
	 */
	public void setPreviewCallback(Camera.PreviewCallback callback) {
		if (mCamera != null)
			mCamera.setPreviewCallback(callback);
	}
	
	/**
	 * Get actual preview size
	 */
	public Size getPreviewSize() {
		return mPreviewSize;
	}

	/**
	 * Sets an optional callback that is notified when the preview is ready to
	 * use
	 * 
	 * @param cb
	 *            Callback to use
	 */
	public void setOnPreviewReady(PreviewReadyCallback cb) {
		mPreviewReadyCallback = cb;
	}

	/**
	 * Takes a picture. With the front camera the picture is taken at once,
	 * otherwise auto focus is invoked first and the picture is taken when it
	 * completes.
	 * 
	 * @param jpeg
	 *            Callback for the JPEG image data
	 * @param shutterCallback
	 *            Callback by which shutter effects can be implemented
	 */
	public void autoFocus(final PictureCallback jpeg,
			final ShutterCallback shutterCallback) {
		if (mCamera != null) {
			if (mCameraDirection == CameraInfo.CAMERA_FACING_FRONT) {
				mCamera.takePicture(shutterCallback, null, jpeg);
			} else {
				try {
					mCamera.autoFocus(new AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							// The picture is taken whether focusing succeeded or not.
							camera.takePicture(shutterCallback, null, jpeg);
						}
					});
				} catch (RuntimeException re) {
					// auto focus failure is ignored
				}
			}
		}
	}

	/**
	 * Invokes {@link Camera#takePicture(ShutterCallback, PictureCallback,
	 * PictureCallback)} on the camera.
	 * 
	 * @param callback
	 */
	public void takePicture(Camera.PictureCallback callback) {
		if (mCamera != null)
			mCamera.takePicture(null, null, callback);
	}

	private boolean isEnableSupportFlashMode(String flashMode, Parameters params) {
		List<String> supportedModes = params.getSupportedFlashModes();
		// A null list, meaning the mode is not supported at all, yields false.
		if (supportedModes != null) {
			for (String mode : supportedModes) {
				if (mode.equals(flashMode)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isEnableSupportSceneMode(String sceneMode, Parameters params) {
		List<String> supportedModes = params.getSupportedSceneModes();
		if (supportedModes != null) {
			for (String mode : supportedModes) {
				if (mode.equals(sceneMode)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Invokes {@link Camera#startPreview()} on the camera.
	 * 
	 * @throws IOException
	 */
	public void startPreview() throws IOException {
		if (mCamera != null) {
			try {
				// The holder is bound again before starting. On IOException the camera is released
				// and the exception is rethrown.
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (IOException e) {
				Logger.d(getClass().getSimpleName() + " Failed to start Preview");
				closeCamera();
				throw e;
			}
		}
	}

	/**
	 * Invokes {@link Camera#stopPreview()} on the camera.
	 */
	public void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	/**
	 * Invokes {@link Camera#release()} on the camera and clears it
	 */
	public void closeCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Invokes {@link Camera.Parameters#getFlashMode()} on the camera.
	 * 
	 * @return additional
	 *         information(https://developer.android.com/reference/
	 *         android/hardware/Camera.Parameters.html#FLASH_MODE_AUTO)
	 */
	public String getFlashMode() {
		return (mCamera == null) ? null : mCamera.getParameters().getFlashMode();
	}

	/**
	 * Invokes {@link Camera.Parameters#setFlashMode()} on the camera.
	 * 
	 * @return additional
	 *         information(https://developer.android.com/reference/
	 *         android/hardware/Camera.Parameters.html#FLASH_MODE_AUTO)
	 */
	public boolean setFlashMode(String flashMode) {
		boolean result = false;
		if (mCamera != null && flashMode != null) {
			android.hardware.Camera.Parameters p = mCamera.getParameters();
			// The mode is applied only if the camera lists it as supported. Otherwise, or with a
			// closed camera or null mode, the result is false.
			if (isEnableSupportFlashMode(flashMode, p)) {
				p.setFlashMode(flashMode);
				mCamera.setParameters(p);
				result = true;
			}
		}
		return result;
	}

	public int getNumberOfCameras() {
		return mSupport.getNumberOfCameras();
	}

	private int getCameraId() {

		int cameraId = -1;

		CameraInfo22 cameraInfo22 = mSupport.createCameraInfo22();
		int numberOfCameras = mSupport.getNumberOfCameras();

		// The first camera whose direction matches wins. If none matches, the result is -1.
		for (int i = 0; i < numberOfCameras; ++i) {
			mSupport.getCameraInfo(i, cameraInfo22);
			if (mSupport.getDirectionOfCameraInfo(cameraInfo22) == mCameraId) {
				cameraId = i;
				break;
			}
		}
		if (cameraId == -1) {
			Logger.d(getClass().getSimpleName() + " Camera id is -1, no direction");
		} else {
			Logger.d(getClass().getSimpleName() + "Camera Id :" + cameraId);
		}

		return cameraId;
	}

	public List<Size> getSupportPreviewSizes() {
		// This needs an open camera; it is not guarded against null like the other accessors.
		Parameters params = mCamera.getParameters();
		return params.getSupportedPreviewSizes();
	}

	public List<Size> getSupportPictureSizes() {
		Parameters params = mCamera.getParameters();
		return params.getSupportedPictureSizes();
	}

	/**
	 * Callback interface used to signal the preview has started
	 */
	public interface PreviewReadyCallback {

		/**
		 * Called when preview is ready to be used. Note that if the preview
		 * (or also called the underlying SurfaceView) is re-created, then the
		 * callback will be invoked again after the new preview is ready. This
		 * does not change if the preview is re-created as a result of being
		 * started, stopped and started.
		 * 
		 * @param layoutWidth
		 *            Layout width it was set to as a result of the original
		 *            layout of this View
		 * @param layoutHeight
		 *            Layout height it was set to as a result of the original
		 *            layout of this View
		 */
		public void onPreviewReady(int layoutWidth, int layoutHeight);

		/**
		 * Called if the camera preview fails
		 */
		public void onError(Exception e);
	}
}
