/*
 * Wraps a native SoundTouch audio processor for Java callers: the static initializer loads the
 * native library once, and each instance creates its own native object in the constructor. Every
 * instance method forwards that object's handle to a matching private native method. Callers set
 * pitch, tempo or rate, feed float sample buffers through process, can flush pending input, and
 * release the native object with close.
 */
package com.lz.ymh.music.plugin;

import android.util.Log;

/**
 * SoundTouch JNI 包装器，直接封装 SoundTouch C++ 引擎
 */
public class SoundTouchWrapper implements AutoCloseable {
    private static final String TAG = "SoundTouchWrapper";

    /**
     * Stays false when the library fails to load, which makes the constructor refuse new instances
     * and isAvailable report false.
     */
    private static boolean nativeLoaded = false;

    static {
        try {
            System.loadLibrary("soundtouch");
            nativeLoaded = true;
            Log.i(TAG, "libsoundtouch.so loaded");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load libsoundtouch.so: " + e.getMessage());
        }
    }

    /**
     * Returned by nativeCreate and passed unchanged to every native call, so one instance always
     * wraps the same native object.
     */
    private final long nativeHandle;
    private final int channels;
    private final int sampleRate;

    public SoundTouchWrapper(int channels, int sampleRate) {
        // Checked before nativeCreate so no native method is reached when the library is absent.
        if (!nativeLoaded) {
            throw new RuntimeException("libsoundtouch.so not loaded");
        }
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.nativeHandle = nativeCreate(channels, sampleRate);
    }

    /**
     * 设置音调（半音偏移）
     * @param semiTones 半音数，可以为小数
     */
    public void setPitchSemiTones(float semiTones) {
        nativeSetPitchSemiTones(nativeHandle, semiTones);
    }

    /**
     * 设置节奏
     * @param tempo 节奏系数
     */
    public void setTempo(float tempo) {
        nativeSetTempo(nativeHandle, tempo);
    }

    /**
     * 设置速率
     * @param rate 速率系数
     */
    public void setRate(float rate) {
        nativeSetRate(nativeHandle, rate);
    }

    /**
     * 处理音频数据
     * @param inputBuffer 输入 buffer
     * @param inputSamples 输入样本数（交错）
     * @param outputBuffer 输出 buffer
     * @param outputCapacity 输出最多样本数（交错）
     * @return 写入 outputBuffer 的样本数（交错）
     */
    public int process(float[] inputBuffer, int inputSamples, 
                       float[] outputBuffer, int outputCapacity) {
        // Counts are interleaved samples, as TrackPlayer passes them; output is written from
        // index 0 of outputBuffer.
        return nativeProcess(nativeHandle, inputBuffer, inputSamples, 
                            outputBuffer, outputCapacity);
    }

    /**
     * 刷新所有缓冲区，确保所有输入都被处理
     */
    public void flush() {
        nativeFlush(nativeHandle);
    }

    /**
     * 获取可输出的样本数
     */
    public int numSamples() {
        return nativeNumSamples(nativeHandle);
    }

    /**
     * 获取等待处理的输入样本数
     */
    public int numUnprocessed() {
        return nativeNumUnprocessed(nativeHandle);
    }

    /**
     * 获取通道数
     */
    public int numChannels() {
        // Queries the native object rather than returning the channels field stored at
        // construction.
        return nativeNumChannels(nativeHandle);
    }

    @Override
    public void close() {
        // Releases the native object made in the constructor; AutoCloseable lets
        // try-with-resources call this.
        nativeDestroy(nativeHandle);
    }

    public static boolean isAvailable() {
        return nativeLoaded;
    }

    // ===== JNI 方法声明 =====
    private native long nativeCreate(int channels, int sampleRate);
    private native void nativeDestroy(long handle);
    private native void nativeSetPitchSemiTones(long handle, float semiTones);
    private native void nativeSetTempo(long handle, float tempo);
    private native void nativeSetRate(long handle, float rate);
    private native int nativeProcess(long handle, float[] input, int inSamples, 
                                      float[] output, int outCapacity);
    private native void nativeFlush(long handle);
    private native int nativeNumSamples(long handle);
    private native int nativeNumUnprocessed(long handle);
    private native int nativeNumChannels(long handle);
}
