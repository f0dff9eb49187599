/*
 * Captures mono 16-bit microphone audio on a dedicated thread and passes each block it reads to a
 * WebView as a JSON array of floats. start opens the AudioRecord and spawns recordLoop, which runs
 * while the recording flag is set; stop clears the flag, waits for the thread, then stops and
 * releases the recorder. setWebView may be called at any time, and blocks read while no WebView is
 * set are dropped.
 */
package com.lz.ymh.music.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 录音捕获：AudioRecord@44100 16bit mono → 归一化成 float [-1..1] → 回传给 JS
 * （每次读取后调用 evaluateJavascript("window._onNativePcm([...])", ...)）
 */
public class MicrophoneRecorder {
    private static final String TAG = "NativeMic";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    private static final int BUFFER_SAMPLES = 2048;  // ≈46.4ms @ 44.1kHz

    private final AtomicBoolean recording = new AtomicBoolean(false);
    private AudioRecord audioRecord;
    private Thread recordThread;
    private final int bufferSize;
    private WebView webView;

    public MicrophoneRecorder() {
        // Takes the larger of the platform minimum and 2048 samples × 2 bytes × 1 channel = 4096
        // bytes, so one full read block always fits.
        this.bufferSize = Math.max(
            AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            BUFFER_SAMPLES * 2 * CHANNELS
        );
    }

    public boolean start() {
        // A repeated start while recording returns true without opening a second recorder.
        if (recording.get()) return true;
        try {
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            );
            // A constructed recorder can still be unusable, so its state is checked before
            // recording starts.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord init failed");
                audioRecord.release();
                audioRecord = null;
                return false;
            }
            audioRecord.startRecording();
            // The flag is set before the thread starts, so the first loop check in recordLoop sees
            // true.
            recording.set(true);
            recordThread = new Thread(this::recordLoop, "MicRecorder");
            recordThread.start();
            Log.i(TAG, "started sr=" + SAMPLE_RATE + " buf=" + BUFFER_SAMPLES);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "start failed", e);
            return false;
        }
    }

    public void stop() {
        // Clearing the flag first lets the loop exit after its current read; join waits up to one
        // second before the recorder is stopped and released.
        recording.set(false);
        if (recordThread != null) {
            try { recordThread.join(1000); } catch (InterruptedException ignored) {}
            recordThread = null;
        }
        if (audioRecord != null) {
            try { audioRecord.stop(); audioRecord.release(); } catch (Exception ignored) {}
            audioRecord = null;
        }
        Log.i(TAG, "stopped");
    }

    private void recordLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] pcm = new short[BUFFER_SAMPLES];
        float[] floats = new float[BUFFER_SAMPLES];

        while (recording.get()) {
            int read = audioRecord.read(pcm, 0, BUFFER_SAMPLES);
            // A zero or negative return, which is an error code, drops the block and the loop
            // reads again.
            if (read <= 0) continue;

            for (int i = 0; i < read; i++) {
                // Dividing by 32768 maps -32768..32767 onto -1.0..about 0.99997.
                floats[i] = pcm[i] / 32768f;
            }

            // 序列化为 JSON 数组字符串
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < read; i++) {
                if (i > 0) sb.append(',');
                sb.append(floats[i]);
            }
            sb.append(']');
            // The string is built on this thread because pcm and floats are overwritten by the
            // next read; the posted lambda captures only the finished json.
            String json = sb.toString();

            if (webView != null) {
                webView.post(() -> {
                    // Checked again on the UI thread, since setWebView(null) may have run after
                    // the post.
                    if (webView != null) {
                        // The && guard skips the call when the page has not defined _onNativePcm.
                        webView.evaluateJavascript(
                            "window._onNativePcm&&window._onNativePcm(" + json + ")", null);
                    }
                });
            }
        }
    }

    public void setWebView(WebView wv) { this.webView = wv; }
}
