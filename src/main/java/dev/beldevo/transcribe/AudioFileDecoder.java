/*
 * Decodes the first audio track of a Uri into mono 16kHz float blocks for a caller-supplied Sink.
 * decode drives the extractor and codec and hands each output buffer to Output. Output averages
 * the channels of each frame and pushes the result through Resampler, which filters and
 * interpolates. Resampler calls back into Output.emit, and emit fills a fixed block that is
 * flushed to the Sink when full and once more at the end. Output also owns the stop flag: after
 * the Sink refuses a block, no further samples are delivered.
 */
package dev.beldevo.transcribe;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Streams the first audio track of a file through {@link MediaExtractor} + {@link MediaCodec} and
 * forwards mono 16kHz float PCM to a Sink one 10s block at a time, so the whole recording never has
 * to sit in memory. Multi-channel input is averaged to mono; input above 16kHz is low-pass filtered
 * before the linear resample stage.
 */
final class AudioFileDecoder {
    private static final String TAG = "OfflineVoiceInput";
    static final int TARGET_RATE = 16000;
    /** Empty output polls tolerated after input end-of-stream before declaring the decoder stuck. */
    private static final int MAX_IDLE_POLLS = 300;
    /**
     * Each dequeue waits up to 10 ms, so after input end of stream, MAX_IDLE_POLLS covers roughly
     * 3 s of empty output polls.
     */
    private static final long TIMEOUT_US = 10_000;
    /** Block size for the Sink: 10s at 16kHz. Fixed regardless of input length. */
    private static final int BLOCK = TARGET_RATE * 10;

    /** Receives one block of mono 16kHz float PCM; returns false to stop decoding. */
    public interface Sink {
        boolean onSamples(float[] samples, int count);
    }

    /** Checked on each pass of the decode loop. */
    public interface Cancel {
        boolean isCancelled();
    }

    private final Context context;
    private final Uri uri;
    /**
     * Stays -1 until decode finds KEY_DURATION on the chosen track.
     */
    private long durationUs = -1;

