/*
 * Starts the MIDlet once in MicroEmulator's headless host and checks its lifecycle through the
 * shared statics of KoDHX and Game. The tests run in name order because each relies on what the
 * previous one left: the started canvas, then the paused and resumed state, then exit. await polls
 * a condition every 20 ms for up to five seconds and fails with the given message at the deadline.
 * musicPlaying and gameThreadRunning inspect the sound manager and the live thread stacks.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet's lifecycle in MicroEmulator's headless host, in order: start, pause and resume, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KoDHXTest
{
  /**
   * Guards against launching a second MIDlet; the method is synchronized because SoundManagerTest
   * calls it too.
   */
  private static boolean started;

  /** Starts the MIDlet once per JVM; the system class loader shares its statics with the tests. */
  static synchronized void startMidlet() throws InterruptedException
  {
    if (!started)
    {
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "KoDHX"});
      started = true;
    }
    // The wait runs on every call, not only after the launch, so callers never see a null canvas.
    await("the game canvas is created", () -> KoDHX.canvas != null);
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean())
    {
      // The condition is checked before the deadline, so one that already holds passes at once.
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private static boolean musicPlaying()
  {
    SoundManager sounds = KoDHX.canvas.soundManager;
    // Both the manager's own state for channel 0 and the player's state must agree.
    return sounds.states[0] == 2 && sounds.players[0].getState() == Player.STARTED;
  }

  private static boolean gameThreadRunning()
  {
    // Finds the game thread by a Game.run frame in any live thread, since the test holds no
    // reference to it.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      for (StackTraceElement frame : stack)
        if (frame.getClassName().equals("Game") && frame.getMethodName().equals("run"))
          return true;
    return false;
  }

  @BeforeClass
  public static void start() throws InterruptedException
  {
    startMidlet();
  }

  @Test
  public void test1StartShowsTheGameAndPlaysTheMusic() throws InterruptedException
  {
    assertSame(KoDHX.canvas, Display.getDisplay(KoDHX.instance).getCurrent());
    await("the music plays on channel 0", KoDHXTest::musicPlaying);
  }

  @Test
  public void test2PauseSuspendsAndResumePlaysOn() throws InterruptedException
  {
    Game canvas = KoDHX.canvas;
    SoundManager sounds = canvas.soundManager;
    await("the music plays on channel 0", KoDHXTest::musicPlaying);
    KoDHX.instance.pauseApp();
    assertTrue(Game.suspended);
    // State 3 together with a stopped player marks the paused channel.
    await("channel 0 pauses", () -> sounds.states[0] == 3 && !sounds.isStarted(0));
    KoDHX.instance.startApp();
    assertSame(canvas, KoDHX.canvas);
    assertSame(canvas, Display.getDisplay(KoDHX.instance).getCurrent());
    assertFalse(Game.suspended);
    await("the music plays on", KoDHXTest::musicPlaying);
  }

  @Test
  public void test3ExitRemovesThePendingStoreAndReleases() throws Exception
  {
    // The store exists before exit, so the later canRemove check shows it was deleted.
    RecordStore.openRecordStore("old-save", true).closeRecordStore();
    Game.pendingRemoval = true;
    Game.removalTarget = "old-save";
    SoundManager sounds = KoDHX.canvas.soundManager;
    // Checked first so that the final wait proves the thread ended during exit.
    assertTrue(gameThreadRunning());
    KoDHX.instance.destroyApp(true);
    assertFalse(Game.canRemove("old-save"));
    assertFalse(Game.pendingRemoval);
    assertNull(Game.removalTarget);
    assertFalse(sounds.active);
    assertNull(sounds.players);
    // The thread may still be inside its 100 ms sleep when destroyApp returns, so its end is
    // awaited.
    await("the game thread ends", () -> !gameThreadRunning());
  }
}
