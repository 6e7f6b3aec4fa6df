/*
 * Runs the MIDlet lifecycle around one shared Game canvas. The first startApp gets the Display,
 * creates the canvas, shows it and runs it on its own thread. Later starts show it again and
 * resume it. pauseApp reports the pause and then pauses the canvas. destroyApp runs Game's exit
 * hooks and a pending removal before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KoDHX
  extends MIDlet
{
  public KoDHX()
  {
    instance = this;
  }

  public final void startApp()
  {
    if (display == null)
      display = Display.getDisplay(this);
    if (canvas == null)
    {
      canvas = new Game();
      display.setCurrent(canvas);
      new Thread(canvas).start();
    }
    else
    {
      display.setCurrent(canvas);
      canvas.resume();
    }
  }

  public final void pauseApp()
  {
    notifyPaused();
    canvas.pause();
  }

  public final void destroyApp(boolean unconditional)
  {
    if (canvas != null)
    {
      Game.beforeExit();
      Game.onExit(true);
      canvas.shutdown();
    }
    // The flag is cleared before the check, so the removal is tried at most once.
    if (Game.pendingRemoval)
    {
      Game.pendingRemoval = false;
      if (Game.canRemove(Game.removalTarget))
      {
        Game.remove(Game.removalTarget);
        Game.removalTarget = null;
      }
    }
    notifyDestroyed();
  }

  static KoDHX instance;
  static Display display = null;
  static Game canvas = null;
}
