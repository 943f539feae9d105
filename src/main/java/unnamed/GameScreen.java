/*
 * Runs one round of a tile-matching board game. runSetupStep is called with step 0 through 4. It
 * picks and reads a layout from layout.dat, paints the background once into a shared offscreen
 * image, builds the Board and sets mode-specific clocks and targets. After that, paint, update and
 * tick share the int state, which setState changes along with the frame period, soft keys, timer
 * pause and selection. Moves feed onMoveFinished and awardMatch, which raise combo, streak and
 * currentScore. checkLevelEnd, checkObjective and checkTimeUp settle the result once through
 * showResult, and handleRoundEnd, the result and reward states and onLevelFinished then set the
 * exit flags on StateHolder or wantsExit. Static fields hold the sprites, mode, level and
 * background shared with the rest of the program.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen for one level: setup runs in steps through runSetupStep, then paint, update and
 * tick dispatch on the int state. The states used here are -1 (free play), 1 and 13 (result
 * caption), 4 (board overlay), 5 (board keeps stepping until the combo window closes), 6 and 17
 * (board animation), 7 and 9 (timed board actions), 8 (level scene), 10 and 11 (in-game menus), 12
 * (objective dialog), 14 (level banner), 15 (results) and 16 (rewards).
 */
public final class GameScreen
implements GameConstants {
    public static boolean debugMode;
    /**
     * When true, useHint still spends a hint and starts state 7 even if hintsLeft is already 0 or
     * less, so the count can go below zero and the in-game menu then shows that value.
     */
    public static boolean cheatMode;
    public static int layerShift;
    /**
     * Frame period in milliseconds. setState recomputes it on each change and hands it to
     * GameCanvas.setFrameMillis as its last step, so a state's speed lasts until the next change.
     */
    public int frameMillis;
    /**
     * Taken from the constructor argument. When it is false, tick also updates
     * GameCanvas.hudRenderer every frame.
     */
    public boolean fullscreen;
    /**
     * Height of the header tile sprite (tileImages[50]), read in setup step 0. The background
     * picture is centred below it, and the board's top offset starts 20 pixels above it.
     */
    private int headerHeight;
    /**
     * One third of the screen width. It is both the width of the power bar frame and the scale of
     * its fill, which is powerBarWidth * progress / 100.
     */
    public final int powerBarWidth;
    public final int powerBarHeight;
    private static int footerHeight;
    /**
     * Set by the constructor to the newest instance. onButtonPressed acts on it and
     * releaseResources sets it back to null.
     */
    public static GameScreen current;
    /**
     * Game mode: isQpMode tests 0, isDpMode 1 and isSdpMode 2, and isTimedMode is true for
     * anything but 0.
     */
    public static int gameMode;
    /**
     * Challenge used in mode 2. It is set up in setup step 3 and judged by checkObjective and
     * checkTimeUp: variant 2 counts combos of an exact size, 3 counts matched target pieces and 4
     * compares the score with a target.
     */
    public static int modeVariant;
    /**
     * Incremented once per tick and wrapped to 0 before it reaches Integer.MAX_VALUE. The random
     * piece effect fires when it is 49 modulo 50, and the power bar drains on even values.
     */
    public static int frameCounter;
    /**
     * Together with mode 2 and MahjongSlots.isActive, it makes isResumingChallenge true, so setup
     * takes the level from the saved slot and later calls MahjongSlots.resumeFrom.
     */
    public static boolean hasSavedGame;
    /**
     * When it is 0 or more, mode 0 setup uses it as the layout index in place of a random pick. It
     * is set through setForcedLayout.
     */
    private static int forcedLayout;
    protected int state;
    /**
     * State that tick switches to from state 5 once the combo window has run out. setPendingState
     * stores it.
     */
    private int pendingState;
    private int screenWidth;
    private int screenHeight;
    /**
     * Created in setup step 3 from the first piece of the board. update drives it in states -1 and
     * 5 when the select key is not held.
     */
    private CursorController cursor;
    /**
     * Zero-based level index. The banner shows level + 1, and getDifficulty, the time limits and
     * the score targets are derived from it.
     */
    public static int level;
    /**
     * Increased by the current level when the state 13 caption ends, whether it runs out or is
     * skipped with an action key.
     */
    private static int totalScore;
    /**
     * In mode 1, applyPoints sets it when roundScore reaches scoreTarget. A won round without it
     * still gets the failed caption from getCaptionAndIcon and opens no rewards.
     */
    public boolean isNextLevelAllowed;
    protected boolean hasLost;
    /**
     * Chooses between texts[14] and texts[15] on the state 13 screen. setGameFinished sets it to
     * false.
     */
    private boolean hasFailed;
    /**
     * Cleared in setup step 3, and cleared again when handleRoundEnd offers the hint dialog so the
     * round can continue.
     */
    private boolean resultDecided;
    /**
     * Set by setGameFinished and not cleared anywhere in this class. applyPoints, tryEndLevel and
     * onLevelFinished treat it as the end of a mode-2 run.
     */
    private boolean sessionEnded;
    protected Board boardModel;
    /**
     * Loaded layout indexed [layer][column][row]. Board.setLayout receives it, and isValidCell
     * checks hit-test cells against its dimensions.
     */
    private byte[][][] layoutData;
    protected int cursorX;
    protected int cursorY;
    protected byte layoutWidth;
    protected byte layoutHeight;
    protected byte layoutLayers;
    /**
     * Screen position of board column 0 and row 0. Hit tests convert pixels to cells at 8 pixels
     * per column and 10 per row.
     */
    protected int boardOffsetX;
    protected int boardOffsetY;
    /**
     * Index into the board's piece array, or -1 for no selection. setState resets it to -1
     * whenever the new state leaves isReady false.
     */
    protected short selectedIndex;
    protected static Image tilesImage;
    /**
     * 112 sprite slots indexed by sprite id. loadResources fills them and releaseResources clears
     * them; fixed ids such as 50, 60, 66 and 109 are read throughout this class.
     */
    public static Sprite[] tileImages;
    private Sprite headerSideSprite;
    private Sprite footerSprite;
    /**
     * Selects the row of IdTable.backgroundSprites, the /bg<n>.png picture and the rows of
     * backgroundColors and bgFrameColors used in setup step 1.
     */
    public static int backgroundIndex;
    private static Image backgroundPicture;
    /**
     * Screen-size image that setup step 1 fills with the gradient, picture, header and footer.
     * paint copies it first every frame, so those parts are not redrawn each time.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private int pictureTop;
    private int areaHeight;
    private int pictureHeight;
    /**
     * Clock of the round. Modes 0 and 1 and challenge variant 0 create it with no argument, and
     * variants 1 to 4 with timeLimit. A mode-2 variant outside 0 to 4 leaves it null.
     */
    protected Clock timer;
    private int currentScore;
    /**
     * Score of the finished round, which applyPoints derives from currentScore. Reward condition
     * field 2 tests it.
     */
    protected int roundScore;
    protected int accumulatedScore;
    /**
     * Score multiplier in tenths, where 10 means x1. applyPoints sets 10, 15, 20 or 25, and
     * drawStatLine prints it as "x 1.5", "x 2" and so on.
     */
    private int multiplier;
    /**
     * Power bar fill from 0 to 100. fillPowerBar adds 20 per streak move, and drainPowerBar
     * removes 1 every other tick while powerActive is set.
     */
    protected int progress;
    /**
     * Moves made while the combo window was still open. A move after the window closed sets it
     * back to 0.
     */
    protected int combo;
    protected int maxCombo;
    protected int bestStreak;
    protected int streak;
    /**
     * Ticks since the last finished move. Below 50 the combo window is open; at 50 or more
     * updateTimers clears combo and streak and hides the combo number.
     */
    private int comboTicks;
    /**
     * Set by the power key when the bar is full. It doubles awardMatch points and lets
     * drainPowerBar empty the bar, which clears the flag again at the bottom.
     */
    protected boolean powerActive;
    /**
     * When set, the level banner goes to the objective dialog (state 12) rather than straight to
     * the intro animation (state 6). State 14 clears it once used.
     */
    public boolean showObjective;
    protected int bandSize;
    /**
     * Number of layouts for random picks. It starts at 60 and is replaced by the count in the
     * layout.dat header on every readLayout.
     */
    private int layoutCount;
    /**
     * Random picks skip selectedLayout so the same layout is not chosen twice in a row. pickLayout
     * changes selectedLayout but not currentLayout, which the reward unlocks use.
     */
    protected int selectedLayout;
    public int currentLayout;
    /**
     * List or dialog shown in states 10, 11 and 12. setState drops it on every change, so each
     * entry builds a fresh one.
     */
    private ListMenu menu;
    /**
     * Debug popup toggled in update. While it exists it handles key input before the state handler
     * runs, and paint draws it over everything.
     */
    private ListMenu debugMenu;
    /**
     * Two codes for getStatusText that choose what the HUD's first two texts show: 0 the clock, 1
     * the score, 2 the combo goal progress and 3 the collected targets.
     */
    private int[] statusSlots;
    /**
     * Hints left in mode 0, set to 3 at setup. It also decides whether a lost mode-0 round with no
     * moves left offers the hint dialog.
     */
    private int hintsLeft;
    private int clearTilesLeft;
    /**
     * Index of the final level in modes that have one, or -1. The banner shows "level/total" when
     * it is 0 or more, and mode 1 finishes the game on reaching it.
     */
    private int lastLevel;
    /**
     * Mode 2 variant 2: comboTarget is the exact combo size to reach, comboGoalCount the number of
     * such combos needed and comboCount the number reached so far.
     */
    private int comboTarget;
    private int comboGoalCount;
    private int comboCount;
    private int scoreTarget;
    /**
     * Mode 2 variant 3: targetCount is how many target pieces (kind 42) must be matched and
     * matchCount how many were matched.
     */
    private int targetCount;
    private int matchCount;
    /**
     * Round time budget. setTimeLimit sets it to 180, 240 or 300 from the difficulty; the
     * challenge variants compute their own, and applyPoints compares the remaining time with it.
     */
    protected int timeLimit;
    private Piece countIcon;
    /**
     * setState turns both on for every state and then off for the result and reward screens.
     */
    private boolean showHud;
    private boolean showPowerBar;
    /**
     * Unlock texts for the reward summary page. Each is null when nothing of that kind was
     * unlocked, and leaving state 16 clears all of them.
     */
    private String bonusText;
    private Vector rewardItems;
    private String firstRewardName;
    private String secondRewardName;
    /**
     * Page of the reward screen: 0 shows the unlock summary, and n above 0 shows achievement
     * rewardItems[n - 1].
     */
    private int rewardIndex;
    protected boolean[] layoutUsed;
    /**
     * Ticks spent on the level banner. It is reset on entering states 1, 13 and 14.
     */
    private int idleTicks;
    /**
     * Font index for the combo number in the header, or -1 to hide it. updateTimers chooses it
     * from the combo window's age.
     */
    private int comboFontIndex;
    public final TextLayout font;
    private String modeText;
    private String captionText;
    private Sprite captionIcon;
    /**
     * Ten popup slots. A slot is free when its text is null; the matching popupPositions row holds
     * age, x and y.
     */
    private String[] popupTexts;
    private int[][] popupPositions;
    public int menuIndex;
    /**
     * Set by onLevelFinished, or by the mode-1 branch of the state 1 caption, when play should go
     * on to another round. Setup step 0 resets it.
     */
    public boolean wantsExit;
    private boolean isTimerRunning;
    private LevelScene levelScene;
    private ItemRow resultScreen;
    /**
     * True while input may select tiles. setState sets it true for most states and false for the
     * modal and animated ones, and a false value clears the selection.
     */
    protected boolean isReady;
    /**
     * Text of the centred message box drawn over every state. It is cleared when leaving states 4,
     * 7 and 9.
     */
    private String statusMessage;
    /**
     * Counts ticks in state 7 and is reset on entering that state; idleTimer does the same for
     * state 9.
     */
    private int tickCounter;
    private int idleTimer;
    /**
     * Decremented on every free-play tick that is not blocked by the board. The mode-0 hint key
     * works only while it is below 0.
     */
    public static int penaltyTime;
    /**
     * Cycles the "suit-killer" debug entry through piece kinds 103 to 108.
     */
    private int tileSpawnCounter;
    public static boolean isGameComplete;

    /**
     * Creates the gameplay screen and derives board/panel dimensions
     * from the current canvas size.
     */
    public GameScreen(boolean bl) {
        this.bandSize = GameCanvas.screenHeight >> 2;
        this.layoutCount = 60;
        // HUD font 1 is used for popups, stat lines and the reward pages.
        this.font = Hud.getFont(1);
        this.tileSpawnCounter = 0;
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        this.powerBarWidth = this.screenWidth / 3;
        this.powerBarHeight = 6;
        current = this;
        // Setup step 3 moves out of state 0; paint has a plain diagnostic screen for it.
        this.state = 0;
        this.fullscreen = bl;
    }

    /**
     * Step-wise setup callback: picks and loads the layout, prepares the
     * background, builds the board and finally starts the round.
     */
    public final boolean runSetupStep(int startLevel, int step) {
        // Each call runs one step, and only step 4 returns true. An exception in any step is
        // printed and reported as false, like an unfinished step.
        try {
            switch (step) {
                case 0: {
                    this.timer = null;
                    this.currentScore = 0;
                    this.accumulatedScore = 0;
                    this.comboFontIndex = -1;
                    this.powerActive = false;
                    // comboTicks is reset to 50 here, which marks the combo window as closed.
                    this.resetCounters();
                    this.headerHeight = GameScreen.heightOf(tileImages[50]);
                    SpeechBubble.instance = new SpeechBubble(0);
                    this.popupTexts = new String[10];
                    this.popupPositions = new int[10][3];
                    this.wantsExit = false;
                    this.comboTicks = 50;
                    // Resets the sprite drawn at the header centre to frame 0 and makes it a
                    // one-shot animation, matching a closed combo window.
                    tileImages[66].setFrame(0);
                    tileImages[66].setLooping(false);
                    // A saved mode-2 run resumes at its stored level. Otherwise startLevel is
                    // used, and a fresh mode-2 start resets the slot's state first.
                    if (GameScreen.isResumingChallenge()) {
                        GameScreen.level = MahjongSlots.getResumeLevel();
                    } else {
                        GameScreen.level = startLevel;
                        if (GameScreen.isSdpMode()) {
                            MahjongSlots.current().resetState();
                        }
                    }
                    this.menuIndex = 0;
                    int layout;
                    // Mode 0 picks a random layout enabled in qpEntries, mode 1 looks up the
                    // layout named "DP" + level, and mode 2 reuses the slot's saved layout or
                    // picks and saves a new one by size.
                    if (GameScreen.gameMode == 0) {
                        if (forcedLayout >= 0) {
                            layout = forcedLayout;
                        } else {
                            Math.abs(Board.random.nextInt() % this.layoutCount);
                            int candidate;
                            // Draws again until the pick differs from the previous layout and is
                            // enabled in qpEntries.
                            while ((candidate = Math.abs(Board.random.nextInt() % this.layoutCount)) == this.selectedLayout || !MahjongSlots.qpEntries[candidate]) {
                            }
                            layout = candidate;
                        }
                    } else if (GameScreen.gameMode == 1) {
                        layout = GameScreen.findDpLayoutIndex(GameScreen.level);
                    } else if (MahjongSlots.current().getSavedLayout() == Integer.MIN_VALUE) {
                        // Variant 0 cycles difficulty with level % 3 rather than getDifficulty.
                        // The first nameTable field is parsed as the layout's size: difficulty 0
                        // accepts at most 60 and difficulty 1 accepts 61 to 80. For example, 72
                        // passes for difficulty 1 and fails for 0.
                        int difficulty = GameScreen.getDifficulty();
                        if (GameScreen.modeVariant == 0) {
                            difficulty = GameScreen.level % 3;
                        }
                        while (true) {
                            int candidate;
                            if ((candidate = Math.abs(Board.random.nextInt() % this.layoutCount)) == this.selectedLayout) continue;
                            int size = Integer.parseInt(MahjongSlots.nameTable[candidate][0]);
                            if (difficulty == 0 ? size <= 60
                                    : difficulty == 1 ? size > 60 && size <= 80
                                    : difficulty == 2 && size > 60 && size <= 80) {
                                // Saving the pick in the slot lets a resumed run load the same
                                // layout through the else branch below.
                                MahjongSlots.current().setSavedLayout(candidate);
                                layout = candidate;
                                break;
                            }
                        }
                    } else {
                        layout = MahjongSlots.current().getSavedLayout();
                    }
                    this.selectedLayout = layout;
                    this.currentLayout = this.selectedLayout;
                    // readLayout also overwrites layoutCount, layoutWidth and layoutHeight from the
                    // file header. The three lines below then reset the dimensions from the
                    // returned array.
                    this.layoutData = this.readLayout(layout);
                    this.layoutLayers = (byte)this.layoutData.length;
                    this.layoutWidth = (byte)this.layoutData[0].length;
                    this.layoutHeight = (byte)this.layoutData[0][0].length;
                    break;
                }
                case 1: {
                    // Both are kept in static fields, so later rounds reuse the same offscreen
                    // buffer instead of allocating another.
                    if (offscreenImage == null || offscreenGraphics == null) {
                        GameScreen.offscreenImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameScreen.offscreenGraphics = GameScreen.offscreenImage.getGraphics();
                    }
                    if (backgroundIndex > IdTable.backgroundSprites.length) {
                        backgroundIndex = 0;
                    }
                    // Entry 1 of the group is the header side sprite and entry 2 the footer sprite
                    // for this background; either may be null.
                    short[] group = IdTable.backgroundSprites[backgroundIndex];
                    this.headerSideSprite = tileImages[group[1]];
                    this.footerSprite = tileImages[group[2]];
                    if (this.footerSprite != null) {
                        footerHeight = this.footerSprite.getHeight();
                    }
                    // If the image is missing, backgroundPicture is null and the picture height
                    // falls back to the area between the header and the footer.
                    GameScreen.backgroundPicture = GameCanvas.loadImage("/bg" + backgroundIndex + ".png");
                    // Height left between header and footer. heightOf returns 0 for a missing
                    // footer sprite.
                    this.areaHeight = this.screenHeight - this.headerHeight - GameScreen.heightOf(this.footerSprite);
                    this.pictureHeight = this.areaHeight;
                    if (backgroundPicture != null) {
                        this.pictureHeight = backgroundPicture.getHeight();
                    }
                    // Centers the picture between the header and the footer. For example,
                    // areaHeight 200, pictureHeight 160 and headerHeight 30 give (40 >> 1) + 30 =
                    // 50.
                    this.pictureTop = (this.areaHeight - this.pictureHeight >> 1) + this.headerHeight;
                    Graphics graphics = offscreenGraphics;
                    // Clears to black and then draws this background's two-colour gradient over
                    // the whole buffer.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    Draw.drawGradient(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, GameConstants.backgroundColors[backgroundIndex][1], GameConstants.backgroundColors[backgroundIndex][0]);
                    if (backgroundPicture != null) {
                        // Anchor 17 is HCENTER | TOP, so the picture is centred horizontally and
                        // starts 7 pixels below pictureTop.
                        graphics.drawImage(GameScreen.backgroundPicture, this.screenWidth >> 1, this.pictureTop + 7, 17);
                    }
                    this.drawHeader(graphics);
                    // The footer strip is footerHeight pixels high. When footerSprite is null, this is
                    // the height left over from an earlier background, or the initial 13.
                    int footerTop = this.screenHeight - footerHeight;
                    graphics.setColor(GameConstants.bgFrameColors[GameScreen.backgroundIndex]);
                    graphics.fillRect(0, footerTop, this.screenWidth, footerHeight);
                    if (this.footerSprite != null) {
                        this.footerSprite.paint(graphics, this.screenWidth >> 1, footerTop);
                    }
                    // Centres the columns at 8 pixels each; for example, screen width 240 and 20
                    // columns give (240 - 160) >> 1 = 40.
                    this.boardOffsetX = this.screenWidth - (this.layoutWidth << 3) >> 1;
                    this.boardOffsetY = this.headerHeight - 20;
                    // The board starts 20 pixels above the header's bottom edge but moves down to
                    // centre the rows at 10 pixels each when that is lower. For example, header
                    // 30, screen 320 and 16 rows give max(10, (320 - 160) >> 1) = 80.
                    this.boardOffsetY = Math.max(this.boardOffsetY, this.screenHeight - this.layoutHeight * 10 >> 1);
                    this.boardModel = new Board();
                    break;
                }
                case 2: {
                    // The board was created in step 1; filling it from the layout bytes gets a
                    // step of its own.
                    this.boardModel.setLayout(this.layoutData);
                    break;
                }
                case 3: {
                    this.cursor = new CursorController(this.boardModel.getPieces()[0]);
                    this.lastLevel = -1;
                    this.resultDecided = false;
                    // By default the HUD shows the clock and the score; the challenge variants 2
                    // and 3 replace the first slot.
                    this.setStatusSlots(0, 1);
                    this.currentScore = 0;
                    switch (GameScreen.gameMode) {
                        case 0: {
                            this.setTimeLimit();
                            this.timer = new Clock();
                            this.hintsLeft = 3;
                            this.clearTilesLeft = 5;
                            this.showObjective = false;
                            this.accumulatedScore = 0;
                            break;
                        }
                        case 1: {
                            this.setTimeLimit();
                            this.showObjective = true;
                            this.timer = new Clock();
                            this.lastLevel = StateHolder.CAMPAIGN_LEVELS - 1;
                            this.accumulatedScore = 0;
                            int difficulty;
                            // 100 points per pair, scaled by 1, 1.5 or 2 for difficulty 0, 1 or 2.
                            // For example, 36 pairs at difficulty 1 give 3600 * 3 / 2 = 5400.
                            if ((difficulty = GameScreen.getDifficulty()) == 0) {
                                this.scoreTarget = this.boardModel.pairCount * 100;
                                break;
                            }
                            if (difficulty == 1) {
                                this.scoreTarget = this.boardModel.pairCount * 100 * 3 / 2;
                                break;
                            }
                            if (difficulty == 2) {
                                this.scoreTarget = this.boardModel.pairCount * 100 << 1;
                            }
                            break;
                        }
                        case 2: {
                            // Clearing the timer first means each variant below creates its own
                            // clock.
                            this.timer = null;
                            switch (GameScreen.modeVariant) {
                                case 0: {
                                    this.showObjective = true;
                                    if (this.timer == null) {
                                        this.timer = new Clock();
                                    }
                                    this.lastLevel = GameConstants.levelLimits[2] - 1;
                                    break;
                                }
                                case 1: {
                                    this.showObjective = true;
                                    if (this.timer == null) {
                                        this.timeLimit = GameConstants.timeLimits[0];
                                        this.timer = new Clock(this.timeLimit);
                                    }
                                    break;
                                }
                                case 2: {
                                    this.showObjective = true;
                                    // The combo size grows with difficulty, and the number of
                                    // combos needed grows by one every 10 levels. The time limit
                                    // drops by 60 every 10 levels but not below 60; at level 23 it
                                    // is challengeValues[0] - 120.
                                    this.comboTarget = GameConstants.challengeValues[3] + GameScreen.getDifficulty();
                                    this.comboGoalCount = GameConstants.challengeValues[4] + GameScreen.level / 10;
                                    this.comboCount = 0;
                                    this.timeLimit = GameConstants.challengeValues[0] - GameScreen.level / 10 * 60;
                                    this.timeLimit = Math.max(60, this.timeLimit);
                                    this.timer = new Clock(this.timeLimit);
                                    this.setStatusSlots(2, 0);
                                    break;
                                }
                                case 3: {
                                    this.showObjective = true;
                                    if (this.timer == null) {
                                        this.timeLimit = GameConstants.challengeLimits[0];
                                        this.timer = new Clock(this.timeLimit);
                                    }
                                    this.matchCount = 0;
                                    // Twice challengeLimits[5] pieces are made collectable. The
                                    // icon is a piece of kind 42, the same kind that onTileMatched
                                    // counts.
                                    this.targetCount = GameConstants.challengeLimits[5] << 1;
                                    this.countIcon = Board.newPieceOf(42);
                                    this.boardModel.makeCollectTiles(this.targetCount);
                                    this.setStatusSlots(3, 0);
                                    break;
                                }
                                case 4: {
                                    this.showObjective = true;
                                    // The target rises by 1000 per level; level 3 needs
                                    // scoreValues[1] + 3000. The time limit shrinks as in variant
                                    // 2, with the same floor of 60.
                                    this.scoreTarget = GameConstants.scoreValues[1] + GameScreen.level * 1000;
                                    this.timeLimit = GameConstants.scoreValues[0] - GameScreen.level / 10 * 60;
                                    this.timeLimit = Math.max(this.timeLimit, 60);
                                    this.timer = new Clock(this.timeLimit);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (GameScreen.isResumingChallenge()) {
                                MahjongSlots.resumeFrom();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Mode 0 goes straight into the intro board animation (state 6); the other
                    // modes show the level banner (state 14) first.
                    if (GameScreen.isQpMode()) {
                        this.setState(6);
                        break;
                    }
                    this.setState(14);
                    break;
                }
                case 4: {
                    // The only step that reports completion; steps 0 to 3 and unknown values fall
                    // through to false.
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Draws the current state, popup messages, and temporary UI widgets.
     */
    public final void paint(Graphics graphics) {
        // Resets the clip and copies the prebuilt background centred, with anchor 3 (HCENTER |
        // VCENTER).
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(offscreenImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        if (this.showHud) {
            // Texts 0 and 1 come from the two status slots, and 2 and 3 are labelled tile counts.
            // A null text, such as an unknown slot code, is skipped below.
            String[] hudTexts = new String[]{this.getStatusText(this.statusSlots[0]), this.getStatusText(this.statusSlots[1]), Initializer.texts[58] + this.boardModel.tileCount, Initializer.texts[59] + this.boardModel.remaining};
            boolean atCorners = false;
            // Without a header side sprite the texts go to the four screen corners. Otherwise two
            // sit on each side of the centre sprite tileImages[66], with the lower row nudged 2
            // pixels outward.
            if (this.headerSideSprite == null) {
                atCorners = true;
            }
            int x = 0;
            int y = 0;
            for (int i = hudTexts.length - 1; i >= 0; --i) {
                if (atCorners) {
                    switch (i) {
                        case 0: {
                            x = 5;
                            y = 0;
                            break;
                        }
                        case 1: {
                            x = 5;
                            y = GraphicsContext.fontHeight(1) + 4;
                            break;
                        }
                        case 2: {
                            x = GameCanvas.screenWidth - GraphicsContext.stringWidth(1, hudTexts[i]) - 5;
                            y = 0;
                            break;
                        }
                        case 3: {
                            x = GameCanvas.screenWidth - GraphicsContext.stringWidth(1, hudTexts[i]) - 5;
                            y = GraphicsContext.fontHeight(1) + 4;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else {
                    switch (i) {
                        case 0: {
                            // The position uses the fixed width of "00:00:00" rather than the text
                            // itself, so the clock text does not move as its digits change.
                            x = GameCanvas.screenWidth / 2 - GraphicsContext.stringWidth(1, "00:00:00") - GameScreen.tileImages[66].getWidth() / 2 - 5;
                            y = 0;
                            break;
                        }
                        case 1: {
                            x = GameCanvas.screenWidth / 2 - GraphicsContext.stringWidth(1, hudTexts[i]) - GameScreen.tileImages[66].getWidth() / 2 - 5 - 2;
                            y = GraphicsContext.fontHeight(1) + 4;
                            break;
                        }
                        case 2: {
                            x = GameCanvas.screenWidth / 2 + GameScreen.tileImages[66].getWidth() / 2 + 5;
                            y = 0;
                            break;
                        }
                        case 3: {
                            x = GameCanvas.screenWidth / 2 + GameScreen.tileImages[66].getWidth() / 2 + 5 + 2;
                            y = GraphicsContext.fontHeight(1) + 4;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (hudTexts[i] == null) continue;
                this.font.drawText(graphics, hudTexts[i], x, y);
            }
            int midY = this.headerHeight >> 1;
            GameScreen.tileImages[66].paint(graphics, GameCanvas.screenWidth >> 1, midY);
            // The combo number shows only while the combo window is open and updateTimers has
            // chosen a font; it is centred on the header's middle line.
            if (this.combo > 0 && this.comboFontIndex >= 0 && this.comboTicks > 0) {
                Hud.getFont(this.comboFontIndex).drawCentered(graphics, "" + this.combo, midY - 1 - GraphicsContext.fontHeight(this.comboFontIndex) / 2);
            }
            // While a streak runs, tileImages[67] and the one-shot tileImages[60] are drawn over
            // the centre sprite and advanced here, once per paint.
            if (this.streak > 0) {
                GameScreen.tileImages[67].paint(graphics, GameCanvas.screenWidth >> 1, midY);
                if (!GameScreen.tileImages[60].isFinished()) {
                    GameScreen.tileImages[60].paint(graphics, GameCanvas.screenWidth >> 1, midY);
                }
                GameScreen.tileImages[67].advance();
                GameScreen.tileImages[60].advance();
            }
        }
        // The power bar appears only in modes 1 and 2, centred in the footer band, after shifting
        // right by half the icon width.
        if (this.showPowerBar && GameScreen.isTimedMode()) {
            int barHeight = GameScreen.heightOf(GameScreen.tileImages[56]);
            int iconWidth = GameScreen.tileImages[65].getWidth();
            int barLeft = this.screenWidth - this.powerBarWidth >> 1;
            int footerH = GameScreen.heightOf(this.footerSprite);
            // The fill width is proportional to progress. For example, a bar width of 80 at
            // progress 50 gives 40 pixels.
            this.drawPowerBar(graphics, barLeft + (iconWidth >> 1), this.screenHeight - (barHeight + footerH >> 1) + 1, this.powerBarWidth * this.progress / 100);
        }
        StateHolder.drawSoftKeys(graphics, false);
        switch (this.state) {
            case -1:
            case 5: {
                this.drawBoard(graphics);
                break;
            }
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xFF0000);
                graphics.drawString("Cuttent tiles:" + this.boardModel.tileCount, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 20, 17);
                graphics.drawString("Erro.", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                break;
            }
            case 1: {
                this.drawBoard(graphics);
                // drawLabel returns true once the caption has finished; until then only the board
                // and the caption are drawn.
                if (!SpeechBubble.instance.drawLabel(graphics, this.captionText, this.captionIcon)) break;
                // In mode 1, a lost round requests quitting, and tryEndLevel then opens the
                // results (state 15) for a round that was not lost.
                if (GameScreen.isDpMode()) {
                    if (this.hasLost) {
                        StateHolder.quitRequested = true;
                    }
                    this.tryEndLevel();
                    break;
                }
                if (GameScreen.isDpMode()) {
                    if (this.isNextLevelAllowed) {
                        if (GameScreen.level >= this.lastLevel) {
                            StateHolder.gameFinished = true;
                            break;
                        }
                        this.wantsExit = true;
                        break;
                    }
                    StateHolder.quitRequested = true;
                    break;
                }
                // Other modes score the round, then try the results screen, then the rewards, and
                // finish the level only when neither opens.
                this.applyPoints();
                if (!this.tryEndLevel() && !this.tryOpenRewards()) {
                    this.onLevelFinished();
                }
                break;
            }
            case 4: {
                this.boardModel.overlay.paint(graphics);
                break;
            }
            case 6:
            case 17: {
                this.boardModel.animation.paint(graphics);
                break;
            }
            case 7:
            case 9: {
                this.drawBoard(graphics);
                break;
            }
            case 8: {
                this.drawBoard(graphics);
                this.levelScene.paint(graphics);
                break;
            }
            case 10:
            case 11: {
                this.drawBoard(graphics);
                this.menu.paint(graphics);
                break;
            }
            // Draws the objective dialog, then lets drawMenu add the collect icon and count in
            // mode 2 variant 3.
            case 12: {
                this.menu.paint(graphics);
                this.drawMenu(graphics, null);
                break;
            }
            case 13: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(0xFFFFFF);
                String string = this.hasFailed ? Initializer.texts[14] : Initializer.texts[15];
                if (SpeechBubble.instance.drawLabel(graphics, string, null)) {
                    totalScore += level;
                    StateHolder.quitRequested = true;
                }
                // Returning here skips the popups, the message box and the debug menu on this
                // screen.
                return;
            }
            case 14: {
                // In mode 1 the block moves up half a line to make room for the layout name below.
                // With a last level, the label and "n/total" take two lines; for example, level 4
                // of 20 shows "5/20".
                int halfLine = Hud.getFont(0).lineHeight() >> 1;
                int y = this.screenHeight >> 1;
                if (GameScreen.gameMode == 1) {
                    y -= halfLine;
                }
                String string = "" + (level + 1);
                if (this.lastLevel >= 0) {
                    String countText = string + "/" + (this.lastLevel + 1);
                    Hud.getFont(0).drawCentered(graphics, Initializer.levelLabel, y - halfLine);
                    y += halfLine;
                    Hud.getFont(0).drawCentered(graphics, countText, y);
                } else {
                    Hud.getFont(0).drawCentered(graphics, Initializer.levelLabel + " " + string, y);
                }
                if (GameScreen.gameMode == 1) {
                    Hud.getFont(0).drawCentered(graphics, this.modeText, y + (halfLine << 1));
                }
                break;
            }
            case 15: {
                Hud.drawMenuBackground(graphics);
                StateHolder.drawTitle(graphics, Initializer.texts[10]);
                this.resultScreen.paint(graphics);
                break;
            }
            case 16: {
                Hud.drawMenuBackground(graphics);
                StateHolder.drawTitle(graphics, Initializer.texts[10]);
                int lineStep = Hud.getFont(1).lineHeight() + 5;
                if (this.rewardIndex == 0) {
                    // Centres a five-line block: the heading, a blank line, then up to three
                    // unlock lines, each added only when its text is set.
                    int top = GameCanvas.screenHeight - lineStep * 5 >> 1;
                    this.font.drawCentered(graphics, Initializer.texts[11], top);
                    int y = top + lineStep + lineStep;
                    if (this.firstRewardName != null) {
                        this.font.drawCentered(graphics, Initializer.bonusLabels[0] + this.firstRewardName, y);
                        y += lineStep;
                    }
                    if (this.bonusText != null) {
                        this.font.drawCentered(graphics, Initializer.bonusLabels[1] + this.bonusText, y);
                        y += lineStep;
                    }
                    if (this.secondRewardName != null) {
                        this.font.drawCentered(graphics, Initializer.bonusLabels[2] + " " + this.secondRewardName, y);
                    }
                    break;
                }
                // Pages after the summary show achievement rewardItems[rewardIndex - 1] with a
                // heading, its icon and its name.
                int top = GameCanvas.screenHeight - lineStep * 2 - StateHolder.rewardIcons[0].getHeight() >> 1;
                int item;
                if ((item = this.rewardIndex - 1) < this.rewardItems.size()) {
                    Hud.getFont(1).drawCentered(graphics, Initializer.texts[12], top - GraphicsContext.fontHeight(1) / 2);
                    int y = top + lineStep;
                    int reward = ((Integer)this.rewardItems.elementAt(item)).intValue();
                    GameCanvas.clipToScreen(graphics);
                    Sprite sprite = StateHolder.rewardIcons[reward];
                    sprite.paint(graphics, GameCanvas.screenWidth >> 1, y + (sprite.getHeight() >> 1));
                    int nameY = y + sprite.getHeight();
                    Hud.getFont(1).drawCentered(graphics, Initializer.achievementNames[reward], nameY);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Popups, the message box and the debug menu are drawn after the state, so they stay on
        // top.
        this.drawPopups(graphics);
        this.drawMessageBox(graphics, this.statusMessage);
        if (this.debugMenu != null) {
            this.debugMenu.paint(graphics);
        }
    }

    /**
     * Handles key input for the debug menu and the current state.
     */
    public final void update() {
        // With debugMenuEnabled, key 16384 toggles the debug popup. The keys are cleared,
        // so the toggle does not also reach the state handler.
        if (GameCanvas.debugMenuEnabled && GameCanvas.isKeyHeld(16384)) {
            if (this.debugMenu == null) {
                this.debugMenu = GameScreen.createMenu(new String[]{"Stage clear", "Game over", "Shuffle", "EarthQuake", "Clear tiles", "hint", "tile bringer", "suit-killer", "Lock bringer", "Lock st", "Lock timeRe", "Unlock all bg", "DP last level"});
            } else {
                this.debugMenu = null;
            }
            GameCanvas.clearKeys();
        } else if (this.debugMenu != null) {
            int choice;
            // A result of -1 keeps the debug menu open; any other result runs its action and
            // closes the menu.
            switch (choice = this.debugMenu.handleInput()) {
                case 0: {
                    // "Stage clear" adds 100000 points in mode 1 before forcing a win.
                    if (GameScreen.isDpMode()) {
                        this.addScore(100000);
                    }
                    this.showResult(true);
                    break;
                }
                case 1: {
                    // "Game over" sets remaining to 0, so checkLevelEnd reaches its out-of-moves
                    // branch.
                    this.boardModel.remaining = 0;
                    this.checkLevelEnd();
                    break;
                }
                case 2: {
                    this.setState(7);
                    break;
                }
                case 3: {
                    Piece piece = null;
                    // The loop keeps the last piece of kind 108 in the array, not the first.
                    for (int i = 0; i < this.boardModel.getPieces().length; ++i) {
                        if (this.boardModel.getPieces()[i].kind != 108) continue;
                        piece = this.boardModel.getPieces()[i];
                    }
                    if (piece == null) {
                        // With no piece of that kind in the current piece array, a new one is
                        // made for the event.
                        piece = Board.newPieceOf(108);
                    }
                    if (piece == null) break;
                    this.boardModel.queueEvent(piece);
                    break;
                }
                case 4: {
                    this.boardModel.resetSelection();
                    Piece piece = null;
                    for (int i = 0; i < this.boardModel.getPieces().length; ++i) {
                        if (this.boardModel.getPieces()[i].kind != 102) continue;
                        piece = this.boardModel.getPieces()[i];
                    }
                    if (piece == null) {
                        piece = Board.newPieceOf(102);
                    }
                    if (piece == null) break;
                    this.boardModel.queueEvent(piece);
                    break;
                }
                case 5: {
                    this.boardModel.clearOneTile();
                    break;
                }
                case 6: {
                    Piece piece = null;
                    for (int i = 0; i < this.boardModel.getPieces().length; ++i) {
                        if (this.boardModel.getPieces()[i].kind != 112) continue;
                        piece = this.boardModel.getPieces()[i];
                    }
                    if (piece == null) {
                        piece = Board.newPieceOf(112);
                    }
                    if (piece == null) break;
                    this.boardModel.queueEvent(piece);
                    break;
                }
                case 7: {
                    // Successive presses use kinds 103 to 108. The counter runs 0 to 5 and goes
                    // back to 0 after the press that used 5.
                    int kind = 103 + this.tileSpawnCounter;
                    if (this.tileSpawnCounter++ >= 5) {
                        this.tileSpawnCounter = 0;
                    }
                    Piece piece = null;
                    for (int i = 0; i < this.boardModel.getPieces().length; ++i) {
                        if (this.boardModel.getPieces()[i].kind != kind) continue;
                        piece = this.boardModel.getPieces()[i];
                    }
                    if (piece == null) {
                        piece = Board.newPieceOf(kind);
                    }
                    if (piece == null) break;
                    this.boardModel.queueEvent(piece);
                    break;
                }
                case 8: {
                    Piece piece = null;
                    for (int i = 0; i < this.boardModel.getPieces().length; ++i) {
                        if (this.boardModel.getPieces()[i].kind != 113) continue;
                        piece = this.boardModel.getPieces()[i];
                    }
                    if (piece == null) {
                        piece = Board.newPieceOf(113);
                    }
                    if (piece == null) break;
                    this.boardModel.queueEvent(piece);
                    break;
                }
                case 9: {
                    // Only the first two locked pieces are used, and nothing happens unless both
                    // exist.
                    Piece[] guards = new Piece[2];
                    int count = 0;
                    for (int i = 0; i < this.boardModel.getPieces().length; ++i) {
                        Piece piece = this.boardModel.getPieces()[i];
                        if (!piece.locked) continue;
                        guards[count++] = piece;
                        if (count >= guards.length) break;
                    }
                    if (guards[0] == null || guards[1] == null) break;
                    guards[0].kind = 102;
                    guards[1].kind = 102;
                    break;
                }
                case 10: {
                    this.boardModel.rebuildRequested = true;
                    this.boardModel.rebuild();
                    break;
                }
                case 11: {
                    for (int i = 0; i < MahjongSlots.backgroundLocked.length; ++i) {
                        MahjongSlots.backgroundLocked[i] = false;
                    }
                    break;
                }
                case 12: {
                    GameScreen.isGameComplete = true;
                    break;
                }
                default: {
                    break;
                }
            }
            if (choice != -1) {
                this.debugMenu = null;
            }
        }
        switch (this.state) {
            case -1:
            case 5: {
                // In mode 0, key 8192 spends a clear-tiles token, 4096 a hint (only while
                // penaltyTime is below 0), 1024 opens the in-game menu (state 10), and 16384 is
                // dropped.
                if (GameScreen.isQpMode()) {
                    if (GameCanvas.isKeyHeld(8192)) {
                        this.useClearTiles();
                        GameCanvas.clearKeys();
                        return;
                    }
                    if (GameCanvas.isKeyHeld(4096)) {
                        if (penaltyTime < 0) {
                            this.useHint();
                        }
                        GameCanvas.clearKeys();
                    } else if (GameCanvas.isKeyHeld(1024)) {
                        this.setState(10);
                        GameCanvas.clearKeys();
                    } else if (GameCanvas.isKeyHeld(16384)) {
                        GameCanvas.clearKeys();
                    }
                } else if (GameCanvas.isKeyHeld(1024)) {
                    // In other modes, key 1024 triggers the power bonus. It works only with a full
                    // bar and then sets powerActive, which doubles match points in awardMatch.
                    if (this.progress >= 100) {
                        this.powerActive = true;
                        GameScreen.setSoftKeys(-1, Integer.MAX_VALUE);
                    }
                    GameCanvas.clearKeys();
                }
                // Key 256 selects the highlighted piece in free play; when it is not held, the
                // cursor controller moves the cursor.
                if (GameCanvas.isKeyHeld(256)) {
                    if (this.state == -1 || this.state == 9) {
                        this.boardModel.selectPiece(this.selectedIndex);
                    }
                    GameCanvas.clearKeys();
                } else {
                    this.cursor.updateCursor();
                }
                // When nothing valid is highlighted, the piece under the cursor comes first.
                // Failing that, the nearest on-board visible piece by |dcol| + |drow| is taken;
                // from column 5, row 3, a piece at (6, 3) with distance 1 beats one at (5, 5) with
                // distance 2.
                if (!this.hasSelection() || !Board.getPiece(this.selectedIndex).isOnBoard()) {
                    short id;
                    if ((id = this.findTileUnderCursor()) >= 0 && Board.getPiece(id).isOnBoard()) {
                        this.selectedIndex = id;
                    } else {
                        // nearest selectable piece to the cursor
                        int col = (this.cursorX - this.boardOffsetX) / 8;
                        int row = (this.cursorY - this.boardOffsetY) / 10;
                        int bestDistance = Integer.MAX_VALUE;
                        int best = -1;
                        Piece[] pieces = this.boardModel.getPieces();
                        for (int i = pieces.length - 1; i >= 0; --i) {
                            int distance;
                            Piece piece = pieces[i];
                            if (!piece.isOnBoard() || !piece.visible || (distance = Math.abs(piece.col - col) + Math.abs(piece.row - row)) >= bestDistance) continue;
                            bestDistance = distance;
                            best = i;
                        }
                        this.selectedIndex = (short)best;
                    }
                    // The cursor snaps onto the chosen piece, so the next frame finds it under the
                    // cursor directly.
                    if (this.hasSelection()) {
                        this.cursorX = Board.getPiece(this.selectedIndex).screenX;
                        this.cursorY = Board.getPiece(this.selectedIndex).screenY;
                    }
                }
                return;
            }
            // Any input is dropped while the caption plays, so it cannot reach the board.
            case 1: {
                if (GameCanvas.hasInput()) {
                    GameCanvas.clearKeys();
                    return;
                }
                break;
            }
            case 6: {
                // Key 256 runs the intro animation to its end at once.
                if (GameCanvas.isKeyHeld(256)) {
                    this.boardModel.animation.runUntilDone();
                    GameCanvas.clearKeys();
                }
                break;
            }
            case 8: {
                if (GameCanvas.hasInput()) {
                    GameCanvas.clearKeys();
                    return;
                }
                break;
            }
            // Any decision returns to free play first. Choice 1 then spends a hint, which may move
            // on to state 7, and choice 2 spends a clear-tiles token; Integer.MIN_VALUE, like 0,
            // just resumes.
            case 10: {
                int choice;
                if ((choice = this.menu.handleInput()) != -1) {
                    this.setState(-1);
                }
                switch (choice) {
                    case Integer.MIN_VALUE:
                    case 0: {
                        this.setState(-1);
                        break;
                    }
                    case 1: {
                        this.useHint();
                        break;
                    }
                    case 2: {
                        this.useClearTiles();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                GameCanvas.clearKeys();
                return;
            }
            // In the hint offer dialog, Integer.MIN_VALUE resumes play and Integer.MIN_VALUE + 1
            // spends a hint; other results leave the dialog open.
            case 11: {
                switch (this.menu.handleInput()) {
                    case Integer.MIN_VALUE: {
                        this.setState(-1);
                        break;
                    }
                    case -2147483647: {
                        this.useHint();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                GameCanvas.clearKeys();
                return;
            }
            case 12: {
                if (GameCanvas.isActionHeld()) {
                    this.setState(6);
                    GameCanvas.clearKeys();
                    return;
                }
                break;
            }
            // An action key ends the caption early, with the same effect as its natural end in
            // paint.
            case 13: {
                if (GameCanvas.isActionHeld()) {
                    totalScore += level;
                    StateHolder.quitRequested = true;
                    GameCanvas.clearKeys();
                    return;
                }
                break;
            }
            case 14: {
                // The banner advances on an action key or by itself once idleTicks passes 16. A
                // level with showObjective set shows the objective dialog first.
                if (!GameCanvas.isActionHeld() && ++this.idleTicks <= 16) {
                    break;
                }
                if (this.showObjective) {
                    this.setState(12);
                    this.showObjective = false;
                } else {
                    this.setState(6);
                }
                GameCanvas.clearKeys();
                return;
            }
            case 15: {
                // Input counts only once resultScreen.start() returns false. Then, if the results
                // are done, rewards open or the level finishes. Keys are cleared on every frame in
                // this state.
                if (!this.resultScreen.start() && GameCanvas.hasInput()) {
                    if (this.resultScreen.isDone() && !this.tryOpenRewards()) {
                        this.onLevelFinished();
                    }
                    GameCanvas.clearKeys();
                }
                GameCanvas.clearKeys();
                return;
            }
            case 16: {
                // Each input turns one page, and onLevelFinished runs after the last item. With
                // two items the pages go 0, 1, 2 and the third input finishes; with none, the
                // first input finishes.
                if (GameCanvas.hasInput()) {
                    ++this.rewardIndex;
                    if (!(this.rewardItems.size() > 0 && this.rewardIndex - 1 < this.rewardItems.size())) {
                        this.onLevelFinished();
                    }
                }
                GameCanvas.clearKeys();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Advances timers, frame counters, and state-specific logic.
     */
    public final void tick() {
        if (!this.fullscreen) {
            GameCanvas.hudRenderer.update();
        }
        // Wrapping before Integer.MAX_VALUE keeps the modulo tests below from seeing a negative
        // counter.
        frameCounter = ++frameCounter >= Integer.MAX_VALUE ? 0 : frameCounter;
        // Remembered so that handleRoundEnd at the end runs only on a tick that did not change
        // state itself.
        int prevState = this.state;
        switch (this.state) {
            case -1: {
                // Time, the combo window and the power bar are frozen while the board animates,
                // settles or reports startPending(-1).
                if (this.boardModel.isBusy()) {
                    return;
                }
                if (this.boardModel.rebuildIfRequested()) {
                    return;
                }
                if (this.boardModel.startPending(-1)) {
                    return;
                }
                --penaltyTime;
                this.updateTimers();
                this.boardModel.step();
                this.drainPowerBar();
                // About every 50 ticks a random piece starts its effect. A pick that is not on the
                // board skips that round.
                if (frameCounter % 50 == 49) {
                    int pick = Math.abs(Board.random.nextInt() % this.boardModel.getPieces().length);
                    if (this.boardModel.getPieces()[pick].isOnBoard()) {
                        this.boardModel.getPieces()[pick].startEffect();
                    }
                }
                // A touch is only taken when both coordinates are set (not -1). It is cleared
                // afterwards, so each touch selects only once.
                if (GameCanvas.touchX >= 0 && GameCanvas.touchY >= 0) {
                    this.cursorX = GameCanvas.touchX;
                    this.cursorY = GameCanvas.touchY;
                    this.selectedIndex = this.findTileUnderCursor();
                    if (this.selectedIndex >= 0) {
                        this.boardModel.selectPiece(this.selectedIndex);
                    }
                    GameCanvas.clearTouch();
                }
                break;
            }
            case 4: {
                // When the overlay finishes, the cursor goes back to the selected piece, the board
                // computes a hint, the end is checked and play resumes.
                if (this.boardModel.overlay.isFinished()) {
                    this.syncCursor();
                    this.boardModel.hint();
                    this.checkLevelEnd();
                    this.setState(-1);
                }
                this.updateTimers();
                break;
            }
            case 5: {
                this.updateTimers();
                this.boardModel.step();
                this.drainPowerBar();
                if (frameCounter % 50 == 49) {
                    int pick = Math.abs(Board.random.nextInt() % this.boardModel.getPieces().length);
                    if (this.boardModel.getPieces()[pick].isOnBoard()) {
                        this.boardModel.getPieces()[pick].startEffect();
                    }
                }
                // Waits until the combo window has run past the last comboFonts entry, then
                // switches to the state stored by setPendingState.
                if (this.comboTicks > GameConstants.comboFonts.length) {
                    this.setState(this.pendingState);
                }
                break;
            }
            // The pause soft key stays set during the intro animation. When it completes, a board
            // that is already finished or stuck ends at once; otherwise play starts.
            case 6: {
                GameScreen.setSoftKeys(-1, StateHolder.PAUSE_KEY);
                if (this.boardModel.animation.update()) {
                    this.checkLevelEnd();
                    this.setState(-1);
                }
                break;
            }
            case 7: {
                // For the first four ticks, while more than two tiles remain, it waits and starts
                // animation state 2 on the second tick. It then waits for the animation, adds 20
                // to the clock and resumes; with fewer than 3 tiles it resumes at once.
                if (++this.tickCounter <= 4 && this.boardModel.tileCount > 2) {
                    if (this.tickCounter == 2) {
                        this.boardModel.animation.enterState(2);
                    }
                    break;
                }
                if (!this.boardModel.animation.update() && this.boardModel.tileCount >= 3) break;
                this.timer.addTime(20);
                this.checkLevelEnd();
                this.setState(-1);
                break;
            }
            case 8: {
                this.isTimerRunning = true;
                // isTimerRunning was just set to true, so only levelScene.update() decides whether the
                // scene stays.
                if (!this.levelScene.update() && this.isTimerRunning) break;
                this.isTimerRunning = false;
                this.levelScene = null;
                this.boardModel.endScene();
                break;
            }
            case 9: {
                this.boardModel.isBusy();
                // The first 11 ticks always pass. After that, play resumes once no tile on the
                // board still animates.
                if (this.idleTimer++ > 10 && !this.boardModel.isAnimating()) {
                    // The drop may have left no move: the counts are renewed and the end checked.
                    this.boardModel.settle();
                    this.checkLevelEnd();
                    this.setState(-1);
                }
                break;
            }
            case 15: {
                this.resultScreen.update();
                break;
            }
            // When the board animation reports done, the time limit is checked, the round ends if
            // the combo window has run out, and the combo clock advances.
            case 17: {
                if (this.boardModel.animation.update()) {
                    this.checkTimeUp();
                    if (this.comboTicks > GameConstants.comboFonts.length) {
                        this.handleRoundEnd();
                    }
                    this.updateTimers();
                }
                break;
            }
            default: {
                break;
            }
        }
        // Each popup ages one step per tick and is removed on the seventh tick after it was
        // spawned, by which time it has risen 30 pixels.
        for (int i = 0; i < 10; ++i) {
            if (this.popupTexts[i] == null || this.popupPositions[i][0]++ <= 5) continue;
            this.popupTexts[i] = null;
        }
        // In the play states (-1, 4 and 5) the time limit is checked on every tick, and a decided
        // result becomes the caption once the combo window has run out.
        if (this.isPlaying()) {
            this.checkTimeUp();
            if (prevState == this.state && this.comboTicks > GameConstants.comboFonts.length) {
                this.handleRoundEnd();
            }
        }
    }

    /**
     * Defers a state change: the board keeps stepping in state 5, and tick switches to n once more
     * ticks than comboFonts has entries have passed since the last move.
     */
    public final void setPendingState(int n) {
        this.pendingState = n;
        this.setState(5);
    }

    /**
     * Switches the current state and performs the entry/exit setup
     * needed by each state.
     */
    protected final void setState(int n) {
        // Asking for the current state does nothing, so entry actions such as building menus,
        // resetting counters or saving records do not repeat.
        if (n == this.state) {
            return;
        }
        // 100 is the default value passed to setFrameMillis. Animation states lower it to 50, and
        // the level scene to 70.
        this.frameMillis = 100;
        // Leaving free play pauses the clock, and entering it resumes it. Leaving 4, 7 or 9
        // removes their message, and leaving the rewards drops their texts.
        switch (this.state) {
            case -1: {
                this.timer.pause();
                break;
            }
            case 4:
            case 7:
            case 9: {
                this.statusMessage = null;
                break;
            }
            case 16: {
                this.rewardItems = null;
                this.bonusText = null;
                this.firstRewardName = null;
                this.secondRewardName = null;
                break;
            }
            default: {
                break;
            }
        }
        // Every change drops any open menu and shows the HUD and power bar again; states 15 and 16
        // hide them further down.
        this.menu = null;
        this.showPowerBar = true;
        this.showHud = true;
        this.isTimerRunning = false;
        // State 5 keeps the previous isReady, so the selection survives the combo wait. All other
        // states start as ready and the modal ones below clear it.
        if (n != 5) {
            this.isReady = true;
        }
        // Mode 0 gets left soft key 4. Other modes clear the left key and offer 3 only while the
        // power bar is full and its bonus is not running; Integer.MAX_VALUE leaves the right key
        // as it is.
        if (GameScreen.gameMode == 0) {
            GameScreen.setSoftKeys(4, StateHolder.PAUSE_KEY);
        } else {
            GameScreen.setSoftKeys(-1, StateHolder.PAUSE_KEY);
            if (this.progress >= 100 && !this.powerActive) {
                GameScreen.setSoftKeys(3, Integer.MAX_VALUE);
            }
        }
        StateHolder.resultsShown = false;
        // Entering either caption state saves records through GameCanvas.saveRecords before the
        // caption is shown.
        if (n == 1 || n == 13) {
            GameCanvas.saveRecords();
        }
        switch (n) {
            case -1: {
                this.timer.resume();
                break;
            }
            case 1:
            case 13: {
                SpeechBubble.instance.reset();
                this.idleTicks = 0;
                this.isReady = false;
                break;
            }
            case 4: {
                this.isReady = false;
                break;
            }
            case 6: {
                GameScreen.setSoftKeys(-1, StateHolder.PAUSE_KEY);
                this.isReady = false;
                this.frameMillis = 50;
                // The intro animation variant cycles with the level: 4 + level % 6 gives 4 to 9,
                // so level 8 uses 6.
                this.boardModel.animation.enterState(4 + level % 6);
                break;
            }
            case 7: {
                this.isReady = false;
                this.frameMillis = 50;
                this.tickCounter = 0;
                this.statusMessage = GameScreen.getMessageText(101);
                break;
            }
            case 8: {
                this.isReady = false;
                this.levelScene = new LevelScene();
                this.frameMillis = 70;
                break;
            }
            case 9: {
                this.idleTimer = 0;
                this.isReady = false;
                this.statusMessage = Initializer.texts[57];
                GameScreen.playSound(3);
                break;
            }
            case 10: {
                this.isReady = false;
                GameScreen.setSoftKeys(0, 1);
                // Only the first three entries are filled: the first label as is, and labels 1 and
                // 2 with " x " and the remaining hint and clear-tiles counts appended. Any later
                // entries stay null.
                String[] labels = Initializer.menuItems;
                String[] items = new String[labels.length];
                for (int i = 0; i < labels.length; ++i) {
                    if (i == 0) {
                        items[i] = labels[i];
                        continue;
                    }
                    if (i == 1) {
                        items[i] = labels[i] + " x " + this.hintsLeft;
                        continue;
                    }
                    if (i != 2) continue;
                    items[i] = labels[i] + " x " + this.clearTilesLeft;
                }
                this.menu = GameScreen.createMenu(items);
                break;
            }
            case 11: {
                this.isReady = false;
                GameScreen.setSoftKeys(0, 1);
                this.menu = GameScreen.createMessageDialog(Initializer.texts[17]);
                break;
            }
            case 12: {
                this.isReady = false;
                this.menu = GameScreen.createMessageDialog(this.getObjectiveText());
                break;
            }
            case 14: {
                this.idleTicks = 0;
                this.isReady = false;
                // The banner's subtitle is the level's display name in mode 1 and the layout's
                // base name in mode 2.
                if (GameScreen.isDpMode()) {
                    this.modeText = MahjongSlots.getDisplayName(GameScreen.level);
                    break;
                }
                if (GameScreen.isSdpMode()) {
                    this.modeText = MahjongSlots.getBaseName(this.selectedLayout);
                }
                break;
            }
            case 15: {
                // The caption is computed again here because applyPoints may have changed
                // isNextLevelAllowed since showResult.
                this.layoutUsed = MahjongSlots.getChanges();
                Object[] caption = this.getCaptionAndIcon();
                this.captionText = (String)caption[0];
                this.captionIcon = (Sprite)caption[1];
                this.resultScreen = new ItemRow();
                // falls through to hide the in-game HUD as well
            }
            case 16: {
                this.showPowerBar = false;
                this.showHud = false;
                StateHolder.resultsShown = true;
                GameScreen.setSoftKeys(0, -1);
                break;
            }
            case 17: {
                this.isReady = false;
                break;
            }
            default: {
                break;
            }
        }
        // States that are not ready lose any selection, so update re-resolves the piece under the
        // cursor when play resumes.
        if (!this.isReady) {
            this.selectedIndex = -1;
        }
        this.state = n;
        GameCanvas.setFrameMillis(this.frameMillis);
    }

    private void drawBoard(Graphics graphics) {
        this.boardModel.draw(graphics, true);
    }

    /**
     * Finds the nearest available tile inside one of the eight directional
     * regions around the given column and row.
     */
    protected final short findTileIndex(int direction, int col, int row) {
        int bestDistance = Integer.MAX_VALUE;
        int best = -1;
        Piece[] pieces = this.boardModel.getPieces();
        for (int i = pieces.length - 1; i >= 0; --i) {
            Piece piece = pieces[i];
            if (!piece.isOnBoard() || !piece.visible) continue;
            // Directions 0 to 3 keep pieces strictly above, below, left or right of the cell, and
            // 4 to 7 keep the quadrants up-left, up-right, down-left and down-right. Any other
            // value accepts every piece.
            switch (direction) {
                case 0: {
                    if (piece.row >= row) continue;
                    break;
                }
                case 1: {
                    if (piece.row <= row) continue;
                    break;
                }
                case 2: {
                    if (piece.col >= col) continue;
                    break;
                }
                case 3: {
                    if (piece.col <= col) continue;
                    break;
                }
                case 4: {
                    if (piece.row < row && piece.col < col) break;
                    continue;
                }
                case 5: {
                    if (piece.row < row && piece.col > col) break;
                    continue;
                }
                case 6: {
                    if (piece.col < col && piece.row > row) break;
                    continue;
                }
                case 7: {
                    if (piece.col > col && piece.row > row) break;
                    continue;
                }
                default: {
                    break;
                }
            }
            // Distance is |dcol| + |drow|. The loop runs from the highest index down and replaces
            // only on a strictly smaller distance, so ties go to the highest index; the result is
            // -1 when nothing qualifies.
            int distance;
            if ((distance = Math.abs(piece.col - col) + Math.abs(piece.row - row)) >= bestDistance) continue;
            bestDistance = distance;
            best = i;
        }
        return (short)best;
    }

    /**
     * Settles the board and advances the combo timer and its clock animation.
     */
    private final void updateTimers() {
        // Nothing advances while the board is busy, so the combo window does not run out during
        // animations.
        if (this.boardModel.isBusy()) {
            return;
        }
        this.boardModel.settle();
        // In state 9 the board settles but the combo clock is frozen.
        if (this.state == 9) {
            return;
        }
        // Once the window is already closed, combo and streak are reset here as well as in
        // onMoveFinished.
        if (this.comboTicks >= 50) {
            this.streak = 0;
            this.combo = 0;
        }
        ++this.comboTicks;
        Sprite sprite = GameScreen.tileImages[66];
        int age;
        // age is the tick count before this increment. Past 49, the centre sprite returns to frame
        // 0 and no combo number is shown.
        if ((age = this.comboTicks - 1) >= 50) {
            sprite.setFrame(0);
            this.comboFontIndex = -1;
            return;
        }
        if (this.combo > 0) {
            // On the first tick after a move the centre sprite restarts at frame 1 as a one-shot;
            // later ticks advance it, and a finished sprite hides the number.
            if (age <= 0) {
                sprite.setFrame(1);
                sprite.setLooping(false);
            } else {
                sprite.advance();
                int frameCount = sprite.getFrameCount();
                int frame = sprite.getFrame();
                if (sprite.isFinished()) {
                    this.comboFontIndex = -1;
                    return;
                }
                // The combo font comes from comboFonts for the first ticks. Near the end of the
                // sprite's frames, it comes from countdownFonts counted back from the last frame.
                // Otherwise font 1 is used.
                if (age < GameConstants.comboFonts.length) {
                    this.comboFontIndex = GameConstants.comboFonts[age];
                    return;
                }
                // For example, with 20 frames and three countdown fonts, frames 17, 18 and 19 take
                // countdownFonts[2], [1] and [0].
                if (frame >= frameCount - GameConstants.countdownFonts.length) {
                    this.comboFontIndex = GameConstants.countdownFonts[frameCount - frame - 1];
                    return;
                }
            }
            // Font 1 is used for age 0 and for the middle frames that neither table covers.
            this.comboFontIndex = 1;
        }
    }

    /**
     * Resolves the tile currently under the cursor, checking every layout layer.
     */
    private final short findTileUnderCursor() {
        int dx = this.cursorX - this.boardOffsetX;
        // Subtracting -5 adds 5 pixels to the y offset before it is converted to rows.
        int dy = this.cursorY - this.boardOffsetY - -5;
        // Layers are tested from the top down, so the highest piece covering the point wins. Each
        // layer adds layerShift * layer to both offsets; with layerShift 2, a point 37 pixels
        // right of the board maps on layer 2 to column (37 + 4) / 8 = 5.
        for (int i = this.layoutLayers - 1; i >= 0; --i) {
            int col = (dx + layerShift * i) / 8;
            int row = (dy + layerShift * i) / 10;
            short id;
            if (this.isValidCell(col, row, i) && (id = this.boardModel.pieceAt(col, row, i)) >= 0) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Checks whether the provided layout coordinates fall inside the active grid.
     */
    protected final boolean isValidCell(int x, int y, int layer) {
        // Bounds come from the layoutData array itself: x is checked against columns, y against
        // rows and layer against layers.
        if (x >= 0 && y >= 0 && layer >= 0 && x < this.layoutData[0].length && y < this.layoutData[0][0].length && layer < this.layoutData.length) {
            return true;
        }
        return false;
    }

    /**
     * Picks another enabled layout with at least the given size, falling back
     * to the current one.
     */
    protected final byte[][][] pickLayout(int minSize) {
        // Makes up to layoutCount random draws for an enabled layout, other than the current one,
        // whose size field is at least minSize. If none is found it reloads the current layout;
        // minSize 70 rejects a layout whose size reads 60.
        int layout = -1;
        int count = this.layoutCount;
        for (int i = 0; i < count; ++i) {
            int candidate;
            if ((candidate = Math.abs(Board.random.nextInt() % count)) != this.selectedLayout && MahjongSlots.qpEntries[candidate] && Integer.parseInt(MahjongSlots.nameTable[candidate][0]) >= minSize) {
                layout = candidate;
                break;
            }
        }
        if (layout < 0) {
            layout = this.selectedLayout;
        }
        // selectedLayout changes here but currentLayout does not, so the reward unlocks still
        // refer to the layout chosen at setup.
        this.selectedLayout = layout;
        this.layoutData = this.readLayout(layout);
        this.layoutLayers = (byte)this.layoutData.length;
        this.layoutWidth = (byte)this.layoutData[0].length;
        this.layoutHeight = (byte)this.layoutData[0][0].length;
        return this.layoutData;
    }

    /**
     * Reads a specific layout definition from the packed layout.dat resource.
     */
    private final byte[][][] readLayout(int layoutIndex) {
        // layout.dat starts with a count byte and shared width and height bytes. Each layout then
        // has a layer-count byte followed by layers * width * height cell bytes.
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/layout.dat"));
        byte[][][] layout = null;
        try {
            // Reading the header replaces layoutCount, so random picks range over the layouts
            // actually in the file.
            this.layoutCount = dataInputStream.readByte();
            this.layoutWidth = dataInputStream.readByte();
            this.layoutHeight = dataInputStream.readByte();
            // Earlier layouts are skipped. skip may return less than it was asked for, so it
            // repeats until the whole block is passed.
            for (int i = 0; i < layoutIndex; ++i) {
                byte layers = dataInputStream.readByte();
                for (int toSkip = layers * this.layoutWidth * this.layoutHeight; toSkip > 0; toSkip = (int)(toSkip - dataInputStream.skip(toSkip))) {
                }
            }
            byte layers = dataInputStream.readByte();
            System.out.println("------------------- Layout lenght: " + layers);
            // Cells are stored layer by layer and column by column: all rows of column 0 come
            // first.
            layout = new byte[layers][this.layoutWidth][this.layoutHeight];
            for (int i = 0; i < layout.length; ++i) {
                for (int j = 0; j < layout[i].length; ++j) {
                    for (int k = 0; k < layout[i][j].length; ++k) {
                        layout[i][j][k] = dataInputStream.readByte();
                    }
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException iOException) {
            // On an I/O error the trace is printed and layout is returned as far as it got, which
            // is null if the allocation was not reached.
            iOException.printStackTrace();
        }
        return layout;
    }

    /**
     * Alternate layout reader for separate file resources.
     */
    protected final byte[][][] readLayoutFile(String string) {
        DataInputStream dataInputStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(string));
        byte[][][] layout = null;
        try {
            // Java evaluates the dimensions left to right, so the header bytes give layers, width
            // and height in that order.
            layout = new byte[dataInputStream.readByte()][dataInputStream.readByte()][dataInputStream.readByte()];
            for (int i = 0; i < layout.length; ++i) {
                for (int j = 0; j < layout[i].length; ++j) {
                    for (int k = 0; k < layout[i][j].length; ++k) {
                        layout[i][j][k] = dataInputStream.readByte();
                    }
                }
            }
            this.layoutLayers = (byte)layout.length;
            this.layoutWidth = (byte)layout[0].length;
            this.layoutHeight = (byte)layout[0][0].length;
            dataInputStream.close();
            System.gc();
        }
        catch (IOException iOException) {}
        return layout;
    }

    /**
     * Evaluates board completion conditions for the current mode.
     */
    protected final boolean checkLevelEnd() {
        // Mode 2 asks checkObjective for the current variant; if that decides nothing, a remaining
        // count of 0 or less still ends the round as a loss. Other modes win when the board
        // reports it is done.
        if (GameScreen.gameMode == 2) {
            if (this.checkObjective(GameScreen.modeVariant)) {
                return true;
            }
        } else if (this.boardModel.isLevelDone()) {
            this.showResult(true);
            return true;
        }
        if (this.boardModel.remaining <= 0) {
            this.showResult(false);
            return true;
        }
        return false;
    }

    /**
     * Turns a decided result into the caption state. A lost mode-0 round with no moves left but
     * hints in hand reopens as the hint offer dialog (state 11). Otherwise it plays sound 7 for a
     * loss or 6 for a win and enters state 1; in mode 1 a win is scored through applyPoints first.
     */
    private final void handleRoundEnd() {
        if (!this.resultDecided) {
            return;
        }
        if (this.hasLost && GameScreen.gameMode == 0 && this.boardModel.remaining <= 0 && this.hintsLeft > 0) {
            this.resultDecided = false;
            this.setState(11);
            return;
        }
        if (GameScreen.isDpMode()) {
            if (this.hasLost) {
                this.isNextLevelAllowed = false;
                GameScreen.playSound(7);
                this.setState(1);
            } else {
                GameScreen.playSound(6);
                this.applyPoints();
                if (!this.tryEndLevel()) {
                    this.onLevelFinished();
                }
            }
            this.setState(1);
            return;
        }
        if (this.hasLost) {
            GameScreen.playSound(7);
        } else {
            GameScreen.playSound(6);
        }
        this.setState(1);
    }

    /**
     * Setting resultDecided stops checkObjective and checkTimeUp, so a result is decided only
     * once per round.
     */
    private void showResult(boolean won) {
        // hasLost is the only outcome flag stored. The caption is chosen at once so paint can show
        // it when handleRoundEnd enters state 1.
        this.hasLost = !won;
        this.resultDecided = true;
        Object[] caption = this.getCaptionAndIcon();
        this.captionText = (String)caption[0];
        this.captionIcon = (Sprite)caption[1];
    }

    /**
     * Ends a mode-2 run: afterwards applyPoints deactivates the slot, tryEndLevel shows the
     * results and onLevelFinished sets StateHolder.gameFinished. It also clears hasFailed, so
     * state 13 shows texts[15].
     */
    private void setGameFinished(boolean finished) {
        this.hasFailed = false;
        this.sessionEnded = true;
    }

    /**
     * Switches the current screen to state 3 through setState, which runs the shared exit and
     * entry steps.
     */
    public static final void onButtonPressed(String string) {
        GameScreen.current.setState(3);
    }

    /**
     * Swaps the menu sprites for the game ones. Menu ids are released, only the chosen
     * background's sprites are loaded, and then each screen sprite id still missing is fetched.
     * Exceptions from releaseSprite are ignored so one id does not stop the loop.
     */
    public static void loadResources() {
        if (GameScreen.tilesImage == null) {
            GameScreen.tilesImage = GameCanvas.loadImage("/tiles_front_end.png");
        }
        // The array is allocated once and kept across rounds; releaseResources sets it back to
        // null.
        if (GameScreen.tileImages == null) {
            GameScreen.tileImages = new Sprite[112];
        }
        Panel panel = MenuController.getEngine();
        for (int n = 0; n < IdTable.menuSpriteIds.length; ++n) {
            try {
                panel.releaseSprite(IdTable.menuSpriteIds[n]);
            }
            catch (Exception exception) {}
        }
        if (IdTable.backgroundSprites != null) {
            for (int n = 0; n < IdTable.backgroundSprites.length; ++n) {
                for (int i = 0; i < IdTable.backgroundSprites[n].length; ++i) {
                    short s = IdTable.backgroundSprites[n][i];
                    // Sprites of the selected background go into tileImages at their own ids, and
                    // those of every other background are released.
                    if (n == GameScreen.backgroundIndex) {
                        GameScreen.tileImages[s] = panel.getSprite(s);
                        continue;
                    }
                    try {
                        panel.releaseSprite(s);
                    }
                    catch (Exception exception) {}
                }
            }
        }
        System.gc();
        // After the background sprites are loaded, every screen sprite id still missing gets its sprite.
        for (int n = 0; n < GameScreen.tileImages.length; ++n) {
            if (!IdTable.isScreenSprite(n) || GameScreen.tileImages[n] != null) continue;
            GameScreen.tileImages[n] = panel.getSprite(n);
        }
        panel.clear();
        panel.flush();
    }

    /**
     * Asks the engine directly and does not use or fill the tileImages cache.
     */
    public static final Sprite getTileImage(short s) {
        return MenuController.getEngine().getSprite(s);
    }

    /**
     * Resets the combo timer and the round's combo statistics.
     */
    protected final void resetCounters() {
        this.comboTicks = 50;
        this.combo = 0;
        this.maxCombo = 0;
        this.bestStreak = 0;
        this.streak = 0;
        this.progress = 0;
    }

    /**
     * Updates streak/combo bookkeeping after a successful move.
     */
    protected final void onMoveFinished(boolean countStreak) {
        // Inside the window the combo grows. In modes 1 and 2, or when countStreak is set, the
        // streak also grows and fills the power bar, unless the board has no match and countStreak
        // is false, which breaks it. A move after the window closed resets both.
        if (this.comboTicks < 50) {
            ++this.combo;
            if ((GameScreen.isTimedMode() || countStreak) && this.combo > 0) {
                if (!this.boardModel.hasMatch() && !countStreak) {
                    this.streak = 0;
                } else {
                    ++this.streak;
                    this.fillPowerBar();
                    this.bestStreak = Math.max(this.bestStreak, this.streak);
                    GameScreen.tileImages[60].setFrame(0);
                    GameScreen.tileImages[60].setLooping(false);
                }
            }
        } else {
            this.streak = 0;
            this.combo = 0;
        }
        // Every move reopens the window for another 50 ticks of updateTimers.
        this.comboTicks = 0;
        // Every third combo move (3, 6, 9 and so on) drops tiles, but not during the overlay state
        // 4.
        if (this.combo >= 3 && this.combo % 3 == 0 && this.state != 4) {
            this.boardModel.dropTiles();
        }
        this.maxCombo = Math.max(this.combo, this.maxCombo);
        // A move with no combo sets comboArmed. The combo challenge then counts the next combo
        // that hits its target exactly once.
        if (this.combo <= 0) {
            this.comboArmed = true;
        }
    }

    /**
     * Set by a move with no combo and cleared by checkObjective when it counts a combo, so one
     * combo run is counted at most once.
     */
    private boolean comboArmed;

    /**
     * Fills the power bar after a successful streak move.
     */
    protected final void fillPowerBar() {
        // Five streak moves fill the bar at 20 each. At the 100 cap the bonus soft key 3 is
        // offered, unless the bonus is already running.
        this.progress += 20;
        if (this.progress >= 100) {
            this.progress = 100;
            if (!this.powerActive) {
                GameScreen.setSoftKeys(3, Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Drains the power bar while its bonus is active.
     */
    protected final void drainPowerBar() {
        // The short-circuit order means progress drops only while the bonus runs and only on even
        // frames. From 100 it takes 101 drops, about 202 ticks, to pass 0; it is then reset to 0
        // and the bonus ends.
        if (this.powerActive && frameCounter % 2 == 0 && --this.progress < 0) {
            this.progress = 0;
            this.powerActive = false;
            GameScreen.setSoftKeys(-1, Integer.MAX_VALUE);
        }
    }

    /**
     * Draws the power bar frame, its fill and the bar icon.
     */
    public final void drawPowerBar(Graphics graphics, int x, int y, int fill) {
        GameCanvas.clipToScreen(graphics);
        // The frame is drawn at full width and the fill at the fill width, both with the same bar
        // routine.
        GameScreen.drawRepeatedBar(graphics, x, y, this.powerBarWidth, this.powerBarWidth, GameScreen.tileImages[54], GameScreen.tileImages[55]);
        GameScreen.drawRepeatedBar(graphics, x, y, this.powerBarWidth, fill, GameScreen.tileImages[56], GameScreen.tileImages[57]);
        // The icon sits left of the bar with a 5-pixel gap; the caller has shifted x right by half
        // the icon width to make room.
        Sprite sprite = GameScreen.tileImages[65];
        sprite.paint(graphics, x - sprite.getWidth() - 5, y);
    }

    /**
     * Adds raw score, spawns the matching score popup text and re-checks
     * the score objective.
     */
    protected final void addScore(int n) {
        // Unlike awardMatch, this applies no combo or power factor. The objective check acts only
        // in mode 2 variant 4.
        this.currentScore += n;
        this.spawnScorePopup(n, this.screenWidth >> 1, this.screenHeight >> 1);
        this.checkObjective(4);
    }

    /**
     * Awards points for a completed group and creates the visual feedback for it.
     */
    protected final void awardMatch(int weight, Piece piece) {
        // A match scores 100 * (combo + 1) per weighted unit, plus 200 * (streak + 1) while a
        // streak runs, doubled by the power bonus. Combo 2, streak 1, weight 1 and no bonus give
        // (300 + 400) * 1 = 700.
        int weighted = (this.powerActive ? 2 : 1) * weight;
        int points;
        if (this.streak > 0) {
            points = (100 * (this.combo + 1) + (100 * (this.streak + 1) << 1)) * weighted;
        } else {
            points = 100 * (this.combo + 1) * weighted;
        }
        this.currentScore += points;
        // During the state 17 animation the popup is placed at the piece's minRange and maxRange
        // rather than its screen position.
        if (this.state == 17) {
            this.spawnScorePopup(points, piece.minRange + 9, piece.maxRange);
            return;
        }
        this.spawnScorePopup(points, piece.screenX + 9, piece.screenY);
    }

    /**
     * Uses a hint token when one is left or when cheat mode is active.
     */
    private final void useHint() {
        // With no hints and no cheat mode it only resumes play. Otherwise it spends one and starts
        // state 7, which adds 20 to the clock when it ends.
        if (this.hintsLeft <= 0 && !cheatMode) {
            this.setState(-1);
            return;
        }
        --this.hintsLeft;
        this.setState(7);
    }

    /**
     * Spends a clear-tile token, clears tiles, and returns to the board.
     */
    private final void useClearTiles() {
        // The state changes back to free play even when no token was left.
        if (this.clearTilesLeft > 0) {
            --this.clearTilesLeft;
            this.boardModel.clearOneTile();
        }
        this.setState(-1);
    }

    /**
     * Sets the time budget from the current difficulty.
     */
    private void setTimeLimit() {
        // Difficulty 0, 1 and 2 give 180, 240 and 300. Level 14 has 14 % 10 = 4, which is
        // difficulty 1, so its limit is 240.
        int difficulty;
        if ((difficulty = GameScreen.getDifficulty()) == 2) {
            this.timeLimit = 300;
            return;
        }
        if (difficulty == 1) {
            this.timeLimit = 240;
            return;
        }
        this.timeLimit = 180;
    }

    /**
     * Builds the textual score target line displayed in score-based modes.
     */
    public final String getTargetText() {
        return Initializer.texts[30] + " " + this.scoreTarget;
    }

    /**
     * Builds the textual objective description for the active game mode.
     */
    public final String getObjectiveText() {
        StringBuffer stringBuffer = new StringBuffer(Initializer.texts[48]);
        // Variants 0, 1 and 3 append only their label; variant 2 appends "%" with the combo size
        // and count, and variant 4 the score target.
        switch (GameScreen.modeVariant) {
            case 0:
            case 1:
            case 3: {
                stringBuffer.append(Initializer.objectiveLabels[GameScreen.modeVariant]);
                break;
            }
            case 2: {
                stringBuffer.append(Initializer.objectiveLabels[GameScreen.modeVariant] + "%" + this.comboTarget + " combo x " + this.comboGoalCount);
                break;
            }
            case 4: {
                stringBuffer.append(Initializer.objectiveLabels[GameScreen.modeVariant] + " " + this.scoreTarget);
                break;
            }
            default: {
                break;
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Draws centered text lines and, in the collect challenge, the target icon and count.
     */
    public final void drawMenu(Graphics graphics, String[] lines) {
        TextLayout textFont = Hud.getFont(1);
        if (lines != null) {
            // The lines are centred as a block with 4 pixels of spacing between them.
            int top = GameCanvas.screenHeight - lines.length * (textFont.lineHeight() + 4) >> 1;
            for (int i = 0; i < lines.length; ++i) {
                textFont.drawCentered(graphics, lines[i], top + i * (textFont.lineHeight() + 4));
            }
        }
        if (GameScreen.isSdpMode()) {
            switch (GameScreen.modeVariant) {
                case 3: {
                    // The count icon goes right below the centred text block, or at mid-screen
                    // with no lines. It is followed by " x " and targetCount, centred in a
                    // 22-pixel row.
                    int blockHeight = lines == null ? 0 : lines.length * (this.font.lineHeight() + 4);
                    int iconY = (this.screenHeight - blockHeight >> 1) + blockHeight;
                    int iconX = (this.screenWidth >> 1) - 19;
                    this.countIcon.paintAt(graphics, iconX, iconY);
                    textFont.drawText(graphics, " x " + this.targetCount, iconX + 19, iconY + (22 - textFont.lineHeight() >> 1));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Evaluates whether the current challenge round ends successfully or in
     * defeat after progress changes.
     */
    private boolean checkObjective(int n) {
        // Returns true while a result stands, so callers stop. It returns false outside mode 2 or
        // when n is not the current variant.
        if (this.resultDecided) {
            return true;
        }
        if (n != GameScreen.modeVariant || GameScreen.gameMode != 2) {
            return false;
        }
        switch (n) {
            // Variant 0 wins on a cleared board and also ends the run at its last level. Variant 1
            // wins on a cleared board and loses, ending the run, when no moves remain.
            case 0: {
                if (this.boardModel.isLevelDone()) {
                    this.showResult(true);
                    if (GameScreen.level >= this.lastLevel) {
                        this.setGameFinished(true);
                    }
                    return true;
                }
                break;
            }
            case 1: {
                if (this.boardModel.isLevelDone()) {
                    this.showResult(true);
                    return true;
                }
                if (this.boardModel.remaining <= 0) {
                    this.showResult(false);
                    this.setGameFinished(true);
                    return true;
                }
                break;
            }
            case 2: {
                // A combo of exactly comboTarget counts once. With target 4 and goal 3, the third
                // armed combo of 4 wins; in variants 2 to 4, clearing the board first counts as a
                // loss.
                if (this.comboArmed && this.combo == this.comboTarget) {
                    this.comboArmed = false;
                    if (++this.comboCount >= this.comboGoalCount) {
                        this.comboCount = this.comboGoalCount;
                        this.showResult(true);
                        return true;
                    }
                }
                if (this.boardModel.isLevelDone()) {
                    this.showResult(false);
                    return true;
                }
                if (this.boardModel.remaining <= 0) {
                    this.showResult(false);
                    this.setGameFinished(true);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.matchCount >= this.targetCount) {
                    this.showResult(true);
                    return true;
                }
                if (this.boardModel.isLevelDone()) {
                    this.showResult(false);
                    return true;
                }
                if (this.boardModel.remaining <= 0) {
                    this.showResult(false);
                    this.setGameFinished(true);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.currentScore >= this.scoreTarget) {
                    this.showResult(true);
                    return true;
                }
                if (this.boardModel.isLevelDone()) {
                    this.showResult(false);
                    return true;
                }
                if (this.boardModel.remaining <= 0) {
                    this.showResult(false);
                    this.setGameFinished(true);
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Ends a challenge round when its timer has run out.
     */
    private boolean checkTimeUp() {
        // Variant 1 wins when its clock expires, and variants 2 to 4 lose when theirs does. Both
        // cases end the run and replace the caption with texts[16].
        if (this.resultDecided) {
            return true;
        }
        if (GameScreen.gameMode != 2) {
            return false;
        }
        switch (GameScreen.modeVariant) {
            case 1: {
                if (this.timer.isExpired()) {
                    this.showResult(true);
                    this.captionText = Initializer.texts[16];
                    this.setGameFinished(true);
                    return true;
                }
                break;
            }
            case 2:
            case 3:
            case 4: {
                if (this.timer.isExpired()) {
                    this.showResult(false);
                    this.setGameFinished(true);
                    this.captionText = Initializer.texts[16];
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * True in modes 1 and 2. It gates the power bar and the streak counting.
     */
    protected static boolean isTimedMode() {
        if (GameScreen.gameMode != 0) {
            return true;
        }
        return false;
    }

    /**
     * The box is at least half the screen in each direction, wider if items[1] plus two arrows and
     * 10 pixels needs it, and it is centred. It reads items[1], so items needs at least two
     * entries.
     */
    private static ListMenu createMenu(String[] items) {
        int textWidth = Hud.getFont(1).textWidth(items[1]) + (Hud.leftArrow.getWidth() << 1) + 10;
        int w = Math.max(GameCanvas.screenWidth >> 1, textWidth);
        int h = Math.max(GameCanvas.screenHeight >> 1, items.length * (Hud.getFont(1).lineHeight() + 4) + 10);
        int x = GameCanvas.screenWidth - w >> 1;
        int y = GameCanvas.screenHeight - h >> 1;
        return new ListMenu(0, x, y, w, h, items);
    }

    /**
     * Half the screen in each direction, centred, with the text wrapped to the box width.
     */
    private static ListMenu createMessageDialog(String string) {
        int w = GameCanvas.screenWidth >> 1;
        int h = GameCanvas.screenHeight >> 1;
        int x = GameCanvas.screenWidth - w >> 1;
        int y = GameCanvas.screenHeight - h >> 1;
        String[] lines = TextScroller.wrapText(string, Hud.getFont(1), w);
        return new ListMenu(1, x, y, w, h, lines);
    }

    /**
     * Counts collected target pieces in the collect challenge.
     */
    protected final void onTileMatched(Piece piece) {
        // Target pieces matched during the level scene (state 8) are not counted.
        if (GameScreen.challengeModeActive(3) && this.state != 8 && piece.kind == 42) {
            ++this.matchCount;
        }
    }

    /**
     * True only in mode 2 variant 3.
     */
    private static boolean challengeModeActive(int n) {
        if (GameScreen.gameMode == 2 && GameScreen.modeVariant == 3) {
            return true;
        }
        return false;
    }

    /**
     * Free play, the overlay and the combo wait count as play for tick's time and result checks.
     */
    protected final boolean isPlaying() {
        if (this.state != -1 && this.state != 4 && this.state != 5) {
            return false;
        }
        return true;
    }

    /**
     * Stores which values the two HUD status slots show.
     */
    private final void setStatusSlots(int first, int second) {
        // The array is created on the first call and reused after that.
        if (this.statusSlots == null) {
            this.statusSlots = new int[]{first, second};
        } else {
            this.statusSlots[0] = first;
            this.statusSlots[1] = second;
        }
        System.out.println("Font height : " + this.font.lineHeight());
    }

    /**
     * Formats the value shown in a HUD status slot.
     */
    private final String getStatusText(int n) {
        // Unknown codes give null, which paint skips.
        String string = null;
        switch (n) {
            case 0: {
                string = this.timer.getText();
                break;
            }
            case 1: {
                string = "" + this.currentScore;
                break;
            }
            case 2: {
                string = "" + this.comboCount + "/" + this.comboGoalCount;
                break;
            }
            case 3: {
                string = "" + this.matchCount + "/" + this.targetCount;
                break;
            }
            default: {
                break;
            }
        }
        return string;
    }

    protected final boolean isMatchingTarget(Piece piece) {
        if (GameScreen.challengeModeActive(3) && piece.kind == 42) {
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor onto the selected piece if it can still act.
     */
    protected final void syncCursor() {
        // A piece no longer on the board leaves the cursor where it is.
        if (this.hasSelection() && Board.getPiece(this.selectedIndex).isOnBoard()) {
            this.cursorX = Board.getPiece(this.selectedIndex).screenX;
            this.cursorY = Board.getPiece(this.selectedIndex).screenY;
            return;
        }
    }

    /**
     * A missing sprite counts as 0 height, so layout sums simply leave it out.
     */
    private static int heightOf(Sprite sprite) {
        if (sprite == null) {
            return 0;
        }
        return sprite.getHeight();
    }

    /**
     * Draws a frame around the rectangle (x, y, w, h). Edges are repeated one extra time to
     * cover remainders. The last argument of paint picks the mirrored form for the right, bottom
     * and corner pieces.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        Sprite corner = GameScreen.tileImages[51];
        Sprite side = GameScreen.tileImages[52];
        Sprite edge = GameScreen.tileImages[53];
        int sideW = side.getWidth();
        int sideH = GameScreen.heightOf(side);
        int edgeH = GameScreen.heightOf(edge);
        int edgeW = edge.getWidth();
        // The clip and the fill cover the rectangle grown by one side width to the left and right
        // and one edge height above and below.
        graphics.setClip(x - sideW, y - edgeH, w + (sideW << 1), h + (edgeH << 1));
        graphics.setColor(22354);
        graphics.fillRect(x - sideW, y - edgeH, w + (sideW << 1), h + (edgeH << 1));
        // w / edgeW + 1 copies; for example, w 100 and edge width 16 give 7 copies covering 112
        // pixels.
        int count = w / edgeW + 1;
        for (int i = 0; i < count; ++i) {
            edge.paint(graphics, x + i * edgeW, y);
            edge.paint(graphics, x + i * edgeW, y + h, 2);
        }
        count = h / sideH + 1;
        for (int i = 0; i < count; ++i) {
            side.paint(graphics, x, y + i * sideH);
            side.paint(graphics, x + w, y + i * sideH, 1);
        }
        // The corners are drawn last, so they cover the ends of the edges.
        corner.paint(graphics, x, y);
        corner.paint(graphics, x + w, y, 1);
        corner.paint(graphics, x, y + h, 2);
        corner.paint(graphics, x + w, y + h, 3);
    }

    /**
     * Searches nameTable from the end for the entry whose second field is "DP" + n, such as "DP4",
     * and returns -1 if there is none.
     */
    public static final int findDpLayoutIndex(int n) {
        for (int i = MahjongSlots.nameTable.length - 1; i >= 0; --i) {
            String string = MahjongSlots.nameTable[i][1];
            if (!string.equals("DP" + n)) continue;
            return i;
        }
        return -1;
    }

    /**
     * Draws a single stat line; a negative value shows the screen's own stat.
     */
    protected final int drawStatLine(Graphics graphics, int stat, int value, int y) {
        // With a negative value the text comes from this screen's own fields; otherwise value is
        // formatted for the stat. Both paths then lay out and return the same way.
        if (value < 0) {
            String string;
            switch (stat) {
                case 0: {
                    string = this.timer.getText();
                    break;
                }
                case 1: {
                    string = Clock.formatTime(this.timeLimit);
                    break;
                }
                case 2: {
                    string = "" + this.currentScore;
                    break;
                }
                case 3: {
                    string = "" + this.roundScore;
                    break;
                }
                case 4: {
                    string = "" + this.accumulatedScore;
                    break;
                }
                case 5: {
                    string = "" + this.maxCombo;
                    break;
                }
                case 6: {
                    string = "" + this.bestStreak;
                    break;
                }
                case 7: {
                    string = "" + GameScreen.level;
                    break;
                }
                case 8: {
                    // The multiplier is in tenths: 15 prints "x 1.5" and 20 "x 2", while 10 or
                    // less prints texts[21].
                    if (this.multiplier > 10) {
                        int whole = this.multiplier / 10;
                        int tenths;
                        if ((tenths = this.multiplier % 10) > 0) {
                            string = "x " + whole + "." + tenths;
                            break;
                        }
                        string = "x " + whole;
                        break;
                    }
                    string = Initializer.texts[21];
                    break;
                }
                case 9: {
                    string = "" + this.scoreTarget;
                    break;
                }
                default: {
                    string = Initializer.texts[68];
                    break;
                }
            }
            // Column widths come from statLabels[1] and statusLabel and are shrunk to fit the
            // screen, leaving a 2-pixel margin.
            int labelWidth = this.font.textWidth(Initializer.statLabels[1]);
            int statusWidth = this.font.textWidth(Initializer.statusLabel);
            if (labelWidth + statusWidth > GameCanvas.screenWidth) {
                labelWidth = GameCanvas.screenWidth - statusWidth - 2;
            }
            int x;
            // For the four listed languages the label starts at x = 5 and the value is
            // right-aligned one space from the screen edge. Otherwise the label and value columns
            // are centred as a pair.
            if (!GameCanvas.languages[GameCanvas.languageIndex].equals("cz") && !GameCanvas.languages[GameCanvas.languageIndex].equals("pl") && !GameCanvas.languages[GameCanvas.languageIndex].equals("pt") && !GameCanvas.languages[GameCanvas.languageIndex].equals("de")) {
                x = GameCanvas.screenWidth - labelWidth - statusWidth >> 1;
            } else {
                x = 5;
            }
            this.font.drawText(graphics, Initializer.statLabels[stat], x, y);
            int nudge = 0;
            if (stat == 8) {
                nudge = -2;
            }
            if (!GameCanvas.languages[GameCanvas.languageIndex].equals("cz") && !GameCanvas.languages[GameCanvas.languageIndex].equals("pl") && !GameCanvas.languages[GameCanvas.languageIndex].equals("pt") && !GameCanvas.languages[GameCanvas.languageIndex].equals("de")) {
                this.font.drawText(graphics, string, x + labelWidth + statusWidth - this.font.textWidth(string) + nudge, y);
            } else {
                this.font.drawText(graphics, string, GameCanvas.screenWidth - this.font.textWidth(string) + nudge - this.font.textWidth(" "), y);
            }
            // Returns the x where the value column begins.
            return x + labelWidth;
        }
        String string;
        switch (stat) {
            case 0:
            case 1: {
                string = Clock.formatTime(value);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9: {
                string = "" + value;
                break;
            }
            // Here any value above 1 is formatted, so 25 gives "x 2.5"; 0 and 1 print texts[21].
            case 8: {
                if (value > 1) {
                    int whole = value / 10;
                    int tenths;
                    if ((tenths = value % 10) > 0) {
                        string = "x " + whole + "." + tenths;
                        break;
                    }
                    string = "x " + whole;
                    break;
                }
                string = Initializer.texts[21];
                break;
            }
            default: {
                string = Initializer.texts[68];
                break;
            }
        }
        int labelWidth = this.font.textWidth(Initializer.statLabels[1]);
        int statusWidth = this.font.textWidth(Initializer.statusLabel);
        if (labelWidth + statusWidth > GameCanvas.screenWidth) {
            labelWidth = GameCanvas.screenWidth - statusWidth - 2;
        }
        int x;
        if (!GameCanvas.languages[GameCanvas.languageIndex].equals("cz") && !GameCanvas.languages[GameCanvas.languageIndex].equals("pl") && !GameCanvas.languages[GameCanvas.languageIndex].equals("pt") && !GameCanvas.languages[GameCanvas.languageIndex].equals("de")) {
            x = GameCanvas.screenWidth - labelWidth - statusWidth >> 1;
        } else {
            x = 5;
        }
        this.font.drawText(graphics, Initializer.statLabels[stat], x, y);
        int nudge = 0;
        if (stat == 8) {
            nudge = -2;
        }
        if (!GameCanvas.languages[GameCanvas.languageIndex].equals("cz") && !GameCanvas.languages[GameCanvas.languageIndex].equals("pl") && !GameCanvas.languages[GameCanvas.languageIndex].equals("pt") && !GameCanvas.languages[GameCanvas.languageIndex].equals("de")) {
            this.font.drawText(graphics, string, x + labelWidth + statusWidth - this.font.textWidth(string) + nudge, y);
        } else {
            this.font.drawText(graphics, string, GameCanvas.screenWidth - this.font.textWidth(string) + nudge - this.font.textWidth(" "), y);
        }
        return x + labelWidth;
    }

    /**
     * -1 for stats 1, 8, 9 and unknown codes makes drawStatLine take them from this screen's own
     * fields.
     */
    protected final int getStatValue(int n) {
        switch (n) {
            case 0: {
                return this.timer.getRemaining();
            }
            case 1: {
                return -1;
            }
            case 2: {
                return this.currentScore;
            }
            case 3: {
                return this.roundScore;
            }
            case 4: {
                return this.accumulatedScore;
            }
            case 5: {
                return this.maxCombo;
            }
            case 6: {
                return this.bestStreak;
            }
            case 7: {
                return GameScreen.level;
            }
            case 8: {
                return -1;
            }
            case 9: {
                return -1;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Converts the in-round score into the level or campaign score and
     * records the result.
     */
    private final void applyPoints() {
        // Mode 2 keeps the raw score and adds it to accumulatedScore. The slot is updated and
        // deactivated at the end of the run or on a loss, and activated otherwise; variant 0
        // updates it only when the run has ended.
        if (GameScreen.isSdpMode()) {
            this.roundScore = this.currentScore;
            this.accumulatedScore += this.currentScore;
            switch (GameScreen.modeVariant) {
                case 0: {
                    if (this.sessionEnded) {
                        MahjongSlots.update();
                        MahjongSlots.deactivate();
                        return;
                    }
                    if (this.hasLost) {
                        MahjongSlots.deactivate();
                        return;
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4: {
                    MahjongSlots.update();
                    if (!this.hasLost && !this.sessionEnded) {
                        break;
                    }
                    MahjongSlots.deactivate();
                    return;
                }
                default: {
                    return;
                }
            }
            MahjongSlots.activate();
            return;
        }
        this.multiplier = 10;
        if (this.hasLost) {
            // A loss keeps multiplier 10, so roundScore is the raw score.
            this.roundScore = this.currentScore * this.multiplier / 10;
            this.accumulatedScore = this.roundScore;
            MahjongSlots.deactivate();
            return;
        }
        // The multiplier depends on the remaining time: below a third of timeLimit 25, below half
        // 20, up to timeLimit 15, above it 10. With limit 180 and 50 left, 50 < 60, so 5000 points
        // become 12500.
        if (this.timer.getRemaining() < this.timeLimit / 3) {
            this.multiplier = 25;
        } else if (this.timer.getRemaining() < this.timeLimit / 2) {
            this.multiplier = 20;
        } else if (this.timer.getRemaining() <= this.timeLimit) {
            this.multiplier = 15;
        } else {
            this.multiplier = 10;
        }
        this.roundScore = this.currentScore * this.multiplier / 10;
        this.accumulatedScore = this.roundScore;
        // In mode 1 the scaled round score decides whether the next level opens.
        if (GameScreen.isDpMode()) {
            this.isNextLevelAllowed = this.roundScore >= this.scoreTarget;
        }
        MahjongSlots.update();
    }

    /**
     * Shows the end-of-level results screen when the current mode calls for it.
     */
    private final boolean tryEndLevel() {
        // Modes 0 and 1 show results after a win; mode 2 shows them after a loss or at the end of
        // the run.
        boolean show;
        if (!GameScreen.isDpMode() && !GameScreen.isQpMode()) {
            show = this.hasLost || this.sessionEnded;
        } else {
            show = !this.hasLost;
        }
        if (show) {
            this.setState(15);
            return true;
        }
        return false;
    }

    /**
     * Unlocks rewards after a successful level and opens the reward screen
     * if anything was earned.
     */
    private final boolean tryOpenRewards() {
        boolean opened;
        // Only a won round can earn rewards, and in mode 1 only one that reached the score target.
        if (!this.hasLost && (!GameScreen.isDpMode() || this.isNextLevelAllowed)) {
            this.rewardItems = new Vector();
            this.firstRewardName = null;
            this.bonusText = null;
            this.secondRewardName = null;
            this.rewardIndex = 0;
            if (GameScreen.isDpMode()) {
                for (int i = 0; i < GameConstants.backgroundUnlockLevels.length; ++i) {
                    // backgroundUnlockLevels holds 1-based levels. Reaching one unlocks background i + 1
                    // the first time.
                    if (GameScreen.level != GameConstants.backgroundUnlockLevels[i] - 1) continue;
                    int background = i + 1;
                    if (MahjongSlots.backgroundLocked[background]) {
                        MahjongSlots.backgroundLocked[background] = false;
                        this.firstRewardName = Initializer.backgroundNames[background];
                    }
                    break;
                }
                // Each row starts with a 1-based level followed by ids. Every id claimed for the
                // first time sets bonusText to bonusTexts[id - 100], so ids must be at least 100
                // and the last one claimed wins.
                for (int i = 0; i < GameConstants.rewardTable.length; ++i) {
                    if (GameScreen.level != GameConstants.rewardTable[i][0] - 1) continue;
                    for (int j = 1; j < GameConstants.rewardTable[i].length; ++j) {
                        int tileId;
                        if (!MahjongSlots.claimOnce(tileId = GameConstants.rewardTable[i][j])) continue;
                        this.bonusText = Initializer.bonusTexts[tileId - 100];
                    }
                    break;
                }
                // Also enables the next level's entry in qpEntries and names it by its display
                // name.
                if (GameScreen.level + 1 < MahjongSlots.qpEntries.length && !MahjongSlots.qpEntries[GameScreen.level + 1]) {
                    MahjongSlots.qpEntries[GameScreen.level + 1] = true;
                    this.secondRewardName = MahjongSlots.getDisplayName(GameScreen.level + 1);
                }
            } else if (!MahjongSlots.qpEntries[this.currentLayout]) {
                MahjongSlots.qpEntries[this.currentLayout] = true;
                this.secondRewardName = MahjongSlots.getBaseName(this.currentLayout);
            }
            // Each condition whose expression matches is granted once, through claim.
            for (int i = 0; i < Initializer.conditions.length; ++i) {
                if (!this.matchesCondition(Initializer.conditions[i]) || !MahjongSlots.claim(i)) continue;
                this.rewardItems.addElement(new Integer(i));
            }
            // Any unlock text opens the summary page (rewardIndex 0). Without one, the screen
            // starts at the first achievement and opens only if there is one.
            if (this.bonusText != null || this.firstRewardName != null || this.secondRewardName != null) {
                opened = true;
            } else {
                ++this.rewardIndex;
                opened = this.rewardItems.size() > 0;
            }
        } else {
            opened = false;
        }
        if (opened) {
            GameScreen.playSound(4);
            this.setState(16);
            return true;
        }
        return false;
    }

    /**
     * Decides whether to quit, finish the game or continue to the next level
     * once the result scenes are complete.
     */
    private final void onLevelFinished() {
        // Mode 0: a loss quits and a win continues. Mode 1: a win that met the target continues,
        // or finishes the game at the last level; anything else quits.
        switch (GameScreen.gameMode) {
            case 0: {
                if (this.hasLost) {
                    StateHolder.quitRequested = true;
                    return;
                }
                this.wantsExit = true;
                return;
            }
            case 1: {
                if (this.hasLost) {
                    StateHolder.quitRequested = true;
                    return;
                }
                if (this.isNextLevelAllowed) {
                    if (GameScreen.level >= this.lastLevel) {
                        StateHolder.gameFinished = true;
                        return;
                    }
                    this.wantsExit = true;
                    return;
                }
                StateHolder.quitRequested = true;
                return;
            }
            case 2: {
                // In mode 2, a finished run finishes the game. Otherwise variants 0 and 1 quit on
                // a loss, the others end the run on a loss, and a win continues. The played layout
                // is enabled in every mode-2 case.
                if (this.sessionEnded) {
                    StateHolder.gameFinished = true;
                } else {
                    switch (GameScreen.modeVariant) {
                        case 0:
                        case 1: {
                            if (this.hasLost) {
                                StateHolder.quitRequested = true;
                                break;
                            }
                            this.wantsExit = true;
                            break;
                        }
                        default: {
                            if (this.hasLost) {
                                this.setGameFinished(true);
                                StateHolder.gameFinished = true;
                                break;
                            }
                            this.wantsExit = true;
                            break;
                        }
                    }
                }
                if (!MahjongSlots.qpEntries[this.currentLayout]) {
                    MahjongSlots.qpEntries[this.currentLayout] = true;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws a horizontal bar of repeated body tiles clipped to the fill width,
     * with cap sprites at both ends.
     */
    public static final void drawRepeatedBar(Graphics graphics, int x, int y, int width, int fill, Sprite cap, Sprite body) {
        // A fill of 0 or less draws nothing, not even the caps.
        if (fill <= 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int bodyWidth = body.getWidth();
        // Enough body tiles to cover width, rounded up: width 80 and body width 12 give 7 tiles,
        // and the clip then cuts them off at fill.
        int count = width % bodyWidth == 0 ? width / bodyWidth : width / bodyWidth + 1;
        if (fill >= width) {
            fill = width;
        }
        graphics.setClip(x, y, fill, GameScreen.heightOf(body));
        for (int i = 0; i < count; ++i) {
            body.paint(graphics, x + bodyWidth * i, y);
        }
        // The clip is opened to the whole screen for the caps, then restored to the caller's clip
        // at the end.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        cap.paint(graphics, x, y);
        // The right cap, mirrored, appears only when the bar is full.
        if (fill >= width) {
            cap.paint(graphics, x + width, y, 1);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Evaluates one bracketed reward-condition expression against the
     * current round and save data.
     */
    private final boolean matchesCondition(String string) {
        // Conditions are bracketed fields such as "[DP][0][5000][0][0][0][0][0]", meaning mode 1
        // and a round score of at least 5000. The field index picks the test: 0 mode, 1 wins, 2
        // round score, 3 kept best streak, 4 max combo, 5 best streak, 6 unlocked backgrounds, 7
        // claimed items.
        int bracketCount = 0;
        for (int n = 0; n < string.length(); ++n) {
            if (string.charAt(n) != '[') continue;
            ++bracketCount;
        }
        String[] fields = new String[bracketCount];
        int fieldCount = 0;
        int start = 0;
        // Text between each '[' and the next ']' becomes one field; characters outside brackets
        // are ignored.
        for (int n = 0; n < string.length(); ++n) {
            char c;
            if ((c = string.charAt(n)) == '[') {
                start = n + 1;
                continue;
            }
            if (c != ']') continue;
            fields[fieldCount++] = string.substring(start, n);
        }
        String[] parts = fieldCount == fields.length ? fields : null;
        for (int n = 0; n < parts.length; ++n) {
            // A field of "0" is skipped. Every other field must hold, and the first failing one
            // returns false.
            if (parts[n].toUpperCase().equals("0")) continue;
            String field = parts[n].toUpperCase();
            boolean met = false;
            switch (n) {
                case 0: {
                    if (field.equals("QP")) {
                        if (GameScreen.gameMode == 0) {
                            met = true;
                        }
                        break;
                    }
                    if (field.equals("DP")) {
                        if (GameScreen.gameMode == 1) {
                            met = true;
                        }
                        break;
                    }
                    if (field.equals("SDP") && GameScreen.gameMode == 2) {
                        met = true;
                    }
                    break;
                }
                case 1: {
                    int value = Integer.parseInt(field);
                    int wins = 0;
                    // In mode 2, wins are summed over the slots from SLOT_CHALLENGE0 to
                    // SLOT_CHALLENGE4. In mode 1 they are the highest level + 1, and otherwise
                    // they are read from the current slot.
                    if (GameScreen.isSdpMode()) {
                        for (int i = MahjongSlots.SLOT_CHALLENGE0; i <= MahjongSlots.SLOT_CHALLENGE4; ++i) {
                            wins += MahjongSlots.instances[i].wins;
                        }
                    } else if (GameScreen.isDpMode()) {
                        wins = MahjongSlots.instances[MahjongSlots.SLOT_MODE1].highestLevel + 1;
                    } else {
                        wins = MahjongSlots.current().wins;
                    }
                    if (wins >= value) {
                        met = true;
                    }
                    break;
                }
                case 2: {
                    int value = Integer.parseInt(field);
                    if (this.roundScore >= value) {
                        met = true;
                    }
                    break;
                }
                case 3: {
                    // The value is 1-based, so "[..][..][..][5]" requires the kept best streak
                    // (MahjongSlots.bestStreak) to be 4 or higher.
                    int value = Integer.parseInt(field) - 1;
                    if (MahjongSlots.bestStreak >= value) {
                        met = true;
                    }
                    break;
                }
                case 4: {
                    int value = Integer.parseInt(field);
                    if (this.maxCombo >= value) {
                        met = true;
                    }
                    break;
                }
                case 5: {
                    int value = Integer.parseInt(field);
                    if (this.bestStreak >= value) {
                        met = true;
                    }
                    break;
                }
                case 6: {
                    int value = Integer.parseInt(field);
                    int unlocked = 0;
                    for (int i = 0; i < MahjongSlots.backgroundLocked.length; ++i) {
                        if (MahjongSlots.backgroundLocked[i]) continue;
                        ++unlocked;
                    }
                    if (unlocked >= value) {
                        met = true;
                    }
                    break;
                }
                case 7: {
                    int value = Integer.parseInt(field);
                    int claimedCount = 0;
                    for (int i = 0; i < MahjongSlots.claimed.length; ++i) {
                        if (!MahjongSlots.claimed[i]) continue;
                        ++claimedCount;
                    }
                    if (claimedCount >= value) {
                        met = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            if (!met) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tiles the header sprite across the full width, rounding the count up. The side sprite is
     * then drawn bottom-aligned at both edges, mirrored on the right.
     */
    private final void drawHeader(Graphics graphics) {
        Sprite sprite = GameScreen.tileImages[50];
        int w = sprite.getWidth();
        int count = this.screenWidth % w == 0 ? this.screenWidth / w : this.screenWidth / w + 1;
        for (int i = 0; i < count; ++i) {
            GameScreen.tileImages[50].paint(graphics, i * w, 0);
        }
        try {
            if (this.headerSideSprite != null) {
                int y = this.headerHeight - this.headerSideSprite.getHeight();
                this.headerSideSprite.paint(graphics, 0, y);
                this.headerSideSprite.paint(graphics, this.screenWidth, y, 1);
            }
            return;
        }
        catch (Exception exception) {
            System.out.println("backgroundIndex" + GameScreen.backgroundIndex);
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Stores a floating score popup at the given screen position.
     */
    public final void spawnScorePopup(int points, int x, int y) {
        // Uses the first free slot. With all ten slots in use, the popup is dropped.
        for (int i = 0; i < 10; ++i) {
            if (this.popupTexts[i] != null) continue;
            this.popupPositions[i][0] = 0;
            this.popupPositions[i][1] = x;
            this.popupPositions[i][2] = y;
            this.popupTexts[i] = "+" + points;
            return;
        }
    }

    /**
     * Draws all active score popup texts, rising with their age.
     */
    private final void drawPopups(Graphics graphics) {
        for (int i = 0; i < 10; ++i) {
            if (this.popupTexts[i] == null) continue;
            // Each popup is drawn 5 pixels higher for each tick of its age.
            this.font.drawCenteredAt(graphics, this.popupTexts[i], this.popupPositions[i][1], this.popupPositions[i][2] - this.popupPositions[i][0] * 5);
        }
    }

    /**
     * Integer.MAX_VALUE leaves that soft key unchanged.
     */
    private static void setSoftKeys(int left, int right) {
        if (left != Integer.MAX_VALUE) {
            StateHolder.leftSoftKey = left;
        }
        if (right != Integer.MAX_VALUE) {
            StateHolder.rightSoftKey = right;
        }
    }

    /**
     * Depends on level % 10: 0 to 2 give 0, 3 to 5 give 1 and 6 to 9 give 2, so level 17 gives 2.
     */
    private static int getDifficulty() {
        int n;
        if ((n = GameScreen.level % 10) > 5) {
            return 2;
        }
        if (n > 2) {
            return 1;
        }
        return 0;
    }

    private static boolean isResumingChallenge() {
        if (GameScreen.gameMode == 2 && MahjongSlots.isActive() && hasSavedGame) {
            return true;
        }
        return false;
    }

    /**
     * Selects the background for the next level: the chosen one, or the next
     * unlocked one when random backgrounds are selected.
     */
    public static final void pickNextBackground() {
        // With random selection it steps to the next unlocked background. Past the last one it
        // jumps to a random index below backgroundCount - 1 and keeps looking from there.
        if (MahjongSlots.chosenBackground == MahjongSlots.RANDOM_BACKGROUND) {
            do {
                if (++backgroundIndex >= IdTable.backgroundCount) {
                    backgroundIndex = Math.abs(Board.random.nextInt() % (IdTable.backgroundCount - 1));
                }
            } while (MahjongSlots.backgroundLocked[backgroundIndex]);
            return;
        }
        backgroundIndex = MahjongSlots.chosenBackground;
    }

    public static final void setForcedLayout(int n) {
        forcedLayout = n;
    }

    public final void pauseGame() {
        this.timer.pause();
    }

    public final void resumeGame() {
        // The clock resumes only in free play; the other states manage it through setState.
        if (this.state == -1) {
            this.timer.resume();
        }
    }

    public static final boolean isDpMode() {
        if (GameScreen.gameMode == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isQpMode() {
        if (GameScreen.gameMode == 0) {
            return true;
        }
        return false;
    }

    public static final boolean isSdpMode() {
        if (GameScreen.gameMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * In mode 1, a win that missed the score target counts as failed. Failure uses texts[14] and
     * success texts[15], both with tileImages[109].
     */
    private final Object[] getCaptionAndIcon() {
        boolean failed = this.hasLost;
        if (GameScreen.isDpMode() && !this.hasLost) {
            failed = !this.isNextLevelAllowed;
        }
        Sprite sprite;
        String string;
        if (failed) {
            sprite = GameScreen.tileImages[109];
            string = Initializer.texts[14];
        } else {
            sprite = GameScreen.tileImages[109];
            string = Initializer.texts[15];
        }
        return new Object[]{string, sprite};
    }

    /**
     * Releases the screen sprites and every background sprite, ignoring release errors, then
     * clears current and the static images so they can be collected.
     */
    public static void releaseResources() {
        if (GameScreen.tileImages != null) {
            for (int i = 0; i < GameScreen.tileImages.length; ++i) {
                if (!IdTable.isScreenSprite(i)) continue;
                try {
                    MenuController.getEngine().releaseSprite(i);
                }
                catch (Exception exception) {}
                GameScreen.tileImages[i] = null;
            }
        }
        if (IdTable.backgroundSprites != null) {
            for (int n = 0; n < IdTable.backgroundSprites.length; ++n) {
                for (int i = 0; i < IdTable.backgroundSprites[n].length; ++i) {
                    short s = IdTable.backgroundSprites[n][i];
                    try {
                        MenuController.getEngine().releaseSprite(s);
                    }
                    catch (Exception exception) {}
                }
            }
        }
        System.gc();
        System.gc();
        GameScreen.current = null;
        GameScreen.tilesImage = null;
        GameScreen.tileImages = null;
        GameScreen.backgroundPicture = null;
        GameScreen.offscreenImage = null;
        GameScreen.offscreenGraphics = null;
        System.gc();
    }

    protected static void playSound(int n) {
        GameCanvas.instance.playSound(n, 1);
    }

    /**
     * The index must be valid for the board's piece array; -1 means no selection.
     */
    protected final boolean hasSelection() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.boardModel.getPieces().length) {
            return true;
        }
        return false;
    }

    public final void setStatusMessage(String string) {
        this.statusMessage = string;
    }

    /**
     * An empty or null text draws nothing. Text without a space (char 32) stays one line;
     * otherwise it is wrapped to the screen width minus 20. The box is 10 pixels in from each side
     * and two lines taller than the text.
     */
    private void drawMessageBox(Graphics graphics, String string) {
        if (string != null && string.length() > 0) {
            String[] lines;
            if (string.indexOf(32) == -1) {
                lines = new String[1];
                lines[0] = string;
            } else {
                lines = WheelMenu.wrapText(string, 1, GameCanvas.screenWidth - 20);
            }
            int boxHeight = GraphicsContext.fontHeight(1) * (lines.length + 2);
            int oldColor = graphics.getColor();
            graphics.setColor(24084);
            int boxWidth = GameCanvas.screenWidth - 20;
            graphics.fillRect(10, GameCanvas.screenHeight / 2 - GraphicsContext.fontHeight(1) * (lines.length + 2) / 2 - GraphicsContext.fontHeight(1) / 2, boxWidth, boxHeight);
            graphics.setColor(3344438);
            graphics.drawRect(10, GameCanvas.screenHeight / 2 - GraphicsContext.fontHeight(1) * (lines.length + 2) / 2 - GraphicsContext.fontHeight(1) / 2, boxWidth, boxHeight);
            graphics.setColor(oldColor);
            int y = GameCanvas.screenHeight / 2;
            int lineStep = GraphicsContext.fontHeight(1) + 4;
            int textHeight = lines.length * lineStep;
            for (int i = 0; i < lines.length; ++i) {
                GraphicsContext.drawText(1, lines[i], GameCanvas.screenWidth / 2, y - lineStep / 2 - textHeight / 2 - 5, 17);
                y += lineStep;
            }
        }
    }

    /**
     * Maps piece kinds 101 to 114 to message texts. Kinds without a case, such as 109 and 110,
     * give an empty string, which drawMessageBox skips.
     */
    protected static String getMessageText(int n) {
        switch (n) {
            case 101: {
                return Initializer.texts[49];
            }
            case 102: {
                return Initializer.texts[50];
            }
            case 103:
            case 104:
            case 105:
            case 106:
            case 107: {
                return Initializer.texts[51];
            }
            case 108: {
                return Initializer.texts[52];
            }
            case 111: {
                return Initializer.texts[53];
            }
            case 112: {
                return Initializer.texts[54];
            }
            case 113: {
                return Initializer.texts[55];
            }
            case 114: {
                return Initializer.texts[56];
            }
            default: {
                return "";
            }
        }
    }

    /**
     * False on the results and rewards screens, true in every other state.
     */
    public final boolean isActiveScreen() {
        if (this.state != 15 && this.state != 16) {
            return true;
        }
        return false;
    }

    static {
        debugMode = false;
        cheatMode = false;
        // layerShift is the per-layer pixel shift used for hit testing. footerHeight 13 is the footer
        // height used until a background provides its own.
        layerShift = 2;
        footerHeight = 13;
        penaltyTime = 0;
        isGameComplete = false;
    }
}
