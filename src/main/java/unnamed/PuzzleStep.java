package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PuzzleStep implements Step {
   private Piece currentTile;
   protected int eventType;
   private short[] tileIds;
   private int step;
   private Board board;
   private boolean settled;
   private int failCode;
   private static final boolean DEBUG = false;

   PuzzleStep(Piece var1) {
      this.board = GameScreen.current.boardModel;
      this.currentTile = var1;
      this.eventType = var1.kind;
   }

   /**
    * Resets per-run state so a step object can be processed again; returning false means the step
    * has nothing to act on.
    */
   protected final boolean process() {
      this.step = 0;
      this.settled = false;
      this.tileIds = null;
      switch (this.eventType) {
         case 100:
            // Case 100 reuses the board's current pair ids, so those two pieces must still be
            // found by getPiece.
            this.tileIds = this.board.pairIds;
            Piece var3 = Board.getPiece(this.tileIds[0]);
            Piece var6 = Board.getPiece(this.tileIds[1]);
            var3.resetTarget();
            var6.resetTarget();
            this.board.unlockPair();
            break;
         case 101:
            this.tileIds = null;
            this.board.animation.enterState(2);
            break;
         case 102:
            return this.initTiles();
         case 103:
            // The category passed differs from the event order: 106 collects category 5 and 107
            // collects category 4.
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
            int var1 = this.board.tileCount;
            int var2 = Math.min(4, this.board.getPieces().length);
            Piece[] var4;
            // Fewer than two pieces cannot form a pair, so the step is refused.
            if ((var4 = this.board.findPieces(Math.min(var2, var1) / 2, false)) != null && var4.length >= 2) {
               this.tileIds = new short[var4.length];

               // Ids are copied two at a time, so an odd-length result from findPieces would index
               // past the end of the array.
               for(int var7 = 0; var7 < var4.length; var7 += 2) {
                  this.tileIds[var7] = var4[var7].typeId;
                  this.tileIds[var7 + 1] = var4[var7 + 1].typeId;
               }

               return true;
            }

            return false;
         case 112:
            Vector var5 = new Vector();

            // Collects at most three pairs and stops at the first group that findPieces cannot
            // supply.
            for(int var8 = 0; var8 < 3; ++var8) {
               Piece[] var9;
               if ((var9 = this.board.findPieces(var8)) == null) {
                  break;
               }

               var5.addElement(var9[0]);
               var5.addElement(var9[1]);
            }

            // Two ids per pair found; if none were found the array is empty and the step still
            // succeeds.
            this.tileIds = new short[var5.size()];

            for(int var10 = 0; var10 < var5.size(); ++var10) {
               Piece var11 = (Piece)var5.elementAt(var10);
               this.tileIds[var10] = var11.typeId;
            }
            break;
         case 113:
            return this.selectFourTiles();
         case 114:
            Piece[] var12;
            short var13 = -1;
            // The partner is whichever piece of group 0 is not the current tile; if neither
            // matches, the second id stays -1 and the step fails below.
            if ((var12 = this.board.findPieces(0))[0] == this.currentTile) {
               var13 = var12[1].targetId;
            } else if (var12[1] == this.currentTile) {
               var13 = var12[0].targetId;
            }

            this.tileIds = new short[]{this.currentTile.targetId, var13};
            debugLog("ST_KEY : " + this.tileIds[0] + ":" + this.tileIds[1]);
            // A negative target on either side means there is no pair to link.
            if (this.tileIds[0] < 0 || this.tileIds[1] < 0) {
               return false;
            }
            break;
         default:
            break;
      }

      return true;
   }

   public final void paint(Graphics var1) {
      // Event 108 is the only one that draws the board with the false flag.
      if (this.eventType == 108) {
         this.board.draw(var1, false);
      } else {
         this.board.draw(var1, true);
      }

   }

   public final boolean isFinished() {
      // A step counts as finished only while the board is not cleared; a cleared board keeps it
      // running until the round's end takes over.
      return this.evaluateStep() && !this.board.isLevelDone();
   }

   private final boolean evaluateStep() {
      new StringBuffer().append("Do st event ::::::::::::::::::::  ").append(this.eventType).toString();

      try {
         Piece var1;
         Piece var2;
         int var3;
         Piece var4;
         Piece var5;
         switch (this.eventType) {
            case 100:
               var1 = Board.getPiece(this.tileIds[0]);
               var2 = Board.getPiece(this.tileIds[1]);
               // Waits until both pieces are idle before trying the match; until then the step
               // reports unfinished and is polled again.
               if (!var1.isReadyIdle() || !var2.isReadyIdle()) {
                  return false;
               }

               this.board.tryMatch(var1, var2);
               return true;
            case 101:
               if (this.board.animation.isPaused()) {
                  this.board.settle();
                  this.board.animation.resume();
               }

               return this.board.animation.update();
            case 102:
               // Each step consumes two ids; when step * 2 reaches the length, every pair has been
               // selected.
               if (this.step << 1 >= this.tileIds.length) {
                  return !this.board.isLevelDone();
               }

               // the next pair is selected only once the previous pair has stopped acting
               var3 = 1;
               if (this.step > 0) {
                  // (step - 1) << 1 indexes the first id of the previous pair; with step 2 that is
                  // ids 2 and 3.
                  var1 = Board.getPiece(this.tileIds[this.step - 1 << 1]);
                  var2 = Board.getPiece(this.tileIds[(this.step - 1 << 1) + 1]);
                  if (var1.canAct() || var2.canAct()) {
                     var3 = 0;
                  }
               }

               if (var3 != 0) {
                  this.board.selectPiece(this.tileIds[this.step << 1]);
                  this.board.selectPiece(this.tileIds[(this.step << 1) + 1]);
                  debugLog(this.step + " : " + this.tileIds[this.step << 1]);
                  debugLog(this.step + " : " + this.tileIds[(this.step << 1) + 1]);
                  ++this.step;
               }

               return false;
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
               // Killer events share one state machine driven by failCode.
               return this.advancePhase();
            case 108:
               if (this.board.animation.isPaused()) {
                  this.board.resetSelection();
                  this.board.animation.resume();
               }

               return this.board.animation.update();
            case 109:
            case 110:
               return true;
            case 111:
               for(var3 = this.tileIds.length - 1; var3 >= 0; --var3) {
                  // Unfinished while any listed piece can still act and is busy.
                  if ((var4 = Board.getPiece(this.tileIds[var3])).canAct() && var4.isBusy()) {
                     return false;
                  }
               }

               return true;
            case 112:
               for(var3 = this.tileIds.length - 1; var3 >= 0; --var3) {
                  if (!(var1 = Board.getPiece(this.tileIds[var3])).isReadyIdle()) {
                     return false;
                  }
               }

               // The first pass with all pieces idle resets the selection and sets settled, so
               // finishing takes one extra call.
               if (this.settled) {
                  return true;
               }

               this.board.resetSelection();
               this.settled = true;
               return false;
            case 113:
            case 114:
               for(var3 = this.tileIds.length - 1; var3 >= 0; --var3) {
                  if ((var5 = Board.getPiece(this.tileIds[var3])).canAct() && var5.isBusy()) {
                     return false;
                  }
               }

               return true;
         }
      } catch (RuntimeException var6) {
         var6.printStackTrace();
      }

      return false;
   }

   private final boolean initTiles() {
      System.out.println("Init clear tile begin...........");

      try {
         Piece[] var1;
         if ((var1 = this.board.findPieces(this.board.tileCount, true)) == null) {
            return false;
         }

         this.tileIds = new short[var1.length];

         for(int var4 = 0; var4 < var1.length; ++var4) {
            this.tileIds[var4] = var1[var4].typeId;
         }

         // A clear needs at least two tiles.
         if (this.tileIds.length < 2) {
            return false;
         }
      } catch (Exception var2) {
         var2.printStackTrace();
         return false;
      }

      return true;
   }

   private final boolean collectKillers(int var1) {
      Piece[] var2 = this.board.getPieces();
      // 0 means killers were found, 2 means none were; advancePhase reads this code.
      this.failCode = 0;
      int var4 = 0;

      for(int var3 = var2.length - 1; var3 >= 0; --var3) {
         Piece var6;
         // Counts acting, non-guarding pieces of the category; markKillers later fills the ids
         // using the same test.
         if ((var6 = var2[var3]).canAct() && var1 == var6.getCategory() && !var6.guarding) {
            ++var4;
         }
      }

      if (var4 <= 0) {
         this.failCode = 2;
         return false;
      } else {
         // The array is only sized here; markKillers fills it, so the counts in both methods must
         // agree.
         this.tileIds = new short[var4];
         debugLog("Killer's num : " + var4);
         // Killers are consumed in pairs, so an odd count leaves the last one unpaired.
         if (var4 % 2 != 0) {
            debugLog("ERRO: killer is erro.");
         }

         return true;
      }
   }

   private final boolean advancePhase() {
      int var2;
      switch (this.failCode) {
         case 0:
            var2 = 1;

            for(int var1 = this.tileIds.length - 1; var1 >= 0; --var1) {
               if (Board.getPiece(this.tileIds[var1]).canAct()) {
                  var2 = 0;
                  break;
               }
            }

            // Rewards run only after no listed piece can act any more, and then failCode moves to
            // 1 so they are given once.
            if (var2 != 0) {
               this.board.busy = true;
               this.board.resetSelection();

               // One award round per pair; length >> 1 drops a trailing odd id.
               for(var2 = 0; var2 < this.tileIds.length >> 1; ++var2) {
                  GameScreen.current.onMoveFinished(true);
                  GameScreen.current.awardMatch(1, Board.getPiece(this.tileIds[var2 << 1]));
                  GameScreen.current.awardMatch(1, Board.getPiece(this.tileIds[(var2 << 1) + 1]));
                  GameScreen.current.checkLevelEnd();
               }

               this.failCode = 1;
            }
            break;
         case 1:
            // State 1 applies the matches on the following call and ends the step.
            this.board.settle();
            GameScreen.current.checkLevelEnd();
            return true;
         case 2:
            return true;
      }

      return false;
   }

   private final boolean selectFourTiles() {
      if (this.board.getPieces().length < 4) {
         return false;
      } else {
         Piece[] var1;
         // Takes the first four pieces: 0 and 1 are the charged sources, 2 and 3 their targets.
         if ((var1 = this.board.findPieces(2, false)) != null && var1.length >= 4) {
            this.tileIds = new short[4];

            for(int var2 = 0; var2 < 4; ++var2) {
               this.tileIds[var2] = var1[var2].typeId;
            }

            return true;
         } else {
            return false;
         }
      }
   }

   private static final void debugLog(String var0) {
      if (DEBUG) {
         System.out.println("Debug: " + var0);
      }

   }

   protected final void applyStep() {
      Piece var1;
      Piece var2;
      int[] var4;
      int var5;
      int var6;
      int var8;
      Piece var11;
      Piece[] var12;
      // applyStep restarts the pair counter used by evaluateStep.
      this.step = 0;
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
            for(int var3 = 0; var3 < 5; ++var3) {
               GameScreen.current.addTimeBonus();
            }

            return;
         case 111:
            for(var5 = 0; var5 < this.tileIds.length; var5 += 2) {
               var1 = Board.getPiece(this.tileIds[var5]);
               var2 = Board.getPiece(this.tileIds[var5 + 1]);
               // Both pieces of a pair get the same target kind in the range 100 to 108; abs keeps
               // a negative remainder in range.
               var6 = 100 + Math.abs(Board.random.nextInt() % 9);
               var1.assignTarget(var6);
               var2.assignTarget(var6);
            }

            return;
         case 112:
            this.board.hintPair = null;
            var4 = new int[(var5 = this.tileIds.length) >> 1];

            for(var6 = 0; var6 < var4.length; ++var6) {
               // One random kind per pair, 0 to 41.
               var4[var6] = Math.abs(Board.random.nextInt() % 42);
            }

            // both pieces of a pair get the same random kind
            for(var6 = 0; var6 < var5; ++var6) {
               (var11 = Board.getPiece(this.tileIds[var6])).resetAll();
               var11.resetTarget();
               var8 = var4[var6 >> 1];
               var11.kind = var8;
            }

            return;
         case 113:
            var12 = new Piece[this.tileIds.length];

            for(var6 = 0; var6 < this.tileIds.length; ++var6) {
               var12[var6] = Board.getPiece(this.tileIds[var6]);
            }

            var12[0].assignTarget(114);
            var12[1].assignTarget(114);
            // Links each source to its partner by type id; case 114 later reads this targetId.
            var12[0].targetId = var12[2].typeId;
            var12[1].targetId = var12[3].typeId;
            var12[2].setCharged(true);
            var12[3].setCharged(true);
            return;
         case 114:
            Board.getPiece(this.tileIds[0]).setCharged(false);
            Board.getPiece(this.tileIds[1]).setCharged(false);
            // clears the selection
            this.board.resetSelection();
            return;
      }
   }

   private final void markKillers(int var1) {
      this.board.hintPair = null;
      Piece[] var5 = this.board.getPieces();
      int var2 = 0;

      for(int var7 = var5.length - 1; var7 >= 0; --var7) {
         Piece var6;
         if ((var6 = var5[var7]).canAct() && var1 == var6.getCategory() && !var6.guarding) {
            // Fills tileIds in the same order and with the same filter used to count them in
            // collectKillers.
            this.tileIds[var2++] = var6.typeId;
            var6.queueState(2);
         }
      }

      this.board.busy = false;
      GameScreen.playSound(5);
   }
}
