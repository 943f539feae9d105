/*
 * Runs the menus and the startup and tutorial flows as a state machine keyed by integer state
 * codes. setState switches the state, clears per-state counters and keys, and loads the Screen for
 * the new state by id from the MenuDef table. update runs once per frame: it turns touches on the
 * page arrows into key codes, handles the back key and the hidden code entry, then passes the
 * focused dialog's or screen's command to the branch for the current state. paint draws whatever
 * that state shows. Startup runs through state 12 (stepwise asset loading) and then to the
 * language menu (0), the saved-game prompt (100) or the sound prompt (1), then the loading
 * animation (2), the logo (22) and the main menu (4). State 30 hands control to the StateHolder
 * game, and states 48 to 51 run the tutorial.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

/**
 * Has a single live instance, stored in the static field by the constructor, so that the static
 * sprite helpers can reach the engine Panel.
 */
public final class MenuController
{
	/**
	 * Set by the constructor, and the static getters dereference it, so they work only after a
	 * MenuController exists.
	 */
	public static MenuController instance;

	/**
	 * Created in startup step 30 and null before then, which is why paint and the back-key check
	 * test it before use.
	 */
	public StateHolder game;

	int state;

	/**
	 * Copy of state taken at the start of each update, before any branch can change state.
	 */
	public static int lastState;

	/**
	 * State before the latest setState, used by states 0, 10, 11 and 14 to pick where to return
	 * and by menuMusicAllowed. The constructor's setState(12) sets it to 0, the default value of
	 * state.
	 */
	private int previousState = -1;

	/**
	 * Either 50 (tile pages) or 51 (how-to-play pages), chosen in state 48 and entered once the
	 * state 49 loading finishes.
	 */
	private int tutorialNextState;

	/**
	 * Number of updates since the last setState, and state 2 uses it for its timeout.
	 */
	int stateTicks;

	/**
	 * Screen loaded by setState. It stays null for states with no case there (2, 3, 12, 22, 30,
	 * 49), and states 4, 8, 14 and 48 cast it to MenuScreen.
	 */
	Screen currentMenu;

	/**
	 * Modal dialog. While it is set it takes the keys instead of currentMenu, and paint draws only
	 * the dialog. setState keeps it as it is, except that state 101 clears it.
	 */
	Dialog dialog;

	/**
	 * Main menu focus, saved before leaving state 4 and restored by setState(4).
	 */
	private int selectedIndex;

	/**
	 * Pause menu focus, saved and restored the same way for state 8.
	 */
	int pauseSelectedIndex;

	/**
	 * Created in startup step 10 and loaded in step 50. Every sprite lookup goes through it.
	 */
	Panel engine;

	private Sprite loadingSprite;

	private Sprite titleSprite;

	private Sprite logoSprite;

	/**
	 * Progress counter shared by states 12 and 49. It grows by 2 per update and is passed to
	 * drawProgressBar. State 49 resets it, while state 12 relies on its initial 0.
	 */
	private int step = 0;

	/**
	 * Running sum of the key codes typed after '*' on the main menu.
	 */
	private int codeSum = 0;

	/**
	 * Language code read from the saved record or picked in the language menu. It builds the text
	 * path as "/text__" + code + ".txt".
	 */
	String languageCode;

	// tutorial
	private GameScene[] tutorialPages;

	/**
	 * Index of the tutorial page on screen. It wraps at both ends of tutorialPages.
	 */
	private int pageIndex;

	/**
	 * Registers the instance and loads the background and progress bar images before entering
	 * state 12, whose paint draws the progress bar.
	 */
	public MenuController()
	{
		instance = this;
		Hud.loadMenuBackgrounds();
		Hud.loadProgressBarImages();
		setState(12);
	}

	/**
	 * Takes the first MenuDef whose id matches. If no id matches, def stays null and is passed on
	 * to Screen.createScreen as it is.
	 */
	public static Screen loadMenu(String menuId)
	{
		MenuDef def = null;
		for (int i = 0; i < MenuDef.entries.size(); i++)
		{
			MenuDef d = (MenuDef) MenuDef.entries.elementAt(i);
			if (d.id.equals(menuId))
			{
				def = d;
				break;
			}
		}
		Screen menu = Screen.createScreen(def);
		menu.recalcVisible();
		return menu;
	}

