package com.lz.ymh.music;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the page's part against MainActivity as Robolectric starts it: calls the bridges that
 * MainActivity registered on its WebView, runs the main looper while background work finishes and
 * records each JavaScript call the activity sends back to the page.
 */
final class PageHost {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  /** Every script the activity evaluated in the page, in order. */
  final List<String> js = new ArrayList<>();
  private String lastJs;

  private PageHost(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    this.webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  static PageHost start() {
    // Each test is a new device, but FileProvider keeps the roots of the first one's data dir
    try {
      java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
      roots.setAccessible(true);
      ((java.util.Map<?, ?>) roots.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    // The microphone: a 440 Hz tone, read in real time
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private long frame;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        try {
          Thread.sleep(size * 1000L / 44100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        for (int i = 0; i < size; i++, frame++) {
          data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / 44100.0));
        }
        return size;
      }
    });
    return new PageHost(Robolectric.buildActivity(MainActivity.class).setup());
  }

  String loadedUrl() {
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** Calls bridge.method with arguments converted from text to the method's parameter types. */
  Object call(String bridge, String method, String... args) throws Exception {
    Object target = shadowOf(webView).getJavascriptInterface(bridge);
    if (target == null) throw new IllegalArgumentException("no bridge " + bridge);
    for (Method m : target.getClass().getMethods()) {
      if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
      Class<?>[] types = m.getParameterTypes();
      Object[] values = new Object[args.length];
      for (int i = 0; i < args.length; i++) values[i] = convert(args[i], types[i]);
      Object result = m.invoke(target, values);
      record();
      return result;
    }
    throw new IllegalArgumentException("no method " + bridge + "." + method + "/" + args.length);
  }

  private static Object convert(String text, Class<?> type) {
    if (type == int.class) return Integer.parseInt(text);
    if (type == long.class) return Long.parseLong(text);
    if (type == double.class) return Double.parseDouble(text);
    if (type == float.class) return Float.parseFloat(text);
    if (type == boolean.class) return Boolean.parseBoolean(text);
    return text;
  }

  /** Runs the main looper for about ms milliseconds so that background work can post back. */
  void settle(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    do {
      runLooper();
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
    runLooper();
  }

  /** Runs the main looper until a script calling fn reaches the page, or timeoutMs passes. */
  boolean await(String fn, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (System.currentTimeMillis() < end) {
      runLooper();
      if (sent(fn)) return true;
      Thread.sleep(10);
    }
    return false;
  }

  /** Whether a script calling window.fn was sent to the page. */
  boolean sent(String fn) {
    return js.stream().anyMatch(s -> s.contains("window." + fn + "("));
  }

  private void runLooper() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    while (!looper.isIdle()) {
      looper.runOneTask();
      record();
    }
  }

  private void record() {
    String last = shadowOf(webView).getLastEvaluatedJavascript();
    if (last != null && last != lastJs) js.add(last);
    lastJs = last;
  }

  /** GETs path from the AssetServer; returns the status code and the body. */
  static Object[] fetch(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    int code = c.getResponseCode();
    byte[] body = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
    c.disconnect();
    return new Object[] {code, body};
  }

  /** A 16-bit PCM WAV holding a sine of hz (0 gives silence). */
  static byte[] wav(int rate, int channels, int frames, double hz) {
    int size = frames * channels * 2;
    ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
        .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
        .putShort((short) (channels * 2)).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
    for (int i = 0; i < frames; i++) {
      short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
      for (int c = 0; c < channels; c++) b.putShort(s);
    }
    return b.array();
  }

  /** Base64 as the page sends binary data over the bridges. */
  static String base64(byte[] bytes) {
    return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
  }
}
