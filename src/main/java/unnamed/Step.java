package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A board event that runs over several ticks (GameScreen state 4): it draws the board its own way
 * and tells when it is done. Board.overlay holds the running one.
 */
interface Step
{
	void paint(Graphics g);

	/**
	 * Stays false for every tick in which the event still has more to run.
	 */
	boolean isFinished();
}
