package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A board piece driven by a small state machine: 0 idle, 1 transform animation, 2 removal
 * animation, 3 and 4 lock and unlock animations, 5 destroy animation, 6 back to idle on the next tick.
 */
public final class Piece
{

	int state;

	/**
	 * Both fields read GameScreen.current when the piece is built, so a current screen with its
	 * board must exist before any piece is created.
	 */
	private Board board = GameScreen.current.boardModel;

	private GameScreen view = GameScreen.current;

	private Sprite bodySprite;

	private Sprite removeSprite;
	private Sprite changeSprite;
	private Sprite[] lockSprites;
	private Sprite destroySprite;

	private Sprite effectSprite;

	int col;
	int row;
	int elevation;
	int screenX;
	int screenY;
	int animTimer;
	int startX;
	int startY;

	int endX;
	int endY;
	int minRange;
	int maxRange;

	int hitPoints;
	int speedX;
	int speedY;
	int[][] path;
	int pathStep;
	boolean arrived;


	short[] sideLinks;
	short[] backLinks;
	short[] frontLinks;
	short[] extraLinks;
	byte faceX;
	byte faceY;
	byte turn;
	byte phase;

	int kind;



	private int pendingKind;

	protected boolean ready;
	protected boolean onBoard;
	protected boolean charged;
	protected boolean locked;
	protected boolean engaged;
	protected boolean visible;

	protected short targetId;

	protected short id;

	private boolean frozen;

	private int nextStep;

	private Piece savedLook;

	private boolean effecting;

	private int frame;




	public Piece(int kind)
	{
		this.kind = kind;
		init();
	}

	public Piece(int elevation, int col, int row, int id)
	{
		this.elevation = elevation;
		this.col = col;
		this.row = row;
		this.id = (short)id;
		this.kind = -1;
		init();
	}

	private final void init()
	{
		bodySprite = GameScreen.tileImages[4];
		removeSprite = GameScreen.getTileImage((short)2);
		removeSprite.setLooping(false);
		changeSprite = GameScreen.getTileImage((short)6);
		changeSprite.setLooping(false);
		lockSprites = new Sprite[2];
		lockSprites[0] = GameScreen.getTileImage((short)2);
		lockSprites[1] = GameScreen.getTileImage((short)2);
		lockSprites[0].setLooping(false);
		lockSprites[1].setLooping(false);
		destroySprite = GameScreen.getTileImage((short)5);
		destroySprite.setLooping(false);
		effectSprite = GameScreen.getTileImage((short)11);
		GameScreen.tileImages[64].setLooping(false);

		// frozen must be cleared before putOnBoard, because putOnBoard leaves onBoard false
		// while frozen is set.
		frozen = false;
		putOnBoard();
		charged = false;
		locked = false;
		targetId = -1;
		updateScreenPos();
		effecting = false;
		visible = true;
	}

	protected final void refresh()
	{
		putOnBoard();
		recomputeBlocked();
	}

	protected final void paint(Graphics g)
	{
		updateScreenPos();
		paintAt(g, screenX, screenY - 4);
	}

	protected final void paintAt(Graphics g, int px, int py)
	{
		//determine the body frame style
		int tileStyle;
		// hintPair may be null and is checked; selectedIds is read without a check, so it must
		// always be set.
		if(board.hintPair != null
		&& (id == board.hintPair[0] || id == board.hintPair[1]))
		{
			tileStyle = 5;
		}
		else if(id == board.selectedIds[0] || id == board.selectedIds[1])
		{
			tileStyle = 1;
		}
		else
		{
			tileStyle = charged ? 2 : (kind == 42 ? 6 : 0);
		}
		paintFrame(g, px, py, tileStyle);
	}

	protected final void paintFrame(Graphics g, int px, int py, int tileStyle)
	{
		switch(state)
		{
			case 0:
				drawBody(g, px, py, tileStyle);
				if(effecting)
				{
					GameScreen.tileImages[64].paint(g, px, py);
				}
				break;

			case 1:
				changeSprite.paint(g, px, py);
				break;

			case 2:
				removeSprite.paint(g, px, py);
				break;

			case 3:
				drawBody(g, px, py, tileStyle);
				lockSprites[0].paint(g, px, py);
				break;

			case 4:
				drawBody(g, px, py, tileStyle);
				lockSprites[1].paint(g, px, py);
				break;

			case 5:
				destroySprite.paint(g, px, py);
				break;

			case 6:
				drawBody(g, px, py, tileStyle);
				break;
		}
	}

