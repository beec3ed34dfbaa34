/*
 * Copies the compressed samples of a URI's audio track into an MPEG-4 file without decoding or
 * re-encoding. canRemux reports whether that track is AAC. remux reads each sample with
 * MediaExtractor and writes it, with its timestamp and flags, to a MediaMuxer, reporting progress
 * by presentation time.
 */
package com.brilelio.jjgszh.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"java:S3398", "java:S6218", "PMD.AvoidArrayLoops", "PMD.CyclomaticComplexity", "PMD.EmptyCatchBlock", "PMD.LooseCoupling", "PMD.NPathComplexity", "PMD.PreserveStackTrace", "PMD.TooFewBranchesForASwitchStatement", "PMD.UseObjectForClearerAPI", "PMD.UseTryWithResources", "PMD.UseUtilityClass"})
public final class AudioRemuxer {
	private static final int DEFAULT_BUFFER_SIZE = 512 * 1024;

	private static final String MIME_AAC = "audio/mp4a-latm";

	private AudioRemuxer() {
	}

	@SuppressWarnings("PMD.AvoidCatchingGenericException")
	public static boolean canRemux(Context context, Uri uri) {
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(context, uri, null);
			// Any failure, including no audio track, counts as not remuxable.
			return MIME_AAC.equals(PcmDecoder.findAudioTrack(extractor).mime);
		} catch (Exception ignored) {
			return false;
		} finally {
			extractor.release();
		}
	}

	@SuppressLint("WrongConstant")
	public static void remux(
			Context context,
			Uri uri,
			File out,
			AtomicBoolean cancelled,
			Progress progress) throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		MediaMuxer muxer = null;
		boolean muxerStarted = false;
		try {
			extractor.setDataSource(context, uri, null);
			PcmDecoder.AudioTrack audioTrack = PcmDecoder.findAudioTrack(extractor);
			extractor.selectTrack(audioTrack.index);
			muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// The source track format is reused as is, so the output keeps the original codec
			// settings.
			int muxerTrack = muxer.addTrack(audioTrack.format);
			muxer.start();
			muxerStarted = true;
			int bufferSize = DEFAULT_BUFFER_SIZE;
			if (audioTrack.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
				bufferSize = audioTrack.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
			}
			// Uses the track's maximum input size, or 512 KiB when it is absent, but never less
			// than 64 KiB, so a reported 8192 gives 65536.
			ByteBuffer buffer = ByteBuffer.allocate(Math.max(bufferSize, 64 * 1024));
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			while (true) {
				if (cancelled.get()) {
					throw new IOException("已取消");
				}
				int size = extractor.readSampleData(buffer, 0);
				// A negative size from readSampleData marks the end of the track.
				if (size < 0) {
					break;
				}
				info.offset = 0;
				info.size = size;
				info.presentationTimeUs = extractor.getSampleTime();
				info.flags = extractor.getSampleFlags();
				muxer.writeSampleData(muxerTrack, buffer, info);
				if (progress != null && audioTrack.durationUs > 0) {
					// Capped at 1 so a timestamp beyond the declared duration never reports more
					// than complete; with no positive duration, only the final 1 is sent.
					progress.onProgress(Math.min(1f, info.presentationTimeUs / (float) audioTrack.durationUs));
				}
				extractor.advance();
			}
			if (progress != null) {
				progress.onProgress(1f);
			}
		} finally {
			if (muxer != null) {
				// stop is only called on a started muxer, and its errors are ignored so that
				// release and extractor cleanup still run.
				if (muxerStarted) {
					try {
						muxer.stop();
					} catch (Exception ignored) {
					}
				}
				muxer.release();
			}
			extractor.release();
		}
	}

	public interface Progress {
		void onProgress(float fraction);
	}
}
