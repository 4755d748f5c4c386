/*
 * Robolectric shadow that takes over the static MediaStore.Images.Media.getBitmap in tests listing
 * it in their Config shadows. It forwards through a reflector interface to the real
 * implementation, so decoding uses the given resolver and URI.
 */
package com.obvomex.videoeditor.maker;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * A correction of the host: Robolectric's own shadow of getBitmap returns a blank bitmap and never
 * reads the URI. This one calls the real SDK method, so the app saves the pictures that were picked.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowGetBitmap {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) {
        // Calling getBitmap plainly here would re-enter this shadow and recurse.
        return reflector(Media.class).getBitmap(cr, url);
    }

    @ForType(MediaStore.Images.Media.class)
    interface Media {
        /**
         * Static and Direct make the reflector call the unshadowed static SDK method rather than
         * any shadow.
         */
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver cr, Uri url);
    }
}
