/*
 * Callbacks through which CameraPreview reports camera open, capture and switch failures.
 */
package com.meldatia;

public interface CameraPreviewListener {

    public void onCameraPreviewFailedToInitCamera();

    public void onCameraPreviewFailedToTakePicture();

    public void onCameraPreviewFailedToSwitchCamera();

}