	public final void setState(final int state)
	{
		// Restores the normal frame length on every change; only states 50 and 51 raise it again
		// below.
		GameCanvas.setFrameMillis(50);

		// Takes the old state even when the same state is entered again.
		previousState = this.state;
		this.state = state;
		stateTicks = 0;
		// Dropping the menu means update calls handleKeys on no screen in states that load none.
		currentMenu = null;
		// Clears keys so that the key which caused the change does not act again in the new state.
		GameCanvas.clearKeys();
		if (this.state == 8)
			GameCanvas.saveRecords();

		switch (this.state)
		{
		case 0:
			// The table is reloaded before loadMenu looks up languageMenu in it.
			MenuDef.loadTable("/ui_tables.cfg");
			currentMenu = loadMenu("languageMenu");
			break;
		case 1:
			currentMenu = loadMenu("cfmSound");
			currentMenu.recalcVisible();
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			// Index 1 is used when a portal is available and 0 otherwise, the same choice startup
			// step 30 makes for the main menu icons.
			currentMenu = loadMenu(GameCanvas.menuNames[GameCanvas.portalAvailable ? 1 : 0]);
			((MenuScreen) currentMenu).setFocus(selectedIndex);
			// A '*' pressed before (the last key of a game) does not start the hidden code entry.
			GameCanvas.lastKeyCode = 0;
			break;
		case 8:
			currentMenu = loadMenu("pauseMenu");
			((MenuScreen) currentMenu).setFocus(pauseSelectedIndex);
			((MenuScreen) currentMenu).setFlag("cmd_sound", GameCanvas.soundEnabled ? 0 : 1);
			break;
		case 10:
			currentMenu = loadMenu("tfAbout");
			break;
		case 11:
			currentMenu = loadMenu("tfHelp");
			break;
		case 12:
			break;
		case 14:
			// Entering options restarts sound 0 when sound is on.
			if (GameCanvas.soundEnabled)
			{
				GameCanvas.instance.playSound(0, -1);
			}
			// The language entry appears only when more than one language is listed.
			if (GameCanvas.languages.length > 1)
			{
				currentMenu = loadMenu("optionMenuWithLang");
			}
			else
			{
				currentMenu = loadMenu("optionMenu");
			}
			((MenuScreen) currentMenu).setFlag("cmd_sound", GameCanvas.soundEnabled ? 0 : 1);
			((MenuScreen) currentMenu).setFocus(0);
			break;
		case 22:
			break;
		case 30:
			break;
		case 48:
			currentMenu = loadMenu("tfTutorial");
			((MenuScreen) currentMenu).setFocus(0);
			break;
		case 49:
			// Restarts the counter that drives the tutorial loading in state 49.
			step = 0;
			break;
		case 50:
			// Both tutorial page states share the tfCommon screen and a 100 ms frame, and the next
			// setState restores the 50 ms frame.
			currentMenu = loadMenu("tfCommon");
			GameCanvas.setFrameMillis(100);
			break;
		case 51:
			currentMenu = loadMenu("tfCommon");
			GameCanvas.setFrameMillis(100);
			break;
		case 100:
			currentMenu = loadMenu("tfDemo");
			break;
		case 101:
			// The demo exit screen stops sound and closes any open dialog first.
			GameCanvas.stopSound();
			dialog = null;
			currentMenu = loadMenu("tfDemoExit");
			// A null or empty URL clears the text.
			if (GameCanvas.demoUrl == null || GameCanvas.demoUrl.equals(""))
			{
				((TextItem) currentMenu).setText("");
			}
			break;
		}
	}

