package com.meldatia;

import static com.meldatia.ViewerTest.audiosnap;
import static com.meldatia.ViewerTest.chooseDelete;
import static com.meldatia.ViewerTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldatia.host.Host;
import com.meldatia.host.HostMediaScanner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The widths of the pictures the grid shows, in its order (each test picture has its own width). */
    private static List<Integer> widths(GalleryActivity gallery) {
        ViewGroup grid = gallery.findViewById(R.id.staggeredGridView1);
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView row = grid.getChildAt(i).findViewById(R.id.rowScaleImageView);
            widths.add(((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
        }
        return widths;
    }

    private static View row(GalleryActivity gallery, int position) {
        return ((ViewGroup) gallery.findViewById(R.id.staggeredGridView1)).getChildAt(position);
    }

    @Test
    public void galleryListsOpensDeletesAndRefreshes() throws Exception {
        Host.install(2);
        MyApplication.IS_XPERIA = true;
        File oldest = audiosnap("20260101_100000", 40, 30, false, 1000);
        File newest = audiosnap("20260103_100000", 60, 30, false, 3000);
        File shown = audiosnap("20260102_100000", 50, 30, false, 2000);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg");
        camera.getParentFile().mkdirs();
        Files.write(camera.toPath(), Host.jpeg(70, 30));
        HostMediaScanner.insert(RuntimeEnvironment.getApplication(), camera);
        FullScreenPictureActivity viewer = Robolectric.buildActivity(FullScreenPictureActivity.class,
                new Intent().putExtra("url", shown.getPath())).setup().get();

        viewer.findViewById(R.id.galleryButton).performClick();
        Intent toGallery = shadowOf(viewer).getNextStartedActivity();
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, toGallery).setup();
        GalleryActivity gallery = controller.get();
        // the audiosnaps under /MELDATIA/ alone, newest first
        assertEquals(Arrays.asList(60, 50, 40), widths(gallery));

        // a tap opens the viewer, which deletes its picture; back in the gallery, the grid is refreshed
        row(gallery, 0).performClick();
        Intent toViewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(newest.getPath(), toViewer.getStringExtra("url"));
        assertTrue(toViewer.getBooleanExtra("butGalleryGoesBack", false));
        controller.pause();
        Robolectric.buildActivity(FullScreenPictureActivity.class, toViewer).setup().get()
                .onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
        controller.resume();
        assertEquals(Arrays.asList(50, 40), widths(gallery));

        // a tap on the caller's picture goes back to it
        row(gallery, 0).performClick();
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertTrue(gallery.isFinishing());

        // a long press opens the delete menu: the picture leaves the media store and the grid; once the
        // caller's picture is gone, back goes to MainActivity
        controller = Robolectric.buildActivity(GalleryActivity.class, toGallery).setup();
        gallery = controller.get();
        // (after the viewer, with a picture taken meanwhile, the grid is refreshed)
        row(gallery, 1).performClick();
        shadowOf(gallery).getNextStartedActivity();
        controller.pause();
        audiosnap("20260104_100000", 80, 30, false, 4000);
        controller.resume();
        assertEquals(Arrays.asList(80, 50, 40), widths(gallery));
        row(gallery, 1).performLongClick();
        chooseDelete();
        assertEquals(Arrays.asList(80, 40), widths(gallery));
        assertTrue(!stored(shown) && stored(oldest) && stored(camera));
        assertTrue(!shown.exists() && !newest.exists() && oldest.exists()); // the files go with their rows
        // the rows still open their own pictures
        row(gallery, 1).performClick();
        assertEquals(oldest.getPath(), shadowOf(gallery).getNextStartedActivity().getStringExtra("url"));
        gallery.onBackPressed();
        Intent back = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
