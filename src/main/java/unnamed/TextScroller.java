/*
 * Wraps a string into lines and draws one window of them inside a box, with up and down arrows
 * when more lines lie above or below. The constructor and setText work out linesPerPage and
 * pageCount from the box height. update moves the page by a tap on the arrow rectangles or by keys
 * and then clamps it, and paint turns the page into the first line to draw. paint also records
 * where it drew each arrow, so those rectangles are what update tests on the next frame. The
 * constructor turns paged mode on, so paint derives scrollOffset from currentPage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextScroller {
    private int upArrowShift;
    private int downArrowShift;
    private int left;
    private int top;
    private int width;
    private int height;
    private TextLayout font;
    private String[] lines;
    private int linesPerPage;
    private int pageCount;
    private int currentPage;
    private int scrollOffset;
    private int lineHeight;
    private boolean pagedMode;
    private int alignment;
    private boolean topAligned;
    public int lineCount;
    /**
     * Hit rectangles as x, y, width and height; they hold -1 until paint first draws that arrow.
     */
    private int[] upArrowBounds = new int[]{-1, -1, -1, -1};
    private int[] downArrowBounds = new int[]{-1, -1, -1, -1};

    public TextScroller(String textBuffer, int leftX, int topY, int widthPx, int heightPx, int upArrowShiftPx, int downArrowShiftPx, TextLayout f, int align) {
        this.font = f;
        // Each row is the font's line height plus 4 px.
        this.lineHeight = this.font.lineHeight() + 4;
        this.left = leftX;
        this.top = topY;
        this.width = widthPx;
        this.height = heightPx;
        this.upArrowShift = upArrowShiftPx;
        this.downArrowShift = downArrowShiftPx;
        this.parseText(textBuffer);
        // whole lines that fit in the box, leaving room for the arrows
        int visibleLines = this.height % this.lineHeight == 0 ? this.height / this.lineHeight - 2 : this.height / this.lineHeight - 1;
        if (visibleLines > this.lines.length) {
            visibleLines = this.lines.length;
        }

        // At least one line per page even when the box is too small or the text is empty, so the
        // divisions below never divide by zero.
        this.linesPerPage = Math.max(1, visibleLines);
        this.lineCount = this.lines.length;
        // Rounds up: 10 lines at 3 per page give 4 pages.
        this.pageCount = this.lines.length % this.linesPerPage == 0 ? this.lines.length / this.linesPerPage : this.lines.length / this.linesPerPage + 1;
        this.currentPage = 0;
        this.pagedMode = true;
        this.alignment = align;
    }

    public final void paint(Graphics g, int lineGap) {
        g.setColor(0);
        int topY = this.top;
        boolean showUp = true;
        boolean showDown = true;
        if (this.pagedMode) {
            this.scrollOffset = this.currentPage * this.linesPerPage;
            if (this.currentPage >= this.pageCount - 1) {
                showDown = false;
            }

            if (this.currentPage <= 0) {
                showUp = false;
            }
        } else {
            if (this.scrollOffset + this.linesPerPage >= this.lineCount) {
                showDown = false;
            }

            if (this.scrollOffset <= 0) {
                showUp = false;
            }
        }

        int startLine = this.scrollOffset;
        int endLine = this.scrollOffset + this.linesPerPage;
        int rowStep = this.lineHeight + lineGap;
        int currentX = this.left;
        int startY;
        // After setTopAligned the text starts at the top of the box; otherwise the block is centred
        // vertically in it.
        if (this.topAligned) {
            startY = topY;
        } else {
            // Centring uses a full page of rows even on a short last page, so every page starts at
            // the same y: 3 rows of 20 px in a 100 px box start (100 − 60) / 2 = 20 px below the
            // top.
            startY = topY + (this.height - (endLine - startLine) * rowStep) / 2;
        }

        g.setColor(0);

        for (int line = startLine; line < endLine; ++line) {
            if (line >= this.lines.length) {
                break;
            }

            String text = this.lines[line];
            int len;
            // Empty lines draw nothing but still take up a row.
            if ((len = text.length()) > 0) {
                // Alignment 0 is left, 1 right and 2 centred; any other value keeps the x of the
                // previous line, which starts at left.
                if (this.alignment == 0) {
                    currentX = this.left;
                } else if (this.alignment == 1) {
                    currentX = this.left + this.width - this.font.textWidth(text);
                } else if (this.alignment == 2) {
                    currentX = this.left + (this.width - this.font.textWidth(text) >> 1);
                }

                // a leading '~' centers the line regardless of alignment
                if (text.charAt(0) == '~') {
                    text = text.substring(1, len);
                    currentX = this.left + (this.width - this.font.textWidth(text) >> 1);
                }

                this.font.drawText(g, text, currentX, startY);
            }

            startY += rowStep;
        }

        int arrowX;
        int arrowY;
        if (showDown) {
            arrowX = this.left + (this.width >> 1);
            // The down arrow sits below the last full line, uses lineHeight without the extra gap,
            // and is moved by downArrowShift.
            arrowY = topY + this.linesPerPage * this.lineHeight + 4 + this.downArrowShift;
            Hud.drawVerArrow(g, 1, arrowX, arrowY);
            this.downArrowBounds[2] = Hud.arrowVer.getWidth();
            this.downArrowBounds[3] = Hud.arrowVer.getHeight();
            this.downArrowBounds[0] = arrowX - this.downArrowBounds[2] / 2;
            this.downArrowBounds[1] = arrowY;
        }

        if (showUp) {
            arrowX = this.left + (this.width >> 1);
            // The up arrow is drawn one row above the top of the box, moved by upArrowShift.
            arrowY = topY - this.lineHeight + this.upArrowShift;
            Hud.drawVerArrow(g, 0, arrowX, arrowY);
            this.upArrowBounds[2] = Hud.arrowVer.getWidth();
            this.upArrowBounds[3] = Hud.arrowVer.getHeight();
            this.upArrowBounds[0] = arrowX - this.upArrowBounds[2] / 2;
            this.upArrowBounds[1] = arrowY;
        }

        GameCanvas.clipToScreen(g);
    }

    public final void update() {
        // Touch and keys are checked separately, so a tap and a key in the same frame move two
        // steps before the clamp.
        if (GameCanvas.isTouchInRect(this.downArrowBounds)) {
            ++this.currentPage;
            ++this.scrollOffset;
            GameCanvas.clearTouch();
        } else if (GameCanvas.isTouchInRect(this.upArrowBounds)) {
            --this.currentPage;
            --this.scrollOffset;
            GameCanvas.clearTouch();
        }

        if (GameCanvas.isKeyHeld(2)) {
            ++this.currentPage;
            ++this.scrollOffset;
            GameCanvas.clearKeys();
        } else if (GameCanvas.isKeyHeld(1)) {
            --this.currentPage;
            --this.scrollOffset;
            GameCanvas.clearKeys();
        }

        // The clamp keeps currentPage in 0..pageCount−1 and scrollOffset in
        // 0..lineCount−linesPerPage; with 10 lines at 3 per page that is pages 0 to 3 and offsets
        // 0 to 7.
        this.currentPage = Math.min(this.currentPage, this.pageCount - 1);
        this.currentPage = Math.max(this.currentPage, 0);
        this.scrollOffset = Math.min(this.scrollOffset, this.lineCount - this.linesPerPage);
        this.scrollOffset = Math.max(this.scrollOffset, 0);
    }

    private final void parseText(String txt) {
        try {
            if (txt.length() <= 0) {
                this.lines = new String[]{""};
            }

            // The font wraps the text to the box width; any exception is printed together with the
            // text and not rethrown.
            this.lines = this.font.wrapText(txt, this.width);
        } catch (Exception ex) {
            System.out.println(txt);
            ex.printStackTrace();
        }
    }

    /**
     * Static helper that only hands the text to the given font's wrapText.
     */
    public static final String[] wrapText(String txt, TextLayout font, int maxW) {
        return font.wrapText(txt, maxW);
    }

    /**
     * The lines are rewrapped, and linesPerPage, pageCount and lineCount computed again as in the
     * constructor.
     */
    public final void setText(String s) {
        // Page and offset go back to 0 before the new text is wrapped, so an old position cannot
        // point past a shorter text.
        this.currentPage = 0;
        this.scrollOffset = 0;
        this.parseText(s);
        int visibleLines = this.height % this.lineHeight == 0 ? this.height / this.lineHeight - 2 : this.height / this.lineHeight - 1;
        this.linesPerPage = Math.max(1, Math.min(visibleLines, this.lines.length));
        this.lineCount = this.lines.length;
        this.pageCount = (this.lineCount + this.linesPerPage - 1) / this.linesPerPage;
    }

    public final void reset() {
        this.currentPage = 0;
        this.scrollOffset = 0;
    }

    public final void setAlignment(int align) {
        this.alignment = align;
    }

    public final void setTopAligned() {
        this.topAligned = true;
    }
}
