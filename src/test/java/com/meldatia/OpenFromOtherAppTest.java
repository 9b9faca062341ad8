/*
 * Robolectric tests of FullScreenPictureActivity opened by other apps' intents, and of the library
 * code that reads Sound&Shot pictures and their PCM. The main test sets two shadow hooks. One
 * collects every MediaPlayer created. The other records each AudioTrack write and its track, and
 * can hold the writer on a latch so a track stays mid-play. It then walks through an audiosnap by
 * file: uri, a Sound&Shot picture by content: uri with replay and stop, and two pictures with no
 * sound. The other tests check SoundAndShot detection and the byte order and fades of IOUtil and
 * PCMUtil.
 */
package com.meldatia;

import static com.meldatia.ViewerTest.audiosnap;
import static com.meldatia.ViewerTest.idleFor;
import static com.meldatia.ViewerTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldatia.host.Host;
import com.meldatia.host.HostMediaScanner;
import com.meldatia.library.SoundAndShot;
import com.meldatia.library.util.ExifUtil;
import com.meldatia.library.util.IOUtil;
import com.meldatia.library.util.PCMUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class OpenFromOtherAppTest {

    /** 0.1 s of a Sound&Shot sound. */
    private static final short[] SAMPLES = new short[4410];

    static {
        for (int i = 0; i < SAMPLES.length; i++) {
            // Sample i is i*31 - 20000 cast to short: sample 220 is -13180, 1000 is 11000 and 1600
            // is 29600; past i = 1702 the value exceeds 32767 and the cast wraps it negative.
            SAMPLES[i] = (short) (i * 31 - 20000);
        }
    }

    private static byte[] pcm(ByteOrder order) {
        // Two bytes per sample, in the order asked, so the same samples can be given big- or
        // little-endian.
        ByteBuffer bytes = ByteBuffer.allocate(SAMPLES.length * 2).order(order);
        bytes.asShortBuffer().put(SAMPLES);
        return bytes.array();
    }

    /** A picture of another camera at DCIM/Camera/name, with Sound&Shot PCM when pcm is given. */
    private static File picture(String name, byte[] pcm) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Host.jpeg(64, 48));
        if (pcm != null) {
            // The PCM goes into the JPEG as segments marked with SoundAndShot.IDENTIFIER; without
            // pcm the file stays a plain JPEG.
            ExifUtil.addSegments(file.getPath(), SoundAndShot.IDENTIFIER, pcm);
        }
        return file;
    }

    private static FullScreenPictureActivity open(Intent intent) {
        return Robolectric.buildActivity(FullScreenPictureActivity.class, intent).setup().get();
    }

    /** Waits until the task has released the last track and told the viewer, and the stamp's fades are over. */
    private static void ended(List<AudioTrack> tracks) throws InterruptedException {
        // The last element is the track of the latest write.
        until(() -> tracks.get(tracks.size() - 1).getState() == AudioTrack.STATE_UNINITIALIZED);
        Thread.sleep(100);
        idleFor(600);
    }

    /** Waits, without running the main looper (whose clock would move on), until a track is given sound. */
    private static void playing(ByteArrayOutputStream played) throws InterruptedException {
        // At most 2000 rounds of 5 ms, about 10 s.
        for (int i = 0; i < 2000 && played.size() == 0; i++) {
            Thread.sleep(5);
        }
    }

    @Test
    public void picturesFromOtherAppsPlayTheirSoundOrSayTheyHaveNone() throws Exception {
        Host.install(2);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Copy-on-write, because the listener adds from the playback thread while the test thread
        // reads.
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        // A count of 0 lets every write through at once; a latch of 1 set later holds the writer
        // for up to 10 s, until the test counts it down.
        AtomicReference<CountDownLatch> hold = new AtomicReference<>(new CountDownLatch(0));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.write(data, 0, data.length);
            tracks.add(track);
            try {
                hold.get().await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // the task was cancelled while the track played
            }
        });

        // an audiosnap by a file: uri plays its sound, once its picture has faded in, unless the viewer was left
        File snap = audiosnap("20260101_100000", 64, 48, false, 1000);
        MyApplication.IS_XPERIA = null; // MainActivity never ran in this process
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(snap), "image/jpeg");
        // This first viewer is paused once its picture shows; after 1100 ms of main-looper time no
        // player exists.
        ActivityController<FullScreenPictureActivity> left = Robolectric.buildActivity(FullScreenPictureActivity.class, view).setup();
        ImageView fading = left.get().findViewById(R.id.imageViewAudioSnap);
        until(() -> fading.getDrawable() != null);
        left.pause();
        idleFor(1100);
        assertTrue(players.isEmpty());
        FullScreenPictureActivity viewer = open(view);
        // A second viewer of the same intent does start a player.
        until(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // its gallery lists the audiosnap, without the add-on's mode button
        viewer.findViewById(R.id.galleryButton).performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ViewGroup) gallery.findViewById(R.id.staggeredGridView1)).getChildCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.mode_button2).getVisibility());

        // a Sound&Shot picture by a content: uri plays its PCM through an AudioTrack, in the platform's byte order
        Uri content = HostMediaScanner.insert(RuntimeEnvironment.getApplication(), picture("DSC_1.jpg", pcm(ByteOrder.BIG_ENDIAN)));
        viewer = open(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "image/jpeg"));
        until(() -> played.size() == SAMPLES.length * 2);
        assertArrayEquals(pcm(ByteOrder.LITTLE_ENDIAN), played.toByteArray());
        // the stamp replays it, hidden while it plays and back when it ends
        View stamp = viewer.findViewById(R.id.stamp);
        // The first playback must be over before the stamp replays.
        ended(tracks);
        played.reset();
        // Holding the writer keeps the replay running while its state is checked.
        hold.set(new CountDownLatch(1));
        stamp.performClick();
        playing(played);
        idleFor(500);
        // While a replay is under way the stamp is neither clickable nor visible.
        assertFalse(stamp.isClickable() || stamp.getVisibility() == View.VISIBLE);
        hold.get().countDown();
        // Once released, the replay writes all samples and the stamp comes back.
        until(() -> played.size() == SAMPLES.length * 2 && stamp.isClickable() && stamp.getVisibility() == View.VISIBLE);
        // leaving for the gallery stops it midway
        played.reset();
        hold.set(new CountDownLatch(1));
        stamp.performClick();
        playing(played);
        viewer.findViewById(R.id.galleryButton).performClick();
        // Leaving for the gallery stops the held track at once.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(tracks.size() - 1).getPlayState());
        ended(tracks);
        // Fewer bytes than the whole clip reached the track, and the stamp is back.
        assertTrue(played.size() < SAMPLES.length * 2 && stamp.isClickable() && stamp.getVisibility() == View.VISIBLE);

        // a plain JPEG sent in EXTRA_STREAM, then a picture of a provider that gives no file path: the no-audio
        // dialog, whose OK closes the viewer
        Uri plain = HostMediaScanner.insert(RuntimeEnvironment.getApplication(), picture("IMG_2.jpg", null));
        // Registers the provider under the authority of the second uri.
        Robolectric.setupContentProvider(NoPathProvider.class, "com.meldatia.test.nopath");
        for (Uri sent : new Uri[] {plain, Uri.parse("content://com.meldatia.test.nopath/IMG_3.jpg")}) {
            // Cleared so that the wait below sees only this round's dialog.
            ShadowAlertDialog.reset();
            viewer = open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, sent));
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(viewer.getString(R.string.NO_AUDIO_MESSAGE), shadowOf(dialog).getMessage().toString());
            assertEquals(viewer.getString(R.string.OK), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work OK posted before checking that the viewer finishes.
            idleFor(0);
            assertTrue(viewer.isFinishing());
        }
    }

    /** A provider that shares a picture by name alone, with no DATA column, as many apps' providers do. */
    public static class NoPathProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One column, DISPLAY_NAME, holding the uri's last segment, for example IMG_3.jpg.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void soundAndShotIsToldApartAndItsPcmWrittenOutBigEndian() throws Exception {
        Host.install(2);
        File soundAndShot = picture("DSC_1.jpg", pcm(ByteOrder.BIG_ENDIAN));
        File text = new File(Environment.getExternalStorageDirectory(), "note.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        // Only the picture with Sound&Shot segments is recognised; the audiosnap, the plain JPEG,
        // the text file and a file that does not exist are not.
        assertTrue(new SoundAndShot(soundAndShot).is());
        for (File other : new File[] {audiosnap("20260101_100000", 64, 48, false, 1000), picture("IMG_2.jpg", null), text,
                new File(text.getParent(), "gone.jpg")}) {
            assertFalse(other.getName(), new SoundAndShot(other).is());
        }
        // getAudioPath names a file holding the stored PCM unchanged, big-endian.
        assertArrayEquals(pcm(ByteOrder.BIG_ENDIAN), Files.readAllBytes(new File(new SoundAndShot(soundAndShot).getAudioPath()).toPath()));
    }

    @Test
    public void pcmIsWrittenBigEndianAndReadInTheOrderAsked() throws Exception {
        File file = File.createTempFile("sound", ".pcm");
        IOUtil.writeShortArrayToFile(SAMPLES, file);
        // writeShortArrayToFile writes big-endian.
        assertArrayEquals(pcm(ByteOrder.BIG_ENDIAN), Files.readAllBytes(file.toPath()));
        assertEquals(SAMPLES[1], IOUtil.readFileByteBuffer(file, ByteOrder.BIG_ENDIAN).getShort(2));
        // Offset 2 is sample 1; read little-endian, its two bytes come back swapped.
        assertEquals(Short.reverseBytes(SAMPLES[1]), IOUtil.readFileByteBuffer(file, ByteOrder.LITTLE_ENDIAN).getShort(2));

        // fades of 10 ms (441 samples) at each end, in the buffer's order; values past 16 bits are clipped
        for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
            // Fades of 10 ms with a gain of 2.0, read in the buffer's own order, so both orders
            // must give the same samples.
            short[] faded = PCMUtil.fadeInfadeOut(ByteBuffer.wrap(pcm(order)).order(order), 10, 2.0);
            assertEquals(SAMPLES.length, faded.length);
            assertEquals(0, faded[0]);
            // Sample 220 sits inside the fade-in: -13180 × 2.0 × 220 / 441 ≈ -13150.1, cut to
            // -13150.
            assertEquals((short) (SAMPLES[220] * 2.0 * 220 / 441), faded[220]);
            // Outside the fades the gain alone applies: 11000 × 2 = 22000.
            assertEquals(SAMPLES[1000] * 2, faded[1000]);
            // 29600 × 2 = 59200 exceeds 16 bits and is clipped to 32767.
            assertEquals(Short.MAX_VALUE, faded[1600]);
            assertEquals(0, faded[SAMPLES.length - 1]);
        }
    }
}
