package jp.co.vellato.android.extension.hardware;

import android.hardware.Camera;
import android.os.Build;

/**
 * Android 2.2 (API 8) でも動くカメラ選択。
 * Camera.getNumberOfCameras, Camera.open(int) and Camera.CameraInfo came with API 9; below that
 * the device has exactly one camera, facing back, opened by Camera.open().
 */
public class CameraSupport22 {

	private static final CameraSupport22 sInstance = new CameraSupport22();

	/** Camera.CameraInfoの代わり。facingはCamera.CameraInfo.CAMERA_FACING_BACK / FRONT */
	public static class CameraInfo22 {
		public int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		public int orientation = 0;
	}

	private CameraSupport22() {
	}

	public static CameraSupport22 getInstance() {
		return sInstance;
	}

	private static boolean hasMultiCameraApi() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public int getNumberOfCameras() {
		return hasMultiCameraApi() ? Camera.getNumberOfCameras() : 1;
	}

	/**
	 * @param cameraId 0 .. getNumberOfCameras()-1
	 */
	public Camera openWithCameraID(int cameraId) {
		return hasMultiCameraApi() ? Camera.open(cameraId) : Camera.open();
	}

	public CameraInfo22 createCameraInfo22() {
		return new CameraInfo22();
	}

	/**
	 * cameraIdのカメラの向きと取り付け角度をinfoに入れる。
	 */
	public void getCameraInfo(int cameraId, CameraInfo22 info) {
		if (hasMultiCameraApi()) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, cameraInfo);
			info.facing = cameraInfo.facing;
			info.orientation = cameraInfo.orientation;
		} else {
			info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			info.orientation = 90;
		}
	}

	/**
	 * @return Camera.CameraInfo.CAMERA_FACING_BACK か CAMERA_FACING_FRONT
	 */
	public int getDirectionOfCameraInfo(CameraInfo22 info) {
		return info.facing;
	}
}
