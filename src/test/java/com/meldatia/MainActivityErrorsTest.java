/*
 * Robolectric tests of how MainActivity meets failures: removed storage, a camera that will not
 * open, a refused flash mode, a failed picture, a silent or failing microphone and a camera
 * disabled by policy, plus the question shown on back. Each test installs the host, sets the
 * failure on the host or on a Robolectric shadow, then calls start, which builds the activity,
 * feeds a preview frame when a camera was opened and runs pending main-thread work. ok checks the
 * latest popup's text and presses OK, and waitFor polls until the capture button is clickable
 * again. The @After step pauses and stops the controller that start stored.
 */
package com.meldatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import biz.source_code.dsp.signal.RmsNormalizer;

import com.meldatia.classes.MeldaTiaFileCache;
import com.meldatia.host.Host;
import com.meldatia.host.HostCamera;
import com.meldatia.library.AudioParams;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityErrorsTest {

    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // No camera exists when none was opened, as with removed storage, an unavailable camera or
        // a disabled one.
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
        // Idling first shows a dialog that was only posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs what OK sets off, such as finishing or starting a recording,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(View view) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s; each round idles the main looper so results
        // posted from background threads reach the button.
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
        // With only off and on offered, the flash click's change is refused: the error popup shows
        // and the icon stays flash_off.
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
        // The button stays unclickable while a picture is under way.
        assertFalse(capture.isClickable());
        // the recording that OK starts gives a steady 1000, each read taking a while
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    // At 500 ms per read, a read is still running when the camera key is pressed.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupted read reports no samples.
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (short) 1000);
                reads.incrementAndGet();
                return size;
            }
        });
        ok(activity, R.string.popup_take_pic_error);
        assertTrue(capture.isClickable());
        assertFalse(activity.isFinishing());

        // the camera key takes the next picture, with the sound recorded since OK (a read is
        // still running), not the sound of the failed one
        HostCamera.pictureFails = false;
        HostCamera.picture = Host.jpeg(64, 48);
        // At least one full read must have ended, so the next picture has sound from after OK.
        while (reads.get() == 0) {
            Thread.sleep(20);
        }
        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertFalse(capture.isClickable());
        waitFor(capture);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA").listFiles();
        // Only one file is saved, because the failed picture saved nothing.
        assertEquals(1, saved.length);
        byte[] sound = Files.readAllBytes(new MeldaTiaFileCache().extraeAudio(saved[0], "").toPath());
        // The expected bytes are a clip of the same length, all 1000, put through the same
        // normalize-and-fade call with a window of a tenth of AudioParams.frequency and 5% fades,
        // then written little-endian.
        short[] steady = new short[sound.length / 2];
        Arrays.fill(steady, (short) 1000);
        RmsNormalizer.normalizeAndFadeInOut(steady, AudioParams.frequency / 10, 5);
        byte[] expected = new byte[sound.length];
        ByteBuffer.wrap(expected).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(steady);
        assertArrayEquals(expected, sound);
    }

    @Test
    public void silentOrFailingMicrophoneSavesNoAudiosnap() throws Exception {
        // a microphone that gives no samples, then one whose reads fail: the capture still ends
        for (final boolean fails : new boolean[] {false, true}) {
            // Stops the first round's activity before the host is installed again.
            if (controller != null) {
                controller.pause().stop();
            }
            Host.install(2);
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                    if (fails) {
                        // In the second round each read throws; in the first it returns 0 samples.
                        throw new IllegalStateException("microphone unavailable");
                    }
                    return 0;
                }
            });
            MainActivity activity = start();
            View capture = activity.findViewById(R.id.capture);
            activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
            // The capture still ends: the button turns clickable, the storing error shows and no
            // MELDATIA folder is created.
            waitFor(capture);
            ok(activity, R.string.popup_storing_audio_error);
            assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA").exists());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void cameraDisabledByPolicyOpensNoCamera() throws Exception {
        Host.install(2);
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, MainActivity.class);
        // The admin is made active first so that setCameraDisabled is accepted for it.
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered so that the turn sent below reaches the activity's
        // listeners.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity activity = start();
        assertNull(HostCamera.current);
        // No camera opens, and the capture button is absent from the view tree.
        assertNull(activity.findViewById(R.id.capture));
        // the blank screen takes a turn of the device and the camera key
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {0f, -9.8f, 0f}).build());
        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // Neither the turn nor the camera key opens a camera afterwards.
        assertNull(HostCamera.current);
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        Host.install(2);
        MainActivity activity = start();
        activity.onBackPressed();
        ok(activity, R.string.popup_exit_message);
        // OK on the exit question finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