	/**
	 * Handles one frame. Global input handling comes first, then one handleKeys call (on the
	 * dialog if there is one, otherwise on the menu), then the branch for the state.
	 */
	public final void update()
	{
		// paint resets pageArrowsShown on each frame, so only arrows drawn in the last frame react
		// to touch.
		if (StateHolder.pageArrowsShown)
		{
			if (GameCanvas.isTouchInRect(StateHolder.leftArrowKey))
			{
				GameCanvas.handleKeyCode(Canvas.KEY_NUM4);
				GameCanvas.clearTouch();
			}
			else if (GameCanvas.isTouchInRect(StateHolder.rightArrowKey))
			{
				GameCanvas.handleKeyCode(Canvas.KEY_NUM6);
				GameCanvas.clearTouch();
			}
		}

		lastState = state;

		// key code -8: release during startup, pause while in game
		if (GameCanvas.lastKeyCode == -8)
		{
			// In the startup states the back key releases resources and nothing else in this
			// update runs.
			if (state == 12 || state == 0 || state == 1 || state == 2 || state == 3 || state == 22)
			{
				GameCanvas.instance.releaseResources();
				GameCanvas.clearKeys();
				return;
			}
			// In game, the back key pauses only in mode 102 while the active screen is inactive,
			// in mode 114, or whenever the game reports it is pausable.
			if (state == 30
					&& game != null
					&& (game.mode == 102 && !StateHolder.activeScreen.isActiveScreen() || game.isPausable()
							|| game.mode == 114))
			{
				GameCanvas.instance.pauseGame();
				GameCanvas.clearKeys();
				// Taken once: left set, it would pause again right after a resume by touch.
				GameCanvas.lastKeyCode = 0;
				return;
			}
		}

		// hidden code entry on the main menu: '*' starts, keys are summed, '#' checks the sum
		if (state == 4)
		{
			// This runs before the '*' check, so while entry is active a '*' is added to the sum
			// rather than restarting it. Each summed key is consumed.
			if (GameCanvas.codeEntryActive && GameCanvas.lastKeyCode != Canvas.KEY_POUND)
			{
				this.codeSum += GameCanvas.lastKeyCode;
				GameCanvas.keyState = 0;
				GameCanvas.lastKeyCode = 0;
			}
			if (GameCanvas.started && GameCanvas.lastKeyCode == Canvas.KEY_STAR)
			{
				GameCanvas.codeEntryActive = true;
				codeSum = 0;
				GameCanvas.keyState = 0;
				GameCanvas.lastKeyCode = 0;
			}
			// The '#' check runs whether or not entry is active and compares the current codeSum.
			// A sum of exactly 144 turns the flag on and any other sum turns it off.
			if (GameCanvas.lastKeyCode == Canvas.KEY_POUND)
			{
				if (codeSum == 144)
				{
					GameCanvas.debugMenuEnabled = true;
				}
				else
				{
					GameCanvas.debugMenuEnabled = false;
				}

				GameCanvas.codeEntryActive = false;
				GameCanvas.keyState = 0;
				GameCanvas.lastKeyCode = 0;
			}
		}

		stateTicks++;
		String dialogCmd = null;
		String menuCmd = null;
		// The dialog has priority, so at most one of dialogCmd and menuCmd is set in an update.
		if (dialog != null)
		{
			dialogCmd = dialog.handleKeys();
		}
		else if (currentMenu != null)
		{
			menuCmd = currentMenu.handleKeys();
		}

		// logic
		switch (state)
		{
		case 0:
			if (menuCmd != null)
			{
				// CANCEL only acts when the menu was opened from options. During startup there is
				// no way back.
				if (menuCmd.equals("CANCEL"))
				{
					if (previousState == 14)
					{
						MenuDef.loadTable("/ui_tables.cfg");

						setState(previousState);
					}
				}
				else
				{
					// Any command other than CANCEL is taken as the language code itself. The
					// table and texts are reloaded in that language before the next state loads
					// its screen.
					languageCode = menuCmd;
					selectLanguageIndex();
					MenuDef.loadTable("/ui_tables.cfg");
					TextLoader.path = "/text__" + languageCode + ".txt";
					Initializer.loadTexts();
					GraphicsContext.init(GameCanvas.mainClass);

					if (GameCanvas.hudRenderer.hasSavedGame())
					{
						// A menu opened from options returns there. Otherwise the saved-game
						// prompt (100) follows when a saved game exists, and the sound prompt (1)
						// when none does.
						setState(previousState == 14 ? 14 : 100);
					}
					else
					{
						setState(previousState == 14 ? 14 : 1);
					}
				}
				// Runs after both CANCEL and a choice.
				GameCanvas.instance.readLanguageDefinition();
			}
			break;
		case 1:
			if (menuCmd != null)
			{
				// Any choice but CANCEL turns soundEnabled on before the sounds are loaded.
				if (!menuCmd.equals("CANCEL"))
				{
					GameCanvas.soundEnabled = true;
				}
				if (GameCanvas.soundEnabled)
				{
					GameCanvas.loadSounds();
					GameCanvas.soundsLoaded = true;
				}
				setState(2);
			}
			break;
		case 2:
			loadingSprite.advance();
			// Leaves the loading animation only after it has finished, and then on input or after
			// a wait of twice framesPerSecond plus the sprite duration. For example, at 20 frames
			// a second and a duration of 30 ticks, the limit is 70 ticks.
			if (loadingSprite.isFinished()
					&& (GameCanvas.hasInput() || stateTicks > (GameCanvas.framesPerSecond << 1)
							+ loadingSprite.getDuration()))
			{
				if (GameCanvas.soundEnabled)
				{
					GameCanvas.instance.playSound(0, -1);
				}
				setState(22);
			}
			break;
		case 3:
			break;
		case 4:
			// On OK, the exit confirm goes to the demo exit screen when a game is saved and
			// releases resources otherwise. Any other answer closes the dialog.
			if (dialogCmd != null && dialog.getScreenName().equals("cfmExit"))
			{
				if (dialogCmd.equals("OK"))
				{
					if (GameCanvas.hudRenderer.hasSavedGame())
					{
						setState(101);
					}
					else
					{
						GameCanvas.instance.releaseResources();
					}
				}
				else
				{
					dialog = null;
				}
			}
			else
			{
				if (menuCmd != null)
				{
					// The focus is stored before any state change, so that setState(4) can restore
					// it later.
					selectedIndex = ((MenuScreen) currentMenu).getFocus();
					if (menuCmd.equals("cmd_play"))
					{
						// A saved, unfinished game leads to the demo exit screen instead of
						// starting play.
						if (GameCanvas.hudRenderer.hasSavedGame()
								&& !GameCanvas.hudRenderer.isCompleted())
						{
							setState(101);
						}
						else
						{
							// The state becomes 30 before startGame runs, so the keys are already
							// cleared and the menu dropped when the game starts.
							setState(30);
							game.startGame();
						}
					}
					else if (menuCmd.equals("cmd_option"))
					{
						setState(14);
					}
					else if (menuCmd.equals("cmd_help"))
					{
						setState(11);
					}
					else if (menuCmd.equals("cmd_about"))
					{
						setState(10);
					}
					else if (menuCmd.equals("cmd_exit") || menuCmd.equals("CANCEL"))
					{
						dialog = (Dialog) loadMenu("cfmExit");
					}
					else if (menuCmd.equals("cmd_more_disney"))
					{
						dialog = (Dialog) loadMenu("cfmMoreGames");
						// With no portal link, the dialog is shown with its text cleared.
						if (!hasMoreGamesLink())
						{
							dialog.setText("");
						}
					}
					else if (menuCmd.equals("cmd_profile"))
					{
						game.openProfile();
					}
					else if (menuCmd.equals("cmd_tutorial"))
					{
						setState(48);
					}
				}
				// A More Games dialog is closed on either answer; OK opens the portal only if a link
				// exists.
				if (dialogCmd != null && dialog.getScreenName().equals("cfmMoreGames"))
				{
					if (dialogCmd.equals("OK") && hasMoreGamesLink())
					{
						GameCanvas.instance.openPortal();
					}
					dialog = null;
				}
			}
			break;
		case 8:
			if (dialogCmd != null)
			{
				if (dialog.getScreenName().equals("cfmQuitToMainMenu"))
				{
					if (dialogCmd.equals("OK"))
					{
						GameCanvas.instance.playSound(0, -1);
						// Game state is reset before the main menu is shown.
						StateHolder.reset();
						setState(4);
					}
					dialog = null;
				}
				else if (dialog.getScreenName().equals("cfmQuit"))
				{
					if (dialogCmd.equals("OK"))
					{
						GameCanvas.instance.playSound(0, -1);

						setState(30);
						game.quitGame();
					}
					dialog = null;
				}
			}
			else if (menuCmd != null)
			{
				pauseSelectedIndex = ((MenuScreen) currentMenu).getFocus();
				if (menuCmd.equals("cmd_resume") || menuCmd.equals("CANCEL"))
				{
					// Resuming also clears the saved game.
					setState(30);
					game.resumeGame();
					GameCanvas.hudRenderer.clearSavedGame();
				}
				else if (menuCmd.equals("cmd_hint"))
				{
					MahjongSlots.hintsOn = !MahjongSlots.hintsOn;
				}
				else if (menuCmd.equals("cmd_sound"))
				{
					GameCanvas.instance.toggleSound();
					((MenuScreen) currentMenu).setFlag("cmd_sound", GameCanvas.soundEnabled ? 0 : 1);
				}
				else if (menuCmd.equals("cmd_help"))
				{
					setState(11);
				}
				else if (menuCmd.equals("cmd_mainmenu"))
				{
					dialog = (Dialog) loadMenu("cfmQuitToMainMenu");
				}
				else if (menuCmd.equals("cmd_quit"))
				{
					dialog = (Dialog) loadMenu("cfmQuit");
				}
			}
			break;
		case 10:
		case 11:
			if (menuCmd != null && menuCmd.equals("CANCEL"))
			{
				// Help and About opened from pause return to pause. From anywhere else they return
				// to the main menu.
				setState(previousState == 8 ? 8 : 4);
			}
			break;
		case 12:
			// Since step grows by 2 from 0, each case value here is hit on exactly one update.
			// Case 10 runs on the 6th update, and case 60 on the 31st.
			switch (step)
			{
			case 10:
				engine = GameCanvas.createView("a");
				break;
			case 20:
				Hud.loadAssets();
				break;
			case 30:
				// Only the getSprite calls made for these id tables matter here, since the
				// returned arrays are ignored.
				WheelMenu.loadSprites((short) 8, 9, (short) 7);
				getSprites(IdTable.mainMenuIcons[GameCanvas.portalAvailable ? 1 : 0]);
				if (GameCanvas.languages.length == 1)
				{
					getSprites(IdTable.optionMenuIcons);
				}
				else
				{
					getSprites(IdTable.optionMenuLangIcons);
				}
				getSprites(IdTable.guardIds);
				getSprites(IdTable.trapIds);
				game = new StateHolder(this);
				break;
			case 40:
				loadingSprite = engine.getSprite(10);
				loadingSprite.setLooping(false);

				titleSprite = engine.getSprite(63);
				titleSprite.setLooping(false);

				logoSprite = engine.getSprite(62);
				break;
			case 50:
				engine.load();
				engine.flush();
				break;
			case 60:
				loadSettings();
				selectLanguageIndex();
				GraphicsContext.init(GameCanvas.mainClass);
				break;
			}
			step += 2;
			// The value 104 is reached after 52 updates. After that, step keeps growing while the
			// state waits.
			if (step >= 104)
			{
				// With no saved language, a single language is taken at once and texts are loaded
				// on the next update's pass. With several languages, the language menu opens.
				if (languageCode == null)
				{
					if (GameCanvas.languages.length <= 1)
					{
						languageCode = GameCanvas.languages[0];
					}
					else
					{
						setState(0);
					}
				}
				else
				{
					MenuDef.loadTable("/ui_tables.cfg");
					TextLoader.path = "/text__" + languageCode + ".txt";
					Initializer.loadTexts();
					if (GameCanvas.hudRenderer.hasSavedGame())
					{
						setState(100);
					}
					else
					{
						setState(1);
					}
				}
			}
			break;
		case 14:
			if (dialogCmd != null && dialog.getScreenName().equals("cfmReset"))
			{
				if (dialogCmd.equals("OK"))
				{
					// Resetting clears the slot data and the player, turns sound off and hints on,
					// then updates the sound flag on the menu.
					MahjongSlots.reset();
					GameCanvas.soundEnabled = false;
					GameCanvas.stopSound();
					GameCanvas.instance.clearPlayer();
					MahjongSlots.hintsOn = true;
					((MenuScreen) currentMenu).setFlag("cmd_sound", GameCanvas.soundEnabled ? 0 : 1);
				}
				dialog = null;
			}
			else if (menuCmd != null)
			{
				if (menuCmd.equals("cmd_hint"))
				{
					MahjongSlots.hintsOn = !MahjongSlots.hintsOn;
				}
				else if (menuCmd.equals("cmd_sound"))
				{
					// The sound toggle is wrapped in playSound calls so that playback starts
					// again only when soundEnabled ends up on.
					GameCanvas.instance.playSound(0, -1);
					GameCanvas.instance.toggleSound();
					if (GameCanvas.soundEnabled)
					{
						GameCanvas.instance.playSound(0, -1);
					}
					((MenuScreen) currentMenu).setFlag("cmd_sound", GameCanvas.soundEnabled ? 0 : 1);
				}
				else if (menuCmd.equals("cmd_reset"))
				{
					dialog = (Dialog) loadMenu("cfmReset");
				}
				else if (menuCmd.equals("cmd_lang"))
				{
					setState(0);
				}
				else if (menuCmd.equals("cmd_bg"))
				{
					game.openBackground();
				}
				else if (menuCmd.equals("CANCEL"))
				{
					setState(previousState == 8 ? 8 : 4);
				}
			}
			break;
		case 22:
			logoSprite.advance();
			// Any input on the logo screen turns the overlay on and opens the main menu.
			if (GameCanvas.hasInput())
			{
				GameCanvas.overlayVisible = true;
				setState(4);
			}
			break;
		case 30:
			// The game gets both commands on every update, even when they are null.
			game.handleCommand(menuCmd, dialogCmd);
			game.update();
			break;
		case 48:
			if (menuCmd != null)
			{
				if (menuCmd.equals("cmd_tutorial"))
				{
					tutorialNextState = 51;

					// Sound stops before the tutorial loading state starts.
					GameCanvas.stopSound();

					setState(49);
				}
				else if (menuCmd.equals("cmd_aboutTiles"))
				{
					tutorialNextState = 50;

					GameCanvas.stopSound();

					setState(49);
				}
				else if (menuCmd.equals("CANCEL"))
				{
					setState(4);
				}
			}
			break;
		case 49:
			// Steps 0 to 48 set up stages 0 to 24, one per update. Step 90 builds the pages, and
			// at 102, after 51 updates, the chosen page state starts.
			if (step < 50)
			{
				GameScene.initStage(step / 2);
			}
			else if (step == 90)
			{
				if (tutorialNextState == 50)
				{
					initTutorialPages(false);
				}
				else
				{
					initTutorialPages(true);
				}
			}

			step += 2;
			if (step > 100)
			{
				GameCanvas.instance.playSound(0, -1);
				setState(tutorialNextState);
			}
			break;
		case 50:
		case 51:

			// Key 4 moves back and key 8 moves forward, both with wraparound. With 5 pages, going
			// back from page 0 lands on page 4. The new page restarts, and the keys are cleared so
			// one press moves one page.
			if (GameCanvas.isKeyHeld(4))
			{
				pageIndex = --pageIndex < 0 ? tutorialPages.length - 1 : pageIndex;
				tutorialPages[pageIndex].restart();
				GameCanvas.clearKeys();
			}
			else if (GameCanvas.isKeyHeld(8))
			{
				pageIndex = ++pageIndex >= tutorialPages.length ? 0 : pageIndex;
				tutorialPages[pageIndex].restart();
				GameCanvas.clearKeys();
			}

			tutorialPages[pageIndex].update();
			tutorialPages[pageIndex].updateEffect();

			if (menuCmd != null && menuCmd.equals("CANCEL"))
			{
				// Leaving the pages drops the static scene references, points GameScreen.current
				// back to StateHolder.activeScreen and frees each page before the tutorial menu
				// reloads.
				for (int i = 0; i < tutorialPages.length; i++)
				{
					GameScene.game = null;
					GameScene.tutorialLayout = null;
					GameScreen.current = StateHolder.activeScreen;
					System.gc();
					tutorialPages[i] = null;
					System.gc();
				}
				tutorialPages = null;
				setState(48);
			}
			break;
		case 100:
			// In the saved-game prompt, OK on the exit confirm goes to the demo exit screen. The
			// dialog closes on either answer.
			if (dialogCmd != null && dialog.getScreenName().equals("cfmExit"))
			{
				if (dialogCmd.equals("OK"))
				{
					setState(101);
				}
				dialog = null;
			}
			else if (menuCmd != null)
			{
				// OK moves on to the sound prompt, and CANCEL opens the exit confirm.
				if (menuCmd.equals("OK"))
				{
					setState(1);
				}
				else if (menuCmd.equals("CANCEL"))
				{
					dialog = (Dialog) loadMenu("cfmExit");
				}
			}
			break;
		case 101:
			if (menuCmd != null)
			{
				// Both answers release resources, and OK also opens the demo URL when it is set.
				if (menuCmd.equals("OK"))
				{
					GameCanvas.instance.releaseResources();
					if (GameCanvas.demoUrl != null && !GameCanvas.demoUrl.equals(""))
					{
						GameMIDlet.openPlatformUrl(GameCanvas.demoUrl);
					}
				}
				else if (menuCmd.equals("CANCEL"))
				{
					GameCanvas.instance.releaseResources();
				}
			}
			break;
		}
	}

