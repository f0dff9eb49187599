/*
 * Plays several decoded tracks as one mixed stream: each TrackPlayer fills its own RingBuffer, and
 * one urgent-priority mixer thread sums those buffers by volume, adds metronome or count-in
 * clicks, clamps to 16-bit and writes to a single streaming AudioTrack. The start paths pause the
 * sources, park the mixer, flush the AudioTrack, wait for seeks and watermarks and pre-fill the
 * output before calling play() and starting the AudioClock. Pause, seek and reset go back through
 * the same source barrier and mixer gate. While output runs, song position comes from AudioTrack
 * frames presented since an anchor head position; otherwise it comes from the clock. Output time
 * maps to source time by multiplying by tempo.
 */
package com.lz.ymh.music.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native 音频引擎（多轨混音 + 可变速）。
 *
 * 混音策略：
 * - 所有 TrackPlayer 解码到独立 RingBuffer
 * - 专用混音线程读取所有 RingBuffer，混音后写入单个 AudioTrack
 * - 时间轴推进以 AudioTrack 实际写入/播放的帧为准
 */
public class AudioEngine {
    private static final String TAG = "NativeAudio";

    /**
     * Public methods address players by list position through get(). The mixer works from its own
     * copy of this list, which it renews when trackVersion changes. The copy-on-write list lets
     * caller threads add or remove players while other threads iterate.
     */
    private final List<TrackPlayer> tracks = new CopyOnWriteArrayList<>();
    /**
     * Bumped after each change to the list that the mixer must pick up. The mixer compares it with
     * the version it last copied.
     */
    private volatile int trackVersion = 0;

    /**
     * Gives song time whenever outputClockRunning is false. It is handed to every player through
     * setClock, so players and engine share one timeline.
     */
    private final AudioClock clock = new AudioClock();

    /**
     * Runs the parallel prepare tasks from init and the count-in boundary watcher. destroy shuts
     * it down, and init creates a new pool when it finds it shut down.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Created lazily by setMicWebView or startRecording.
     */
    private MicrophoneRecorder micRecorder;

    // ===== 混音 AudioTrack =====
    private AudioTrack sharedAudioTrack;

    // ===== 混音器线程 =====
    private Thread mixerThread;
    /**
     * Cleared by stopMixer to end the mixer loop. It is also checked inside the write loop, so a
     * pending write is abandoned once this turns false.
     */
    private volatile boolean mixerRunning = false;
    /**
     * Monitor the parked mixer waits on. Play paths call notifyAll on it after clearing
     * mixerPaused.
     */
    private final Object mixerLock = new Object();
    /** 暂停混音线程的 AudioTrack 写入，避免与 seek/pause/重置交错 */
    private volatile boolean mixerPaused = false;
    /**
     * Set by the mixer thread just before it waits on mixerLock, and cleared after it wakes. A
     * caller that sets mixerPaused and then sees this true knows no AudioTrack.write is in
     * progress.
     */
    private volatile boolean mixerBlocked = false;
    /**
     * Counts fully written mix chunks. It restarts at zero when a new AudioTrack is built.
     */
    private volatile long mixerWriteCount = 0;
    /**
     * Frames written to the AudioTrack since the last accounting reset. It includes count-in
     * frames and the frames written while priming before play().
     */
    private volatile long sessionWrittenFrames = 0;
    /**
     * Number of count-in frames at the head of the current session. getMasterPositionNanos
     * subtracts it, so the count-in is not counted as song time.
     */
    private volatile long sessionSongFrameOffset = 0;
    /**
     * Guards the presentation and timestamp-validation fields below. getPresentedFramesSince,
     * resetPresentationAnchor and markOutputGateOpened all use it.
     */
    private final Object presentationClockLock = new Object();
    /**
     * Reused for every timestamp query in getPresentedFramesSince, so a position query allocates
     * nothing. It may only be filled while presentationClockLock is held.
     */
    private final android.media.AudioTimestamp reusablePresentationTimestamp = new android.media.AudioTimestamp();
    /**
     * Head position the monotonic presented-frame value belongs to. Long.MIN_VALUE means no anchor
     * has been seen since the last reset.
     */
    private long lastPresentationAnchor = Long.MIN_VALUE;
    /**
     * Largest presented-frame delta handed out for lastPresentationAnchor. Later queries for that
     * anchor do not return less.
     */
    private long lastPresentedDeltaFrames = 0;
    /**
     * Incremented by each accounting reset and shown in the reset and epoch log lines.
     */
    private volatile long outputSessionGeneration = 0;
    /**
     * System.nanoTime() when the output gate last opened. Zero means no gate has opened since the
     * last reset, and then hardware timestamps are ignored.
     */
    private volatile long sessionPlayStartedNanos = 0;
    /**
     * Time and frame of the last accepted hardware timestamp. Long.MIN_VALUE means the chain of
     * accepted timestamps is empty.
     */
    private long lastTimestampNanos = Long.MIN_VALUE;
    private long lastTimestampFrame = 0;
    /**
     * Number of accepted timestamps that followed an earlier accepted one. At least one is needed
     * before a timestamp can replace the head-position value.
     */
    private int timestampValidationSamples = 0;
    /**
     * AudioTrack underrun count captured at the session reset. getSessionUnderruns reports only
     * the underruns that came after it.
     */
    private volatile int sessionUnderrunBaseline = 0;

    /** 混音输出格式 */
    private static final int RING_BUFFER_MS = 1000;
    /**
     * Frames per mix chunk; the sample count is this times the channel count. For 44100 Hz stereo
     * that is 4096 samples, about 46 ms. Each track's ring holds RING_BUFFER_MS of samples.
     */
    private static final int MIX_CHUNK_FRAMES = 2048;
    /**
     * Audio that each playing track must have buffered before a start. For 44100 Hz stereo it is
     * 44100 samples.
     */
    private static final int START_WATERMARK_MS = 500;

    /**
     * The mix format set on every player and used for the AudioTrack, ring sizes and all frame
     * conversions. No code here changes these two values.
     */
    private int mixSampleRate = 44100;
    private int mixChannels = 2;
    /**
     * Song-timeline frame at which the next song block starts. The mixer advances it after each
     * chunk; play, pause and seek set it directly.
     */
    private volatile long mixerTimelineFrame = 0;
    /**
     * playbackHeadAnchor is the AudioTrack head position (32-bit unsigned) that corresponds to
     * song frame timelineFrameAnchor. Master position is timelineFrameAnchor plus the frames
     * presented since playbackHeadAnchor.
     */
    private volatile long playbackHeadAnchor = 0;
    private volatile long timelineFrameAnchor = 0;
    /**
     * When true, position is derived from AudioTrack presentation. When false, it comes from the
     * AudioClock. It stays false during a count-in until the song boundary is reached.
     */
    private volatile boolean outputClockRunning = false;
    /**
     * Playback speed factor, never below 0.01. It multiplies output milliseconds to get source
     * milliseconds.
     */
    private volatile double currentTempo = 1.0;
    /**
     * Loop bounds in output-timeline frames, end exclusive. A value of -1 means no loop;
     * hasRegionLoop also requires end to be after start.
     */
    private volatile long regionLoopStartFrame = -1;
    private volatile long regionLoopEndFrame = -1;
    /**
     * Number of loop wraps since the loop was last set or cleared. It only appears in logs.
     */
    private volatile long regionLoopWrapCount = 0;
    /**
     * Cached output latency in milliseconds; -1 means not yet measured. The mixer fills it once
     * per AudioTrack, and getMeasuredOutputLatencyMs fills it on demand.
     */
    private volatile int measuredOutputLatencyMs = -1;

    /**
     * State of a chunked raw vocal upload. It is kept across addTrackFromPcmChunk calls between
     * the first and the last chunk.
     */
    private File pendingVocalFile = null;
    private java.io.OutputStream pendingVocalStream = null;
    private int pendingVocalIdx = -1;

    /**
     * State of a chunked encoded vocal upload, including the decoder trim passed to the new player
     * when it is prepared.
     */
    private File pendingEncodedVocalFile = null;
    private java.io.OutputStream pendingEncodedVocalStream = null;
    private int pendingEncodedVocalIdx = -1;
    private int pendingEncodedTrimFrames = 0;

    /**
     * Used only to check whether Bluetooth A2DP is on for latency figures. It stays null until
     * setAudioManager is called.
     */
    private AudioManager audioManager;

    /**
     * Guards every metronome and count-in click field below. The mixer holds it while adding
     * clicks, and callers hold it while replacing the schedule.
     */
    private final Object metronomeLock = new Object();
    /**
     * Beat positions in output-timeline frames, sorted with no duplicates. metronomeNextIdx is the
     * first beat not yet passed.
     */
    private long[] metronomeBeatFrames;
    private int metronomeNextIdx = 0;
    /**
     * Click sound as signed 16-bit mono samples. It is needed both for metronome beats and for the
     * count-in.
     */
    private short[] clickSamples;
    private float metronomeVolume = 0f;
    /**
     * clickRemaining and clickPos track the click now sounding; one click sample is added per
     * frame until the click ends.
     */
    private int clickRemaining = 0;
    private int clickPos = 0;
    private short[] currentClickData = null;

    /**
     * When set, the next beat to sound is checked against firstBeatExpectedFrame and the result is
     * logged. It is re-armed whenever the beat index is rebuilt.
     */
    private boolean firstBeatAuditPending = false;
    private long firstBeatExpectedFrame = -1;
    private long metronomeCorrectionCount = 0;
    /**
     * Bumped by init, seekAll and resetForSession. A schedule stamped with an older value is
     * rejected when the next start validates it.
     */
    private volatile long timelineRevision = 0;
    /**
     * Timeline revision the current schedule was built for; -1 means no usable schedule.
     */
    private volatile long metronomeScheduleRevision = -1;

    /**
     * True while the mixer still owes count-in frames. The mixer clears it once
     * countInRenderedFrames reaches countInTotalFrames.
     */
    private volatile boolean countInActive = false;
    /**
     * True from a count-in start until the song clock is anchored. It makes seekAll and
     * resetForSession pause even though the output clock is not yet running.
     */
    private volatile boolean countInPlaybackPending = false;
    private volatile long countInTotalFrames = 0;
    /**
     * Count-in frames fully written to the AudioTrack. It is also the count-in position used to
     * place clicks.
     */
    private volatile long countInRenderedFrames = 0;
    private volatile long countInBeatFrames = 0;
    private volatile float countInVolume = 0.6f;
    private int countInClickPos = 0;
    private int countInClickRemaining = 0;
    /**
     * Bumped by every start, pause and stop. The count-in watcher exits once this no longer
     * matches the value it captured.
     */
    private volatile int countInGeneration = 0;

    private File cacheDir;

