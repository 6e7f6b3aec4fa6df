/*
 * Each test builds its own two-channel SoundManager on the running canvas and stops its worker, so
 * queued commands stay put until the test calls processQueue or pollCommand. Slot 0 is loaded
 * through loadSound and slot 1 is filled by hand with the same data, letting tests play two
 * sounds. Game.suspended is saved and cleared before each test and restored afterwards because it
 * is static and shared with the running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SoundManager's rules, on a manager of its own whose worker is stopped, so each test applies the
 * queue itself with processQueue.
 */
public class SoundManagerTest
{
  private SoundManager sounds;
  private boolean wasSuspended;

  @Before
  public void setUp() throws InterruptedException
  {
    KoDHXTest.startMidlet();
    wasSuspended = Game.suspended;
    Game.suspended = false;
    sounds = new SoundManager(KoDHX.canvas);
    sounds.initialize(2);
    Thread worker = sounds.worker;
    // Waits for the worker thread to end after its field is cleared, so nothing drains the queue
    // during the test.
    sounds.worker = null;
    worker.join();
    byte[] music = KoDHX.canvas.readResource("/music.mid");
    sounds.loadSound(music, 0);
    sounds.soundData[1] = music;
    sounds.mediaTypes[1] = 1;
  }

  @After
  public void tearDown()
  {
    sounds.release();
    Game.suspended = wasSuspended;
  }

  private int pendingCommand(int slot)
  {
    // Reads the command code of the queue entry in that slot; here 3 marks a queued play and 0 one
    // that was cancelled.
    return sounds.queueData[sounds.slotOffset(0, slot)];
  }

  private void play(int channel, int sound, int loops, int priority)
  {
    sounds.queuePlay(channel, sound, loops, 100, priority);
    sounds.processQueue();
  }

  @Test
  public void newerPlayCancelsPendingPlaysWithPriorityValueNotLower()
  {
    sounds.queuePlay(0, 0, 0, 100, 1);
    sounds.queuePlay(0, 1, 0, 100, 2);
    // Priority 2 cancels the pending play at priority 2 but keeps the one at priority 1, and the
    // second play at 2 had left priority 1 alone.
    sounds.queuePlay(0, 0, 0, 100, 2);
    assertEquals(3, pendingCommand(0));
    assertEquals(0, pendingCommand(1));
    assertEquals(3, pendingCommand(2));
  }

  @Test
  public void fullQueueDropsItsOldestEntry()
  {
    // Eight plays into a queue of seven drop priority 1, so the polls return priorities 2 to 8 in
    // order from entry[2].
    for (int priority = 1; priority <= 8; priority++)
      sounds.queuePlay(0, 0, 0, 100, priority);
    assertEquals(7, sounds.queueSize[0]);
    int[] entry = new int[6];
    for (int priority = 2; priority <= 8; priority++) {
      sounds.pollCommand(0, entry);
      assertEquals(priority, entry[2]);
    }
  }

  @Test
  public void negativeSoundOrZeroVolumeQueuesNothing()
  {
    sounds.queuePlay(0, -1, 0, 100, 1);
    sounds.queuePlay(0, 0, 0, 0, 1);
    assertEquals(0, sounds.queueSize[0]);
  }

  @Test
  public void playingChannelKeepsItsSoundAgainstAHigherPriorityValue()
  {
    play(0, 0, 0, 1);
    Player playing = sounds.players[0];
    assertTrue(sounds.isStarted(0));
    // Priority value 2 cannot replace the sound playing at 1, while value 0 can, so a lower value
    // wins.
    play(0, 1, 0, 2);
    assertSame(playing, sounds.players[0]);
    assertEquals(0, sounds.getCurrentSound(0));
    play(0, 1, 0, 0);
    assertEquals(1, sounds.getCurrentSound(0));
    assertTrue(sounds.isStarted(0));
  }

  @Test
  public void stopAllWhileSuspendedStopsAtOnce()
  {
    play(0, 0, 0, 1);
    // While suspended, stopAll stops the player and clears the queue at once instead of queuing a
    // stop.
    Game.suspended = true;
    sounds.stopAll();
    assertFalse(sounds.isStarted(0));
    assertEquals(-1, sounds.getCurrentSound(0));
    assertEquals(0, sounds.queueSize[0]);
  }

  @Test
  public void needsRestartOnlyForAStoppedEndlessLoop() throws Exception
  {
    play(0, 0, 0, 1);
    // Loop count 0 on channel 0 against 1 on channel 1: only the stopped endless loop asks for a
    // restart.
    play(1, 1, 1, 1);
    assertFalse(sounds.needsRestart(0));
    sounds.players[0].stop();
    sounds.players[1].stop();
    assertTrue(sounds.needsRestart(0));
    assertFalse(sounds.needsRestart(1));
  }

  @Test
  public void releasedManagerIgnoresQueueAndLoadCalls()
  {
    // After release the queue and sound data are gone and later calls return without throwing.
    sounds.release();
    sounds.queuePlay(0, 0, 0, 100, 1);
    sounds.loadSound(new byte[1], 0);
    assertNull(sounds.queueData);
    assertNull(sounds.soundData);
  }
}
