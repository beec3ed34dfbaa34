/*
 * Concatenates two or more audio URIs into one encoded file. The first URI is probed for its
 * sample rate and channel count, which become the output format. Each URI is then decoded to
 * 16-bit PCM by PcmDecoder, converted to that format by a fresh Resampler, and written to a single
 * PcmWriter chosen by format name. Progress is reported per input with its index, and a shared
 * cancellation flag is checked before every input.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"java:S6548", "PMD.AccessorClassGeneration"})
public final class AudioMerger {
	private AudioMerger() {
	}

	// Receives the zero-based input index, the input count and the decoder's fraction for that
	// input.
	public interface Progress {
		void onProgress(int index, int total, float fraction);
	}

	private static PcmWriter createWriter(String fmt,
			File out,
			int rate,
			int channels,
			int bitsPerKbps) throws IOException {
		// Any name other than mp3, flac or wav yields AAC, and only there is kbps turned into bits
		// per second, so 192 gives 192000; MP3 takes kbps unchanged, and FLAC and WAV ignore it.
		return switch (fmt) {
			case "mp3" -> new Mp3Writer(out, rate, channels, bitsPerKbps);
			case "flac" -> new FlacWriter(out, rate, channels);
			case "wav" -> new WavWriter(out, rate, channels, 16);
			default -> new AacWriter(out, rate, channels, bitsPerKbps * 1000);
		};
	}

	private static void reportProgress(Progress progress, int index, List<?> uris, float fraction) {
		if (progress != null) {
			progress.onProgress(index, uris.size(), fraction);
		}
	}

	// Static forwarder for MergeProgressAdapter.
	static void notifyProgress(Progress progress, int index, List uris, float fraction) {
		reportProgress(progress, index, uris, fraction);
	}

	// Converts interleaved little-endian 16-bit PCM between rates and channel counts across
	// successive chunks, keeping partial frames in carry and the fractional read position in
	// cursorFrame between calls.
	public static final class Resampler {

		private final int inChannels;
		private final int outChannels;
		/**
		 * Input frames advanced per output frame: going from 44100 Hz to 48000 Hz gives 0.91875,
		 * so about 1.09 outputs per input frame.
		 */
		private final double step;
		private double cursorFrame;
		private int carryLength;
		private short[] tail;
		private byte[] carry = new byte[4];

		public Resampler(int inRate, int inChannels, int outRate, int outChannels) {
			this.inChannels = Math.max(1, inChannels);
			this.outChannels = Math.max(1, outChannels);
			this.step = inRate / (double) Math.max(1, outRate);
		}

		private void appendCarry(byte[] pcm, int offset, int length) {
			if (carry.length < carryLength + length) {
				byte[] expanded = new byte[carryLength + length];
				System.arraycopy(carry, 0, expanded, 0, carryLength);
				carry = expanded;
			}
			System.arraycopy(pcm, offset, carry, carryLength, length);
			carryLength += length;
		}

		private void emit(short[] input, int frames, PcmWriter writer) throws IOException {
			if (frames == 0) {
				return;
			} else if (Math.abs(step - 1) < 1.0e-9) {
				writeShorts(input, frames * outChannels, writer);
				tail = lastFrame(input, frames);
				return;
			}

			double position = cursorFrame;
			// Upper bound on outputs for this chunk: 1000 frames at step 0.91875 allows 1090,
			// while the loop needs at most about 1089.
			int capacity = (int) (frames / step) + 2;
			short[] output = new short[capacity * outChannels];
			int produced = 0;
			// Linear interpolation; negative positions read from the previous chunk's last frame.
			while (position < frames && produced < capacity) {
				int left = (int) Math.floor(position);
				double fraction = position - left;
				for (int channel = 0; channel < outChannels; channel++) {
					short previous = sampleAt(input, frames, left, channel);
					short right = sampleAt(input, frames, left + 1, channel);
					output[produced * outChannels + channel] = (short) Math.round(previous + (right - previous) *
							fraction);
				}
				produced++;
				position += step;
			}
			// Carries the overshoot into the next chunk, so ending at 1000.4 after 1000 frames
			// starts the next chunk at 0.4.
			cursorFrame = position - frames;
			tail = lastFrame(input, frames);
			writeShorts(output, produced * outChannels, writer);
		}

		private short[] lastFrame(short[] input, int frames) {
			short[] result = new short[outChannels];
			System.arraycopy(input, (frames - 1) * outChannels, result, 0, outChannels);
			return result;
		}

		private short sampleAt(short[] input, int frames, int index, int channel) {
			if (index < 0) {
				return tail != null ? tail[channel] : input[channel];
			}
			// Indexes past the last frame clamp to it, so the final interpolation of a chunk
			// repeats its last frame.
			return input[Math.min(index, frames - 1) * outChannels + channel];
		}

		private void writeShorts(short[] samples, int count, PcmWriter writer) throws IOException {
			if (count <= 0) {
				return;
			}
			byte[] bytes = new byte[count * 2];
			for (int i = 0; i < count; i++) {
				bytes[i * 2] = (byte) (samples[i] & 0xff);
				bytes[i * 2 + 1] = (byte) ((samples[i] >>> 8) & 0xff);
			}
			writer.write(bytes, 0, bytes.length);
		}

		/** 流结束时调用：丢弃不足一个声道帧的残余字节。 */
		public void flush(PcmWriter writer) {
			carryLength = 0;
			cursorFrame = 0;
			tail = null;
		}

		/**
		 * 处理一段PCM，并按目标格式写入writer。
		 * @param pcm 输入PCM
		 * @param offset 输入偏移
		 * @param length 输入长度
		 * @param writer 输出writer
		 * @throws IOException 写入失败时抛出
		 */
		public void process(byte[] pcm, int offset, int length, PcmWriter writer) throws IOException {
			appendCarry(pcm, offset, length);
			int frameBytes = inChannels * 2;
			// Only whole frames are converted: with stereo input (4-byte frames) and 10 carried
			// bytes, 8 are used and 2 wait for the next call.
			int usable = carryLength - carryLength % frameBytes;
			if (usable <= 0) {
				return;
			}
			int frames = usable / frameBytes;
			short[] input = new short[frames * outChannels];
			for (int frame = 0; frame < frames; frame++) {
				int inOffset = frame * frameBytes;
				for (int channel = 0; channel < outChannels; channel++) {
					// Missing input channels reuse the last one, so mono is duplicated into
					// stereo, while input channels beyond the output count are dropped.
					int sourceChannel = Math.min(channel, inChannels - 1);
					// The low byte is masked, and the high byte keeps its sign when shifted,
					// giving a signed 16-bit sample.
					input[frame * outChannels + channel] = (short) ((carry[inOffset + sourceChannel * 2] & 0xff) | (
							carry[inOffset + sourceChannel * 2 + 1] << 8));
				}
			}
			int leftover = carryLength - usable;
			if (leftover > 0) {
				System.arraycopy(carry, usable, carry, 0, leftover);
			}
			carryLength = leftover;
			emit(input, frames, writer);
		}
	}

	@SuppressWarnings("java:S3776")
	public static Result merge(Context context,
			List<Uri> uris,
			String format,
			int kbps,
			File out,
			AtomicBoolean cancelled,
			Progress progress) throws IOException {
		if (uris.size() < 2) {
			throw new IOException("至少需要选择两个音频文件");
		}
		// The first input fixes rate and channels for the writer, and later inputs are resampled
		// to match.
		final int[] fmt = probeFormat(context, uris.get(0), cancelled);
		final int rate = fmt[0];
		final int channels = fmt[1];
		PcmWriter writer = null;
		try {
			writer = createWriter(format, out, rate, channels, kbps);
			for (int i = 0; i < uris.size(); i++) {
				if (cancelled.get()) {
					throw new IOException("已取消");
				}
				final int index = i;
				// The array holder lets the anonymous sink set the Resampler once the decoder
				// reports the format; onPcm arriving before onFormat fails the merge.
				final Resampler[] holder = new Resampler[1];
				final PcmWriter sink = writer;
				PcmDecoder.decode(context, uris.get(i), cancelled,
						fraction -> reportProgress(progress, index, uris, fraction),
						new PcmDecoder.PcmSink() {
							@Override
							public void onFormat(int sampleRate, int channelCount) {
								holder[0] = new Resampler(sampleRate, channelCount, rate, channels);
							}

							@Override
							public void onPcm(byte[] pcm, int offset, int length) throws IOException {
								Resampler resampler = holder[0];
								if (resampler == null) {
									throw new IOException("音频参数缺失");
								}
								resampler.process(pcm, offset, length, sink);
							}
						});
				if (holder[0] != null) {
					holder[0].flush(writer);
				}
			}
			// Closed here first, so a failure to finish the file fails the merge.
			writer.close();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Close errors after an earlier failure are ignored above; a missing or empty file is
		// still a failure here.
		if (!out.exists() || out.length() <= 0) {
			throw new IOException("合并结果为空");
		}
		return new Result(uris.size(), rate, channels);
	}

	private static int[] probeFormat(Context context, Uri first, AtomicBoolean cancelled) throws IOException {
		final int[] format = new int[2];
		// A private stop flag, not the caller's, lets onFormat halt this probe without marking the
		// merge cancelled.
		AtomicBoolean stopped = new AtomicBoolean(false);
		// Decoding stops as soon as the format is known.
		try {
			PcmDecoder.decode(context, first, stopped, null, new PcmDecoder.PcmSink() {
				@Override
				public void onFormat(int sampleRate, int channels) {
					format[0] = sampleRate;
					format[1] = channels;
					stopped.set(true);
				}

				@Override
				public void onPcm(byte[] pcm, int offset, int length) {
				}
			});
		} catch (IOException e) {
			// An exception after the format was captured is ignored, since the probe only needs
			// the format.
			if (format[0] <= 0) {
				throw e;
			}
		}
		// Cancellation is checked only after the probe, and a non-positive rate or channel count
		// fails first.
		if (format[0] <= 0 || format[1] <= 0) {
			throw new IOException("无法读取音频参数");
		} else if (cancelled.get()) {
			throw new IOException("已取消");
		}
		return format;
	}

	// Returned on success with the number of inputs merged and the output sample rate and channel
	// count.
	public static final class Result {
		public final int mergedCount;
		public final int sampleRate;
		public final int channels;

		public Result(int count, int rate, int channels) {
			this.mergedCount = count;
			this.sampleRate = rate;
			this.channels = channels;
		}
	}
}
