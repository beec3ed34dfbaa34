/*
 * Opens a media URI so its compressed audio samples can be read. A MediaExtractor is first pointed
 * at the URI directly, and if that or track selection fails, the stream is rewritten through
 * FlacInputNormalizer into a cache file that a second extractor reads. The chosen audio track is
 * selected before the instance is returned, so callers can loop over readSampleData, getSampleTime
 * and advance at once. The instance owns the extractor and, on the fallback path, the temporary
 * file, and close releases both.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({
		"java:S4042",
		"PMD.AvoidFileStream",
		"PMD.AvoidFinalLocalVariable",
		"PMD.CognitiveComplexity",
		"PMD.CyclomaticComplexity",
		"PMD.NPathComplexity",
		"PMD.PreserveStackTrace",
		"PMD.UseObjectForClearerAPI",
		"PMD.UseTryWithResources"
})
final class AudioInput implements AutoCloseable {
	// Track chosen by PcmDecoder.findAudioTrack, already selected on the extractor.
	final PcmDecoder.AudioTrack track;
	private final MediaExtractor extractor;
	// Null when the URI was read directly; otherwise the FLAC copy that close deletes.
	private final File temporary;

	private AudioInput(MediaExtractor ext, File tmp, PcmDecoder.AudioTrack audioTrack) {
		this.extractor = ext;
		this.temporary = tmp;
		this.track = audioTrack;
	}

	@SuppressWarnings({
			"java:S3776",
			"java:S1141",
			"java:S2276",
			"java:S108",
			"PMD.AvoidThrowingRawExceptionTypes",
			"PMD.EmptyCatchBlock",
			"PMD.PreserveStackTrace"
	})
	public static AudioInput open(Context context, Uri uri,
	AtomicBoolean cancelled) throws IOException {
		if (cancelled.get()) {
			throw new IOException("已取消");
		}
		MediaExtractor first = new MediaExtractor();
		try {
			// Any IOException or RuntimeException from here or from track selection switches to
			// the FLAC fallback.
			first.setDataSource(context, uri, null);
			return selectAudio(first, null);
		} catch (IOException | RuntimeException firstFailure) {
			first.release();
			// Fall back to a normalized FLAC copy in the cache directory.
			File temporaryFlac = File.createTempFile("audio-input-", ".flac", context.getCacheDir());
			MediaExtractor fallback = null;
			try {
				try {
					try(InputStream in = context.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(temporaryFlac)) {
							// A null stream or a false result from the normalizer ends the
							// fallback with a format error.
							if (in == null || !FlacInputNormalizer.copy(in, out, cancelled)) {
								throw new IOException("文件不是可识别的 FLAC 音频");
							}
						}
					if (cancelled.get()) {
						throw new IOException("已取消");
					}
					fallback = new MediaExtractor();
					fallback.setDataSource(temporaryFlac.getAbsolutePath());
					return selectAudio(fallback, temporaryFlac);
				} catch (IOException | RuntimeException nestedFailure) {
					if (cancelled.get()) {
						throw new IOException("已取消", nestedFailure);
					}
					// The fallback error becomes the cause and the direct-read error is attached
					// as suppressed, so both stay in the stack trace.
					IOException failure = new IOException("无法读取音频，请确认文件完整、未加密，且不是仅修改了扩展名",
							nestedFailure);
					failure.addSuppressed(firstFailure);
					throw failure;
				}
			} catch (Throwable failure) {
				// The temporary file is only kept when it backs the returned input.
				if (fallback != null) {
					fallback.release();
				}
				temporaryFlac.delete();
				throw failure;
			}
		}
	}

	private static AudioInput selectAudio(MediaExtractor extractor, File temporaryFlac) throws IOException {
		PcmDecoder.AudioTrack selected = PcmDecoder.findAudioTrack(extractor);
		extractor.selectTrack(selected.index);
		return new AudioInput(extractor, temporaryFlac, selected);
	}

	public void advance() {
		extractor.advance();
	}

	@Override
	public void close() {
		// Deletion sits in finally so the temporary file is removed even if release throws.
		try {
			extractor.release();
		} finally {
			if (temporary != null) {
				temporary.delete();
			}
		}
	}

	public long getSampleTime() {
		return extractor.getSampleTime();
	}

	public int readSampleData(ByteBuffer buffer, int offset) {
		return extractor.readSampleData(buffer, offset);
	}

	// Lands on the sync sample at or before timeUs, so the first sample read may start earlier
	// than requested.
	public void seekTo(long timeUs) {
		extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
	}
}