    /**
     * cacheDir holds the vocal files and the native_audio cache directory that cleanup and destroy
     * delete.
     */
    public AudioEngine(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Rebuilds the engine for a new set of sources. It stops the mixer and releases the
     * AudioTrack, clears the timeline, loop and metronome, destroys the old players and deletes
     * vocal files, then prepares the new players in parallel. semitones must have at least
     * urls.length entries. onReady runs on a pool thread after every prepare call has returned,
     * whether it succeeded or failed, and with no URLs it runs at once.
     */
    public void init(String[] urls, int[] semitones, Runnable onReady) {
        Log.i(TAG, "init: " + urls.length + " tracks, clear " + tracks.size() + " old tracks");

        stopMixer();
        clock.stop();
        clock.seekToNanos(0);
        outputClockRunning = false;
        countInPlaybackPending = false;
        regionLoopStartFrame = -1;
        regionLoopEndFrame = -1;
        regionLoopWrapCount = 0;
        mixerTimelineFrame = 0;
        timelineFrameAnchor = 0;
        // Invalidates any schedule stamped before this init, on top of the direct invalidation
        // below.
        timelineRevision++;
        synchronized (metronomeLock) { invalidateMetronomeScheduleLocked("engine-init"); }

        // The old players are destroyed only after the mixer thread has stopped, so none of them
        // is read while it is torn down.
        for (TrackPlayer t : tracks) t.destroy();
        tracks.clear();
        cleanupVocalFiles();

        // Makes a mixer started later copy the new list instead of a stale one.
        trackVersion++;
        if (executor.isShutdown()) { executor = Executors.newCachedThreadPool(); }

        for (int i = 0; i < urls.length; i++) {
            // The list position and the trackIndex given to the player are the same at this point.
            TrackPlayer player = new TrackPlayer(i, urls[i], semitones[i], cacheDir);
            player.setClock(clock);
            player.setMixFormat(mixSampleRate, mixChannels);
            tracks.add(player);
        }

        // One count per player. A prepare call that throws instead of returning would leave its
        // count unreleased, and onReady would never run.
        CountDownLatch latch = new CountDownLatch(urls.length);
        long startTime = System.currentTimeMillis();
        for (final TrackPlayer track : tracks) {
            executor.execute(() -> {
                long prepStart = System.currentTimeMillis();
                // prepare runs on a pool thread, so slow sources load at the same time.
                boolean ok = track.prepare();
                long prepElapsed = System.currentTimeMillis() - prepStart;
                Log.i(TAG, "init: track " + track.trackIndex + " prepared in " + prepElapsed
                    + "ms " + (ok ? "OK" : "FAIL"));
                latch.countDown();
            });
        }
        // 所有 track prepared 后回调
        executor.execute(() -> {
            // This waiting task takes one pool thread. The pool is a cached pool, so it cannot
            // starve the prepare tasks. An interrupt ends the wait early and onReady runs anyway.
            try { latch.await(); } catch (InterruptedException ignored) {}
            Log.i(TAG, "init: all tracks ready in " + (System.currentTimeMillis() - startTime) + "ms");
            if (onReady != null) onReady.run();
        });
    }

    // ===== 混音管道 =====

    private void ensureAudioTrack() {
        // Creates the shared AudioTrack only on first use; stopMixer releases it and clears the
        // field, so the next start builds a new one.
        if (sharedAudioTrack != null) return;
        int channelMask = mixChannels == 1
                ? AudioFormat.CHANNEL_OUT_MONO
                : AudioFormat.CHANNEL_OUT_STEREO;
        // 缓冲至少 240ms，且不小于系统最小缓冲。
        int maxBufferMs = 240;
        // With 44100 Hz stereo 16-bit this gives 42336. It is raised to the platform minimum buffer
        // size if that is larger.
        int bufferBytes = mixSampleRate * mixChannels * 2 * maxBufferMs / 1000;
        int minBufferBytes = AudioTrack.getMinBufferSize(mixSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        bufferBytes = Math.max(minBufferBytes, bufferBytes);

        AudioAttributes.Builder attrsBuilder = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        // Asks for the low-latency path both through the attributes flag and through the
        // performance mode below.
        attrsBuilder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);

        AudioTrack.Builder atBuilder = new AudioTrack.Builder()
                .setAudioAttributes(attrsBuilder.build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(mixSampleRate).setChannelMask(channelMask).build())
                .setBufferSizeInBytes(bufferBytes)
                .setTransferMode(AudioTrack.MODE_STREAM);
        atBuilder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
        sharedAudioTrack = atBuilder.build();
        // A new AudioTrack starts with new write counts, a new underrun baseline and an unmeasured
        // latency.
        mixerWriteCount = 0;
        resetOutputSessionAccounting("audio-track-created");
        measuredOutputLatencyMs = -1;
        Log.i(TAG, "Single AudioTrack created sr=" + mixSampleRate + " ch=" + mixChannels);
    }

    /**
     * Stops output completely. The flags are cleared first so the mixer loop and its write loop
     * exit. The interrupt wakes the thread from a wait or sleep, and join waits at most one
     * second. The AudioTrack is then stopped and released, so the next start goes through
     * startMixer and ensureAudioTrack again. Pause, flush and release exceptions are ignored.
     */
    private void stopMixer() {
        mixerRunning = false;
        outputClockRunning = false;
        mixerBlocked = false;
        Thread t = mixerThread;
        mixerThread = null;
        if (t != null) {
            t.interrupt();
            try { t.join(1000); } catch (InterruptedException ignored) {}
        }
        if (sharedAudioTrack != null) {
            try { sharedAudioTrack.stop(); sharedAudioTrack.release(); } catch (Exception ignored) {}
            sharedAudioTrack = null;
        }
    }

    /**
     * Gets the output ready for a new session. Decoders are paused first, then the mixer is
     * parked, and only then is the AudioTrack paused and flushed. Flushing while a write is in
     * progress would mix old and new session frames. Returns false if either barrier times out;
     * after a mixer timeout, mixerPaused stays true.
     */
    private boolean pauseAndFlushOutputForNewSession() {
        if (!pauseSourcesAndAwait(1500L, "new-session")) {
            Log.e(TAG, "SOURCE_PAUSE_BARRIER_TIMEOUT: refusing to start a mixed session");
            return false;
        }
        mixerPaused = true;
        long pauseDeadline = System.currentTimeMillis() + 1000L;
        // Waits up to one second for the mixer to reach its parked point. A mixer that is not
        // running counts as already parked.
        while (mixerRunning && !mixerBlocked && System.currentTimeMillis() < pauseDeadline) {
            try { Thread.sleep(1); } catch (InterruptedException ignored) { break; }
        }
        if (mixerRunning && !mixerBlocked) {
            Log.w(TAG, "OUTPUT_SESSION_GATE_TIMEOUT: refusing to flush during a mixer write");
            return false;
        }
        // Pause the AudioTrack before flushing so the new session starts from an empty queue.
        if (sharedAudioTrack != null) {
            try { sharedAudioTrack.pause(); } catch (Exception ignored) {}
            // The flush drops all queued frames, and the accounting reset sets
            // sessionWrittenFrames back to zero for the new session.
            flushOutputSession("new-session");
        } else {
            resetOutputSessionAccounting("new-session-no-track");
        }
        return true;
    }

    /**
     * Pause barrier for all decoders. Every player is asked to pause before any is awaited, so
     * they pause in parallel. All waits share one deadline, so the total wait is bounded by
     * timeoutMs rather than by timeoutMs per track. Every player is still checked after a failure
     * so each late one is logged. Returns true only if all paused, and true for an empty list.
     */
    private boolean pauseSourcesAndAwait(long timeoutMs, String reason) {
        for (TrackPlayer player : tracks) player.requestDecoderPause();
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean allPaused = true;
        for (TrackPlayer player : tracks) {
            boolean paused = player.awaitDecoderPause(deadline);
            allPaused &= paused;
            if (!paused) {
                Log.e(TAG, "SOURCE_PAUSE_BARRIER_TIMEOUT reason=" + reason
                    + " track=" + player.trackIndex + " state=" + player.state);
            }
        }
        if (allPaused) Log.i(TAG, "SOURCE_PAUSE_BARRIER_OK reason=" + reason + " tracks=" + tracks.size());
        return allPaused;
    }

    /**
     * Flushes before the reset, so the new counters start from an empty AudioTrack queue.
     */
    private void flushOutputSession(String reason) {
        if (sharedAudioTrack != null) {
            try { sharedAudioTrack.flush(); } catch (Exception ignored) {}
        }
        resetOutputSessionAccounting(reason);
    }

    /**
     * Starts a new output session: new generation, zero written frames and count-in offset, no
     * play time, and a fresh underrun baseline. All timestamp and monotonic state is cleared, so
     * nothing from the earlier session is used.
     */
    private void resetOutputSessionAccounting(String reason) {
        outputSessionGeneration++;
        sessionWrittenFrames = 0;
        sessionSongFrameOffset = 0;
        sessionPlayStartedNanos = 0;
        sessionUnderrunBaseline = sharedAudioTrack != null ? sharedAudioTrack.getUnderrunCount() : 0;
        synchronized (presentationClockLock) {
            lastPresentationAnchor = Long.MIN_VALUE;
            lastPresentedDeltaFrames = 0;
            lastTimestampNanos = Long.MIN_VALUE;
            lastTimestampFrame = 0;
            timestampValidationSamples = 0;
        }
        Log.i(TAG, "OUTPUT_SESSION_RESET reason=" + reason
            + " generation=" + outputSessionGeneration
            + " underruns=" + sessionUnderrunBaseline);
    }

    /**
     * 启动混音线程。
     * 从所有 TrackPlayer 的 RingBuffer 读取 PCM → 音量缩放 → 混合 → 写入单个 AudioTrack。
     */
    private void startMixer() {
        // Starts the mixer thread. Every player gets a new ring buffer, which throws away anything
        // already decoded. The thread starts parked with mixerPaused set, so nothing is written
        // until a play path clears it.
        ensureAudioTrack();
        int chunkSamples = mixChannels * MIX_CHUNK_FRAMES;
        // One second of interleaved samples per track, for example 88200 for 44100 Hz stereo.
        int ringCapacity = mixSampleRate * mixChannels * RING_BUFFER_MS / 1000;

        // 为每个 track 创建/重置 ring buffer
        for (TrackPlayer t : tracks) {
            t.ringBuf = new RingBuffer(ringCapacity);
            t.setMixFormat(mixSampleRate, mixChannels);
        }

        mixerRunning = true;
        mixerPaused = true;
        mixerBlocked = false;
        mixerThread = new Thread(() -> {
            // Audio priority lowers the chance of an underrun when the device is busy.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Buffers are allocated once per thread, so the mix loop does not allocate per chunk.
            float[] mixBuf = new float[chunkSamples];
            float[] tmpBuf = new float[chunkSamples];
            short[] outBuf = new short[chunkSamples];
            // The mixer reads this copy, not the shared list, and copies again only when
            // trackVersion changes.
            int cachedVersion = trackVersion;
            java.util.ArrayList<TrackPlayer> cachedTracks = new java.util.ArrayList<>(tracks);

            while (mixerRunning) {
                try {
                    // 暂停期间阻塞在锁上，seek/pause/reset 等待 mixerBlocked 后才操作 AudioTrack，避免与 write 并发。
                    if (mixerPaused) {
                        // Announces the parked state before taking the lock. Callers wait for this
                        // flag before they pause, flush or seek the AudioTrack.
                        mixerBlocked = true;
                        synchronized (mixerLock) {
                            while (mixerPaused && mixerRunning) {
                                try {
                                    mixerLock.wait();
                                } catch (InterruptedException e) {
                                    // An interrupt ends the wait. The mixerRunning check after it
                                    // decides between exiting and parking again.
                                    break;
                                }
                            }
                        }
                        mixerBlocked = false;
                        if (!mixerRunning) break;
                        // Tracks added or removed while parked are picked up before the next chunk
                        // is mixed.
                        if (trackVersion != cachedVersion) {
                            cachedTracks = new java.util.ArrayList<>(tracks);
                            cachedVersion = trackVersion;
                            Log.i(TAG, "Mixer track list refreshed after pause: " + cachedTracks.size() + " tracks");
                        }
                        continue;
                    }
                    if (trackVersion != cachedVersion) {
                        cachedTracks = new java.util.ArrayList<>(tracks);
                        cachedVersion = trackVersion;
                        Log.i(TAG, "Mixer track list refreshed: " + cachedTracks.size() + " tracks");
                    }

                    // 本块先渲染剩余的 count-in 帧，其余帧用于歌曲；歌曲部分要求所有 playing track 已有足够样本
                    // A local snapshot, so one chunk uses a single count-in decision even if
                    // another thread changes the field.
                    boolean countInActive = this.countInActive;
                    long remainingCountInFrames = countInActive
                            ? Math.max(0, countInTotalFrames - countInRenderedFrames)
                            : 0;
                    // Count-in frames fill the front of the chunk and song frames fill the rest.
                    // For example, with 500 count-in frames left and 2048 frames per chunk, the
                    // split is 500 and 1548, so the song starts exactly where the count-in ends.
                    int countInFrames = (int) Math.min(MIX_CHUNK_FRAMES, remainingCountInFrames);
                    int songFrames = MIX_CHUNK_FRAMES - countInFrames;
                    boolean countInBoundary = countInFrames > 0 && songFrames > 0;
                    int songSamples = songFrames * mixChannels;
                    if (countInBoundary) {
                        Log.i(TAG, "COUNT_IN_BOUNDARY_ATOMIC countFrames=" + countInFrames
                                + " songFrames=" + songFrames
                                + " songSamplesReady=" + areTracksReadyForSamples(cachedTracks, songSamples)
                                + " writtenFrames=" + sessionWrittenFrames
                                + " underruns=" + getSessionUnderruns());
                    }
                    // Every playing track must already hold the song samples for this chunk. A
                    // chunk that is all count-in needs no track data. If a track is short, the
                    // whole chunk is retried after a 1 ms sleep, so a partial chunk is never
                    // written.
                    boolean ready = songSamples <= 0 || areTracksReadyForSamples(cachedTracks, songSamples);

                    if (!ready) {
                        Thread.sleep(1);
                        continue;
                    }

                    // 混音：对每个 playing track 读取并按音量累加
                    Arrays.fill(mixBuf, 0f);
                    // Song samples go right after the count-in samples. The offset is the channel
                    // count times countInFrames.
                    int songOffset = mixChannels * countInFrames;
                    for (TrackPlayer t : cachedTracks) {
                        if (t.ringBuf == null || songSamples <= 0) continue;
                        // A track that has left PLAYING is still drained until its buffer is
                        // empty.
                        if (t.state != TrackPlayer.State.PLAYING && t.ringBuf.available() <= 0) continue;
                        // A short read leaves the rest of this track's share silent. Volume
                        // multiplies each sample before it is added.
                        int read = t.ringBuf.read(tmpBuf, 0, songSamples);
                        if (read > 0) {
                            t.consecutiveUnderruns = 0;
                            double vol = t.volume;
                            for (int j = 0; j < read; j++) {
                                mixBuf[songOffset + j] += (float)(tmpBuf[j] * vol);
                            }
                        }
                    }

                    if (countInFrames > 0) {
                        // Count-in clicks use the count-in's own frame count, not the song
                        // timeline.
                        mixCountInClick(mixBuf, 0, countInFrames, countInRenderedFrames);
                    }
                    // Metronome clicks and the timeline move forward on the mixer thread, chunk by
                    // chunk, for the song frames only. The returned frame is already wrapped into
                    // any region loop.
                    if (songFrames > 0) {
                        // 节拍器 + 时间轴推进在同一线程完成——没有 postDelayed，没有线程切换
                        mixerTimelineFrame = mixMetronomeAndAdvanceTimeline(mixBuf, countInFrames, songFrames, mixerTimelineFrame);
                    }

                    // float → short 写入
                    for (int j = 0; j < chunkSamples; j++) {
                        // Clamps to [-1, 1] before scaling, so a sum such as 0.8 + 0.8 = 1.6
                        // becomes 32767 instead of wrapping around.
                        float v = mixBuf[j];
                        if (v > 1f) v = 1f; else if (v < -1f) v = -1f;
                        outBuf[j] = (short)(v * 32767f);
                    }

                    // Blocking write loop. A zero return yields and tries again. A negative return
                    // throws, and the generic handler below logs it; the chunk is lost and no
                    // counter moves.
                    int offset = 0;
                    while (offset < chunkSamples && mixerRunning) {
                        int written = sharedAudioTrack.write(outBuf, offset, chunkSamples - offset);
                        if (written < 0) throw new IllegalStateException("AudioTrack.write failed: " + written);
                        if (written == 0) { Thread.yield(); continue; }
                        offset += written;
                    }
                    // Only when mixerRunning turned false mid-write does the loop stop short. The
                    // thread then exits without counting the partial chunk.
                    if (offset != chunkSamples) break;
                    // Counted only after the whole chunk is queued, so waitForOutputPrime and
                    // position math see complete chunks only.
                    sessionWrittenFrames += offset / mixChannels;
                    // Count-in progress also moves only after a full write. countInActive clears
                    // once the total is reached.
                    if (countInFrames > 0) {
                        countInRenderedFrames += countInFrames;
                        if (countInRenderedFrames >= countInTotalFrames) this.countInActive = false;
                    }
                    mixerWriteCount++;
                    // Latency is measured once per AudioTrack, after more than half a second of
                    // frames (22050 at 44100 Hz) has been written.
                    if (measuredOutputLatencyMs < 0 && sessionWrittenFrames > mixSampleRate / 2) {
                        measuredOutputLatencyMs = measureOutputLatencyNow();
                        if (measuredOutputLatencyMs > 0) {
                            Log.i(TAG, "Output latency measured: " + measuredOutputLatencyMs + "ms");
                        }
                    }

                } catch (InterruptedException e) { break; }
                catch (Exception e) { Log.e(TAG, "Mixer error: " + e.getMessage()); }
            }
        }, "AudioMixer");
        mixerThread.start();
    }

    /**
     * 开始播放：先暂停并 flush AudioTrack，等待各 track 完成 seek 并达到 watermark，
     * 然后唤醒混音线程预填输出缓冲，再 play 并开启时钟。
     */
    public boolean playAll() {
        // Plain start with no callback.
        return playAll(null);
    }

    /**
     * Synchronized start of all tracks from the clock's current position. Order: cancel any
     * count-in, prepare a new output session, resume or start decoders, wait for seeks, wait for
     * watermarks, unpark the mixer to pre-fill the AudioTrack, then play() and start the clock.
     * Returns false at the first failed step and leaves output paused. On success it runs
     * onMixerStart on the caller's thread while still holding the engine lock.
     */
    public synchronized boolean playAll(Runnable onMixerStart) {
        // Bumping the generation makes any earlier count-in watcher stop without anchoring the
        // clock.
        countInGeneration++;
        countInActive = false;
        countInPlaybackPending = false;
        countInTotalFrames = 0;
        countInRenderedFrames = 0;
        // The first start creates the mixer thread and the AudioTrack.
        if (!mixerRunning) startMixer();

        if (!pauseAndFlushOutputForNewSession()) {
            Log.e(TAG, "Synchronized start aborted: previous mixer write did not close");
            return false;
        }
        outputClockRunning = false;

        // Decoders were paused by the session barrier, so every one resumes. Only READY or STOPPED
        // players are started; one already PLAYING continues where it is.
        for (TrackPlayer t : tracks) {
            t.resumeDecoder();
            if (t.getState() == TrackPlayer.State.READY || t.getState() == TrackPlayer.State.STOPPED) {
                t.start(null);
            }
        }

        // 1. 等待所有 track 的 seek 完成
        if (!waitForSeeks(3000)) {
            // Starting before a decoder reaches its seek target would mix audio from its old
            // position.
            Log.e(TAG, "Synchronized start aborted: a decoder did not reach its seek target");
            return false;
        }

        // 2. 等待所有 track 达到 watermark
        if (!waitForWatermark(5000)) {
            // Each playing track must hold START_WATERMARK_MS of audio, so the first chunks do not
            // stall the mixer.
            Log.e(TAG, "Synchronized start aborted: not all active tracks reached watermark");
            return false;
        }

        // The clock holds the paused or seeked position. For example, 2.5 s at 44100 Hz gives
        // timeline frame 110250.
        long startNanos = clock.elapsedNanos();
        long timelineFrame = nanosToFrames(startNanos);
        mixerTimelineFrame = timelineFrame;
        timelineFrameAnchor = timelineFrame;
        // Rebuilds the beat index at the start frame, or drops the schedule if the timeline
        // changed after it was loaded.
        validateMetronomeScheduleForStart(timelineFrame, "output-gate");
        sessionSongFrameOffset = 0;
        // Priming is measured from this count, which is zero right after the flush.
        long playbackBaseFrames = sessionWrittenFrames;

        // 3. 唤醒混音线程，先填满硬件缓冲，再开启真正的时钟。
        mixerPaused = false;
        // The mixer now writes into the still-paused AudioTrack, filling its buffer before
        // playback starts.
        synchronized (mixerLock) { mixerLock.notifyAll(); }
        // If the mixer cannot queue enough frames in time, it is parked again before play(), so no
        // half-primed output is heard.
        if (!waitForOutputPrime(playbackBaseFrames, 1000L)) {
            mixerPaused = true; // revoke before play() if the mixer cannot fill the gate
            Log.e(TAG, "Synchronized start aborted: output did not reach start threshold");
            return false;
        }

        if (sharedAudioTrack != null) {
            try { sharedAudioTrack.play(); } catch (Exception ignored) {}
        }
        // The head position after play() becomes the point from which presented frames count as
        // song time.
        playbackHeadAnchor = getPlaybackHeadFrames();
        timelineFrameAnchor = nanosToFrames(startNanos);
        // Records the gate time for timestamp freshness and clears the presentation state for this
        // session.
        markOutputGateOpened(playbackHeadAnchor);
        clock.start(); // clock epoch is after play() is accepted, so queue priming is excluded.
        outputClockRunning = true;
        Log.i(TAG, "OUTPUT_GATE_OPEN timelineFrame=" + timelineFrameAnchor
                + " headFrame=" + playbackHeadAnchor
                + " tracks=" + tracks.size());
        // Runs only after the output clock is live.
        if (onMixerStart != null) onMixerStart.run();
        return true;
    }

    /**
     * Starts playback preceded by beatCount clicks rendered by the mixer in the same stream.
     * Non-positive beat values fall back to playAll, with onSongBoundary as its start callback.
     * Click PCM must already be set by setMetronome. The song clock is not started here: a pool
     * task anchors and starts it once all count-in frames have been presented, then runs
     * onSongBoundary on that pool thread.
     */
    public synchronized boolean playAllWithCountIn(double beatMs, int beatCount, float clickVolumePercent,
                                                    Runnable onCountInStart, Runnable onSongBoundary) {
        if (beatMs <= 0 || beatCount <= 0) return playAll(onSongBoundary);
        synchronized (metronomeLock) {
            if (clickSamples == null || clickSamples.length == 0) {
                Log.e(TAG, "Native count-in aborted: click PCM is not installed");
                return false;
            }
        }
        if (!mixerRunning) startMixer();
        // Captured for the boundary watcher. Any later start, pause or stop changes the field, and
        // the watcher then quits.
        int generation = ++countInGeneration;
        // Marks a count-in in progress, so seekAll and resetForSession pause even though the
        // output clock is still off.
        countInPlaybackPending = true;
        if (!pauseAndFlushOutputForNewSession()) {
            countInPlaybackPending = false;
            Log.e(TAG, "Count-in start aborted: previous mixer write did not close");
            return false;
        }
        outputClockRunning = false;

        for (TrackPlayer t : tracks) {
            t.resumeDecoder();
            if (t.getState() == TrackPlayer.State.READY || t.getState() == TrackPlayer.State.STOPPED) {
                t.start(null);
            }
        }
        if (!waitForSeeks(3000)) {
            countInPlaybackPending = false;
            Log.e(TAG, "Count-in start aborted: a decoder did not reach its seek target");
            return false;
        }
        if (!waitForWatermark(5000)) {
            countInPlaybackPending = false;
            Log.e(TAG, "Count-in start aborted: not all active tracks reached watermark");
            return false;
        }

        long startNanos = clock.elapsedNanos();
        long songStartFrame = nanosToFrames(startNanos);
        // Beat length in frames, at least 1 so very short beats cannot round to zero. For example,
        // 500 ms at 44100 Hz gives 22050, and four beats give 88200 count-in frames.
        long beatFrames = Math.max(1, Math.round(mixSampleRate * beatMs / 1000.0));
        long totalCountInFrames = Math.max(1, beatCount * beatFrames);

        mixerTimelineFrame = songStartFrame;
        timelineFrameAnchor = songStartFrame;
        validateMetronomeScheduleForStart(songStartFrame, "count-in-song-boundary");
        // Taken under metronomeLock because mixCountInClick reads these fields under it.
        // countInActive is set last, after the rest of the state is in place.
        synchronized (metronomeLock) {
            countInBeatFrames = beatFrames;
            countInTotalFrames = totalCountInFrames;
            countInRenderedFrames = 0;
            // Percent becomes a gain clamped to [0, 1]: 60 gives 0.6, and 150 gives 1.0.
            countInVolume = Math.max(0f, Math.min(1f, clickVolumePercent / 100f));
            countInClickPos = 0;
            countInClickRemaining = 0;
            countInActive = true;
        }
        // Count-in frames are written ahead of song frames and must not count as song time.
        sessionSongFrameOffset = totalCountInFrames;
        long playbackBaseFrames = sessionWrittenFrames;

        mixerPaused = false;
        synchronized (mixerLock) { mixerLock.notifyAll(); }
        if (!waitForOutputPrime(playbackBaseFrames, 1000L)) {
            mixerPaused = true;
            countInActive = false;
            countInPlaybackPending = false;
            Log.e(TAG, "Count-in start aborted: output did not reach start threshold");
            return false;
        }

        if (sharedAudioTrack != null) {
            try { sharedAudioTrack.play(); } catch (Exception ignored) {}
        }
        // The head at gate opening. Count-in presentation is measured from here.
        long headFrame = getPlaybackHeadFrames();
        markOutputGateOpened(headFrame);

        Log.i(TAG, "COUNT_IN_GATE_OPEN beatFrames=" + beatFrames + " beats=" + beatCount
                + " totalFrames=" + totalCountInFrames
                + " songFrame=" + songStartFrame
                + " headFrame=" + headFrame
                + " primedFrames=" + sessionWrittenFrames
                + " underruns=" + getSessionUnderruns());

        if (onCountInStart != null) onCountInStart.run();

        // 等到 count-in 帧全部播出后，把歌曲时钟锚定到歌曲起点
        executor.execute(() -> {
            // Polls every millisecond until its generation is replaced or the mixer stops.
            // advanceSongClock is false, so polling leaves the monotonic song-clock state alone.
            while (generation == countInGeneration && mixerRunning) {
                long presented = getPresentedFramesSince(headFrame, sessionWrittenFrames, false);
                if (presented >= totalCountInFrames) {
                    synchronized (AudioEngine.this) {
                        // Checked again under the engine lock, because a pause or a new start may
                        // have run between the poll and the lock.
                        if (generation != countInGeneration) return;
                        // The song begins where the count-in ends in head frames. For example,
                        // head 1000 plus 88200 count-in frames gives anchor 89200, masked to 32
                        // bits so it follows the head counter's wrap.
                        playbackHeadAnchor = (headFrame + totalCountInFrames) & 0xffffffffL;
                        timelineFrameAnchor = songStartFrame;
                        // The clock is set back to the song start captured before the count-in, so
                        // the count-in's duration is not added to song time.
                        clock.seekToNanos(startNanos);
                        clock.start();
                        outputClockRunning = true;
                        countInPlaybackPending = false;
                        // Starts monotonic presented-frame tracking from the new anchor instead of
                        // the count-in anchor.
                        resetPresentationAnchor(playbackHeadAnchor);
                    }
                    Log.i(TAG, "COUNT_IN_SONG_BOUNDARY frame=" + songStartFrame
                        + " renderedCountInFrames=" + presented
                        + " writtenFrames=" + sessionWrittenFrames
                        + " underruns=" + getSessionUnderruns());
                    // Runs outside the engine lock, on the pool thread.
                    if (onSongBoundary != null) onSongBoundary.run();
                    return;
                }
                try { Thread.sleep(1); } catch (InterruptedException e) { return; }
            }
        });
        return true;
    }

    /** 暂停：暂停混音与输出，并把各 track seek 到当前位置 */
    public synchronized void pauseAll() {
        // Pauses output and keeps the heard position. The song position is read before
        // outputClockRunning is cleared, because only while it is true does the read use
        // AudioTrack presentation. If the source barrier fails, output is paused but the flush and
        // re-seek are skipped. Otherwise the queued frames are dropped and every decoder is moved
        // back to the heard position.
        Log.i(TAG, "pauseAll t=" + System.currentTimeMillis() + " tracks=" + tracks.size());
        // Cancels any count-in and its pending boundary watcher.
        countInGeneration++;
        countInActive = false;
        countInPlaybackPending = false;
        boolean sourceClosed = pauseSourcesAndAwait(1500L, "pause-all");
        if (!sourceClosed) {
            Log.e(TAG, "pauseAll: source barrier timed out; output will pause but seek/reset is skipped");
        }
        mixerPaused = true;
        long waitStart = System.currentTimeMillis();
        // Waits up to one second for the mixer to park, so the AudioTrack pause below does not
        // overlap a write.
        while (!mixerBlocked && mixerRunning && System.currentTimeMillis() - waitStart < 1000) {
            try { Thread.sleep(1); } catch (InterruptedException ignored) {}
        }
        if (sharedAudioTrack != null) {
            try { sharedAudioTrack.pause(); } catch (Exception ignored) {}
        }
        long positionNanos = getMasterPositionNanos();
        outputClockRunning = false;
        // Freezes the clock at the presented position, which becomes the start point of the next
        // playAll.
        clock.pauseAtNanos(positionNanos);
        if (!sourceClosed) return;

        // Queued but unheard frames are thrown away. The decoders then re-decode from the heard
        // position.
        flushOutputSession("pause");
        long positionMs = positionNanos / 1_000_000L;
        // Output time times tempo. For example, 10000 ms at tempo 1.25 gives 12500 source ms.
        long sourcePositionMs = outputToSourceMs(positionMs);
        for (TrackPlayer t : tracks) {
            t.forceSeekTo(sourcePositionMs);
        }
        // The beat index and the mixer timeline are reset to the same point as the decoders.
        resetMetronomeIndex(positionMs);
        mixerTimelineFrame = nanosToFrames(positionNanos);
    }

    /** 停止：停混音线程，停止所有 track 并回到 0 */
    public synchronized void stopAll() {
        // Full stop: the mixer thread ends and the AudioTrack is released, so the next start
        // creates both again. Any count-in is cancelled and every player is stopped and sent back
        // to 0.
        Log.i(TAG, "stopAll tracks=" + tracks.size());
        countInGeneration++;
        countInActive = false;
        countInPlaybackPending = false;
        // 1. 停止时钟
        clock.stop();
        outputClockRunning = false;
        // 2. 停混音线程（而不仅仅是 mixerPaused=true）
        stopMixer();
        // 3. 停止每个 TrackPlayer
        for (TrackPlayer t : tracks) t.stop();
        // 4. 再 seek 回 0
        for (TrackPlayer t : tracks) {
            // Runs after every player has stopped.
            t.seekTo(0);
        }
    }

    /** seek 某个 track */
    public synchronized void seek(double sec, int trackIndex) {
        // Moves one track only; the clock and the other tracks are left alone. Seconds become
        // output ms and then source ms. For example, 3.2 s at tempo 0.8 gives 2560 source ms. An
        // out-of-range index does nothing.
        TrackPlayer t = get(trackIndex);
        if (t != null) {
            long outputMs = Math.max(0, Math.round(sec * 1000));
            long sourceMs = outputToSourceMs(outputMs);
            t.forceSeekTo(sourceMs);
        }
    }

    /** seek 所有 track（保持暂停状态） */
    public synchronized void seekAll(double sec) {
        // Moves every track, the clock and the timeline to one position and stays paused. The
        // position is rounded to whole nanoseconds and milliseconds, and negative values become 0.
        // If the source barrier times out, the method returns with the clock and tracks still at
        // their old position.
        long positionNanos = Math.max(0L, Math.round(sec * 1_000_000_000.0));
        long positionMs = Math.max(0L, Math.round(positionNanos / 1_000_000.0));
        long sourcePositionMs = outputToSourceMs(positionMs);
        // 播放中或 count-in 等待中先暂停
        if (outputClockRunning || countInPlaybackPending) pauseAll();
        // Marks the timeline as changed. A metronome schedule loaded before this seek is dropped
        // at the next start unless setMetronome runs again.
        timelineRevision++;
        Log.i(TAG, "seekAll exact outputNanos=" + positionNanos
                + " output=" + positionMs + "ms source=" + sourcePositionMs + "ms"
                + " tempo=" + currentTempo + " tracks=" + tracks.size());

        // Keeps the mixer from writing while decoders are re-sought and the queue is flushed.
        mixerPaused = true;
        if (!pauseSourcesAndAwait(1500L, "seek-all")) {
            Log.e(TAG, "seekAll aborted: source pause barrier did not close");
            return;
        }
        flushOutputSession("seek-all");
        for (TrackPlayer t : tracks) {
            t.forceSeekTo(sourcePositionMs);
        }
        // The clock, the mixer timeline and the timeline anchor are all set to the target. The
        // beat index then points at the first beat at or after it.
        clock.seekToNanos(positionNanos);
        mixerTimelineFrame = nanosToFrames(positionNanos);
        timelineFrameAnchor = mixerTimelineFrame;
        resetMetronomeIndexAtFrame(mixerTimelineFrame, "seek-exact-frame");
    }

    /**
     * Loops playback between two output-time points. An invalid range, including NaN, which fails
     * the comparison, clears the loop instead. For example, 10.0–12.5 s at 44100 Hz gives frames
     * 441000..551250. End is at least start + 1. The decoders get the same range converted to
     * source time.
     */
    public synchronized void setRegionLoop(double startSec, double endSec) {
        if (!(startSec >= 0 && endSec > startSec)) {
            clearRegionLoop();
            return;
        }
        regionLoopStartFrame = Math.max(0, Math.round(startSec * mixSampleRate));
        regionLoopEndFrame = Math.max(regionLoopStartFrame + 1,
                Math.round(endSec * mixSampleRate));
        regionLoopWrapCount = 0;
        applyRegionLoopToTracks();
        Log.i(TAG, "REGION_LOOP_SET outputFrames=" + regionLoopStartFrame
                + ".." + regionLoopEndFrame + " tempo=" + currentTempo);
    }

    /**
     * Removes the loop from the engine and every decoder.
     */
    public synchronized void clearRegionLoop() {
        regionLoopStartFrame = -1;
        regionLoopEndFrame = -1;
        regionLoopWrapCount = 0;
        for (TrackPlayer t : tracks) t.setRegionLoop(-1, -1);
        Log.i(TAG, "REGION_LOOP_CLEAR");
    }

    /** seek 后重置节拍器索引（二分查找当前拍位置） */
    private void resetMetronomeIndex(long timeMs) {
        // Milliseconds to frames; for example, 1500 ms at 44100 Hz is frame 66150.
        long targetFrame = Math.round((double) timeMs * mixSampleRate / 1000.0);
        resetMetronomeIndexAtFrame(targetFrame, "timeline-ms");
    }

    private void resetMetronomeIndexAtFrame(long targetFrame, String reason) {
        // Takes the metronome lock around the shared index rebuild.
        synchronized (metronomeLock) { resetMetronomeIndexAtFrameLocked(targetFrame, reason); }
    }

    /**
     * Cuts off any click now sounding and points the index at the first beat at or after
     * targetFrame. A beat exactly at the target therefore still sounds. The first-beat check is
     * re-armed for that beat. An empty or null schedule just resets the index and disarms the
     * check.
     */
    private void resetMetronomeIndexAtFrameLocked(long targetFrame, String reason) {
        currentClickData = null; clickPos = 0; clickRemaining = 0;
        if (metronomeBeatFrames == null || metronomeBeatFrames.length == 0) { metronomeNextIdx = 0; firstBeatAuditPending=false; firstBeatExpectedFrame=-1; return; }
        int lo = 0, hi = metronomeBeatFrames.length;
        // Lower-bound binary search; the unsigned shift avoids overflow in the midpoint.
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (metronomeBeatFrames[mid] < targetFrame) lo = mid + 1; else hi = mid; }
        metronomeNextIdx = lo;
        firstBeatAuditPending = metronomeNextIdx < metronomeBeatFrames.length;
        firstBeatExpectedFrame = firstBeatAuditPending ? metronomeBeatFrames[metronomeNextIdx] : -1;
        Log.i(TAG, "resetMetronomeIndex: nextIdx=" + metronomeNextIdx
            + " targetFrame=" + targetFrame + " reason=" + reason + " totalBeats=" + metronomeBeatFrames.length);
    }