    public AudioFileDecoder(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Decode the file until end of stream, cancellation or the sink refusing more data, emitting mono
     * 16kHz float blocks to {@code sink} as they're produced. Throws {@link IOException} with
     * {@code "no audio track"} when the file has no audio. Returns total 16kHz frames emitted.
     */
    public long decode(Sink sink, Cancel cancel) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(context, uri, null);
            // Picks the first track whose MIME starts with audio/, so any later audio tracks are
            // never decoded.
            MediaFormat fmt = null; int track = -1;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; fmt = f; break; }
            }
            if (fmt == null) throw new IOException("no audio track");
            ex.selectTrack(track);
            if (fmt.containsKey(MediaFormat.KEY_DURATION)) durationUs = fmt.getLong(MediaFormat.KEY_DURATION);

            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();

            // Output starts from the container format, and the decoder may replace it later
            // through INFO_OUTPUT_FORMAT_CHANGED.
            Output out = new Output(sink);
            out.setFormat(fmt);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inEos = false, outEos = false; int stallPolls = 0;
            while (!outEos) {
                if (cancel.isCancelled()) break;
                if (!inEos) {
                    int ii = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (ii >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(ii);
                        // A null input buffer is handled like running out of samples, so it ends
                        // the input side with an end-of-stream flag.
                        int n = buf == null ? -1 : ex.readSampleData(buf, 0);
                        // The end-of-stream marker goes in an empty input buffer, and inEos stops
                        // any further input from being queued.
                        if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true; }
                        else { codec.queueInputBuffer(ii, 0, n, ex.getSampleTime(), 0); ex.advance(); }
                    }
                }
                int oi = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    out.setFormat(codec.getOutputFormat());
                } else if (oi >= 0) {
                    boolean keepGoing = true;
                    ByteBuffer outBuf = codec.getOutputBuffer(oi);
                    if (outBuf != null && info.size > 0) {
                        ((Buffer) outBuf).position(info.offset); ((Buffer) outBuf).limit(info.offset + info.size);
                        // The little-endian order is set before Output views the bytes as shorts
                        // or floats.
                        keepGoing = out.write(outBuf.order(ByteOrder.LITTLE_ENDIAN));
                    }
                    // The buffer is returned to the codec before the possible break, so stopping
                    // early never holds a codec buffer.
                    codec.releaseOutputBuffer(oi, false);
                    if (!keepGoing) break;
                    // Only a real output buffer resets the stall count, so format changes and
                    // empty polls keep counting toward the limit.
                    stallPolls = 0;
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outEos = true;
                } else if (inEos && ++stallPolls > MAX_IDLE_POLLS) {
                    throw new IOException("Audio decoder stalled before end of stream");
                }
            }
            // A cancel or a refusing sink also reaches this line, so a partly filled last block is
            // still offered to the sink.
            out.flush();
            return out.produced;
        } finally {
            // stop may throw if the codec is in an error state, and that is ignored so release and
            // the extractor release still run.
            if (codec != null) { try { codec.stop(); } catch (RuntimeException e) { /* ignore */ } codec.release(); }
            ex.release();
        }
    }

    /**
     * Returns -1 when the track had no duration or decode has not run yet.
     */
    public long durationUs() { return durationUs; }

    /**
     * Streaming decoded-PCM→mono-16kHz-float conversion, emitting blocks straight to the Sink so no
     * whole-file float buffer exists. Channels are averaged into one before resampling.
     */
    public static final class Output {
        private final Sink sink;
        /**
         * The same array goes to the Sink on every flush and is then overwritten, so a sink that
         * keeps samples must copy them.
         */
        private final float[] block = new float[BLOCK];
        private int filled = 0;
        long produced = 0;
        private boolean stopped = false;

        int rate = TARGET_RATE;
        int channels = 1;
        private int encoding = AudioFormat.ENCODING_PCM_16BIT;
        private final Resampler rs = new Resampler();

        public Output(Sink sink) { this.sink = sink; }

        public void emit(float s) {
            if (!stopped) {
                block[filled++] = s; produced++;
                if (filled == block.length) flush();
            }
        }

        public void flush() {
            // A false return from the sink sets stopped for good, and emit then drops every later
            // sample.
            if (filled > 0 && !stopped) stopped = !sink.onSamples(block, filled);
            filled = 0;
        }

        public void setFormat(MediaFormat format) throws IOException {
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
            // Rejects sample rates outside 1 to 384000 Hz and channel counts outside 1 to 32
            // before any PCM is read.
            if (rate <= 0 || rate > 384_000 || channels <= 0 || channels > 32) {
                throw new IOException("Unsupported decoded audio format");
            }
            if (encoding != AudioFormat.ENCODING_PCM_FLOAT
                    && encoding != AudioFormat.ENCODING_PCM_8BIT
                    && encoding != AudioFormat.ENCODING_PCM_16BIT) {
                throw new IOException("Unsupported decoded PCM encoding");
            }
            // Reconfigures the resampler for each new format but keeps its filter history and
            // interpolation position.
            rs.setRates(rate, TARGET_RATE);
        }

        public boolean write(ByteBuffer buf) {
            if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                // Frames are whole groups of channel samples, so a trailing partial frame is
                // ignored; stereo 0.5 and -0.5 average to 0.
                FloatBuffer fb = buf.asFloatBuffer(); int frames = fb.remaining() / channels;
                for (int i = 0; i < frames && !stopped; i++) { float s = 0; for (int c = 0; c < channels; c++) s += fb.get(); rs.push(s / channels, this); }
            } else if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
                int frames = buf.remaining() / channels;
                // 8-bit PCM is unsigned: byte 0 maps to -1, 128 to 0 and 255 to about 0.992.
                for (int i = 0; i < frames && !stopped; i++) { float s = 0; for (int c = 0; c < channels; c++) s += ((buf.get() & 0xFF) - 128) / 128f; rs.push(s / channels, this); }
            } else {
                ShortBuffer sb = buf.asShortBuffer(); int frames = sb.remaining() / channels;
                // 16-bit samples divided by 32768 fall in [-1, 1): -32768 maps to -1.0.
                for (int i = 0; i < frames && !stopped; i++) { float s = 0; for (int c = 0; c < channels; c++) s += sb.get() / 32768f; rs.push(s / channels, this); }
            }
            return !stopped;
        }
    }

    public static final class Resampler {
        private final static int TAPS = 31;
        private float[] taps = null; private final float[] history = new float[TAPS]; private int pos = 0;
        private double step = 1, t = 0;
        private float prev = 0; private boolean havePrev = false;
        private Resampler() {}
        public void push(float x, Output out) {
            float y;
            // history is a ring buffer, and after the write, pos points at the oldest sample. The
            // first 30 outputs mix in the initial zeros.
            if (taps != null) { history[pos] = x; pos = (pos + 1) % TAPS; float c = 0f; for (int i = 0; i < TAPS; i++) c += taps[i] * history[(pos + i) % TAPS]; y = c; } else { y = x; }
            // The first sample only seeds prev, so output begins with the second input and
            // interpolates between neighbours.
            if (!havePrev) { prev = y; havePrev = true; return; }
            // t is the output position between prev and y. For 48000 to 16000, step is 3: a push
            // at t=0 emits once, and the next two pushes emit nothing, giving one output per three
            // inputs.
            while (t < 1.0) { out.emit((float) (prev + (y - prev) * t)); t += step; }
            t -= 1.0; prev = y;
        }
        public void setRates(int fromRate, final int tgt) {
            step = (double) fromRate / tgt;
            if (fromRate > tgt) {
                // Cutoff is 0.45 of the target rate, in cycles per input sample; for 48 kHz input,
                // fc is 0.15, which is 7.2 kHz, just under the 8 kHz Nyquist of the output.
                double fc = tgt * 0.45 / fromRate; taps = new float[TAPS]; double sum = 0; final int M = TAPS - 1;
                for (int n = 0; n <= M; n++) { double s = n - M / 2.0; double sinc = (s == 0) ? 2 * fc : Math.sin(2 * Math.PI * fc * s) / (Math.PI * s); double hamming = 0.54 - 0.46 * Math.cos(2 * Math.PI * n / M); sum += taps[n] = (float) (sinc * hamming); }
                // Dividing by the sum gives the filter unity gain at DC, so a constant input
                // passes unchanged.
                for (int n = 0; n <= M; n++) taps[n] = (float) (taps[n] / sum);
            } else { taps = null; }
        }
    }
}
