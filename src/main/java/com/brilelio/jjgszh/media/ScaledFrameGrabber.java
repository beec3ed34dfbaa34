/*
 * Fetches the frame nearest a given time, already scaled to the requested width and height, in one
 * retriever call.
 */
package com.brilelio.jjgszh.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

// Wraps the API 27+ scaled-frame retriever call.
public final class ScaledFrameGrabber {

    /**
     * VideoToGif.grabFrame calls this only when SDK_INT is at least O_MR1. timeUs is in
     * microseconds, and OPTION_CLOSEST picks the nearest frame rather than only a sync frame.
     */
    public static Bitmap grabScaledFrame(MediaMetadataRetriever retriever,
                                         long timeUs,
                                         int outW,
                                         int outH) {
        return retriever.getScaledFrameAtTime(
                timeUs,
                MediaMetadataRetriever.OPTION_CLOSEST,
                outW,
                outH);
    }
}
