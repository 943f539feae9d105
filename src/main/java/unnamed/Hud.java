/*
 * Draws the shared menu and HUD pieces: the mirrored menu background, soft-key buttons, a label
 * with animated side arrows, bobbing arrows and a segmented progress bar. All images, sprites and
 * fonts live in static fields, so loadAssets, loadProgressBarImages and loadMenuBackgrounds must
 * run before the draw methods that read them, or those reads hit null. Most draw methods first
 * reset the clip to the screen, and drawProgressBar narrows it and then resets it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud
{

	private static Image[] progressBarImages;

	private static Image menuBg;
	private static Image menuBgMid;
	public static Image menuBgLow;

	public static Sprite leftArrow;
	public static Sprite rightArrow;

	public static Image arrowVer;
	public static Image arrowHor;


	/**
	 * Eight text layouts indexed by style; every text drawn in this class uses index 1.
	 */
	private static TextLayout[] fonts = new TextLayout[8];


	/* ------------------ load ------------------ */
	public static void loadAssets()
	{
		// Each layout is built and reset before index 1 gets its tighter tracking of -1.
		for(int i = fonts.length - 1; i >= 0; --i)
		{
			fonts[i] = new TextLayout(i);
			fonts[i].reset();
		}
		fonts[1].setTracking(-1);

		arrowVer = GameCanvas.loadImage("/arrow_ver.png");
		arrowHor = GameCanvas.loadImage("/arrow_hor.png");

		// Buttons must exist before drawSoftKeys reads StateHolder.buttons, including index 4 for
		// padding.
		StateHolder.initButtons();
		leftArrow = MenuController.instance.engine.loadSprite(105);
		rightArrow = MenuController.instance.engine.loadSprite(106);
	}

	public static final void loadProgressBarImages()
	{
		progressBarImages = new Image[4];
		for(int i = 0; i < progressBarImages.length; ++i)
		{
			progressBarImages[i] = GameCanvas.loadImage("/a06_" + (i + 1) + ".png");
		}
	}


	public static final void loadMenuBackgrounds()
	{
		menuBg = GameCanvas.loadImage("/menuBg.png");
		menuBgMid = GameCanvas.loadImage("/menuBg1.png");
		menuBgLow = GameCanvas.loadImage("/menuBg2.png");
	}


	public static void drawMenuBackground(Graphics g)
	{
		GameCanvas.clipToScreen(g);

		//background
		g.setColor(0x000000);
		g.fillRect(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The left half starts at half the screen width minus the image width, so it ends at the
		// centre and its mirrored copy starts there. Example: width 176 and image 60 give imgX 28
		// and the copy at 88.
		int imgX = (GameCanvas.screenWidth>> 1) - menuBg.getWidth();
		int imgY = (GameCanvas.screenHeight - menuBg.getHeight()) >> 1;
		g.drawImage(menuBg, imgX, imgY, Graphics.LEFT | Graphics.TOP);
		GameCanvas.drawSprite(g, menuBg,
			0,0,menuBg.getWidth(),menuBg.getHeight(),
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, imgX + menuBg.getWidth(), imgY, 0);

		// The middle strip sits at the top-left corner, and its mirrored copy is right-aligned to
		// the screen edge.
		g.drawImage(menuBgMid,
				0, 0, Graphics.LEFT | Graphics.TOP);
		GameCanvas.drawSprite(g, menuBgMid,
			0,0,(menuBgMid.getWidth()),(menuBgMid.getHeight()),
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
			GameCanvas.screenWidth - menuBgMid.getWidth(),
			0,
			0);

		// In state 22 the lower strip is not drawn.
		if(MenuController.lastState != 22)
		{
			g.drawImage(menuBgLow,
					imgX, GameCanvas.screenHeight - menuBgLow.getHeight(),
					Graphics.LEFT | Graphics.TOP);
			GameCanvas.drawSprite(g, menuBgLow,
				0,0,menuBgLow.getWidth(),menuBgLow.getHeight(),
				javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
				imgX + menuBgLow.getWidth(),
				GameCanvas.screenHeight - menuBgLow.getHeight(),
				0);
		}
	}

	public static void drawDialogButtons(Graphics g, String lbLeft, String lbRight)
	{
		GameCanvas.clipToScreen(g);
		drawSoftKeys(g, buttonKind(lbLeft), buttonKind(lbRight), true);
	}

	/**
	 * Matching ignores case and tests only the suffix, so "Play again? NO" maps to 2. Mapping: OK
	 * or YES gives 0, CANCEL, NO or EXIT give 2, BACK gives 1, BUY gives Integer.MIN_VALUE,
	 * anything else gives -1.
	 */
	private static int buttonKind(String action)
	{
		if(action.toUpperCase().endsWith("OK") || action.toUpperCase().endsWith("YES"))
		{
			return 0;
		}
		else if(action.toUpperCase().endsWith("CANCEL") || action.toUpperCase().endsWith("NO")
				|| action.toUpperCase().endsWith("EXIT"))
		{
			return 2;
		}
		else
		{
			if(action.toUpperCase().endsWith("BACK"))
			{
				return 1;
			}
			else if(action.toUpperCase().endsWith("BUY"))
			{
				return Integer.MIN_VALUE;
			}
			else
			{
				return -1;
			}
		}
	}


	public static void drawLabelWithArrows(Graphics g, String label, boolean showArrows, int x, int y)
	{
		GameCanvas.clipToScreen(g);

		TextLayout font = fonts[1];
		font.drawCentered(g, label, y + ((fonts[1].lineHeight()- font.lineHeight()) >> 1));

		if(showArrows)
		{
			int midX = GameCanvas.screenWidth >> 1;
			int textWidth = font.textWidth(label);
			// Each arrow sits 5 pixels outside the label's half-width from the screen centre.
			leftArrow.paint(g, midX - (textWidth >> 1) - leftArrow.getWidth() - 5, y);
			rightArrow.paint(g, midX + (textWidth >> 1) + 5, y);

			rightArrow.advance();
			leftArrow.advance();
		}
	}


	public static int getWideTextWidth()
	{
		// Six wide glyphs give a width for reserving room for short text.
		return fonts[1].textWidth("WWWWWW");
	}

	public static int getFontHeight()
	{
		return fonts[1].lineHeight();
	}


	public static void drawVerArrow(Graphics g, int frame, int x, int y)
	{
		int w = arrowVer.getWidth();
		int h = arrowVer.getHeight();
		int ox = x - (w >> 1);
		// Even frames draw the image as is and odd frames flip it, so alternating frames point the
		// arrow the other way.
		int flip = frame % 2 == 0 ? javax.microedition.lcdui.game.Sprite.TRANS_NONE : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
		// % binds before >>, so ticks 0 to 5 give offsets 0,0,1,1,2,2, a slow three-step bob.
		int offset = MenuController.instance.stateTicks % 6 >> 1;
		GameCanvas.drawSprite(g, arrowVer, 0, 0,
				w, h,
				flip,
				ox, y + offset,
				Graphics.LEFT | Graphics.TOP );
	}

	public static int getVerArrowHeight()
	{
		return arrowVer.getHeight();
	}

	public static void drawHorArrow(Graphics g, int frame, int x, int y)
	{
		int w = arrowHor.getWidth();
		int h = arrowHor.getHeight();
		// Unlike drawVerArrow, the image is centred on both x and y.
		int oy = y - (h >> 1);
		int ox = x - (w >> 1);
		int flip = frame % 2 == 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		GameCanvas.drawSprite(g, arrowHor, 0, 0,
				w, h,
				flip,
				ox, oy,
				Graphics.LEFT | Graphics.TOP );
	}

	public static void drawSoftKeys(Graphics g, int typeLeft, int typeRight, boolean controlSprites)
	{
		int pad = (StateHolder.buttons[4].getWidth() >> 1);
		// For Integer.MIN_VALUE on the left a text label is drawn instead of a button sprite.
		// Other negative kinds draw nothing.
		if(typeLeft == Integer.MIN_VALUE)
			fonts[1].drawText(g, Initializer.texts[69], 1, GameCanvas.screenHeight - StateHolder.buttonHeight + 3);
		if(typeLeft >= 0)
			StateHolder.buttons[typeLeft].paint(g,
				pad + 1,
				GameCanvas.screenHeight - StateHolder.buttonHeight / 2 + StateHolder.buttons[typeLeft].getHeight() / 2);
		if(typeRight >= 0)
			StateHolder.buttons[typeRight].paint(g,
				GameCanvas.screenWidth - 1 - pad,
				GameCanvas.screenHeight - StateHolder.buttonHeight / 2 + StateHolder.buttons[typeRight].getHeight() / 2);
	}



	public static void drawProgressBar(Graphics g, int progress, int top)
	{
		GameCanvas.clipToScreen(g);

		int FRAME = 0;
		int CAP = 1;
		int BAR = 2;
		int HEAD = 3;

		int gaugeWidth = progressBarImages[FRAME].getWidth();

		// - binds before >>, so this centres the gauge. Example: screen 176 and gauge 120 give 28.
		int frameLeft = GameCanvas.screenWidth - gaugeWidth >> 1;

		int[] trimAmount =
		{
			4,//left
			5,//top
			9 //head rise
		};



		//draw frame
		g.drawImage(progressBarImages[FRAME],
			frameLeft, top,
			Graphics.LEFT | Graphics.TOP);


		int innerLeft = frameLeft + trimAmount[0];
		int innerTop = top + trimAmount[1];


		int innerWidth = gaugeWidth - (trimAmount[0] << 1);
		// progress is a percent of the inner width. Example: gauge 120 leaves inner 112, and 50
		// gives fillWidth 56.
		int fillWidth = innerWidth * progress / 100;

		//clip to the inner area inside the trimmed frame
		g.setClip(innerLeft, innerTop, fillWidth, progressBarImages[BAR].getHeight());
		g.drawImage(progressBarImages[CAP],
			innerLeft, innerTop,
			Graphics.LEFT | Graphics.TOP);

		//draw bar
		int capWidth = progressBarImages[CAP].getWidth();
		int middleWidth = fillWidth - capWidth;
		// Once full, the middle run leaves room for a cap at each end.
		if(fillWidth >= innerWidth)
			middleWidth = innerWidth - (capWidth << 1);


		g.drawImage(progressBarImages[CAP],
			innerLeft, innerTop,
			Graphics.LEFT | Graphics.TOP);

		g.setClip(innerLeft + capWidth, innerTop, middleWidth, progressBarImages[BAR].getHeight());
		int segmentWidth = progressBarImages[BAR].getWidth();
		// One extra segment covers the partial remainder; the clip trims its overflow.
		int segmentCount = middleWidth / segmentWidth + 1;
		for(int i = 0; i < segmentCount; ++i)
		{
			g.drawImage(progressBarImages[BAR],
				innerLeft + capWidth + (i * segmentWidth), innerTop,
				Graphics.LEFT | Graphics.TOP);
		}


		// The mirrored right cap sits at the far inner end but is clipped to fillWidth, so it
		// shows only once the fill reaches it.
		g.setClip(innerLeft, innerTop, fillWidth, progressBarImages[BAR].getHeight());
		g.drawRegion(progressBarImages[CAP],
			0, 0,
			progressBarImages[CAP].getWidth(), progressBarImages[CAP].getHeight(),
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
			innerLeft + innerWidth - progressBarImages[CAP].getWidth(), innerTop,
			Graphics.LEFT | Graphics.TOP);
		//draw head
		GameCanvas.clipToScreen(g);
		// The clip is reset first so the head, centred on the fill edge and raised 9 pixels above
		// the frame, is not cut off.
		g.drawImage(progressBarImages[HEAD],
			innerLeft + fillWidth - (progressBarImages[HEAD].getWidth() >> 1), top - trimAmount[2],
			Graphics.LEFT | Graphics.TOP);
	}



	public static TextLayout getFont(int index)
	{
		return fonts[index];
	}
}
