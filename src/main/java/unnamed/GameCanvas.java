/*
 * Runs a full-screen MIDP canvas that owns the game loop, the language setup, key and touch input,
 * sound toggling and record-store saves for the rest of the program. The constructor reads the
 * language list and images, then starts a thread whose run method reloads settings and texts. That
 * thread then loops at frameMillis per frame, updating the menu and repainting until
 * releaseResources sets exitRequested. Key and pointer events are folded into the static keyState
 * bitmask and touchX/touchY, which other code polls through isKeyHeld, hasInput and isPointInRect.
 * hideNotify, showNotify and pauseGame share static flags with the loop, so returning to the
 * canvas can resume music or wait for input first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import main.GameMIDlet;

/**
 * Implements Runnable so the constructor can start its own game-loop thread on this object.
 */
public final class GameCanvas extends Canvas
    implements Runnable
{

    /**
     * Order matters here: midlet and instance are set before the language reading and image
     * loading, which read JAD properties through midlet and resources through instance. The thread
     * starts last, after hudRenderer exists, because the loop and pauseGame call into it.
     */
    public GameCanvas(GameMIDlet owner)
    {
        images = null;
        rgbImages = null;
        // Starts at -1 so the music-resume checks treat music as the last sound before anything
        // has played.
        lastSoundKind = -1;
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        version = midlet.getAppProperty("MIDlet-Version");
        started = true;
        menu = new MenuController();
        readLanguageDefinition();
        loadLanguageImages();
        resetScreen();
        hudRenderer = new HudRenderer(owner);
        new Thread(this).start();
    }

    private static void resetScreen()
    {
        screenHeight = screenHeight;
    }

    private static void loadLanguageImages()
    {
        // One entry per language name, in the same order as languages; loadImage returns null for
        // an image it cannot load, so entries can be null.
        loadedImages = new Image[languages.length];
        for(int i = 0; i < languages.length; i++)
        {
            loadedImages[i] = loadImage((new StringBuffer("/lp__")).append(languages[i]).toString());
        }

    }

    protected final boolean readLanguageDefinition()
    {
        System.out.println("Game.readLanguageDefinition");
        // The /lang resource holds the language list followed by key and value pairs read further
        // down; the same stream serves both parts and is closed at the end.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try
        {

            languages = TextLoader.readStrings(in);
            validLanguageCount = 0;
            // Flag images are only prepared when there is more than one language to choose
            // between.
            if(languages.length > 1)
            {
                images = new Image[languages.length];
                rgbImages = new Image[languages.length];
                for(int i = 0; i < languages.length; i++)
                    try
                    {
                        DataInputStream imageIn = new DataInputStream(getClass().getResourceAsStream((new StringBuffer("/lp__")).append(languages[i]).toString()));
                        byte bytes[] = new byte[imageIn.available()];
                        imageIn.read(bytes, 0, bytes.length);
                        images[i] = Image.createImage(bytes, 0, bytes.length);
                        try
                        {
                            Thread.sleep(50L);
                        }
                        catch(InterruptedException e) { }
                        imageIn.close();
                        // The tinted copy is built from the decoded pixels: getRGB fills one ARGB
                        // int per pixel, row by row, with the scan length equal to the width.
                        int pixels[] = new int[images[i].getHeight() * images[i].getWidth()];
                        images[i].getRGB(pixels, 0, images[i].getWidth(), 0, 0, images[i].getWidth(), images[i].getHeight());
                        // replace opaque white pixels with the highlight colour
                        int j = 0;
                        while(j < pixels.length) 
                        {
                            if(pixels[j] == -1)
                                pixels[j] = 0xfef79d;
                            j++;
                        }
                        // processAlpha false makes the copy fully opaque, so the replacement
                        // colour needs no alpha byte.
                        rgbImages[i] = Image.createRGBImage(pixels, images[i].getWidth(), images[i].getHeight(), false);
                    }
                    catch(Exception e)
                    {
                        // Any failure for one language, a missing resource included, drops it by
                        // nulling its name; the other languages still load.
                        languages[i] = null;
                    }

            }
            try
            {
                DataInputStream okIn = new DataInputStream(getClass().getResourceAsStream("/lpok"));
                byte okBytes[] = new byte[okIn.available()];
                okIn.read(okBytes, 0, okBytes.length);
                Image.createImage(okBytes, 0, okBytes.length);
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException e) { }
                okIn.close();
                DataInputStream arIn = new DataInputStream(getClass().getResourceAsStream("/ar"));
                byte arBytes[] = new byte[arIn.available()];
                arIn.read(arBytes, 0, arBytes.length);
                Image.createImage(arBytes, 0, arBytes.length);
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException e) { }
                arIn.close();
            }
            catch(Exception e) { }
            // keep only languages that have a text file, packed to the front
            for(int k = 0; k < languages.length; k++)
            {
                try
                {
                    // getResourceAsStream returns null when the text file is missing, and close on
                    // the wrapper then throws, which lands in the catch and drops the language.
                    DataInputStream textIn = new DataInputStream(getClass().getResourceAsStream((new StringBuffer("/text__")).append(languages[k]).append(".txt").toString()));
                    textIn.close();
                    System.gc();
                }
                catch(Exception e)
                {
                    languages[k] = null;
                    continue;
                }
                // Example: with en, de and fr where de has no text file, the array ends as en, fr,
                // fr and validLanguageCount as 2; slots past the count keep their old values.
                languages[validLanguageCount++] = languages[k];
            }

            try
            {
                demoUrl = null;
                // Pairs are read until readUTF fails, normally at end of stream, so this loop only
                // ends through the catch below.
                while(true)
                {
                    String key = in.readUTF();
                    String value = "";
                    // A demo key stands alone; every other key is followed by a value, which is
                    // passed to getJadProperty as a property name rather than used as the URL
                    // itself.
                    if(!key.equals("demo"))
                        value = in.readUTF();
                    if("portalURL".equals(key))
                        portalUrl = midlet.getJadProperty(value);
                    // Only the demo URL for the current languageIndex is kept, matched against the
                    // lower-cased language name, e.g. demoURL__en.
                    if((new StringBuffer("demoURL__")).append(languages[languageIndex].toLowerCase()).toString().equals(key))
                        demoUrl = midlet.getJadProperty(value);
                    if("demo".equals(key))
                        demoMode = true;
                }

            }
            catch(Exception e)
            {
                // Runs once the pairs run out, so portalAvailable reflects whatever portalURL set,
                // with the default about:blank counting as absent.
                portalAvailable = portalUrl != null && !portalUrl.equals("about:blank");
            }
        }
        catch(Exception e) { }
        try
        {
            in.close();
        }
        catch(IOException e) { }
        return false;
    }

    protected final void sizeChanged(int width, int height)
    {
        // The message box is shown only when the height is 240, for example in landscape.
        MessageBox.visible = height == 240;
        // dirty makes the game loop repaint on its next pass even while the box is up.
        MessageBox.dirty = true;
        try
        {
            // Blocks the thread delivering the resize event for 200 ms before the screen is reset.
            Thread.sleep(200L);
        }
        catch(Exception exception) { }
        if(!MessageBox.visible && instance != null)
            resetScreen();
    }

    private static void resumeMusic()
    {
        // Plays sound 0 as music only when sound is on; unlike startSound it leaves lastSoundKind
        // unchanged.
        if(!soundEnabled)
            return;
        try
        {
            SoundPlayer.playSound(0);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void paint(Graphics g)
    {
        // The clip is reset first because drawSprite and other drawing leave a narrower clip
        // behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        if(MessageBox.visible)
        {
            // While the message box is up it is the only thing drawn.
            MessageBox.draw(g);
            return;
        }
        g.setColor(0x02b8ec);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Published in GraphicsContext for drawing code that reads the current Graphics from
        // there.
        GraphicsContext.graphics = g;
        menu.paint(g);
        if(hudRenderer != null && overlayVisible)
            hudRenderer.paint(g);
        // Restored so the next paint starts from the full screen whatever the menu or HUD clipped
        // to.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void run()
    {
        mainClass = getClass();
        // Settings are loaded and the language index selected before the definition is read again,
        // so the demo URL lookup uses the index in effect after loading.
        MenuController.instance.loadSettings();
        MenuController.instance.selectLanguageIndex();
        readLanguageDefinition();
        loadLanguageImages();
        // The text path defaults to the first packed language and is replaced by the saved
        // languageCode when there is one, e.g. /text__de.txt.
        TextLoader.path = (new StringBuffer("/text__")).append(languages[0]).append(".txt").toString();
        if(MenuController.instance.languageCode != null)
            TextLoader.path = (new StringBuffer("/text__")).append(MenuController.instance.languageCode).append(".txt").toString();
        Initializer.loadTexts();
        while(!exitRequested) 
        {
            frameStartTime = System.currentTimeMillis();
            // A changed message box gets one repaint and falls through to the normal frame; an
            // unchanged visible box only repaints every 200 ms and skips the rest of the frame.
            if(MessageBox.dirty)
            {
                MessageBox.dirty = false;
                repaint();
            } else
            if(MessageBox.visible)
            {
                repaint();
                try
                {
                    Thread.sleep(200L);
                }
                catch(Exception exception) { }
                continue;
            }
            // Runs after showNotify sets showing: it waits in 30 ms steps until a repaint can be
            // serviced, then applies the pending reset once and clears showing and hidden, which
            // ends the wait and lets hideNotify act again.
            while(showing && !pausedFlag) 
            {
                if(!repainting)
                {
                    serviceRepaints();
                    if(!repainting)
                    {
                        repainting = true;
                        applyPendingReset();
                        System.gc();
                        Thread.yield();
                        repainting = false;
                        showing = false;
                        hidden = false;
                    }
                }
                try
                {
                    Thread.sleep(30L);
                }
                catch(InterruptedException e) { }
            }
            // While a reset is pending the menu is not updated; the frame only waits for a key or
            // touch, and that input is consumed so it does not also act in the menu.
            if(pendingReset)
            {
                if(hasInput())
                {
                    applyPendingReset();
                    keyState = 0;
                }
            } else
            {
                menu.update();
                idleCounter++;
                // The flag is cleared only once music is resumed, so while that cannot happen each
                // frame here waits another 500 ms.
                if(GameMIDlet.platformRequested)
                {
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch(Exception e) { }
                    if(lastSoundKind == -1 && menu.menuMusicAllowed())
                    {
                        resumeMusic();
                        GameMIDlet.platformRequested = false;
                    }
                }
            }
            repaint();
            serviceRepaints();
            // Wraps to 0 just before the int would overflow.
            if(++frameCounter >= Integer.MAX_VALUE)
                frameCounter = 0;
            long elapsed;
            // Sleeps out the rest of the frame; frameMillis is the frame length in ms, so 50
            // gives 20 fps. A frame that takes longer than that does not sleep.
            if((elapsed = System.currentTimeMillis() - frameStartTime) < frameMillis)
                try
                {
                    Thread.sleep(frameMillis - elapsed);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
        }
        // Reached only after releaseResources sets exitRequested; records are saved before the
        // MIDlet is told it is destroyed.
        saveRecords();
        repaint();
        serviceRepaints();
        midlet.notifyDestroyed();
    }

    public final void keyPressed(int keyCode)
    {
        handleKeyCode(keyCode);
    }

    /**
     * Soft keys, star, pound and the number keys 0 1 3 7 9 replace keyState with a single bit,
     * while direction and fire keys OR into it. No release handling clears a bit, so state holds
     * until clearKeys or another assignment. Keys are ignored while the message box is up.
     */
    public static void handleKeyCode(int keyCode)
    {
        if(MessageBox.visible)
            return;
        if(keyCode == 0)
            return;
        // Recorded before the checks so hasInput can tell the -8 key apart from the other keys
        // that set 2048.
        lastKeyCode = keyCode;
        // 2147483646 and 2147483645 come from pointerPressed for taps on the bottom-left and
        // bottom-right corners, so taps share bits 0x400 and 0x800 with the matching key codes.
        if(keyCode == 2147483646 || keyCode == -6)
        {
            keyState = 1024;
            return;
        }
        if(keyCode == 2147483645 || keyCode == -7 || keyCode == -8)
        {
            keyState = 2048;
            return;
        }
        if(keyCode == KEY_STAR)
        {
            keyState = 4096;
            return;
        }
        if(keyCode == KEY_POUND)
        {
            keyState = 8192;
            return;
        }
        if(keyCode == KEY_NUM0)
        {
            keyState = 16384;
            return;
        }
        if(keyCode == KEY_NUM1)
        {
            keyState = 32768;
            return;
        }
        if(keyCode == KEY_NUM3)
        {
            keyState = 65536;
            return;
        }
        if(keyCode == KEY_NUM7)
        {
            keyState = 131072;
            return;
        }
        if(keyCode == KEY_NUM9)
        {
            keyState = 262144;
            return;
        }
        int action;
        // Directions OR together, so several can be held at once. The negative codes are common
        // raw arrow and fire codes, and 2 8 4 6 5 the number keys phones give the same actions;
        // both are accepted alongside getGameAction, which not every host maps for number keys.
        if((action = instance.getGameAction(keyCode)) == UP || keyCode == -1 || keyCode == KEY_NUM2)
            keyState |= 1;
        if(action == DOWN || keyCode == -2 || keyCode == KEY_NUM8)
            keyState |= 2;
        if(action == LEFT || keyCode == -3 || keyCode == KEY_NUM4)
            keyState |= 4;
        if(action == RIGHT || keyCode == -4 || keyCode == KEY_NUM6)
            keyState |= 8;
        if(action == FIRE || keyCode == -5 || keyCode == KEY_NUM5)
            keyState |= 0x100;
    }

    /**
     * Empty: bits set by handleKeyCode stay set after the key is let go.
     */
    public final void keyReleased(int i)
    {
    }

    /**
     * Example: isKeyHeld(1 | 8) is true while either up or right is set.
     */
    public static boolean isKeyHeld(int mask)
    {
        return (keyState & mask) != 0;
    }

    /**
     * A pending touch counts as input and is consumed; key input is not consumed here, and a last
     * key of -8 does not count.
     */
    public static boolean hasInput()
    {
        if(touchX >= 0 && touchY >= 0)
        {
            clearTouch();
            return true;
        }
        return keyState != 0 && lastKeyCode != -8;
    }

    /**
     * True for the fire bit 0x100 or the 0x400 bit set by the -6 key and the bottom-left corner
     * tap.
     */
    public static boolean isActionHeld()
    {
        return (keyState & 0x100) != 0 || (keyState & 0x400) != 0;
    }

    public static void clearKeys()
    {
        keyState = 0;
    }

    /**
     * The hiding, showing and hidden guards make this run once per hide: hidden stays set until
     * the loop finishes handling the next showNotify.
     */
    public final void hideNotify()
    {
        if(!hiding && !showing && !hidden)
        {
            inHideState = false;
            hiding = true;
            hidden = true;
            pausedFlag = true;
            idleCounter = 0;
            repainting = false;
            // Held keys are dropped so none carry over to the return.
            keyState = 0;
            pauseGame();
            hiding = false;
        }
    }

    /**
     * Acts only after a handled hide and when no show is in progress; the game loop then finishes
     * the return in its showing wait.
     */
    public final void showNotify()
    {
        idleCounter = 0;
        if(hidden && !showing)
        {
            showing = true;
            repainting = false;
            pausedFlag = false;
        }
    }

    public final void pauseGame()
    {
        inHideState = true;
        SoundPlayer.stop();
        hudRenderer.onPause();
        // State 30 with game mode 102 during an active board: the game is paused into the pause
        // menu and no reset is queued.
        if(menu.state == 30 && menu.game.mode == 102 && GameScreen.current != null && GameScreen.current.isActiveScreen())
        {
            menu.game.pauseGame();
            return;
        }
        // Other states, except state 8, queue a reset that the loop applies on return or after the
        // next input.
        if(menu.state != 8)
            pendingReset = true;
    }

    private void applyPendingReset()
    {
        // lastSoundKind -1 means music was the last sound started, or nothing has played yet.
        if(lastSoundKind == -1 && menu.menuMusicAllowed())
            resumeMusic();
        pendingReset = false;
    }

    public final void releaseResources()
    {
        // The game loop sees this on its next check and then saves and destroys the MIDlet itself.
        exitRequested = true;
        SoundPlayer.stop();
        player = null;
    }

    public static void saveRecords()
    {
        // Nothing is saved, slots and HUD state included, until a languageCode is set.
        if(MenuController.instance != null && MenuController.instance.languageCode != null)
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try
            {
                System.out.println("save rms ...");
                dataoutputstream.writeUTF(MenuController.instance.languageCode);
                dataoutputstream.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            // The Menu store holds one record containing just the language code as UTF.
            saveRecord("Menu", bytearrayoutputstream.toByteArray());
            MahjongSlots.save();
            hudRenderer.saveState();
        }
    }

    public static Image loadImage(String s)
    {
        Image image = null;
        try
        {
            // Any failure, a missing resource's null stream too, is logged and the method returns
            // null, so callers such as loadLanguageImages may store null entries.
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(s).toString()));
            byte bytes[] = new byte[in.available()];
            in.read(bytes, 0, bytes.length);
            image = Image.createImage(bytes, 0, bytes.length);
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException e) { }
            in.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return image;
    }

    public static Panel createView(String s)
    {
        return new Panel(s);
    }

    public static void clipToScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawSprite(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        // With transform 0, the clip is set to the sprite box at (x,y); any other transform
        // clips to the full screen and draws the width by height region.
        if(transform == 0)
        {
            // Example: x 10, y 20, width 16, height 16 clips to that 16 by 16 box, so only the
            // part of the image inside it shows.
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x, y, anchor);
            return;
        } else
        {
            clipToScreen(graphics);
            graphics.drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
            return;
        }
    }

    public final void playSound(int soundId, int kind)
    {
        startSound(soundId, kind);
    }

    private void startSound(int soundId, int kind)
    {
        // Recorded so the resume logic knows whether music, kind -1, was the last thing started.
        lastSoundKind = kind;
        SoundPlayer.playSound(soundId);
    }

    public static void loadSounds()
    {
        try
        {
            // Errors, a missing /s resource included, are swallowed.
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/s"));
            SoundPlayer.loadSounds(in);
            in.close();
        }
        catch(Exception exception) { }
    }

    public static void stopSound()
    {
        SoundPlayer.stop();
    }

    public final void toggleSound()
    {
        // Starting sound loads the sound data on first use, unless soundsLoaded is set.
        soundEnabled = !soundEnabled;
        if(soundEnabled)
        {
            if(!soundsLoaded)
                loadSounds();
            if(menu.menuMusicAllowed())
                startSound(0, -1);
        } else
        {
            SoundPlayer.stop();
        }
    }

    public final void clearPlayer()
    {
        player = null;
    }

    public static void saveRecord(String s, byte data[])
    {
        if(data == null)
            return;
        try
        {
            // The store is deleted first so the new record gets ID 1, the ID loadRecord reads; a
            // delete that fails, e.g. for a store that does not exist yet, is logged and ignored.
            RecordStore.deleteRecordStore(s);
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }
        System.out.println((new StringBuffer("Saved length: ")).append(data.length).append(" Byte").toString());
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            try
            {
                recordstore.addRecord(data, 0, data.length);
            }
            finally
            {
                // finally closes the store even when addRecord throws.
                recordstore.closeRecordStore();
            }
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    public static byte[] loadRecord(String s)
    {
        byte data[] = null;
        try
        {
            // false means a missing store throws instead of being created, so the method returns
            // null for it.
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
            try
            {
                data = recordstore.getRecord(1);
            }
            finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }
        return data;
    }

    public final void openPortal()
    {
        SoundPlayer.stop();
        GameMIDlet.openPlatformUrl(portalUrl);
    }

    public static final void setFrameMillis(int millis)
    {
        frameMillis = millis;
        // Throws ArithmeticException on 0. With the default of 50, framesPerSecond is 20.
        framesPerSecond = 1000 / millis;
    }

    /**
     * Every tap is kept in touchX and touchY for polling; only taps in the 60 by 60 bottom corners
     * become soft-key codes and are cleared at once. Example with screenHeight 260: a tap at (30,
     * 230) lies inside 0..60 by 200..260 and sets keyState to 1024.
     */
    public final void pointerPressed(int x, int y)
    {
        touchX = x;
        touchY = y;
        // bottom corners act as soft keys
        if(isPointInRect(0, screenHeight - 60, 60, 60))
        {
            handleKeyCode(2147483646);
            clearTouch();
            return;
        }
        if(isPointInRect(screenWidth - 60, screenHeight - 60, 60, 60))
        {
            handleKeyCode(2147483645);
            clearTouch();
            return;
        }
    }

    public final void pointerReleased(int i, int j)
    {
    }

    /**
     * rect holds x, y, width and height in that order, as in leftSoftKeyRect.
     */
    public static final boolean isTouchInRect(int rect[])
    {
        return isPointInRect(rect[0], rect[1], rect[2], rect[3]);
    }

    public static final boolean isPointInRect(int x, int y, int width, int height)
    {
        if(touchX < 0 || touchY < 0)
            return false;
        // Edges are inclusive, so a width of 60 accepts 61 columns, x through x + 60.
        return touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height;
    }

    public static final void clearTouch()
    {
        // -1 in both marks no pending touch; isPointInRect and hasInput test for negatives.
        touchY = touchX = -1;
    }

    public static Image loadedImages[];
    public static String languages[];
    public static int languageIndex = 0;
    /**
     * Number of languages packed to the front of languages after the text-file check.
     */
    private int validLanguageCount;
    /**
     * Decoded flag image per language, index-aligned with languages before packing; rgbImages
     * holds its tinted opaque copy.
     */
    private Image images[];
    private Image rgbImages[];
    public static String demoUrl;
    public static boolean demoMode = false;
    public static String version = "1.0";
    public static boolean debugMenuEnabled = false;
    public static boolean portalAvailable = false;
    public static String portalUrl = "about:blank";
    private static boolean useLargeScreen = true;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Frame length in ms; set through setFrameMillis so framesPerSecond stays in step.
     */
    private static int frameMillis;
    public static int framesPerSecond;
    public static GameCanvas instance;
    public static GameMIDlet midlet;
    /**
     * Set by pauseGame and cleared by applyPendingReset; while set the loop skips menu updates.
     */
    private boolean pendingReset;
    private boolean exitRequested;
    public static int lastKeyCode = -999999;
    /**
     * Bitmask: 1 up, 2 down, 4 left, 8 right, 0x100 fire, and single bits from 0x400 upward for
     * soft, star, pound and number keys.
     */
    public static int keyState = 0;
    private static int auxCounter = 0;
    public static final String menuNames[] = {
        "mainMenu", "mainMenu2"
    };
    private MenuController menu;
    public static HudRenderer hudRenderer;
    public static boolean overlayVisible;
    public static boolean started = false;
    public static boolean codeEntryActive = false;
    public static int frameCounter;
    private long frameStartTime;
    public static Class mainClass = null;
    private static int idleCounter = 0;
    /**
     * These flags are shared between the show and hide callbacks and the game loop's showing wait.
     */
    private static boolean pausedFlag = false;
    private static boolean hidden = false;
    private static boolean hiding = false;
    private static boolean showing = false;
    private static boolean repainting = false;
    /**
     * Prepended to every loadImage path; empty means paths are used as given.
     */
    private static String resourcePrefix = "";
    public static boolean soundEnabled = false;
    private Player player;
    /**
     * -1 stands for music; any other value is the kind passed to playSound.
     */
    private int lastSoundKind;
    public static boolean soundsLoaded = false;
    public static boolean inHideState = false;
    /**
     * x, y, width and height for isTouchInRect.
     */
    public static final int leftSoftKeyRect[] = {
        4, 25, 50, 50
    };
    public static final int rightSoftKeyRect[] = {
        185, 25, 50, 50
    };
    /**
     * -1 means no pending touch.
     */
    public static int touchX;
    public static int touchY;

    static 
    {
        screenWidth = true ? 240 : 176;
        screenHeight = useLargeScreen ? 320 : 208;
        // These later assignments win, leaving a 240 by 260 screen and 50 ms frames at 20 per
        // second.
        screenWidth = 240;
        screenHeight = 260;
        frameMillis = 50;
        framesPerSecond = 1000 / frameMillis;
    }
}
