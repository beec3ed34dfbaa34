/*
 * Destination for PCM byte chunks, closed once writing ends.
 */
package com.brilelio.jjgszh.media;

import java.io.Closeable;
import java.io.IOException;

/** PCM 输出目标。 */
public interface PcmWriter extends Closeable {
    void write(byte[] data, int offset, int length) throws IOException;
}
