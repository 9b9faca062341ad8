/*
 * Tests MainActivity's camera controls on Robolectric with Host's cameras: flash cycling and its
 * state across a camera switch, the switch greyed out with one camera, the rotation of the
 * controls from accelerometer orientation, and the choice of preview size. start installs the host
 * with the given number of cameras, builds the activity, feeds one preview frame and runs the main
 * looper so the views have settled. The After method pauses and stops the activity so each test's
 * recording ends.
 */
package com.meldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.meldatia.host.Host;
import com.meldatia.host.HostCamera;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

    private ActivityController<MainActivity> controller;

    private MainActivity start(int cameras) throws Exception {
        Host.install(cameras);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        HostCamera.frame();
        // Idling the main looper after the frame runs whatever was posted to it before any view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void stopRecording() {
        controller.pause().stop();
    }

    private static int icon(View button) {
        // A button's icon is read as the drawable resource its background was created from.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void flashCyclesAndTheSwitchFlipsCameras() throws Exception {
        MainActivity activity = start(2);
        View flash = activity.findViewById(R.id.flash_button);
        View camera = activity.findViewById(R.id.camera_button);
        assertEquals(R.drawable.flash_off, icon(flash));
        // The flash starts off and each click moves auto, on, off and round again, in both the
        // icon and the camera's flash mode.
        String[] modes = {"auto", "on", "off", "auto", "on"};
        int[] icons = {R.drawable.flash_auto, R.drawable.flash_on, R.drawable.flash_off, R.drawable.flash_auto,
                R.drawable.flash_on};
        for (int i = 0; i < modes.length; i++) {
            flash.performClick();
            assertEquals(icons[i], icon(flash));
            assertEquals(modes[i], HostCamera.current.getParameters().getFlashMode());
        }

        // On the front camera the flash is greyed out: off icon, not clickable, half alpha.
        camera.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(R.drawable.flash_off, icon(flash));
        assertFalse(flash.isClickable());
        assertEquals(0.5f, flash.getAlpha(), 0);

        // back again: the flash comes back as it was
        camera.performClick();
        // Back on the rear camera, the flash mode is the one set before the switch, on.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(R.drawable.flash_on, icon(flash));
        assertEquals("on", HostCamera.current.getParameters().getFlashMode());
        assertTrue(flash.isClickable());
        assertEquals(1f, flash.getAlpha(), 0);
    }

    @Test
    public void oneCameraDimsTheSwitch() throws Exception {
        View camera = start(1).findViewById(R.id.camera_button);
        // With a single camera the switch is disabled and shown at half alpha.
        assertFalse(camera.isClickable());
        assertEquals(0.5f, camera.getAlpha(), 0);
    }

    @Test
    public void orientationBucketsTurnTheControls() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before start so the activity finds it when it registers for
        // sensor events.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        View thumbnail = start(2).findViewById(R.id.thumbnail_button);
        // device orientation -> rotation of the controls (the bucket's rotation + 90); a turn
        // within the same bucket leaves them; the last two with the display turned by 90
        int[][] turns = {{44, 360}, {45, 270}, {134, 270}, {135, 180}, {224, 180}, {225, 90}, {314, 90},
                {315, 360}, {150, 90}, {300, 360}};
        for (int i = 0; i < turns.length; i++) {
            // From the ninth turn on, the display itself is rotated a quarter turn.
            if (i == 8) {
                shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            }
            // Gravity for a device orientation o in degrees is x = -cos(90 - o) * 9.8, y = sin(90
            // - o) * 9.8; o = 0 gives (0, 9.8), upright. Buckets split at 45, 135, 225 and 315, so
            // 44 gives 360 and 45 gives 270. With the display at ROTATION_90 each answer is 90
            // less: 150 gives 90 instead of 180, and 300 gives 360 instead of 90.
            float rad = (float) Math.toRadians(90 - turns[i][0]);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[] {(float) -Math.cos(rad) * 9.8f, (float) Math.sin(rad) * 9.8f, 0f}).build());
            // The tolerance is zero, so upright must read as 360, not 0.
            assertEquals("orientation " + turns[i][0], turns[i][1], thumbnail.getRotation(), 0);
        }
    }

    @Test
    public void bestSizeIsTheWidestExactFourThirdsWithinTheLimit() throws Exception {
        MainActivity activity = start(1);
        CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        Camera c = HostCamera.current;
        // One 16:9 size, one nearly 4:3 size (1281 x 961: 961 * 4 = 3844, but 1281 * 3 = 3843) and
        // three exact 4:3 sizes.
        List<Camera.Size> sizes = Arrays.asList(c.new Size(1280, 720), c.new Size(1920, 1440),
                c.new Size(1281, 961), c.new Size(1280, 960), c.new Size(640, 480));
        // A limit of 1919 rules out 1920 x 1440, and 1281 x 961 is not exact, leaving 1280 x 960
        // as the widest.
        assertEquals(c.new Size(1280, 960), preview.determineBestSize(sizes, 1919));
        assertEquals(c.new Size(1920, 1440), preview.determineBestSize(sizes, 1920));
        // At 1279 only 640 x 480 is both 4:3 and within the limit.
        assertEquals(c.new Size(640, 480), preview.determineBestSize(sizes, 1279));
        // no 4:3 size within the limit: the first listed
        assertEquals(c.new Size(1280, 720), preview.determineBestSize(sizes, 600));
    }
}
