/*
 * Tests CameraSupport22 and SodaCameraPreview against cameras registered in Robolectric's
 * ShadowCamera. One test adds a back and a front camera, checks count, facing and orientation, and
 * checks which camera the preview opens; the other checks availability when only a back camera
 * exists. tearDown clears the registered cameras after each test.
 */
package jp.co.vellato.android.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;

import jp.co.vellato.android.extension.hardware.CameraSupport22;
import jp.co.vellato.android.extension.hardware.CameraSupport22.CameraInfo22;
import jp.co.vellato.android.mangagenerator.util.SodaCameraPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraSupport22Test {

	/**
	 * Registers a fake camera at index id with the given facing and orientation.
	 */
	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	@After
	public void tearDown() {
		// Without this, the front camera from the first test would leak into the second and break
		// its assertFalse.
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void thePreviewOpensTheCameraFacingTheRequestedDirection() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		CameraSupport22 support = CameraSupport22.getInstance();
		assertEquals(2, support.getNumberOfCameras());
		CameraInfo22 info = support.createCameraInfo22();
		// getCameraInfo fills the passed info in place.
		support.getCameraInfo(1, info);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, support.getDirectionOfCameraInfo(info));
		assertEquals(270, info.orientation);

		// The preview needs a real Activity; setup drives it through create, start and resume.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new SodaCameraPreview(activity, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// The front camera is id 1, so this proves the preview chose by facing, not by the first
		// index.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void aDeviceWithOnlyABackCameraHasNoFrontOne() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SodaCameraPreview preview = new SodaCameraPreview(activity, Camera.CameraInfo.CAMERA_FACING_BACK);
		assertTrue(preview.isAvailableCamera(Camera.CameraInfo.CAMERA_FACING_BACK));
		// Only camera 0, facing back, is registered in this test.
		assertFalse(preview.isAvailableCamera(Camera.CameraInfo.CAMERA_FACING_FRONT));
	}
}
