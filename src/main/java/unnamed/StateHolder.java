package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game flow while MenuController is in state 30. mode names the screen that is up:
 * <pre>
 * 100 game mode menu (gameModeMenu)        101 challenge menu (challengeMenu, cfmContinue)
 * 102 a board is played (activeScreen)     103 campaign level chooser (tfCampaign)
 * 104 profile, one page per record slot    105 first board loading, 106 next board loading
 * (profileMenu)                            107 background choice (bgMenu)
 * 113 campaign completed (tfCampaignDone)  114 challenge over (tfChallengeOver)
 * </pre>
 * MenuController.menuMusicAllowed keeps the menu music off in 102, 105, 106, 113, 114 and
 * 115. A board is set up step by step, one step per tick, like GameScene.initStage does for
 * the tutorial: the screen's sprites, the GameScreen, then its setup steps 0 to 4 (runSetupStep).
 */
public final class StateHolder
{
	/** The campaign (game mode 1) has levels 0 to 49. */
	static final int CAMPAIGN_LEVELS = 50;

	/**
	 * Engine sprite of the soft keys, one frame per soft key type: 0 OK, 1 BACK, 2 CANCEL, 3 power,
	 * 4 menu, 5 pause.
	 */
	private static final int BUTTON_SPRITE = 1;

	/** Engine sprite of the reward icons, one frame per reward condition 0..8. */
	private static final int REWARD_SPRITE = 3;

	/**
	 * One sprite for each of the soft key types 0..5.
	 */
	private static final int BUTTON_COUNT = 6;

	/**
	 * One icon for each of the reward conditions 0..8.
	 */
	private static final int REWARD_COUNT = 9;

	/** Soft key type 5, the pause key that the board asks for on the right. */
	static final int PAUSE_KEY = 5;

	/** The GameScreen played; GameScreen.current while a game runs. */
	public static GameScreen activeScreen;

	/** Set by GameScreen: the game is over and goes back to the main menu. */
	public static boolean quitRequested;

	/** Set by GameScreen: the campaign or challenge session has come to its end. */
	public static boolean gameFinished;

	/** Set by GameScreen while it shows its results or rewards, which take no pause. */
	public static boolean resultsShown;

	/** Soft key types the board asks for, left and right; -1 shows none. */
	public static int leftSoftKey = -1;
	public static int rightSoftKey = -1;

	/** Soft key sprites by type (see BUTTON_SPRITE), and the reward icons by reward index 0..8. */
	public static Sprite[] buttons;
	public static Sprite[] rewardIcons;

	/** Height of the soft key bar at the bottom of the screen. */
	public static int buttonHeight;
	public static int softKeyBarHeight;

	/** Set by the last drawPageLabel of a frame; MenuController maps the arrow touches to 4/6. */
	public static boolean pageArrowsShown;
	/**
	 * Touch rectangles x, y, width, height; -1 until drawPageLabel sets them.
	 */
	public static int[] leftArrowKey = new int[]{-1, -1, -1, -1};
	public static int[] rightArrowKey = new int[]{-1, -1, -1, -1};

	/** The mode, for readers without the instance (TextItem clears its keys in 114). */
	public static int currentMode;

	public int mode;

	private final MenuController controller;

	/** Level the board being set up starts with. */
	private int level;

	/** Next setup step of modes 105 and 106. */
	private int setupStep;

	/** Campaign level chosen in 103, and the last level open to choose. */
	private int page;
	private int lastOpenLevel;

	/** Challenge variant waiting for the answer of cfmContinue. */
	private int pendingVariant;

	public StateHolder(MenuController menuController)
	{
		controller = menuController;
		// The records need the layout names: MahjongSlots.load reads nothing while they are
		// missing, and the startup load (loadSettings) comes after this.
		MahjongSlots.loadNames();
	}

	/**
	 * Loads the soft key sprites and reward icons; Hud.loadAssets calls this once the engine and
	 * the fonts exist.
	 */
	public static void initButtons()
	{
		Panel engine = MenuController.getEngine();
		buttons = new Sprite[BUTTON_COUNT];
		for (int i = 0; i < buttons.length; i++)
		{
			// Each type gets its own Sprite of the same id, so each keeps its own frame; the
			// engine loads the image only once.
			buttons[i] = engine.loadSprite(BUTTON_SPRITE);
			buttons[i].setFrame(i);
		}
		rewardIcons = new Sprite[REWARD_COUNT];
		for (int i = 0; i < rewardIcons.length; i++)
		{
			rewardIcons[i] = engine.loadSprite(REWARD_SPRITE);
			rewardIcons[i].setFrame(i);
		}
		// The bar fits the taller of the font and the key sprite, plus 6 pixels.
		buttonHeight = Math.max(Hud.getFontHeight(), buttons[0].getHeight()) + 6;
		softKeyBarHeight = buttonHeight;
	}