	protected final void tick()
	{
		// frame++ yields the old value, so this resets to 0 once frame wraps from its maximum;
		// frame stays non-negative and frame % 3 in drawBody stays within 0..2.
		if(frame++ >= 0x7FFFFFFF)
			frame = 0;

		switch(state)
		{
			case 0:
				if(engaged)
				{
					if(effectSprite != null)
					{
						effectSprite.advance();
					}
				}
				if(effecting)
				{
					if(GameScreen.tileImages[64].isFinished())
					{
						GameScreen.tileImages[64].setFrame(0);
						effecting = false;
					}
					else
					{
						GameScreen.tileImages[64].advance();
					}
				}
				break;

			case 1:
				if(changeSprite.isFinished())
				{
					// A pendingKind of -1, set by replayTransform, keeps the current kind;
					// transformTo set kind to -1 until this point.
					if(pendingKind >= 0)
					{
						kind = pendingKind;
					}
					setState(0);
				}
				else
				{
					changeSprite.advance();
				}
				break;

			case 2:
				if(removeSprite.isFinished())
				{
					onBoard = false;
					// With nextStep 1 the piece just returns to idle. Otherwise it leaves its
					// board slot and scores 1 as a face, 10 as an extra face and 5 otherwise.
					if(nextStep == 1)
					{
						setState(0);
					}
					else
					{
						if(board.leavingPair[0] == this)
						{
							board.leavingPair[0] = null;
							if(isFace())
							{
								view.awardMatch(1, this);
							}
							else if(isExtraFace())
							{
								view.awardMatch(10, this);
							}
							else
							{
								view.awardMatch(5, this);
							}
						}
						else if(board.leavingPair[1] == this)
						{
							board.leavingPair[1] = null;
							if(isFace())
							{
								view.awardMatch(1, this);
							}
							else if(isExtraFace())
							{
								view.awardMatch(10, this);
							}
							else
							{
								view.awardMatch(5, this);
							}
						}
						view.onTileMatched(this);
						// With nextStep 2 the piece is removed without the end-of-move checks.
						if(nextStep != 2)
						{
							if(board.isIdle())
							{
								view.onMoveFinished(false);
								board.settle();

								// These kinds queue their special event first and check for level end
								// only if none is queued. Other kinds check level end first and queue
								// their event only if the level goes on.
								boolean eventFirst = kind == 114
												|| kind == 108
												|| kind == 101
												|| kind == 100;
								if(eventFirst)
								{
									if(!board.queueEvent(this))
									{
										view.checkLevelEnd();
									}
								}
								else if(!view.checkLevelEnd())
								{
									board.queueEvent(this);
								}
							}
						}
					}
				}
				removeSprite.advance();
				break;

			case 3:
			case 4:
				//advance frame
				int which = 0;
				if(state == 4)
					which = 1;
				if(!lockSprites[which].isFinished())
				{
					lockSprites[which].advance();
					break;
				}
				//fallthrough

			case 6:
				setState(0);
				break;

			case 5:
				if(destroySprite.isFinished())
				{
					// Restores the link that attachTo saved before relinking.
					if(savedLook != null)
					{
						Board.showLook(savedLook, this);
						savedLook = null;
					}
					setState(0);
				}
				else
				{
					destroySprite.advance();
				}
				break;
		}
	}



	protected final void playDestroy()
	{
		setState(5);
	}

	protected final void updateScreenPos()
	{
		// Example with layerShift 4: col 3, row 2 and elevation 1 give x = boardOffsetX + 24 - 4 and
		// y = boardOffsetY + 20 - 4.
		screenX = view.boardOffsetX + (col << 3) - elevation * GameScreen.layerShift;
		screenY = view.boardOffsetY + (row * 10) - elevation * GameScreen.layerShift;
	}

	/**
	 * Must stay in step with the screenY formula in updateScreenPos.
	 */
	public static final int isoY(int row, int elevation)
	{
		return GameScreen.current.boardOffsetY + (row * 10) - elevation * GameScreen.layerShift;
	}

	protected final void setState(int newState)
	{
		// Setting the current state again is ignored, so a running animation is not restarted from
		// frame 0.
		if(state == newState)
			return;

		switch(newState)
		{
			case 1:
				putOnBoard();
				changeSprite.setLooping(false);
				changeSprite.setFrame(0);
				break;
			case 2:
				removeSprite.setLooping(false);
				removeSprite.setFrame(0);
				break;
			case 3:
				lockSprites[0].setFrame(0);
				break;
			case 4:
				lockSprites[1].setFrame(0);
				break;
		}

		state = newState;
	}

