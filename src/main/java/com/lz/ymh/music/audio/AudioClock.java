/*
 * Tracks elapsed playback time from System.nanoTime by keeping a start reference while running and
 * a frozen total while paused, so a start after a pause resumes from the saved total. elapsedNanos
 * is the single source for every time reading, and displayTimeSec scales its seconds by tempo.
 */
package com.lz.ymh.music.audio;

/**
 * 音频时钟。修改状态的方法使用 synchronized 保证原子性。
 */
public class AudioClock {
    private volatile long startNanos;      // 时钟启动时的 nanoTime
    private volatile long pauseNanos;      // 暂停前累计的纳秒数
    private volatile boolean running;
    private volatile double tempo = 1.0;   // displayTimeSec 的乘子

    /** 启动（或继续）时钟，从 pauseNanos 处线性计时 */
    public synchronized void start() {
        // Back-dating the start by the paused total makes elapsedNanos continue from it; paused at
        // 2e9 ns, elapsedNanos reads about 2e9 just after start.
        startNanos = System.nanoTime() - pauseNanos;
        running = true;
    }

    /** 停止并清零 */
    public synchronized void stop() {
        pauseNanos = 0L;
        running = false;
    }

    /** 暂停，保留当前 elapsed */
    public synchronized void pause() {
        // Elapsed time is captured while running is still true; if running were cleared first,
        // elapsedNanos would return the old pauseNanos.
        pauseNanos = elapsedNanos();
        running = false;
    }

    /** 暂停并把内部逻辑时钟定位到指定纳秒 */
    public synchronized void pauseAtNanos(long nanos) {
        pauseNanos = Math.max(0L, nanos);
        running = false;
    }

    /** 当前累计纳秒时间 */
    public synchronized long elapsedNanos() {
        return running ? (System.nanoTime() - startNanos) : pauseNanos;
    }

    /** 当前累计毫秒时间 */
    public long elapsedMs() { return elapsedNanos() / 1_000_000L; }

    /** 当前累计秒时间 */
    public double elapsedSec() { return elapsedNanos() / 1e9; }

    /** 累计秒时间 × tempo 后的值 */
    public double displayTimeSec() {
        return elapsedSec() * tempo;
    }

    /** 设置 tempo */
    public synchronized void setTempo(double t) {
        this.tempo = t;
    }

    /** 定位到指定纳秒 */
    public synchronized void seekToNanos(long nanos) {
        // While running, the offset is held in startNanos, so a seek rewrites it; while paused it
        // is held in pauseNanos.
        if (running) {
            startNanos = System.nanoTime() - nanos;
        } else {
            pauseNanos = nanos;
        }
    }

    public boolean isRunning() { return running; }
}
