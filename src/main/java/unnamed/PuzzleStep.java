/*
 * Runs one special-tile event on the board model as a Step, with the branch chosen by the kind of
 * the piece that triggered it. process() gathers the ids of the tiles involved into tileIds,
 * usually as consecutive pairs. It returns false when the event has nothing to act on. applyStep()
 * then performs the effect, and isFinished() is polled until the pieces or the board animation
 * come to rest. tileIds, pairIndex, settled and killerPhase carry state between these calls, so
 * process() must run first: for killer events it only sizes tileIds, markKillers fills it in
 * applyStep, and advancePhase reads it afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PuzzleStep implements Step {
   /**
    * The piece whose event this step runs; only event 114 compares against it and reads its
    * targetId.
    */
   private Piece currentTile;
   /**
    * Copied from the piece's kind at construction, so a later change to that kind does not change
    * which branch runs.
    */
   protected int eventType;
   /**
    * Board ids of the tiles involved; for most events ids 2k and 2k+1 form the kth pair.
    */
   private short[] tileIds;
   /**
    * Index of the next pair to select in event 102; each pair uses two slots of tileIds.
    */
   private int pairIndex;
   private Board board;
   /**
    * Set by event 112 after its single selection reset, so the next poll can report the step done.
    */
   private boolean settled;
   private int killerPhase;
   private static final boolean DEBUG = false;

   /**
    * Binds to the board of GameScreen.current, so a game screen must be current when a step is
    * built.
    */
   PuzzleStep(Piece piece) {
      this.board = GameScreen.current.boardModel;
      this.currentTile = piece;
      this.eventType = piece.kind;
   }

   /**
    * Resets the per-run state, then prepares the event; kinds not listed fall through and report
    * true with no tiles.
    */
   protected final boolean process() {
      this.pairIndex = 0;
      this.settled = false;
      this.tileIds = null;
      switch (this.eventType) {
         case 100:
            this.tileIds = this.board.pairIds;
            // Event 100 works on the board's current pair: both pieces replay their transform and
            // the pair is unlocked, and evaluateStep then waits for them to go idle.
            Piece first = Board.getPiece(this.tileIds[0]);
            Piece second = Board.getPiece(this.tileIds[1]);
            first.replayTransform();
            second.replayTransform();
            this.board.unlockPair();
            break;
         case 101:
            // Events 101 and 108 involve no tiles; they only put the board animation into state 2
            // or 3, which evaluateStep then polls.
            this.tileIds = null;
            this.board.animation.enterState(2);
            break;
         case 102:
            return this.collectClearTiles();
         case 103:
            return this.collectKillers(1);
         case 104:
            return this.collectKillers(2);
         case 105:
            return this.collectKillers(3);
         case 106:
            return this.collectKillers(5);
         case 107:
            return this.collectKillers(4);
         case 108:
            this.tileIds = null;
            this.board.animation.enterState(3);
            break;
         case 111:
            // At most four tiles: with 3 tiles left on a board of 10, min(4, 10) is 4, and
            // findPieces gets min(4, 3) / 2 = 1.
            int tilesLeft = this.board.tileCount;
            int maxTiles = Math.min(4, this.board.getPieces().length);
            Piece[] pieces;
            if ((pieces = this.board.findPieces(Math.min(maxTiles, tilesLeft) / 2, false)) != null && pieces.length >= 2) {
               this.tileIds = new short[pieces.length];

               for(int i = 0; i < pieces.length; i += 2) {
                  this.tileIds[i] = pieces[i].id;
                  this.tileIds[i + 1] = pieces[i + 1].id;
               }

               return true;
            }

            return false;
         case 112:
            Vector found = new Vector();

            // Collects at most three pairs and stops at the first group that matchedPair cannot
            // supply.
            for(int group = 0; group < 3; ++group) {
               Piece[] pair;
               if ((pair = this.board.matchedPair(group)) == null) {
                  break;
               }

               found.addElement(pair[0]);
               found.addElement(pair[1]);
            }

            this.tileIds = new short[found.size()];

            for(int i = 0; i < found.size(); ++i) {
               Piece piece = (Piece)found.elementAt(i);
               this.tileIds[i] = piece.id;
            }
            break;
         case 113:
            return this.selectFourTiles();
         case 114:
            // The partner key is the other member of the board's first matched pair, read through
            // its targetId as set by event 113 in applyStep. If currentTile is in neither slot,
            // partnerId stays -1 and the check below returns false.
            Piece[] pair;
            short partnerId = -1;
            if ((pair = this.board.matchedPair(0))[0] == this.currentTile) {
               partnerId = pair[1].targetId;
            } else if (pair[1] == this.currentTile) {
               partnerId = pair[0].targetId;
            }

            this.tileIds = new short[]{this.currentTile.targetId, partnerId};
            debugLog("ST_KEY : " + this.tileIds[0] + ":" + this.tileIds[1]);
            if (this.tileIds[0] < 0 || this.tileIds[1] < 0) {
               return false;
            }
            break;
         default:
            break;
      }

      return true;
   }

   public final void paint(Graphics g) {
      // Event 108 is the only one that draws the board with the flag off.
      if (this.eventType == 108) {
         this.board.draw(g, false);
      } else {
         this.board.draw(g, true);
      }

   }

   public final boolean isFinished() {
      // A step counts as finished only while the board is not cleared; a cleared board keeps it
      // running until the round's end takes over.
      return this.evaluateStep() && !this.board.isLevelDone();
   }

   /**
    * Returns true once the event is complete; a RuntimeException is printed and counts as not
    * finished, so the step is polled again.
    */
   private final boolean evaluateStep() {
      try {
         Piece first;
         Piece second;
         int i;
         Piece piece;
         switch (this.eventType) {
            case 100:
               first = Board.getPiece(this.tileIds[0]);
               second = Board.getPiece(this.tileIds[1]);
               // Matching is tried only once both pieces are idle, and only once, since the step
               // ends right after.
               if (!first.isReadyIdle() || !second.isReadyIdle()) {
                  return false;
               }

               this.board.tryMatch(first, second);
               return true;
            case 101:
               // On the first poll after the animation pauses, the board settles and the animation
               // resumes; update() then decides when the step ends.
               if (this.board.animation.isPaused()) {
                  this.board.settle();
                  this.board.animation.resume();
               }

               return this.board.animation.update();
            case 102:
               // Each pair consumes two ids; when pairIndex * 2 reaches the length, every pair
               // has been selected.
               if (this.pairIndex << 1 >= this.tileIds.length) {
                  return !this.board.isLevelDone();
               }

               // the next pair is selected only once the previous pair has stopped acting
               i = 1;
               if (this.pairIndex > 0) {
                  // (pairIndex - 1) << 1 indexes the first id of the previous pair; with pairIndex 2
                  // that is ids 2 and 3.
                  first = Board.getPiece(this.tileIds[this.pairIndex - 1 << 1]);
                  second = Board.getPiece(this.tileIds[(this.pairIndex - 1 << 1) + 1]);
                  if (first.isOnBoard() || second.isOnBoard()) {
                     i = 0;
                  }
               }

               if (i != 0) {
                  this.board.selectPiece(this.tileIds[this.pairIndex << 1]);
                  this.board.selectPiece(this.tileIds[(this.pairIndex << 1) + 1]);
                  debugLog(this.pairIndex + " : " + this.tileIds[this.pairIndex << 1]);
                  debugLog(this.pairIndex + " : " + this.tileIds[(this.pairIndex << 1) + 1]);
                  ++this.pairIndex;
               }

               return false;
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
               // Killer events share one state machine driven by killerPhase.
               return this.advancePhase();
            case 108:
               // Same pattern as event 101, but the selection is reset instead of the board being
               // settled.
               if (this.board.animation.isPaused()) {
                  this.board.resetSelection();
                  this.board.animation.resume();
               }

               return this.board.animation.update();
            case 109:
            case 110:
               return true;
            case 111:
               // Events 111, 113 and 114 end once no listed piece is both on the board and busy.
               for(i = this.tileIds.length - 1; i >= 0; --i) {
                  if ((piece = Board.getPiece(this.tileIds[i])).isOnBoard() && piece.isBusy()) {
                     return false;
                  }
               }

               return true;
            case 112:
               // Waits until every listed piece is idle, resets the selection once, and finishes
               // on the following poll, so event 112 takes at least two polls after the pieces
               // rest.
               for(i = this.tileIds.length - 1; i >= 0; --i) {
                  if (!Board.getPiece(this.tileIds[i]).isReadyIdle()) {
                     return false;
                  }
               }

               if (this.settled) {
                  return true;
               }

               this.board.resetSelection();
               this.settled = true;
               return false;
            case 113:
            case 114:
               for(i = this.tileIds.length - 1; i >= 0; --i) {
                  if ((piece = Board.getPiece(this.tileIds[i])).isOnBoard() && piece.isBusy()) {
                     return false;
                  }
               }

               return true;
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

      return false;
   }

   /**
    * Asks the board for up to tileCount pieces with the flag set and keeps their ids; fewer than
    * two ids or any exception means the event does not happen.
    */
   private final boolean collectClearTiles() {
      System.out.println("Init clear tile begin...........");

      try {
         Piece[] pieces;
         if ((pieces = this.board.findPieces(this.board.tileCount, true)) == null) {
            return false;
         }

         this.tileIds = new short[pieces.length];

         for(int i = 0; i < pieces.length; ++i) {
            this.tileIds[i] = pieces[i].id;
         }

         if (this.tileIds.length < 2) {
            return false;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      return true;
   }

   private final boolean collectKillers(int category) {
      Piece[] pieces = this.board.getPieces();
      // 0 means killers were found, 2 means none were; advancePhase reads this phase.
      this.killerPhase = 0;
      int count = 0;

      for(int i = pieces.length - 1; i >= 0; --i) {
         Piece piece;
         // Counts acting, unlocked pieces of the category; markKillers later fills the ids
         // using the same test.
         if ((piece = pieces[i]).isOnBoard() && category == piece.getCategory() && !piece.locked) {
            ++count;
         }
      }

      if (count <= 0) {
         this.killerPhase = 2;
         return false;
      } else {
         this.tileIds = new short[count];
         debugLog("Killer's num : " + count);
         if (count % 2 != 0) {
            debugLog("ERRO: killer is erro.");
         }

         return true;
      }
   }

   /**
    * Killer state machine: phase 0 waits for the marked pieces to stop acting and gives the
    * rewards, phase 1 settles the board and ends, and phase 2, set when no killers were found,
    * ends at once.
    */
   private final boolean advancePhase() {
      int n;
      switch (this.killerPhase) {
         case 0:
            n = 1;

            for(int i = this.tileIds.length - 1; i >= 0; --i) {
               if (Board.getPiece(this.tileIds[i]).isOnBoard()) {
                  n = 0;
                  break;
               }
            }

            // Rewards run only after no listed piece can act any more, and then killerPhase moves
            // to 1 so they are given once.
            if (n != 0) {
               this.board.busy = true;
               this.board.resetSelection();

               // tileIds.length >> 1 pairs are rewarded: with 6 killers, three moves are finished
               // and six single-tile awards given, with a level-end check after each pair.
               for(n = 0; n < this.tileIds.length >> 1; ++n) {
                  GameScreen.current.onMoveFinished(true);
                  GameScreen.current.awardMatch(1, Board.getPiece(this.tileIds[n << 1]));
                  GameScreen.current.awardMatch(1, Board.getPiece(this.tileIds[(n << 1) + 1]));
                  GameScreen.current.checkLevelEnd();
               }

               this.killerPhase = 1;
            }
            break;
         case 1:
            // Runs on the poll after the rewards, so the step ends one poll after the awards are
            // given.
            this.board.settle();
            GameScreen.current.checkLevelEnd();
            return true;
         case 2:
            return true;
      }

      return false;
   }

   /**
    * Needs at least four pieces and a findPieces result of at least two pairs. In applyStep the
    * first two become key tiles, and the last two become the locked tiles they open.
    */
   private final boolean selectFourTiles() {
      if (this.board.getPieces().length < 4) {
         return false;
      } else {
         Piece[] pieces;
         if ((pieces = this.board.findPieces(2, false)) != null && pieces.length >= 4) {
            this.tileIds = new short[4];

            for(int i = 0; i < 4; ++i) {
               this.tileIds[i] = pieces[i].id;
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * DEBUG is a false constant, so nothing is printed, although callers still build the message
    * string.
    */
   private static final void debugLog(String message) {
      if (DEBUG) {
         System.out.println("Debug: " + message);
      }

   }

   /**
    * Performs the event's effect after process(); pairIndex is reset again so event 102 starts
    * selecting from the first pair.
    */
   protected final void applyStep() {
      Piece first;
      Piece second;
      int[] kinds;
      int n;
      int i;
      Piece piece;
      Piece[] pieces;
      this.pairIndex = 0;
      switch (this.eventType) {
         default:
            return;
         case 103:
            this.markKillers(1);
            return;
         case 104:
            this.markKillers(2);
            return;
         case 105:
            this.markKillers(3);
            return;
         case 106:
            this.markKillers(5);
            return;
         case 107:
            this.markKillers(4);
            return;
         case 109:
            GameScreen.current.addScore(1000);
            return;
         case 110:
            for(int k = 0; k < 5; ++k) {
               GameScreen.current.fillPowerBar();
            }

            return;
         case 111:
            for(n = 0; n < this.tileIds.length; n += 2) {
               first = Board.getPiece(this.tileIds[n]);
               second = Board.getPiece(this.tileIds[n + 1]);
               // Each pair gets one random kind from 100 to 108: nextInt() % 9 lies in -8..8, so
               // for example -17 gives -8, abs 8, kind 108.
               i = 100 + Math.abs(Board.random.nextInt() % 9);
               first.transformTo(i);
               second.transformTo(i);
            }

            return;
         case 112:
            this.board.hintPair = null;
            // One random kind in 0..41 per pair; with six ids, kinds has three entries and ids 2
            // and 3 share kinds[1].
            kinds = new int[(n = this.tileIds.length) >> 1];

            for(i = 0; i < kinds.length; ++i) {
               kinds[i] = Math.abs(Board.random.nextInt() % 42);
            }

            // both pieces of a pair get the same random kind
            for(i = 0; i < n; ++i) {
               (piece = Board.getPiece(this.tileIds[i])).resetAll();
               piece.replayTransform();
               piece.kind = kinds[i >> 1];
            }

            return;
         case 113:
            pieces = new Piece[this.tileIds.length];

            for(i = 0; i < this.tileIds.length; ++i) {
               pieces[i] = Board.getPiece(this.tileIds[i]);
            }

            // The first two pieces become key tiles of kind 114 whose targetId points at the third
            // and fourth pieces. Those stay locked until the event for their key runs.
            pieces[0].transformTo(114);
            pieces[1].transformTo(114);
            pieces[0].targetId = pieces[2].id;
            pieces[1].targetId = pieces[3].id;
            pieces[2].setLocked(true);
            pieces[3].setLocked(true);
            return;
         case 114:
            // tileIds holds the two target ids gathered in process(), so these are the tiles the
            // keys open.
            Board.getPiece(this.tileIds[0]).setLocked(false);
            Board.getPiece(this.tileIds[1]).setLocked(false);
            // clears the selection
            this.board.resetSelection();
            return;
      }
   }

   /**
    * Applies the same test in the same order as collectKillers, so the ids fill the array it
    * sized. Each marked piece queues state 2, the board is no longer busy, and sound 5 plays.
    */
   private final void markKillers(int category) {
      this.board.hintPair = null;
      Piece[] pieces = this.board.getPieces();
      int count = 0;

      for(int i = pieces.length - 1; i >= 0; --i) {
         Piece piece;
         if ((piece = pieces[i]).isOnBoard() && category == piece.getCategory() && !piece.locked) {
            this.tileIds[count++] = piece.id;
            piece.queueState(2);
         }
      }

      this.board.busy = false;
      GameScreen.playSound(5);
   }
}