	protected final void attachTo(Piece tile)
	{
		savedLook = Board.copyLook(this);
		Board.showLook(tile, this);
	}

	/**
	 * Board.groupOf puts each kind in one group at most, so the test order does not matter and the
	 * result is the same as getCategory.
	 */
	protected final int classify()
	{
		int ret = -1;
		if(Board.isCircle(kind))
		{
			ret = 1;
		}
		else if(Board.isCharacter(kind))
		{
			ret = 3;
		}
		else if(Board.isBamboo(kind))
		{
			ret = 2;
		}
		else if(Board.isFlower(kind))
		{
			ret = 4;
		}
		else if(Board.isHonour(kind))
		{
			ret = 5;
		}
		else if(Board.isSeason(kind))
		{
			ret = 6;
		}
		return ret;
	}


	protected final int getSubtype()
	{
		return isFace() ? Board.lookupSubtype(kind) : -1;
	}

	protected final void putOnBoard()
	{
		if(!frozen)
			onBoard = true;
	}

	protected final void takeOffBoard()
	{
		onBoard = false;
	}



	protected final void setFrozen()
	{
		frozen = true;
	}

	protected final boolean isFrozen()
	{
		return frozen;
	}

	protected final void decideNext()
	{
		if(view.isPlaying())
		{
			queueState(0);
		}
		else
		{
			queueState(1);
		}
	}

	/**
	 * nextStep is always stored, but the removal animation starts only if the piece is not already
	 * in it and can act.
	 */
	protected final void queueState(int next)
	{
		nextStep = next;
		if(state != 2 && onBoard)
		{
			setState(2);
		}
	}

	protected final void replayTransform()
	{
		pendingKind = -1;
		setState(1);
	}

	/**
	 * kind stays -1 while the transform animation plays; tick applies pendingKind when it ends.
	 */
	protected final void transformTo(int newKind)
	{
		kind = -1;
		pendingKind = newKind;
		setState(1);
	}

	protected final void setStart(int startX, int startY)
	{
		arrived = false;
		this.startX = startX;
		this.startY = startY;
		setRange(startX, startY);
	}

	protected final void reassign(int newKind)
	{
		if(effectSprite != null)
			effectSprite.setFrame(0);
		transformTo(newKind);
	}

	/**
	 * true sets locked and plays lock animation 3; false plays unlock animation 4. Readiness is
	 * recomputed afterwards.
	 */
	protected final void setLocked(boolean lock)
	{
		locked = lock;
		if(lock)
		{
			setState(3);
		}
		else
		{
			setState(4);
		}
		this.checkReady();
	}

	protected final void setRange(int min, int max)
	{
		minRange = min;
		maxRange = max;
	}

	protected final void setEnd(int x, int y)
	{
		endX = x;
		endY = y;
	}

	protected final boolean checkReady()
	{
		recomputeBlocked();
		return ready;
	}

	/**
	 * frozen overrides onBoard, even though putOnBoard already refuses to set it.
	 */
	protected final boolean isOnBoard()
	{
		if(frozen)
			return false;
		return onBoard;
	}

	protected final boolean isSelectable()
	{
		return checkReady() && isOnBoard() && !isBusy();
	}

	protected final boolean isReadyIdle()
	{
		return changeSprite.isFinished() && state == 0;
	}

	protected final boolean isBusy()
	{
		return state != 0;
	}


	protected final void resetAll()
	{
		refresh();
		setState(0);
		charged = false;
		targetId = -1;
		locked = false;
		engaged = false;
		effecting = false;
	}



	protected final void clearFlags()
	{
		locked = false;
		engaged = false;
		effecting = false;
		charged = false;
		targetId = -1;
		setState(0);
	}


	/**
	 * Leaves ready unchanged when the piece cannot act. Rules: locked means never ready; any
	 * active front link means not ready; otherwise ready if every side link or every back link is
	 * inactive. Negative entries are empty slots. All three link arrays must be non-null here.
	 */
	protected final void recomputeBlocked()
	{
		if(!isOnBoard())
			return;


		int i, t, open;


		//----- a locked piece is never ready -----
		if(locked)
		{
			ready = false;
			return;
		}



		Piece[] pcs = board.getPieces();

		//----- any active front link blocks -----
		for(i = frontLinks.length - 1; i >= 0; --i)
		{
			if((t = frontLinks[i]) >= 0
			&& pcs[t].isOnBoard())
			{
				ready = false;
				return;
			}
		}


		//----- ready if no side link is active -----
		open = 1;
		for(i = sideLinks.length - 1; i >= 0; --i)
		{
			if((t = sideLinks[i]) >= 0
			&& pcs[t].isOnBoard())
			{
				open = 0;
			}
		}
		if(open == 1)
		{
			ready = true;
			return;
		}


		//----- ready if no back link is active -----
		open = 1;
		for(i = backLinks.length - 1; i >= 0; --i)
		{
			if((t = backLinks[i]) >= 0
			&& pcs[t].isOnBoard())
			{
				open = 0;
			}
		}
		if(open == 1)
		{
			ready = true;
			return;
		}



		//----- otherwise, blocked -----
		ready = false;
	}


