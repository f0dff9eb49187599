/*
 * Plays one audio track by turning its source into interleaved float PCM and writing it into a
 * shared RingBuffer from a dedicated thread. prepare() copies or downloads the source into a cache
 * file, then either loads a WAV's whole data chunk into memory or sets up MediaExtractor and
 * MediaCodec for other formats. start() spawns the thread that runs loopWav or loopMediaCodec;
 * both convert 16-bit samples to floats in inBuf and hand them to processAndWrite, which routes
 * them through SoundTouch only when tempo, pitch or sample rate differ from the mix format,
 * duplicates mono to stereo, and blocks until the ring accepts them. Seeks, pause requests and
 * loop ranges arrive from other threads through volatile fields: doSeek bumps streamGeneration and
 * raises needFlush so in-flight output is dropped and the loop restarts at the new position.
 * prepare must run before start, and setMixFormat before prepare, because the SoundTouch rate is
 * fixed each time the instance is rebuilt.
 */
package com.lz.ymh.music.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.lz.ymh.music.plugin.SoundTouchWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 单音轨播放器。
 *
 * - WAV：整个 data 块读入内存，按块处理写入 RingBuffer
 * - AAC/MP3 等：MediaExtractor+MediaCodec 解码
 *
 * 需要 tempo/pitch 或重采样时经过 SoundTouch，否则直接复制 PCM。
 */
public class TrackPlayer {

    private static final String TAG = "NativeAudio";
    /**
     * Sizes inBuf as channels * MAX_CHUNK floats; the WAV loop reads twice this many frames' worth
     * of bytes per pass, which halves to exactly one inBuf of samples (stereo: 8192 bytes → 4096
     * samples).
     */
    private static final int MAX_CHUNK = 2048; // 每轮处理帧数上限 (interleaved samples / channels)

    /**
     * prepare moves IDLE to PREPARING then READY or ERROR; start moves READY or STOPPED to
     * PLAYING; stop and a finished loop move to STOPPED.
     */
    public enum State { IDLE, PREPARING, READY, PLAYING, PAUSED, STOPPED, ERROR }

    /**
     * Used in the cache file name, the thread name and every log prefix.
     */
    final int trackIndex;
    private final String url;
    /**
     * Initial pitch shift; the constructor also seeds currentSemitone with it.
     */
    private final int semitone;
    private final File cacheDir;

    /**
     * The playback loops and processAndWrite re-read this on every pass, so any value other than
     * PLAYING makes them exit.
     */
    volatile State state = State.IDLE;
     /**
      * Kept in [0, 1] by setVolume and package-visible so code outside this class can read it.
      */
     volatile double volume = 1.0;
    /**
     * Any distance from 1.0 above 1e-6 makes needsSoundTouch true.
     */
    private volatile double currentTempo = 1.0;
    /**
     * Whole-track loop, used only when no region loop is set.
     */
    private volatile boolean loop = false;

    // 源音频参数
    int sampleRate = 44100;
    /**
     * Defaults until prepare overwrites them from the WAV header or the MediaFormat.
     */
    int channels = 2;

    /** WAV 路径的 PCM 数据 (整个 data 块) */
    private byte[] rawPcmBytes;

    // 发声端格式
    int mixSampleRate = 44100;
    /**
     * Output format; a different rate triggers SoundTouch resampling, and a mono source with
     * mixChannels 2 is duplicated to stereo.
     */
    int mixChannels = 2;

    /**
     * Derived from WAV data size or KEY_DURATION; stays 0 when the format gives no duration.
     */
    private long durationUs = 0;

    /** 共享 RingBuffer */
    RingBuffer ringBuf;
    private AudioClock clock;

    /**
     * A new thread is made for every start; stop joins and clears it.
     */
    private Thread playbackThread;
     /**
      * Checked before each loop pass and each ring write; set by requestDecoderPause.
      */
     volatile boolean paused = false;
    /**
     * -1 means no seek since the last stop; the codec loop uses max(0, lastSeekMs) as its starting
     * source time.
     */
    private long lastSeekMs = -1;
    /** Runs once on the playback thread before the decode loop starts. */
    private volatile Runnable onAudioStarted;
    /** Set by seek; the playback loop resets its decode position on its next pass. */
    private volatile boolean needFlush = false;
    /**
     * Null while bypassed; processAndWrite reads it once into a local so a rebuild during a call
     * does not switch instances mid-chunk.
     */
    private SoundTouchWrapper soundTouch;

    // Decoder path
    private MediaExtractor extractor;
    private MediaCodec decoder;
    /**
     * True once an end-of-stream buffer has been queued to the decoder, which stops further input
     * feeding.
     */
    private volatile boolean eos = false;
    /**
     * Interleaved 16-bit samples to drop after a codec seek; copied into the loop's startSkip when
     * it handles needFlush.
     */
    volatile int skipShorts = 0;

    // WAV path
    private boolean isWav = false;
    /**
     * Byte offset into rawPcmBytes; doSeek keeps it on whole frames, and it may run past the array
     * when a region end lies beyond the data.
     */
    private long wavBytePos = 0;