    /**
     * 启动前校验节拍器 schedule：revision 与时间轴不一致时作废 schedule；
     * 否则在同一把锁内重建 index，起点之后的第一个完整拍才会发声。
     */
    private void validateMetronomeScheduleForStart(long targetFrame, String reason) {
        // A schedule whose revision differs is discarded entirely, so the metronome stays silent
        // until setMetronome installs a new one. An empty schedule carries revision -1, so it also
        // goes through this path.
        synchronized (metronomeLock) {
            if (metronomeScheduleRevision != timelineRevision) {
                Log.w(TAG, "METRONOME_SESSION_REJECT staleSchedule=" + metronomeScheduleRevision
                        + " timeline=" + timelineRevision + " reason=" + reason);
                invalidateMetronomeScheduleLocked("stale-" + reason);
                return;
            }
            resetMetronomeIndexAtFrameLocked(targetFrame, reason);
            // Used only to label the log line.
            boolean exactBeat = metronomeNextIdx < metronomeBeatFrames.length
                    && metronomeBeatFrames[metronomeNextIdx] == targetFrame;
            long nextFrame = metronomeNextIdx < metronomeBeatFrames.length
                ? metronomeBeatFrames[metronomeNextIdx] : -1L;
            Log.i(TAG, "METRONOME_SESSION_VALIDATED revision=" + timelineRevision
                    + " targetFrame=" + targetFrame
                    + " nextFrame=" + nextFrame
                    + " policy=" + (exactBeat ? "EXACT_BEAT" : "SKIP_PARTIAL_WAIT_NEXT"));
        }
    }

