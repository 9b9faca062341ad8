package com.meldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.meldatia.host.Host;
import com.meldatia.host.HostCamera;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityErrorsTest {

    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        if (HostCamera.current != null) {
            HostCamera.frame();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void stopRecording() {
        controller.pause().stop();
    }

    /** The latest popup shows this string; its OK is clicked. */
    private static void ok(MainActivity activity, int message) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(View view) throws InterruptedException {
        for (int i = 0; i < 500 && !view.isClickable(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(view.isClickable());
    }

    @Test
    public void noExternalStorageClosesTheScreen() throws Exception {
        Host.install(2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = start();
        ok(activity, R.string.popup_no_sd);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraThatCannotOpenClosesTheScreen() throws Exception {
        Host.install(2);
        HostCamera.unavailable = true;
        MainActivity activity = start();
        ok(activity, R.string.popup_camera_error);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedFlashModeKeepsTheIcon() throws Exception {
        Host.install(2);
        MainActivity activity = start();
        shadowOf(HostCamera.current.getParameters()).setSupportedFlashModes("off", "on");
        View flash = activity.findViewById(R.id.flash_button);
        flash.performClick();
        ok(activity, R.string.popup_flash_error);
        assertEquals(R.drawable.flash_off, shadowOf(flash.getBackground()).getCreatedFromResId());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedPictureLetsTheNextOneBeTaken() throws Exception {
        Host.install(2);
        HostCamera.pictureFails = true;
        MainActivity activity = start();
        View capture = activity.findViewById(R.id.capture);
        capture.performClick();
        assertFalse(capture.isClickable());
        ok(activity, R.string.popup_take_pic_error);
        assertTrue(capture.isClickable());
        assertFalse(activity.isFinishing());

        // the camera key takes the next picture
        HostCamera.pictureFails = false;
        HostCamera.picture = Host.jpeg(64, 48);
        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertFalse(capture.isClickable());
        waitFor(capture);
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA").list().length);
    }

    @Test
    public void silentMicrophoneSavesNoAudiosnap() throws Exception {
        Host.install(2);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                return 0;
            }
        });
        MainActivity activity = start();
        View capture = activity.findViewById(R.id.capture);
        capture.performClick();
        waitFor(capture);
        ok(activity, R.string.popup_storing_audio_error);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        Host.install(2);
        MainActivity activity = start();
        activity.onBackPressed();
        ok(activity, R.string.popup_exit_message);
        assertTrue(activity.isFinishing());
    }
}
