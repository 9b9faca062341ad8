package com.meldatia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.meldatia.host.Host;
import com.meldatia.host.HostCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void controlsShowAfterTheFirstPreviewFrame() throws Exception {
        Host.install(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.capture).getVisibility());

        HostCamera.frame();
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] {R.id.capture, R.id.flash_button, R.id.camera_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
