package com.lz.ymh.music;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output, for the tests and the start. Robolectric's AudioTrack
 * leaves 16-bit writes unimplemented; this one takes them into a buffer of the track's size that
 * plays out at the sample rate while the track plays: a write blocks while the buffer is full and
 * playing, the head position counts the frames played, and flush drops what was not played.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  private long written;
  private long playedBase;
  private long startNanos;
  private boolean playing;

  private synchronized long played() {
    if (!playing) return playedBase;
    long frames = playedBase + (System.nanoTime() - startNanos) * track.getSampleRate() / 1_000_000_000L;
    return Math.min(written, frames);
  }

  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    int channels = track.getChannelCount();
    while (true) {
      int frames;
      synchronized (this) {
        long played = played();
        if (playing && played == written) { // underrun: playing resumes from here
          playedBase = written;
          startNanos = System.nanoTime();
        }
        frames = (int) Math.min(size / channels, native_get_buffer_size_frames() - (written - played));
        if (frames > 0 || !playing || !blocking) {
          if (frames <= 0) return 0;
          written += frames;
        }
      }
      if (frames > 0) {
        ByteBuffer bytes = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, frames * channels);
        return native_write_byte(bytes.array(), 0, bytes.capacity(), format, blocking) / 2;
      }
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return 0;
      }
    }
  }

  @Implementation
  protected synchronized void native_start() {
    playedBase = played();
    startNanos = System.nanoTime();
    playing = true;
  }

  @Implementation
  protected synchronized void native_pause() {
    playedBase = played();
    playing = false;
  }

  @Implementation
  protected void native_stop() {
    native_pause();
  }

  @Override
  @Implementation
  protected synchronized void flush() {
    super.flush();
    written = 0;
    playedBase = 0;
    startNanos = System.nanoTime();
  }

  @Override
  @Implementation
  protected int getPlaybackHeadPosition() {
    return (int) played();
  }
}
