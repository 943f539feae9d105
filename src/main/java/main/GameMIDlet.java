/*
 * Wraps the MIDlet lifecycle around a single GameCanvas, which is created and shown on the first
 * startApp and then told when the app is paused or resumed. Records are saved on destroy. It also
 * resolves "jad:" property references into display text, optionally appending a URL-encoded
 * property value. It opens platform URLs by releasing the display, calling platformRequest, then
 * restoring the canvas. The static instance and gameCanvas are only set by the first startApp, so
 * openPlatformUrl depends on that call having happened.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SoundPlayer;
import unnamed.GameCanvas;

public class GameMIDlet
extends MIDlet {

    private static GameMIDlet instance;
    private Display display = Display.getDisplay(this);
    private static GameCanvas gameCanvas;
    public static boolean platformRequested = false;

    public void startApp() {
        if (gameCanvas == null) {
            // first start, initialize game canvas
            instance = this;
            gameCanvas = new GameCanvas(this);
            display.setCurrent(gameCanvas);
            return;
        }
        // Later startApp calls, such as a resume after pauseApp, reuse the existing canvas instead
        // of building a new one.
        gameCanvas.showNotify();
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }

    }

    public void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            // Records are saved only when a canvas was created.
            GameCanvas.saveRecords();
        }
        notifyDestroyed();
    }

    // if propName starts with jad: - translate from jad, else return it unchanged
    public final String getJadProperty(String propName) {
        if (!propName.startsWith("jad:")) {
            return propName;
        }

        propName = propName.substring(4);
        String value;

        // jad:prop|text
        int index;
        // For "jad:Site|Visit" the name is "Site" and the text is "Visit". A trailing bar or blank
        // text after it falls through to the plain lookup below.
        if (((index = propName.lastIndexOf('|')) != -1) && (propName.substring(index + 1).trim().length() != 0)) {
            String name = propName.substring(0, index);
            String text = propName.substring(index + 1);

            // if in jad - return text with the property value appended in &url=
            if ((value = getAppProperty(name)) == null) {
                return text;
            } else {
                String textWithUrl = text + "&url=" + urlEncode(value);
                // If text plus the encoded value exceeds 128 characters, the raw property value is
                // returned instead.
                if (textWithUrl.length() > 128) {
                    return value;
                } else {
                    return textWithUrl;
                }
            }
        } else {

            if (index == -1) {
                value = getAppProperty(propName);
            } else {
                value = getAppProperty(propName.substring(0, index));
            }
            // Null when the property is absent from the descriptor.
            return value;
        }
    }

    // simplified urlEncode
    private static String urlEncode(String s) {
        StringBuffer tmp = new StringBuffer();
        char c;

        for (int i = 0; i < s.length(); i++) {
            if ((c = s.charAt(i)) == ' ') {
                tmp.append("+");
                continue;
            }

            if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'))) {
                tmp.append(c);
            } else {
                if ((c == '-') || (c == '_') || (c == '.')) {
                    tmp.append(c);
                    continue;
                }
                tmp.append("%");
                // For example '&' (0x26) becomes "%26".
                tmp.append(Integer.toHexString(c).toUpperCase());
            }
        }
        return tmp.toString();
    }

    // open platform url, then bring the game canvas back
    public static void openPlatformUrl(final String url) {
        if (!GameCanvas.inHideState) {
            SoundPlayer.stop();
        }
        // Sound is stopped only on the first transition into the hidden state.
        GameCanvas.inHideState = true;

        // briefly release the screen before opening the url
        instance.display.setCurrent(gameCanvas);
        instance.display.setCurrent(null);

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        // Exceptions from the sleeps and the request are swallowed, so the canvas is restored
        // whether or not the request succeeded.
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }

        try {
            Thread.sleep(300);
        } catch (Exception e) {
        }

        gameCanvas.setFullScreenMode(true);
        instance.display.setCurrent(gameCanvas);
        platformRequested = true;
    }

}