    /**
     * Leaves an empty array rather than null, so later length checks stay valid. Revision -1 marks
     * that there is no schedule.
     */
    private void invalidateMetronomeScheduleLocked(String reason) {
        metronomeBeatFrames = new long[0];
        metronomeNextIdx = 0;
        currentClickData = null;
        clickPos = 0;
        clickRemaining = 0;
        firstBeatAuditPending = false;
        firstBeatExpectedFrame = -1;
        metronomeScheduleRevision = -1;
        Log.i(TAG, "METRONOME_SESSION_INVALIDATE reason=" + reason
                + " timeline=" + timelineRevision);
    }

    /** 设置节拍器音量 */
    public void setMetronomeVolume(float percent) {
        // Percent to gain with no clamp: 50 gives 0.5, and values above 100 give gain above 1.
        synchronized (metronomeLock) {
            metronomeVolume = percent / 100.0f;
            Log.i(TAG, "setMetronomeVolume: " + metronomeVolume);
        }
    }

    /** 设置节拍器数据（暂存到混音线程消费）
     * sortedBeatsJson: JSON 数组，音频时间 ms
     * volume: 0-100
     * clickPcmBase64: 节拍器 PCM s16le
     */
    public void setMetronome(String sortedBeatsJson, float volume, String clickPcmBase64) {
        // Installs a new beat schedule and click sound. Beat times in ms become frames, with
        // negatives set to 0; for example, 1234.5 ms at 44100 Hz becomes frame 54441. The frames
        // are sorted and duplicates removed. The click bytes are read as little-endian 16-bit, and
        // an odd trailing byte is dropped. The schedule is stamped with the current timeline
        // revision and indexed from the current position. Any parse or decode error is logged and
        // the old schedule stays.
        try {
            JSONArray jsonArr = new JSONArray(sortedBeatsJson);
            long[] beatFrames = new long[jsonArr.length()];
            for (int i = 0; i < jsonArr.length(); i++) beatFrames[i] = Math.max(0L, Math.round(jsonArr.getDouble(i) * mixSampleRate / 1000.0));
            // 排序并去掉重复的拍点帧。
            Arrays.sort(beatFrames);
            // In-place compaction of the sorted array: for example, [100, 100, 200] gives n = 2.
            int n = 0;
            long prev = Long.MIN_VALUE;
            for (long b : beatFrames) { if (b != prev) { beatFrames[n++] = b; prev = b; } }
            long[] deduped = Arrays.copyOf(beatFrames, n);
            byte[] pcm = android.util.Base64.decode(clickPcmBase64, android.util.Base64.DEFAULT);
            short[] clickData = new short[pcm.length / 2];
            java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(clickData);
            // Indexing from the current master position means a schedule installed during playback
            // starts at the next beat at or after the playing point.
            long targetFrame = nanosToFrames(getMasterPositionNanos());
            synchronized (metronomeLock) {
                metronomeBeatFrames = deduped;
                clickSamples = clickData;
                metronomeVolume = volume / 100.0f;
                // An empty schedule gets -1, so the next start validation drops it.
                metronomeScheduleRevision = deduped.length > 0 ? timelineRevision : -1L;
                resetMetronomeIndexAtFrameLocked(targetFrame, "new-schedule");
                Log.i(TAG, "setMetronome: beats=" + metronomeBeatFrames.length
                    + " clickSamples=" + clickSamples.length
                    + " vol=" + metronomeVolume
                    + " scheduleRevision=" + metronomeScheduleRevision
                    + " timelineRevision=" + timelineRevision);
            }
        } catch (Exception e) {
            Log.e(TAG, "setMetronome error: " + e.getMessage());
        }
    }

