/*
 * Checks that MainActivity keeps its capture button invisible until the host camera delivers a
 * first preview frame, after which the capture, thumbnail, flash and camera buttons are visible.
 * It also checks that a pause and resume leave one preview view.
 */
package com.meldatia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.meldatia.host.Host;
import com.meldatia.host.HostCamera;
import com.meldatia.host.HostMediaScanner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void controlsShowAfterTheFirstPreviewFrame() throws Exception {
        Host.install(2);
        // An audiosnap is stored and registered with the media store before the activity starts.
        File snap = new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA/AS_20260101_120000.audio.jpeg");
        snap.getParentFile().mkdirs();
        Files.write(snap.toPath(), Host.jpeg(64, 48));
        HostMediaScanner.insert(RuntimeEnvironment.getApplication(), snap);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.capture).getVisibility());

        HostCamera.frame();
        // The frame's effects reach the views only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] {R.id.capture, R.id.thumbnail_button, R.id.flash_button, R.id.camera_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // after a pause the new preview takes the old one's place
        controller.pause().resume();
        // One child means the resumed preview replaced the paused one rather than being added
        // beside it.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.preview)).getChildCount());
        // Ends the activity before the next test.
        controller.pause().stop();
    }
}