	/**
	 * Draws the current state. A dialog, when set, replaces the state's own drawing.
	 */
	public final void paint(Graphics g)
	{
		// Cleared on each frame and set again only if the arrows are drawn.
		StateHolder.pageArrowsShown = false;
		int midX = GameCanvas.screenWidth >> 1;
		int midY = GameCanvas.screenHeight >> 1;

		GameCanvas.clipToScreen(g);

		// the menu background is not drawn over game mode 102
		if (!(state == 30 && game != null && game.mode == 102))
		{
			Hud.drawMenuBackground(g);
		}

		if (dialog != null)
		{
			dialog.paint(g);
			return;
		}

		switch (state)
		{
		case 0:
			currentMenu.paintWithOffset(g, 1);
			if (previousState == 14)
				Hud.drawDialogButtons(g, "OK", "BACK");
			else
				Hud.drawDialogButtons(g, "OK", "NONE");
			break;
		case 1:
			currentMenu.paint(g);
			break;
		case 2:
			g.setColor(0x24469D);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// The loading sprite is centred as a box 166 wide and 90 high.
			loadingSprite.paint(g, (GameCanvas.screenWidth - 166) >> 1, (GameCanvas.screenHeight - 90) >> 1);
			break;
		case 3:
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			Image presentImg = GameCanvas.loadImage("/Frm_enorbus.png");
			g.drawImage(presentImg, GameCanvas.screenWidth / 2 - presentImg.getWidth() / 2,
					GameCanvas.screenHeight / 2 - presentImg.getHeight() / 2, 0);
			break;
		}
		case 4:
			currentMenu.paint(g);
			break;
		case 8:
			currentMenu.paint(g);
			break;
		case 10:
		case 11:
			currentMenu.paint(g);
			break;
		case 12:
		{
			String loadingText = "";
			Font font = g.getFont();
			// The text is drawn four times in the dark colour, offset by one pixel diagonally, and
			// then once in white on top to form an outline.
			g.setColor(0x501708);
			g.drawString(loadingText, midX - font.stringWidth(loadingText) / 2 - 1, midY - font.getHeight() - 10 - 1,
					Graphics.LEFT | Graphics.TOP);
			g.drawString(loadingText, midX - font.stringWidth(loadingText) / 2 + 1, midY - font.getHeight() - 10 - 1,
					Graphics.LEFT | Graphics.TOP);
			g.drawString(loadingText, midX - font.stringWidth(loadingText) / 2 - 1, midY - font.getHeight() - 10 + 1,
					Graphics.LEFT | Graphics.TOP);
			g.drawString(loadingText, midX - font.stringWidth(loadingText) / 2 + 1, midY - font.getHeight() - 10 + 1,
					Graphics.LEFT | Graphics.TOP);
			g.setColor(0xFFFFFF);
			g.drawString(loadingText, midX - font.stringWidth(loadingText) / 2, midY - font.getHeight() - 10,
					Graphics.LEFT | Graphics.TOP);

			// Draw loading bar.
			Hud.drawProgressBar(g, step, midY);
			break;
		}
		case 14:
			currentMenu.paint(g);
			break;
		case 22:
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			int logoX = 0;
			int logoY = 0;
			Image logo = GameCanvas.loadImage("/logo.png");
			int width = logo.getWidth();
			int height = logo.getHeight();
			if (width > GameCanvas.screenWidth)
			{
				// A logo wider than the screen gets a negative offset, so both sides are cropped.
				logoX = (GameCanvas.screenWidth - width) / 2;
			}
			else if (width < GameCanvas.screenWidth)
			{
				logoX = (GameCanvas.screenWidth - width) / 2;
			}
			if (height > GameCanvas.screenHeight)
			{
				// Both branches centre the logo in the area above the soft key bar. A logo taller
				// than that area gets a negative offset and is cropped at top and bottom.
				logoY = (GameCanvas.screenHeight - StateHolder.softKeyBarHeight - height) / 2;
			}
			else if (height < GameCanvas.screenHeight)
			{
				logoY = (GameCanvas.screenHeight - StateHolder.softKeyBarHeight - height) / 2;
			}
			g.drawImage(logo, logoX, logoY, 0);
			// blinking prompt
			if (GameCanvas.frameCounter % 16 < 10)
			{
				String prompt = Initializer.texts[70];
				Hud.getFont(1).drawCentered(g, prompt, GameCanvas.screenHeight - Hud.getFont(1).lineHeight() - 10);
			}
			break;
		}
		case 30:
			game.paint(g);
			break;
		case 48:
			currentMenu.paint(g);
			break;
		case 49:
		{
			String msg = Initializer.texts[23];
			Hud.getFont(1).drawTextBlock(g, msg, midY - Hud.getFont(1).lineHeight() - 15);

			Hud.drawProgressBar(g, step, midY);
			break;
		}
		case 50:
		case 51:
		{
			currentMenu.paint(g);

			tutorialPages[pageIndex].paint(g);

			String title = state == 50 ? Initializer.texts[39] : Initializer.texts[40];
			// The page label shows a 1-based page number out of the page count.
			StateHolder.drawPageLabel(g, title, pageIndex + 1, tutorialPages.length, false);

			break;
		}
		case 100:
			currentMenu.paint(g);
			break;
		case 101:
			currentMenu.paint(g);
			break;
		}

		// During code entry, the running sum is drawn in green at the top left, and the previous
		// colour is restored afterwards.
		if (GameCanvas.codeEntryActive)
		{
			g.setFont(Font.getDefaultFont());
			int color = g.getColor();
			g.setColor(0, 0xFF, 0);
			g.drawString("C" + codeSum, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.setColor(color);
		}
		if (GameCanvas.debugMenuEnabled)
		{
			int color = g.getColor();
			g.setColor(0, 0xFF, 0);
			g.setColor(color);
		}
	}

	// Check portal URL exist.
	private static boolean hasMoreGamesLink()
	{
		// A null URL and an empty one both count as no link.
		if (GameCanvas.portalUrl != null && !GameCanvas.portalUrl.equals(""))
		{
			return true;
		}
		return false;
	}

	/**
	 * Clears languageCode first, so that a missing record or a failed read leaves it null and
	 * startup then asks for a language. The record starts with a UTF string holding the code. The
	 * slot data loads in every case.
	 */
	public final void loadSettings()
	{
		languageCode = null;
		byte[] settings = GameCanvas.loadRecord("Menu");
		if (settings != null)
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(settings));
			try
			{
				System.out.println("load rms ...");
				languageCode = dis.readUTF();
				dis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		MahjongSlots.load();
	}

	public static Panel getEngine()
	{
		return instance.engine;
	}

	public static Sprite getSprite(int id)
	{
		return instance.engine.getSprite(id);
	}

	/**
	 * Fetches each id through the engine in order. The result has the same length as ids.
	 */
	public static Sprite[] getSprites(short[] ids)
	{
		Sprite[] result = new Sprite[ids.length];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = instance.engine.getSprite(ids[i]);
		}
		return result;
	}

	/**
	 * Builds the how-to-play pages from pageKeys, with altTitles picked through pageKeyIndex, or
	 * the tile pages from pageDefs rows, with titles picked through pageTextIndex. A negative
	 * frame in a row's second entry leaves that page's default frame.
	 */
	private void initTutorialPages(boolean howToPlay)
	{
		pageIndex = 0;
		if (howToPlay)
		{
			tutorialPages = new GameScene[GameConstants.pageKeys.length];
			for (int i = 0; i < tutorialPages.length; i++)
			{
				int textIndex = GameConstants.pageKeyIndex[i];
				tutorialPages[i] = new GameScene(GameConstants.pageKeys[i], Initializer.altTitles[textIndex]);
			}
			return;
		}
		tutorialPages = new GameScene[GameConstants.pageDefs.length];
		for (int i = 0; i < tutorialPages.length; i++)
		{
			int textIndex = GameConstants.pageTextIndex[i];
			tutorialPages[i] = new GameScene(GameConstants.pageDefs[i][0], Initializer.titles[textIndex]);
			int frame = GameConstants.pageDefs[i][1];
			if (frame >= 0)
				tutorialPages[i].setFrame(frame);
		}
	}

	/**
	 * Decides whether the menu music (sound 0) may start in the current state: not in pause, the
	 * sound prompt, loading (2, 3, 49), Help opened from pause, or game modes 102, 105, 106, 113,
	 * 114 and 115. The language menu allows it only when opened from options.
	 */
	public final boolean menuMusicAllowed()
	{
		if (state != 8 && state != 1 && state != 2 && state != 3 && state != 49)
		{
			if (state == 0)
			{
				// The language menu allows music only when opened from options.
				return previousState == 14;
			}
			if (state == 11 && previousState == 8)
			{
				return false;
			}
			if (state == 30
					&& (game.mode == 105 || game.mode == 106 || game.mode == 114 || game.mode == 113
							|| game.mode == 102 || game.mode == 115))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Stores the position of languageCode in the language list. With no match, including a null
	 * code, languageIndex keeps its old value.
	 */
	public final void selectLanguageIndex()
	{
		for (int i = 0; i < GameCanvas.languages.length; i++)
		{
			if (GameCanvas.languages[i].equals(languageCode))
			{
				GameCanvas.languageIndex = i;
				return;
			}
		}
	}
}
