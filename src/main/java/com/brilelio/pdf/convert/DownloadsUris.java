package com.brilelio.pdf.convert;

import android.net.Uri;
import android.provider.MediaStore;

/** Downloads collection on the primary external volume. */
public final class DownloadsUris {

    /**
     * MediaStore.Downloads exists only from API 29, so callers need that SDK level.
     */
    public static Uri getDownloadsUri() {
        return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }
}
