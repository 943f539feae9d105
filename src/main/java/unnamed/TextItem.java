/*
 * Screen that shows one block of wrapped, scrollable text taken from the menu definition's TEXT
 * attribute. The constructor builds the string and picks centring, setText wraps it to the
 * inherited listWidth, and the itemCount, itemWidth and itemHeight hooks let the Screen base lay
 * out the lines. handleKeys then moves the inherited scrollOffset by one line per tap or key
 * press, bounded by the inherited visibleCount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextItem extends Screen {
    private TextLayout font = Hud.getFont(1);
    private String[] items;

    public TextItem(MenuDef node) {
        super(node);
        String text;
        if (node.getAttribute("TEXT").equals("")) {
            text = "";
        } else {
            // A non-empty TEXT attribute must be an integer; the text used is the one at that
            // value plus 81, and a non-numeric value makes parseInt throw.
            text = Initializer.texts[Integer.parseInt(node.getAttribute("TEXT")) + 81];
        }

        // replace the <version> placeholder with the build version
        int tagPos;
        if ((tagPos = text.indexOf("<version>")) > 0) {
            int restPos = tagPos + "<version>".length();
            // The placeholder is replaced by GameCanvas.version, and in demo mode the whole text
            // also gets the "DEMO " prefix.
            if (GameCanvas.demoMode) {
                text = new StringBuffer().append("DEMO ").append(text.substring(0, tagPos)).append(GameCanvas.version)
                        .append(text.substring(restPos)).toString();
            } else {
                text = new StringBuffer().append(text.substring(0, tagPos)).append(GameCanvas.version)
                        .append(text.substring(restPos)).toString();
            }
        }

        this.setText(text);
        // Only the tfAbout and tfHelp screens keep left-aligned lines; every other text item is
        // centred.
        if (!node.id.equals("tfAbout") && !node.id.equals("tfHelp")) {
            this.setCentered(true);
            return;
        }

        this.setCentered(false);
    }

    /**
     * Wraps s into the lines shown and starts again at the top. The demo exit screen and the more
     * games box set "" when they have no link, which leaves no line to draw.
     */
    final void setText(String s) {
        this.items = this.font.wrapText(s, this.listWidth);
        this.scrollOffset = 0;
        this.recalcVisible();
    }

    protected final int itemCount() {
        return this.items.length;
    }

    protected final int itemWidth(int index) {
        return this.font.textWidth(this.items[index]);
    }

    protected final int itemHeight() {
        return this.font.lineHeight();
    }

    protected final String handleKeys() {
        String result = super.handleKeys();
        // A tap on an arrow scrolls one line and sets touchX and touchY to -1 so the tap is not
        // applied again; a tap that can't scroll is left in place.
        if (GameCanvas.isTouchInRect(this.upArrowBounds)) {
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
                GameCanvas.touchX = -1;
                GameCanvas.touchY = -1;
            }
        } else if (GameCanvas.isTouchInRect(this.downArrowBounds)) {
            // Scrolling down stops once the last line is visible: with 10 lines and visibleCount
            // 4, scrollOffset goes no higher than 6.
            if (this.scrollOffset + this.visibleCount < this.items.length) {
                ++this.scrollOffset;
                GameCanvas.touchX = -1;
                GameCanvas.touchY = -1;
            }
        }

        if (GameCanvas.isKeyHeld(1)) {
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
            }

            // Without repeatKeys the key is cleared so that one press scrolls exactly one line.
            if (!this.repeatKeys) {
                GameCanvas.clearKeys();
            }
        } else if (GameCanvas.isKeyHeld(2)) {
            if (this.scrollOffset + this.visibleCount < this.items.length) {
                ++this.scrollOffset;
            }

            if (!this.repeatKeys) {
                GameCanvas.clearKeys();
            }
        }

        // In game mode 114 the keys are always cleared, even when repeatKeys is set.
        if (StateHolder.currentMode == 114) {
            GameCanvas.clearKeys();
        }

        return result;
    }

    public final void paintItem(Graphics g, int index, int itemY) {
        // The clip is reset to the whole screen first, so a clip left by earlier drawing does not
        // cut the line.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Hud.getFont(1).drawText(g, this.items[index], this.itemX(index), itemY);
    }
}
