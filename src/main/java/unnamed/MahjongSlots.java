/*
 * Keeps the player's records for each game mode (best score, best time, highest level, win count)
 * in seven slot objects, alongside static unlock flags, combo and streak bests, and a resume
 * snapshot for mode 2 runs. slotIndex maps GameScreen.gameMode and modeVariant to a slot, and
 * update, activate and resumeFrom read GameScreen.current through that mapping. loadNames must run
 * before reset or load, because buildQpFlags reads nameTable and load gives up while qpEntries is
 * null. save and load walk one fixed field order, using one byte per flag and big-endian ints. The
 * stored flag arrays carry no lengths, so the in-memory array lengths must match those at save
 * time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class MahjongSlots implements GameConstants {

  /**
   * Equals backgroundCount, one past the last index of backgroundLocked, so it never matches a
   * real background index.
   */
  public static final int                    RANDOM_BACKGROUND        = IdTable.backgroundCount;

  public static boolean           hintsOn          = true;
  
  /**
   * Rows of Name.txt split on '|'. Field 1 is checked for a "QP" prefix and field 2 supplies
   * display names.
   */
  public static String[][]                   nameTable;
  /**
   * One flag per nameTable row, true when that row's field 1 starts with "QP". load also treats
   * null here as "names not loaded yet".
   */
  public static boolean[] qpEntries;
  
  /**
   * Fourteen flags, all true after initSlots, cleared one by one through claimOnce with ids 100 to
   * 113.
   */
  public static boolean[]                    tileLocked;
  /**
   * Nine flags set only by claim and persisted by save.
   */
  public static boolean[]                    claimed;
  
  public static boolean[]                    backgroundLocked;
  
  public static boolean                      ready;
  /**
   * Running total of record changes over all update calls. reset sets it to 0 and save persists
   * it.
   */
  public static int                          changeCount;
  public static int                          chosenBackground                = RANDOM_BACKGROUND;

  public static int                          bestCombo;
  public static int                          bestStreak;
  public static int                          index;

  /**
   * One object per slot index. It stays null until initSlots runs from reset or load.
   */
  public static MahjongSlots[] instances;

  /**
   * Flags from the latest update only. Index 0 marks a time, 3 a score, 4 an accumulated score, 5
   * a combo, 6 a streak and 7 a level.
   */
  private static boolean[]                   changes;

  public int                                 wins;
  private int                                bestScore;
  /**
   * -1 means no level recorded, and describeSlot shows texts[21] for it.
   */
  public int                                 highestLevel            = -1;
  /**
   * -1 means no time recorded yet, which update and describeSlot both check.
   */
  private int                                bestTime            = -1;
  
  /**
   * Counter used only while the class initializes, to number the slot constants.
   */
  private static int                         slotCounter         = 0;
  public        static final int             SLOT_MODE0          = slotCounter++;
  public        static final int             SLOT_MODE1          = slotCounter++;
  public        static final int             SLOT_CHALLENGE0            = slotCounter++;
  private static int                         SLOT_CHALLENGE1         = slotCounter++;
  private static int                         SLOT_CHALLENGE2  = slotCounter++;
  private static int                         SLOT_CHALLENGE3  = slotCounter++;
  public        static final int             SLOT_CHALLENGE4  = slotCounter++;
  public        static final int             SLOT_COUNT          = slotCounter;

  /**
   * The fields from here to savedLayout form the mode 2 resume snapshot that activate fills and
   * resumeFrom reads back. A savedLayout of Integer.MIN_VALUE means no layout is saved.
   */
  private boolean                            active;
  private int                                startLevel           = -1;
  private int                                startScore          = 0;
  private long                               startTime           = 0L;
  private int                                timeLeft            = -1;
  private int                                savedLayout       = Integer.MIN_VALUE;

  private static void initSlots() {
    // Returns early once slots exist, which is why reset nulls instances before calling this.
    if (instances != null) {
      return;
    }
    // The slot indices are handed out in declaration order, SLOT_MODE0 = 0 through SLOT_CHALLENGE4 = 6,
    // so SLOT_COUNT is 7. Reordering those constants changes which slot each mode uses and shifts
    // the saved record layout.
    instances = new MahjongSlots[SLOT_COUNT];
    for (int i = 0; i < SLOT_COUNT; i++) {
      instances[i] = new MahjongSlots();
    }

    ready = true;

    // Ids 100 to 113 index these 14 entries through claimOnce.
    tileLocked = new boolean[14];
    for (int i = 0; i < tileLocked.length; i++) {
      tileLocked[i] = true;
    }

    // Must follow the creation of tileLocked, because claimOnce clears entries in that array.
    for (int i = 0; i < GameConstants.claimIds.length; i++) {
      claimOnce(GameConstants.claimIds[i]);
    }

    // All nine entries start false.
    claimed = new boolean[9];

    // Every background starts locked except index 0.
    backgroundLocked = new boolean[IdTable.backgroundCount];
    for (int i = 0; i < backgroundLocked.length; i++) {
      if (i > 0) {
        backgroundLocked[i] = true;
      }
    }
  }

  /**
   * Restores every static default and rebuilds the slots and flags. nameTable must already be
   * filled by loadNames, because buildQpFlags dereferences it.
   */
  public static void reset() {
    instances = null;
    bestCombo = 0;
    bestStreak = 0;
    changeCount = 0;
    chosenBackground = RANDOM_BACKGROUND;
    hintsOn = true;
    index = 0;
    initSlots();
    buildQpFlags(nameTable);
  }

  public static MahjongSlots current() {
    // Returns null before the first reset or load. Otherwise the current mode and variant must map
    // to a slot, since slotIndex returns -1 for any other pair.
    if (instances == null) {
      return null;
    }
    return instances[slotIndex()];
  }

  /**
   * Folds the round just finished in GameScreen.current into the current slot and the global
   * bests. It reallocates changes on each call, so getChanges reports only this round.
   */
  public static void update() {
    int idx = slotIndex();
    MahjongSlots slot = instances[idx];
    changes = new boolean[11];

    int time;
    switch (GameScreen.gameMode) {
    case 0:
      if (!GameScreen.current.hasLost) {
        // Mode 0 records only rounds that were not lost, and each such round adds one win.
        if (slot.bestScore < GameScreen.current.roundScore) {
          slot.bestScore = GameScreen.current.roundScore;
          changes[3] = true;
        }
        // A negative bestTime means no time is recorded yet, so the first finished round always
        // sets it.
        if ((time = GameScreen.current.timer.getRemaining()) < slot.bestTime
            || slot.bestTime < 0) {
          slot.bestTime = time;
          changes[0] = true;
        }
        slot.wins++;
      }
      break;
    case 1:
      if (!GameScreen.current.hasLost) {
        // Mode 1 records only when the next level is allowed and adds no win. A level rise here
        // sets no change flag.
        if (GameScreen.current.isNextLevelAllowed) {
          int level = GameScreen.level;
          if (level > slot.highestLevel) {
            slot.highestLevel = GameScreen.level;
          }
          if (slot.bestScore < GameScreen.current.roundScore) {
            slot.bestScore = GameScreen.current.roundScore;
            changes[3] = true;
          }
          if ((time = GameScreen.current.timer.getRemaining()) < slot.bestTime
              || slot.bestTime < 0) {
            slot.bestTime = time;
            changes[0] = true;
          }
        }
      }
      break;
    case 2:
      // Variants 2, 3 and 4 record only the highest level cleared, through updateHighestLevel.
      if (GameScreen.modeVariant == 2) {
        slot.updateHighestLevel();
      } else if (GameScreen.modeVariant == 3) {
        slot.updateHighestLevel();
      } else if (GameScreen.modeVariant == 4) {
        slot.updateHighestLevel();
      } else if (GameScreen.modeVariant == 0) {
        // Variant 0 records time and level only for a round that was not lost. The level is stored
        // without setting a change flag.
        int level = 0;
        if (!GameScreen.current.hasLost) {
          level = GameScreen.level;
          if ((time = GameScreen.current.timer.getRemaining()) < slot.bestTime
              || slot.bestTime < 0) {
            slot.bestTime = time;
            changes[0] = true;
          }
          if (slot.highestLevel < level) {
            slot.highestLevel = level;
          }
        }
      } else if (GameScreen.modeVariant == 1) {
        int cleared;
        // If the round was lost, its level was not cleared, so the last level cleared is the one
        // before it.
        if (GameScreen.current.hasLost) {
          cleared = GameScreen.level - 1;
        } else {
          cleared = GameScreen.level;
        }
        if (slot.highestLevel < cleared) {
          slot.highestLevel = cleared;
          changes[7] = true;
        }
        // Variant 1 ranks by the score accumulated across levels rather than the round score.
        if (slot.bestScore < GameScreen.current.accumulatedScore) {
          slot.bestScore = GameScreen.current.accumulatedScore;
          changes[4] = true;
        }
      }
      // Any mode 2 round that was not lost counts a win, whatever the variant.
      if (!GameScreen.current.hasLost) {
        slot.wins++;
      }
      break;
    default:
      break;
    }

    // Combo and streak bests are global, shared by every slot.
    if (GameScreen.current.maxCombo > bestCombo) {
      changes[5] = true;
      bestCombo = GameScreen.current.maxCombo;
    }
    if (GameScreen.current.bestStreak > bestStreak) {
      bestStreak = GameScreen.current.bestStreak;
      changes[6] = true;
    }

    // Adds one per flag set. A new best score plus a new combo adds 2.
    for (int i = 0; i < changes.length; i++) {
      if (changes[i]) {
        changeCount++;
      }
    }
  }

  /**
   * Returns null when update has never run or set no flag. Otherwise it returns the live array
   * itself, not a copy.
   */
  public static boolean[] getChanges() {
    if (changes != null) {
      boolean noChange = true;
      for (int i = 0; i < changes.length; i++) {
        if (changes[i]) {
          noChange = false;
          break;
        }
      }
      if (noChange) {
        return null;
      } else {
        return changes;
      }
    }
    return null;
  }

  /**
   * Parses Name.txt only once; later calls keep the existing table.
   */
  public static final void loadNames() {
    if (nameTable == null) {
      String[] lines = ResourceLoader.readLines("/Name.txt");
      String[][] parts = new String[lines.length][];
      int columns = 0;
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i];
        // the column count is taken from the first line
        if (i == 0) {
          // The column count is the number of pipes, plus one unless the line ends with '|'.
          // "a|b|c" gives 3 columns and "a|b|" gives 2.
          for (int j = 0; j < line.length(); j++) {
            char c = line.charAt(j);
            if (c == '|') {
              columns++;
            }
          }
          if (line.charAt(line.length() - 1) != '|') {
            columns++;
          }
        }
        // Each row uses the first line's column count.
        parts[i] = new String[columns];
        int start = 0;
        int column = 0;
        for (int j = 0; j < line.length(); j++) {
          char c = line.charAt(j);
          if (c == '|') {
            parts[i][column++] = line.substring(start, j);
            start = j + 1;
          }
        }
        // A trailing field exists only when the line does not end with '|'.
        if (line.charAt(line.length() - 1) != '|') {
          parts[i][column] = line.substring(start);
        }
      }
      nameTable = parts;

      // Rebuilds the "QP" flags to match the new table's row count.
      buildQpFlags(parts);
    }
  }

  /**
   * Returns field 2 of the row found for level, with the text after the last '.' removed and
   * upper-cased. For example, "tile.png" becomes "TILE". It returns null when no row matches.
   */
  public static final String getDisplayName(int level) {
    int idx = GameScreen.findDpLayoutIndex(level);
    if (idx >= 0 && idx < nameTable.length) {
      if (nameTable[idx] != null) {
        String name = nameTable[idx][2];
        int pos = name.lastIndexOf('.');
        // pos > 0 keeps a name whose only dot is its first character, so ".cfg" becomes ".CFG".
        if (pos > 0) {
          name = name.substring(0, pos);
        }
        return name.toUpperCase();
      }
    }
    return null;
  }

  /**
   * Applies the same transform as getDisplayName, but indexes the row directly, with no layout
   * lookup and no bounds check.
   */
  public static final String getBaseName(int idx) {
    String name = nameTable[idx][2];
    int pos = name.lastIndexOf('.');
    if (pos > 0) {
      name = name.substring(0, pos);
    }
    return name.toUpperCase();
  }

  private static final void buildQpFlags(String[][] names) {
    qpEntries = new boolean[names.length];
    for (int i = 0; i < names.length; i++) {
      // Reads the first two characters of field 1, so every row's field 1 must hold at least two
      // characters.
      if (names[i][1].substring(0, 2).equals("QP")) {
        qpEntries[i] = true;
      }
    }
  }

  /**
   * Returns true only on the call that first sets the flag. Later calls return false and change
   * nothing.
   */
  protected static final boolean claim(int idx) {
    if (!claimed[idx]) {
      claimed[idx] = true;
      return true;
    }
    return false;
  }

  /**
   * Keeps the highest level cleared, using the same lost-round adjustment as the variant 1 case.
   */
  private final void updateHighestLevel() {
    int cleared = 0;
    if (GameScreen.current.hasLost) {
      cleared = GameScreen.level - 1;
    } else {
      cleared = GameScreen.level;
    }
    if (highestLevel < cleared) {
      // The flag is set together with the new level, so a level rise counts toward changeCount.
      changes[7] = true;
      highestLevel = cleared;
    }
  }

  /**
   * Builds two display lines for a slot, with '%' as the column separator. A missing record shows
   * texts[21]. A level is shown one-based, so a stored highestLevel of 0 displays as 1.
   */
  public static final String[] describeSlot(int idx) {
    StringBuffer line1 = new StringBuffer();
    StringBuffer line2 = new StringBuffer();
    String sep = " ";
    // Modes 0 and 1 build a small table: line1 holds the headers texts[36] and texts[35], and
    // line2 holds the values under them. A bestScore of 0 counts as no record.
    if (idx == SLOT_MODE0 || idx == MahjongSlots.SLOT_MODE1) {
      line1.append(Initializer.texts[36]);
      line1.append('%');
      line1.append('%');
      line1.append(Initializer.texts[35]);
      line1.append('%');
      line2.append('%');
      if (instances[idx].bestScore > 0) {
        line2.append(instances[idx].bestScore);
      } else {
        line2.append(Initializer.texts[21]);
      }
      line2.append('%');
      line2.append('%');
      if (instances[idx].bestTime >= 0) {
        line2.append(Clock.formatTime(instances[idx].bestTime));
      } else {
        line2.append(Initializer.texts[21]);
      }
    } else if (idx == SLOT_CHALLENGE1) {
      line1.append(Initializer.texts[18]);
      if (instances[idx].bestScore > 0) {
        line1.append(sep + instances[idx].bestScore);
      } else {
        line1.append(sep + Initializer.texts[21]);
      }
    } else if (idx == SLOT_CHALLENGE0) {
      line1.append(Initializer.texts[34]);
      if (instances[idx].bestTime >= 0) {
        line1.append(sep + Clock.formatTime(instances[idx].bestTime));
      } else {
        line1.append(sep + Initializer.texts[21]);
      }
    } else {
      // SLOT_CHALLENGE2 to SLOT_CHALLENGE4 show the highest level, one-based, followed by
      // texts[19].
      line1.append(Initializer.texts[20]);
      if (instances[idx].highestLevel >= 0) {
        line1.append(sep + (instances[idx].highestLevel + 1) + sep
            + Initializer.texts[19]);
      } else {
        line1.append(sep + Initializer.texts[21]);
      }
    }
    return new String[] { line1.toString(), line2.toString() };
  }

  /**
   * Joins both parts of describeSlot into one line, keeping each part only up to its first '\n'.
   * For the single-line slots line2 is empty, so the result ends in a space.
   */
  public static final String describeSlotText(int idx) {
    String[] parts = describeSlot(idx);
    StringBuffer line = new StringBuffer();
    for (int j = 0; j < parts[0].length(); j++) {
      if (parts[0].charAt(j) == '\n') {
        line.append(parts[0].substring(0, j)); // first part, up to the rows
                                               // separator
        break;
      }
    }
    // Also covers a part whose first character is '\n', where the loop appends nothing and the
    // whole part is taken instead.
    if (line.length() <= 0) {
      line.append(parts[0]);
    }
    line.append(' ');
    boolean separated = false;
    for (int j = 0; j < parts[1].length(); j++) {
      if (parts[1].charAt(j) == '\n') {
        line.append(parts[1].substring(0, j)); // second part, up to the rows
                                               // separator
        separated = true;
        break;
      }
    }
    if (!separated) {
      line.append(parts[1]);
    }
    return line.toString();
  }

  /**
   * Returns the snapshot to the same values the field initializers set.
   */
  protected final void resetState() {
    startLevel = -1;
    startScore = 0;
    startTime = 0L;
    timeLeft = -1;
    savedLayout = Integer.MIN_VALUE;
  }

  /**
   * activate and resetState clear this back to Integer.MIN_VALUE.
   */
  protected final void setSavedLayout(int layout) {
    savedLayout = layout;
  }

  protected final int getSavedLayout() {
    return savedLayout;
  }

  /**
   * Only mode 2 keeps snapshots. The stored snapshot values stay, but resumeFrom ignores an
   * inactive slot.
   */
  public static final void deactivate() {
    if (GameScreen.gameMode != 2) {
      return;
    }
    int idx = MahjongSlots.slotIndex();
    MahjongSlots inst = instances[idx];
    inst.active = false;
  }

  /**
   * Records the current level, accumulated score and elapsed time of the mode 2 run so resumeFrom
   * can restore them.
   */
  public static final void activate() {
    if (GameScreen.gameMode != 2) {
      return;
    }
    int idx = MahjongSlots.slotIndex();
    MahjongSlots inst = instances[idx];
    inst.active = true;
    inst.startLevel = GameScreen.level;
    inst.startScore = GameScreen.current.accumulatedScore;
    inst.startTime = GameScreen.current.timer.getElapsedMillis();
    inst.savedLayout = Integer.MIN_VALUE;

    // elapsed time in whole seconds, rounded up
    int seconds = (int) (inst.startTime / 1000 + 1);
    // For 2500 ms, 2 + 1 gives 3 seconds. For 3000 ms, 3 + 1 gives 4, and this step brings it back
    // to 3.
    if ((inst.startTime % 1000) == 0) {
      seconds--;
    }

    // The first activation subtracts from timeLimit, and later ones from the stored remainder.
    // With timeLimit 300 and 2500 ms elapsed, timeLeft becomes 297.
    if (inst.timeLeft < 0) {
      inst.timeLeft = GameScreen.current.timeLimit - seconds;
    } else {
      inst.timeLeft = inst.timeLeft - seconds;
    }
  }

  public static final boolean isActive() {
    return instances[slotIndex()].active;
  }

  /**
   * Returns false outside mode 2 or when the slot holds no active snapshot. Otherwise it restores
   * level and score, and for SDP mode also the timer.
   */
  public static final boolean resumeFrom() {
    if (GameScreen.gameMode != 2) {
      return false;
    }
    MahjongSlots slot = MahjongSlots.current();
    if (slot.active) {
      // startLevel holds the level at activation, so play resumes on the following level.
      GameScreen.level = slot.startLevel + 1;
      GameScreen.current.accumulatedScore = slot.startScore;

      if (GameScreen.isSdpMode()) {
        if (GameScreen.modeVariant == 0) {
          // Variant 0 restores an elapsed clock, truncating startTime to whole seconds. Variants 1
          // and 3 restore a countdown from timeLeft.
          GameScreen.current.timer = new Clock();
          GameScreen.current.timer.setElapsed((int) (slot.startTime / 1000));
        } else if (GameScreen.modeVariant == 1
            || GameScreen.modeVariant == 3) {
          GameScreen.current.timer = new Clock(slot.timeLeft);
        }
      }

      return true;
    }
    return false;
  }

  /**
   * Gives the level resumeFrom would set, without checking active or the mode.
   */
  public static final int getResumeLevel() {
    MahjongSlots slot = MahjongSlots.current();
    return slot.startLevel + 1;
  }

  /**
   * Returns -1 for any mode or variant pair outside the switch.
   */
  private static int slotIndex() {
    int gmode = GameScreen.gameMode;
    int idx = -1;
    int modeVar = GameScreen.modeVariant;
    switch (gmode) {
    case 0:
      idx = SLOT_MODE0;
      break;
    case 1:
      idx = SLOT_MODE1;
      break;
    case 2:
      if (modeVar == 2) {
        idx = SLOT_CHALLENGE2;
      } else if (modeVar == 3) {
        idx = SLOT_CHALLENGE3;
      } else if (modeVar == 4) {
        idx = SLOT_CHALLENGE4;
      } else if (modeVar == 0) {
        idx = SLOT_CHALLENGE0;
      } else if (modeVar == 1) {
        idx = SLOT_CHALLENGE1;
      }
      break;
    default:
      break;
    }
    return idx;
  }

  /**
   * Writes every record into one byte array under the name "mahjong_w810". load must read the
   * fields back in exactly this order.
   */
  public static final void save() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // Each flag takes one byte, 1 or -1, and each array is written without its length.
      baos.write(toBytes(qpEntries));
      baos.write(toBytes(tileLocked));
      baos.write(toBytes(claimed));
      baos.write(toBytes(backgroundLocked));
      baos.write(intToBytes(changeCount));
      baos.write(intToBytes(chosenBackground));
      baos.write(intToBytes(bestCombo));
      baos.write(intToBytes(bestStreak));
      MahjongSlots inst = MahjongSlots.instances[MahjongSlots.SLOT_MODE0];
      baos.write(intToBytes(inst.bestTime));
      baos.write(intToBytes(inst.bestScore));
      inst = MahjongSlots.instances[MahjongSlots.SLOT_MODE1];
      baos.write(intToBytes(inst.bestTime));
      baos.write(intToBytes(inst.bestScore));
      baos.write(intToBytes(inst.highestLevel));
      inst = MahjongSlots.instances[MahjongSlots.SLOT_CHALLENGE0];
      baos.write(intToBytes(inst.bestTime));
      inst = MahjongSlots.instances[MahjongSlots.SLOT_CHALLENGE1];
      baos.write(intToBytes(inst.bestScore));
      baos.write(intToBytes(inst.highestLevel));
      inst = MahjongSlots.instances[MahjongSlots.SLOT_CHALLENGE2];
      baos.write(intToBytes(inst.highestLevel));
      inst = MahjongSlots.instances[MahjongSlots.SLOT_CHALLENGE3];
      baos.write(intToBytes(inst.highestLevel));
      inst = MahjongSlots.instances[MahjongSlots.SLOT_CHALLENGE4];
      baos.write(intToBytes(inst.highestLevel));
      // Only the mode 2 slots, SLOT_CHALLENGE0 onward, carry resume snapshots.
      for (int i = MahjongSlots.SLOT_CHALLENGE0; i < MahjongSlots.SLOT_COUNT; i++) {
        inst = MahjongSlots.instances[i];
        baos.write(intToBytes(inst.active ? 1 : 0));
        baos.write(intToBytes(inst.startLevel));
        baos.write(intToBytes(inst.startScore));
        long n = inst.startTime;
        byte[] b = new byte[8];
        // Stores startTime big-endian, with b[0] as the most significant byte, matching the
        // eight-byte read in load.
        b[7] = (byte) (0xFF & n);
        b[6] = (byte) ((0xFF00 & n) >> 8);
        b[5] = (byte) ((0xFF0000 & n) >> 16);
        b[4] = (byte) ((0xFF000000L & n) >> 24);
        b[3] = (byte) ((0xFF00000000L & n) >> 32);
        b[2] = (byte) ((0xFF0000000000L & n) >> 40);
        b[1] = (byte) ((0xFF000000000000L & n) >> 48);
        b[0] = (byte) ((0xFF00000000000000L & n) >> 56);
        baos.write(b);
        baos.write(intToBytes(inst.timeLeft));
        baos.write(intToBytes(inst.savedLayout));
      }
      // Win counts follow for all seven slots, in slot order.
      for (int i = MahjongSlots.SLOT_MODE0; i < MahjongSlots.SLOT_COUNT; i++) {
        inst = MahjongSlots.instances[i];
        System.out.println(i + ":" + inst.wins);
        baos.write(intToBytes(inst.wins));
      }

      baos.write(intToBytes(MahjongSlots.ready ? 1 : 0));
      baos.write(intToBytes(MahjongSlots.hintsOn ? 1 : 0));
      GameCanvas.saveRecord("mahjong_w810", baos.toByteArray());
      baos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Ids map to tileLocked[id - 100], so only ids from 100 to 113 fit the 14 entries. Returns true
   * only on the first claim of an id that is not excluded.
   */
  public static final boolean claimOnce(int id) {
    if (isExcluded(id)) {
      return false;
    }
    int idx = id - 100;
    if (tileLocked[idx]) {
      tileLocked[idx] = false;
      return true;
    }
    return false;
  }
  
  /**
   * Linear scan of excludedIds. claimOnce refuses any id found here.
   */
  public static final boolean isExcluded(int id) {
    for (int i = 0; i < excludedIds.length; i++) {
      if (id == excludedIds[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false when names are not loaded or no record exists, leaving the defaults from
   * initSlots in place.
   */
  public static final boolean load() {
    if (qpEntries == null) {
      return false;
    }
    initSlots();
    byte[] buf = GameCanvas.loadRecord("mahjong_w810");
    if (buf == null) {
      return false;
    }
    int p = 0;
    // Each array's byte count comes from its current in-memory length, so a stored qpEntries must
    // have as many entries as Name.txt has rows now.
    int l = qpEntries.length;
    qpEntries = toBooleans(copyRange(buf, p, l));
    p += l;
    l = tileLocked.length;
    tileLocked = toBooleans(copyRange(buf, p, l));
    p += l;
    l = claimed.length;
    claimed = toBooleans(copyRange(buf, p, l));
    p += l;
    l = backgroundLocked.length;
    backgroundLocked = toBooleans(copyRange(buf, p, l));
    p += l;
    changeCount = readInt(buf, p);
    p += 4;
    chosenBackground = readInt(buf, p);
    p += 4;
    bestCombo = readInt(buf, p);
    p += 4;
    bestStreak = readInt(buf, p);
    p += 4;
    MahjongSlots inst = instances[MahjongSlots.SLOT_MODE0];
    inst.bestTime = readInt(buf, p);
    p += 4;
    inst.bestScore = readInt(buf, p);
    p += 4;
    inst = instances[MahjongSlots.SLOT_MODE1];
    inst.bestTime = readInt(buf, p);
    p += 4;
    inst.bestScore = readInt(buf, p);
    p += 4;
    inst.highestLevel = readInt(buf, p);
    p += 4;
    inst = instances[MahjongSlots.SLOT_CHALLENGE0];
    inst.bestTime = readInt(buf, p);
    p += 4;
    inst = instances[MahjongSlots.SLOT_CHALLENGE1];
    inst.bestScore = readInt(buf, p);
    p += 4;
    inst.highestLevel = readInt(buf, p);
    p += 4;
    inst = instances[MahjongSlots.SLOT_CHALLENGE2];
    inst.highestLevel = readInt(buf, p);
    p += 4;
    inst = instances[MahjongSlots.SLOT_CHALLENGE3];
    inst.highestLevel = readInt(buf, p);
    p += 4;
    inst = instances[MahjongSlots.SLOT_CHALLENGE4];
    inst.highestLevel = readInt(buf, p);
    p += 4;

    for (int i = MahjongSlots.SLOT_CHALLENGE0; i < MahjongSlots.SLOT_COUNT; i++) {
      inst = MahjongSlots.instances[i];
      int n = readInt(buf, p);
      p += 4;
      inst.active = n == 1;
      inst.startLevel = readInt(buf, p);
      p += 4;
      inst.startScore = readInt(buf, p);
      p += 4;
      // Rebuilds the eight-byte big-endian value. The 0xFFL masks stop sign extension of each
      // byte.
      inst.startTime = ((0xFFL & buf[p]) << 56)
          | ((0xFFL & buf[p + 1]) << 48) | ((0xFFL & buf[p + 2]) << 40)
          | ((0xFFL & buf[p + 3]) << 32) | ((0xFFL & buf[p + 4]) << 24)
          | ((0xFFL & buf[p + 5]) << 16) | ((0xFFL & buf[p + 6]) << 8)
          | (0xFFL & buf[p + 7]);
      p += 8;
      inst.timeLeft = readInt(buf, p);
      p += 4;
      inst.savedLayout = readInt(buf, p);
      p += 4;
    }

    for (int i = MahjongSlots.SLOT_MODE0; i < MahjongSlots.SLOT_COUNT; i++) {
      inst = MahjongSlots.instances[i];
      inst.wins = readInt(buf, p);
      System.out.println(i + ":" + inst.wins);
      p += 4;
    }

    ready = readInt(buf, p) == 1;
    p += 4;
    // The last field read, so p is not advanced after it.
    hintsOn = readInt(buf, p) == 1;
    return true;
  }

  /**
   * Maps 1 to true and -1 to false. A 0 byte also stays false by default.
   */
  private static boolean[] toBooleans(byte[] buf) {
    boolean[] result = new boolean[buf.length];
    for (int i = 0; i < buf.length; i++) {
      if (buf[i] < 0) {
        result[i] = false;
      } else if (buf[i] > 0) {
        result[i] = true;
      }
    }
    return result;
  }

  /**
   * false is written as -1, so no stored flag byte is ever 0.
   */
  private static byte[] toBytes(boolean[] flags) {
    byte[] result = new byte[flags.length];
    for (int i = 0; i < flags.length; i++) {
      if (flags[i]) {
        result[i] = 1;
      } else {
        result[i] = -1;
      }
    }
    return result;
  }

  /**
   * Big-endian split: 300 becomes 00 00 01 2C, and -1 becomes FF FF FF FF, which readInt turns
   * back into -1.
   */
  private static byte[] intToBytes(int n) {
    byte[] b = new byte[4];
    b[0] = (byte) ((0xFF000000 & n) >> 24);
    b[1] = (byte) ((0xFF0000 & n) >> 16);
    b[2] = (byte) ((0xFF00 & n) >> 8);
    b[3] = (byte) (0xFF & n);
    return b;
  }

  /**
   * Masking each byte with 0xFF undoes the byte's sign, so byte -1 contributes 255. The top byte
   * shifted by 24 restores the int's sign bit.
   */
  private static int readInt(byte[] buf, int p) {
    return (0xFF & buf[p]) << 24 | (0xFF & buf[p + 1]) << 16
        | (0xFF & buf[p + 2]) << 8 | (0xFF & buf[p + 3]);
  }

  /**
   * Copies len bytes starting at offset. The buffer must hold offset + len bytes.
   */
  private static byte[] copyRange(byte[] buf, int offset, int len) {
    byte[] range = new byte[len];
    for (int i = offset, j = 0; i < offset + len; i++, j++) {
      range[j] = buf[i];
    }
    return range;
  }
}
