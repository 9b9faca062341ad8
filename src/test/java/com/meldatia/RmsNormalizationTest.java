/*
 * Feeds a synthetic microphone signal into MainActivity through Robolectric's AudioRecord shadow,
 * presses capture once enough has been read, then extracts the PCM from the saved picture and
 * checks its level. The source callback advances the shared counter n, which the waitFor
 * conditions read to know how much audio has gone in. The test expects steady samples scaled to
 * 300 times the factor derived from the window's RMS, and each click clipped to full scale.
 */
package com.meldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.meldatia.classes.MeldaTiaFileCache;
import com.meldatia.host.Host;
import com.meldatia.host.HostCamera;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RmsNormalizationTest {

    /**
     * Clicks fall on multiples of this, so every run of WINDOW consecutive samples holds exactly
     * one click.
     */
    private static final int WINDOW = 4410; // the RMS window: 100 ms
    /**
     * The next sample index. The audio source advances it and waitFor conditions read it, so it is
     * volatile and each read sees the latest count.
     */
    private static volatile int n;

    /** A quiet square wave of +-300 (period 90) with a click of 20000 once in every window. */
    private static short sample(int i) {
        // A click at every multiple of WINDOW; otherwise the sign flips every 45 samples: i = 44
        // gives 300, i = 45 gives -300, i = 90 gives 300 again. 4410 / 90 = 49 whole periods per
        // window.
        return (short) (i % WINDOW == 0 ? 20000 : (i / 45) % 2 == 0 ? 300 : -300);
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, about 10 s, idling the main looper each round so
     * posted work runs; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void savedAudioIsNormalizedWithClicksClipped() throws Exception {
        Host.install(2);
        n = 0;
        // Each read fills the requested slots with consecutive samples, so n counts every sample
        // handed to the app.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = sample(n++);
                }
                return size;
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        HostCamera.frame();
        // 3 * 5 * 44100 = 661500 samples, three times the 5 s buffer's length.
        waitFor(() -> n > 3 * 5 * 44100); // the 5 s ring buffer is full
        activity.findViewById(R.id.capture).performClick();
        waitFor(() -> {
            try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                return c.getCount() == 1; // scanned
            }
        });
        File[] snaps = new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA").listFiles();
        assertEquals(1, snaps.length);
        byte[] pcm = Files.readAllBytes(new MeldaTiaFileCache().extraeAudio(snaps[0], "").toPath());
        // The extracted bytes are read as 16-bit little-endian samples.
        ShortBuffer saved = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int len = saved.remaining();
        // 5 * 44100 = 220500 samples, exactly 5 s at 44.1 kHz.
        assertEquals(5 * 44100, len);

        // Every 100 ms window holds one click, so each has this RMS; REF_RMS / rms is the factor.
        double factor = 13106.8f / Math.sqrt((300.0 * 300 * (WINDOW - 1) + 20000.0 * 20000) / WINDOW);
        int clicks = 0;
        // 5% of 220500 is 11025, so the loop checks samples 11025 to 209474.
        for (int i = len * 5 / 100; i < len - len * 5 / 100; i++) { // between the fades
            short s = saved.get(i);
            // A sample at exactly Short.MAX_VALUE counts as a clipped click; any other must be a
            // scaled square-wave sample.
            if (s == Short.MAX_VALUE) {
                clicks++;
            } else {
                // RMS = sqrt((90000 * 4409 + 4e8) / 4410) ≈ 425.1, so the factor is about 30.83
                // and the quiet level about 9250; a click would reach about 617000, far past full
                // scale.
                assertEquals(300 * factor, Math.abs(s), 1);
            }
        }
        // The checked span is 220500 - 2 * 11025 = 198450 = 45 * 4410 samples, and any run of that
        // many consecutive indices holds 45 multiples of WINDOW, wherever the saved audio starts.
        assertEquals(45, clicks); // every click in the span, clipped to full scale
        controller.pause().stop();
    }
}
