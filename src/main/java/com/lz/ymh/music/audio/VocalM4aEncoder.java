/*
 * Converts a mono 16-bit PCM WAV file into an AAC-LC M4A using Android's MediaCodec and
 * MediaMuxer. readWavInfo first walks the RIFF chunks to find the format and the data range.
 * encode then skips to the data, feeds it to the encoder in chunks, and writes each encoded frame
 * to the muxer, which can only start once the encoder reports its output format. Any existing
 * target file is replaced, and the method throws if the output ends up empty.
 */
package com.lz.ymh.music.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class VocalM4aEncoder {
    private static final String AAC_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int AAC_BITRATE = 128_000;
    /**
     * Each dequeue waits at most 10 ms, so the single loop alternates between feeding input and
     * draining output without blocking on either side.
     */
    private static final long CODEC_TIMEOUT_US = 10_000L;

    private VocalM4aEncoder() {}

    public static final class Result {
        public final File file;
        public final int sampleRate;
        public final int channels;
        public final int bitrate;
        /**
         * Delay and padding are frame counts read from the encoder's output format keys, and are 0
         * when the codec does not report them.
         */
        public final int encoderDelayFrames;
        public final int encoderPaddingFrames;

        Result(File file, int sampleRate, int channels, int bitrate,
               int encoderDelayFrames, int encoderPaddingFrames) {
            this.file = file;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitrate = bitrate;
            this.encoderDelayFrames = encoderDelayFrames;
            this.encoderPaddingFrames = encoderPaddingFrames;
        }
    }

    public static Result encode(File wavFile, File m4aFile) throws Exception {
        WavInfo wav = readWavInfo(wavFile);
        // Only mono 16-bit input is accepted, and the byte arithmetic below relies on 2 bytes per
        // frame.
        if (wav.channels != 1 || wav.bitsPerSample != 16) {
            throw new IllegalArgumentException("Vocal WAV must be mono PCM16");
        }
        // The old file is deleted before any codec is created; if deletion fails, the method
        // aborts.
        if (m4aFile.exists() && !m4aFile.delete()) {
            throw new IllegalStateException("Cannot replace old M4A cache");
        }

        MediaFormat format = MediaFormat.createAudioFormat(
            AAC_MIME, wav.sampleRate, wav.channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BITRATE);
        // This cap matches the 32 KiB pcm scratch array used to fill input buffers.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32 * 1024);

        MediaCodec codec = MediaCodec.createEncoderByType(AAC_MIME);
        MediaMuxer muxer = null;
        FileInputStream input = null;
        byte[] pcm = new byte[32 * 1024];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        boolean muxerStarted = false;
        boolean inputDone = false;
        boolean outputDone = false;
        // remainingData counts the data-chunk bytes not yet queued; totalFrames counts the frames
        // queued so far and drives the timestamps.
        long remainingData = wav.dataLength;
        long totalFrames = 0;
        int encoderDelayFrames = 0;
        int encoderPaddingFrames = 0;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(m4aFile.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            input = new FileInputStream(wavFile);
            long skipped = 0;
            // skip may move fewer bytes than requested, so it is looped; a non-positive return
            // means the data offset cannot be reached.
            while (skipped < wav.dataOffset) {
                long n = input.skip(wav.dataOffset - skipped);
                if (n <= 0) throw new IllegalStateException("Cannot seek to WAV data");
                skipped += n;
            }

            while (!outputDone) {
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        if (inputBuffer == null) {
                            throw new IllegalStateException("AAC input buffer unavailable");
                        }
                        inputBuffer.clear();
                        // The chunk size is the smallest of the input buffer space, the 32 KiB
                        // scratch array and the bytes left in the data chunk.
                        int toRead = (int) Math.min(
                            Math.min(inputBuffer.remaining(), pcm.length), remainingData);
                        // Rounded down to whole frames: with 2 bytes per frame, 32767 becomes
                        // 32766.
                        toRead -= toRead % (wav.channels * 2);
                        int read = -1;
                        if (toRead > 0) {
                            int off = 0;
                            // read can return fewer bytes than asked, so the loop keeps filling
                            // until toRead is reached or the file ends.
                            while (off < toRead) {
                                int n = input.read(pcm, off, toRead - off);
                                if (n < 0) break;
                                off += n;
                            }
                            // When no bytes are read (toRead was 0, or the file ended), read
                            // becomes -1, so the else branch sends end-of-stream.
                            read = off == 0 ? -1 : off;
                        }
                        if (read > 0) {
                            // Drops a trailing odd byte when the file ended mid-frame.
                            read -= read % (wav.channels * 2);
                            inputBuffer.put(pcm, 0, read);
                            // The presentation time in microseconds comes from frames already
                            // queued: 44100 frames at 44100 Hz gives 1,000,000 µs.
                            long pts = (totalFrames * 1_000_000L) / wav.sampleRate;
                            codec.queueInputBuffer(inputIndex, 0, read, pts, 0);
                            totalFrames += read / (wav.channels * 2L);
                            remainingData -= read;
                        } else {
                            long pts = (totalFrames * 1_000_000L) / wav.sampleRate;
                            // An empty buffer flagged end-of-stream tells the encoder that input
                            // is finished; inputDone stops further input dequeues while the output
                            // keeps draining.
                            codec.queueInputBuffer(inputIndex, 0, 0, pts,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }

                int outputIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                // The muxer needs its track added before start, and that track is built from the
                // encoder's output format, so start waits for this event.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) throw new IllegalStateException("AAC format changed twice");
                    MediaFormat outputFormat = codec.getOutputFormat();
                    encoderDelayFrames = getOptionalInt(outputFormat, "encoder-delay");
                    encoderPaddingFrames = getOptionalInt(outputFormat, "encoder-padding");
                    track = muxer.addTrack(outputFormat);
                    muxer.start();
                    muxerStarted = true;
                } else if (outputIndex >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(outputIndex);
                    if (output == null) {
                        throw new IllegalStateException("AAC output buffer unavailable");
                    }
                    // Codec-config buffers hold setup data that the muxer takes from the track
                    // format, so they are not written as samples.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size > 0) {
                        if (!muxerStarted) throw new IllegalStateException("AAC muxer not started");
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        muxer.writeSampleData(track, output, info);
                    }
                    // The loop ends only when an output buffer carries the end-of-stream flag
                    // passed back by the encoder.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            }
        } finally {
            // Each release step is wrapped separately so that one failure does not skip the rest;
            // muxer.stop runs only if start ran, and a failed stop deletes the unfinished file.
            if (input != null) {
                try { input.close(); } catch (Exception ignored) {}
            }
            try { codec.stop(); } catch (Exception ignored) {}
            try { codec.release(); } catch (Exception ignored) {}
            if (muxer != null) {
                if (muxerStarted) {
                    try { muxer.stop(); } catch (Exception e) { m4aFile.delete(); }
                }
                try { muxer.release(); } catch (Exception ignored) {}
            }
        }

        // This check runs after the muxer has been stopped and released, so the file length
        // reflects the finished container; a container that failed to finish is gone by now.
        if (!m4aFile.exists() || m4aFile.length() <= 0) {
            throw new IllegalStateException("AAC encoder produced an empty M4A");
        }
        return new Result(m4aFile, wav.sampleRate, wav.channels, AAC_BITRATE,
            encoderDelayFrames, encoderPaddingFrames);
    }

    private static int getOptionalInt(MediaFormat format, String key) {
        try {
            // A missing key, a negative value or a read failure all become 0.
            return format.containsKey(key) ? Math.max(0, format.getInteger(key)) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static final class WavInfo {
        int sampleRate;
        int channels;
        int bitsPerSample;
        long dataOffset;
        long dataLength;
    }

    private static WavInfo readWavInfo(File file) throws Exception {
        // At most the first 1 MiB is loaded, so the fmt and data chunk headers must start within
        // it.
        int headerSize = (int) Math.min(file.length(), 1024 * 1024);
        byte[] buf = new byte[headerSize];
        try (FileInputStream fin = new FileInputStream(file)) {
            int off = 0;
            while (off < buf.length) {
                int r = fin.read(buf, off, buf.length - off);
                if (r < 0) break;
                off += r;
            }
        }
        // The file must have at least 44 bytes and begin with the ASCII tag RIFF.
        if (buf.length < 44 || buf[0] != 'R' || buf[1] != 'I'
                || buf[2] != 'F' || buf[3] != 'F') {
            throw new IllegalArgumentException("Invalid WAV header");
        }
        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        WavInfo out = new WavInfo();
        // Chunks start at offset 12, after the RIFF id, the size and the form type; each chunk is
        // a 4-byte id, a 4-byte little-endian size and then its body.
        int pos = 12;
        while (pos + 8 <= buf.length) {
            String chunkId = new String(buf, pos, 4, StandardCharsets.US_ASCII);
            // Masking reads the size as an unsigned 32-bit value.
            long chunkSize = bb.getInt(pos + 4) & 0xffffffffL;
            int body = pos + 8;
            // fmt fields sit at body offsets 0 (format code), 2 (channels), 4 (sample rate) and 14
            // (bits per sample).
            if ("fmt ".equals(chunkId) && chunkSize >= 16 && body + 16 <= buf.length) {
                int audioFormat = bb.getShort(body) & 0xffff;
                if (audioFormat != 1) throw new IllegalArgumentException("WAV is not PCM");
                out.channels = bb.getShort(body + 2) & 0xffff;
                out.sampleRate = bb.getInt(body + 4);
                out.bitsPerSample = bb.getShort(body + 14) & 0xffff;
            } else if ("data".equals(chunkId)) {
                // The data offset is the start of the chunk body, and its length is clipped to the
                // bytes actually present; a declared 1,000,000 with only 500,000 after the offset
                // gives 500,000. The scan stops here.
                out.dataOffset = body;
                out.dataLength = Math.min(chunkSize, Math.max(0, file.length() - out.dataOffset));
                break;
            }
            // 奇数长度的块后面有一个填充字节
            long next = body + chunkSize + (chunkSize & 1L);
            // A next position beyond the int range ends the scan instead of overflowing the cast.
            if (next > Integer.MAX_VALUE) break;
            pos = (int) next;
        }
        // A missing fmt or data chunk leaves these fields at zero, which fails here.
        if (out.sampleRate <= 0 || out.channels <= 0 || out.dataLength <= 0) {
            throw new IllegalArgumentException("Incomplete WAV metadata");
        }
        return out;
    }
}
