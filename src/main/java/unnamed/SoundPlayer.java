/*
 * Loads a sound bank from a stream and plays its entries by small sound ids. An entry is either
 * encoded audio or a single tone, and soundMap links ids 0 to 7 to those entries. At most one
 * Player is kept, in currentPlayer, with its id in currentSoundId. Id 0 loops without end, higher
 * ids play once, and an effect never replaces a sound that is still playing. loadSounds must run
 * first; until then playSound does nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
  /**
   * Holds the bank index for each id, with -1 meaning no sound. It stays null until loadSounds
   * runs.
   */
  private static int[]         soundMap                           = null;

  private static boolean       w910iQuirk                         = false;
  private static boolean       z750iQuirk                         = false;

  /**
   * Each entry is either a byte[] of encoded audio whose last byte indexes mimeTypes, or a
   * short[3] of note, duration and volume for Manager.playTone.
   */
  private static Object[]      sounds;

  /**
   * Indexed by the trailing format byte of an audio entry and prefixed with audio/, so a trailing
   * 0 gives audio/midi.
   */
  private static final String  mimeTypes[]                        =
                                                                  { "midi", "x-wav", "mpeg", "basic",
      "x-tone-seq", "x-mid","x-smaf","amr","amr-wb", };

  private static Player        currentPlayer;
  /**
   * Id of the sound held by currentPlayer, or -1 when there is none.
   */
  public static volatile int   currentSoundId                     = -1;

  private static volatile boolean initialised                     = false;

  /**
   * Shared listener registered on every player.
   */
  private static final SoundPlayer instance = new SoundPlayer();


  /**
   * Flags two handset models by the prefix of the upper-cased platform property. With no property,
   * both flags stay false.
   */
  public SoundPlayer()
  {
    try {
      String platform;
      if ((platform = System.getProperty("microedition.platform")) == null)
        return;

      w910iQuirk = platform
          .toUpperCase().startsWith("SONYERICSSONW910I");
      z750iQuirk = platform
          .toUpperCase().startsWith("SONYERICSSONZ750I"); 
    }
    catch (Exception exception) {
    }
  }

  public static void stop()
  {
    releasePlayer();
  }

  private static final void releasePlayer()
  {
    // A player is only torn down while a sound id is set, which is why playSound sets
    // currentSoundId to 0 before calling this.
    if (currentPlayer != null && currentSoundId >= 0) {
      try {
        currentPlayer.stop();
      }
      catch (Exception exception) {
      }
      try {
        currentPlayer.deallocate();
      }
      catch (Exception exception) {
      }
      try {
        currentPlayer.close();
      }
      catch (Exception exception) {
      }
      currentPlayer = null;
    }
    currentSoundId = -1;
  }

  public static void playSound(int scheduledSoundId)
  {
    // Ids outside 0 to 7, or with no mapped sound, are ignored.
    if (soundMap != null && scheduledSoundId >= 0 && scheduledSoundId < soundMap.length && soundMap[scheduledSoundId] >= 0) {
      // Sounds only play while soundEnabled is true.
      if (!GameCanvas.soundEnabled) {
        return;
      }
      // Id 0 is the looping background sound; any higher id is an effect played once.
      boolean isSfx = scheduledSoundId > 0;
      int soundIndex = soundMap[scheduledSoundId];
      try {
        if (currentSoundId >= 0) {
          if (currentPlayer != null) {
            int state = currentPlayer.getState();
            // The same sound already playing is left alone, and an effect never cuts into a
            // sound still playing.
            if (state == Player.STARTED) {
              if (scheduledSoundId == currentSoundId)
                return;

              if (isSfx)
                return;
              releasePlayer();
            }
          }
          // A player that has stopped playing is treated as finished, so its id is cleared and the
          // player is released below.
          currentSoundId = -1;
        }
        if (currentPlayer != null) {
          currentSoundId = 0;
          releasePlayer();
        }
        // Only audio entries get a Player kept in currentPlayer. A tone entry is played through
        // Manager.playTone and leaves no player or id behind.
        if (sounds[soundIndex] instanceof byte[]) {
          currentPlayer = createPlayer((byte[]) sounds[soundIndex]);
          if (currentPlayer != null) {
            handleLoop(currentPlayer, scheduledSoundId);
          }
          if (!startPlayer(currentPlayer)) {
            // A failed start clears the id, so the next call does not treat the sound as playing.
            currentSoundId=-1; 
            currentPlayer.removePlayerListener(instance);
            currentPlayer = null;
          } else {
            currentSoundId = scheduledSoundId;
          }

          return;
        }
        short[] tone = (short[]) sounds[soundIndex];
        try {
          Manager.playTone(tone[0], tone[1], tone[2]);
        }
        catch (Exception toneException) {
          toneException.printStackTrace();
        }
      }
      catch (Exception exception) {
      }
    }
  }

  /**
   * A loop count of -1 repeats without end, so id 0 loops while effects play once.
   */
  private static void handleLoop(Player player, int id)
  {
    int loopCount = 1;

    if (id <= 0)
      loopCount = -1;

    player.setLoopCount(loopCount);
  }

  /**
   * Returns true once playback has begun. On any failure it unhooks the listener, closes the
   * player and returns false; a null player also gives false.
   */
  private static boolean startPlayer(Player player)
  {
    if (player != null) {
      try {
        player.addPlayerListener(instance);
        player.prefetch();
        player.start();
        return true;
      }
      catch (Exception exception) {
      }
    }
    if (player != null) {
      try {
        player.removePlayerListener(instance);
      }
      catch (Exception exception) {
      }
      try {
        player.close();
      }
      catch (Exception closeException) {
      }
    }
    return false;
  }

  /**
   * The last byte of data picks the MIME type and is kept out of the stream. For 500 bytes ending
   * in 2, the first 499 are read as audio/mpeg. The player is realized before it is returned. If
   * creation or realizing fails, the player is closed and null is returned, and the stream is
   * closed either way.
   */
  private static final Player createPlayer(byte[] data)
  {
    Player player = null;
    InputStream input = new ByteArrayInputStream(data, 0, data.length - 1);

    try {
      try {
        player = Manager.createPlayer(input,
            "audio/" + mimeTypes[data[data.length - 1]]);
        player.realize();
        player.addPlayerListener(instance);
      }
      catch (Exception exception) {
        exception.printStackTrace();
        try {
          if (player != null)
            player.close();
          player = null;
        }
        catch (Exception closeException) {
          player = null;
        }
      }
    }
    finally  {
      try {
        input.close();
      }
      catch (IOException e) {}
    }
    return player;
  }

  /**
   * Reads a short count, then for each entry a type byte. Type 4 is a short size followed by size
   * + 1 bytes of audio, including the format byte; type 5 is a tone made of a byte, a short and a
   * byte. Next come a short number of ids, each a byte mapped to this entry, and a short that is
   * read and discarded. An unknown type ends loading and leaves later entries null. An exception
   * inside one entry is swallowed and the loop moves on.
   */
  public static final void loadSounds(DataInputStream stream)
  {
    try {
      Object sound = null;
      short count = stream.readShort();
      sounds = new Object[count];

      // Ids that no entry names stay -1. When two entries name the same id, the later one wins.
      soundMap = new int[8];
      for (int i = 0; i < soundMap.length; i++) {
        soundMap[i] = -1;
      }

      for (int i = 0; i < count; i++) {
        try {
          short size;
          int entries;

          switch (stream.readByte()) {
            case 0x4:
              size = stream.readShort();
              sound = new byte[size + 1];
              stream.readFully((byte[]) sound);
              break;
            case 0x5:
              short[] tone = new short[3];
              tone[0] = stream.readByte();
              tone[1] = stream.readShort();
              tone[2] = stream.readByte();
              sound = tone;
              break;
            default:
              return;
          }

          entries = stream.readShort();
          sounds[i] = sound;
          while (entries-- > 0) {
            byte soundId = stream.readByte();

            soundMap[soundId] = i;
          }
          stream.readShort();
        }
        catch (Exception exception) {}
      }
    }
    catch (Throwable thrown) {
      // Anything thrown outside the per-entry handling, such as a failed read of the count, leaves
      // the method unchanged, whether checked or not.
      throw SoundPlayer.<RuntimeException>rethrow(thrown);
    }

  }

  /**
   * Events are ignored; playSound follows playback through currentSoundId and Player.getState
   * instead.
   */
  public final void playerUpdate(Player player, String event, Object eventData)
  {
  }

  // Passes the original exception on unchanged without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