	/**
	 * Drops the game played and everything it asked for. Quitting to the main menu calls this;
	 * a challenge snapshot kept in MahjongSlots stays, so the challenge can be continued later.
	 */
	public static void reset()
	{
		// Resources are released only if a board was set up.
		if (activeScreen != null)
		{
			GameScreen.releaseResources();
			activeScreen = null;
		}
		quitRequested = false;
		gameFinished = false;
		resultsShown = false;
		leftSoftKey = -1;
		rightSoftKey = -1;
		GameScreen.hasSavedGame = false;
		currentMode = 0;
		// MenuController.instance or its game may not exist yet; then only the static mode is
		// cleared.
		if (MenuController.instance != null && MenuController.instance.game != null)
		{
			MenuController.instance.game.mode = 0;
		}
	}

	/** cmd_play of the main menu, after setState(30): the game mode menu. */
	public void startGame()
	{
		showMenu(100, "gameModeMenu", 0);
	}

	/** cmd_profile of the main menu: the record pages. */
	public void openProfile()
	{
		controller.setState(30);
		showMenu(104, "profileMenu", 0);
	}

	/** cmd_bg of the options: the background list; locked ones show their locked text. */
	public void openBackground()
	{
		controller.setState(30);
		// The list opens focused on the background chosen now.
		showMenu(107, "bgMenu", MahjongSlots.chosenBackground);
		MenuScreen menu = (MenuScreen) controller.currentMenu;
		for (int i = 0; i < MahjongSlots.backgroundLocked.length; i++)
		{
			menu.setFlag("cmd_bg" + i, MahjongSlots.backgroundLocked[i] ? 1 : 0);
		}
	}

	/**
	 * A board can be paused while it is played; its results and rewards take no pause.
	 */
	public boolean isPausable()
	{
		// All four must hold; a board showing results or rewards, or not the active one, is not
		// paused.
		return mode == 102 && activeScreen != null && !resultsShown && activeScreen.isActiveScreen();
	}

	/**
	 * Holds the board (its clock stops) and opens the pause menu. Used for the pause soft key, key
	 * -8 and a hidden canvas (GameCanvas.pauseGame).
	 */
	public void pauseGame()
	{
		// The board is held first, so its clock stops before the pause menu (state 8) shows.
		activeScreen.pauseGame();
		controller.setState(8);
	}

	/** cmd_resume of the pause menu, after setState(30). */
	public void resumeGame()
	{
		setMode(102);
		// GameScreen.current must point at the board again before it resumes.
		GameScreen.current = activeScreen;
		activeScreen.resumeGame();
	}

	/**
	 * cmd_quit of the pause menu, after setState(30): the game is given up, a challenge session
	 * with it, and the game mode menu comes back.
	 */
	public void quitGame()
	{
		// The session is given up before reset, so no snapshot is continued later.
		MahjongSlots.deactivate();
		reset();
		showMenu(100, "gameModeMenu", 0);
	}