    /**
     * inBuf holds converted source samples for one processAndWrite call; outBuf's 16384 floats
     * hold SoundTouch output and upmixed stereo.
     */
    private float[] inBuf;
    private float[] outBuf;
    private File cacheFile;

    // 状态
    private String errorMsg;

    /**
     * Only creates the native_audio subfolder under cacheDir; nothing is fetched until prepare.
     */
    public TrackPlayer(int trackIndex, String url, int semitone, File cacheDir) {
        this.trackIndex = trackIndex;
        this.url = url;
        this.semitone = semitone;
        this.currentSemitone = semitone;
        this.cacheDir = new File(cacheDir, "native_audio");
        this.cacheDir.mkdirs();
        }

    // ─── 准备 (下载) ─────────────────────────────────────────

    public long getDurationMs() { return durationUs / 1000; }

    /**
     * Clamps to [0, 1]: 1.5 becomes 1, -0.2 becomes 0.
     */
    public void setVolume(double v) {
        this.volume = Math.max(0, Math.min(1, v));
    }

    /**
     * Only updates an existing SoundTouch; if playback is currently bypassed, a new tempo takes
     * effect at the next rebuildSoundTouch (seek, loop wrap or prepare).
     */
    public void setTempo(double tempo) {
        this.currentTempo = tempo;
        SoundTouchWrapper st = soundTouch;
        if (st != null) st.setTempo((float) tempo);
    }

    /** Encoder-delay/priming frames to drop at source media time 0 for AAC-like formats. */
    private volatile int initialTrimFrames = 0;

    /**
     * Negative values become 0; prepare reads encoder-delay only while this is still 0, so call it
     * before prepare to override that value.
     */
    public void setInitialTrimFrames(int trimFrames) {
        this.initialTrimFrames = Math.max(0, trimFrames);
    }

    /**
     * Fetches the source into the cache, then prepares the WAV or codec path; any exception leaves
     * state ERROR, stores the message and returns false.
     */
    public boolean prepare() {
        try {
            state = State.PREPARING;
            // The same url always maps to the same cache file because the name uses its String
            // hash, e.g. track 2 of "…/a.m4a" becomes "track_2_<hex>.m4a".
            String urlHash = Integer.toHexString(url.hashCode());
            // The extension is everything after the last dot of the url's last path segment, query
            // and fragment left out; with no dot there it falls back to ".bin".
            String path = url.replaceFirst("[?#].*", "");
            int dotIdx = path.lastIndexOf('.');
            String ext = dotIdx > path.lastIndexOf('/') ? path.substring(dotIdx) : ".bin";
            cacheFile = new File(cacheDir, "track_" + trackIndex + "_" + urlHash + ext);
            // vocal_ tracks always re-download (no caching)
            boolean forceDownload = url.contains("vocal_");
            // Re-fetch when the cached file is missing, empty or forced.
            if (!cacheFile.exists() || cacheFile.length() == 0 || forceDownload) {
                // Local path → copy directly instead of HTTP
                if (url.startsWith("/")) {
                    File src = new File(url);
                    java.io.FileInputStream fin = new java.io.FileInputStream(src);
                    FileOutputStream fout = new FileOutputStream(cacheFile);
                    byte[] buf = new byte[65536];
                    int len;
                    while ((len = fin.read(buf)) != -1) fout.write(buf, 0, len);
                    fin.close(); fout.close();
                } else {
                    download(url, cacheFile);
                }
            }

            // WAV is chosen from the cache file's extension alone.
            if (cacheFile.getName().endsWith(".wav")) {
                return prepareWav();
            }

            // MediaExtractor for AAC/MP3
            extractor = new MediaExtractor();
            extractor.setDataSource(cacheFile.getAbsolutePath());
            int track = -1;
            MediaFormat fmt = null;
            // Selects the first track whose MIME type starts with "audio/".
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) { track = i; fmt = f; break; }
            }
            extractor.selectTrack(track);

            String mime = fmt.getString(MediaFormat.KEY_MIME);
            // Missing rate or channel keys fall back to 44100 Hz and 2 channels.
            sampleRate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            channels = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            durationUs = fmt.containsKey(MediaFormat.KEY_DURATION) ? fmt.getLong(MediaFormat.KEY_DURATION) : 0;
            // encoder-delay is read only when no trim was set explicitly, and any error reading it
            // is ignored.
            if (initialTrimFrames <= 0) {
                try {
                    if (fmt.containsKey("encoder-delay")) {
                        initialTrimFrames = Math.max(0, fmt.getInteger("encoder-delay"));
                    }
                } catch (Exception ignored) {}
            }
            Log.d(TAG, String.format("[%d] %s %dHz %dch dur=%dms ext=%s",
                    trackIndex, mime, sampleRate, channels, durationUs / 1000, cacheFile.getName().substring(cacheFile.getName().lastIndexOf('.'))));
            if (initialTrimFrames > 0) {
                Log.i(TAG, "[" + trackIndex + "] AAC priming trim=" + initialTrimFrames + " frames");
            }

