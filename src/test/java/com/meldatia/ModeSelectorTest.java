/*
 * Robolectric tests of the mode selector that the mode button opens on MainActivity and on
 * GalleryActivity. Each test opens the selector, checks what it hides or dims, then closes it each
 * way the code offers: picking the MODE_NAME entry, back, a pause on MainActivity, or picking the
 * camera entry, which finishes the activity. On MainActivity the selector also turns with the
 * device, driven by accelerometer events sent through the shadow sensor manager.
 */
package com.meldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldatia.host.Host;
import com.meldatia.host.HostCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ModeSelectorTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases the mode button: tinted while pressed, the release clicks it. */
    private static void pressAndClick(ImageView button) {
        // Down and up use times 0 and 10 at point (1,1), inside the button.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The color filter is the pressed tint; it must be gone once the up is handled and the
        // main looper has run.
        assertNotNull(button.getColorFilter());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertNull(button.getColorFilter());
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Turns the device: gravity along the given x and y of the accelerometer. */
    private static void turn(Sensor accelerometer, float x, float y) {
        // Gravity of 9.8 along y reads as upright and along x as on its side; z stays 0.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, 0}).setTimestamp(1).build());
    }

    @Test
    public void mainActivitySelector() throws Exception {
        Host.install(2);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before setup so the activity finds an accelerometer when it registers.
        sensors().addSensor(accelerometer);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Setup leaves IS_XPERIA true on this host.
        assertTrue(MyApplication.IS_XPERIA);
        // The controls, the mode button among them, appear only after the first preview frame.
        HostCamera.frame();
        idle();
        ImageView mode = activity.findViewById(R.id.mode_button);
        View capture = activity.findViewById(R.id.capture);
        ViewGroup container = activity.findViewById(R.id.modeselector_container);
        assertEquals(View.VISIBLE, mode.getVisibility());

        pressAndClick(mode);
        // Opening adds one selector view to the container and hides the capture and mode buttons.
        assertEquals(1, container.getChildCount());
        assertEquals(View.INVISIBLE, capture.getVisibility());
        assertEquals(View.INVISIBLE, mode.getVisibility());
        // Upright (orientation 0) turns the selector's UI to 1, on its side (270) to 2
        turn(accelerometer, 0, 9.8f);
        // Upright gives rotation 0; on its side gives 90.
        assertEquals(0f, container.getChildAt(0).getRotation(), 0);
        turn(accelerometer, 9.8f, 0);
        assertEquals(90f, container.getChildAt(0).getRotation(), 0);

        container.findViewWithTag(MyApplication.MODE_NAME).performClick();
        // The MODE_NAME entry removes the selector and brings both buttons back without finishing.
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, capture.getVisibility());
        assertEquals(View.VISIBLE, mode.getVisibility());

        mode.performClick();
        // With the selector open, back closes it instead of asking to exit.
        activity.onBackPressed();
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, capture.getVisibility());

        mode.performClick();
        controller.pause();
        // A pause also removes it.
        assertEquals(0, container.getChildCount());

        controller.resume();
        mode.performClick();
        // The camera entry closes the selector and finishes the activity.
        container.findViewWithTag("camera").performClick();
        assertEquals(0, container.getChildCount());
        assertTrue(activity.isFinishing());
        controller.pause().stop();
    }

    @Test
    public void galleryActivitySelector() throws Exception {
        Host.install(1);
        // As MainActivity's onCreate leaves it when the add-on class loads
        MyApplication.IS_XPERIA = true;
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ImageView mode = activity.findViewById(R.id.mode_button2);
        View grid = activity.findViewById(R.id.staggeredGridView1);
        ViewGroup container = activity.findViewById(R.id.modeselector_container);
        assertEquals(View.VISIBLE, mode.getVisibility());

        pressAndClick(mode);
        assertEquals(1, container.getChildCount());
        assertEquals(View.INVISIBLE, mode.getVisibility());
        // While the selector is open the grid is dimmed to half alpha, and it returns to 1 when
        // the selector closes.
        assertEquals(0.5f, grid.getAlpha(), 0);

        container.findViewWithTag(MyApplication.MODE_NAME).performClick();
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, mode.getVisibility());
        assertEquals(1f, grid.getAlpha(), 0);

        mode.performClick();
        activity.onBackPressed();
        assertEquals(0, container.getChildCount());
        assertEquals(1f, grid.getAlpha(), 0);
        // Back with the selector open closes it and leaves the gallery running.
        assertFalse(activity.isFinishing());

        mode.performClick();
        container.findViewWithTag("camera").performClick();
        assertEquals(0, container.getChildCount());
        assertTrue(activity.isFinishing());
    }
}
