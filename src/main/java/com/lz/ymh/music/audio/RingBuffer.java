/*
 * Stores float samples in a fixed circular array with separate read and write indices, and every
 * method locks the instance so a producer thread and a consumer thread can share it. write and
 * writeSilence advance writePos, read advances readPos, and both wrap using modulo capacity. Equal
 * indices mean empty, so the buffer holds at most capacity − 1 samples.
 */
package com.lz.ymh.music.audio;

import java.util.Arrays;

/**
 * 线程安全的环形缓冲区。生产者写入、消费者读出。
 */
public class RingBuffer {
    private final float[] buf;
    private final int capacity;
    private volatile int readPos = 0;
    private volatile int writePos = 0;

    public RingBuffer(int capacity) {
        // 至少分配 1024 样本
        this.capacity = Math.max(1024, capacity);
        this.buf = new float[this.capacity];
    }

    /** 可供读出的样本数 */
    public synchronized int available() {
        if (writePos >= readPos) {
            return writePos - readPos;
        }
        // Wrapped case: with capacity 1024, readPos 1000 and writePos 24, this gives 24 + 24 = 48.
        return capacity - readPos + writePos;
    }

    /** 剩余可写空间（留一格避免读写位置重合的歧义） */
    public synchronized int free() {
        return capacity - available() - 1;
    }

    /** 写入 float 数组片段，返回实际写入样本数 */
    public synchronized int write(float[] src, int off, int len) {
        // Writes truncate instead of blocking: with 10 slots free, a 100-sample write stores 10
        // and returns 10.
        int n = Math.min(len, free());
        if (n <= 0) return 0;
        int space = capacity - writePos;
        // The copy is split at the array end: with capacity 1024, writePos 1020 and n 10, 4
        // samples go to the tail and 6 go to the start, and writePos becomes 6.
        int first = Math.min(n, space);
        System.arraycopy(src, off, buf, writePos, first);
        int remaining = n - first;
        if (remaining > 0) {
            System.arraycopy(src, off + first, buf, 0, remaining);
        }
        writePos = (writePos + n) % capacity;
        return n;
    }

    /** 读出到 float 数组片段，返回实际读取样本数 */
    public synchronized int read(float[] dst, int off, int len) {
        // A read from an empty buffer returns 0 and leaves dst untouched.
        int n = Math.min(len, available());
        if (n <= 0) return 0;
        int space = capacity - readPos;
        int first = Math.min(n, space);
        System.arraycopy(buf, readPos, dst, off, first);
        int remaining = n - first;
        if (remaining > 0) {
            System.arraycopy(buf, 0, dst, off + first, remaining);
        }
        readPos = (readPos + n) % capacity;
        return n;
    }

    /** 写入静音，返回实际写入样本数 */
    public synchronized int writeSilence(int numSamples) {
        int n = Math.min(numSamples, free());
        if (n <= 0) return 0;
        int space = capacity - writePos;
        int first = Math.min(n, space);
        Arrays.fill(buf, writePos, writePos + first, 0f);
        int remaining = n - first;
        if (remaining > 0) {
            Arrays.fill(buf, 0, remaining, 0f);
        }
        writePos = (writePos + n) % capacity;
        return n;
    }

    /** 重置缓冲区，清空所有数据 */
    public synchronized void reset() {
        // Only the indices are reset; old samples stay in the array but can no longer be read.
        readPos = 0;
        writePos = 0;
    }
}
