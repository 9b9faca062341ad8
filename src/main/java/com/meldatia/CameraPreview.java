/*
 * Shows a live camera preview on this SurfaceView and wraps opening, configuring, switching and
 * releasing one android.hardware.Camera held in mCamera. The constructor opens the camera
 * (retrying while it is busy), applies sizes, focus and flash in setCamera, starts the preview and
 * registers a one-shot frame callback. surfaceChanged later sizes the view to a 3:4 width and
 * binds the holder to the camera. flip and launch release the camera and reopen another. Failures
 * go to the CameraPreviewListener, several also to Analytics, and release nulls mCamera so that
 * the null-checked methods then do nothing.
 */
package com.meldatia;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.meldatia.classes.Analytics;
import com.meldatia.log.MyLog;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraTask";

    /**
     * Width and height of a 3:4 portrait ratio; determineBestSize matches landscape sizes against
     * it (640x480 gives 640/4 = 160 = 480/3), and surfaceChanged sets view width = h * 3 / 4.
     */
    private static double ASPECT_WIDTH = 3d;
    private static double ASPECT_HEIGHT = 4d;
    
    /**
     * Read once, when the class is initialised, so it holds whatever screenWidth was at that
     * moment.
     */
    private static final int PREVIEW_SIZE_MAX_WIDTH = MyApplication.screenWidth;

    // Camera may fail to open for some ms
    // By doing a loop, we retry a few times
    private static final int OPEN_CAMERA_RETRY_MAX = 5;

    // Waiting time between each call to open the camera
    private static final int INTERVAL_OPEN_CAMERA = 500;

    // Sort of max image size
    private static final int PICTURE_SIZE_MAX_WIDTH = 3000;

    /**
     * Index passed to Camera.open; flip writes the facing constants into it, and getCameraFacing
     * returns it unchanged.
     */
    private int mCameraId;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private int mNumberOfCameras = 0;
    private Activity mActivity;
    private CameraPreviewListener mListener;
    /**
     * changeFlashMode compares this with == against the Camera.Parameters constants, so only those
     * constants may be assigned here.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Set once setPreviewDisplay has succeeded; launch reads it to decide whether stopPreview must
     * be called before releasing.
     */
    private Boolean inPreview = false;

    public CameraPreview(Activity activity, int displayRotation, CameraPreviewListener listener, PreviewCallback callback) {
        super(activity);
        MyLog.d(TAG, "setup");
        mListener = listener;
        mActivity = activity;

        // Set the SurfaceHolder and its callback
        mHolder = getHolder();
        // Registers this view so that surfaceChanged can bind the holder to the camera once the
        // surface has a size.
        mHolder.addCallback(this);
        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Read once here; getNumberOfCameras returns this cached value.
        mNumberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Look for the back-facing camera
        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            // The loop does not break, so the last back-facing camera wins; with none, mCameraId
            // stays 0.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = i;
            }
        }

        // Open the camera
        mCamera = getCameraInstance(mCameraId);
        if (mCamera != null) {
            // Sizes are applied before startPreview, since the preview size must be set while the
            // camera is not previewing.
            setCamera(mCamera);
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(flashMode);
            mCamera.setParameters(params);
            mCamera.startPreview();
            // Only the next preview frame goes to callback; later frames do not.
            mCamera.setOneShotPreviewCallback(callback);
        } else {
            // mCamera stays null, so later calls that check for null do nothing.
            mListener.onCameraPreviewFailedToInitCamera();
        }
    }

    /** A safe way to get an instance of the Camera object. */
    private Camera getCameraInstance(int cameraId) {
        MyLog.d(TAG, "getCameraInstance");
        Camera c = null;
        // Up to 5 attempts with a 500 ms sleep after each failure, so a busy camera can block the
        // calling thread for about 2.5 s before null is returned.
        for (int i = 0; i < OPEN_CAMERA_RETRY_MAX; i++) {
            try {
                c = Camera.open(cameraId); // attempt to get a Camera instance
                break; // we successfully got the camera, we can stop here
            } catch (RuntimeException e) {
                // Sometimes camera is locked
                MyLog.w(TAG, "Camera is used by another process.");
                try {
                    Thread.sleep(INTERVAL_OPEN_CAMERA);
                } catch (InterruptedException e1) {
                    // The interrupt is swallowed and the next attempt runs at once.
                    MyLog.d(TAG, "Retry to open the camera device.");
                }
            }
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Stops and frees the camera and hides the view; afterwards takePicture, changeFlashMode and
     * launch do nothing, and restartPreview logs an error.
     */
    public void release() {
        MyLog.d(TAG, "release");
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
        setVisibility(GONE);
    }

    public void takePicture(PictureCallback listener) {
        MyLog.d(TAG, "takePicture");
        if (mCamera != null) {
            try {
                // Shutter and raw callbacks are null, so only the JPEG data reaches listener.
                mCamera.takePicture(null, null, listener);
            } catch (RuntimeException e) {
                e.printStackTrace();
                Analytics.sendEvent(getContext(), "Exception", e.getMessage(), e.toString(),
                        0L);
                mListener.onCameraPreviewFailedToTakePicture();
            }
        }
    }
    
    /**
     * Requires an open camera, since mCamera is used here without a null check.
     */
    public void forceSurfaceHolderPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            inPreview = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Camera API stops the preview after a picture is taken, so this starts it again with the
     * same 90 degree orientation.
     */
    public void restartPreview() {
        MyLog.d(TAG, "restartPreview");
        if (mCamera != null) {
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } else {
            MyLog.e(TAG, "Camera is not available.");
        }
    }

    public void flip() {
        // Toggles between the back and front facing constants (0 and 1), which then serve as the
        // camera index.
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        launch();
    }

    /**
     * Does nothing unless a camera is open. It releases the current camera before opening
     * mCameraId, because Camera.open fails while the camera is still held.
     */
    private void launch() {
        if (mCamera != null) {
            if (inPreview) {
                mCamera.stopPreview();
                inPreview = false;
            }
            mCamera.release();
            mCamera = getCameraInstance(mCameraId);
            if (mCamera != null) {
                setCamera(mCamera);
                try {
                    mCamera.setPreviewDisplay(mHolder);
                    try {
                        // Set before startPreview, so it stays true even if starting throws.
                        inPreview = true;
                        mCamera.startPreview();
                    } catch (RuntimeException re) {
                        re.printStackTrace();
                        Analytics.sendEvent(mActivity, "Exception", re.getMessage(),
                                re.toString(), 0L);
                        mListener.onCameraPreviewFailedToSwitchCamera();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Analytics.sendEvent(mActivity, "Exception", e.getMessage(),
                            e.toString(), 0L);
                    mListener.onCameraPreviewFailedToSwitchCamera();
                }
            } else {
                mListener.onCameraPreviewFailedToSwitchCamera();
            }
        }
    }

    /**
     * Cycles ON, then OFF, then AUTO, then back to ON, and any other value goes to ON. flashMode
     * changes even when setParameters throws, but the method then returns false.
     */
    public boolean changeFlashMode() {
        boolean result = false;
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if (params != null) {
                if (flashMode == Camera.Parameters.FLASH_MODE_ON) {
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                } else if (flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                } else {
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                }
                params.setFlashMode(flashMode);
                try {
                    mCamera.setParameters(params);
                    result = true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Analytics
                            .sendEvent(mActivity, "Exception", e.getMessage(), e.toString(), 0L);
                }
            }
        }
        return result;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public int getCameraFacing() {
        return mCameraId;
    }

    /**
     * Configures mCamera; the argument is not read, and every caller passes mCamera itself.
     */
    private void setCamera(Camera camera) {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size previewSize = determineBestPreviewSize(params);
            Camera.Size pictureSize = determineBestPictureSize(params);
            params.setPreviewSize(previewSize.width, previewSize.height);
            params.setPictureSize(pictureSize.width, pictureSize.height);
            params.setPictureFormat(PixelFormat.JPEG);
            // A 0x0 thumbnail size tells the camera to embed no thumbnail in the JPEG.
            params.setJpegThumbnailSize(0, 0);
            params.setJpegQuality(80);
            params.removeGpsData();
            params.setZoom(0);

            // Continuous-picture focus is used only where the device lists it; otherwise the
            // camera keeps its default mode.
            if (params.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                  params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // A camera opened by flip gets the chosen flash mode too.
            if (params.getSupportedFlashModes() != null
                    && params.getSupportedFlashModes().contains(flashMode)) {
                params.setFlashMode(flashMode);
            }

            mCamera.setParameters(params);

            // Rotates the preview by 90 degrees so the landscape sensor image shows upright in
            // portrait.
            mCamera.setDisplayOrientation(90);
        }
    }

    /**
     * Determines the best preview size, limited to the width of the screen.
     * 
     * @param parameters
     *            the camera parameters
     */
    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        final List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        return determineBestSize(supportedPreviewSizes, PREVIEW_SIZE_MAX_WIDTH);
    }

    /**
     * Determines the best picture size, limited to PICTURE_SIZE_MAX_WIDTH.
     * 
     * @param parameters
     *            the camera parameters
     */
    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        final List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPictureSizes();
        return determineBestSize(supportedPreviewSizes, PICTURE_SIZE_MAX_WIDTH);
    }

    /**
     * Keeps the widest size that is exactly 4:3 and no wider than widthThreshold; if none
     * qualifies, it returns the first listed size, and an empty list throws. For example, with a
     * threshold of 1080 and sizes 1280x960 and 640x480, 1280x960 is too wide, so 640x480 is
     * returned.
     */
    protected Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        Camera.Size bestSize = null;
        boolean isDesiredRatio;
        boolean isBetterSize;
        boolean isInBounds;
        for (Camera.Size currentSize : sizes) {
            isDesiredRatio = (currentSize.width / ASPECT_HEIGHT) == (currentSize.height / ASPECT_WIDTH);
            isBetterSize = (bestSize == null || currentSize.width > bestSize.width);
            isInBounds = currentSize.width <= widthThreshold;
            if (isDesiredRatio && isInBounds && isBetterSize) {
                bestSize = currentSize;
            }
        }
        return bestSize == null ? sizes.get(0) : bestSize;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MyLog.d(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        MyLog.d(TAG, "surfaceChanged");
        if (mCamera != null) {
            try {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = (int) Math.round(h * ASPECT_WIDTH / ASPECT_HEIGHT);
                layoutParams.height = h;
                setLayoutParams(layoutParams);

                mCamera.setPreviewDisplay(holder);
                inPreview = true;
            } catch (IOException e) {
                e.printStackTrace();
                // Release the broken camera's reference
                mCamera.release();
                mCamera = null;
                Analytics.sendEvent(mActivity, "Exception", e.getMessage(), e.toString(), 0L);
                mListener.onCameraPreviewFailedToInitCamera();
            }
        } else {
            mListener.onCameraPreviewFailedToInitCamera();
        }
    }

    /**
     * The camera is not released here; the owner must call release.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        MyLog.d(TAG, "surfaceDestroyed");
        // Take care of releasing the Camera preview in your activity.
    }

    public int getNumberOfCameras() {
        return mNumberOfCameras;
    }

}
