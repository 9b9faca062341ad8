/*
 * Sets up the host that the app finds on a device: mounted external storage, a back and a front
 * camera whose pictures are the given JPEG, the media store provider, a microphone that plays a
 * ramp of samples, and the app's server (a fresh AppServer on 127.0.0.1, which the app's server
 * URLs are pointed at). Tests and the start call install() before the app starts.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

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