            // SoundTouch 仅在 tempo/pitch/resample 需要时创建；普通 1.0x/0st 路径不建 DSP
            rebuildSoundTouch("prepare-codec");

            // Decoder
            decoder = MediaCodec.createDecoderByType(mime);
            // Configured with no surface so output arrives in byte buffers; starting here lets the
            // loop dequeue at once.
            decoder.configure(fmt, null, null, 0);
            decoder.start();

            // processShortRange converts in chunks of inBuf.length, so this also caps each
            // processAndWrite call.
            inBuf = new float[channels * MAX_CHUNK];
            outBuf = new float[16384];

            state = State.READY;
            Log.d(TAG, String.format("[%d] prepare ok", trackIndex));
            return true;

        } catch (Exception e) {
            Log.e(TAG, String.format("[%d] prepare fail: %s", trackIndex, e.getMessage()), e);
            errorMsg = e.getMessage();
            state = State.ERROR;
            return false;
        }
    }

    // ─── WAV 准备 ───────────────────────────────────────────

    private boolean prepareWav() throws Exception {
        // Makes start, stop, doSeek and loop use the in-memory WAV path instead of the codec.
        isWav = true;

        int dataBytes;
        try (java.io.DataInputStream fis = new java.io.DataInputStream(
                new java.io.BufferedInputStream(new java.io.FileInputStream(cacheFile)))) {
            // Walks the chunks after the 12-byte RIFF header: "fmt " gives channels at body offset 2,
            // rate at 4 and bits per sample at 14, other chunks are skipped with their pad byte, and
            // the walk stops at the "data" chunk's size. Only 16-bit little-endian samples are read.
            byte[] header = new byte[8];
            fis.readFully(new byte[12]);
            long dataStart = 12;
            int bits = 16;
            while (true) {
                fis.readFully(header);
                ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(header, 0, 4, java.nio.charset.StandardCharsets.US_ASCII);
                dataStart += 8;
                if (id.equals("data")) { dataBytes = bb.getInt(4); break; }
                byte[] body = new byte[bb.getInt(4) + (bb.getInt(4) & 1)];
                fis.readFully(body);
                dataStart += body.length;
                if (id.equals("fmt ")) {
                    ByteBuffer fmt = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    channels = fmt.getShort(2);
                    sampleRate = fmt.getInt(4);
                    bits = fmt.getShort(14);
                }
            }
            if (bits != 16) throw new java.io.IOException("WAV must be 16-bit, not " + bits + "-bit");

            long available = cacheFile.length() - dataStart;
            // A non-positive or oversized data size falls back to the bytes actually on disk, e.g. a
            // 1,000,044-byte file with a 44-byte header that claims 0 gives 1,000,000.
            if (dataBytes <= 0 || dataBytes > available) {
                // 损坏或不完整的 WAV —— 全部读完
                dataBytes = (int) Math.max(0, Math.min(available, Integer.MAX_VALUE));
            }

            rawPcmBytes = new byte[dataBytes];
            fis.readFully(rawPcmBytes);
        }

        // Bytes divided by bytes per second: 1,764,000 bytes at 44100 Hz stereo 16-bit (176,400
        // B/s) gives 10,000,000 µs.
        durationUs = (long) dataBytes * 1_000_000L / (sampleRate * channels * 2L);

        rebuildSoundTouch("prepare-wav");

        outBuf = new float[16384];
        inBuf = new float[channels * MAX_CHUNK];

        state = State.READY;
        return true;
    }

    // ─── 启动播放 ───────────────────────────────────────────

    public void start() { start(null); }

    /**
     * 启动播放线程；Runnable 在播放线程进入 PCM 循环前回调一次。
     */
    public void start(Runnable onReady) {
        // Ignores start while already playing, and from any state other than READY or STOPPED.
        if (state == State.PLAYING) return;
        if (state != State.READY && state != State.STOPPED) return;
        // Stored so the new thread runs it once before entering its PCM loop.
        this.onAudioStarted = onReady;
        paused = false;
        state = State.PLAYING;
        playbackThread = new Thread(this::loop, "TrackPlayer-" + trackIndex);
        playbackThread.start();
    }

    /**
     * Setting STOPPED first makes the loops exit, interrupt wakes their sleeps, and the join waits
     * up to one second before the rewind below.
     */
    public void stop() {
        state = State.STOPPED;
        if (playbackThread != null) {
            playbackThread.interrupt();
            try { playbackThread.join(1000); } catch (Exception ignored) {}
            playbackThread = null;
        }
        if (decoder != null) {
            try { decoder.flush(); } catch (Exception ignored) {}
        }
        if (extractor != null) {
            try { extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC); } catch (Exception ignored) {}
        }
        // Together with lastSeekMs = -1 below, this makes the next start begin at source time 0.
        if (isWav) wavBytePos = 0;
        if (ringBuf != null) ringBuf.reset();
        lastSeekMs = -1;
        skipShorts = 0;
    }

    public void destroy() {
        stop();
        closeSoundTouch();
        if (decoder != null) {
            try { decoder.stop(); decoder.release(); } catch (Exception ignored) {}
            decoder = null;
        }
        if (extractor != null) {
            try { extractor.release(); } catch (Exception ignored) {}
            extractor = null;
        }
    }

    public void seekTo(long ms) { doSeek(ms); }

    void forceSeekTo(long ms) { doSeek(ms); }

    /**
     * 等待解码线程停在暂停循环内且没有进行中的写入，最多等到 deadlineMs。
     * 返回 true 表示已停下或已不在播放。
     */
    boolean awaitDecoderPause(long deadlineMs) {
        // Polls every 1 ms; an interrupt restores the flag and returns false.
        while (state == State.PLAYING && !(inPauseLoop && !writeInFlight)
                && System.currentTimeMillis() < deadlineMs) {
            try { Thread.sleep(1); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return state != State.PLAYING || (inPauseLoop && !writeInFlight);
    }

    /**
     * Runs on the caller's thread: the generation bump makes any processAndWrite blocked on a full
     * ring drop its data, and needFlush makes the loop reset on its next pass.
     */
    private void doSeek(long ms) {
        Log.i(TAG, "[" + trackIndex + "] seekTo ms=" + ms);
        streamGeneration++;
        lastSeekMs = ms;
        eos = false;
        needFlush = true;
        if (isWav) {
            skipShorts = 0;
            // Milliseconds to bytes, then rounded down to a whole frame; 1500 ms at 44100 Hz
            // stereo gives 264,600 bytes.
            long byteOff = (long) sampleRate * ms * channels * 2L / 1000;
            byteOff -= byteOff % (Math.max(1, channels) * 2L);
            long maxByte = rawPcmBytes.length;
            // With a region loop the clamp may go past the data, up to the region end, so the loop
            // pads silence there.
            if (hasRegionLoop()) {
                maxByte = Math.max(maxByte, sourceMsToByte(regionLoopEndMs));
            }
            wavBytePos = Math.max(0, Math.min(byteOff, maxByte));
        } else if (extractor != null) {
            // For the codec path the extractor is repositioned here and the loop later drops the
            // returned sample count.
            skipShorts = positionExtractor(ms);
        }
        // A fresh SoundTouch holds no samples from the old position and also reflects tempo or
        // pitch changes that need it created or dropped.
        rebuildSoundTouch("seek@" + ms);
        if (ringBuf != null) ringBuf.reset();
    }

    /**
     * Like setTempo, only reaches an existing SoundTouch; bypassed playback picks the new pitch up
     * at the next rebuild.
     */
    public void setPitchSemiTones(int semitones) {
        this.currentSemitone = semitones;
        SoundTouchWrapper st = soundTouch;
        if (st != null) st.setPitchSemiTones(semitones);
    }

    public int getCurrentSemitone() { return currentSemitone; }
    private volatile int currentSemitone;

    /**
     * SoundTouch is only needed for real time-stretch/pitch-shift or sample-rate
     * conversion. The common 1.0x / 0 semitone / same-rate path should be a
     * direct PCM copy.
     */
    private boolean needsSoundTouch() {
        // Example: tempo 1.0 and 0 semitones still need SoundTouch when a 48000 Hz source feeds a
        // 44100 Hz mix.
        return Math.abs(currentTempo - 1.0) > 1e-6
                || currentSemitone != 0
                || sampleRate != mixSampleRate;
    }

    /**
     * The field is cleared before the old instance is closed; close errors are ignored.
     */
    private void closeSoundTouch() {
        SoundTouchWrapper old = soundTouch;
        soundTouch = null;
        if (old != null) {
            try { old.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Always discards the current instance; when the library is unavailable or nothing needs
     * changing, samples pass through at the source rate.
     */
    private void rebuildSoundTouch(String reason) {
        closeSoundTouch();
        if (!SoundTouchWrapper.isAvailable() || !needsSoundTouch()) {
            Log.i(TAG, "[" + trackIndex + "] SoundTouch BYPASS reason=" + reason
                    + " tempo=" + currentTempo
                    + " pitch=" + currentSemitone
                    + " rate=" + sampleRate + "->" + mixSampleRate);
            return;
        }
        SoundTouchWrapper st = new SoundTouchWrapper(channels, sampleRate);
        st.setPitchSemiTones(currentSemitone);
        st.setTempo((float) currentTempo);
        if (sampleRate != mixSampleRate) {
            // Ratio of source to mix rate, e.g. 48000 / 44100 ≈ 1.088.
            st.setRate((float) sampleRate / mixSampleRate);
        }
        soundTouch = st;
        Log.i(TAG, "[" + trackIndex + "] SoundTouch NEW_EPOCH reason=" + reason
                + " tempo=" + currentTempo
                + " pitch=" + currentSemitone
                + " rate=" + sampleRate + "->" + mixSampleRate);
    }

    // ─── 解码 + 变速主循环 ──────────────────────────────────

    private void loop() {
        // Runs at audio priority so ring writes keep pace with playback.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {
            // The callback runs at most once per start and is cleared after it runs.
            if (onAudioStarted != null) {
                onAudioStarted.run();
                onAudioStarted = null;
            }
            if (isWav) {
                loopWav();
            } else {
                loopMediaCodec();
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%d] loop error: %s", trackIndex, e.getMessage()), e);
            errorMsg = e.getMessage();
            state = State.ERROR;
        }
        // A loop that ends normally leaves PLAYING and becomes STOPPED; ERROR and STOPPED are
        // kept.
        if (state == State.PLAYING) state = State.STOPPED;
    }

    private void loopWav() {
        // channels * 4096 bytes, i.e. channels * 2048 samples, which equals inBuf.length.
        int chunkBytes = channels * MAX_CHUNK * 2; // 每次最多读取的 PCM 字节数
        while (state == State.PLAYING) {
            // Sleeps in 10 ms steps while paused; inPauseLoop tells awaitDecoderPause the thread
            // is parked.
            while (paused && state == State.PLAYING) {
                inPauseLoop = true;
                try { Thread.sleep(10); } catch (InterruptedException ignored) {}
            }
            inPauseLoop = false;
            // doSeek already moved wavBytePos, so the flush here only clears the pending skip.
            if (needFlush) {
                needFlush = false;
                skipShorts = 0;
            }

            // Region bounds are recomputed each pass so setRegionLoop takes effect during
            // playback.
            boolean regionLoop = hasRegionLoop();
            long loopStartByte = regionLoop ? sourceMsToByte(regionLoopStartMs) : 0L;
            long loopEndByte = regionLoop ? sourceMsToByte(regionLoopEndMs) : (long) rawPcmBytes.length;

            // At or past the region end, jump to the region start and re-evaluate.
            if (regionLoop && wavBytePos >= loopEndByte) {
                wavBytePos = loopStartByte;
                Log.d(TAG, "[" + trackIndex + "] WAV REGION_LOOP_WRAP " +
                        regionLoopStartMs + ".." + regionLoopEndMs + "ms");
                continue;
            }

            if (wavBytePos >= rawPcmBytes.length) {
                // 区间终点超出源数据：补静音直到区间终点
                if (regionLoop && wavBytePos < loopEndByte) {
                    // Pads zeros up to the region end as if reading: 1000 bytes left gives 500
                    // zero samples and advances wavBytePos by 1000.
                    int samples = (int) Math.min(chunkBytes, loopEndByte - wavBytePos);
                    samples = Math.max(0, samples / 2);
                    java.util.Arrays.fill(inBuf, 0, samples, 0f);
                    wavBytePos += samples * 2L;
                    processAndWrite(samples);
                    continue;
                }
                // Without a region loop, the end of data either restarts at 0 or ends the thread.
                if (loop) {
                    wavBytePos = 0;
                    continue;
                } else break;
            }

            // Reading stops at the region end when that lies inside the data.
            int sourceEnd = regionLoop
                    ? (int) Math.min(rawPcmBytes.length, loopEndByte)
                    : rawPcmBytes.length;
            int bytesToRead = (int) Math.min(chunkBytes, sourceEnd - wavBytePos);
            if (bytesToRead <= 0) continue;
            int samples = bytesToRead / 2;

            for (int i = 0; i < samples; i++) {
                int idx = (int) wavBytePos + i * 2;
                // Low byte masked and high byte sign-extended by the shift form a signed 16-bit
                // sample; dividing by 32768 maps it to [-1, 1).
                short s = (short) ((rawPcmBytes[idx] & 0xff) | (rawPcmBytes[idx + 1] << 8));
                inBuf[i] = s / 32768f;
            }
            wavBytePos += bytesToRead;
            processAndWrite(samples);
        }
    }

    private void loopMediaCodec() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        eos = false;
        // handled tracks the source time in µs reached so far and starts at the last seek
        // position.
        long handled = Math.max(0, lastSeekMs) * 1000L;
        // With no seek since prepare or stop the extractor is at time 0, so the priming is dropped.
        int startSkip = lastSeekMs < 0 ? initialTrimFrames * channels : 0;
        // True when the EOS was queued at the region end, false when the file itself ran out.
        boolean reachedLogicalEos = false;

        long segmentStartUs = handled;

        while (state == State.PLAYING) {
            // 暂停等待
            while (paused && state == State.PLAYING) {
                inPauseLoop = true;
                try { Thread.sleep(10); } catch (InterruptedException ignored) {}
            }
            inPauseLoop = false;
            // seek 后：flush 解码器，从新位置重新开始，并跳过 skipShorts 个样本
            if (needFlush) {
                needFlush = false;
                eos = false;
                if (decoder != null) try { decoder.flush(); } catch (Exception ignored) {}
                startSkip = skipShorts;
                handled = Math.max(0, lastSeekMs) * 1000L;
                segmentStartUs = handled;
                reachedLogicalEos = false;
                if (startSkip > 0) {
                    Log.i(TAG, "[" + trackIndex + "] skip start shorts=" + startSkip);
                }
            }

            // 送入解码
            if (!eos) {
                int inIdx = decoder.dequeueInputBuffer(10_000);
                if (inIdx >= 0) {
                    ByteBuffer buf = decoder.getInputBuffer(inIdx);
                    long sampleUs = extractor.getSampleTime();
                    long regionEndUs = hasRegionLoop() ? regionLoopEndMs * 1000L : Long.MAX_VALUE;
                    // Once the next sample starts at or after the region end, an empty EOS buffer
                    // is queued instead; -1 (extractor past its end) is excluded.
                    if (hasRegionLoop() && sampleUs >= regionEndUs && sampleUs >= 0) {
                        decoder.queueInputBuffer(inIdx, 0, 0, regionEndUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        eos = true;
                        reachedLogicalEos = true;
                    } else {
                        int sz = extractor.readSampleData(buf, 0);
                        // A negative size means the file has no more samples.
                        if (sz < 0) {
                            decoder.queueInputBuffer(inIdx, 0, 0, Math.max(0, durationUs),
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            eos = true;
                            reachedLogicalEos = false;
                        } else {
                            decoder.queueInputBuffer(inIdx, 0, sz, sampleUs, 0);
                            extractor.advance();
                        }
                    }
                }
            }

            // 从解码器取一帧
            int outIdx = decoder.dequeueOutputBuffer(info, 10_000);
            // A format change takes the decoder's real rate and channel count (an HE-AAC stream may
            // differ from its container); other negative results are skipped and the loop retries.
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat out = decoder.getOutputFormat();
                int rate = out.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? out.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
                int ch = out.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? out.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channels;
                if (rate != sampleRate || ch != channels) {
                    sampleRate = rate;
                    channels = ch;
                    rebuildSoundTouch("format-change");
                }
            }
            if (outIdx >= 0) {
                // Interleaved 16-bit samples: info.size bytes divided by 2.
                int samples = info.size / 2;
                ByteBuffer bb = decoder.getOutputBuffer(outIdx);
                if (bb != null && info.size > 0) {
                    short[] pcm = new short[samples];
                    bb.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                    // Samples dropped from this buffer: with startSkip 3000 and a 2048-sample
                    // buffer, all 2048 go and 952 are dropped from the next one.
                    int decoderNoisePrefix = Math.min(samples, Math.max(0, startSkip));
                    if (startSkip > 0) {
                        startSkip -= decoderNoisePrefix;
                        if (startSkip <= 0) {
                            skipShorts = 0;
                            Log.i(TAG, "[" + trackIndex + "] skip DONE trim "
                                    + decoderNoisePrefix + " keep " + (samples - decoderNoisePrefix));
                            startSkip = 0;
                        }
                    }

                    int maxSamples = samples;
                    // Trims output past the region end: at 44100 Hz stereo with the end at 10,000
                    // ms and PTS 9,990,000 µs, 10,000 µs remain, so 441 frames (882 samples) are
                    // kept.
                    if (hasRegionLoop() && info.presentationTimeUs >= 0) {
                        long remainingUs = regionLoopEndMs * 1000L - info.presentationTimeUs;
                        long remainingFrames = Math.max(0,
                            Math.round(remainingUs * sampleRate / 1_000_000.0));
                        maxSamples = (int) Math.min(maxSamples,
                            Math.min(Integer.MAX_VALUE, remainingFrames * channels));
                    }
                    if (maxSamples > decoderNoisePrefix) {
                        processShortRange(pcm, decoderNoisePrefix, maxSamples - decoderNoisePrefix);
                    }

                    // handled advances to this buffer's PTS plus the length of what was kept,
                    // skipped prefix included.
                    long frameCount = channels > 0 ? Math.max(0, maxSamples) / channels : 0;
                    handled = Math.max(handled, info.presentationTimeUs
                            + frameCount * 1_000_000L / Math.max(1, sampleRate));
                }
                decoder.releaseOutputBuffer(outIdx, false);

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (hasRegionLoop()) {
                        // The file ended before the region end, so silence fills the gap from the
                        // furthest known source time to the region end.
                        if (!reachedLogicalEos) {
                            long actualEnd = Math.max(segmentStartUs, Math.max(durationUs, handled));
                            long regionEndUs = regionLoopEndMs * 1000L;
                            writeSourceSilence(Math.max(0, regionEndUs - actualEnd));
                        }
                        // Rewinds to the region start, with a fresh SoundTouch so no tail from the
                        // region end leaks into the restart.
                        if (decoder != null) try { decoder.flush(); } catch (Exception ignored) {}
                        startSkip = positionExtractor(regionLoopStartMs);
                        rebuildSoundTouch("region-loop@" + regionLoopStartMs);
                        skipShorts = 0;
                        eos = false;
                        reachedLogicalEos = false;
                        handled = regionLoopStartMs * 1000L;
                        segmentStartUs = handled;
                        Log.d(TAG, "[" + trackIndex + "] CODEC REGION_LOOP_WRAP " +
                                regionLoopStartMs + ".." + regionLoopEndMs + "ms");
                    } else if (loop) {
                        // Whole-track loop restarts at 0; positionExtractor adds the priming trim
                        // because it lands at time 0.
                        if (decoder != null) try { decoder.flush(); } catch (Exception ignored) {}
                        startSkip = positionExtractor(0);
                        rebuildSoundTouch("loop@0");
                        eos = false;
                        reachedLogicalEos = false;
                        handled = 0;
                        segmentStartUs = 0;
                    } else {
                        // Ends the thread; loop() then sets STOPPED.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative times count as 0; 1000 ms at 44100 Hz stereo gives 176,400 bytes, already on a
     * frame boundary.
     */
    private long sourceMsToByte(long ms) {
        int channelsSafe = Math.max(1, channels);
        long bytes = Math.max(0, ms) * sampleRate * channelsSafe * 2L / 1000L;
        return bytes - bytes % (channelsSafe * 2L);
    }


    /**
     * MediaExtractor 的 seekTo(SEEK_TO_PREVIOUS_SYNC) 落到关键帧，不一定精确命中请求位置。
     * 先向前退一段再 seek，直到落点 ≤ 目标；逐步退 3/6/9… 秒重试，最多约 60s。
     * 返回落点到目标之间需要丢弃的 shorts 数 (落点为 0 时再加上 priming)。
     */
    private int positionExtractor(long targetMs) {
        if (extractor == null) return 0;

        // Example: for target 30,000 ms it seeks to the sync point before 27,000 ms; a landing at
        // 26,500 ms leaves 3,500,000 µs, i.e. 308,700 shorts at 44100 Hz stereo.
        long backStepMs = 3000;
        long actualSeekUs = 0;
        while (true) {
            long earlierMs = Math.max(0, targetMs - backStepMs);
            long earlierUs = earlierMs * 1000L;
            try { extractor.seekTo(earlierUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC); }
            catch (Exception ignored) {}
            // getSampleTime returns -1 when the seek lands past the last sample.
            long actual = extractor.getSampleTime();
            if (actual <= targetMs * 1000L) {
                actualSeekUs = actual;
                break;
            }
            backStepMs += 3000;
            // After the back step reaches 60 s the last landing is used even if it is after the
            // target.
            if (backStepMs >= 60_000) {
                // 重试用尽，使用最后一次的落点
                actualSeekUs = actual;
                break;
            }
        }

        // A negative landing means the target is past the source, so nothing is skipped.
        if (actualSeekUs < 0) {
            Log.i(TAG, "[" + trackIndex + "] seek target beyond source: " + targetMs + "ms");
            return 0;
        }

        long needUs = targetMs * 1000L - actualSeekUs;
        // Priming is counted in frames and converted to interleaved samples, and applies only when
        // the landing is at time 0.
        long priming = actualSeekUs <= 0 ? (long) initialTrimFrames * channels : 0;
        // Whole frames are counted before the channels, so the skip never splits a frame.
        int skip = (int) Math.min(Integer.MAX_VALUE,
                Math.max(0, needUs) * sampleRate / 1_000_000L * channels + priming);
        Log.i(TAG, "[" + trackIndex + "] seek actual=" + (actualSeekUs / 1000)
                + "ms skipShorts=" + skip);
        return skip;
    }

    /** 把 pcm[pos, pos + count) 这段 shorts 分块转成 float，送入 SoundTouch + RingBuffer。 */
    private void processShortRange(short[] pcm, int pos, int count) {
        int end = pos + count;
        while (pos < end && state == State.PLAYING) {
            int n = Math.min(inBuf.length, end - pos);
            for (int i = 0; i < n; i++) {
                inBuf[i] = pcm[pos + i] / 32768f;
            }
            processAndWrite(n);
            pos += n;
        }
    }

    private void writeSourceSilence(long us) {
        // Example: 500,000 µs at 44100 Hz stereo gives 44,100 zero samples, written in inBuf-sized
        // chunks; it stops if the region loop is cleared.
        long sourceSamples = Math.max(0,
                Math.round(us * sampleRate * channels / 1_000_000.0));
        while (sourceSamples > 0 && state == State.PLAYING && hasRegionLoop()) {
            int samples = (int) Math.min(inBuf.length, sourceSamples);
            java.util.Arrays.fill(inBuf, 0, samples, 0f);
            processAndWrite(samples);
            sourceSamples -= samples;
        }
    }

    // ─── SoundTouch + Ring 写入 ─────────────────────────────

    private void processAndWrite(int sampleCount) {
        // The generation is captured before writeInFlight is raised and checked again after, so a
        // seek in between drops this chunk.
        long generation = streamGeneration;
        if (paused || state != State.PLAYING) return;
        writeInFlight = true;
        try {
            if (paused || generation != streamGeneration || state != State.PLAYING) {
                return;
            }
            float[] processed;
            int outCount;

            SoundTouchWrapper st = soundTouch;
            if (st != null) {
                outCount = st.process(inBuf, sampleCount, outBuf, outBuf.length);
                // SoundTouch may return nothing while it fills its internal buffer; then nothing
                // is written this call.
                if (outCount <= 0) return;
                processed = outBuf;
            } else {
                outCount = sampleCount;
                processed = inBuf;
            }

            // Mono upmix happens only when doubling fits in outBuf; otherwise the mono samples are
            // written as they are.
            if (channels == 1 && mixChannels == 2) {
                // 单声道→立体声: 升声道写入 outBuf
                int expandedCount = outCount * 2;
                if (expandedCount <= outBuf.length) {
                    // Walks backwards because writing i*2 and i*2+1 going forward would overwrite
                    // entries not yet read, e.g. i=0 writes index 1 before i=1 reads it.
                    if (processed == outBuf) {
                        // SoundTouch 直接输出到 outBuf, 反向 in-place 升声道
                        for (int i = outCount - 1; i >= 0; i--) {
                            float v = outBuf[i];
                            outBuf[i * 2] = v;
                            outBuf[i * 2 + 1] = v;
                        }
                    } else {
                        // SoundTouch bypass, processed = inBuf, 写到 outBuf
                        for (int i = 0; i < outCount; i++) {
                            float v = processed[i];
                            outBuf[i * 2] = v;
                            outBuf[i * 2 + 1] = v;
                        }
                    }
                    processed = outBuf;
                    outCount = expandedCount;
                }
            }

        if (ringBuf != null) {
            int written = 0;
                // Retries every 2 ms while the ring is full and gives up on the rest when paused,
                // stopped or after a seek changes the generation.
                while (written < outCount && state == State.PLAYING && !paused && generation == streamGeneration) {
                    int n = ringBuf.write(processed, written, outCount - written);
                    written += n;
                if (written < outCount && !paused && generation == streamGeneration) {
                    // An interrupt, e.g. from stop, restores the flag and abandons the chunk.
                    try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            }
        }
        } finally {
            // Cleared on every exit path so awaitDecoderPause can see the thread idle.
            writeInFlight = false;
        }
    }

    // ─── 下载 ───────────────────────────────────────────────

    private void download(String urlStr, File dst) throws Exception {
        // Streams the response body into dst in 64 KiB chunks with 15 s connect and 30 s read
        // timeouts; total only feeds the log line.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.connect();

        // A failed or cut-off transfer closes both streams and deletes dst, so a partial file is
        // never taken for a cached one.
        try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int len;
            int total = 0;
            while ((len = is.read(buf)) != -1) { fos.write(buf, 0, len); total += len; }
            Log.d(TAG, String.format("[%d] downloaded %d bytes → %s", trackIndex, total, dst.getName()));
        } catch (Exception e) {
            dst.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    /** 外部查询状态用 */
    public State getState() { return state; }
    /**
     * Message of the last exception caught by prepare or the playback loop.
     */
    public String getErrorMessage() { return errorMsg; }

    /**
     * -1 for both means no region loop.
     */
    private volatile long regionLoopStartMs = -1;
    private volatile long regionLoopEndMs = -1;
    public void setClock(AudioClock c) { this.clock = c; }
    public void setLoop(boolean l) { loop = l; }
    /**
     * A negative start or an end not after the start clears the region, e.g. (5000, 5000); both
     * loops read the new bounds on their next pass.
     */
    public void setRegionLoop(long startMs, long endMs) {
        if (startMs < 0 || endMs <= startMs) {
            regionLoopStartMs = -1;
            regionLoopEndMs = -1;
        } else {
            regionLoopStartMs = startMs;
            regionLoopEndMs = endMs;
        }
    }
    private boolean hasRegionLoop() { return regionLoopStartMs >= 0 && regionLoopEndMs > regionLoopStartMs; }
    /**
     * Takes effect at the next rebuildSoundTouch, so setting it before prepare gives the right
     * rate from the start.
     */
    public void setMixFormat(int sr, int ch) { mixSampleRate = sr; mixChannels = ch; }

    String getUrl() { return url; }
    File getCacheFile() { return cacheFile; }

    /** 非阻塞: 让解码线程停止向 ringBuf 写入并进入暂停循环。 */
    void requestDecoderPause() { paused = true; }
    /**
     * The paused loop notices on its next 10 ms check.
     */
    void resumeDecoder()       { paused = false; }

    /** 当前已 park 在 paused while-loop 内 */
    volatile boolean inPauseLoop = false;

    /** Bumped on seek; decoder output is discarded if this changed while waiting on ring buffer. */
    private volatile long streamGeneration = 0L;
    /** True while processAndWrite may touch SoundTouch/RingBuffer state. */
    private volatile boolean writeInFlight = false;

    volatile int consecutiveUnderruns = 0;

}