	/**
	 * Each active higher tile in a given direction covers one or two of four corners. The
	 * piece becomes invisible once all four are covered; a higher tile on the same cell covers all four.
	 */
	protected final void updateVisible()
	{
		if(frontLinks != null)
		{
			int corner0 = 0;
			int corner1 = 0;
			int corner2 = 0;
			int corner3 = 0;
			Piece above;
			for(int k = frontLinks.length - 1; k >= 0; --k)
			{
				short aboveId = frontLinks[k];
				if(aboveId >= 0
				&& (above = Board.getPiece(aboveId)).isOnBoard()
				&& !(above.isOnBoard() && above.state == 2))//a higher tile being removed is ignored
				{
					if(above.col > col)
					{
						if(above.row > row)
						{
							corner3 = 1;
						}
						else if(above.row < row)
						{
							corner1 = 1;
						}
						else
						{
							corner1 = corner3 = 1;
						}
					}
					else if(above.col < col)
					{
						if(above.row > row)
						{
							corner2 = 1;
						}
						else if(above.row < row)
						{
							corner0 = 1;
						}
						else
						{
							corner0 = corner2 = 1;
						}
					}
					else//above.col == col
					{
						if(above.row > row)
						{
							corner2 = corner3 = 1;
						}
						else if(above.row < row)
						{
							corner0 = corner1 = 1;
						}
						else
						{
							corner0 = corner1 = corner2 = corner3 = 1;
						}
					}
					if(corner0 != 0 && corner1 != 0 && corner2 != 0 && corner3 != 0)
					{
						visible = false;
						return;
					}
				}
			}
		}
		visible = true;
	}


	protected final int getCategory()
	{
		if(Board.isBamboo(kind))
		{
			return 2;
		}
		else if(Board.isCircle(kind))
		{
			return 1;
		}
		else if(Board.isCharacter(kind))
		{
			return 3;
		}
		else if(Board.isHonour(kind))
		{
			return 5;
		}
		else if(Board.isFlower(kind))
		{
			return 4;
		}
		else if(Board.isSeason(kind))
		{
			return 6;
		}
		else
		{
			return -1;
		}
	}



	private final void drawBody(Graphics g, int px, int py, int tileStyle)
	{
		//tile
		bodySprite.setFrame(tileStyle);

		// Styles 1 and 2 bob vertically by -1, 0 or +1 pixel with the frame counter.
		if(tileStyle == 1 || tileStyle == 2)
		{
			py += (frame % 3) - 1;
		}

		bodySprite.paint(g, px, py);

		//effect
		if(engaged && tileStyle != 1 && effectSprite != null)
			effectSprite.paint(g, px, py);


		//body
		if(kind < 80)//face strip
		{
			g.setClip(px + 2, py + 1, 17, 17);
			g.drawImage(GameScreen.tilesImage,
					px + 2 - kind * 17 - 1,
					py + 1 + 1,
					Graphics.LEFT | Graphics.TOP);
			// Restores the full-screen clip narrowed for the face cell.
			GameCanvas.clipToScreen(g);
		}
		else if(kind < 100)//extra face
		{
			GameScreen.tileImages[104].setFrame(kind - 80);
			GameScreen.tileImages[104].paint(g, px, py);
		}
		else//special tile
		{
			GameScreen.tileImages[0].setFrame(kind - 100);
			GameScreen.tileImages[0].paint(g, px, py);
		}
		if(locked)
		{
			GameScreen.tileImages[0].setFrame(15);
			GameScreen.tileImages[0].paint(g, px, py);
		}
	}

	/**
	 * Uses the same kind ranges as drawBody.
	 */
	private boolean isExtraFace()
	{
		return kind >= 80 && kind < 100;
	}


	protected final boolean isSpecial()
	{
		return kind >= 100;
	}



	protected final boolean isFace()
	{
		return kind < 80;
	}

	protected final void startEffect()
	{
		effecting = true;
		GameScreen.tileImages[64].setFrame(0);
		GameScreen.tileImages[64].setLooping(false);
	}
}