    /**
     * 节拍器混音（在混音线程中调用）。
     * 逐 frame 推进时间，在拍点位置混入 click 数据。
     * @param mixBuf 混音缓冲（已累加所有 track）
     * @param frameOffset 本段在 mixBuf 中的起始 frame
     * @param frames 本次混音的 frame 数
     * @param startFrame 本次混音起始 frame（用于判断是否到达拍点）
     */
    private void mixMetronomeClick(float[] mixBuf, int frameOffset, int frames, long startFrame) {
        // All metronome state is read and changed under one lock, so a schedule swap cannot happen
        // halfway through a block.
        synchronized (metronomeLock) {
            if (metronomeBeatFrames == null || metronomeBeatFrames.length == 0) return;
            // Forces the index to the first beat at or after this block's start, which repairs it
            // after loop wraps or timeline jumps. The audit runs even when volume is zero, so the
            // index stays correct while muted.
            auditMetronomeIndexLocked(startFrame, "block-start");
            if (metronomeVolume <= 0) return;
            if (clickSamples == null || clickSamples.length == 0) return;
            // Refreshes which beat is expected to sound first and the frame it should land on, for
            // the sync check below.
            if (firstBeatAuditPending) {
                int expected = lowerBoundBeatFrameLocked(startFrame);
                if (expected != metronomeNextIdx) {
                    Log.w(TAG, "FIRST_BEAT_AUTO_CORRECT oldIdx=" + metronomeNextIdx
                        + " newIdx=" + expected + " chunkStartFrame=" + startFrame);
                    metronomeNextIdx = expected;
                }
                firstBeatAuditPending = metronomeNextIdx < metronomeBeatFrames.length;
                firstBeatExpectedFrame = firstBeatAuditPending
                        ? metronomeBeatFrames[metronomeNextIdx] : -1;
            }

            for (int j = 0; j < frames; j++) {
            // Walks the block one frame at a time, because beats and click samples are placed at
            // exact frames.
            long currentFrame = j + startFrame;
            // Skip every beat the current frame already passed; one block can cross multiple beats.
            while (metronomeNextIdx < metronomeBeatFrames.length
                    && metronomeBeatFrames[metronomeNextIdx] <= currentFrame) {
                // Only a beat exactly on this frame starts a click; beats already behind are
                // passed silently. A new beat restarts the click even if the previous one has not
                // finished.
                if (metronomeBeatFrames[metronomeNextIdx] == currentFrame) {
                    // Compares the first sounded beat with the frame expected when the index was
                    // built, and logs any difference in frames.
                    if (firstBeatAuditPending) {
                        long frameError = currentFrame - firstBeatExpectedFrame;
                        if (frameError == 0) {
                            Log.i(TAG, "FIRST_BEAT_SYNC_OK frame=" + currentFrame);
                        } else {
                            Log.w(TAG, "FIRST_BEAT_FRAME_ERROR expected="
                                + firstBeatExpectedFrame + " actual=" + currentFrame
                                + " errorFrames=" + frameError);
                        }
                        firstBeatAuditPending = false;
                    }
                    currentClickData = clickSamples;
                    clickPos = 0;
                    clickRemaining = currentClickData.length;
                }
                metronomeNextIdx++;
            }

            // 混入 click PCM
            if (currentClickData != null && clickRemaining > 0 && clickPos < currentClickData.length) {
                // One click sample per frame, copied to every channel. For example, sample 16384
                // at volume 0.5 adds 0.25.
                clickPos++;
                float sample = (currentClickData[clickPos - 1] / 32768f) * metronomeVolume;
                int outIdx = (frameOffset + j) * mixChannels;
                for (int ch = 0; ch < mixChannels; ch++) {
                    mixBuf[outIdx + ch] += sample;
                }
                clickRemaining--;
                if (clickPos >= currentClickData.length) {
                    currentClickData = null;
                    clickRemaining = 0;
                }
            }
            }
            // Audits again at the end of the block, so the index matches the next block's start.
            auditMetronomeIndexLocked(startFrame + frames, "block-end");
        }
    }

    /**
     * Adds metronome clicks for the song part of a chunk and returns the next timeline frame. The
     * block is split at the loop end and continues from the loop start. For example, with a loop
     * of 1000..3000, a start of 2500 and 2048 frames, the split is 500 frames at 2500, a wrap,
     * then 1548 frames from 1000, and the result is 2548.
     */
    private long mixMetronomeAndAdvanceTimeline(float[] mixBuf, int frameOffset, int frames, long timelineFrame) {
        // A timeline already past the loop end, for example when the loop was set behind the
        // playhead, is folded into the loop first.
        long renderFrame = mapRegionLoopFrame(timelineFrame);
        int offset = frameOffset;
        int remaining = frames;
        while (remaining > 0) {
            int chunkFrames = remaining;
            // Without a loop, or when already past the end, the whole remainder is handled in one
            // piece.
            if (hasRegionLoop() && renderFrame < regionLoopEndFrame) {
                chunkFrames = (int) Math.min(remaining, regionLoopEndFrame - renderFrame);
            }
            if (chunkFrames <= 0) {
                renderFrame = wrapRegionLoopTimeline();
                continue;
            }
            mixMetronomeClick(mixBuf, offset, chunkFrames, renderFrame);
            renderFrame += chunkFrames;
            offset += chunkFrames;
            remaining -= chunkFrames;
            // Reaching the end exactly wraps now, so the returned frame is never the exclusive
            // end.
            if (hasRegionLoop() && renderFrame >= regionLoopEndFrame) {
                renderFrame = wrapRegionLoopTimeline();
            }
        }
        return renderFrame;
    }

    /**
     * Counts the wrap and rebuilds the beat index at the loop start, so a beat on the start frame
     * sounds again. With no loop it returns the current timeline unchanged.
     */
    private long wrapRegionLoopTimeline() {
        if (!hasRegionLoop()) return mixerTimelineFrame;
        regionLoopWrapCount++;
        resetMetronomeIndexAtFrame(regionLoopStartFrame, "region-loop-wrap");
        Log.d(TAG, "REGION_LOOP_WRAP count=" + regionLoopWrapCount
                + " frame=" + regionLoopStartFrame);
        return regionLoopStartFrame;
    }

    /**
     * Frames before the loop end, including those before its start, are returned as they are,
     * never below 0. Later frames fold into the loop: for start 1000, end 3000 and frame 3500, the
     * result is 1000 + (500 mod 2000) = 1500.
     */
    private long mapRegionLoopFrame(long renderFrame) {
        if (!hasRegionLoop() || renderFrame < regionLoopEndFrame) return Math.max(0, renderFrame);
        long span = regionLoopEndFrame - regionLoopStartFrame;
        return regionLoopStartFrame + Math.floorMod(renderFrame - regionLoopEndFrame, span);
    }

    /**
     * Converts the output-frame loop to source ms for the decoders: frames to output ms, then
     * times tempo. For example, frame 441000 at 44100 Hz is 10000 ms, which at tempo 1.5 is 15000
     * source ms.
     */
    private void applyRegionLoopToTracks() {
        if (!hasRegionLoop()) {
            for (TrackPlayer t : tracks) t.setRegionLoop(-1, -1);
            return;
        }
        long outputStartMs = Math.round(regionLoopStartFrame * 1000.0 / mixSampleRate);
        long outputEndMs = Math.round(regionLoopEndFrame * 1000.0 / mixSampleRate);
        long sourceStartMs = outputToSourceMs(outputStartMs);
        long sourceEndMs = outputToSourceMs(outputEndMs);
        for (TrackPlayer t : tracks) t.setRegionLoop(sourceStartMs, sourceEndMs);
    }

    /**
     * If the index is not at the first beat at or after currentFrame, it is moved there, the
     * correction is counted and the first-beat check is re-armed.
     */
    private void auditMetronomeIndexLocked(long currentFrame, String when) {
        int expected = lowerBoundBeatFrameLocked(currentFrame);
        int actual = metronomeNextIdx;
        if (expected == actual) return;
        metronomeNextIdx = expected;
        metronomeCorrectionCount++;
        firstBeatAuditPending = metronomeNextIdx < metronomeBeatFrames.length;
        firstBeatExpectedFrame = firstBeatAuditPending ? metronomeBeatFrames[metronomeNextIdx] : -1;
        Log.w(TAG, "METRONOME_RUNTIME_CORRECT phase=" + when
            + " targetFrame=" + currentFrame + " oldIdx=" + actual
            + " newIdx=" + expected + " corrections=" + metronomeCorrectionCount);
    }

