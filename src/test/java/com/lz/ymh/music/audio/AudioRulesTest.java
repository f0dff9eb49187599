/*
 * Checks RingBuffer and AudioClock only through their public calls: ring writes and reads that
 * wrap past the end, overflow that stops one slot short of capacity, and a clock that holds while
 * paused, jumps on seek, clamps a negative pause to zero and scales display time by tempo.
 */
package com.lz.ymh.music.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ring buffer and clock that the engine's tracks and transport rest on. */
public class AudioRulesTest {
  /**
   * Consecutive values let a read prove both order and position, e.g. ramp(990, 3) is 990, 991,
   * 992.
   */
  private static float[] ramp(int from, int n) {
    float[] values = new float[n];
    for (int i = 0; i < n; i++) values[i] = from + i;
    return values;
  }

  @Test
  public void ringBufferWrapsAroundInOrder() {
    RingBuffer ring = new RingBuffer(10); // at least 1024
    assertEquals(1000, ring.write(ramp(0, 1000), 0, 1000));
    float[] out = new float[1000];
    assertEquals(990, ring.read(out, 0, 990));
    // Only 10 values remain unread, so 100 more make 110 available, and asking for 200 yields
    // exactly those 110, numbered 990 to 1099.
    assertEquals(100, ring.write(ramp(1000, 100), 0, 100));
    assertEquals(110, ring.available());
    assertEquals(110, ring.read(out, 0, 200));
    assertArrayEquals(ramp(990, 110), java.util.Arrays.copyOf(out, 110), 0f);
    assertEquals(0, ring.read(out, 0, 1));

    assertEquals(1000, ring.writeSilence(1000));
    assertEquals(1000, ring.read(out, 0, 1000));
    assertArrayEquals(new float[1000], out, 0f);
  }

  @Test
  public void ringBufferKeepsOneSlotFreeOnOverflow() {
    RingBuffer ring = new RingBuffer(1024);
    // 2000 offered into 1024 slots accepts 1023, so no slot is free and later writes, silence
    // included, return 0.
    assertEquals(1023, ring.write(ramp(0, 2000), 0, 2000));
    assertEquals(0, ring.free());
    assertEquals(0, ring.write(ramp(0, 1), 0, 1));
    assertEquals(0, ring.writeSilence(5));
    ring.reset();
    assertEquals(0, ring.available());
    assertEquals(1023, ring.free());
  }

  @Test
  public void clockPausesResumesSeeksAndScalesByTempo() throws Exception {
    AudioClock clock = new AudioClock();
    clock.start();
    Thread.sleep(50);
    clock.pause();
    long paused = clock.elapsedMs();
    // Upper bounds are loose because sleep may overshoot.
    assertTrue(paused >= 50 && paused < 500);
    Thread.sleep(50);
    assertEquals(paused, clock.elapsedMs());
    clock.start();
    assertTrue(clock.elapsedMs() >= paused && clock.elapsedMs() < paused + 100);

    clock.seekToNanos(2_000_000_000L);
    assertTrue(clock.elapsedMs() >= 2000 && clock.elapsedMs() < 2100);
    // The clock is left paused, so elapsed time stays exactly at the 1 s seek below, and 1 s at
    // tempo 1.5 shows 1.5 s.
    clock.pauseAtNanos(-5);
    assertEquals(0, clock.elapsedNanos());
    clock.seekToNanos(1_000_000_000L);
    clock.setTempo(1.5);
    assertEquals(1.5, clock.displayTimeSec(), 1e-9);
    clock.stop();
    assertEquals(0, clock.elapsedNanos());
    assertFalse(clock.isRunning());
  }
}
