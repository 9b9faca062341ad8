/*
 * Stand-in for the device's camera (a Robolectric shadow of android.hardware.Camera). Robolectric's
 * own shadow hands takePicture's callbacks an empty array; this one hands the JPEG callback the
 * picture that the run gave it, on the main looper as the device does. Like a device, it refuses
 * parameters whose flash mode the camera does not support, opens each time with its default
 * parameters, and can be made unavailable.
 */
package com.meldatia.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    /** The JPEG that the next takePicture hands over. */
    public static byte[] picture;
    /** When set, Camera.open fails as on a device whose camera is held by another process. */
    public static boolean unavailable;
    /** When set, takePicture fails. */
    public static boolean pictureFails;
    /** The camera opened last, to deliver preview frames to. */
    public static Camera current;

    @RealObject private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (unavailable) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        // Like a device's, a camera opens with its default parameters; Robolectric's keeps the last ones.
        ReflectionHelpers.<Map<Integer, Camera.Parameters>>getStaticField(ShadowCamera.class, "cameraParameters")
                .remove(cameraId);
        current = ShadowCamera.open(cameraId);
        return current;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        if (params.getFlashMode() != null && flashModes != null && !flashModes.contains(params.getFlashMode())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(params);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        if (pictureFails) {
            throw new RuntimeException("takePicture failed");
        }
        final byte[] data = picture.clone();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                jpeg.onPictureTaken(data, camera);
            }
        });
    }

    /** Delivers one preview frame of the opened camera to its preview callback. */
    public static void frame() {
        ((ShadowCamera) Shadow.extract(current)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    }

    public static void reset() {
        picture = null;
        unavailable = false;
        pictureFails = false;
        current = null;
    }
}
