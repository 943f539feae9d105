/*
 * Runs the board's transition animations one numbered state at a time. enterState picks a state
 * and gives each card its start point, end point, speed and start delay. update then advances one
 * frame and returns true once the state has finished, and paint draws that frame. Cards come from
 * the Board held by GameScreen.current, and here their maxRange and minRange fields are moved and
 * compared as the card's current x and y. The frame length is 50 ms while a state runs and goes
 * back to 100 ms when it is done.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameStage {
   /**
    * Screen that supplies the layout width and the board offsets used to place start points off
    * screen.
    */
   private GameScreen game;
   private Board level;
   private boolean finished;
   private boolean paused;
   private boolean waiting;
   /**
    * Number of the active stage, from 1 to 11. update and paint both switch on it, so only
    * enterState should change it.
    */
   private int state;
   /**
    * State 2 only: the next column to clear, scanned from minColumn up to maxColumn as found by
    * setupGrid.
    */
   private int column;
   private int minColumn;
   private int maxColumn;
   /**
    * Sub-step inside a state. State 3 runs through 0 to 4, and state 11 uses 0, 1 and 4.
    */
   private byte phase;
   /**
    * The pair moved by state 11. It is set only by placePair.
    */
   private Piece firstPiece;
   private Piece secondPiece;
   private Sprite effect;
   /**
    * Frame counter for the column spacing in state 2 and the shake length in state 3. enterState
    * resets it.
    */
   private int timer = 0;
   /**
    * Off-screen positions of the scattered cards, stored by piece index before the reshuffle so
    * that the new cards fly back in from them.
    */
   private int[][] savedPositions;
   /**
    * Per-frame x steps for state 7. deltas holds the matching y steps, and both are indexed by how
    * many frames a card has been moving.
    */
   private int[] offsets;
   private int[] deltas;

   /**
    * Reads GameScreen.current when the object is built, so that screen and its boardModel must
    * already exist. The Board reference is kept, so later calls see whatever that same Board
    * object holds.
    */
   public GameStage() {
      this.game = GameScreen.current;
      this.level = this.game.boardModel;
   }

   /**
    * Resets the flags, phase and timer for every state and then prepares the cards for the chosen
    * state. Nothing moves here; the frames run in update. States 1 and 11 get no card setup in
    * this switch.
    */
   protected final void enterState(int newState) {
      GameCanvas.setFrameMillis(50);
      this.finished = false;
      this.paused = false;
      this.waiting = false;
      this.phase = 0;
      this.state = newState;
      this.timer = 0;
      switch(this.state) {
      case 1:
         return;
      case 2:
         // Half the tile count decides whether setupGrid runs. For example, tileCount 7 gives 3,
         // so no regeneration happens, while tileCount 8 gives 4, so the board is regenerated.
         if ((this.level.tileCount >> 1) <= 3) {
            break;
         }

         this.setupGrid();
         return;
      case 3:
         this.resetPositions();
         break;
      case 4:
      case 5:
         for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
            Piece card = this.level.getPieces()[index];
            if (this.state == 4) {
               // Start delay grows with elevation (20 frames per level) and along the diagonal.
               // Example: elevation 1, layoutWidth 8, col 3, row 2 gives 20 + 5 + 2 = 27 frames.
               card.animTimer = (card.elevation << 1) * 10 + (this.game.layoutWidth - card.col) + card.row;
               // shift is the distance from the board's y offset to the screen bottom. Cards start
               // that far down and to the right, and they end 12 pixels above their place.
               // updateSliding later lowers them by those 12 pixels.
               int shift = GameCanvas.screenHeight - this.game.boardOffsetY;
               card.setStart(shift + card.screenX, shift + card.screenY - 12);
               card.setEnd(card.screenX, card.screenY - 12);
            } else if (this.state == 5) {
               // Mirrors state 4: cards come from up and to the left, and here the delay grows
               // with col instead of shrinking with it.
               card.animTimer = (card.elevation << 1) * 10 + card.col + card.row;
               int shift = GameCanvas.screenHeight - this.game.boardOffsetY;
               card.setStart(card.screenX - shift, card.screenY - shift - 12);
               card.setEnd(card.screenX, card.screenY - 12);
            }

            // speedX and speedY serve as the x and y step. Their signs point from the start
            // point toward the end point at 8 pixels per frame.
            card.speedX = 8 * (card.startX > card.endX ? -1 : 1);
            card.speedY = 8 * (card.startY > card.endY ? -1 : 1);
         }

         return;
      case 6:
         for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
            Piece card = this.level.getPieces()[index];
            // alternate pairs of rows slide in from opposite sides
            if (card.row % 4 < 2) {
               // Within a layer, the right-entering rows start with column 0 and the left-entering
               // rows with the last column. The right group starts at screenY and ends 12 higher,
               // so its speedY is -8. The left group starts level with its end, and the sign test
               // then gives +8.
               card.animTimer = card.elevation * 20 + card.col;
               card.setStart(GameCanvas.screenWidth - this.game.boardOffsetX + card.screenX, card.screenY);
            } else {
               card.animTimer = card.elevation * 20 + (this.game.layoutWidth - 1 - card.col);
               card.setStart(-(GameCanvas.screenWidth - this.game.boardOffsetX) + card.screenX - 19, card.screenY - 12);
            }

            card.setEnd(card.screenX, card.screenY - 12);
            card.speedX = 8 * (card.startX > card.endX ? -1 : 1);
            card.speedY = 8 * (card.startY > card.endY ? -1 : 1);
         }

         return;
      case 7:
         this.offsets = new int[20];
         this.deltas = new int[20];
         int travel = GameCanvas.screenWidth + 20;
         int startShift = GameCanvas.screenWidth - this.game.boardOffsetX + 19;

         for(int step = 0; step < 20; ++step) {
            // Example: screenWidth 240 and boardOffsetX 20 give travel 260 and startShift 239.
            // Entries 0 to 16 are 260/17 = 15, and entries 17 to 19 are -|21/3| = -7, so a card
            // runs past its place and steps back. deltas run from -10 to 9, so y first climbs and
            // then drops.
            this.offsets[step] = travel / 17;
            this.deltas[step] = step - 10;
            if (step >= 17) {
               this.offsets[step] = -Math.abs((travel - startShift) / 3);
            }
         }

         for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
            Piece card = this.level.getPieces()[index];
            // Every card starts startShift pixels left of its place at its own height, and in this
            // state it ends exactly on its place.
            card.setStart(card.screenX - startShift, card.screenY);
            card.setEnd(card.screenX, card.screenY);
         }

         // order counts occupied cells by layer, then row, then column. Each card starts two
         // frames after the one before it.
         int order = 0;
         // cardGrid is indexed [layer][column][row]. A negative id marks an empty cell, and any
         // other id indexes getPieces().
         short[][][] grid = this.level.cardGrid;

         for(int layer = 0; layer < grid.length; ++layer) {
            for(int row = 0; row < grid[layer][0].length; ++row) {
               for(int col = 0; col < grid[layer].length; ++col) {
                  short id;
                  if ((id = grid[layer][col][row]) >= 0) {
                     this.level.getPieces()[id].animTimer = order++ << 1;
                  }
               }
            }
         }

         return;
      case 8:
         // nextInt may be negative, and % keeps that sign, so Math.abs gives 0 to 3. All cards
         // share the same direction and move 12 pixels a frame on one axis only. updateSliding
         // counts an axis with zero speed as already reached.
         int direction = Math.abs(Board.random.nextInt() % 4);

         for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
            Piece card = this.level.getPieces()[index];
            card.setEnd(card.screenX, card.screenY);
            card.speedX = 0;
            card.speedY = 0;
            switch(direction) {
            case 0:
               card.setStart(card.screenX, GameCanvas.screenHeight);
               card.speedY = -12;
               break;
            case 1:
               card.setStart(card.screenX, -22);
               card.speedY = 12;
               break;
            case 2:
               card.setStart(GameCanvas.screenWidth, card.screenY);
               card.speedX = -12;
               break;
            case 3:
               card.setStart(-19, card.screenY);
               card.speedX = 12;
               break;
            default:
               break;
            }

            // With a delay of 1, the first decrement in updateSliding reaches 0, so every card
            // moves from the first frame.
            card.animTimer = 1;
         }

         return;
      case 9:
         GameCanvas.setFrameMillis(50);
         int wave = -1;
         short[][][] columns = this.level.cardGrid;
         boolean newWave = true;

         // columns[0].length is the column count of layer 0. Columns are scanned left to right,
         // with rows from bottom to top.
         for(int col = 0; col < columns[0].length; ++col) {
            for(int layer = 0; layer < columns.length; ++layer) {
               for(int row = columns[layer][0].length - 1; row >= 0; --row) {
                  short id;
                  if ((id = columns[layer][col][row]) >= 0) {
                     // every non-empty column starts a new wave
                     if (newWave) {
                        newWave = false;
                        ++wave;
                     }

                     Piece card = this.level.getPieces()[id];
                     // Each wave starts 4 frames after the one before it. Example: if columns 0
                     // and 2 hold cards and column 1 is empty, their delays are 0 and 4.
                     card.animTimer = wave << 2;
                     // Cards not on the board still get a delay but play no destroy animation, and
                     // paint skips them.
                     if (card.isOnBoard()) {
                        card.playDestroy();
                     }
                  }
               }
            }

            newWave = true;
         }

         return;
      case 10:
         int steps = 0;

         // count the steps needed to move off the top of the screen
         for(int y = 0; y > -22; y = Piece.isoY(20, steps)) {
            ++steps;
         }

         for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
            Piece card = this.level.getPieces()[index];
            // The start point lies steps pixels left of the card's place, with its y taken from
            // isoY for the card's row after that many steps.
            card.setStart(card.screenX - steps, Piece.isoY(card.row, steps));
            card.setEnd(card.screenX, card.screenY);
            card.speedX = 1;
            card.speedY = GameScreen.layerShift;
            // linePath gives a list of points from start to end. update walks through it using
            // pathStep as the index.
            card.path = ResourceLoader.linePath(card.startX, card.startY, card.endX, card.endY);
            card.pathStep = 0;
         }

         int delay = 0;
         short[][][] layers = this.level.cardGrid;

         for(int layer = 0; layer < layers.length; ++layer) {
            for(int row = 0; row < layers[layer][0].length; ++row) {
               for(int col = 0; col < layers[layer].length; ++col) {
                  short id;
                  if ((id = layers[layer][col][row]) >= 0) {
                     // Each card starts one frame after the one before it, plus a random 0 to 4
                     // frames.
                     this.level.getPieces()[id].animTimer = delay++ + Math.abs(Board.random.nextInt() % 5);
                  }
               }
            }

            // The extra 5 frames between layers hold back each layer until well after the layer
            // below has begun to land.
            delay += 5;
         }

         return;
      default:
         break;
      }

   }

   /**
    * Advances one frame. While paused it returns false and changes nothing. If the stage already
    * finished, it returns true at once. Otherwise it runs the frame and checks again, so the frame
    * that finishes a state also reports true.
    */
   protected final boolean update() {
      if (this.paused) {
         return false;
      } else if (this.checkDone()) {
         return true;
      } else {
         switch(this.state) {
         case 1:
            // The first call pauses, and update then returns false until resume is called. The
            // next call sets finished, so state 1 waits for outside code.
            if (this.waiting) {
               this.finished = true;
            } else {
               this.paused = true;
               this.waiting = true;
            }
            break;
         case 2:
            this.level.isBusy();
            boolean columnsDone = false;
            // After enterState the timer reads 0, 1 and 2 on the first three calls, so a column is
            // cleared on the third frame. After each reset to 0 the same three-frame spacing
            // repeats.
            if (this.timer++ > 1) {
               boolean searching = true;

               // remove the next non-empty column
               while(searching) {
                  if (this.column > this.maxColumn) {
                     columnsDone = true;
                     break;
                  }

                  for(int layer = this.level.cardGrid.length - 1; layer >= 0; --layer) {
                     for(int row = this.level.cardGrid[0][0].length - 1; row >= 0; --row) {
                        short id;
                        if ((id = this.level.cardGrid[layer][this.column][row]) >= 0) {
                           Board.getPiece(id).playDestroy();
                           searching = false;
                        }
                     }
                  }

                  this.timer = 0;
                  ++this.column;
               }
            }

            // The state finishes only after the last column is cleared and every destroy animation
            // has stopped.
            if (columnsDone && !this.level.isAnimating()) {
               this.finished = true;
            }
            break;
         case 3:
            switch(this.phase) {
            case 0:
               // shake the cards before they fly off
               for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
                  Piece card = this.level.getPieces()[index];
                  // Each frame animTimer flips sign, so y alternates between startY+2 and startY-2.
                  // resetPositions gave even and odd columns opposite signs, so neighbouring
                  // columns shake against each other.
                  card.minRange = card.startY + (card.animTimer << 1);
                  card.animTimer = -card.animTimer;
               }

               // Because timer must exceed 20, the shake lasts 22 frames: the timer reads 0 to 21.
               if (this.timer++ > 20) {
                  int layerCount = this.level.cardGrid.length;
                  int midColumn = this.level.cardGrid[0].length >> 1;
                  int midRow = this.level.cardGrid[0][0].length >> 1;
                  int minDelay = Integer.MAX_VALUE;

                  for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
                     Piece card = this.level.getPieces()[index];
                     card.setStart(card.screenX, card.screenY);
                     // On each axis, mid - |mid - pos| equals pos up to the middle and 2*mid - pos
                     // beyond it, so it counts steps from the nearer low or high end. Example:
                     // midColumn 4, midRow 3, col 1, row 5 gives min(1, 1) = 1.
                     int distance = Math.min(midColumn - Math.abs(midColumn - card.col), midRow - Math.abs(midRow - card.row));
                     // Higher cards and cards nearer an edge leave first. Continuing the example
                     // with layerCount 3 and elevation 2: 3 - 2 + 2 = 3 frames before subtracting
                     // minDelay.
                     card.animTimer = layerCount - card.elevation + (distance << 1);
                     if (card.animTimer < minDelay) {
                        minDelay = card.animTimer;
                     }

                     if (card.col < midColumn) {
                        card.speedX = -10;
                     } else {
                        card.speedX = 10;
                     }

                     if (card.row > midRow) {
                        card.speedY = 10;
                     } else {
                        card.speedY = -10;
                     }

                     // The middle column flies straight up or down, and the middle row flies
                     // straight left or right. A card on both keeps only its speedY of -10 and
                     // rises.
                     if (card.col == midColumn) {
                        card.speedX = 0;
                     } else if (card.row == midRow) {
                        card.speedY = 0;
                     }
                  }

                  // Subtracting the smallest delay lets the earliest card start in the next frame.
                  for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
                     this.level.getPieces()[index].animTimer -= minDelay;
                  }

                  this.phase = 1;
               }
               break;
            case 1:
               boolean allGone = true;

               for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
                  Piece card = this.level.getPieces()[index];
                  if (card.animTimer-- > 0) {
                     allGone = false;
                  } else {
                     card.maxRange += card.speedX;
                     card.minRange += card.speedY;
                     // A card still counts as visible while x is within -19 to screenWidth and y
                     // is within -22 to screenHeight. The phase ends once every card is past its
                     // delay and outside that box.
                     if (card.maxRange >= -19 && card.minRange >= -22 && card.maxRange <= GameCanvas.screenWidth && card.minRange <= GameCanvas.screenHeight) {
                        allGone = false;
                     }
                  }
               }

               if (allGone) {
                  this.phase = 2;
               }
               break;
            case 2:
               int count = this.level.getPieces().length;
               this.savedPositions = new int[count][2];

               for(int index = 0; index < count; ++index) {
                  this.savedPositions[index][0] = this.level.getPieces()[index].maxRange;
                  this.savedPositions[index][1] = this.level.getPieces()[index].minRange;
               }

               // After the reshuffle, screenX and screenY hold each card's new place, and
               // getPieces() may hold a different card list.
               this.level.reshuffle();
               int midColumn = this.level.cardGrid[0].length >> 1;
               int midRow = this.level.cardGrid[0][0].length >> 1;

               for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
                  Piece card = this.level.getPieces()[index];
                  card.setStart(card.screenX, card.screenY);
                  // This time the delay grows with distance from the middle column or row, so low
                  // cards on those lines return first. Example: elevation 1 and a card two columns
                  // from the middle on the middle row gives 1 + min(2, 0) = 1.
                  int distance = Math.min(Math.abs(midColumn - card.col), Math.abs(midRow - card.row));
                  card.animTimer = card.elevation + distance;
                  // If the reshuffle leaves more cards than saved positions, the extra cards come
                  // in from the first saved position.
                  if (index >= this.savedPositions.length) {
                     card.maxRange = this.savedPositions[0][0];
                     card.minRange = this.savedPositions[0][1];
                  } else {
                     card.maxRange = this.savedPositions[index][0];
                     card.minRange = this.savedPositions[index][1];
                  }

                  // Speeds point toward the card's place. An axis that already matches gets zero
                  // speed.
                  if (card.maxRange < card.screenX) {
                     card.speedX = 10;
                  } else {
                     card.speedX = -10;
                  }

                  if (card.minRange > card.screenY) {
                     card.speedY = -10;
                  } else {
                     card.speedY = 10;
                  }

                  if (card.maxRange == card.screenX) {
                     card.speedX = 0;
                  }

                  if (card.minRange == card.screenY) {
                     card.speedY = 0;
                  }
               }

               this.phase = 3;
               break;
            case 3:
               boolean allPlaced = true;

               for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
                  Piece card = this.level.getPieces()[index];
                  if (card.animTimer-- > 0) {
                     allPlaced = false;
                  } else {
                     card.maxRange += card.speedX;
                     card.minRange += card.speedY;
                     // A 10-pixel step can pass the target, so each axis clamps to screenX or
                     // screenY once reached. Phase 4 follows on the next frame and sets finished.
                     if (card.speedX > 0) {
                        if (card.maxRange < card.screenX) {
                           allPlaced = false;
                        } else {
                           card.maxRange = card.screenX;
                        }
                     } else if (card.speedX < 0) {
                        if (card.maxRange > card.screenX) {
                           allPlaced = false;
                        } else {
                           card.maxRange = card.screenX;
                        }
                     }

                     if (card.speedY < 0) {
                        if (card.minRange > card.screenY) {
                           allPlaced = false;
                        } else {
                           card.minRange = card.screenY;
                        }
                     } else if (card.speedY > 0) {
                        if (card.minRange < card.screenY) {
                           allPlaced = false;
                        } else {
                           card.minRange = card.screenY;
                        }
                     }
                  }
               }

               if (allPlaced) {
                  this.phase = 4;
               }
               break;
            case 4:
               this.finished = true;
               break;
            default:
               break;
            }
            break;
         case 4:
         case 5:
         case 6:
            this.updateSliding();
            break;
         case 7:
            boolean allArrived = true;

            for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
               Piece card = this.level.getPieces()[index];
               // A card with order k waits 2k frames before its first step.
               if (--card.animTimer > 0) {
                  allArrived = false;
               } else {
                  int step;
                  // Once the delay runs out, animTimer goes negative and its magnitude indexes the
                  // tables. Only entries 0 to 18 are ever applied; after that the card snaps to
                  // its end point.
                  if ((step = Math.abs(card.animTimer)) < this.offsets.length - 1) {
                     card.maxRange += this.offsets[step];
                     card.minRange += this.deltas[step];
                     allArrived = false;
                  } else {
                     // After the last table entry, the card lands exactly on its place and
                     // switches to state 6.
                     card.maxRange = card.endX;
                     card.minRange = card.endY;
                     card.setState(6);
                  }

                  card.tick();
               }
            }

            // The state finishes only when every card has landed and the board reports no running
            // animation.
            if (allArrived && !this.level.isAnimating()) {
               this.finished = true;
            }
            break;
         case 8:
            this.updateSliding();
            break;
         case 9:
            boolean allFallen = true;

            for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
               Piece card = this.level.getPieces()[index];
               // Cards still inside their wave delay hold back the finish, and so do cards whose
               // destroy animation is still busy.
               if (--card.animTimer > 0) {
                  allFallen = false;
               } else {
                  card.tick();
                  if (card.isBusy()) {
                     allFallen = false;
                  }
               }
            }

            if (allFallen) {
               this.finished = true;
            }
            break;
         case 10:
            boolean allLanded = true;

            for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
               Piece card = this.level.getPieces()[index];
               if (--card.animTimer > 0) {
                  allLanded = false;
               } else {
                  // A card that is still busy ticks and holds back the finish, even after reaching
                  // the end of its path.
                  if (card.isBusy()) {
                     card.tick();
                     allLanded = false;
                  }

                  if (!card.arrived) {
                     // animTimer keeps falling below zero after the delay, so the step grows by 0,
                     // 2, 4, 6… and the card speeds up along its path: pathStep runs 0, 2, 6, 12,
                     // 20.
                     card.pathStep += Math.abs(card.animTimer) << 1;
                     if (card.pathStep < card.path.length) {
                        card.setRange(card.path[card.pathStep][0], card.path[card.pathStep][1]);
                        allLanded = false;
                     } else {
                        // Past the last path point the card snaps to its end point, so a large
                        // step cannot leave it short.
                        card.setRange(card.endX, card.endY);
                        card.arrived = true;
                        card.setState(6);
                     }
                  }
               }
            }

            if (allLanded) {
               this.finished = true;
            }
            break;
         case 11:
            // State 11 has no setup in enterState. placePair must have run first, or the two
            // pieces are null.
            if (this.phase == 0) {
               // Both pieces must reach their end points before they switch to state 0 and play out.
               if (this.firstPiece.arrived && this.secondPiece.arrived) {
                  this.firstPiece.queueState(0);
                  this.secondPiece.queueState(0);
                  this.phase = 1;
               } else {
                  advancePiece(this.firstPiece);
                  advancePiece(this.secondPiece);
                  if (this.effect != null) {
                     this.effect.advance();
                  }
               }
            } else if (this.phase == 1) {
               // Both pieces keep ticking until neither is on the board. Then phase 4 ends the
               // state on the following frame.
               if (this.firstPiece.isOnBoard() || this.secondPiece.isOnBoard()) {
                  this.firstPiece.tick();
                  this.secondPiece.tick();
               } else {
                  this.phase = 4;
               }
            } else if (this.phase == 4) {
               this.finished = true;
            }
            break;
         default:
            break;
         }

         return this.checkDone();
      }
   }

   /**
    * States 3 to 8 and 10 draw the whole board. State 9 draws only cards past their delay that are
    * still on the board, state 11 draws only the pair, and states 1 and 2 draw nothing here.
    */
   protected final void paint(Graphics graphics) {
      switch(this.state) {
      case 1:
      case 2:
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
         this.level.draw(graphics, false);
         break;
      case 9:
         int count = this.level.getPieces().length;

         for(int index = 0; index < count; ++index) {
            Piece card;
            if ((card = this.level.getPieces()[index]).animTimer <= 0 && card.isOnBoard()) {
               card.paint(graphics);
            }
         }
         break;
      case 10:
         this.level.draw(graphics, false);
         break;
      case 11:
         if (this.phase == 0) {
            this.firstPiece.paintAt(graphics, this.firstPiece.maxRange, this.firstPiece.minRange);
            this.secondPiece.paintAt(graphics, this.secondPiece.maxRange, this.secondPiece.minRange);
            if (this.effect != null) {
               // The same effect frame is drawn over both pieces at their current positions.
               this.effect.paint(graphics, this.firstPiece.maxRange, this.firstPiece.minRange);
               this.effect.paint(graphics, this.secondPiece.maxRange, this.secondPiece.minRange);
            }
         } else if (this.phase == 1) {
            if (this.firstPiece.isOnBoard()) {
               this.firstPiece.paintAt(graphics, this.firstPiece.maxRange, this.firstPiece.minRange);
            }

            if (this.secondPiece.isOnBoard()) {
               this.secondPiece.paintAt(graphics, this.secondPiece.maxRange, this.secondPiece.minRange);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * update calls this both before and after each frame, so once a stage is done, every later
    * update returns true at once.
    */
   private boolean checkDone() {
      boolean done;
      // A paused stage never reports done. Finishing restores the frame length of 100 ms that
      // enterState lowered to 50.
      if ((done = this.finished && !this.paused)) {
         GameCanvas.setFrameMillis(100);
      }

      return done;
   }

   /**
    * paused is set only by state 1 and is cleared by resume or enterState.
    */
   protected final boolean isPaused() {
      return this.paused;
   }

   protected final void resume() {
      this.paused = false;
   }

   /**
    * Shared by states 4, 5, 6 and 8. Each card waits out its delay, then moves by its speed until
    * both axes reach the end point, and then settles. finished is set once every card is past its
    * delay and arrived and the board is idle.
    */
   private final void updateSliding() {
      boolean allDone = true;

      for(int index = this.level.getPieces().length - 1; index >= 0; --index) {
         Piece card = this.level.getPieces()[index];
         if (--card.animTimer > 0) {
            allDone = false;
         } else {
            if (card.arrived) {
               // settle the card down onto its place
               card.maxRange = card.screenX;
               // In states 4 to 6 the end point lies 12 pixels above the place, so y drops 8 a
               // frame and is capped at screenY: -12, then -4, then 0. In state 8 the end point is
               // the place itself, so nothing changes.
               card.minRange += 8;
               card.minRange = Math.min(card.minRange, card.screenY);
               card.setState(6);
            } else {
               int stepX = card.speedX;
               int stepY = card.speedY;
               if (!card.arrived) {
                  card.maxRange += stepX;
                  card.minRange += stepY;
                  boolean reachedX = false;
                  // A step can pass endX, so x is clamped to it. An axis with zero speed counts as
                  // reached at once.
                  if (stepX > 0) {
                     if (card.maxRange >= card.endX) {
                        card.maxRange = card.endX;
                        reachedX = true;
                     }
                  } else if (stepX < 0) {
                     if (card.maxRange <= card.endX) {
                        card.maxRange = card.endX;
                        reachedX = true;
                     }
                  } else {
                     reachedX = true;
                  }

                  boolean reachedY = false;
                  if (stepY > 0) {
                     if (card.minRange >= card.endY) {
                        reachedY = true;
                        card.minRange = card.endY;
                     }
                  } else if (stepY < 0) {
                     if (card.minRange <= card.endY) {
                        reachedY = true;
                        card.minRange = card.endY;
                     }
                  } else {
                     reachedY = true;
                  }

                  card.arrived = reachedX && reachedY;
               }

               allDone = false;
               // Setting the delay to 0 makes the next frame's decrement give -1, so a moving card
               // keeps stepping without a new wait.
               card.animTimer = 0;
            }

            card.tick();
         }
      }

      // A stage that slides cards in also waits until no card on the board still animates.
      if (allDone && !this.level.isAnimating()) {
         this.finished = true;
      }
   }

   /**
    * Records the card in each cell before regenerate replaces the grid, then attaches each new
    * card to the old card from the same cell. previous holds null where a cell was empty. If no
    * cell is occupied afterwards, minColumn stays Integer.MAX_VALUE, column then exceeds
    * maxColumn, and state 2 finishes on its first clearing step.
    */
   private final void setupGrid() {
      int layerCount = this.level.cardGrid.length;
      int columnCount = this.level.cardGrid[0].length;
      int rowCount = this.level.cardGrid[0][0].length;
      Piece[][][] previous = new Piece[layerCount][columnCount][rowCount];

      for(int layer = 0; layer < layerCount; ++layer) {
         for(int col = 0; col < columnCount; ++col) {
            for(int row = 0; row < rowCount; ++row) {
               short id;
               if ((id = this.level.cardGrid[layer][col][row]) >= 0) {
                  previous[layer][col][row] = Board.getPiece(id);
               }
            }
         }
      }

      this.level.regenerate();
      this.minColumn = Integer.MAX_VALUE;
      this.maxColumn = 0;

      for(int layer = 0; layer < layerCount; ++layer) {
         for(int col = 0; col < columnCount; ++col) {
            for(int row = 0; row < rowCount; ++row) {
               short id;
               if ((id = this.level.cardGrid[layer][col][row]) >= 0) {
                  if (col < this.minColumn) {
                     this.minColumn = col;
                  }

                  if (col > this.maxColumn) {
                     this.maxColumn = col;
                  }

                  Board.getPiece(id).attachTo(previous[layer][col][row]);
               }
            }
         }
      }

      this.column = this.minColumn;
   }

   /**
    * Each card's start is its place, and the sign of animTimer, set by column parity, is the
    * direction it shakes in state 3's first phase.
    */
   private void resetPositions() {
      this.timer = 0;
      int count = this.level.getPieces().length;

      for(int index = 0; index < count; ++index) {
         Piece card;
         (card = this.level.getPieces()[index]).setStart(card.screenX, card.screenY);
         if (card.col % 2 == 0) {
            card.animTimer = 1;
         } else {
            card.animTimer = -1;
         }
      }

   }

   /**
    * Calls update back to back, with no paint and no frame wait, until it reports the stage done.
    * The cards end up in their final positions at once.
    */
   public final void runUntilDone() {
      while(!this.update()) {
      }

   }

   /**
    * Sets up the pair for state 11 and must run before that state's first update. The first piece
    * is centred 19 pixels left of mid-width, and the second is placed 19 to its right. Subtraction
    * binds tighter than the shift, so y is (screenHeight - 22) / 2. Example: a 240 by 320 screen
    * gives (101, 149) and (120, 149).
    */
   protected final void placePair(Piece first, Piece second) {
      int x = (GameCanvas.screenWidth >> 1) - 19;
      int y = GameCanvas.screenHeight - 22 >> 1;
      first.setEnd(x, y);
      second.setEnd(x + 19, y);
      first.setStart(first.screenX, first.screenY);
      second.setStart(second.screenX, second.screenY);
      first.path = ResourceLoader.linePath(first.startX, first.startY, first.endX, first.endY);
      first.pathStep = 0;
      second.path = ResourceLoader.linePath(second.startX, second.startY, second.endX, second.endY);
      second.pathStep = 0;
      // With animTimer at 0, the first increment in advancePiece reads path point 5.
      first.animTimer = 0;
      second.animTimer = 0;
      this.firstPiece = first;
      this.secondPiece = second;
      this.effect = GameScreen.tileImages[61];
      // The effect may be null, and update and paint both check for that before using it.
      if (this.effect != null) {
         this.effect.setLooping(true);
         this.effect.setFrame(0);
      }

      this.firstPiece.clearFlags();
      this.secondPiece.clearFlags();
   }

   /**
    * Returns at once for a piece that has already arrived, so it stays where it landed. Otherwise
    * it moves the piece one frame along its path and returns whether it arrived.
    */
   private static final boolean advancePiece(Piece piece) {
      if (piece.arrived) {
         return true;
      } else {
         ++piece.animTimer;
         // Each frame moves five points further along the loaded path; the fourth frame reads
         // point 20. Past the end, the piece snaps to its end point and arrived is set.
         piece.pathStep = Math.abs(piece.animTimer) * 5;
         if (piece.pathStep < piece.path.length) {
            piece.setRange(piece.path[piece.pathStep][0], piece.path[piece.pathStep][1]);
            piece.arrived = false;
         } else {
            piece.setRange(piece.endX, piece.endY);
            piece.arrived = true;
         }

         return piece.arrived;
      }
   }
}
