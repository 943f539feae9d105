/*
 * Animates a label for drawLabel, which is called once per frame: the box flies in from the right
 * while the text flies in from the left, both accelerating until they meet at the screen centre.
 * The label then holds for about ten ticks and flies out, and drawLabel returns true once both
 * have left the screen. reset rewinds the animation for the next label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpeechBubble
{
	public static SpeechBubble instance;
	/**
	 * 0 entering, 1 holding, 2 leaving, 3 after the label has gone.
	 */
	private int state;
	private int ticks = 0;
	
	SpeechBubble ( int a )
	{
		
	}
	
   	public final void reset()
   	{
   		ticks = 0;
   		state = 0;
   	}
   	
   	/**
   	 * Positions are rebuilt from ticks on every call, so only state and ticks carry over between
   	 * frames.
   	 */
   	protected final boolean drawLabel ( Graphics g, String text, Sprite icon )
   	{
   		int boxWidth = GraphicsContext.stringWidth ( 0, text + " " );
   		ticks++;
   		int split = text.indexOf ( ' ' );
   		int centerY = GameCanvas.screenHeight >> 1;
   		int boxStartX = GameCanvas.screenWidth + boxWidth;
   		int textStartX = -GraphicsContext.stringWidth ( 0, text );
   		int boxX = GameCanvas.screenWidth >> 1;
   		int textX = GameCanvas.screenWidth >> 1;
   		
   		switch ( state )
   		{
   			case 0:
	   			// Distance grows as 5 * ticks squared, e.g. 80 px at tick 4, and is clamped at the
	   			// centre.
	   			boxX = Math.max ( boxStartX - 5 * ticks * ticks, GameCanvas.screenWidth >> 1 );
	   			textX = Math.min ( textStartX + ticks * ticks * 5, GameCanvas.screenWidth >> 1 );
	   			
	   			// Holding starts only when both the box and the text have reached the centre.
	   			if ( boxX == ( GameCanvas.screenWidth >> 1 ) && textX == boxX )
	   			{
	   				ticks = 0;
	   				state = 1;
	   			}

	   			break;
   			case 1:
   				if ( ticks > 10 )
   				{
   					ticks = 0;
   					state = 2;
   				}
   				break;
   			case 2:
   				boxX -= ticks * ticks * 5;
   				textX += ticks * ticks * 5;
   				
   				if ( boxX + ( boxWidth >> 1 ) < 0 && textX - GraphicsContext.stringWidth ( 0, text ) > GameCanvas.screenWidth )
   				{
		   			state = 3;
   					return true;
   				}
   				break;
   		}
   					
   		int h = GraphicsContext.fontHeight ( 0 ) * 3;
	   					
   		int oldColor = g.getColor ();
		
		g.setColor ( 0x7135af );
	   
		g.fillRect ( boxX - ( boxWidth >> 1 ),  centerY - GraphicsContext.fontHeight ( 0 ), boxWidth, h );
		g.setColor ( 0x330836 );
		
		g.drawRect ( boxX - ( boxWidth >> 1 ),  centerY - GraphicsContext.fontHeight ( 0 ), boxWidth, h );
		
		g.setColor ( oldColor );
	   
	   // The text is split into two lines at its first space when that space lies within one
	   // character of the middle; the second part keeps its leading space, and the two lines are
	   // offset sideways by a quarter of its width.
	   if ( split > 0 && split < text.length () && split <= ( text.length () >> 1 ) + 1 && split >= ( text.length () >> 1 ) - 1 )
	   {
		   String first = text.substring ( 0, split );
		   String second = text.substring ( split );
		   
		   int off = GraphicsContext.fontHeight ( 0 ) >> 1;
		   int shift = GraphicsContext.stringWidth ( 0, second ) >> 2;
				   
		   GraphicsContext.drawText ( 0, first, boxX - shift - GraphicsContext.stringWidth ( 0, first ) /2 , centerY - off -  GraphicsContext.fontHeight ( 0 ) /2, Graphics.LEFT | Graphics.TOP );
		   GraphicsContext.drawText ( 0, second, boxX + shift - GraphicsContext.stringWidth ( 0, second ) /2, centerY + off - GraphicsContext.fontHeight ( 0 ) /2, Graphics.LEFT | Graphics.TOP );
	   }
	   else
	   {
		   GraphicsContext.drawText ( 0, text, textX - GraphicsContext.stringWidth ( 0, text )/2, centerY - GraphicsContext.fontHeight ( 0 ) / 2, Graphics.LEFT | Graphics.TOP );
	   
   		}

   		return false;
   	}
}
