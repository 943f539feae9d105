package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A column of stat lines whose values count up. Lines that hold a new
 * record also get a label that slides in from the right.
 */
public final class ItemRow implements GameConstants {
  /** Current state of the ItemRow. */
  private int state = 0;
  /** The number of frames left while the label is held in state 2. */
  private int frames = 10;
  /** Counts the frames spent in state 1, drives the label's slide. */
  private int tick = 0;
  /** The counters for the values of the lines, null where a line has no value. */
  private CountingNumber[] cells;
  /** The items to show. */
  private int[] ids;
  /** True for the lines that hold a new record, null if none does. */
  private boolean[] highlighted;
  private GameScreen screen = GameScreen.current;
  private boolean done = false;
  
  ItemRow() {
    initCells();
  }
  
  /** Initialize the cells of the row. */
  private final void initCells() {
    if(GameScreen.isQpMode()) {
      ids = qpLayout;
    }
    else if(GameScreen.isDpMode()) {
      ids = dpLayout;
    }
    else {
      ids = layouts[GameScreen.modeVariant];
    }
    
    highlighted = null;
    if (screen.layoutUsed != null) {
      highlighted = new boolean[ids.length];
      for(int i = 0; i < ids.length; i++) {
        if (screen.layoutUsed[ids[i]])
          highlighted[i] = true;
      }
      
      boolean nonEmpty = false;
      for (int i = 0; i < highlighted.length; i++) {
        if (highlighted[i]) {
          nonEmpty = true;
          break;
        }
      }
      
      // A set with no marked line is treated like no set, so update skips the label slide.
      if (!nonEmpty)
        highlighted = null;
    }
    
    SpeechBubble.instance.reset();
    cells = new CountingNumber[ids.length];
    for (int i = 0; i < cells.length; i++) {
      int value;
      // A stat value of -1 means the line has no value; its cell stays null and is skipped when
      // counting and painting.
      if ((value = screen.getStatValue(ids[i])) != -1) {
        cells[i] = new CountingNumber(0, value);
      }
    }
  }
  
  /** Update the states and animation data. */
  final boolean update() {
    boolean allFull = true;
    int i;
    switch (state) {
      case 0: // count up the values, a key press finishes them at once
        allFull = true;
        for (i = 0; i < cells.length; i++) {
          if (cells[i] != null) {
            cells[i].step();
            if (!cells[i].isFinished()) {
              allFull = false;
              break;
            }
          }
        }
        if (allFull)
          state = 1;
        if (GameCanvas.isActionHeld()) {
          for (i = 0; i < cells.length; i++)
            if (cells[i] != null)
              cells[i].finish();
          state = 1;
          GameCanvas.clearKeys();
        }
        break;
      case 1:
        tick++;
        // Without highlighted lines there is no label to slide, so the row goes straight to the
        // end state.
        if (highlighted == null) {
          state = 3;
          
          if (GameScreen.isDpMode() && !screen.isNextLevelAllowed)
            GameScreen.playSound(7);
        }
        break;
      case 2:
        // The post-decrement lets the hold last one frame longer than frames: from 10 it returns
        // to state 1 on the twelfth call.
        if (frames-- < 0)
          state = 1;
        break;
      case 3:
        // In state 3 the result is whatever paint has set in done, so update reports the end only
        // after one more paint.
        return done;
      default:
        break;
    }
    return false;
  }
  
  /**
   * Finishes every counter at once on a held action key and moves to state 1; returns true only
   * when it did so, and only in state 0.
   */
  final boolean start() {
    switch (state) {
      case 0:
        if (GameCanvas.isActionHeld()) {
          for (int i = 0; i < cells.length; i++)
            if (cells[i] != null)
              cells[i].finish();
          state = 1;
          GameCanvas.clearKeys();
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }
  
  /** Renders the current content of the row. */
  public final void paint(Graphics g) {
    int fHeight = Hud.getFont(1).lineHeight() + 4;
    // Centres the block of lines vertically, each line being the font height plus 4 pixels.
    int ypos = (GameCanvas.screenHeight - fHeight * ids.length) >> 1;
    int value;
    for (int i = 0; i < ids.length; i++) {
      int y = ypos + i * fHeight;
      value = -1;
      if (cells[i] != null)
        value = cells[i].getValue();
      
      int xPos = GameCanvas.screenWidth / 2 - GraphicsContext.stringWidth(1, Initializer.texts[13]) / 2;
      
      screen.drawStatLine(g, ids[i], value, y);
      if (highlighted != null && highlighted[i]) {
        // The label's x falls quadratically with tick, 2*tick*tick from the right edge: at tick 5
        // it sits 50 pixels left of screenWidth.
        int x = GameCanvas.screenWidth - (tick * tick << 1);
        int w = Hud.getFont(1).textWidth(Initializer.texts[13]);
        // State changes here happen during paint, so the slide and the hold in state 2 advance
        // only while the row is being painted.
        if (state == 1) {
          // Once the label has fully left the screen on the left, the row ends and the highlight
          // is dropped so it is not drawn again.
          if (x + w < 0) {
            state = 3;
            highlighted = null;
            
            if (GameScreen.isDpMode() && !screen.isNextLevelAllowed)
              GameScreen.playSound(7);
            
          } else if (x < xPos && frames > 0) {
            x = xPos;
            state = 2;
          }
        } else if (state == 2) {
          x = xPos;
        } else {
          continue;
        }
        
        GameScreen.drawRepeatedBar(g, x, y, w, w, GameScreen.tileImages[58], GameScreen.tileImages[59]);
        
        int extraYOff = 0;
        if (GameCanvas.languages[GameCanvas.languageIndex].equals("el"))
          extraYOff = 5;
        
        if (GameCanvas.languages[GameCanvas.languageIndex].equals("ru"))
          extraYOff = 5;
        
        Hud.getFont(1).drawText(g, Initializer.texts[13], x,
                                  y + (GameScreen.tileImages[59].getHeight() >> 1) -
                                  GraphicsContext.fontHeight(1) / 2 + extraYOff);
      }
    }
    
    if (state == 3 && !done) {
      done = true;
    }
  }

  public final boolean isDone() {
    return done;
  }
}
