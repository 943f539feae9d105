/*
 * Plays a short animated interlude chosen by the board's sceneKind, advanced by update once per
 * tick and drawn by paint. update runs a four-state machine: state 0 steps the ResourceLoader band
 * until it reports true, then shows a fallback text (state 3) when the board has no event, builds
 * the pieces and animates them (state 2) for kinds up to 114, or starts closing at once. State 1
 * steps the closing band, and update returns true only when that finishes. In state 2 each variant
 * moves piece positions and ticks pieces until it sets finished; variants 100, 109 and 114 also
 * play a one-shot overlay sprite. paint follows the same states, drawing the band first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelScene
{
	/**
	 * Captured at construction; update reads GameScreen.current.boardModel afresh instead of using
	 * this field.
	 */
	private Board board;
	private Piece[] sprites;
	/**
	 * Copy of sceneKind that selects both the setup branch and the per-tick behaviour;
	 * paintMessage indexes variantTexts with variant - 100, so values below 100 would fall outside
	 * that table.
	 */
	private int variant;
	/**
	 * Set by the variant logic; state 2 only closes once this is true, the post-finish delay has
	 * run and no overlay is playing.
	 */
	private boolean finished;
	/**
	 * Counts three warm-up ticks before animation starts, then serves as the delay counter after
	 * finished becomes true.
	 */
	private int timer;
	/**
	 * Incremented on every animated tick; used to pace launches (every third tick in 103-107, odd
	 * ticks in 112), the drift in 108 and the pause in 109, which resets it.
	 */
	private int counter;
	/**
	 * One-shot effect for variants 100, 109 and 114; non-null while it is still playing, which
	 * holds the scene open.
	 */
	private Sprite overlay;
	/**
	 * Two effect slots for variant 110, filled as the piece passes the left and right halves of
	 * the power bar and cleared when each sprite finishes.
	 */
	private Sprite[] items;
	/**
	 * Index of the next piece to trigger in the staggered variants 103-107, 111 and 112.
	 */
	private int spriteIndex;
	/**
	 * Set once the overlay has played through, so the overlay branch in update does not start it
	 * again while finished stays true.
	 */
	private boolean overlayDone;
	/**
	 * Set in variant 109 when the piece is triggered, so the overlay can start before finished is
	 * true.
	 */
	private boolean flagged;
	private boolean flag;
	/**
	 * Power bar size and its centred top-left position, used only by variant 110.
	 */
	private int itemHeight;
	private int itemWidth;
	private int itemX;
	private int itemY;
	/**
	 * Kinds of the first four pieces in variant 101, permuted at setup and assigned to the pieces
	 * once they have gathered.
	 */
	private int[] shuffledKinds;
	/**
	 * False while the variant 101 pieces gather to the right, true while they spread back.
	 */
	private boolean shuffled;
	/**
	 * Sub-step within variants 108, 109, 110, 111, 113 and 114; reset to 0 after every setup.
	 */
	private int phase;
	/**
	 * 0 opening band, 1 closing band, 2 animating, 3 showing message.
	 */
	private int state = 0;
	private String message;
	private int delay;
	
	/**
	 * Starts the opening band with the current band size; update in state 0 steps it until it
	 * reports true.
	 */
	public LevelScene ()
	{
		board = GameScreen.current.boardModel;
		variant = board.sceneKind;

		ResourceLoader.startBand ( GameScreen.current.bandSize, true );
	}
	
   	/**
   	 * Draws only pieces still on the board, passing minRange and maxRange, which the animations in
   	 * update move, as the position arguments.
   	 */
   	private final void paintSprites ( Graphics g )
   	{
   		int num = sprites.length;
   		
   		for ( int cnt = 0; cnt < num; cnt++ )
   		{
   			if ( sprites [ cnt ].isOnBoard () )
   			{
   				sprites[cnt].paintFrame ( g, sprites[cnt].minRange, sprites[cnt].maxRange, 0 );
   			}
   		}
   	}

	/**
	 * Left x that centres count 16-pixel slots: (screenWidth - count * 16) / 2, since subtraction
	 * binds tighter than the shift. Example: width 176 and count 5 give (176 - 80) / 2 = 48.
	 */
	private static int centerOffset ( int count )
	{
		return GameCanvas.screenWidth - ( count << 3 << 1 ) >> 1;
	}
	
	/**
	 * Builds a row of consecutive piece ids starting at Board.getSpriteStart(group), five pieces
	 * for most groups and four for group 4, spaced 16 px apart and centred on row y.
	 */
	private final void setupSprites ( int group, int y )
	{
		// Rewinds the launch index so update triggers these pieces from the first one.
		spriteIndex = 0;
		int num = 5;
		
		if ( group == 4 )
			num = 4;

		sprites = new Piece [ num ];
		
		int mid = centerOffset ( sprites.length );
		int index = Board.getSpriteStart ( group );
		
		for ( int cnt = 0; cnt < sprites.length; cnt++ )
		{
			sprites[ cnt ] = Board.newPieceOf ( index++ );
			sprites[ cnt ].setStart ( mid + ( cnt << 3 << 1 ), y );
		}
	}

	/**
	 * The band is drawn in every state; states 0 and 1 show nothing else.
	 */
	protected final void paint ( Graphics g )
	{
		ResourceLoader.drawBand ( g );
		
		switch ( state )
		{
			case 0: return;
			case 1: return;
			case 2:
				switch ( variant )
				{
					case 110:
					{
						// How far the moving piece has advanced past the bar's left edge.
						int dx = sprites [ 0 ].minRange - itemX;
						
						GameScreen.current.drawPowerBar ( g, itemX, itemY, dx );
						paintSprites ( g );
						// The item slots are null until the piece reaches each half of the bar,
						// and again once their sprite has finished.
						if ( items [ 0 ] != null )
							items[ 0 ].paint ( g, itemX, itemY );

						if ( items [ 1 ] != null )
							items[ 1 ].paint ( g, itemX + itemWidth, itemY );
					}
					break;
					default:
						paintSprites ( g );
						break;
				}
			
				paintMessage ( g );
				
				if ( overlay != null )
					overlay.paint ( g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1 );
				break;
			case 3:
				paintMessage ( g );
				// Fallback text, drawn at mid-screen below the same caption line used by the
				// animations.
				Hud.getFont ( 1 ).drawCentered ( g, message, GameCanvas.screenHeight >> 1 );
				break;
		}
	}

	/**
	 * Advances the scene by one tick and returns true only when the closing band finishes in state
	 * 1; every other path returns false.
	 */
	protected final boolean update ()
	{
		Board model = GameScreen.current.boardModel;
		int bandSize = GameScreen.current.bandSize;
		boolean done;
		
		switch ( state )
		{
			case 0:
				if ( ResourceLoader.stepBand () )
				{
					// With no event there is nothing to animate, so the scene shows text 33 for a
					// few ticks instead.
					if ( !model.hasEvent () )
					{
						state = 3;
						message = Initializer.texts [ 33 ];
						delay = 0;
					}
					else
					{
						// Kinds above 114 have no animation and go straight to the closing band.
						if ( model.sceneKind <= 114 )
						{
							state = 2;
		           			finished = false;
		           			timer = 0;
		           			counter = 0;
		            		flag = false;
		           			// Shared row for all pieces: (screenHeight - 22) / 2, e.g. a height of
		           			// 208 gives 93.
		           			int y = GameCanvas.screenHeight - 22 >> 1;
		           			spriteIndex = 0;
		           			overlayDone = false;
		           			flagged = false;
		           			switch ( variant )
		           			{
		           				// Two pieces 64 px apart, symmetric about the centre; the extra -8
		           				// offsets each by half a 16 px slot.
		           				case 100:
		           					sprites = new Piece[2];
		           					sprites[0] = Board.newPiece();
		           					sprites[1] = Board.newPiece();
		           					sprites[0].setStart ( ( GameCanvas.screenWidth >> 1 ) - 32 - 8, y);
		           					sprites[1].setStart ( ( GameCanvas.screenWidth >> 1 ) + 32 - 8, y);
		           					break;
		           				// Five centred pieces (80 = 5 * 16); the fifth is marked kind 101
		           				// and marks where the others gather, while the kinds of the first
		           				// four are recorded and then permuted.
		           				case 101:
		           				{
		           					this.shuffled = false;
		           					this.sprites = new Piece[5];
		           					this.shuffledKinds = new int[4];
		           					int mid = GameCanvas.screenWidth - 80 >> 1;
		           					for (int cnt = 0; cnt < 5; cnt++ )
		           					{
		           						sprites [ cnt ] = Board.newPiece ();
		           						if ( cnt < 4 )
		           							shuffledKinds [ cnt ] = sprites [ cnt ].kind;

		           						sprites [ cnt ].setStart ( mid + ( cnt << 3 << 1 ), y );
		           					}
		           					
		           					sprites[4].kind = 101;
		           					int cnt = this.shuffledKinds.length - 1;
		           					// Walks the slots from 3 down to 0, swapping each with a
		           					// random slot in 0..3; Math.abs of the remainder keeps the
		           					// index non-negative.
		           					while ( cnt >= 0 )
		           					{
		           						int rand = Math.abs ( Board.random.nextInt () % shuffledKinds.length );
		           						if ( rand != cnt )
		           						{
		           							int t = shuffledKinds [ cnt ];
		           							shuffledKinds [ cnt ] = shuffledKinds [ rand ];
		           							shuffledKinds [ rand ] = t;
		           						}
		           						cnt--;
		           					}
		           				}
		           				break;
		           				// Five ordinary pieces centred as a row of five; a sixth piece of
		           				// kind 102 starts off-screen at x -24 and sweeps right across
		           				// them.
		           				case 102:
		           				{
		           					this.sprites = new Piece[6];
		           					int mid = centerOffset ( this.sprites.length - 1 );
		           					for (int cnt = 0; cnt < this.sprites.length; cnt++ )
		           					{
		           						this.sprites[cnt] = Board.newPiece ();
		           						sprites [ cnt ].setStart ( mid + ( cnt << 3 << 1 ), y );
		           					}
		           					
		           					this.sprites [ this.sprites.length - 1].kind =102;
		           					this.sprites [ this.sprites.length - 1].setStart ( -24, y );
		           				}
		           				break;
		           				// Variants 103 to 107 map to groups 1, 2, 3, 5 and 4 in that
		           				// order.
		           				case 103:
		           					setupSprites ( 1, y );
		           					break;
		           				case 104:
		           					setupSprites ( 2, y );
		           					break;
		           				case 105:
		           					setupSprites ( 3, y );
		           					break;
		           				case 106:
		           					setupSprites ( 5, y );
		           					break;
		           				case 107:
		           					setupSprites ( 4, y );
		           					break;
		           				// Pieces 0 and 1 sit 16 px apart with piece 2 between them at +8,
		           				// raised by layerShift; update later drops it into the row.
		           				case 108:
		           				{
		           					sprites = new Piece[3];
		           					int left = centerOffset ( sprites.length - 1 );
		           					
		           					sprites[0] = Board.newPiece ();
		           					sprites[1] = Board.newPiece ();
		           					sprites[2] = Board.newPiece ();
		           					sprites[0].setStart ( left, y );
		           					sprites[2].setStart ( left + 8, y - GameScreen.layerShift );
		           					sprites[1].setStart ( left + 16, y );
		           				}
		           				break;
		           				// A single centred piece whose transform is replayed; update waits
		           				// until it reports ready-idle.
		           				case 109:
		           					sprites = new Piece[1];
		           					sprites[0] = Board.newPieceOf ( 0x6d );
		           					sprites[0].setStart ( centerOffset ( this.sprites.length ), y );
		           					sprites[0].replayTransform ();
		           					break;
		           				// The piece starts just left of the screen and crosses a centred
		           				// power bar.
		           				case 110:
		           				{
		           					sprites = new Piece[1];
		           					sprites[0] = Board.newPieceOf ( 0x6e );
		           					sprites[0].setStart ( -19, y );
		           					itemHeight = GameScreen.current.powerBarHeight;
		           					itemWidth = GameScreen.current.powerBarWidth;
		           					itemX = GameCanvas.screenWidth - itemWidth >> 1;
		           					itemY = GameCanvas.screenHeight - itemHeight >> 1;
		           					items = new Sprite[2];
		           				}
		           				break;
		           				// Two centred targets plus a kind 111 sweeper starting at x -19
		           				// that transforms each target as it passes.
		           				case 111:
		           				{
		           					sprites = new Piece[3];
		           					int left = centerOffset ( sprites.length - 1 );
		           					
		           					for ( int cnt = 0; cnt < sprites.length - 1; cnt++ )
		           					{
		           						sprites[cnt] = Board.newPiece ();
		           						sprites [ cnt ].setStart ( left + ( cnt << 3 << 1 ), y );
		           					}
		           					
		           					sprites [ this.sprites.length - 1] = Board.newPieceOf ( 111 );
		           					sprites [ this.sprites.length - 1].setStart ( -19, y );
		           				}
		           					break;
		           				// Three pieces created with -1 and taken off the board; update
		           				// replays their transforms one by one and gives a random kind to
		           				// any that become ready with a negative kind.
		           				case 112:
		           				{
		           					spriteIndex = 0;
		           					sprites = new Piece[3];
		           					int left = centerOffset ( sprites.length );
		           					
		           					for (int cnt = 0; cnt < sprites.length; cnt++)
		           					{
		           						sprites[cnt] = Board.newPieceOf ( -1 );
		           						sprites[cnt].setStart ( left + ( cnt << 3 << 1 ), y );
		           						sprites[cnt].takeOffBoard ();
		           					}
		           				}
		           				break;
		           				// Piece 1 starts 16 px past the right edge and slides left onto
		           				// piece 0.
		           				case 113:
		           				{
		           					sprites = new Piece[2];
		           					sprites[0] = Board.newPiece ();
		           					sprites[1] = Board.newPieceOf ( 0x71 );
		           					int left = centerOffset ( sprites.length - 1 );
		           					sprites[0].setStart ( left, y );
		           					sprites[1].setStart ( GameCanvas.screenWidth + 16, y );
		           				}
		           					break;
		           				// A kind 0x72 piece and a locked ordinary piece 76 px apart; they
		           				// meet halfway and piece 1 is then unlocked.
		           				case 114:
		           					sprites = new Piece[2];
		           					sprites[0] = Board.newPieceOf ( 0x72 );
		           					sprites[1] = Board.newPiece ();
		           					sprites[1].locked = true;
		           					sprites[0].setStart ( ( GameCanvas.screenWidth >> 1 ) - 38 - 8, y );
		           					sprites[1].setStart ( ( GameCanvas.screenWidth >> 1 ) + 38 - 8, y );
		           					break;
		           			}
		           	
		           			phase = 0;
		           		}
		           		else
		           		{
							ResourceLoader.startBand ( bandSize, false );
		           			state = 1;
		           		}
					}
				}
				break;
			case 1:
				if ( ResourceLoader.stepBand() )
					return true;
				break;
			case 2:
				// Three warm-up ticks before any variant moves.
				if ( timer < 3 )
				{
					timer++;
				}
				else
				{
					counter++;
					switch ( variant )
					{
						// The pieces swap places at 6 px per tick, clamped at each other's start.
						// finished is tested before the move, so it becomes true one tick after
						// both arrive: with starts 64 px apart they clamp on the 11th tick and
						// finish on the 12th.
						case 100:
		           			if ( sprites[ 0 ].minRange == sprites[ 1 ].startX && sprites[ 1 ].minRange == sprites[ 0 ].startX )
		                		finished = true;
		           			
		           			sprites[ 0 ].minRange += 6;
		           			sprites[ 0 ].minRange = Math.min ( sprites[ 0 ].minRange, sprites[ 1 ].startX );
		           			sprites[ 1 ].minRange -= 6;
		           			sprites[ 1 ].minRange = Math.max ( sprites[ 1 ].minRange, sprites[ 0 ].startX );
		           			break;
		           		case 101:
		           		{
		           			int count = sprites.length;
		           			done = true;
		           			if ( shuffled )
		           			{
		           				// Spreading back: piece 0 always moves left 6 px, and each later
		           				// piece moves only once it is more than 16 px right of its left
		           				// neighbour, so the stacked pieces peel off one after another. A
		           				// piece held back this tick does not clear done.
		           				for ( int cnt = count - 2; cnt >= 0; cnt-- )
		           				{
		           					if ( cnt == 0 || sprites [ cnt ].minRange - sprites[ cnt - 1 ].minRange > 16 )
		           					{
		           						sprites[ cnt ].minRange -= 6;
		           						if ( sprites[ cnt ].minRange < sprites[ cnt ].startX )
		           							sprites[ cnt ].minRange = sprites[ cnt ].startX;
		           						else
		           							done = false;
		           					}
		           				}
		           				
		           				if (done)
		           					finished = true;
		           			}
		           			else
		           			{
		           				// Gathering: the first four pieces move right 6 px per tick and
		           				// clamp at the fifth piece's start; done stays true only when all
		           				// four are clamped.
		           				for ( int cnt = count - 2; cnt >= 0; cnt-- )
		           				{
		           					sprites [ cnt ].minRange += 6;
		           					if ( sprites [ cnt ].minRange > sprites [ count - 1 ].startX )
		           						sprites [ cnt ].minRange = sprites [ count - 1 ].startX;
		           					else
		           						done = false;									
		           				}
		           				
		           				// The kinds are swapped only while the pieces are stacked, so the
		           				// new order shows as they spread back.
		           				if ( done )
		           				{
		           					for ( int cnt = count - 2; cnt >= 0; cnt-- )
		           							sprites[ cnt ].kind = shuffledKinds [ cnt ];
		           					
		           					shuffled = true;
		           				}
		           			}
		           		}
		           		break;
		           		case 102:
		           		{
		           			// The sweeper moves 12 px per tick. Each on-board piece it has passed
		           			// by at least 16 px is sent state 1, and the scene stays open until
		           			// those pieces leave the board and the sweeper reaches the right edge.
		           			int last = sprites.length - 1;
		           			sprites[last].minRange += 12;
		           			
		           			done = true;		           			
		           			for ( int cnt = 0; cnt < last; cnt++)
		           			{
			           			if ( sprites[last].minRange >= sprites[cnt].minRange + 16 && sprites[cnt].isOnBoard () )
			           			{
			           				sprites[cnt].queueState ( 1 );
			           				done = false;
			           			}

		           				sprites[cnt].tick ();
		           			}
		           			
		           			if ( this.sprites [ last ].minRange < GameCanvas.screenWidth )
		           				done = false;
		           			
		           			finished = done;
		           		}
		           		break;
		           		case 103:
		           		case 104:
		           		case 105:
		           		case 106:
		           		case 107:
						{
		           			// Every third animated tick triggers the next piece; since counter
		           			// starts at 1, five pieces launch on ticks 3, 6, 9, 12 and 15.
		           			if ( ( counter % 3 == 0 ) && ( spriteIndex < sprites.length ) )
		           			{
		           				if ( sprites[ spriteIndex ].isOnBoard () )
		           					sprites[ spriteIndex ].queueState ( 1 );

		           				spriteIndex++;
		           			}
		           			
		           			// Finished only when no piece remains on the board.
		           			done = true;
		           			int count = sprites.length;
		           			for ( int i = 0; i < count; i++ )
		           			{
		           				Piece sprite = sprites [ i ];
		           				if ( sprite.isOnBoard () )
		           				{
	           						sprite.tick ();
	           						done = false;
		           				}
		           			}
			           		finished = done;
		           		}
		           		break;
		           		case 108:
		           		{
		           			switch ( phase )
		           			{
		           				case 0:
				           		{
				           			boolean apart = false;
				           			
				           			// The phase ends once piece 0 is more than 16 px left of piece
				           			// 2, which needs piece 0 to have drifted more than 8 px from
				           			// its start.
				           			if ( sprites[ 0].minRange + 16 < sprites[ 2].minRange )
				           			{
				           				apart = true;
				           				phase = 1;
				           			}
				           			
				           			for ( int cnt = sprites.length - 1; cnt >= 0; cnt-- )
				           			{
				           				// the two outer pieces drift apart while jittering up and down
				           				int fx = 0;
				           				
				           				if ( cnt == 0 )
				           					fx = -counter;
				           				else if ( cnt == 1 )
				           						fx = counter;
				           				
				           				// Pieces 0 and 2 jitter in one phase and piece 1 in the
				           				// opposite one; piece 2 does not drift sideways.
				           				int odd = 1;
				           				
				           				if (cnt == 1)
				           					odd = 0;
				           				
				           				// Once apart, every piece is reset to its start row at its
				           				// current x, removing the jitter.
				           				if ( apart )
				           					sprites[ cnt ].setRange ( sprites[ cnt ].minRange, sprites[ cnt ].startY );
			           					else
				           					sprites[ cnt ].setRange ( sprites[ cnt ].startX + fx, sprites[ cnt ].startY + ( ( counter % 2 == odd ) ? -2 : 2 ) );
				           			}
		           				}
		           				break;
		           				case 1:
				           		{
				           			// Drops the middle piece into the row, then swaps it into slot
				           			// 1 so the array is ordered left to right again.
				           			sprites[ 2 ].setRange ( sprites[ 2 ].minRange, sprites[ 0 ].startY );
				           			
				           			Piece t = this.sprites[ 2 ];
			           				this.sprites[ 2 ] = this.sprites[ 1 ];
			           				this.sprites[ 1 ] = t;
				           			phase = 2;
				           		}
				           		break;
		           				case 2:
		           					finished = true;
		           					break;
		           			}
		           		}
		           		break;
		           		case 109:
		           		{
		           			Piece p = sprites [ 0 ];
		           			switch ( phase )
		           			{
		           				case 0:
				           		{
				           			// Waits for the transform started at setup to finish, then
				           			// restarts counter to time a pause.
				           			if ( p.isReadyIdle () )
				           			{
				           				counter = 0;
				           				phase = 1;
				           			}
				           			else
				           			{
				           				p.tick ();
				           			}
								}
								break;
		           				case 1:
				           		{
				           			// After more than 12 ticks the piece is triggered, a 1000
				           			// score popup appears at the centre and flagged lets the
				           			// overlay start.
				           			if ( counter > 12 )
				           			{
				           				flagged = true;
				           				p.queueState ( 1 );
				           				GameScreen.current.spawnScorePopup (1000,  GameCanvas.screenWidth  >> 1, GameCanvas.screenHeight >> 1 );
				           				phase = 2;
				           			}
				           		}
				           		break;
				           		case 2:
				           		{
				           			// finished is set only once the triggered piece has left the
				           			// board.
				           			if ( sprites [ 0 ].isOnBoard () )
				           				sprites [ 0 ].tick ();
				           			else
				           				finished = true;
				           		}
				           		break;
		           			}
		           		}
		           		break;
		           		case 110:
		           		{
		           			Piece p = sprites [ 0 ];
		           			switch ( phase )
		           			{
		           				case 0:
		           					// As the piece reaches the left edge, then the right half, of
		           					// the power bar, a non-looping tile 60 sprite fills that slot.
		           					if ( p.minRange >= itemX )
					                {
		           						items [ 0 ] = GameScreen.getTileImage ( ( short ) 60 );							
										items [ 0 ].setLooping ( false );
		           						phase = 1;
		           					}
		           					break;
		           				case 1:
		           					if (p.minRange >= itemX + itemWidth)
		           					{
		           						items[1] = GameScreen.getTileImage ( ( short ) 60 );
		           						items[1].setLooping ( false );
		           						phase = 2;
		           					}
		           					break;
		           			}
		           			
		           			// Advances each live item and drops it once its animation has
		           			// finished.
		           			for ( int cnt = items.length - 1; cnt >= 0; cnt-- )
		           			{
		           				if ( items[ cnt ] != null )
		           				{
		           					if ( items[ cnt ].isFinished () )
		           						items [ cnt ] = null;
		           					else
		           						items [ cnt ].advance ();
		           				}
		           			}
		           			
		           			// The piece keeps moving 6 px per tick until it passes the right edge.
		           			if ( sprites [ 0 ].minRange > GameCanvas.screenWidth )
		           				finished = true;
		           			else
		           				sprites [ 0 ].minRange += 6;
		           		}
		           		break;
		           		case 111:
		           		{
		           			boolean settled = true;
		           			int last = sprites.length - 1;
		           			Piece p = sprites[ last ];
		           			
		           			// Each time the sweeper is 19 px past the next target, that target
		           			// transforms to a random kind from 100 to 108.
		           			if ( spriteIndex < this.sprites.length - 1 )
		           			{
		           				if ( p.minRange >= sprites[ spriteIndex ].minRange + 19 )
		           				{
		           					int r = 100 + Math.abs ( Board.random.nextInt () % 9 );
		           					sprites[ spriteIndex ].transformTo ( r );
		           					spriteIndex++;
		           					phase = 1;
		           				}
		           				settled = false;
		           			}

	           				for ( int cnt = sprites.length - 1; cnt >= 0; cnt-- )
	           				{
	           					Piece piece = sprites[ cnt ];
		           				if (piece.isOnBoard ())
		           				{
		           					if ( piece.isBusy () )
		           						settled = false;

		           					piece.tick ();
		           				}
	           				}
	           				
			           		// Tested before the move, so the sweeper must be past the right edge,
			           		// every target passed and no on-board piece busy.
			           		finished = settled  && p.minRange > GameCanvas.screenWidth;
	           				p.minRange += 6;
		           		}
		           		break;
		           		case 112:
		           		{
		           			int count = 0;
		           			for ( int cnt = this.sprites.length - 1; cnt >= 0; cnt-- )
		           			{
		           				// Counts pieces that are ready and idle, giving any that still
		           				// have a negative kind a random kind from 0 to 41; the rest are
		           				// ticked.
		           				if ( sprites[ cnt ].isReadyIdle () )
			           			{
			           				count++;
			           				if ( sprites[ cnt ].kind < 0 )
			           				{
				           				int k = Math.abs ( Board.random.nextInt () % 42 );
				           				sprites[ cnt ].kind = k;
			           				}
			           			}
			           			else
			           			{
			           				sprites[ cnt ].tick ();
			           			}
		           			}
		           						           			
		           			if ( count >= this.sprites.length )
		           				this.finished = true;
		           			
		           			// One more piece replays its transform on each odd tick, and finished
		           			// is held false until all of them have been started.
		           			if ( this.spriteIndex < this.sprites.length )
		           			{
		           				if ( counter % 2 == 1 )
		           				{
		           					sprites[ spriteIndex ].replayTransform ();
		           					spriteIndex++;
		           				}
		           				this.finished = false;
		           			}
		      			}
		           		break;
		           		case 113:
		           		{
		           			switch ( phase )
		           			{
		           				case 0:
		           				{
		           					// Piece 1 slides left 12 px per tick; on reaching piece 0 it
		           					// is removed and piece 0 is locked.
		           					sprites[1].minRange -= 12;
		           					if ( sprites[1].minRange <= sprites[0].startX)
		           					{
		           						sprites[1].minRange = sprites[0].startX;
		           						sprites[1].takeOffBoard ();
		           						sprites[0].setLocked ( true );
		           						phase = 1;
		           					}
		           				}
		           				break;
		           				case 1:
		           				{
		           					// The state is tested before the tick, so finished waits until
		           					// piece 0 has returned to state 0.
		           					if ( sprites[0].state == 0 )
		           						finished = true;
		           					sprites[0].tick ();
		           				}
		           				break;
		           			}
		           		}
		           		break;
		           		case 114:
		           		{
		           			switch (phase)
		           			{
		           				case 0:
			           			{
			           				sprites [ 0 ].minRange += 6;
			           				sprites [ 1 ].minRange -= 6;
			           				
					            	// Midpoint of the two starts, e.g. 42 and 118 give 42 + 38 =
					            	// 80; each piece moves 6 px per tick and is clamped there.
					            	int middle = sprites [ 0 ].startX + ( ( sprites [ 1 ].startX - sprites [ 0 ].startX ) >> 1 );
					            	boolean met = true;
					            	
					            	if ( sprites [ 0 ].minRange > middle )
					            		sprites [ 0 ].minRange = middle;
					            	else
					            		met = false;
					            	
					            	if ( sprites [ 1 ].minRange < middle )
					            		sprites [ 1 ].minRange = middle;
					            	else
					            		met = false;
					            	
					            	// Once both are clamped, piece 0 disappears and piece 1 is
					            	// unlocked.
					            	if ( met )
					            	{
					            		finished = true;
					            		sprites[ 0 ].takeOffBoard ();
					            		sprites[ 1 ].locked = false;
					            		phase = 1;
					            	}
			           			}
			           			break;
		           				case 1: finished = true; break;
		           			}
		           		}
		           		break;
					}
					
		       		// For these three variants the shared tileImages[60] sprite is rewound and
		       		// played once after finished or flagged; overlayDone keeps it from restarting
		       		// after it ends.
		       		if ( ( variant == 100 || variant == 114 || variant == 109 ) && ( finished || flagged ) )
		       		{
		       			if ( overlay == null )
		      				{
		       				if ( !overlayDone )
		       				{
			     					overlay = GameScreen.tileImages[60];
		   		       			overlay.setFrame ( 0 );
		   			   			overlay.setLooping ( false );
		       				}
		       			}
		       			else
		       			{
		       				if ( overlay.isFinished () )
		       				{
		       					overlayDone = true;
		       					overlay = null;
		       				}
		       				else
		       				{
		       					overlay.advance ();
		       				}
		       			}
		       		}
				}
							
				// timer++ runs only while finished is true, so after warm-up leaves it at 3 it
				// compares 3 to 7 and closes on the fifth finished tick, later if the overlay is
				// still playing.
				done = finished && ( timer++ > 6 ) && overlay == null;
				if ( done )
				{
					ResourceLoader.startBand ( bandSize, false );
   					state = 1;
				}
				break;
			case 3:
				// delay compares 0 to 11, so the message stays for twelve ticks.
				if ( delay++ > 10 )
				{
					ResourceLoader.startBand ( bandSize, false );
					state = 1;
				}
				break;
		}
			        	
		return false;
	}
	
	private final void paintMessage ( Graphics g )
	{
		// Caption for the current variant, centred at (screenHeight - bandSize) / 2.
		Hud.getFont ( 1 ).drawCentered ( g, Initializer.variantTexts [ variant - 100 ], GameCanvas.screenHeight - GameScreen.current.bandSize >> 1 );
	}
}
