/*
 * Tests the audio snap container, in which a sound file rides inside a JPEG as base64 EXIF
 * segments, and MeldaTiaFileCache.extraeAudio, which gets it back. The round trip checks that the
 * picture still decodes at its size with matching EXIF dimensions and that the sound returns byte
 * for byte. The second test covers a plain picture, a non-JPEG, a missing file and a segment that
 * is not base64.
 */
package com.meldatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import com.meldatia.classes.MeldaTiaFileCache;
import com.meldatia.ex.NoAudioException;
import com.meldatia.host.Host;
import com.meldatia.library.util.ExifUtil;
import com.norvevo.commons.codec.DecoderException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioSnapContainerTest {

    /**
     * Writes a 64 by 48 JPEG from Host into external storage under the given name.
     */
    private static File jpeg(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), Host.jpeg(64, 48));
        return file;
    }

    @Test
    public void soundTravelsInTheJpegAndComesBackUnderThePicturesName() throws Exception {
        File snap = jpeg("AS_20260101_120000.audio.jpeg");
        File m4a = new File(snap.getParentFile(), "sound.m4a");
        byte[] sound = new byte[70000]; // 93336 base64 characters: two segments
        new Random(7).nextBytes(sound);
        Files.write(m4a.toPath(), sound);
        // The width and height passed are the picture's own, checked below against the EXIF tags.
        ExifUtil.mergeIntoAudioSnap(snap.getPath(), m4a, 64, 48);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(snap.getPath(), bounds);
        assertEquals(64, bounds.outWidth);
        assertEquals(48, bounds.outHeight);
        ExifInterface exif = new ExifInterface(snap.getPath());
        assertEquals(64, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        assertEquals(48, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));

        File out = new MeldaTiaFileCache().extraeAudio(snap, "up");
        // The extracted name is the prefix plus the picture's name with .audio.jpeg replaced by
        // .m4a.
        assertEquals("upAS_20260101_120000.m4a", out.getName());
        assertArrayEquals(sound, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void picturesWithoutReadableSound() throws Exception {
        MeldaTiaFileCache cache = new MeldaTiaFileCache();
        File text = new File(Environment.getExternalStorageDirectory(), "notes.jpeg");
        Files.write(text.toPath(), "AUDIOSNAP".getBytes(StandardCharsets.US_ASCII));
        // A plain JPEG, a text file holding just the word AUDIOSNAP, and a file that does not
        // exist all end in NoAudioException rather than an I/O error.
        for (File none : new File[] {jpeg("plain.jpeg"), text, new File(text.getParentFile(), "missing.jpeg")}) {
            assertThrows(NoAudioException.class, () -> cache.extraeAudio(none, ""));
        }
        File broken = jpeg("AS_broken.audio.jpeg");
        // A segment under the audio snap id whose payload is not base64 does reach the decoder, so
        // Base64 throws DecoderException instead.
        ExifUtil.addSegments(broken.getPath(), ExifUtil.AUDIOSNAP_ID, "not base64!".getBytes(StandardCharsets.US_ASCII));
        assertThrows(DecoderException.class, () -> cache.extraeAudio(broken, ""));
    }
}
