package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scrollable block of wrapped text built from a node whose TEXT attribute indexes the shared
 * text table.
 */
public class TextItem extends ListBase {
    private Font2 font = Hud.getFont(1);
    private String[] items;

    public TextItem(Node node) {
        super(node);
        String text;
        if (node.getAttribute("TEXT").equals("")) {
            text = "";
        } else {
            // TEXT values count from entry 81 of the text table.
            text = Initializer.texts[Integer.parseInt(node.getAttribute("TEXT")) + 81];
        }

        // replace the <version> placeholder with the build version
        int tagPos;
        // The check is > 0, so a placeholder at the very start of the text is left untouched.
        if ((tagPos = text.indexOf("<version>")) > 0) {
            int restPos = tagPos + "<version>".length();
            if (GameCanvas.demoMode) {
                text = new StringBuffer().append("DEMO ").append(text.substring(0, tagPos)).append(GameCanvas.version)
                        .append(text.substring(restPos)).toString();
            } else {
                text = new StringBuffer().append(text.substring(0, tagPos)).append(GameCanvas.version)
                        .append(text.substring(restPos)).toString();
            }
        }

        this.items = this.font.wrapLines(text, this.itemWidth);
        // Only the about and help texts are left-aligned; all others are centered.
        if (!node.id.equals("tfAbout") && !node.id.equals("tfHelp")) {
            this.setCentered(true);
            return;
        }

        this.setCentered(false);
    }

    protected final int getItemCount() {
        return this.items.length;
    }

    protected final int getItemWidth(int index) {
        return this.font.stringWidth(this.items[index]);
    }

    protected final int getItemHeight() {
        return this.font.getHeight();
    }

    protected final String update() {
        String result = super.update();
        if (GameCanvas.isTouchInRect(this.upBounds)) {
            if (this.offset > 0) {
                --this.offset;
                // The touch point is cleared only when the scroll moved, so a touch at the limit
                // stays for other handlers.
                GameCanvas.touchX = -1;
                GameCanvas.touchY = -1;
            }
        } else if (GameCanvas.isTouchInRect(this.downBounds)) {
            // Scrolling down stops when the last line is visible.
            if (this.offset + this.visibleCount < this.items.length) {
                ++this.offset;
                GameCanvas.touchX = -1;
                GameCanvas.touchY = -1;
            }
        }

        if (GameCanvas.isKeyHeld(1)) {
            if (this.offset > 0) {
                --this.offset;
            }

            if (!this.keepKeys) {
                GameCanvas.clearKeys();
            }
        } else if (GameCanvas.isKeyHeld(2)) {
            if (this.offset + this.visibleCount < this.items.length) {
                ++this.offset;
            }

            if (!this.keepKeys) {
                GameCanvas.clearKeys();
            }
        }

        // For key code 114 the keys are always cleared, even when keepKeys is set.
        if (StateHolder.key == 114) {
            GameCanvas.clearKeys();
        }

        return result;
    }

    public final void paintItem(Graphics g, int index, int itemY) {
        // The item clip is reset to the full screen so that wrapped lines are not cut off.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Font2 textFont = Hud.getFont(1);
        textFont.drawString(g, this.items[index], this.getItemX(index), itemY);
    }
}
