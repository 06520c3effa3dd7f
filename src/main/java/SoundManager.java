/*
 * Plays MIDI music and WAV effects through MMAPI Players indexed by sound id, with on/off flags
 * kept in records 1 and 2 of the GameEffect store. queueSound puts the id, loop flag and type in
 * shared statics, sets busy and starts a new thread on the single instance; run copies those
 * values, clears busy, stops the current players and releases the current MIDI and WAV ones before
 * starting the requested sound. The constructor must run before any static call, since it creates
 * the players and types arrays and sets instance and display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager implements Runnable {

    /**
     * The sound and music flags are overwritten from the store by loadSettings during
     * construction.
     */
    private static boolean soundEnabled = true;

    private static boolean musicEnabled = true;   

    private static boolean backlightEnabled = true;    

    private static Player[] players;

    
    /**
     * Ids of the current WAV and MIDI players, -1 when none; run leaves at most one of the two
     * set.
     */
    private static int wavIndex = -1;
    private static int midiIndex = -1;

    /**
     * pendingIndex, loop and the types entry carry a request from queueSound to run, guarded by
     * busy.
     */
    private static int pendingIndex;
    private static boolean loop;
    private static byte[] types;
    /**
     * True from queueSound until run has copied the pending values, so a second queueSound waits
     * instead of overwriting them.
     */
    private static boolean busy = false;
   
    private static SoundManager instance;
    private static Display display;

    protected SoundManager(final short numIds,final Display display)
    {
      // One player slot and one type slot per sound id, so ids must be below numIds.
      players=new Player[numIds];
      SoundManager.display=display;
      types=new byte[numIds];
      loadSettings();
      SoundManager.instance=this;
    }

    public static void loadPlayer(final int id, final byte type)
    {
      try {
        switch (type) {
        case 0:
          // Type 0 loads /id.mid as MIDI, type 1 loads /id.wav as WAV; any other type, or a
          // failure to create the player, leaves the slot as it was.
          players[id]=Manager.createPlayer(
            instance.getClass().getResourceAsStream("/"+id+".mid"),
            "audio/midi");
          break;
        case 1:
          players[id]=Manager.createPlayer(
            instance.getClass().getResourceAsStream("/"+id+".wav"),
            "audio/x-wav");
        }
      } catch (final Exception e)
      {
        //no-op
      }
    }

    private static void stopPlayer(final Player player) throws Exception
    {
      // Null and closed players are skipped, since stop on a closed Player throws.
      if ((player!=null)&&(player.getState()!=Player.CLOSED))
      {
        player.stop();
      }
    }

    private static void releasePlayer(final Player player) throws Exception
    {
      if ((player!=null)&&(player.getState()!=Player.CLOSED))
      {
        // deallocate returns a prefetched player to REALIZED, so run prefetches again before the
        // next start.
        player.deallocate();
      }
    }

    public static synchronized void playSound(final int id, final boolean loop)
    {
      // Looped sounds are the music
      if (soundEnabled&&(musicEnabled||!loop))
      {
        // Always queued as type 0, so playSound(3,false) plays /3.mid once when sound is on, while
        // playSound(3,true) also needs music on.
        queueSound(id,loop,(byte)0);
      }
    }

    public static synchronized void queueSound(final int id,
      final boolean loop,final byte type) {
      if (soundEnabled)
      {
        try {
            // Waiting releases the class lock, so the other sound calls go on meanwhile
            while (busy) SoundManager.class.wait(100);
            // Claimed before the thread starts; run clears it once it has copied the values.
            busy=true;
            SoundManager.loop=loop;
            pendingIndex=id;
            SoundManager.types[id]=type;
            // Each sound gets a fresh thread, but run is synchronized on the instance, so those
            // threads run one after another.
            new Thread(instance).start();
        } catch (final Exception ex)
        {
          //no-op
        }
      }
    }

    public static synchronized void stopSound(final int id)
    {
      try {
        // Only stops the player when id is the current one of its type; types[id] is the type it
        // was last queued with.
        switch (types[id]) {
        case 0:
          if (SoundManager.midiIndex==id)
          {
            stopPlayer(players[midiIndex]);
          }
          break;
        case 1:
          if (SoundManager.wavIndex==id)
          {
            stopPlayer(players[wavIndex]);
          }
          break;
        }
      } catch (final Exception ex)
      {
        //no-op
      }
    }

    public static void stopAll()
    {
      // Visits every loaded player, but stopSound only acts on the current MIDI and WAV ids.
      for (int i=0;i<players.length;i++)
      {
        if (players[i]!=null)
          stopSound(i);
      }
    }

    public static void vibrate()
    {
      try {
        // The duration is in milliseconds, here half a second.
        display.vibrate(500);
      } catch (final Exception ex)
      {
        //no-op
      }
    }

    public static void flashBacklight()
    {
      if (backlightEnabled)
      {
        display.flashBacklight(10000);
      }
    }

    private static void loadSettings()
    {
      // Record 1 holds the sound flag and record 2 the music flag, one byte each, nonzero meaning
      // on; a failed read returns {-1}, which counts as on.
      if (RecordStoreHelper.exists("GameEffect"))
      {
        final byte[] soundEnabledValue=
          RecordStoreHelper.readRecord("GameEffect",1);
        final byte[] musicEnabledValue=
          RecordStoreHelper.readRecord("GameEffect",2);
        // These setters also write the values back, and setSoundEnabled(false) calls stopAll,
        // which needs the players array the constructor has already made.
        setSoundEnabled(soundEnabledValue[0]!=0);
        setMusicEnabled(musicEnabledValue[0]!=0);
      }
      else
      {
        // A new store gets both flags on, matching the field defaults, as records 1 and 2 in the
        // order they are added.
        RecordStoreHelper.createRecordStore("GameEffect");
        RecordStoreHelper.addRecord("GameEffect",new byte[]{1});
        RecordStoreHelper.addRecord("GameEffect",new byte[]{1});
      }
    }

    public static boolean getSoundEnabled()
    {
      return soundEnabled;
    }

    public static void setSoundEnabled(final boolean flag)
    {
      // A failed write is ignored, so only the in-memory flag changes.
      RecordStoreHelper.setRecord("GameEffect",1,new byte[]{(byte)(flag?1:0)});
      soundEnabled=flag;

      // Turning sound off stops what is playing; turning it on starts nothing.
      if (!flag)
        stopAll();
    }

    public static boolean getMusicEnabled()
    {
      return musicEnabled;
    }

    public static void setMusicEnabled(final boolean flag)
    {
      RecordStoreHelper.setRecord("GameEffect",2,new byte[]{(byte)(flag?1:0)});
      // Turning music off does not stop a looped sound already playing; it only blocks later
      // looped playSound calls.
      musicEnabled=flag;
    }

  public synchronized void run(){
      try
      {
          // Read before busy is cleared, after which the next call may replace them
          final int pendingIndex=SoundManager.pendingIndex;
          final byte type=types[pendingIndex];
          final boolean loop=SoundManager.loop;
          busy = false;
          // Stops the current players before the type-specific release below.
          stopAll();

          switch (type)
          {
          case 0:
            // Starting MIDI releases both current players; the WAV index is cleared and the MIDI
            // index is replaced by the new id.
            if (SoundManager.wavIndex!=-1)
            {
              stopPlayer(players[SoundManager.wavIndex]);
              releasePlayer(players[SoundManager.wavIndex]);
              wavIndex=-1;
            }
            if (SoundManager.midiIndex!=-1)
            {
              stopPlayer(players[SoundManager.midiIndex]);
              releasePlayer(players[SoundManager.midiIndex]);
            }
            midiIndex=pendingIndex;
            break;
          case 1:
            if (SoundManager.wavIndex!=-1)
            {
              stopPlayer(players[SoundManager.wavIndex]);
              releasePlayer(players[SoundManager.wavIndex]);
            }
            if (SoundManager.midiIndex!=-1)
            {
              stopPlayer(players[SoundManager.midiIndex]);
              releasePlayer(players[SoundManager.midiIndex]);
              midiIndex=-1;
            }
            SoundManager.wavIndex=pendingIndex;
          }

          // A slot is created again when empty or closed; if loading fails it stays null and
          // nothing plays.
          if ((players[pendingIndex]==null)
            ||(players[pendingIndex].getState()==Player.CLOSED))
          {
            loadPlayer(pendingIndex,type);
          }

          if (players[pendingIndex]!=null)
          {
              // A player already PREFETCHED skips this; realized or deallocated ones load their
              // data here before start.
              if (players[pendingIndex].getState()!=Player.PREFETCHED)
                players[pendingIndex].prefetch();

              // A loop count of -1 repeats until stopped, 1 plays once.
              if (loop)
                players[pendingIndex].setLoopCount(-1);
              else
                players[pendingIndex].setLoopCount(1);

              players[pendingIndex].start();
          }
      } catch (final Exception ex)
      {     
        //no-op
      }
  }
}
