/*
 * Stand-in for the device's thumbnail service (a Robolectric shadow of
 * MediaStore.Images.Thumbnails): the thumbnail of a media-store row is its picture decoded at the
 * power-of-two sample size that brings it near the kind's size (512 px mini, 96 px micro).
 */
package com.meldatia.host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Thumbnails.class)
public class HostThumbnails {

    @Implementation
    protected static Bitmap getThumbnail(ContentResolver resolver, long origId, int kind, BitmapFactory.Options options) {
        Cursor c = resolver.query(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, origId),
                new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String path = c.getString(0);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            int size = kind == MediaStore.Images.Thumbnails.MICRO_KIND ? 96 : 512;
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (decode.inSampleSize * 2) >= size) {
                decode.inSampleSize *= 2;
            }
            return BitmapFactory.decodeFile(path, decode);
        } finally {
            c.close();
        }
    }
}