	public void handleCommand(String menuCmd, String dialogCmd)
	{
		if (dialogCmd != null)
		{
			// The dialog is dropped before handling its answer, so it does not show again.
			controller.dialog = null;
			// The only dialog here: continue the saved challenge (OK) or start it new.
			if (mode == 101)
			{
				startChallenge(pendingVariant, dialogCmd.equals("OK"));
			}
			return;
		}
		if (menuCmd == null)
		{
			return;
		}
		switch (mode)
		{
		case 100:
			if (menuCmd.equals("cmd_quickplay"))
			{
				// Quick play draws its layouts at random among the open ones.
				GameScreen.setForcedLayout(-1);
				beginGame(0, 0, 0);
			}
			else if (menuCmd.equals("cmd_campaign"))
			{
				// Levels up to the one after the last cleared are open.
				lastOpenLevel = Math.min(MahjongSlots.instances[MahjongSlots.SLOT_MODE1].highestLevel + 1,
						CAMPAIGN_LEVELS - 1);
				page = lastOpenLevel;
				showMenu(103, "tfCampaign", 0);
			}
			else if (menuCmd.equals("cmd_challenge"))
			{
				showMenu(101, "challengeMenu", 0);
			}
			else if (menuCmd.equals("CANCEL"))
			{
				leave(4);
			}
			break;
		case 101:
			if (menuCmd.startsWith("cmd_challenge"))
			{
				// The variant is the last character of the command: "cmd_challenge3" gives 3. Only
				// one digit is read, so variants stay 0..9.
				int variant = menuCmd.charAt(menuCmd.length() - 1) - '0';
				GameScreen.gameMode = 2;
				GameScreen.modeVariant = variant;
				// With a challenge session kept, the player is asked first; the variant waits in
				// pendingVariant for the answer.
				if (MahjongSlots.isActive())
				{
					pendingVariant = variant;
					controller.dialog = (Dialog) MenuController.loadMenu("cfmContinue");
				}
				else
				{
					startChallenge(variant, false);
				}
			}
			else if (menuCmd.equals("CANCEL"))
			{
				// Back to the mode menu with focus 2; campaign comes back with focus 1.
				showMenu(100, "gameModeMenu", 2);
			}
			break;
		case 103:
			if (menuCmd.equals("OK"))
			{
				beginGame(1, 0, page);
			}
			else if (menuCmd.equals("CANCEL"))
			{
				showMenu(100, "gameModeMenu", 1);
			}
			break;
		case 104:
			if (menuCmd.equals("CANCEL"))
			{
				leave(4);
			}
			break;
		case 107:
			if (menuCmd.equals("cmd_bgrandom"))
			{
				MahjongSlots.chosenBackground = MahjongSlots.RANDOM_BACKGROUND;
				leave(14);
			}
			else if (menuCmd.startsWith("cmd_bg"))
			{
				// A locked background cannot be chosen; the list stays.
				int bg = Integer.parseInt(menuCmd.substring(6));
				if (!MahjongSlots.backgroundLocked[bg])
				{
					MahjongSlots.chosenBackground = bg;
					leave(14);
				}
			}
			else if (menuCmd.equals("CANCEL"))
			{
				leave(14);
			}
			break;
		case 113:
		case 114:
			// Any command on these end screens leaves for state 4.
			leave(4);
			break;
		}
	}

	public void update()
	{
		switch (mode)
		{
		case 102:
			// Flags set while the last frame was painted are followed first.
			if (followGame() || demoEnded())
			{
				return;
			}
			// Key 2048 pauses only while the board shows the pause key on the right and can be
			// paused.
			if (GameCanvas.isKeyHeld(2048) && rightSoftKey == PAUSE_KEY && isPausable())
			{
				GameCanvas.clearKeys();
				pauseGame();
				return;
			}
			// followGame runs again after the tick, so a level won or lost in this tick is acted
			// on at once.
			activeScreen.update();
			activeScreen.tick();
			followGame();
			break;
		case 103:
			// Only the open levels 0..lastOpenLevel can be turned to.
			page = turnPage(page, lastOpenLevel + 1);
			break;
		case 104:
		{
			MenuScreen menu = (MenuScreen) controller.currentMenu;
			// The focus is set only when the page changed.
			int p = turnPage(menu.getFocus(), menu.itemCount());
			if (p != menu.getFocus())
			{
				menu.setFocus(p);
			}
			break;
		}
		case 105:
		case 106:
			// The demo is checked before every setup step, so a used-up demo never reaches a
			// board.
			if (!demoEnded())
			{
				setUpBoard();
			}
			break;
		}
	}

	public void paint(Graphics g)
	{
		switch (mode)
		{
		case 100:
		case 101:
		case 107:
		case 113:
			controller.currentMenu.paint(g);
			break;
		case 102:
			activeScreen.paint(g);
			break;
		case 103:
		{
			controller.currentMenu.paint(g);
			// The count shows all 50 levels, though only the open ones can be reached.
			drawPageLabel(g, Initializer.levelLabel, page + 1, CAMPAIGN_LEVELS, true);
			String name = MahjongSlots.getDisplayName(page);
			if (name != null)
			{
				Hud.getFont(1).drawCentered(g, name, GameCanvas.screenHeight >> 1);
			}
			break;
		}
		case 104:
		{
			MenuScreen menu = (MenuScreen) controller.currentMenu;
			int p = menu.getFocus();
			drawTitle(g, menu.title);
			drawPageLabel(g, menu.displayAt(p), p + 1, menu.itemCount(), true);
			drawRecord(g, p, GameCanvas.screenHeight / 3);
			Hud.drawDialogButtons(g, "NONE", "BACK");
			break;
		}
		case 105:
		case 106:
		{
			int centerY = GameCanvas.screenHeight >> 1;
			Hud.getFont(1).drawTextBlock(g, Initializer.texts[23], centerY - Hud.getFontHeight() - 15);
			// Steps 0 to 6 make a board.
			Hud.drawProgressBar(g, setupStep * 100 / 7, centerY);
			break;
		}
		case 114:
			controller.currentMenu.paint(g);
			// Each challenge variant has its own record slot after SLOT_CHALLENGE0.
			drawRecord(g, MahjongSlots.SLOT_CHALLENGE0 + GameScreen.modeVariant,
					GameCanvas.screenHeight - buttonHeight - 3 * Hud.getFontHeight());
			break;
		}
	}

