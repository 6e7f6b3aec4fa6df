/*
 * Plays sounds on two channels through MMAPI Players, driven by a fixed ring of commands per
 * channel. Callers queue commands through synchronized methods. A worker thread started by
 * initialize wakes about every 83 ms, drains each channel's ring in order and applies every
 * command to that channel's Player. The per-channel states mean 0 closed, 1 prepared or stopped, 2
 * playing and 3 paused. initialize must run before any other call. release stops and closes
 * everything and clears worker, which ends the run loop.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager
implements Runnable
{
  SoundManager(Game game)
  {
    this.game = game;
  }

  /**
   * Folds any index into 0 to 6 by repeated steps of 7, so 9 becomes 2 and -1 becomes 6.
   */
  final int wrapIndex(int index)
  {
    for (; index >= 7; index -= 7);
    for (; index < 0; index += 7);
    return index;
  }

  // Each channel has a ring of 7 entries, 5 ints per entry.
  final int slotOffset(int channel, int slot)
  {
    // Channel 1, slot 2 starts at 35 + 10 = 45; two channels of 35 ints each fill the 70-int
    // queueData.
    return channel * 7 * 5 + slot * 5;
  }

  /**
   * An entry holds command, sound, priority, volume and loops. Codes, as processQueue reads them:
   * 1 prepare, 2 close, 3 play, 4 stop, 5 pause, 6 resume. This method takes no lock itself;
   * enqueueSync supplies it.
   */
  final void enqueue(int channel, int command, int sound, int priority, int volume, int loops)
  {
    if (!active)
      return;
    int head = queueHead[channel];
    int size = queueSize[channel];
    // tail is the first free slot; with head 5 and size 3 it wraps to 1.
    int tail = wrapIndex(head + size);
    // A full ring drops its oldest entry, whose slot the new one takes.
    if (size == 7) {
      size -= 1;
      queueSize[channel] = size;
      queueHead[channel] = wrapIndex(head + 1);
    }
    // Cancel pending entries of the same command that the new one supersedes.
    for (int m = 0; m < size; m++) {
      // Walks back from the newest pending entry. Setting the command to 0 leaves the entry in
      // place, but 0 matches no case in processQueue, so it is dequeued and ignored. For codes 1
      // and 3, only entries whose priority is at or above the new one are cancelled: a pending
      // play at priority 5 is dropped by a new play at priority 2, but kept if the new one is at
      // 7.
      int offset = slotOffset(channel, wrapIndex(tail - m - 1));
      if ((queueData[offset] == command) && (((command != 3) && (command != 1)) || (queueData[offset + 2] >= priority)))
        queueData[offset] = 0;
    }
    int slot = slotOffset(channel, tail);
    // Written after the scan, so the new entry never cancels itself.
    queueData[slot] = command;
    queueData[slot + 1] = sound;
    queueData[slot + 2] = priority;
    queueData[slot + 3] = volume;
    queueData[slot + 4] = loops;
    queueSize[channel] += 1;
  }

  final synchronized void enqueueSync(int channel, int command, int sound, int priority, int volume, int loops)
  {
    enqueue(channel, command, sound, priority, volume, loops);
  }

  final void queueCommand(int channel, int command, int sound, int priority, int volume, int loops)
  {
    enqueueSync(channel, command, sound, priority, volume, loops);
  }

  final void queueSimpleCommand(int channel, int command)
  {
    queueCommand(channel, command, -1, -1, -1, -1);
  }

  // Copies the next entry into out[0..4] and the queue size before removal into out[5].
  final void dequeue(int channel, int[] out)
  {
    // When the ring is empty out[5] is 0 and out[0..4] keep their old contents, so callers must
    // test out[5] first.
    out[5] = queueSize[channel];
    if (queueSize[channel] > 0) {
      int offset = slotOffset(channel, queueHead[channel]);
      System.arraycopy(queueData, offset, out, 0, 5);
      queueHead[channel] = wrapIndex(queueHead[channel] + 1);
      queueSize[channel] -= 1;
    }
  }

  final synchronized void dequeueSync(int channel, int[] out)
  {
    dequeue(channel, out);
  }

  final void pollCommand(int channel, int[] out)
  {
    dequeueSync(channel, out);
  }

  final void initialize(int count)
  {
    players = new Player[2];
    currentSound = new int[2];
    priorities = new int[2];
    states = new int[2];
    volumes = new int[2];
    loopCounts = new int[2];
    // 70 ints is 2 channels times 7 slots times 5 fields.
    queueData = new int[70];
    queueHead = new int[2];
    queueSize = new int[2];
    commandBuffer = new int[6];
    for (int i = 0; i < 2; i++) {
      currentSound[i] = -1;
      queueHead[i] = 0;
      queueSize[i] = 0;
    }
    soundCount = count;
    soundData = new byte[soundCount][];
    mediaTypes = new int[soundCount];

    volume = 100;

    // active is set and the thread started only after every array exists, since run reads them at
    // once.
    active = true;
    worker = new Thread(this);
    worker.start();
  }

  final void release()
  {
    if (!active)
      return;
    // The channels are closed before active goes false, because closePlayer does nothing once
    // inactive.
    stopAll();
    for (int i = 0; i < 2; i++)
      closePlayer(i);

    players = null;

    active = false;
    for (int i = 0; i < soundCount; i++)
      soundData[i] = null;
    soundData = null;
    mediaTypes = null;

    currentSound = null;
    priorities = null;
    states = null;
    volumes = null;
    loopCounts = null;

    // Clearing worker ends the run loop after its current sleep.
    worker = null;
    queueData = null;
    queueHead = null;
    queueSize = null;

    commandBuffer = null;
    System.gc();
  }

  final void loadSound(byte[] data, int index)
  {
    loadSoundWithFlag(data, index, false);
  }

  final void loadSoundWithFlag(byte[] data, int index, boolean flag)
  {
    if (!active)
      return;
    soundData[index] = data;
    // Only the byte reference is kept; the media type is asked of the game at load time.
    mediaTypes[index] = game.getMediaType(index);
  }

  final boolean hasSound(int index)
  {
    if ((soundData != null) && (index < soundData.length) && (soundData[index] != null))
      return true;
    if ((prefetchedPlayers != null) && (index < prefetchedPlayers.length) && (prefetchedPlayers[index] != null))
      return true;
    return false;
  }

  final void releaseSound(int index)
  {
    if (!active)
      return;
    if (index < 0) {
      return;
    }
    soundData[index] = null;
    System.gc();
  }

  /**
   * A negative sound or zero volume queues nothing. The queued entry puts priority before volume
   * and loops last, not in this parameter order.
   */
  final void queuePlay(int channel, int sound, int loops, int volume, int priority)
  {
    if ((sound < 0) || (volume == 0))
      return;
    queueCommand(channel, 3, sound, priority, volume, loops);
  }

  final void queueStop(int channel)
  {
    queueSimpleCommand(channel, 4);
  }

  final void queuePause(int channel)
  {
    queueSimpleCommand(channel, 5);
  }

  final void queueResume(int channel)
  {
    queueSimpleCommand(channel, 6);
  }

  /**
   * A playing channel whose stored priority number is lower than the request keeps its sound:
   * playing at 1 blocks a request at 3. An open channel already on this sound is reused. Otherwise
   * the old Player is closed and a new one built from the stored bytes and MIME type. Failures in
   * realize or prefetch are swallowed, and the state still becomes 1.
   */
  final void preparePlayer(int channel, int sound, int priority)
  {
    if ((states[channel] == 2) && (priorities[channel] < priority))
      return;
    if ((currentSound[channel] == sound) && (states[channel] != 0))
      return;
    closePlayer(channel);
    if (players[channel] == null) {
      if (soundData[sound] == null)
        return;
      try {
        players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), game.getMimeType(mediaTypes[sound]));
      }
      catch (Exception e)
      {
      }
    }
    if (players[channel] == null)
      return;
    try {
      players[channel].realize();
    }
    catch (Exception e)
    {
    }
    try {
      players[channel].prefetch();
    }
    catch (Exception e)
    {
    }
    states[channel] = 1;
    currentSound[channel] = sound;
  }

  final void startPlayer(int channel, int sound, int priority, int loops, int level)
  {
    // suspension is checked again after preparing, which can take a while.
    if (Game.suspended)
      return;
    preparePlayer(channel, sound, priority);
    if (Game.suspended)
      return;
    if ((states[channel] != 1) || (players[channel] == null))
      return;
    Thread.yield();
    Thread.yield();

    // Loop count 0 means play forever, passed as -1, since MMAPI rejects 0. The level applied is
    // level × volume × 70 / 10000, so 100 and 100 give 70.
    if (loops == 0)
      players[channel].setLoopCount(-1);
    else
    {
      players[channel].setLoopCount(loops);
    }
    ((VolumeControl)players[channel].getControl("VolumeControl")).setLevel(level * volume * 70 / 10000);

    Thread.yield();

    try {
      players[channel].setMediaTime(0L);
    }
    catch (Exception e)
    {
    }
    try {
      players[channel].start();
    }
    catch (Exception e)
    {
    }
    Thread.yield();
    // The bookkeeping is updated even if start threw.
    states[channel] = 2;
    volumes[channel] = level;
    loopCounts[channel] = loops;
    priorities[channel] = priority;
    currentSound[channel] = sound;
  }

  final void stopPlayer(int channel)
  {
    if (players[channel] == null)
      return;
    try {
      players[channel].stop();
    }
    catch (Exception e)
    {
    }
    states[channel] = 1;
    // With currentSound at -1, replaying the same sound makes preparePlayer rebuild the Player.
    currentSound[channel] = -1;
  }

  final void pausePlayer(int channel)
  {
    // Only a playing channel pauses, and only a paused one resumes.
    if (states[channel] != 2)
      return;
    if (players[channel] == null)
      return;
    try {
      players[channel].stop();
    }
    catch (Exception e)
    {
    }
    states[channel] = 3;
  }

  final void resumePlayer(int channel)
  {
    if (states[channel] != 3)
      return;
    if (players[channel] == null)
      return;
    try {
      players[channel].start();
    }
    catch (Exception e)
    {
    }
    states[channel] = 2;
  }

  final void ensureWorker()
  {
    // Restarts a dead worker, but not after release, which clears worker.
    if ((worker != null) && (!worker.isAlive())) {
      worker = new Thread(this);
      worker.start();
    }
  }

  final void processQueue()
  {
    // busy keeps the worker and a direct stopAll call from draining the queues at the same time.
    synchronized (this) {
      if (busy)
        return;
      busy = true;
    }
    if (!active) {
      return;
    }
    for (int i = 0; i < 2; i++) {
      pollCommand(i, commandBuffer);
      if (commandBuffer[5] > 0)
      {
        boolean notStarted = false;
        // A channel marked playing whose Player has stopped, for example at the end of a sound,
        // drops to 1, so preparePlayer's priority check no longer blocks new sounds.
        if (states[i] == 2)
          try {
            notStarted = !isStarted(i);
          }
          catch (Exception e)
          {
            notStarted = true;
          }
        if (notStarted)
          states[i] = 1;
        // Drains the whole ring in FIFO order; the loop ends once a poll reports an empty ring.
        do
        {
          try
          {
            switch (commandBuffer[0]) {
            case 1:
              preparePlayer(i, commandBuffer[1], commandBuffer[2]);
              break;
            case 3:
              // Buffer field 4 is loops and field 3 is volume, so they are swapped back into
              // startPlayer's order here.
              startPlayer(i, commandBuffer[1], commandBuffer[2], commandBuffer[4], commandBuffer[3]);
              break;
            case 4:
              stopPlayer(i);
              break;
            case 2:
              closePlayer(i);
              break;
            case 5:
              pausePlayer(i);
              break;
            case 6:
              resumePlayer(i);
            }
          }
          catch (Exception e)
          {
          }
          pollCommand(i, commandBuffer);
        }while (commandBuffer[5] > 0);
      }
    }
    busy = false;
  }

  public final void run()
  {
    while (worker != null) {
      long start = System.currentTimeMillis();
      processQueue();
      long interval = 83L;
      long now = System.currentTimeMillis();
      // If the clock went backwards the elapsed time counts as 0. The sleep is max(1, 83 −
      // elapsed), so 30 ms of work gives a 53 ms sleep.
      long earliest = start < now ? start : now;
      try {
        Thread.sleep(1L > interval - (now - earliest) ? 1L : interval - (now - earliest));
      }
      catch (Exception e)
      {
      }
    }
  }

  protected final boolean isStarted(int channel)
  {
    if (!active) {
      return false;
    }
    if ((channel >= 2) || (players[channel] == null)) {
      return false;
    }
    if (players[channel].getState() != Player.STARTED) {
      return false;
    }
    return true;
  }

  /**
   * Each teardown step has its own try, so a failing stop does not skip deallocate or close. The
   * state resets to 0 even when there is no Player.
   */
  final void closePlayer(int channel)
  {
    if (!active)
      return;
    if (players[channel] != null) {
      try {
        try {
          players[channel].stop();
        }
        catch (Exception e)
        {
        }
        try {
          players[channel].deallocate();
        }
        catch (Exception e)
        {
        }
        try {
          players[channel].close();
        }
        catch (Exception e)
        {
        }
      }
      catch (Exception e)
      {
      }
      players[channel] = null;
      System.gc();
    }
    states[channel] = 0;
    currentSound[channel] = -1;
  }

  final void stopAll()
  {
    for (int i = 0; i < 2; i++)
      queueStop(i);
    // While Game.suspended is set, the queued stops are applied at once on the calling thread
    // instead of on the worker's next pass.
    if (Game.suspended)
      processQueue();
  }

  final int getCurrentSound(int channel)
  {
    if (!active)
      return -1;
    if (currentSound != null)
      return currentSound[channel];
    return -1;
  }

  final boolean needsRestart(int channel)
  {
    // True for an endless-loop channel with a sound assigned whose Player is not started; an
    // exception counts as not started.
    if ((loopCounts[channel] == 0) && (currentSound[channel] >= 0)) {
      boolean started = false;
      try {
        started = isStarted(channel);
      }
      catch (Exception e)
      {
      }
      if (!started)
        return true;
    }
    return false;
  }

  Game game;
  int volume;
  int soundCount;
  boolean active;
  byte[][] soundData;
  int[] mediaTypes;
  Player[] players;
  Player[] prefetchedPlayers;
  int[] currentSound;
  int[] priorities;
  /**
   * Per-channel codes: 0 closed, 1 prepared or stopped, 2 playing, 3 paused.
   */
  int[] states;
  int[] volumes;
  int[] loopCounts;

  Thread worker;
  int[] queueData;
  int[] queueHead;
  int[] queueSize;
  boolean busy;
  /**
   * Reused six-int scratch buffer for pollCommand, touched only by processQueue.
   */
  int[] commandBuffer;
}
