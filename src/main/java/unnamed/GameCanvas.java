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

public final class GameCanvas extends Canvas
    implements Runnable
{

    public GameCanvas(GameMIDlet midlet1)
    {
        images = null;
        rgbImages = null;
        lastSoundKind = -1;
        String names[] = {
            "Menu", "RemoveNormal", "RemoveST", "STAppear", "Unlock", "SuitKiller", "StageClear", "GameOver"
        };
        midlet = midlet1;
        // Set before the worker thread starts; the static helpers use it to reach resources and
        // game actions.
        instance = this;
        setFullScreenMode(true);
        version = midlet.getAppProperty("MIDlet-Version");
        started = true;
        midlet.getAppProperty("EnableMoreGames");
        menu = new MenuController();
        readLanguageDefinition();
        loadLanguageImages();
        resetScreen();
        hudRenderer = new HudRenderer(midlet1);
        Thread thread = new Thread(this);
        thread.start();
    }

    private static void resetScreen()
    {
        screenHeight = screenHeight;
    }

    private static void loadLanguageImages()
    {
        loadedImages = new Image[languages.length];
        for(int i = 0; i < languages.length; i++)
        {
            Image image = loadImage((new StringBuffer("/lp__")).append(languages[i]).toString());
            loadedImages[i] = image;
        }

    }

    protected final boolean readLanguageDefinition()
    {
        System.out.println("Game.readLanguageDefinition");
        DataInputStream datainputstream1 = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try
        {

            languages = TextLoader.readStrings(datainputstream1);
            validLanguageCount = 0;
            Object obj = null;
            if(languages.length > 1)
            {
                images = new Image[languages.length];
                rgbImages = new Image[languages.length];
                for(int i = 0; i < languages.length; i++)
                    try
                    {
                        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer("/lp__")).append(languages[i]).append("").toString()));
                        byte abyte0[] = new byte[datainputstream.available()];
                        datainputstream.read(abyte0, 0, abyte0.length);
                        images[i] = Image.createImage(abyte0, 0, abyte0.length);
                        try
                        {
                            Thread.sleep(50L);
                        }
                        catch(InterruptedException interruptedexception) { }
                        datainputstream.close();
                        int ai[] = new int[images[i].getHeight() * images[i].getWidth()];
                        images[i].getRGB(ai, 0, images[i].getWidth(), 0, 0, images[i].getWidth(), images[i].getHeight());
                        // replace opaque white pixels with the highlight colour
                        int j = 0;
                        while(j < ai.length) 
                        {
                            // -1 is 0xFFFFFFFF, opaque white in ARGB. The replacement 0xfef79d has
                            // alpha 0, but createRGBImage is called with processAlpha false, so it
                            // draws opaque.
                            if(ai[j] == -1)
                                ai[j] = 0xfef79d;
                            j++;
                        }
                        rgbImages[i] = Image.createRGBImage(ai, images[i].getWidth(), images[i].getHeight(), false);
                    }
                    catch(Exception exception4)
                    {
                        // A language whose "/lp__" image fails to load or convert is nulled here;
                        // the text-file pass below then throws for it and it is not compacted in.
                        languages[i] = null;
                    }

            }
            try
            {
                DataInputStream datainputstream2 = new DataInputStream(getClass().getResourceAsStream("/lpok"));
                byte abyte1[] = new byte[datainputstream2.available()];
                datainputstream2.read(abyte1, 0, abyte1.length);
                Object obj1 = Image.createImage(abyte1, 0, abyte1.length);
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException interruptedexception1) { }
                datainputstream2.close();
                DataInputStream datainputstream3 = new DataInputStream(getClass().getResourceAsStream("/ar"));
                byte abyte2[] = new byte[datainputstream3.available()];
                datainputstream3.read(abyte2, 0, abyte2.length);
                Object obj2 = Image.createImage(abyte2, 0, abyte2.length);
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException interruptedexception2) { }
                datainputstream3.close();
            }
            catch(Exception exception1) { }
            // keep only languages that have a text file, packed to the front
            for(int k = 0; k < languages.length; k++)
            {
                try
                {
                    // Succeeds whenever the resource exists: getResourceAsStream returns null for
                    // a missing file, and close() on the wrapper then throws, which drops the
                    // language.
                    DataInputStream datainputstream4 = new DataInputStream(getClass().getResourceAsStream((new StringBuffer("/text__")).append(languages[k]).append(".txt").toString()));
                    datainputstream4.close();
                    System.gc();
                }
                catch(Exception exception5)
                {
                    languages[k] = null;
                    continue;
                }
                // Compacts the surviving codes to the front: slots from validLanguageCount to the
                // end keep stale entries, and later code still indexes the full array.
                languages[validLanguageCount++] = languages[k];
            }

            try
            {
                demoUrl = null;
                // Reads key/value pairs until the stream runs out; the resulting EOFException is
                // the normal exit and is what sets portalAvailable below.
                while(true)
                {
                    String s1 = datainputstream1.readUTF();
                    String s2 = "";
                    // A "demo" entry carries no value, so no second string is read for it.
                    if(!s1.equals("demo"))
                        s2 = datainputstream1.readUTF();
                    if("portalURL".equals(s1))
                        portalUrl = midlet.getJadProperty(s2);
                    // Matches the key for the current language, lowercased, e.g. "demoURL__en"
                    // when languages[languageIndex] is "EN".
                    if((new StringBuffer("demoURL__")).append(languages[languageIndex].toLowerCase()).toString().equals(s1))
                        demoUrl = midlet.getJadProperty(s2);
                    s1.equals((new StringBuffer("demoMsg__")).append(languages[languageIndex].toLowerCase()).toString());
                    if("demo".equals(s1))
                        demoMode = true;
                }

            }
            catch(Exception exception2)
            {
                // Reached only through the exception that ends the loop above; "about:blank"
                // counts as no portal.
                portalAvailable = portalUrl != null && !portalUrl.equals("about:blank");
            }
        }
        catch(Exception exception3) { }
        try
        {
            datainputstream1.close();
        }
        catch(IOException ioexception) { }
        return false;
    }

    protected final void sizeChanged(int i, int j)
    {
        // The message box is shown only when the height is not 240, for example in landscape.
        MessageBox.visible = j == 240;
        MessageBox.dirty = true;
        try
        {
            Thread.sleep(200L);
        }
        catch(Exception exception) { }
        if(!MessageBox.visible && instance != null)
            resetScreen();
    }

    private static void resumeMusic()
    {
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
        g.setClip(0, 0, screenWidth, screenHeight);
        if(MessageBox.visible)
        {
            MessageBox.draw(g);
            return;
        }
        g.setColor(0x02b8ec);
        g.fillRect(0, 0, screenWidth, screenHeight);
        GraphicsContext.graphics = g;
        menu.paint(g);
        if(hudRenderer != null && overlayVisible)
            hudRenderer.paint(g);
        System.currentTimeMillis();
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void run()
    {
        mainClass = getClass();
        MenuController.instance.loadSettings();
        // The language definition is read again here, after the settings load, so the demo URL
        // lookup uses the selected language index.
        MenuController.instance.selectLanguageIndex();
        readLanguageDefinition();
        loadLanguageImages();
        // This default is overridden when a saved language code exists. languages[0] is the first
        // code that has a text file.
        TextLoader.path = (new StringBuffer("/text__")).append(languages[0]).append(".txt").toString();
        if(MenuController.instance.languageCode != null)
            TextLoader.path = (new StringBuffer("/text__")).append(MenuController.instance.languageCode).append(".txt").toString();
        Initializer.loadTexts();
        (new StringBuffer("screenWidth: ")).append(screenWidth).toString();
        (new StringBuffer("screenHeight: ")).append(screenHeight).toString();
        while(!exitRequested) 
        {
            frameStartTime = System.currentTimeMillis();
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
            // Runs after showNotify until one repaint cycle finishes undisturbed; repainting is
            // checked again after serviceRepaints because paint can run in between.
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
                        // Clearing showing and hidden together re-arms hideNotify for the next
                        // hide.
                        showing = false;
                        hidden = false;
                    }
                }
                try
                {
                    Thread.sleep(30L);
                }
                catch(InterruptedException interruptedexception) { }
            }
            System.currentTimeMillis();
            // Set by pauseGame; the menu is not updated until a key or touch arrives after
            // returning to the foreground.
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
                if(GameMIDlet.platformRequested)
                {
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch(Exception exception1)
                    {
                        exception1.getMessage();
                    }
                    if(lastSoundKind == -1 && menu.menuMusicAllowed())
                    {
                        resumeMusic();
                        GameMIDlet.platformRequested = false;
                    }
                }
            }
            System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // Wraps back to 0 before the int can overflow.
            if(++frameCounter >= 0x7fffffff)
                frameCounter = 0;
            long l;
            // Sleeps out the rest of the frame; frameMillis is the frame length in ms, so 50
            // gives 20 fps. A frame that takes longer than that does not sleep.
            if((l = System.currentTimeMillis() - frameStartTime) < (long)frameMillis)
                try
                {
                    Thread.sleep((long)frameMillis - l);
                }
                catch(InterruptedException interruptedexception1)
                {
                    interruptedexception1.printStackTrace();
                }
        }
        // Saves settings after the loop stops, then notifies destruction; releaseResources ends
        // the loop by setting exitRequested.
        saveRecords();
        repaint();
        serviceRepaints();
        midlet.notifyDestroyed();
    }

    public final void keyPressed(int i)
    {
        handleKeyCode(i);
    }

    public static void handleKeyCode(int i)
    {
        if(MessageBox.visible)
            return;
        if(i == 0 || i == 0)
            return;
        lastKeyCode = i;
        // 2147483646 and 2147483645 are sent by pointerPressed for the bottom-corner touch zones.
        // -6 and -7 map to the same states as the left and right soft keys on many handsets.
        if(i == 2147483646 || i == -6)
        {
            // Soft keys and number keys replace keyState rather than OR into it, so any held
            // direction bit is cleared.
            keyState = 1024;
            return;
        }
        if(i == 2147483645 || i == -7 || i == -8)
        {
            keyState = 2048;
            return;
        }
        if(i == 42)
        {
            keyState = 4096;
            return;
        }
        if(i == 35)
        {
            keyState = 8192;
            return;
        }
        if(i == 48)
        {
            keyState = 16384;
            return;
        }
        if(i == 49)
        {
            keyState = 32768;
            return;
        }
        if(i == 51)
        {
            keyState = 65536;
            return;
        }
        if(i == 55)
        {
            keyState = 131072;
            return;
        }
        if(i == 57)
        {
            keyState = 262144;
            return;
        }
        int j;
        // Directions OR together, so several can be held at once. The negative codes are common
        // raw arrow and fire codes, and 2 8 4 6 5 the number keys phones give the same actions;
        // both are accepted alongside getGameAction, which not every host maps for number keys.
        if((j = instance.getGameAction(i)) == 1 || i == -1 || i == KEY_NUM2)
            keyState |= 1;
        if(j == 6 || i == -2 || i == KEY_NUM8)
            keyState |= 2;
        if(j == 2 || i == -3 || i == KEY_NUM4)
            keyState |= 4;
        if(j == 5 || i == -4 || i == KEY_NUM6)
            keyState |= 8;
        if(j == 8 || i == -5 || i == KEY_NUM5)
            keyState |= 0x100;
    }

    public final void keyReleased(int i)
    {
    }

    public static boolean isKeyHeld(int i)
    {
        return (keyState & i) != 0;
    }

    public static boolean hasInput()
    {
        // A pending touch counts as input and is consumed here; touch coordinates are -1 when none
        // is pending.
        if(touchX >= 0 && touchY >= 0)
        {
            clearTouch();
            return true;
        }
        // Key code -8 alone does not count as input, even though keyState is set.
        return keyState != 0 && lastKeyCode != -8;
    }

    public static boolean isActionHeld()
    {
        return (keyState & 0x100) != 0 || (keyState & 0x400) != 0;
    }

    public static void clearKeys()
    {
        keyState = 0;
    }

    public final void hideNotify()
    {
        // Runs once per hide. showing blocks a second hide until the run loop finishes its resume
        // cycle.
        if(!hiding && !showing && !hidden)
        {
            inHideState = false;
            hiding = true;
            hidden = true;
            pausedFlag = true;
            idleCounter = 0;
            repainting = false;
            keyState = 0;
            pauseGame();
            hiding = false;
        }
    }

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
        // State 8 is excluded, so returning to the foreground needs no key press.
        if(menu.state != 8)
            pendingReset = true;
    }

    private void applyPendingReset()
    {
        if(lastSoundKind == -1 && menu.menuMusicAllowed())
            resumeMusic();
        pendingReset = false;
    }

    public final void releaseResources()
    {
        exitRequested = true;
        SoundPlayer.stop();
        player = null;
    }

    public static void saveRecords()
    {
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
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            saveRecord("Menu", bytearrayoutputstream.toByteArray());
            MahjongSlots.save();
            hudRenderer.saveState();
        }
    }

    public static Image loadImage(String s)
    {
        Object obj = null;
        try
        {
            // Any failure, a missing resource's null stream too, is logged and the method returns
            // null, so callers such as loadLanguageImages may store null entries.
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(s).toString()));
            byte abyte0[] = new byte[datainputstream.available()];
            datainputstream.read(abyte0, 0, abyte0.length);
            obj = Image.createImage(abyte0, 0, abyte0.length);
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException interruptedexception) { }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            (new StringBuffer("cI_")).append(resourcePrefix).append(s).append(" :").append(exception.getMessage()).toString();
            exception.printStackTrace();
        }
        return ((Image) (obj));
    }

    public static Panel createView(String s)
    {
        Panel panel;
        panel = new Panel(s);
        return panel;
    }

    public static void clipToScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawSprite(Graphics graphics, Image image, int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        // With transform 0, the clip is set to the sprite box at (j1,k1); any other transform
        // clips to the full screen and draws the k by l region.
        if(i1 == 0)
        {
            graphics.setClip(j1, k1, k, l);
            graphics.drawImage(image, j1, k1, l1);
            return;
        } else
        {
            clipToScreen(graphics);
            graphics.drawRegion(image, 0, 0, k, l, i1, j1, k1, l1);
            return;
        }
    }

    public final void playSound(int i, int j)
    {
        startSound(i, j);
    }

    private void startSound(int i, int j)
    {
        lastSoundKind = j;
        SoundPlayer.playSound(i);
    }

    public static void loadSounds()
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream("/s"));
            SoundPlayer.loadSounds(datainputstream);
            datainputstream.close();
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

    public static void saveRecord(String s, byte abyte0[])
    {
        // A null array is ignored and leaves the old store in place. A delete failure is only
        // logged, and a new store is still created.
        if(abyte0 == null)
            return;
        try
        {
            // The store is dropped and recreated so the data is always record 1, the only record
            // loadRecord reads.
            RecordStore.deleteRecordStore(s);
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        System.out.println((new StringBuffer("Saved length: ")).append(abyte0.length).append(" Byte").toString());
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            try
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(RecordStoreException recordstoreexception1)
        {
            recordstoreexception1.printStackTrace();
        }
    }

    public static byte[] loadRecord(String s)
    {
        byte abyte0[] = null;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
            // Returns null if the store or record is missing.
            try
            {
                abyte0 = recordstore.getRecord(1);
            }
            finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        return abyte0;
    }

    public final void openPortal()
    {
        SoundPlayer.stop();
        GameMIDlet.openPlatformUrl(portalUrl);
    }

    public static final void setFrameMillis(int i)
    {
        frameMillis = i;
        // Throws ArithmeticException on 0. With the default of 50, framesPerSecond is 20.
        framesPerSecond = 1000 / i;
    }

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

    public static final boolean isTouchInRect(int ai[])
    {
        return isPointInRect(ai[0], ai[1], ai[2], ai[3]);
    }

    public static final boolean isPointInRect(int i, int j, int k, int l)
    {
        // Negative coordinates mean no touch is pending.
        if(touchX < 0 || touchY < 0)
            return false;
        // The edges are inclusive, so a 60-wide zone at x=0 covers 61 pixels, 0 through 60.
        return touchX >= i && touchX <= i + k && touchY >= j && touchY <= j + l;
    }

    public static final void clearTouch()
    {
        touchY = touchX = -1;
    }

    public static Image loadedImages[];
    public static String languages[];
    public static int languageIndex = 0;
    private int validLanguageCount;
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
    private static int frameMillis;
    public static int framesPerSecond;
    public static GameCanvas instance;
    public static GameMIDlet midlet;
    private boolean pendingReset;
    private boolean exitRequested;
    public static int lastKeyCode = -999999;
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
    private static boolean pausedFlag = false;
    private static boolean hidden = false;
    private static boolean hiding = false;
    private static boolean showing = false;
    private static boolean repainting = false;
    private static String resourcePrefix = "";
    public static boolean soundEnabled = false;
    private Player player;
    private int lastSoundKind;
    public static boolean soundsLoaded = false;
    public static boolean inHideState = false;
    public static final int leftSoftKeyRect[] = {
        4, 25, 50, 50
    };
    public static final int rightSoftKeyRect[] = {
        185, 25, 50, 50
    };
    public static int touchX;
    public static int touchY;

    static 
    {
        // The later assignments override the first two, so the screen is always 240x260.
        screenWidth = true ? 240 : 176;
        screenHeight = useLargeScreen ? 320 : 208;
        screenWidth = 240;
        screenHeight = 260;
        frameMillis = 50;
        framesPerSecond = 1000 / frameMillis;
    }
}
