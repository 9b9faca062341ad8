/*
 * Drives two captures through MainActivity with a scripted microphone and checks the audio snaps
 * they produce. The AudioRecord source hands out a rising ramp only while budget is positive, so
 * the test decides how many samples the recording ring has seen before each shot, and waitFor runs
 * the main looper while it polls. Each shot is checked for its file name, picture size, embedded
 * sound (the ring's kept samples, normalized and faded) and thumbnail. Available memory and
 * orientation change before the second shot.
 */
package com.meldatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;

import biz.source_code.dsp.signal.RmsNormalizer;

import com.meldatia.classes.MeldaTiaFileCache;
import com.meldatia.host.Host;
import com.meldatia.host.HostCamera;
import com.meldatia.library.AudioParams;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /** Samples the microphone may still give: it gives a ramp (Host.nextSample) until they run out. */
    private static volatile int budget;

    @Test
    public void twoCapturesMakeTwoAudiosnapsFromTheLatestSamples() throws Exception {
        Host.install(2);
        budget = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Each read gets at most the remaining budget; once it runs out, reads return 0
                // samples.
                int n = Math.min(size, budget);
                for (int i = 0; i < n; i++) {
                    // Host.nextSample is the ramp's next value, which the loop saves as first
                    // before each shot.
                    data[offset + i] = (short) Host.nextSample++;
                }
                if (n > 0) { // never writes back a budget that the test has just set
                    budget -= n;
                }
                return n;
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        HostCamera.frame();
        ImageButton capture = activity.findViewById(R.id.capture);
        ImageButton thumbnail = activity.findViewById(R.id.thumbnail_button);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA");
        // Ring capacity in samples: the recording length in seconds times the sample rate.
        int capacity = AudioParams.timeInSeconds * AudioParams.frequency;

        // The ring keeps the latest samples, oldest first: a ring that wrapped (capacity + 12345
        // samples), then one partly filled (3000); the saved sound is them normalized and faded.
        int[] recorded = {capacity + 12345, 3000};
        // the first with memory to spare, the second with little (decoded at half size) and turned
        int[][] sizes = {{640, 480}, {240, 320}};
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1L << 30 bytes, which MemoryUtil reports as 1024 MB; the second shot drops it to 0.
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        for (int shot = 0; shot < 2; shot++) {
            int first = Host.nextSample;
            // Waiting for budget to reach 0 ensures every sample granted for this shot was read
            // before the picture is taken.
            budget = recorded[shot];
            waitFor(() -> budget == 0);
            if (shot == 1) {
                memory.availMem = 0;
                // orientation 150 puts the shutter at 90 degrees: the picture turns a quarter
                float rad = (float) Math.toRadians(90 - 150);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                        new float[] {(float) -Math.cos(rad) * 9.8f, (float) Math.sin(rad) * 9.8f, 0f}).build());
            }
            // The camera returns a 640 x 480 JPEG for both shots; the saved size depends on memory
            // and orientation.
            HostCamera.picture = Host.jpeg(640, 480);
            if (shot == 0) {
                capture.performClick();
            } else {
                // The second shot uses the hardware camera key instead of the on-screen button.
                activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
            }
            // The button is disabled at once and enabled again, together with the other controls,
            // only after the file is written.
            assertFalse(capture.isClickable());
            int files = shot + 1;
            // Waits until the button is back, the folder exists and it holds one file per shot so
            // far.
            waitFor(() -> capture.isClickable() && dir.exists() && dir.list().length == files);
            for (int id : new int[] {R.id.thumbnail_button, R.id.flash_button, R.id.camera_button}) {
                assertTrue(activity.findViewById(id).isClickable());
            }
            File last = newest(dir);
            assertTrue(last.getName().matches("AS_\\d{8}_\\d{6}\\.audio\\.jpeg"));

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(last.getPath(), bounds);
            assertEquals(sizes[shot][0], bounds.outWidth);
            assertEquals(sizes[shot][1], bounds.outHeight);

            // Expected ring content is the last min(capacity, recorded) ramp values. Shot one
            // records capacity + 12345, so it keeps capacity values starting at first + 12345;
            // shot two keeps all 3000, starting at first.
            short[] kept = new short[Math.min(capacity, recorded[shot])];
            for (int i = 0; i < kept.length; i++) {
                kept[i] = (short) (first + recorded[shot] - kept.length + i);
            }
            // Works in place on kept, which then becomes the expected file content.
            RmsNormalizer.normalizeAndFadeInOut(kept, AudioParams.frequency / 10, 5);
            byte[] expected = new byte[kept.length * 2];
            // The extracted file must hold these samples as raw 16-bit little-endian bytes.
            ByteBuffer.wrap(expected).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(kept);
            File audio = new MeldaTiaFileCache().extraeAudio(last, "");
            assertArrayEquals(expected, Files.readAllBytes(audio.toPath()));

            // the thumbnail shows the new picture: landscape, then portrait
            Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            // Only the aspect is compared: wider than tall for 640 x 480, taller than wide for 240
            // x 320.
            assertEquals(sizes[shot][0] > sizes[shot][1], shown.getWidth() > shown.getHeight());
            // before the next shot, the clock moves on to a new second (names are by the second)
            SimpleDateFormat second = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // Names resolve only to the second, so the loop waits until the current second's name
            // is free.
            while (new File(dir, "AS_" + second.format(new Date()) + ".audio.jpeg").exists()) {
                Thread.sleep(50);
            }
        }
        controller.pause().stop(); // ends the recording
    }

    /**
     * The names are AS_ plus a fixed-width date and time, so sorting by path puts the newest last.
     */
    private static File newest(File dir) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return files[files.length - 1];
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
        // posted work runs; then idles once more and fails if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