    /**
     * A count-in click starts at every multiple of countInBeatFrames in count-in frame numbering,
     * starting with frame 0. With 22050-frame beats the clicks fall at 0, 22050, 44100 and 66150.
     * A click longer than a beat is cut off at the next beat. The count-in's own volume is used,
     * not the metronome volume.
     */
    private void mixCountInClick(float[] mixBuf, int frameOffset, int frames, long countInFrame) {
        synchronized (metronomeLock) {
            if (clickSamples == null || clickSamples.length == 0 || countInBeatFrames <= 0) return;
            for (int j = 0; j < frames; j++) {
                long frame = countInFrame + j;
                if (frame % countInBeatFrames == 0) {
                    countInClickPos = 0;
                    countInClickRemaining = clickSamples.length;
                }
                if (countInClickRemaining <= 0 || countInClickPos >= clickSamples.length) continue;
                countInClickPos++;
                float sample = clickSamples[countInClickPos - 1] / 32768f * countInVolume;
                int outIdx = (frameOffset + j) * mixChannels;
                for (int ch = 0; ch < mixChannels; ch++) mixBuf[outIdx + ch] += sample;
                countInClickRemaining--;
            }
        }
    }

    /**
     * Index of the first beat at or after targetFrame, or the array length if there is none. With
     * beats [0, 22050, 44100], target 22050 gives 1 and target 22051 gives 2.
     */
    private int lowerBoundBeatFrameLocked(long targetFrame) {
        int lo = 0;
        int hi = metronomeBeatFrames.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (metronomeBeatFrames[mid] < targetFrame) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /** 设置全局 tempo */
    public void setTempo(double tempo) {
        // Tempo is clamped at 0.01 and passed to the clock and every player. The loop frames stay
        // as they are, and only their source-ms bounds are recomputed.
        currentTempo = Math.max(0.01, tempo);
        clock.setTempo(currentTempo);
        for (TrackPlayer t : tracks) t.setTempo(currentTempo);
        applyRegionLoopToTracks(); // AB 循环会按 tempo 换算成 sourceMs，必须同步 decoder 边界。
    }

    /** 所有轨道同一 pitch */
    public void setPitchSemitonesAll(int semitones) {
        // Every track gets the same pitch shift.
        for (TrackPlayer t : tracks) t.setPitchSemiTones(semitones);
    }

    /** 设置音量（0.0-1.0+） */
    public void setVolume(int trackIndex, double volume) {
        // The value is used by the mixer as a plain sample multiplier; an out-of-range index does
        // nothing.
        TrackPlayer t = get(trackIndex);
        if (t != null) t.setVolume(volume);
    }

    /** 设置循环 */
    public void setLoop(int trackIndex, boolean loop) {
        // Forwarded to one player; an out-of-range index does nothing.
        TrackPlayer t = get(trackIndex);
        if (t != null) t.setLoop(loop);
    }

    /** 获取当前位置（ms） */
    public long getCurrentTimeMs(int trackIndex) {
        // trackIndex is not used: position is engine-wide, from AudioTrack presentation while
        // output runs and from the clock otherwise.
        return Math.max(0, getMasterPositionNanos() / 1_000_000L);
    }

    /** 获取原始时间 */
    public long getRawTimeMs(int trackIndex) {
        return getMasterPositionNanos() / 1_000_000L;
    }

    /** 获取当前设备音频输出延迟（ms）。 */
    public int getAudioLatencyMs() { return getMeasuredOutputLatencyMs(); }

    /** 实测输出延迟（蓝牙 A2DP 额外加 200ms）；测不到时按公式估算。 */
    public int getMeasuredOutputLatencyMs() {
        // Uses the cached measurement or measures now, and caches any positive result. A Bluetooth
        // A2DP route adds 200 ms, but only when an AudioManager has been set. With no measurement,
        // it falls back to the formula estimate.
        int ms = measuredOutputLatencyMs;
        if (ms <= 0) {
            ms = measureOutputLatencyNow();
            if (ms > 0) {
                measuredOutputLatencyMs = ms;
                Log.i(TAG, "Output latency measured (on-demand): " + ms + "ms");
            }
        }
        if (ms > 0) {
            if (audioManager != null && audioManager.isBluetoothA2dpOn()) return ms + 200;
            return ms;
        }
        // 实测拿不到再降级公式估算
        return estimateLatencyByFormula();
    }

    /** 用 AudioTimestamp 实测延迟：已写入帧 − 已播放帧，换算为 ms（上限 600ms）。 */
    private int measureOutputLatencyNow() {
        // Queued-but-unplayed audio from an AudioTimestamp. Returns -1 when there is no AudioTrack
        // or timestamp, on a non-positive difference, or on any exception.
        try {
            AudioTrack at = sharedAudioTrack;
            if (at == null) return -1;
            android.media.AudioTimestamp ts = new android.media.AudioTimestamp();
            if (!at.getTimestamp(ts)) return -1;
            // 差值 = written(已入 AudioTrack) − played(已被硬件取走)
            long avail = sessionWrittenFrames * mixChannels - ts.framePosition * mixChannels;
            if (avail <= 0) return -1;
            // Samples to ms, capped at 600. For example, 30000 frames written and 26000 played
            // leave 4000 frames, which is 90 ms at 44100 Hz.
            int ms = (int) Math.min(600L, Math.max(0L, avail * 1000L / (mixSampleRate * (long) mixChannels)));
            return ms > 0 ? ms : -1;
        } catch (Exception e) {
            Log.w(TAG, "measureOutputLatencyNow failed: " + e.getMessage());
            return -1;
        }
    }

    /** 实测不可用时按缓冲大小估算输出延迟（ms），并按输出路由叠加固定余量。 */
    private int estimateLatencyByFormula() {
        // Estimate from the device's native rate. bufferBytes is the larger of twice the minimum
        // buffer and 320 ms of mono 8-bit-equivalent bytes. It is turned into ms using 16-bit
        // stereo bytes and halved. At 48000 Hz, when twice the minimum is below 15360, this gives
        // 15360 / 192 / 2 = 40 ms, plus 160 ms, or 360 ms on A2DP.
        int sr = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        int minBuf = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferBytes = Math.max(minBuf * 2, sr * 320 / 1000);
        int bytesPerMs = sr * 4 / 1000; // 16-bit stereo
        int latencyMs = (bufferBytes > 0 ? bufferBytes / bytesPerMs : 80) / 2;
        if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
            return latencyMs + 360;
        }
        return latencyMs + 160;
    }

    /** 获取 track 数量 */
    public int getTrackCount() { return tracks.size(); }

