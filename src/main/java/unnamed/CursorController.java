/*
 * Turns held direction keys into a new card selection on the current GameScreen. Each update
 * rereads the selection and cursor from the screen. It takes the start cell from the selected
 * piece, or from the cursor pixels when nothing is selected. Up and down scan the rows, and the
 * other directions ask the screen's findTileIndex. applySelection then writes the selection back
 * and moves the screen cursor onto the chosen piece.
 */
package unnamed;

/**
 * Moves the board selection between cards. The selection is reread from the screen on each update and
 * written back through applySelection.
 */
final class CursorController implements GameConstants
{
    private GameScreen screen;
    private Board board;
    private int posX;
    private int posY;
    private short selectedId;

    /**
     * The screen must already be GameScreen.current when this runs. The piece becomes the
     * selection and the cursor jumps to it at once.
     */
    CursorController(Piece piece)
    {
        screen = GameScreen.current;
        board = screen.boardModel;
        selectedId = piece.id;
        applySelection();
    }

    protected final void updateCursor()
    {
        // Stays -1 when none of these bits is held, and then nothing is written back. The first
        // held bit in this order wins. Clearing the keys makes one press move one step.
        int direction = -1;
        // key bits select a direction; 0 and 1 step between rows
        if (GameCanvas.isKeyHeld(1))
        {
            direction = 0;
            GameCanvas.clearKeys();
        }
        else if (GameCanvas.isKeyHeld(2))
        {
            direction = 1;
            GameCanvas.clearKeys();
        }
        else if (GameCanvas.isKeyHeld(4))
        {
            direction = 2;
            GameCanvas.clearKeys();
        }
        else if (GameCanvas.isKeyHeld(8))
        {
            direction = 3;
            GameCanvas.clearKeys();
        }
        else if (GameCanvas.isKeyHeld(32768))
        {
            direction = 4;
            GameCanvas.clearKeys();
        }
        else if (GameCanvas.isKeyHeld(65536))
        {
            direction = 5;
            GameCanvas.clearKeys();
        }
        else if (GameCanvas.isKeyHeld(131072))
        {
            direction = 6;
            GameCanvas.clearKeys();
        }
        else if (GameCanvas.isKeyHeld(262144))
        {
            direction = 7;
            GameCanvas.clearKeys();
        }
        int x = -1;
        int y = -1;
        short pos = -1;
        // Resyncing from the screen keeps any selection change made elsewhere.
        selectedId = screen.selectedIndex;
        posX = screen.cursorX;
        posY = screen.cursorY;
        if (direction >= 0)
        {
            if (selectedId < 0)
            {
                // Cells are 8 pixels wide and 10 high, so cursorX 45 with boardOffsetX 5 gives
                // column (45 - 5) / 8 = 5.
                x = (posX - screen.boardOffsetX) / 8;
                y = (posY - screen.boardOffsetY) / 10;
            }
            else
            {
                final Piece piece;
                x = (piece = board.getPieces()[selectedId]).col;
                y = piece.row;
            }
            // Up and down scan row by row away from the current one, trying the same column, then
            // the left, then the right. The scan stops at row 0 or at screen.layoutHeight.
            if (direction == 0 || direction == 1)
            {
                int scanY = y;
                rows:
                while (true)
                {
                    if (direction == 0)
                    {
                        if (--scanY < 0)
                        {
                            break;
                        }
                    }
                    else if (direction == 1 && ++scanY >= screen.layoutHeight)
                    {
                        break;
                    }
                    // This order prefers the card straight above or below over a diagonal one.
                    final int[] xOffsets = {0, -1, 1};
                    for (int cnt = 0; cnt < xOffsets.length; ++cnt)
                    {
                        int x2 = x + xOffsets[cnt];
                        short topId = -1;
                        // topmost layer whose card can act
                        for (int j = screen.layoutLayers - 1; j >= 0; --j)
                        {
                            short index;
                            // isValidCell guards the array index, so a column of x - 1 = -1 is
                            // never looked up in cardGrid.
                            if (screen.isValidCell(x2, scanY, j) && (index =
                                board.cardGrid[j][x2][scanY]) >= 0
                                && board.getPieces()[index].isOnBoard())
                            {
                                topId = index;
                                break;
                            }
                        }
                        // If the topmost acting card is not visible, the next offset is tried
                        // rather than a lower layer of the same cell.
                        if (topId >= 0 && Board.getPiece(topId).visible)
                        {
                            pos = topId;
                            break rows;
                        }
                    }
                }
            }
            // Reached for every direction from 2 to 7, and for up or down when the scan reaches
            // the edge without a hit.
            if (pos < 0)
            {
                pos = pointAt(direction, x, y);
            }
            // A miss keeps the old selection, and applySelection still snaps the cursor back onto
            // it.
            if (pos >= 0)
            {
                selectedId = pos;
            }
            applySelection();
        }
    }

    /**
     * selectedIndex is written even when negative. The cursor follows only when Board.getPiece
     * yields a piece.
     */
    private final void applySelection()
    {
        screen.selectedIndex = selectedId;
        final Piece piece = Board.getPiece(selectedId);
        if (piece == null)
        {
            System.out.println("Erro: pointIndex = -1");
        }
        else
        {
            this.posX = piece.screenX;
            this.posY = piece.screenY;
            screen.cursorX = posX;
            screen.cursorY = posY;
        }
    }

    private final short pointAt(int direction, int x, int y)
    {
        return screen.findTileIndex(direction, x, y);
    }
}
