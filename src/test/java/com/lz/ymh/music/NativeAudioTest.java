/*
 * Drives the _NativeAudio bridge through page.call, passing every argument as a string, and checks
 * its effects on what the page receives, on files in the cache, and on the PCM written to the
 * audio output. A Robolectric listener, added in start and removed in stop, appends every buffer
 * an AudioTrack writes to output. played, sounding, frequency and onsets then analyse that
 * stream's left channel. Tests build WAV songs with PageHost.wav, serve them from a local socket,
 * or register fake MediaExtractor tracks and decoders under the cache path the player copies
 * sources to, which cached recomputes.
 */
package com.lz.ymh.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.WindowManager;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** _NativeAudio as the page calls it, one test per job, then the rules those jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {
  /**
   * Recreated per test; tests clear page.js before awaiting the same callback again, so an earlier
   * call cannot satisfy the wait.
   */
  private PageHost page;
  /**
   * Every PCM byte written to any AudioTrack during the test, interleaved 16-bit little-endian; it
   * is locked on itself because the writes come from the player's thread while the test reads.
   */
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  /**
   * Registered statically on ShadowAudioTrack, so stop must remove it or it would keep collecting
   * into a finished test's buffer.
   */
  private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
      (track, bytes, format) -> {
        synchronized (output) {
          output.write(bytes, 0, bytes.length);
        }
      };

  @Before
  public void start() {
    page = PageHost.start();
    ShadowAudioTrack.addAudioDataListener(listener);
  }

  @After
  public void stop() {
    ShadowAudioTrack.removeAudioDataListener(listener);
    page.controller.pause().stop().destroy();
  }

  private Object audio(String method, Object... args) throws Exception {
    // Bridge methods take strings, so numbers and booleans go through String.valueOf: 0.015 is
    // sent as "0.015" and true as "true".
    String[] text = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
    return page.call("_NativeAudio", method, text);
  }

  /** Inits the engine with one stereo 44.1 kHz song of the given length, a sine of hz. */
  private void initSong(double seconds, double hz) throws Exception {
    File song = new File(page.activity.getCacheDir(), "song.wav");
    // Frames are seconds times 44100 rounded down; 1.0 s is 44100 stereo frames.
    Files.write(song.toPath(), PageHost.wav(44100, 2, (int) (44100 * seconds), hz));
    // init takes a JSON array of sources and a second JSON array with one entry per source.
    audio("init", "[\"" + song + "\"]", "[0]");
    // init reports onNativeReady asynchronously; the status checks that follow rely on waiting for
    // it.
    assertTrue(page.await("onNativeReady", 5000));
  }

  private void play() throws Exception {
    audio("playAll");
    // playAll reports onAudioStarted asynchronously, so timing checks begin only after it arrives.
    assertTrue(page.await("onAudioStarted", 5000));
  }

  private JSONObject status(int track) throws Exception {
    return new JSONObject((String) audio("getStatus", track));
  }

  private long time() throws Exception {
    // Returned as a boxed Long for track 0, the song in these tests.
    return (Long) audio("getCurrentTimeMs", 0);
  }

  /** The left channel of everything the engine wrote to the audio output so far. */
  private short[] played() {
    byte[] bytes;
    synchronized (output) {
      bytes = output.toByteArray();
    }
    // Two bytes per sample, then two samples per stereo frame, with the left sample at each even
    // index.
    short[] all = new short[bytes.length / 2];
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(all);
    short[] left = new short[all.length / 2];
    for (int i = 0; i < left.length; i++) left[i] = all[2 * i];
    return left;
  }

  /** The frequency of a tone that sounds in the given number of frames, from its zero crossings. */
  private static double frequency(short[] out, int frames) {
    int crossings = 0;
    // Counts rising zero crossings, one per cycle, and divides by the sounding time: 441 crossings
    // over 44100 frames gives 441 Hz.
    for (int i = 1; i < out.length; i++) if (out[i - 1] < 0 && out[i] >= 0) crossings++;
    return crossings * 44100.0 / frames;
  }

  /** The file the player caches a track's source in. */
  private File cached(int track, String url) {
    // Track 1 of .../vocal_1.m4a gives native_audio/track_1_ plus the hex of the string's hashCode
    // plus .m4a; the suffix is everything from the last dot, so callers pass URLs with no query.
    return new File(page.activity.getCacheDir(), "native_audio/track_" + track + "_"
        + Integer.toHexString(url.hashCode()) + url.substring(url.lastIndexOf('.')));
  }

  private static int sounding(short[] frames) {
    int n = 0;
    // A sample counts as sounding above 200 in magnitude, so silence and muted output count zero.
    for (short s : frames) if (Math.abs(s) > 200) n++;
    return n;
  }

  /** Frames where a click starts: loud after at least 1000 quiet frames. */
  private static List<Integer> onsets(short[] frames) {
    List<Integer> found = new ArrayList<>();
    // Starts at 1000 so a click at frame 0 counts as an onset.
    int quiet = 1000;
    for (int i = 0; i < frames.length; i++) {
      if (Math.abs(frames[i]) > 1000) {
        // A loud sample starts a click only after 1000 quiet ones; loud samples inside a click
        // just reset the count.
        if (quiet >= 1000) found.add(i);
        quiet = 0;
      } else {
        quiet++;
      }
    }
    return found;
  }

  /** A 100-sample click at half of full scale. */
  private static String click() {
    byte[] pcm = new byte[200];
    // Little-endian, so the high byte 0x40 makes each sample 0x4000 = 16384, half of 32768.
    for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = 0x40;
    return PageHost.base64(pcm);
  }

  @Test
  public void initLoadsTheTracks() throws Exception {
    initSong(1.0, 441);
    // getTrackCount comes back boxed; 1 autoboxes to match.
    assertEquals(1, audio("getTrackCount"));
    JSONObject status = status(0);
    assertEquals("READY", status.getString("state"));
    // 44100 frames at 44.1 kHz is 1000 ms.
    assertEquals(1000, status.getLong("durationMs"));
  }

  @Test
  public void initDownloadsTheTracks() throws Exception {
    byte[] song = PageHost.wav(44100, 2, 44100, 441);
    // Three connections are answered in turn: whole, then cut halfway, then whole.
    try (ServerSocket server = serve(song, false, true, false)) {
      String base = "http://localhost:" + server.getLocalPort();
      // The extension comes from the path, not from the query
      audio("init", "[\"" + base + "/song.wav?v=2\"]", "[0]");
      assertTrue(page.await("onNativeReady", 5000));
      assertEquals(1000, status(0).getLong("durationMs"));

      // A transfer cut halfway leaves no cache behind, so the next init downloads it whole
      String url = base + "/song.m4a";
      // The path the player copies this URL to; the fake AAC track is registered there so a
      // completed copy decodes.
      File cached = cached(0, url);
      MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(cached.getAbsolutePath()), format, song);
      // The first init meets the cut answer and the track ends in ERROR; the second gets the whole
      // body and is READY.
      for (String state : new String[] {"ERROR", "READY"}) {
        page.js.clear();
        audio("init", "[\"" + url + "\"]", "[0]");
        assertTrue(page.await("onNativeReady", 5000));
        assertEquals(state, status(0).getString("state"));
      }
      // The cache ends up holding the full body, not the half from the failed attempt.
      assertEquals(song.length, cached.length());
    }
  }

  /** Answers each request in turn with body, cutting the connection halfway where cut is set. */
  private static ServerSocket serve(byte[] body, boolean... cut) throws IOException {
    // Port 0 for a free port, a backlog of 4, bound to loopback only.
    ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      // Accepts one connection per entry in cut, then the thread ends and nothing accepts further
      // requests.
      for (boolean halfway : cut) {
        try (Socket s = server.accept()) {
          BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
          while (!request.readLine().isEmpty()) {}
          OutputStream out = s.getOutputStream();
          out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n")
              .getBytes(StandardCharsets.US_ASCII));
          // Content-Length always promises the full body, so a cut leaves the client short of what
          // it was told.
          out.write(body, 0, halfway ? body.length / 2 : body.length);
          out.flush();
          if (halfway) {
            Thread.sleep(300);
            // After a pause that lets the half body arrive, linger 0 makes the close send a reset
            // instead of a normal end of stream.
            s.setSoLinger(true, 0);
          }
        } catch (Exception e) {
          // Any failure, such as the socket closing when the test ends, stops serving.
          return;
        }
      }
    }).start();
    return server;
  }

  @Test
  public void compressedTracksPlayAtTheDecodersRateAndKeepTheirChannelsThroughASeek()
      throws Exception {
    // The container says 22050 Hz, as an HE-AAC one may; the decoder reports 44100 Hz
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(
        4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
          @Override
          public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
          }

          @Override
          public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // The decoder's output format reports 44100 Hz, against the 22050 Hz the container
            // declares below.
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
          }
        }));
    // Decoded: a 441 Hz sine on the left, silence on the right
    ByteBuffer pcm = ByteBuffer.allocate(44100 * 4).order(ByteOrder.LITTLE_ENDIAN);
    // One second of frames, 4 bytes each: a 441 Hz sine at amplitude 8000 on the left, zero on the
    // right.
    for (int i = 0; i < 44100; i++) {
      pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 441 * i / 44100))).putShort((short) 0);
    }
    File song = new File(page.activity.getCacheDir(), "song.m4a");
    // The source only has to exist; the bytes read come from the extractor track registered at its
    // cached copy's path.
    Files.write(song.toPath(), new byte[1]);
    String cached = cached(0, song.getAbsolutePath()).getAbsolutePath();
    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 2);
    // 1,000,000 µs is 1 s.
    format.setLong(MediaFormat.KEY_DURATION, 1_000_000);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(cached), format, pcm.array());
    audio("init", "[\"" + song + "\"]", "[0]");
    assertTrue(page.await("onNativeReady", 5000));

    // 15 ms is 330.75 frames: whole frames are skipped
    audio("seekAll", 0.015);
    play();
    page.settle(600);
    short[] out = played();
    int frames = sounding(out);
    // More than 10000 sounding left-channel frames after the seek means the sine stayed on the
    // left; if the channels were swapped, the left would be silent.
    assertTrue("sounding frames " + frames, frames > 10000);
    double hz = frequency(out, frames);
    // Rising crossings divided by sounding frames should read near the copied 441 Hz, within 400
    // to 500.
    assertTrue("frequency " + hz, hz > 400 && hz < 500);
  }

  @Test
  public void transportPlaysPausesSeeksAndStops() throws Exception {
    initSong(3.0, 441);
    play();
    page.settle(400);
    // After 400 ms of settling, any position from 100 to 1500 ms is accepted, to absorb start-up
    // delay.
    long playing = time();
    assertTrue("position " + playing, playing > 100 && playing < 1500);
    audio("pauseAll");
    long paused = time();
    page.settle(200);
    // A paused position stays fixed while 200 ms pass.
    assertEquals(paused, time());
    audio("seekAll", 1.5);
    assertEquals(1500L, time());
    // Right after a seek, both the reported and the raw time read the target exactly: 1.5 s gives
    // 1500 ms.
    assertEquals(1500L, audio("getRawTimeMs", 0));
    // Seeking track 0 alone to 0.2 s leaves getCurrentTimeMs at 1500.
    audio("seek", 0.2, 0);
    assertEquals(1500L, time());
    audio("stopAll");
    // stopAll rewinds to 0 and leaves the track STOPPED.
    assertEquals(0L, time());
    assertEquals("STOPPED", status(0).getString("state"));
  }

  @Test
  public void tempoAndPitchGoThroughSoundTouch() throws Exception {
    initSong(1.0, 441);
    // Double tempo, then up 12 semitones, one octave.
    audio("setTempo", 2.0);
    audio("setPitchSemitonesAll", 12);
    audio("seekAll", 0.0);
    play();
    page.settle(1500);
    short[] out = played();
    int frames = sounding(out);
    // At 2x tempo the 1 s song lasts about 0.5 s, about 22050 frames; the bounds allow 15000 to
    // 30000.
    assertTrue("sounding frames " + frames, frames > 15000 && frames < 30000);
    double hz = frequency(out, frames);
    // An octave above 441 Hz is 882 Hz; 800 to 960 leaves room for the time stretcher's error.
    assertTrue("frequency " + hz, hz > 800 && hz < 960);
  }

  @Test
  public void volumeScalesTheTrack() throws Exception {
    initSong(2.0, 441);
    // Volume 0 on track 0 before playing, so no sample crosses the 200 threshold.
    audio("setVolume", 0, 0.0);
    play();
    page.settle(400);
    assertEquals(0, sounding(played()));
    audio("setVolume", 0, 1.0);
    page.settle(600);
    // played() still includes the silent start, but samples written after volume 1 push the count
    // above zero.
    assertTrue(sounding(played()) > 0);
  }

  @Test
  public void loopRestartsTheTrackAtItsEnd() throws Exception {
    initSong(0.3, 441);
    audio("setLoop", 0, true);
    play();
    page.settle(1000);
    // More than 26460 sounding frames (0.6 s) in 1 s of settling means the 0.3 s song played at
    // least twice.
    assertTrue(sounding(played()) > 44100 * 0.6);
    assertTrue(status(0).getBoolean("isPlaying"));
  }

  @Test
  public void regionLoopHoldsThePositionUntilCleared() throws Exception {
    initSong(3.0, 441);
    // Loop from 200 ms to 500 ms.
    audio("setRegionLoop", 0.2, 0.5);
    play();
    page.settle(1000);
    long looped = time();
    // After 1 s of playing, the playhead is still inside the region rather than near 1000 ms.
    assertTrue("position " + looped, looped >= 200 && looped < 500);
    audio("clearRegionLoop");
    page.settle(600);
    // Once cleared, playback runs on past the region's end.
    assertTrue(time() >= 500);
  }

  @Test
  public void regionLoopBehindThePlayheadFoldsInAndAnInvalidOneClears() throws Exception {
    initSong(3.0, 441);
    play();
    page.settle(800);
    // The playhead is near 800 ms, past the new 100–300 ms region, and the call moves it into the
    // region at once.
    audio("setRegionLoop", 0.1, 0.3);
    long folded = time();
    assertTrue("position " + folded, folded >= 100 && folded < 300);
    // A region whose start equals its end is invalid and clears the loop; the position then reads
    // above 700 ms.
    audio("setRegionLoop", 0.5, 0.5);
    page.settle(100);
    assertTrue(time() > 700);
  }

  @Test
  public void metronomeClicksOnTheBeatsAtItsVolume() throws Exception {
    // 0 Hz makes the song silent, so only metronome clicks are loud.
    initSong(2.0, 0);
    // Beats at 0, 250, 500 and 750 ms, with a 100-sample click at 16384.
    audio("setMetronome", "[0,250,500,750]", 100, click());
    audio("setMetronomeVolume", 50);
    play();
    page.settle(1200);
    short[] out = played();
    List<Integer> beats = onsets(out);
    // One onset per beat; the 2 s song has no beats after 750 ms.
    assertEquals(4, beats.size());
    // 250 ms at 44100 Hz is 11025 frames.
    for (int i = 1; i < 4; i++) assertEquals(11025, beats.get(i) - beats.get(i - 1));
    // Metronome volume 50 halves the click: 16384 × 0.5 = 8192, within 2.
    assertEquals(8192, Math.abs(out[beats.get(0)]), 2);
  }

  @Test
  public void countInClicksBeforeTheSong() throws Exception {
    initSong(2.0, 0);
    audio("setMetronome", "[0,250]", 50, click());
    audio("playAllWithCountIn", 250, 2, 100);
    assertTrue(page.await("onCountInStarted", 3000));
    assertTrue(page.await("onAudioStarted", 3000));
    page.settle(500);
    short[] out = played();
    List<Integer> clicks = onsets(out);
    // Two count-in clicks, then the song's beats at 0 and 250 ms, all 11025 frames apart, so the
    // song starts one beat after the last count-in click.
    assertEquals(4, clicks.size());
    for (int i = 1; i < 4; i++) assertEquals(11025, clicks.get(i) - clicks.get(i - 1));
    // The count-in plays at its own gain, the song's beats at the metronome's volume
    assertEquals(16384, Math.abs(out[clicks.get(1)]), 2);
    assertEquals(8192, Math.abs(out[clicks.get(2)]), 2);
  }

  @Test
  public void countInWithoutAClickReportsAnError() throws Exception {
    initSong(1.0, 441);
    audio("playAllWithCountIn", 250, 2, 100);
    // No setMetronome call was made, so there is no click to count in with and the start is
    // refused.
    assertTrue(page.await("onAudioStartError", 1000));
  }

  @Test
  public void recordingSendsMicrophonePcmToThePage() throws Exception {
    // Without RECORD_AUDIO the call returns false and shows a dialog instead of recording.
    assertEquals(false, audio("startRecording"));
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals(true, audio("startRecording"));
    // Microphone PCM reaches the page through _onNativePcm.
    assertTrue(page.await("_onNativePcm", 3000));
    audio("stopRecording");
  }

  @Test
  public void vocalTracksAreAddedReplacedAndRemoved() throws Exception {
    initSong(1.0, 441);
    // Half a second of stereo 220 Hz: 22050 frames.
    byte[] vocal = PageHost.wav(44100, 2, 22050, 220);
    assertEquals(1, audio("addTrackFromPcm", PageHost.base64(vocal), 44100, 2));
    // A second vocal returns index 1 again and the count stays 2, so it replaces the existing
    // vocal instead of adding a third track.
    assertEquals(1, audio("addTrackFromPcm", PageHost.base64(vocal), 44100, 2));
    assertEquals(2, audio("getTrackCount"));

    byte[] head = Arrays.copyOf(vocal, 1000);
    byte[] tail = Arrays.copyOfRange(vocal, 1000, vocal.length);
    // The first chunk opens an upload and returns -1 while unfinished; the last chunk returns the
    // track index.
    assertEquals(-1, audio("addTrackFromPcmChunk", PageHost.base64(head), 44100, 2, true, false));
    assertEquals(1, audio("addTrackFromPcmChunk", PageHost.base64(tail), 44100, 2, false, true));
    // 22050 frames at 44100 Hz is 500 ms, so both chunks were joined whole.
    assertEquals(500, status(1).getLong("durationMs"));
    // A chunk with no upload started is refused
    assertEquals(-1, audio("addTrackFromPcmChunk", PageHost.base64(tail), 44100, 2, false, true));

    audio("removeTrack", 1);
    assertEquals(1, audio("getTrackCount"));
  }

  @Test
  public void encodedVocalIsDecodedIntoATrack() throws Exception {
    initSong(1.0, 441);
    byte[] encoded = new byte[44100 * 4 / 2];
    // Track 1's encoded source is vocal_1.m4a in the cache, and its copy under native_audio is
    // where the fake track is registered.
    File source = new File(page.activity.getCacheDir(), "vocal_1.m4a");
    String cached = cached(1, source.getAbsolutePath()).getAbsolutePath();
    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
    format.setLong(MediaFormat.KEY_DURATION, 500_000);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(cached), format, encoded);

    // Chunk index 0, both first and last; it returns track index 1, with the 500 ms duration from
    // the format.
    assertEquals(1, audio("addTrackFromEncodedChunk", PageHost.base64(encoded), "m4a", 0, true, true));
    JSONObject status = status(1);
    assertEquals("READY", status.getString("state"));
    assertEquals(500, status.getLong("durationMs"));
  }

  @Test
  public void resetForSessionDropsTheVocals() throws Exception {
    initSong(1.0, 441);
    // A 0.1 s vocal as track 1; resetForSession must leave only the song and no vocal_1.wav.
    audio("addTrackFromPcm", PageHost.base64(PageHost.wav(44100, 2, 4410, 220)), 44100, 2);
    page.js.clear();
    audio("resetForSession");
    assertTrue(page.await("onNativeReady", 3000));
    assertEquals(1, audio("getTrackCount"));
    assertFalse(new File(page.activity.getCacheDir(), "vocal_1.wav").exists());
  }

  @Test
  public void vocalIsEncodedToM4aServedFromCache() throws Exception {
    byte[] wav = PageHost.wav(44100, 1, 22050, 220);
    // A last chunk with no first one fails, with an error naming the unstarted encoder input.
    audio("encodeVocalM4aChunk", PageHost.base64(wav), false, true);
    assertTrue(page.await("_onVocalM4aEncodeError", 1000));
    assertTrue(page.js.stream().anyMatch(s -> s.contains("M4A encoder input was not started")));

    // 20000 bytes, then the rest, split inside the sample data.
    audio("encodeVocalM4aChunk", PageHost.base64(Arrays.copyOf(wav, 20000)), true, false);
    audio("encodeVocalM4aChunk", PageHost.base64(Arrays.copyOfRange(wav, 20000, wav.length)), false, true);
    assertTrue(page.await("_onVocalM4aEncoded", 5000));
    String sent = page.js.stream().filter(s -> s.contains("_onVocalM4aEncoded(")).findFirst().get();
    Matcher url = Pattern.compile("\"url\":\"([^\"]+)\"").matcher(sent);
    assertTrue(url.find());
    // The URL arrives JSON-escaped, so \/ is turned back into /.
    Object[] response = PageHost.fetch(url.group(1).replace("\\/", "/"));
    assertEquals(200, response[0]);
    assertTrue(((byte[]) response[1]).length > 0);
    // The reported size equals the byte count served.
    assertTrue(sent.contains("\"size\":" + ((byte[]) response[1]).length));
  }

  @Test
  public void keepScreenOnSetsTheWindowFlag() throws Exception {
    // Toggled on, then off, each read after settling.
    audio("keepScreenOn", true);
    page.settle(0);
    int flags = page.activity.getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    audio("keepScreenOn", false);
    page.settle(0);
    flags = page.activity.getWindow().getAttributes().flags;
    assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void destroyReleasesTracksAndCache() throws Exception {
    initSong(1.0, 441);
    audio("destroy");
    // destroy leaves no tracks and deletes the native_audio cache directory.
    assertEquals(0, audio("getTrackCount"));
    assertFalse(new File(page.activity.getCacheDir(), "native_audio").exists());
  }

  @Test
  public void wavHeadersAreRead() throws Exception {
    initSong(1.0, 441);
    // A data size of 0 falls back to the bytes in the file: 0.25 s of mono 22.05 kHz
    byte[] vocal = PageHost.wav(22050, 1, 5512, 220);
    // Offset 40 is the data chunk's size in a 44-byte header; zeroing it makes the reader use the
    // bytes actually present.
    ByteBuffer.wrap(vocal).order(ByteOrder.LITTLE_ENDIAN).putInt(40, 0);
    audio("addTrackFromPcm", PageHost.base64(vocal), 22050, 1);
    // 5512 frames at 22050 Hz is 249.97 ms, reported as 249.
    assertEquals(249, status(1).getLong("durationMs"));

    // The encoder walks the chunks, skipping an odd-sized one and its pad byte
    byte[] wav = PageHost.wav(44100, 1, 4410, 220);
    ByteArrayOutputStream padded = new ByteArrayOutputStream();
    padded.write(wav, 0, 36);
    // A LIST chunk holding 3 bytes, plus a pad byte to even length: 12 bytes in all, between fmt
    // and data.
    padded.write(new byte[] {'L', 'I', 'S', 'T', 3, 0, 0, 0, 1, 2, 3, 0});
    padded.write(wav, 36, wav.length - 36);
    encode(padded.toByteArray());
    assertTrue(page.await("_onVocalM4aEncoded", 5000));
    // So does the player, which takes 16-bit samples only
    assertEquals(1, audio("addTrackFromPcm", PageHost.base64(padded.toByteArray()), 44100, 1));
    // 4410 frames at 44100 Hz is 100 ms, so the LIST chunk was skipped rather than read as audio.
    assertEquals(100, status(1).getLong("durationMs"));
    // Offset 34 is bits per sample; 24-bit input is refused with -1.
    ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).putShort(34, (short) 24);
    assertEquals(-1, audio("addTrackFromPcm", PageHost.base64(wav), 44100, 1));
    // Only mono PCM16 RIFF input is taken
    encode(PageHost.wav(44100, 2, 4410, 220));
    assertTrue(page.await("_onVocalM4aEncodeError", 5000));
    assertTrue(page.js.stream().anyMatch(s -> s.contains("must be mono PCM16")));
    byte[] notRiff = PageHost.wav(44100, 1, 4410, 220);
    // Changing the first byte breaks the RIFF tag.
    notRiff[0] = 'X';
    encode(notRiff);
    // No callback is awaited here, so 500 ms of settling must be enough for the error text to
    // reach the page.
    page.settle(500);
    assertTrue(page.js.stream().anyMatch(s -> s.contains("Invalid WAV header")));
  }

  private void encode(byte[] wav) throws Exception {
    audio("encodeVocalM4aChunk", PageHost.base64(wav), true, true);
  }
}