    /** 获取状态 */
    public JSONObject getStatus(int trackIndex) {
        // Returns null for a bad index or a JSON error. elapsedMs comes from the clock, not from
        // AudioTrack presentation.
        TrackPlayer t = get(trackIndex);
        if (t == null) return null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("trackIndex", trackIndex);
            obj.put("isPlaying", t.getState() == TrackPlayer.State.PLAYING);
            obj.put("state", t.getState().name());
            obj.put("elapsedMs", clock.elapsedMs());
            obj.put("durationMs", t.getDurationMs());
            return obj;
        } catch (Exception e) { return null; }
    }

    /**
     * 从音频数据创建人声轨道，返回新 track index。
     */
    public int addTrackFromPcm(byte[] pcmData, int sampleRate, int channels) {
        // 先清理旧的 vocal track
        for (int i = tracks.size() - 1; i >= 0; i--) {
            // Walks backwards so removals do not shift entries not yet visited. Any track whose
            // URL contains "vocal_" is destroyed, and its source file and decoder cache file are
            // deleted.
            TrackPlayer old = tracks.get(i);
            if (old.getUrl() != null && old.getUrl().contains("vocal_")) {
                Log.i(TAG, "addTrackFromPcm: removing old vocal track idx=" + i);
                old.destroy();
                tracks.remove(i);
                // 删除旧文件，防止污染后续合成
                try {
                    File oldFile = new File(old.getUrl());
                    if (oldFile.exists()) { oldFile.delete(); Log.i(TAG, "addTrackFromPcm: deleted old vocal file " + oldFile.getName()); }
                } catch (Exception ignored) {}
                // 删除 old vocal track 的 decoder 缓存文件
                try {
                    File cf = old.getCacheFile();
                    if (cf != null && cf.exists()) { cf.delete(); Log.i(TAG, "addTrackFromPcm: deleted old cache file " + cf.getName()); }
                } catch (Exception ignored) {}
            }
        }

        // The new player's index is the list size after removal, so it matches the list position
        // it is appended to.
        int trackIndex = tracks.size();
        // 写入临时 WAV 文件
        String fileName = "vocal_" + trackIndex + ".wav";
        File tmpFile = new File(cacheDir, fileName);
        try {
            // The bytes are written as given; sampleRate and channels appear only in the log line.
            // A write failure returns -1.
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                fos.write(pcmData);
            }
        } catch (Exception e) {
            return -1;
        }

        TrackPlayer player = new TrackPlayer(trackIndex, tmpFile.getAbsolutePath(), 0, cacheDir);
        player.setClock(clock);
        player.setMixFormat(mixSampleRate, mixChannels);
        // prepare runs on the caller's thread. A failed prepare deletes the file and returns -1.
        if (!player.prepare()) {
            tmpFile.delete();
            return -1;
        }
        // 默认音量 0.6（避免压过原唱）。
        player.setVolume(0.6);
        // The vocal follows the engine's current tempo from the start.
        player.setTempo(currentTempo);
        tracks.add(player);
        // Same capacity as startMixer uses. The ring exists before trackVersion changes, so the
        // mixer never sees this player without one.
        int ringCapacity = mixSampleRate * mixChannels * RING_BUFFER_MS / 1000;
        player.ringBuf = new RingBuffer(ringCapacity);
        // 递增版本 → mixer 线程下次 tick 时从 tracks 重新拷贝，新 vocal_ track 才会被混入
        trackVersion++;
        Log.i(TAG, "addTrackFromPcm idx=" + trackIndex + " file=" + fileName
            + " sr=" + sampleRate + " ch=" + channels + " size=" + pcmData.length + "bytes ready"
            + " (v=" + trackVersion + ")");
        return trackIndex;
    }

    /**
     * 分块流式添加 vocal track。
     * first=true: 清理旧 vocal track，创建新文件。
     * last=true: 写完最后一块后创建 TrackPlayer，返回 track idx。
     * 其余返回 -1。
     */
    public int addTrackFromPcmChunk(String chunkBase64, int sampleRate, int channels, boolean first, boolean last) {
        // Calls must arrive in order: a first chunk, then any middle chunks, then a last chunk. A
        // chunk with no open stream returns -1. After an error the stream is closed, and further
        // chunks return -1 until a new first chunk arrives.
        try {
            byte[] pcm = android.util.Base64.decode(chunkBase64, android.util.Base64.DEFAULT);
            if (first) {
                // 关闭旧 stream（防 fd 泄漏）
                if (pendingVocalStream != null) {
                    try { pendingVocalStream.close(); } catch (Exception ignored) {}
                    pendingVocalStream = null;
                }
                // 清理旧 vocal track（同步删除旧文件 + 旧 cache）
                for (int i = tracks.size() - 1; i >= 0; i--) {
                    // Same vocal cleanup as addTrackFromPcm: destroy the player, remove it, and
                    // delete its source and cache files.
                    TrackPlayer old = tracks.get(i);
                    if (old.getUrl() != null && old.getUrl().contains("vocal_")) {
                        old.destroy();
                        tracks.remove(i);
                        try { File oldFile = new File(old.getUrl()); if (oldFile.exists()) oldFile.delete(); } catch (Exception ignored) {}
                        try { File cf = old.getCacheFile(); if (cf != null && cf.exists()) cf.delete(); } catch (Exception ignored) {}
                    }
                }
                // The file is named after the index the player will get once appended.
                pendingVocalIdx = tracks.size();
                pendingVocalFile = new File(cacheDir, "vocal_" + pendingVocalIdx + ".wav");
                // A 1 MB buffer gathers small decoded chunks into larger file writes.
                pendingVocalStream = new BufferedOutputStream(new FileOutputStream(pendingVocalFile), 1024 * 1024);
                Log.i(TAG, "addTrackFromPcmChunk start idx=" + pendingVocalIdx + " sr=" + sampleRate + " ch=" + channels);
            }
            if (pendingVocalStream == null) return -1;
            pendingVocalStream.write(pcm);
            if (last) {
                // The stream is closed before prepare, so all written data is on disk when
                // decoding starts.
                pendingVocalStream.close(); pendingVocalStream = null;
                TrackPlayer player = new TrackPlayer(pendingVocalIdx, pendingVocalFile.getAbsolutePath(), 0, cacheDir);
                player.setClock(clock);
                player.setMixFormat(mixSampleRate, mixChannels);
                if (!player.prepare()) { pendingVocalFile.delete(); return -1; }
                player.setVolume(0.6); // 默认音量 0.6（避免压过原唱）
                player.setTempo(currentTempo);
                tracks.add(player);
                int ringCapacity = mixSampleRate * mixChannels * RING_BUFFER_MS / 1000;
                player.ringBuf = new RingBuffer(ringCapacity);
                trackVersion++;
                Log.i(TAG, "addTrackFromPcmChunk done idx=" + pendingVocalIdx
                    + " file=" + pendingVocalFile.getName() + " (v=" + trackVersion + ")");
                return pendingVocalIdx;
            }
        } catch (Exception e) {
            Log.e(TAG, "addTrackFromPcmChunk error: " + e.getMessage());
            if (pendingVocalStream != null) { try { pendingVocalStream.close(); } catch (Exception ignored) {} pendingVocalStream = null; }
        }
        return -1;
    }

    /**
     * 分块流式添加编码后的 vocal track（m4a/mp4/aac，其余扩展名按 m4a 处理）。
     * first=true 开始新文件；last=true 写完后创建 TrackPlayer。
     */
    public synchronized int addTrackFromEncodedChunk(String chunkBase64, String extension, int initialTrimFrames, boolean first, boolean last) {
        try {
            byte[] data = android.util.Base64.decode(chunkBase64, android.util.Base64.DEFAULT);
            if (first) {
                // A new first chunk closes a stream left open by an unfinished upload.
                if (pendingEncodedVocalStream != null) {
                    try { pendingEncodedVocalStream.close(); } catch (Exception ignored) {}
                }
                String ext = extension == null ? "m4a" : extension.toLowerCase(Locale.US);
                if (!ext.equals("m4a") && !ext.equals("mp4") && !ext.equals("aac")) ext = "m4a";
                removeExistingVocalTracks();
                pendingEncodedVocalIdx = tracks.size();
                pendingEncodedTrimFrames = Math.max(0, initialTrimFrames);
                pendingEncodedVocalFile = new File(cacheDir, "vocal_" + pendingEncodedVocalIdx + "." + ext);
                pendingEncodedVocalStream = new BufferedOutputStream(new FileOutputStream(pendingEncodedVocalFile), 512 * 1024);
                Log.i(TAG, "addTrackFromEncodedChunk start idx=" + pendingEncodedVocalIdx
                        + " ext=" + ext + " trimFrames=" + pendingEncodedTrimFrames);
            }
            if (pendingEncodedVocalStream == null || pendingEncodedVocalFile == null) return -1;
            pendingEncodedVocalStream.write(data);
            if (last) {
                pendingEncodedVocalStream.close();
                pendingEncodedVocalStream = null;
                TrackPlayer player = new TrackPlayer(pendingEncodedVocalIdx, pendingEncodedVocalFile.getAbsolutePath(), 0, cacheDir);
                player.setClock(clock);
                player.setMixFormat(mixSampleRate, mixChannels);
                // Set before prepare so the decoder applies the trim from its first frame.
                player.setInitialTrimFrames(pendingEncodedTrimFrames);
                if (!player.prepare()) {
                    pendingEncodedVocalFile.delete();
                    pendingEncodedVocalFile = null;
                    return -1;
                }
                player.setVolume(0.6);
                player.setTempo(currentTempo);
                tracks.add(player);
                int ringCapacity = mixSampleRate * mixChannels * RING_BUFFER_MS / 1000;
                player.ringBuf = new RingBuffer(ringCapacity);
                trackVersion++;
                int idx = pendingEncodedVocalIdx;
                Log.i(TAG, "addTrackFromEncodedChunk done idx=" + idx
                        + " file=" + pendingEncodedVocalFile.getName() + " (v=" + trackVersion + ")");
                // Cleared once the player owns the file, so the catch block of a later failing
                // call cannot delete it.
                pendingEncodedVocalFile = null;
                return idx;
            }
        } catch (Exception e) {
            Log.e(TAG, "addTrackFromEncodedChunk error: " + e.getMessage());
            if (pendingEncodedVocalStream != null) {
                try { pendingEncodedVocalStream.close(); } catch (Exception ignored) {}
                pendingEncodedVocalStream = null;
            }
            if (pendingEncodedVocalFile != null) {
                pendingEncodedVocalFile.delete();
                pendingEncodedVocalFile = null;
            }
        }
        return -1;
    }

    /**
     * Destroys and removes every track whose URL contains "vocal_", deleting its source and cache
     * files. It walks backwards so indices stay valid.
     */
    private void removeExistingVocalTracks() {
        for (int i = tracks.size() - 1; i >= 0; i--) {
            TrackPlayer old = tracks.get(i);
            if (old.getUrl() != null && old.getUrl().contains("vocal_")) {
                old.destroy();
                tracks.remove(i);
                try {
                    File oldFile = new File(old.getUrl());
                    if (oldFile.exists()) oldFile.delete();
                    File cacheFile = old.getCacheFile();
                    if (cacheFile != null && cacheFile.exists()) cacheFile.delete();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Deletes the file named by the track's URL if one exists, and its decoder cache, then
     * destroys and removes the player. Later tracks move down one list position. The trackIndex
     * stored in each remaining player is left as it was here.
     */
    public void removeTrack(int trackIndex) {
        TrackPlayer t = get(trackIndex);
        if (t != null) {
            // 删除源文件
            try { File f = new File(t.getUrl()); if (f.exists()) f.delete(); } catch (Exception ignored) {}
            // 删除 decoder 缓存文件
            try { File cf = t.getCacheFile(); if (cf != null && cf.exists()) cf.delete(); } catch (Exception ignored) {}
            t.destroy();
            tracks.remove(trackIndex);
            trackVersion++;
        }
    }

    /**
     * 新一轮唱歌前复位：删除所有 vocal_ 开头的人声轨道和文件，
     * 原唱轨道 seek 到 0、时钟归零、输出缓冲清空。
     */
    public synchronized void resetForSession() {
        // Gets ready for a new take: the loop is cleared, playback paused, the metronome schedule
        // dropped, and every vocal track and file deleted. The other tracks go back to 0 and the
        // output queue is flushed. If the source barrier times out, it returns before any track is
        // removed.
        Log.i(TAG, "resetForSession: tracks=" + tracks.size());
        clearRegionLoop();
        if (outputClockRunning || countInPlaybackPending) pauseAll();
        // The revision bump and the direct invalidation together make sure no earlier schedule
        // survives the reset.
        timelineRevision++;
        synchronized (metronomeLock) { invalidateMetronomeScheduleLocked("session-reset"); }
        if (!pauseSourcesAndAwait(1500L, "session-reset")) {
            Log.e(TAG, "resetForSession aborted: source pause barrier did not close");
            return;
        }
        // 1. 销毁所有 vocal_ 轨道，同时删除源文件与 decoder 缓存
        for (int i = tracks.size() - 1; i >= 0; i--) {
            // Walks backwards while removing. Each player is destroyed before its files are
            // deleted.
            TrackPlayer t = tracks.get(i);
            if (t.getUrl() != null && t.getUrl().contains("vocal_")) {
                t.destroy();
                try {
                    File f = new File(t.getUrl()); if (f.exists()) f.delete();
                    File cf = t.getCacheFile(); if (cf != null && cf.exists()) cf.delete();
                } catch (Exception ignored) {}
                tracks.remove(i);
            }
        }
        // 2. 清理 cacheDir 里的 vocal_ 文件 + native_audio/track_*.wav 缓存
        cleanupVocalFiles();
        // Bumped once after all removals, so the mixer copies the final list.
        trackVersion++;
        // 3. 原唱 seek 0
        for (TrackPlayer t : tracks) t.forceSeekTo(0);
        clock.seekToNanos(0);
        flushOutputSession("session-reset");
        Log.i(TAG, "resetForSession: done, remaining tracks=" + tracks.size());
    }

    /**
     * Deletes every cacheDir entry whose name starts with "vocal_" and every
     * native_audio/track_*.wav. A missing directory gives null from listFiles and is skipped.
     */
    private void cleanupVocalFiles() {
        File[] files = cacheDir.listFiles((dir, name) -> name.startsWith("vocal_"));
        if (files != null) for (File f : files) { f.delete(); Log.i(TAG, "cleanupVocalFiles: deleted " + f.getName()); }
        File naDir = new File(cacheDir, "native_audio");
        File[] naFiles = naDir.listFiles((dir, name) -> name.startsWith("track_") && name.endsWith(".wav"));
        if (naFiles != null) for (File f : naFiles) { f.delete(); Log.i(TAG, "cleanupVocalFiles: deleted cache " + f.getName()); }
    }

    /** 返回 track 在 native_audio 下的缓存文件内容（给 JS 获取）；没有返回 null */
    public byte[] getTrackPcm(int trackIndex) {
        // Reads the cached native_audio/track_<index>_<semitone>.mp3 for the track's current
        // semitone into memory. Returns null for a bad index, a missing file or a read error.
        TrackPlayer t = get(trackIndex);
        if (t == null) return null;
        File f = new File(cacheDir,
            "native_audio/track_" + trackIndex + "_" + t.getCurrentSemitone() + ".mp3");
        if (!f.exists()) return null;
        try {
            try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
                byte[] data = new byte[(int) f.length()];
                fis.read(data);
                return data;
            }
        } catch (Exception e) { return null; }
    }

    // ===== 私有辅助 =====

    private long nanosToFrames(long nanos) {
        // For example, 1.5 s at 44100 Hz is frame 66150. Negative input gives 0.
        return Math.max(0, Math.round(nanos * (double) mixSampleRate / 1_000_000_000.0));
    }

    /**
     * For example, 44100 frames at 44100 Hz is 1,000,000,000 ns.
     */
    private long framesToNanos(long frames) {
        return Math.max(0, Math.round(frames * 1_000_000_000.0 / mixSampleRate));
    }

    /**
     * Returns 0 with no AudioTrack or on an exception.
     */
    private long getPlaybackHeadFrames() {
        AudioTrack track = sharedAudioTrack;
        if (track == null) return 0;
        try {
            // The single mixer AudioTrack is the output clock; its head position is an unsigned 32-bit counter.
            int raw = track.getPlaybackHeadPosition();
            // The signed int is widened as unsigned: raw -1 becomes 4294967295.
            return raw & 0xffffffffL;
        } catch (Exception ignored) { return 0; }
    }

    /**
     * Underruns since the session baseline, never below 0.
     */
    private int getSessionUnderruns() {
        AudioTrack track = sharedAudioTrack;
        return track == null ? 0 : Math.max(0, track.getUnderrunCount() - sessionUnderrunBaseline);
    }

    /**
     * Frames to queue before play(): the AudioTrack's start threshold on SDK 31+, otherwise 4096,
     * never above the buffer size. It is rounded down to a multiple of 2048, with 2048 as the
     * floor. A 3528-frame buffer gives 2048, and an 8192-frame buffer below SDK 31 gives 4096.
     */
    private int getOutputPrimeTargetFrames() {
        AudioTrack track = sharedAudioTrack;
        if (track == null) return MIX_CHUNK_FRAMES;
        int buffer = track.getBufferSizeInFrames();
        // getStartThresholdInFrames 仅 SDK31+ 可用；更早版本取 min(buffer, 4096)。
        // 向下取整到 mixer chunk 边界；下限一个 mixer chunk。
        int target = Build.VERSION.SDK_INT >= 31
                ? Math.min(buffer, track.getStartThresholdInFrames())
                : Math.min(buffer, 4096);
        return Math.max(MIX_CHUNK_FRAMES, target / MIX_CHUNK_FRAMES * MIX_CHUNK_FRAMES);
    }

    /**
     * Polls every millisecond until enough frames were written after baseWrittenFrames, the mixer
     * stops, or the timeout passes. Returns whether the target was reached.
     */
    private boolean waitForOutputPrime(long baseWrittenFrames, long timeoutMs) {
        int target = getOutputPrimeTargetFrames();
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (sessionWrittenFrames - baseWrittenFrames < target
                && mixerRunning
                && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(1); } catch (InterruptedException ignored) { break; }
        }
        long writtenSinceGate = sessionWrittenFrames - baseWrittenFrames;
        Log.i(TAG, "OUTPUT_PRIME frames=" + writtenSinceGate + " target=" + target
                + " buffer=" + (sharedAudioTrack != null ? sharedAudioTrack.getBufferSizeInFrames() : 0));
        return writtenSinceGate >= target;
    }

    /**
     * Changes only the monotonic anchor. Timestamp validation carries on across the change.
     */
    private void resetPresentationAnchor(long headFrames) {
        synchronized (presentationClockLock) {
            lastPresentationAnchor = headFrames & 0xffffffffL;
            lastPresentedDeltaFrames = 0;
        }
    }

    /**
     * The gate time sets which hardware timestamps count as fresh. Clearing the validation chain
     * means the first good timestamp only arms it.
     */
    private void markOutputGateOpened(long headFrames) {
        sessionPlayStartedNanos = System.nanoTime();
        synchronized (presentationClockLock) {
            lastPresentationAnchor = headFrames & 0xffffffffL;
            lastPresentedDeltaFrames = 0;
            lastTimestampNanos = Long.MIN_VALUE;
            lastTimestampFrame = 0;
            timestampValidationSamples = 0;
        }
        Log.i(TAG, "OUTPUT_PRESENTATION_EPOCH generation=" + outputSessionGeneration
                + " anchor=" + (headFrames & 0xffffffffL));
    }

    /**
     * Frames presented since headFramesAtBase, never more than writtenSinceBase. The base value is
     * the head delta. While playing after a gate, a hardware timestamp may replace it if the
     * timestamp is from this session, moves forward, and follows one earlier accepted timestamp.
     * The timestamp is extrapolated to now and kept only if within the written frames and close to
     * the head delta. With advanceSongClock the value never drops for the same anchor.
     */
    private long getPresentedFramesSince(long headFramesAtBase, long writtenSinceBase, boolean advanceSongClock) {
        AudioTrack track = sharedAudioTrack;
        if (track == null) return 0;

        // getPlaybackHeadPosition is monotonic only within one 32-bit epoch. Convert through signed
        // 32-bit deltas so existing counts survive the wrap.
        long writtenLimit = Math.max(0, writtenSinceBase);
        // Signed 32-bit deltas survive the head counter's wrap. A negative delta, such as a head
        // from before the anchor, counts as 0.
        long presentedFrames = signedFrameDelta32(getPlaybackHeadFrames(), headFramesAtBase);
        presentedFrames = Math.max(0, presentedFrames);

        synchronized (presentationClockLock) {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && sessionPlayStartedNanos > 0) {
                try {
                    if (track.getTimestamp(reusablePresentationTimestamp)) {
                        long tsDeltaNanos = System.nanoTime() - reusablePresentationTimestamp.nanoTime;
                        long tsFrame = reusablePresentationTimestamp.framePosition & 0xffffffffL;
                        // Timestamps older than 250 ms before the gate belong to an earlier
                        // session and are rejected.
                        boolean fresh = reusablePresentationTimestamp.nanoTime >= sessionPlayStartedNanos - 250_000_000L;
                        // 只有 timestamp 新于本次 play session，且 frame/time 都单调前进，才参与计算。
                        // 这样可屏蔽上一轮残留的 timestamp，不让 presentedFrame 倒退。
                        if (fresh
                                && (lastTimestampNanos == Long.MIN_VALUE
                                || reusablePresentationTimestamp.nanoTime > lastTimestampNanos
                                && signedFrameDelta32(tsFrame, lastTimestampFrame) >= 0)
                                && Math.abs(tsDeltaNanos) <= 2_000_000_000L) {
                            // A timestamp is accepted when fresh, strictly later than the last
                            // accepted one, not behind it in frames, and reported within 2 s of
                            // now. The first accepted timestamp only starts the chain; later ones
                            // count toward validation.
                            if (lastTimestampNanos != Long.MIN_VALUE) timestampValidationSamples++;
                            lastTimestampNanos = reusablePresentationTimestamp.nanoTime;
                            lastTimestampFrame = tsFrame;
                        } else {
                            // Any rejected timestamp breaks the chain, so two good timestamps in a
                            // row are needed again.
                            lastTimestampNanos = Long.MIN_VALUE;
                            lastTimestampFrame = 0;
                            timestampValidationSamples = 0;
                        }
                        if (timestampValidationSamples >= 1) {
                            // 把 timestamp 外推到当前时刻：加上自报告以来经过的帧数。
                            long framesSinceReport = Math.round((double) tsDeltaNanos * mixSampleRate / 1_000_000_000.0);
                            // Time since the report is added as frames: 10 ms at 44100 Hz adds
                            // 441.
                            long presentedCandidate = signedFrameDelta32(reusablePresentationTimestamp.framePosition + framesSinceReport, headFramesAtBase);
                            // 候选值必须不超过已写入帧，且与 head delta 的差不超过 max(0.25s, 2 × buffer)；否则退回 head delta。
                            long bufferFrames = track.getBufferSizeInFrames();
                            // Tolerance is the larger of a quarter second and twice the buffer.
                            // With a 3528-frame buffer at 44100 Hz, that is max(11025, 7056) =
                            // 11025 frames.
                            long strictTolerance = Math.max(mixSampleRate / 4L, bufferFrames * 2);
                            long baseDelta = Math.max(0, signedFrameDelta32(getPlaybackHeadFrames(), headFramesAtBase));
                            long diff = presentedCandidate - baseDelta;
                            if (presentedCandidate >= 0 && presentedCandidate <= writtenLimit
                                    && Math.abs(diff) <= strictTolerance) {
                                presentedFrames = presentedCandidate;
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
            // 不超过已写入帧；推进歌曲时钟时保持单调不回退。
            long value = Math.min(presentedFrames, writtenLimit);
            // The cap keeps position from running past what has been queued. When the anchor
            // changes, the monotonic floor starts again at 0. For example, a previous value of
            // 5000 and a new reading of 4990 still return 5000.
            if (advanceSongClock) {
                long anchor = headFramesAtBase & 0xffffffffL;
                if (lastPresentationAnchor != anchor) {
                    lastPresentationAnchor = anchor;
                    lastPresentedDeltaFrames = 0;
                }
                if (value < lastPresentedDeltaFrames) value = lastPresentedDeltaFrames;
                else lastPresentedDeltaFrames = value;
            }
            return value;
        }
    }

    /**
     * For example, 2000 output ms at tempo 1.5 is 3000 source ms; negative results become 0.
     */
    private long outputToSourceMs(long outputMs) {
        return Math.max(0, Math.round(outputMs * currentTempo));
    }

    /**
     * While output runs, song frames written exclude the count-in offset and cap the presented
     * frames. Those frames are added to the timeline anchor, folded into any loop, and turned into
     * nanoseconds. For example, anchor 110250 plus 44100 presented frames is frame 154350, or 3.5
     * s at 44100 Hz. Otherwise the clock's time is used, never below 0.
     */
    private long getMasterPositionNanos() {
        if (outputClockRunning && sharedAudioTrack != null) {
            long songFramesWritten = Math.max(0, sessionWrittenFrames - sessionSongFrameOffset);
            long presented = getPresentedFramesSince(playbackHeadAnchor, songFramesWritten, true);
            return framesToNanos(mapRegionLoopFrame(timelineFrameAnchor + presented));
        }
        return Math.max(0, clock.elapsedNanos());
    }

    /**
     * Difference of two 32-bit unsigned counters read as signed. Current 5 with origin 4294967290
     * gives 11 across the wrap, and current 10 with origin 20 gives -10.
     */
    private long signedFrameDelta32(long current, long origin) {
        long delta = (current & 0xffffffffL) - (origin & 0xffffffffL);
        delta &= 0xffffffffL;
        return delta > Integer.MAX_VALUE ? delta - 0x100000000L : delta;
    }

    /** 等待所有 TrackPlayer seek 完成 */
    private boolean waitForSeeks(long timeoutMs) {
        // A track counts as still seeking while it has samples left to skip and is PLAYING. All
        // tracks share one deadline. Returns false at the first track still seeking after the
        // timeout. Tracks that are not playing are not waited for.
        long start = System.currentTimeMillis();
        for (TrackPlayer t : tracks) {
            while (t.skipShorts > 0 && t.state == TrackPlayer.State.PLAYING
                   && System.currentTimeMillis() - start < timeoutMs) {
                try { Thread.sleep(1); } catch (InterruptedException ignored) { break; }
            }
            if (t.skipShorts > 0 && t.state == TrackPlayer.State.PLAYING) return false;
        }
        return true;
    }

    /** 等待所有 playing 的 TrackPlayer 达到启动门槛；有任一未就绪（超时）则返回 false。 */
    private boolean waitForWatermark(long timeoutMs) {
        // The target is the larger of one chunk and START_WATERMARK_MS of samples: 44100 for 44100
        // Hz stereo. A track that reaches STOPPED counts as ready, at end of stream. A playing
        // track with no ring buffer counts toward the total but is never ready, so the result is
        // false. With no playing tracks the result is true.
        long start = System.currentTimeMillis();
        int totalNeeded = Math.max(mixChannels * MIX_CHUNK_FRAMES, mixSampleRate * mixChannels * START_WATERMARK_MS / 1000);
        int readyCount = 0;
        int totalCount = 0;
        for (TrackPlayer t : tracks) {
            if (t.state != TrackPlayer.State.PLAYING) continue;
            totalCount++;
            if (t.ringBuf == null) continue;
            while (t.ringBuf.available() < totalNeeded
                   && t.state == TrackPlayer.State.PLAYING
                   && System.currentTimeMillis() - start < timeoutMs) {
                try { Thread.sleep(5); } catch (InterruptedException ignored) { break; }
            }
            int avail = t.ringBuf.available();
            boolean isStopped = (t.state == TrackPlayer.State.STOPPED);
            boolean ready = avail >= totalNeeded || isStopped;
            if (ready) {
                readyCount++;
            }
            Log.i(TAG, "Watermark [" + t.trackIndex + "] avail=" + avail + " required=" + totalNeeded
                    + (isStopped ? " EOS" : ready ? " READY" : " TIMEOUT"));
        }
        if (readyCount < totalCount && totalCount > 0) {
            Log.e(TAG, "Watermark: only " + readyCount + "/" + totalCount + " tracks ready");
        }
        return totalCount == 0 || readyCount == totalCount;
    }

    /**
     * Only playing tracks that have a ring buffer are checked. The parameter is the mixer's copy
     * of the list, not the shared list.
     */
    private boolean areTracksReadyForSamples(List<TrackPlayer> tracks, int samples) {
        for (TrackPlayer t : tracks) {
            if (t.ringBuf != null
                    && t.state == TrackPlayer.State.PLAYING
                    && t.ringBuf.available() < samples) return false;
        }
        return true;
    }

    // ===== 录音 =====
    public void setMicWebView(WebView webView) {
        // The recorder is created on first use by either this method or startRecording.
        if (micRecorder == null) micRecorder = new MicrophoneRecorder();
        micRecorder.setWebView(webView);
    }
    public boolean startRecording() {
        if (micRecorder == null) micRecorder = new MicrophoneRecorder();
        return micRecorder.start();
    }
    public void stopRecording() { if (micRecorder != null) micRecorder.stop(); }

    // ===== 清理 =====
    public void destroy() {
        // Stops the recorder and the mixer, which releases the AudioTrack. It destroys every
        // player, interrupts pool tasks, and deletes the native_audio cache. A later init creates
        // a new pool.
        Log.i(TAG, "destroy tracks=" + tracks.size());
        if (micRecorder != null) micRecorder.stop();
        stopMixer();
        for (TrackPlayer t : tracks) t.destroy();
        tracks.clear();
        if (!executor.isShutdown()) executor.shutdownNow();
        deleteDir(new File(cacheDir, "native_audio"));
    }

    /**
     * Deletes only the direct entries and then the directory itself. A nested subdirectory that
     * still holds files is not removed, and then neither is the directory.
     */
    private void deleteDir(File dir) {
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) for (File f : files) f.delete();
            dir.delete();
        }
    }

    /**
     * Out-of-range indexes give null, and every public per-track method treats null as "do
     * nothing".
     */
    private TrackPlayer get(int idx) {
        if (idx < 0 || idx >= tracks.size()) return null;
        return tracks.get(idx);
    }

    /**
     * A loop needs a non-negative start and an end after it.
     */
    private boolean hasRegionLoop() {
        return regionLoopStartFrame >= 0 && regionLoopEndFrame > regionLoopStartFrame;
    }

    /**
     * Only the Bluetooth A2DP check in the latency methods uses it.
     */
    public void setAudioManager(AudioManager am) { this.audioManager = am; }
}