	/**
	 * The soft keys the board asked for (leftSoftKey left, rightSoftKey right).
	 */
	public static void drawSoftKeys(Graphics g, boolean controlSprites)
	{
		Hud.drawSoftKeys(g, leftSoftKey, rightSoftKey, controlSprites);
	}

	/**
	 * The title of a screen, centred in the 30 pixels above the list area of Screen.
	 */
	public static void drawTitle(Graphics g, String s)
	{
		GameCanvas.clipToScreen(g);
		TextLayout font = Hud.getFont(0);
		// >> binds looser than -, so this is (30 - height) / 2: height 16 gives 7, and 2 is the
		// lowest.
		font.drawCentered(g, s, Math.max(2, 30 - font.lineHeight() >> 1));
	}

	/**
	 * Draws "title page/count" centred, with arrows on both sides when there are several pages,
	 * and records their touch rectangles. belowTitle puts the label below the title, otherwise it stands
	 * in the title's place.
	 */
	public static void drawPageLabel(Graphics g, String title, int page, int count, boolean belowTitle)
	{
		String label = title + " " + page + "/" + count;
		// Same centring as drawTitle, with the height of Hud's font.
		int y = belowTitle ? 34 : Math.max(2, 30 - Hud.getFontHeight() >> 1);
		boolean arrows = count > 1;
		Hud.drawLabelWithArrows(g, label, arrows, 0, y);
		pageArrowsShown = arrows;
		if (arrows)
		{
			// 10 pixels of slack around each arrow make them easy to hit.
			int mid = GameCanvas.screenWidth >> 1;
			// Half of the label width in font 1; the arrows sit 5 pixels beyond each end of the
			// label.
			int half = Hud.getFont(1).textWidth(label) >> 1;
			int w = Hud.leftArrow.getWidth() + 20;
			int h = Math.max(Hud.leftArrow.getHeight(), Hud.getFontHeight()) + 20;
			// The left rectangle starts 10 pixels left of the arrow and is 20 pixels wider and
			// taller than it.
			setRect(leftArrowKey, mid - half - 5 - Hud.leftArrow.getWidth() - 10, y - 10, w, h);
			setRect(rightArrowKey, mid + half + 5 - 10, y - 10, w, h);
		}
	}

	private static void setRect(int[] rect, int x, int y, int w, int h)
	{
		rect[0] = x;
		rect[1] = y;
		rect[2] = w;
		rect[3] = h;
	}

	/**
	 * The two lines of MahjongSlots.describeSlot share rows: a '%' starts the next row, so the
	 * labels of the first line and the values of the second fall on rows of their own.
	 */
	private static void drawRecord(Graphics g, int slot, int y)
	{
		String[] lines = MahjongSlots.describeSlot(slot);
		TextLayout font = Hud.getFont(1);
		int step = font.lineHeight() + 4;
		// Every line starts its rows at y, so the rows of the two lines share the same heights.
		for (int i = 0; i < lines.length; i++)
		{
			String[] rows = font.wrapText(lines[i], GameCanvas.screenWidth - 20);
			for (int r = 0; r < rows.length; r++)
			{
				// Empty rows are skipped so they leave the other line's text on that row alone.
				if (rows[r].length() > 0)
				{
					font.drawCentered(g, rows[r], y + r * step);
				}
			}
		}
	}

	/**
	 * Left and right (keys 4/6 or the touch arrows) turn the page, wrapping round.
	 */
	private static int turnPage(int p, int count)
	{
		if (GameCanvas.isKeyHeld(4))
		{
			// Keys are cleared so one press turns exactly one page.
			GameCanvas.clearKeys();
			// Wraps: page 0 of 5 goes back to 4, and page 4 forward to 0.
			return p <= 0 ? count - 1 : p - 1;
		}
		if (GameCanvas.isKeyHeld(8))
		{
			GameCanvas.clearKeys();
			return p >= count - 1 ? 0 : p + 1;
		}
		return p;
	}

	private void setMode(int m)
	{
		mode = m;
		// currentMode mirrors mode for readers without the instance.
		currentMode = m;
	}

