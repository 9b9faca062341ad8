/*
 * Checks the full-screen viewer's behaviour, through MainActivity's thumbnail or a direct launch.
 * It covers decoding within the texture limit with EXIF rotation, the fade-in, extracting the
 * sound to the cache, playing and replaying it through MediaPlayer shadows, zooming by taps and
 * deleting by long press. Two tests call CoordsClass and BitmapUtil directly with set screen and
 * texture sizes. The helpers build audiosnaps with the app's merge and register them in the media
 * store; the test thread waits and advances the main looper's clock so timed animations and
 * playback reach their next state.
 */
package com.meldatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldatia.classes.CoordsClass;
import com.meldatia.host.Host;
import com.meldatia.host.HostCamera;
import com.meldatia.host.HostMediaScanner;
import com.meldatia.library.util.BitmapUtil;
import com.meldatia.library.util.ExifUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /** The sound of the test's audiosnaps: 0.5 s of 16-bit mono 44.1 kHz samples. */
    static final byte[] SOUND = new byte[44100];

    static {
        // i * 7 cut to a byte makes a repeating, non-constant pattern, so a byte-for-byte
        // comparison catches a shifted or truncated extraction.
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) (i * 7);
        }
    }

    /** An audiosnap made by the app's own merge (turned: EXIF says to turn it 90°), taken at that time, in the media store. */
    static File audiosnap(String stamp, int width, int height, boolean turned, long taken) throws Exception {
        // The AS_<stamp> name carries through to the cached sound, MeldaTia/AS_<stamp>.m4a.
        File snap = new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA/AS_" + stamp + ".audio.jpeg");
        snap.getParentFile().mkdirs();
        Files.write(snap.toPath(), Host.jpeg(width, height));
        ExifInterface exif = new ExifInterface(snap.getPath());
        // 6 (ROTATE_90) or 1 (normal), written before the merge; the first test's upright check
        // relies on it surviving the merge.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(turned ? ExifInterface.ORIENTATION_ROTATE_90 : 1));
        exif.saveAttributes();
        File m4a = File.createTempFile("sound", ".m4a");
        Files.write(m4a.toPath(), SOUND);
        ExifUtil.mergeIntoAudioSnap(snap.getPath(), m4a, width, height);
        // Only the order of these times matters: the snap with 2000 is the newer one.
        snap.setLastModified(taken);
        HostMediaScanner.insert(RuntimeEnvironment.getApplication(), snap);
        return snap;
    }

    /** Whether the media store holds the picture at this path. */
    static boolean stored(File picture) {
        // Matches rows on the DATA column equal to the file's path.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.ImageColumns.DATA + "=?", new String[] {picture.getPath()}, null)) {
            return c.getCount() > 0;
        }
    }

    /** Runs the main looper, 20 ms of its clock at a time, letting background tasks run, until done holds (10 s at most). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Unlike ShareTest.until, this advances the looper clock 20 ms each round, so timed
        // animations and playback move on.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleFor(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Picks Delete in the context menu just opened. */
    static void chooseDelete() {
        // The latest dialog must be the context menu with Delete first.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        // Runs what the item click posted without moving the clock.
        idleFor(0);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Both events carry the same time at (100, 100), so a DOWN then an UP makes a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 100, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Entry 0 of the 3 × 3 matrix is the horizontal scale.
        return values[0];
    }

    @Test
    public void thumbnailOpensTheNewestAudiosnapThatPlaysReplaysAndZooms() throws Exception {
        Host.install(2);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer shadow in creation order, so players.get(k) is the (k + 1)th
        // play.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        audiosnap("20260101_100000", 320, 240, false, 1000);
        // The newer, 2400 × 1800 and turned; the thumbnail must open this one.
        audiosnap("20260102_100000", 2400, 1800, true, 2000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostCamera.frame();
        idleFor(0);

        main.findViewById(R.id.thumbnail_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FullScreenPictureActivity viewer = Robolectric.buildActivity(FullScreenPictureActivity.class, intent).setup().get();
        ImageView picture = viewer.findViewById(R.id.imageViewAudioSnap);
        until(() -> picture.getDrawable() != null);
        // decoded within the host GPU's texture limit (2048 < 2400) and turned upright by its EXIF orientation
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(2048, MyApplication.MAX_TEXTURE_SIZE);
        // Taller than wide because of the 90° turn, and no more than 2048 high since 2400 exceeds
        // the limit.
        assertTrue(shown.getHeight() > shown.getWidth() && shown.getHeight() <= 2048);
        // Below 1 while fading in.
        assertTrue(picture.getAlpha() < 1);
        // faded in, its sound extracted to the cache and played
        until(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(1, picture.getAlpha(), 0);
        File m4a = new File(Environment.getExternalStorageDirectory(), "MeldaTia/AS_20260102_100000.m4a");
        assertArrayEquals(SOUND, Files.readAllBytes(m4a.toPath()));
        assertEquals(DataSource.toDataSource(m4a.getCanonicalPath()), players.get(0).getDataSource());

        // after 0.5 s it ends and the stamp comes back: it replays the sound, extracted again when the file has gone
        ImageView stamp = viewer.findViewById(R.id.stamp);
        // Each 0.5 s play ends within the 1100 ms advance; before the third play the cached m4a is
        // deleted, so the stamp must extract it again, checked after the loop.
        for (int play = 1; play <= 2; play++) {
            idleFor(1100);
            assertEquals(ShadowMediaPlayer.State.END, players.get(play - 1).getState());
            assertTrue(stamp.isClickable() && stamp.getVisibility() == View.VISIBLE);
            if (play == 2) {
                m4a.delete();
            }
            stamp.performClick();
            // Copied so the lambda captures a fixed value.
            int player = play;
            until(() -> players.size() == player + 1 && players.get(player).getState() == ShadowMediaPlayer.State.STARTED);
        }
        assertArrayEquals(SOUND, Files.readAllBytes(m4a.toPath()));

        // a double tap zooms in; a tap while zoomed resets the zoom
        float fitted = scale(picture);
        tap(picture);
        idleFor(100);
        tap(picture);
        until(() -> scale(picture) > fitted * 1.5f);
        tap(picture);
        until(() -> Math.abs(scale(picture) - fitted) < 0.001f);
    }

    @Test
    public void longPressOnThePictureDeletesItAndClosesTheViewer() throws Exception {
        Host.install(2);
        File snap = audiosnap("20260101_100000", 320, 240, false, 1000);
        File other = audiosnap("20260102_100000", 320, 240, false, 2000);
        FullScreenPictureActivity viewer = Robolectric.buildActivity(FullScreenPictureActivity.class,
                new Intent().putExtra("url", snap.getPath())).setup().get();
        ImageView picture = viewer.findViewById(R.id.imageViewAudioSnap);
        until(() -> picture.getDrawable() != null);

        // Only a DOWN, then 1000 ms of clock, holds the press long enough to open the context
        // menu.
        touch(picture, MotionEvent.ACTION_DOWN);
        idleFor(1000);
        chooseDelete();

        // Only the chosen snap leaves disk and the media store; the other stays.
        assertTrue(!stored(snap) && stored(other) && !snap.exists() && other.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void withoutAUrlTheShareButtonsHide() throws Exception {
        Host.install(2);
        // No "url" extra, so both share buttons are gone.
        FullScreenPictureActivity viewer = Robolectric.buildActivity(FullScreenPictureActivity.class).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.facebook_button).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.twitter_button).getVisibility());
    }

    @Test
    public void stampSitsAtTheBottomRightOfTheVisiblePicture() {
        MyApplication.screenWidth = 1080;
        MyApplication.screenHeight = 1920;
        // Each expected point is the picture's right and bottom edges clamped to the screen, minus
        // the 100 × 100 stamp: min(1280, 1080) - 100 = 980 and 1400 - 100 = 1300; edges at -10
        // clamp to 0, giving -100.
        CoordsClass portrait = new CoordsClass(100, 100, true);
        // a zoomed picture runs past the screen's right edge: the stamp stays on screen
        assertEquals(new PointF(980, 1300), portrait.getTranslationPoint(new RectF(-200, 300, 1280, 1400)));
        // a picture inside the screen: its own corner
        assertEquals(new PointF(700, 1100), portrait.getTranslationPoint(new RectF(100, 200, 800, 1200)));
        // a picture dragged off the top left: clamped at the screen's corner
        assertEquals(new PointF(-100, -100), portrait.getTranslationPoint(new RectF(-900, -900, -10, -10)));
        // in landscape the long side runs across, whichever way the statics hold it
        MyApplication.screenWidth = 1920;
        MyApplication.screenHeight = 1080;
        // 1920 - 100 = 1820 and 1080 - 50 = 1030 for the 100 × 50 stamp.
        assertEquals(new PointF(1820, 1030), new CoordsClass(100, 50, false).getTranslationPoint(new RectF(0, 0, 2500, 1500)));
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatFitsTheTextureOrElseTheScreen() {
        // The shared static is saved here and put back at the end, since other tests read it.
        int texture = MyApplication.MAX_TEXTURE_SIZE;
        BitmapFactory.Options options = new BitmapFactory.Options();
        MyApplication.MAX_TEXTURE_SIZE = 2048;
        // Width, height, expected sample size: 4000 / 2 = 2000 fits 2048; 2048 fits at 1; 9000 / 4
        // = 2250 is too big, 9000 / 8 = 1125 fits; an empty size gives 1.
        int[][] cases = {{4000, 3000, 2}, {2048, 1536, 1}, {3000, 9000, 8}, {0, 0, 1}};
        for (int[] c : cases) {
            options.outWidth = c[0];
            options.outHeight = c[1];
            assertEquals(c[2], BitmapUtil.calculateInSampleSize(options));
        }
        // before the texture limit is known, the screen's sides bound the picture's: 1200 / 4 fits 480
        MyApplication.MAX_TEXTURE_SIZE = 0;
        MyApplication.screenWidth = 480;
        MyApplication.screenHeight = 800;
        options.outWidth = 1600;
        options.outHeight = 1200;
        assertEquals(4, BitmapUtil.calculateInSampleSize(options));
        MyApplication.MAX_TEXTURE_SIZE = texture;
    }
}
