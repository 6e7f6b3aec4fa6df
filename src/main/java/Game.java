/*
 * Loads the sound resources into a SoundManager when constructed, then its run loop queues the
 * music on channel 0 and repaints about ten times a second until stopped is set. While the static
 * suspended flag is set the loop keeps sleeping without repainting, so resume needs no new thread;
 * pause and resume also queue pause and resume for channels 0 and 1. The static helpers check for
 * and delete record stores by name, and onExit optionally releases the sound manager of
 * KoDHX.canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas. Its thread repaints the screen while the game runs, and its sound manager plays
 * the music on channel 0.
 */
final class Game
  extends Canvas
  implements Runnable, GameData, MimeTypes
{
  Game()
  {
    soundManager = new SoundManager(this);
    // The manager is sized with one slot per resource before the loop loads file i into slot i.
    soundManager.initialize(soundFiles.length);
    for (int i = 0; i < soundFiles.length; i++)
      soundManager.loadSound(readResource(soundFiles[i]), i);
  }

  /**
   * Copies the resource in 256-byte chunks; any exception, such as the NullPointerException from a
   * missing resource's null stream, is swallowed and the bytes read so far, possibly none, are
   * returned.
   */
  final byte[] readResource(String name)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      InputStream in = getClass().getResourceAsStream(name);
      byte[] buffer = new byte[256];
      for (int n = in.read(buffer); n > 0; n = in.read(buffer))
        out.write(buffer, 0, n);
      in.close();
    }
    catch (Exception e)
    {
    }
    return out.toByteArray();
  }

  final int getMediaType(int index)
  {
    // Index 0 gives media type 1, which getMimeType then maps through types[1].
    return soundTypes[index];
  }

  final String getMimeType(int type)
  {
    return types[type];
  }

  public final void run()
  {
    // Loop count 0 plays the music forever.
    soundManager.queuePlay(0, 0, 0, 100, 0);
    while (!stopped)
    {
      // Only the repaint is skipped while suspended; the loop and its sleep go on.
      if (!suspended)
        repaint();
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  protected final void paint(Graphics g)
  {
    // Colour 0 is black, filled over the whole canvas.
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  final void pause()
  {
    suspended = true;
    soundManager.queuePause(0);
    soundManager.queuePause(1);
  }

  final void resume()
  {
    suspended = false;
    soundManager.queueResume(0);
    soundManager.queueResume(1);
  }

  final void shutdown()
  {
    stopped = true;
  }

  static final void beforeExit()
  {
    suspended = true;
  }

  static final void onExit(boolean release)
  {
    if (release)
      KoDHX.canvas.soundManager.release();
  }

  static final boolean canRemove(String name)
  {
    // listRecordStores gives null when no store exists, which the loop guard treats as no match.
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; (names != null) && (i < names.length); i++)
      if (names[i].equals(name))
        return true;
    return false;
  }

  static final void remove(String name)
  {
    try
    {
      // Failures such as a missing or still open store are ignored.
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Resource names of the sounds and their media type numbers, which index MimeTypes.types.
   */
  static final String[] soundFiles = {"/music.mid"};
  static final int[] soundTypes = {1};

  static boolean suspended;
  static boolean pendingRemoval;
  static String removalTarget;

  SoundManager soundManager;
  boolean stopped;
}