	private void showMenu(int m, String menuId, int focus)
	{
		setMode(m);
		// Only a MenuScreen takes a focus; other menu types are shown as loaded.
		controller.currentMenu = MenuController.loadMenu(menuId);
		if (controller.currentMenu instanceof MenuScreen)
		{
			((MenuScreen) controller.currentMenu).setFocus(focus);
		}
	}

	/**
	 * Leaves state 30 for a MenuController state; the menus there have their music.
	 */
	private void leave(int state)
	{
		setMode(0);
		controller.setState(state);
		GameCanvas.instance.playSound(0, -1);
	}

	/**
	 * A new challenge session starts at level 0; a continued one (resume) takes its level, score
	 * and clock from the MahjongSlots snapshot (GameScreen.hasSavedGame).
	 */
	private void startChallenge(int variant, boolean resume)
	{
		if (!resume)
		{
			// A new session drops the old snapshot; a resumed one keeps it.
			MahjongSlots.deactivate();
		}
		beginGame(2, variant, 0);
		// Set after beginGame, which clears it.
		GameScreen.hasSavedGame = resume;
	}

	private void beginGame(int gameMode, int variant, int startLevel)
	{
		GameScreen.gameMode = gameMode;
		GameScreen.modeVariant = variant;
		GameScreen.hasSavedGame = false;
		quitRequested = false;
		gameFinished = false;
		// Cleared so setup step 1 builds a new GameScreen for this game.
		activeScreen = null;
		level = startLevel;
		GameCanvas.stopSound();
		controller.currentMenu = null;
		GameScreen.pickNextBackground();
		// The setup starts over at step 0 in mode 105.
		setupStep = 0;
		setMode(105);
	}

	/**
	 * The next board of the game: one level on, with the next background. A challenge goes on
	 * from the snapshot MahjongSlots took when the level was won.
	 */
	private void nextLevel()
	{
		activeScreen.wantsExit = false;
		// One level past the board just played.
		level = GameScreen.level + 1;
		// The debug menu's "DP last level" makes the next campaign board the last one.
		if (GameScreen.isDpMode() && GameScreen.isGameComplete)
		{
			GameScreen.isGameComplete = false;
			level = CAMPAIGN_LEVELS - 1;
		}
		// Reset for every level; only SDP mode takes the next board from a snapshot.
		GameScreen.hasSavedGame = GameScreen.isSdpMode();
		GameScreen.pickNextBackground();
		setupStep = 0;
		setMode(106);
	}

	/**
	 * One step of the board setup per tick; the board is played once runSetupStep reports its
	 * last step.
	 */
	private void setUpBoard()
	{
		// Step 0 loads resources, step 1 makes the screen, steps 2 and on are runSetupStep steps 0
		// to 4.
		if (setupStep == 0)
		{
			GameScreen.loadResources();
		}
		else if (setupStep == 1)
		{
			// One screen serves the whole game, so the next layout differs from the last one.
			if (activeScreen == null)
			{
				// nextLevel keeps activeScreen, so one GameScreen serves every level of a game.
				activeScreen = new GameScreen(false);
			}
			GameScreen.current = activeScreen;
		}
		else if (activeScreen.runSetupStep(level, setupStep - 2))
		{
			// Returns without counting up, so setupStep stays on the last step.
			setMode(102);
			return;
		}
		setupStep++;
	}

	/**
	 * Follows what the board asked for: the session's end, quitting, or the next level.
	 */
	private boolean followGame()
	{
		if (gameFinished)
		{
			// DP mode ends on the campaign completed screen, anything else on the challenge over
			// screen.
			int m = GameScreen.isDpMode() ? 113 : 114;
			// reset comes before showMenu: it sets currentMode to 0, and showMenu then sets the
			// new mode.
			reset();
			showMenu(m, m == 113 ? "tfCampaignDone" : "tfChallengeOver", 0);
			return true;
		}
		if (quitRequested)
		{
			reset();
			// The board is released before leaving for the main menu.
			leave(4);
			return true;
		}
		if (activeScreen.wantsExit)
		{
			nextLevel();
			return true;
		}
		return false;
	}

	/**
	 * With demo mode on, a used-up demo ends the game: the demo exit screen (MenuController
	 * state 101) offers the full version and closes the game.
	 */
	private boolean demoEnded()
	{
		if (GameCanvas.hudRenderer.hasSavedGame() && !GameCanvas.hudRenderer.isCompleted())
		{
			// The board is released and mode cleared before the demo exit screen, so state 30 no
			// longer draws it.
			reset();
			setMode(0);
			controller.setState(101);
			return true;
		}
		return false;
	}
}
