/*
 * Plays a scripted, looping demonstration on the owner's board, loaded with the tutorial layout.
 * The type chosen at construction selects one script, and the owner game screen supplies the
 * cursor, combo, streak and power bar state that the script changes. update is called once per
 * frame: it advances a step inside the chosen script and lets the board animate through
 * model.step. Once the script reaches step 100 and the board is idle, it calls restart so the
 * sequence runs again. paint draws the board plus the caption or power bar that belongs to the
 * type, and getHeight reports the height the demo needs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TurnController {
    private GameScreen owner;
    private int type;
    private int y;
    private Board model;
    /**
     * Position in the chosen script; 100 marks the end, after which update waits for the board to
     * be idle and restarts.
     */
    private int step;
    /**
     * Pair found by findPieces in scripts 2 and 3; it is kept across restarts, so script 3 can put
     * back the kind it saved.
     */
    private Piece[] items;
    private int[] size;
    /**
     * Frames spent in the current step; setStep sets it to 0, so a test of counter > 8 waits 9
     * updates.
     */
    private int counter;
    private int height;
    private int width;
    /**
     * The kind script 3 turns its pair into; savedKind below is the pair's kind before that, and
     * both stay -1 until the first transform.
     */
    private int specialKind;
    private int savedKind;

    TurnController(GameScreen game, int animType, int startY) {
        this.type = animType;
        this.y = startY;
        this.owner = game;
        this.model = game.boardModel;
        byte[][][] layout = GameScene.tutorialLayout;
        this.model.setLayout(layout);
        game.selectedIndex = -1;
        // The layout has to be set on the board before it is measured here and before the piece
        // positions are updated below.
        this.size = computeSize(layout);
        int animH;
        // Extra height below the board for captions: one line for type 3 and two for types 4 and
        // 5. Because << binds looser than +, a 12 px line adds 17 for type 3 and 34 for types 4
        // and 5.
        switch (this.type) {
            case 3:
                animH = owner.font.lineHeight() + 5;
                break;
            case 4:
                animH = owner.font.lineHeight() + 5 << 1;
                break;
            case 5:
                animH = owner.font.lineHeight() + 5 << 1;
                break;
            default:
                animH = 0;
        }

        this.width = this.size[0];
        this.height = this.size[1] + animH;
        // The board is centred across the screen: a 240 px screen and a 59 px board give an offset
        // of (240 − 59) >> 1 = 90.
        game.boardOffsetX = GameCanvas.screenWidth - this.width >> 1;
        game.boardOffsetY = startY;

        // Pieces work out their screen positions from the offsets just set, so this loop has to
        // follow them.
        for (int i = 0; i < this.model.getPieces().length; ++i) {
            this.model.getPieces()[i].updateScreenPos();
        }

        this.savedKind = -1;
        this.specialKind = -1;
        game.isReady = false;
        this.setStep(0);
    }

    /**
     * Returns all pieces, the board and the owner's combo counters to their start and replays the
     * script from step 0, so each replay counts its combos from zero again.
     */
    final void restart() {
        this.owner.resetCounters();
        int i;
        for (i = 0; i < this.model.getPieces().length; ++i) {
            this.model.getPieces()[i].putOnBoard();
        }

        for (i = 0; i < this.model.getPieces().length; ++i) {
            this.model.getPieces()[i].resetAll();
        }

        this.model.resetSelection();
        this.owner.selectedIndex = -1;
        this.owner.isReady = false;
        this.setStep(0);
    }

    private void setStep(int newStep) {
        this.counter = 0;
        this.step = newStep;
    }

    final void paint(Graphics g) {
        TextLayout textFont;
        switch (this.type) {
            case 1:
                // blink ready pieces every other frame
                ++this.counter;
                for (int i = 0; i < this.model.getPieces().length; ++i) {
                    Piece piece = this.model.getPieces()[i];
                    if (piece.ready) {
                        // counter rises once per paint, so ready pieces switch between frame 3 and
                        // frame 0 on alternate paints while other pieces paint normally.
                        if (this.counter % 2 == 0) {
                            piece.paintFrame(g, piece.screenX, piece.screenY, 3);
                        } else {
                            piece.paintFrame(g, piece.screenX, piece.screenY, 0);
                        }
                    } else {
                        piece.paint(g);
                    }
                }
                break;
            case 3:
                if (this.owner.combo > 0) {
                    textFont = Hud.getFont(1);
                    // The combo caption sits 5 px below the board and appears only while the
                    // owner's combo is above zero.
                    textFont.drawCentered(g, Initializer.texts[41] + this.owner.combo, this.y + this.size[1] + 5);
                }
                this.model.draw(g, true);
                return;
            case 4:
                this.model.draw(g, true);
                // The bar is centred and filled in proportion to progress out of 100: a width of
                // 80 at progress 25 fills 20 px.
                this.owner.drawPowerBar(g, GameCanvas.screenWidth - this.owner.powerBarWidth >> 1, this.y + this.size[1] + 5, this.owner.powerBarWidth * this.owner.progress / 100);
                if (this.owner.streak > 0) {
                    textFont = Hud.getFont(1);
                    // The streak caption is placed two font heights below the board, under the
                    // bar.
                    textFont.drawCentered(g, Initializer.texts[42] + this.owner.streak, this.y + this.size[1] + (GraphicsContext.fontHeight(1) << 1));
                }
                break;
            case 5:
                this.model.draw(g, true);
                this.owner.drawPowerBar(g, GameCanvas.screenWidth - this.owner.powerBarWidth >> 1, this.y + this.size[1] + 5, this.owner.powerBarWidth * this.owner.progress / 100);
                // The type 5 caption is shown only during step 4, while the owner's power is on.
                if (this.step == 4) {
                    textFont = Hud.getFont(1);
                    textFont.drawCentered(g, Initializer.texts[43], this.y + this.size[1] + (GraphicsContext.fontHeight(1) << 1));
                }
                break;
            default:
                this.model.draw(g, true);
        }

    }

    final void update() {
        switch (this.type) {
            // Script 0 releases the pair once, waits for the board to settle, releases it again
            // and ends.
            case 0:
                switch (this.step) {
                    case 0:
                        this.owner.selectedIndex = -1;
                        this.owner.isReady = false;
                        this.releaseItems();
                        this.setStep(1);
                        break;
                    case 1:
                        if (!this.model.isBusy()) {
                            this.releaseItems();
                            this.setStep(100);
                        }
                        break;
                }
                break;
            case 2:
                // Script 2 puts the cursor on index 0, then on each piece of the pair with 9-frame
                // pauses, selecting both, and then releases them.
                switch (this.step) {
                    case 0:
                        this.owner.isReady = true;
                        this.owner.selectedIndex = 0;
                        this.owner.syncCursor();
                        this.nextStep();
                        break;
                    case 1:
                        ++this.counter;
                        if (this.counter > 8) {
                            this.nextStep();
                        }
                        break;
                    case 2:
                        // The pair is looked up once and reused on every replay.
                        if (this.items == null) {
                            this.items = this.model.findPieces(1, true);
                        }

                        this.owner.selectedIndex = this.items[0].id;
                        this.owner.syncCursor();
                        this.model.selectPiece(this.items[0].id);
                        this.owner.isReady = true;
                        this.nextStep();
                        break;
                    case 3:
                        ++this.counter;
                        if (this.counter > 8) {
                            this.owner.selectedIndex = this.items[1].id;
                            this.owner.syncCursor();
                            this.model.selectPiece(this.items[1].id);
                            this.nextStep();
                        }
                        break;
                    case 4:
                        ++this.counter;
                        if (this.counter > 8) {
                            this.items[0].decideNext();
                            this.items[1].decideNext();
                            this.model.resetSelection();
                            this.owner.isReady = false;
                            this.setStep(100);
                        }
                        break;
                }
                break;
            case 3:
                // Script 3 releases the pair four times, waiting for the board to be idle between
                // releases and reporting each one to the owner as a finished move. Then it
                // transforms the pair into a special kind and ends after 9 idle frames.
                switch (this.step) {
                    case 0:
                        this.owner.selectedIndex = -1;
                        this.owner.isReady = false;
                        this.owner.drainPowerBar();
                        // items is still null on the first run, so there is no saved kind to put
                        // back yet.
                        if (this.items != null) {
                            this.items[0].kind = this.savedKind;
                            this.items[1].kind = this.savedKind;
                        }

                        this.releaseItems();
                        this.owner.onMoveFinished(false);
                        this.nextStep();
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (!this.model.isBusy()) {
                            this.releaseItems();
                            this.owner.onMoveFinished(false);
                            this.nextStep();
                        }
                        break;
                    case 4:
                        if (!this.model.isBusy()) {
                            Piece[] pair = this.model.findPieces(1, true);
                            this.items = pair;
                            // The kind is saved before transformTo so that step 0 of the next run
                            // can restore it.
                            this.savedKind = pair[0].kind;
                            // specialKind is in 100..108: nextInt may be negative, and Math.abs of the
                            // remainder keeps the offset in 0..8.
                            this.specialKind = 100 + Math.abs(Board.random.nextInt() % 9);
                            pair[0].transformTo(this.specialKind);
                            pair[1].transformTo(this.specialKind);
                            this.nextStep();
                        }
                        break;
                    case 5:
                        if (!this.model.isBusy()) {
                            ++this.counter;
                            if (this.counter > 8) {
                                this.setStep(100);
                            }
                        }
                        break;
                }
                break;
            case 4:
                switch (this.step) {
                    case 0:
                        this.owner.selectedIndex = -1;
                        this.owner.isReady = false;
                        this.owner.drainPowerBar();
                        // The loop gives the first pair base and the second pair base + 1, so with
                        // base 1 the pairs get kinds 1 and 2.
                        int base = Board.randomInt(2);
                        int j = 0;

                        // give each pair of the first four pieces a matching kind
                        for (int idx = 0; idx < 4; idx += 2) {
                            Piece piece1 = this.model.getPieces()[idx];
                            Piece piece2 = this.model.getPieces()[idx + 1];
                            piece1.kind = base + j;
                            piece2.kind = base + j;
                            ++j;
                        }

                        // Power is switched off and the bar filled once before the first move.
                        this.owner.powerActive = false;
                        this.owner.fillPowerBar();
                        this.releaseItems();
                        this.nextStep();
                        break;
                    case 1:
                        if (!this.model.isBusy()) {
                            this.releaseItems();
                            this.owner.onMoveFinished(false);
                            this.nextStep();
                        }
                        break;
                    case 2:
                        if (!this.model.isBusy()) {
                            // The second finished move is reported with true, unlike the false of
                            // step 1, and the bar is filled again.
                            this.owner.onMoveFinished(true);
                            this.owner.fillPowerBar();
                            this.nextStep();
                        }
                        break;
                    case 3:
                        if (!this.model.isBusy()) {
                            ++this.counter;
                            if (this.counter > 8) {
                                this.setStep(100);
                            }
                        }
                        break;
                }
                break;
            case 5:
                // Script 5 sets up two pairs like script 4 but fills the bar four times, reports
                // both moves with false, and after 9 frames switches the owner's power on.
                switch (this.step) {
                    case 0:
                        this.owner.selectedIndex = -1;
                        this.owner.isReady = false;
                        this.owner.drainPowerBar();
                        int base = Board.randomInt(2);
                        int j = 0;

                        for (int idx = 0; idx < 4; idx += 2) {
                            Piece first = this.model.getPieces()[idx];
                            Piece second = this.model.getPieces()[idx + 1];
                            first.kind = base + j;
                            second.kind = base + j;
                            ++j;
                        }

                        this.owner.powerActive = false;

                        for (int i = 0; i < 4; ++i) {
                            this.owner.fillPowerBar();
                        }

                        this.releaseItems();
                        this.nextStep();
                        break;
                    case 1:
                        if (!this.model.isBusy()) {
                            this.releaseItems();
                            this.owner.onMoveFinished(false);
                            this.nextStep();
                        }
                        break;
                    case 2:
                        if (!this.model.isBusy()) {
                            this.owner.onMoveFinished(false);
                            this.owner.fillPowerBar();
                            this.nextStep();
                        }
                        break;
                    case 3:
                        ++this.counter;
                        if (this.counter > 8) {
                            this.nextStep();
                            // Setting powerActive lets step 4 run the power bonus of the
                            // owner.
                            this.owner.powerActive = true;
                        }
                        break;
                    case 4:
                        // The bar is drained on every frame of step 4, and the run ends after 17
                        // further idle frames.
                        this.owner.drainPowerBar();
                        if (!this.model.isBusy()) {
                            ++this.counter;
                            if (this.counter > 16) {
                                this.setStep(100);
                            }
                        }
                        break;
                }

                // Only script 5 calls owner.tick, once per update.
                this.owner.tick();
                break;
            default:
                break;
        }

        // The board animates on every update whatever the type, and the restart waits until it is
        // idle so pieces are not reset in mid-move.
        this.model.step();
        if (this.step == 100 && !this.model.isBusy()) {
            this.restart();
        }

    }

    private final void releaseItems() {
        // Assumes findPieces returns at least two pieces; the first two both get decideNext.
        Piece[] pair = this.model.findPieces(1, true);
        pair[0].decideNext();
        pair[1].decideNext();
    }

    protected final int getHeight() {
        return this.height;
    }

    private final void nextStep() {
        this.setStep(this.step + 1);
    }

    /**
     * Returns width and height in pixels from the largest column and row index holding a positive
     * cell: 8 px per column plus 19, and 10 px per row plus 22. A largest column of 5 and row of 4
     * give 59 by 62, and a pattern with no positive cell gives 19 by 22.
     */
    private static int[] computeSize(byte[][][] pattern) {
        int maxRow = 0;
        int maxCol = 0;

        for (int layer = 0; layer < pattern.length; ++layer) {
            for (int col = 0; col < pattern[layer].length; ++col) {
                // Each column is taken to be as tall as the first column of the first layer.
                for (int row = 0; row < pattern[0][0].length; ++row) {
                    if (pattern[layer][col][row] > 0) {
                        if (row > maxRow) {
                            maxRow = row;
                        }

                        if (col > maxCol) {
                            maxCol = col;
                        }
                    }
                }
            }
        }

        return new int[]{(maxCol << 3) + 19, maxRow * 10 + 22};
    }
}
