package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animated sprite of the engine (Panel). The engine holds the id's size, anchor, frames and
 * image; each Sprite keeps its own current frame, so two sprites of one id animate apart. Frames
 * advance once per game tick through advance(), each frame lasting the id's ticks. A sprite loops
 * unless setLooping(false) makes it a one-shot, which then stops on its last frame and reports
 * isFinished().
 */
public final class Sprite
{
	/**
	 * Transforms 0..3 of paint: none, mirrored left to right, mirrored top to bottom, half turn.
	 */
	private static final int[] TRANSFORMS = new int[]{
		javax.microedition.lcdui.game.Sprite.TRANS_NONE,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT180
	};

	/**
	 * The engine that holds the id's size, anchor, timing and image.
	 */
	private final Panel engine;
	private final int id;
	private int frame;
	/** Ticks spent on the current frame. */
	private int ticks;
	private boolean looping = true;

	Sprite(Panel engine, int id)
	{
		this.engine = engine;
		this.id = id;
	}

	public final int getWidth()
	{
		return engine.width[id];
	}

	public final int getHeight()
	{
		return engine.height[id];
	}

	public final int getFrameCount()
	{
		return engine.frames[id];
	}

	public final int getFrame()
	{
		return frame;
	}

	/**
	 * Shows frame n from its start; a finished one-shot runs again from there.
	 */
	public final void setFrame(int n)
	{
		frame = n;
		ticks = 0;
	}

	/**
	 * true loops the animation, false plays it once up to the last frame.
	 */
	public final void setLooping(boolean loop)
	{
		looping = loop;
	}

	/**
	 * Ticks one run of the animation takes: frames times ticks per frame.
	 */
	public final int getDuration()
	{
		return engine.frames[id] * engine.ticks[id];
	}

	/**
	 * A one-shot is finished once its last frame has been shown for its ticks. A looping sprite
	 * never finishes.
	 */
	public final boolean isFinished()
	{
		// Example: 3 frames of 2 ticks finish after the last frame has run 2 ticks, 6 ticks in
		// all.
		return !looping && frame >= engine.frames[id] - 1 && ticks >= engine.ticks[id];
	}

	/**
	 * One game tick: moves to the next frame when the current one has lasted its ticks, wrapping
	 * to frame 0 when looping.
	 */
	public final void advance()
	{
		// A finished one-shot stays on its last frame until setFrame.
		if(isFinished())
			return;
		// The frame changes on the tick that makes ticks reach the id's count.
		if(++ticks < engine.ticks[id])
			return;
		// On the last frame without looping, ticks keeps counting until isFinished holds.
		if(frame < engine.frames[id] - 1)
		{
			frame++;
			ticks = 0;
		}
		else if(looping)
		{
			frame = 0;
			ticks = 0;
		}
	}

	public final void paint(Graphics g, int x, int y)
	{
		paint(g, x, y, 0);
	}

	/**
	 * Draws the current frame with the sprite's anchor at x,y, within the current clip. Mirroring
	 * turns about the anchor, so a piece anchored at its right edge drawn mirrored at the right side
	 * of a box lines up with the plain one at the left side.
	 */
	public final void paint(Graphics g, int x, int y, int transform)
	{
		Image image = engine.getImage(id);
		if(image == null)
			return;
		int w = engine.width[id];
		int h = engine.height[id];
		// Bit 0 mirrors left to right: the anchor is counted from the right edge, so with w 20 and
		// anchorX 20 the mirrored image starts at x.
		int left = (transform & 1) == 0 ? x - engine.anchorX[id] : x - (w - engine.anchorX[id]);
		// Bit 1 mirrors top to bottom the same way from the bottom edge.
		int top = (transform & 2) == 0 ? y - engine.anchorY[id] : y - (h - engine.anchorY[id]);
		// Frames sit side by side in the strip, frame n at x = n * w; frame must stay below the
		// frame count.
		g.drawRegion(image, frame * w, 0, w, h, TRANSFORMS[transform], left, top, Graphics.LEFT | Graphics.TOP);
	}
}
