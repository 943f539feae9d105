/*
 * Builds one tutorial page from a mode and its text. Modes 0 to 5 show a grid of pieces taken from
 * a board sprite range, mode 6 shows a single piece, modes 7 to 12 show a TurnController
 * demonstration, and other modes show text alone. The constructor shrinks the page area by
 * whatever sits above the text and gives the rest to a TextScroller. paint then draws the
 * demonstration, the piece grid and the text, in that order. The static initStage drives staged
 * loading of the shared GameScreen that the demonstrations run on, and of the tutorial layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScene
{
  private int                      left;

  private int                      top;

  private int                      areaWidth;

  private int                      areaHeight;

  private int                      mode;

  private String                   label;

  private Piece[]                  sprites;

  private TurnController           effect;

  private TextScroller             panel;

  private int                      tileKind;

  /**
   * Pieces per row when paint lays out sprites. paint divides by it, so every path that sets
   * sprites also sets it.
   */
  private int                      columns;

  public static GameScreen         game;

  public static byte[][][]         tutorialLayout;

  public GameScene(int mode, String text)
  {
    this.mode = mode;
    label = text;

    int upArrowShift = 0;
    int downArrowShift = 0;

    left = Initializer.tutorialLeft;
    top = Initializer.tutorialTop;
    areaWidth = Initializer.tutorialWidth;
    areaHeight = Initializer.tutorialHeight;

    effect = null;

    // Negative modes -2 and -3 only shift the panel by a random offset; mode 6 keeps the full area
    // and shows the piece of the current tileKind, which is still 0 here.
    switch (mode) {
    case -3:
    case -2:
      top += 10;
      areaHeight -= 25;
      upArrowShift += GraphicsContext.randomOffset(1);
      downArrowShift += GraphicsContext.randomOffset(1);
      break;
    case 0:
      loadSprites(9, Board.getSpriteStart(1));
      columns = 3;
      top += 44;
      areaHeight -= 44;
      break;
    case 1:
      loadSprites(9, Board.getSpriteStart(2));
      columns = 3;
      top += 44;
      areaHeight -= 44;
      break;
    case 2:
      loadSprites(9, Board.getSpriteStart(3));
      columns = 3;
      top += 44;
      areaHeight -= 44;
      break;
    case 3:
      loadSprites(7, Board.getSpriteStart(5));
      columns = 7;
      top += 44;
      areaHeight -= 44;
      break;
    case 4:
      loadSprites(4, Board.getSpriteStart(4));
      columns = 4;
      top += 44;
      areaHeight -= 44;
      break;
    case 5:
      loadSprites(4, Board.getSpriteStart(6));
      columns = 4;
      top += 44;
      areaHeight -= 44;
      break;
    case 6:
      sprites = new Piece[] {Board.newPieceOf(tileKind)};
      columns = sprites.length;
      break;
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
      // Modes 7 to 12 map to demonstrations 0 to 5, so mode 9 gives index 2. The controller gets
      // top before the 30 pixel shift, so it sits above the text.
      int effectIndex = mode - 7;
      effect = new TurnController(game, effectIndex, top);
      top += 30;
      areaHeight -= 35;
      break;
    }

    // The text starts below whatever is drawn above it: the demonstration's own height, or 71
    // pixels for up to three rows of pieces. In mode 0, for example, the panel begins at
    // tutorialTop + 44 + 71 with height tutorialHeight - 115.
    int extra = 0;
    if (effect != null)
      extra += effect.getHeight();
    if (sprites != null)
      extra += 71;
    panel = new TextScroller(label, left, top + extra, areaWidth, areaHeight - extra, upArrowShift, downArrowShift, Hud
        .getFont(1), 2);

    if (panel.lineCount == 1)
      panel.setAlignment(2);

    // With a picture above, the text is pinned to the top of its box so it stays next to the
    // picture.
    if (effect != null || sprites != null)
      panel.setTopAligned();

  }

  /**
   * Meant to be called with stages 0 to 9 in order, because stage 1 creates the shared game that
   * stages 2 to 9 use. Any other value does nothing.
   */
  public static final void initStage(int stage)
  {
    if (stage == 0)
      GameScreen.loadResources();
    else if (stage == 1)
      game = new GameScreen(true);
    else if (stage >= 2 && stage < 8) {
      // Stages 2 to 7 run setup steps 0 to 5, from level 0.
      game.runSetupStep(0, stage - 2);
    } else if (stage == 8)
      game.setState(18);

    // The layout is read only once; calling stage 9 again keeps it and leaves selectedLayout
    // untouched.
    if (tutorialLayout == null && stage == 9) {
      tutorialLayout = game.readLayoutFile("/toturial0.png");
      game.selectedLayout = -1;
    }

  }

  public final void paint(Graphics g)
  {
    if (effect != null)
      effect.paint(g);
    if (sprites != null) {
      // The widest row holds min(columns, pieces) pieces at 16 pixels each and is centred in the
      // area. For example, 3 pieces in a 200 wide area make a 48 pixel row starting at left + 76.
      int count = sprites.length > columns ? columns : sprites.length;
      int startX = left + (areaWidth - (count << 3 << 1) >> 1);

      // rows is the ceiling of pieces / columns. Each missing row below three pushes the grid 16
      // pixels lower, so 7 pieces in one row of 7 start at top + 32.
      int rows = sprites.length / columns;
      rows = sprites.length % columns == 0 ? rows : rows + 1;

      int startY = top + (3 - rows << 3 << 1);

      for (int i = 0; i < sprites.length; i++) {
        // Pieces sit 16 pixels apart across and 20 pixels apart down, so three rows fit within the
        // 71 pixels reserved above the text.
        int x = startX + (i % columns << 3 << 1);
        int y = startY + (i / columns * 10 << 1);

        sprites[i].paintAt(g, x, y);
      }

    }

    panel.paint(g, 0);
  }

  public final void update()
  {
    panel.update();
  }

  /**
   * Called when the page is shown again: the text scrolls back and the demonstration, which shares
   * the board with the other pages, replays from its start.
   */
  public final void restart()
  {
    if (effect != null)
      effect.restart();
    panel.reset();
  }

  /**
   * Ticks only the demonstration; the text is advanced separately by update.
   */
  public final void updateEffect()
  {
    if (effect != null)
      effect.update();
  }

  /**
   * Fills sprites with count pieces of consecutive ids from firstId. For example, 4 pieces from 10
   * give ids 10 to 13.
   */
  private final void loadSprites(int count, int firstId)
  {
    sprites = new Piece[count];
    for (int i = 0; i < count; i++)
      sprites[i] = Board.newPieceOf(firstId + i);
  }

  /**
   * Kind 103 replaces the pieces with kinds 103 to 107 in a single row, and the old array is
   * dropped and collected before the new one is built. Any other kind changes only the first
   * piece, and leaves the picture as it is when there are no pieces.
   */
  public final void setFrame(int frame)
  {
    tileKind = frame;
    if (tileKind == 103) {
      sprites = null;
      System.gc();
      sprites = new Piece[] {Board.newPieceOf(tileKind), Board.newPieceOf(tileKind + 1),
          Board.newPieceOf(tileKind + 2), Board.newPieceOf(tileKind + 3),
          Board.newPieceOf(tileKind + 4)};
      columns = sprites.length;
      return;
    }

    if (sprites != null) {
      sprites[0].kind = frame;
    }
  }

}
