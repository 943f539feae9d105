/*
 * Draws a framed box that is either a vertically centred list of choices (type 0) or a text box
 * (types 1 and 2), and turns touch and keys into a result code. handleInput is called each frame
 * and keeps the selected index, which paint reads to place arrows around the chosen row. Both
 * methods compute row positions with the same formula, so a tap lands on the row drawn there. Type
 * 2 takes the same input as type 1 but paint draws only its frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {
    private int x;
    private int y;
    private int width;
    private int height;
    private int type;
    /**
     * Index of the highlighted row; starts at 0 and, in type 0, is kept in 0..items.length-1 by
     * the wrapping in handleInput.
     */
    private int selected;
    private String[] items;
    private TextLayout font = Hud.getFont(1);

    private ListMenu(int menuType, int left, int top, int w, int h) {
        this.x = left;
        this.y = top;
        this.width = w;
        this.height = h;
        this.type = menuType;
        this.selected = 0;
    }

    public ListMenu(int menuType, int left, int top, int w, int h, String[] entries) {
        this(menuType, left, top, w, h);
        this.items = entries;
    }

    /**
     * Returns the chosen index, -1 while nothing is chosen, -2147483647 on confirm
     * and Integer.MIN_VALUE on back.
     */
    public final int handleInput() {
        switch (this.type) {
            case 0: {
                int hit = -1;
                if (this.hasItems()) {
                    // The rows are centred in the box, with shift binding looser than minus:
                    // height 100, font height 12 and 3 items give rows 16 px apart, a 48 px block
                    // and a first row (100 − 48) >> 1 = 26 px below y.
                    int startY = this.y + (this.height - (Hud.getFontHeight() + 4) * this.items.length >> 1);

                    for (int i = 0; i < this.items.length; ++i) {
                        int rowY = startY + i * (Hud.getFontHeight() + 4);
                        // A tap inside a row's text band selects that row and returns at once,
                        // before any key is read; the touch is cleared so the same tap is not seen
                        // next frame.
                        if (GameCanvas.isPointInRect(this.x, rowY, this.width, Hud.getFontHeight())) {
                            hit = i;
                            break;
                        }
                    }
                }

                if (hit >= 0) {
                    this.selected = hit;
                    GameCanvas.clearTouch();
                    return this.selected;
                }

                if (GameCanvas.isKeyHeld(1)) {
                    --this.selected;
                    // With 4 items, moving back from 0 gives -1, which wraps to 3; moving forward
                    // from 3 wraps to 0.
                    this.selected = this.selected >= 0 ? this.selected : this.items.length - 1;
                    break;
                }

                if (GameCanvas.isKeyHeld(2)) {
                    ++this.selected;
                    this.selected = this.selected < this.items.length ? this.selected : 0;
                    break;
                }

                // Confirm and back both clear the keys so the same press is not handled again on
                // the next frame.
                if (GameCanvas.isActionHeld()) {
                    GameCanvas.clearKeys();
                    return this.selected;
                }

                if (GameCanvas.isKeyHeld(2048)) {
                    GameCanvas.clearKeys();
                    return Integer.MIN_VALUE;
                }
                break;
            }
            case 1:
            case 2:
                if (GameCanvas.isActionHeld()) {
                    GameCanvas.clearKeys();
                    return -2147483647;
                }

                if (GameCanvas.isKeyHeld(2048)) {
                    GameCanvas.clearKeys();
                    return Integer.MIN_VALUE;
                }
                break;
            default:
                break;
        }

        // Reached after a move or with no input; clearing here means a held key moves the
        // selection once per press.
        GameCanvas.clearKeys();
        return -1;
    }

    public final void paint(Graphics g) {
        int startY = this.y;
        GameScreen.drawFrame(g, this.x - 5, startY, this.width + 10, this.height);
        // The frame is drawn 5 px wider on each side than the clip, so text and arrows are cut at
        // the inner box.
        g.setClip(this.x, startY, this.width, this.height);
        switch (this.type) {
            case 0:
                if (this.hasItems()) {
                    int firstY = startY + (this.height - (Hud.getFontHeight() + 4) * this.items.length >> 1);

                    for (int i = 0; i < this.items.length; ++i) {
                        int centerX = this.x + (this.width >> 1);
                        // Arrows are raised by half the line height so they line up with text
                        // drawn at its centre.
                        int arrowY = firstY + i * (Hud.getFontHeight() + 4) - (this.font.lineHeight() >> 1);
                        if (i == this.selected) {
                            // The arrows flank the selected text: the right one starts 5 px past
                            // the text's right edge, and the left one starts at the text's left
                            // edge minus the arrow width plus 1 (−5 + 6).
                            Hud.leftArrow.paint(g, centerX - (this.font.textWidth(this.items[i]) >> 1) - Hud.leftArrow.getWidth() - 5 + 6, arrowY);
                            Hud.rightArrow.paint(g, centerX + (this.font.textWidth(this.items[i]) >> 1) + 5, arrowY);
                        }

                        // The label is drawn 2 px right of the box centre.
                        this.font.drawCenteredAt(g, this.items[i], this.x + (this.width >> 1) + 2, firstY + i * (Hud.getFontHeight() + 4));
                    }
                    return;
                }
                break;
            case 1:
                if (this.hasItems()) {
                    int firstY = startY + (this.height - Hud.getFontHeight() * this.items.length >> 1);

                    for (int i = 0; i < this.items.length; ++i) {
                        g.setColor(16711680);
                        this.font.drawCenteredAt(g, this.items[i], this.x + (this.width >> 1), firstY + i * (Hud.getFontHeight() + 4));
                    }
                }
                break;
            default:
                break;
        }

    }

    private boolean hasItems() {
        return this.items != null && this.items.length > 0;
    }
}
