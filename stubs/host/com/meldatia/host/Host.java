/*
 * Sets up the host that the app finds on a device: mounted external storage, a back and a front
 * camera whose pictures are the given JPEG, the media store provider, a microphone that plays a
 * ramp of samples, a media player that plays the sound file behind the descriptor it is given, and
 * the app's server (a fresh AppServer on 127.0.0.1, which the app's server URLs are pointed at).
 * Tests and the start call install() before the app starts.
 */
package com.meldatia.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;

import com.meldatia.http.HttpConnections;
import com.meldatia.http.SendEvents;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Host {

    /** The next sample the microphone gives: a ramp, so a test can tell which samples were kept. */
    public static volatile int nextSample;
    /** The app's server of this run. */
    public static AppServer server;

    private Host() {
    }

    public static void install(int cameras) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new AppServer();
        server.start();
        HttpConnections.URL_SERVER = server.url();
        SendEvents.URL_EVENTS_SERVER = server.url();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostCamera.reset();
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        HostCamera.picture = jpeg(640, 480);
        Robolectric.setupContentProvider(HostMediaProvider.class, "media");
        // A fresh process runs no animations: nineoldandroids keeps its running ones per thread,
        // while the main looper's messages that drive them are dropped between tests.
        ValueAnimator.clearAllAnimations();
        nextSample = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) nextSample++;
                }
                return size;
            }
        });
        // As a device's player reads the file behind a descriptor, a source is the file that the
        // descriptor has open, lasting as long as its 16-bit mono 44.1 kHz PCM (the AAC stand-in
        // leaves the samples as they are).
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) (new File((String) ReflectionHelpers.getField(source, "dataSource")).length() * 1000 / (2 * 44100)), 0));
    }

    /** The path of the file that the descriptor has open (Linux: /proc/self/fd). */
    private static String pathOf(FileDescriptor fd) {
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A real JPEG picture of the given size: a dark frame with a light block in its top left. */
    public static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawRect(0, 0, width / 2f, height / 2f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
