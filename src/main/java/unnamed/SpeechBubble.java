package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpeechBubble
{
	public static SpeechBubble instance;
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
   	
   	protected final boolean drawLabel ( Graphics paramGraphics, String a_text, Sprite sender )
   	{
   		int hw = GraphicsContext.stringWidth ( 0, a_text + " " );
   		ticks++;
   		int line = a_text.indexOf ( ' ' );
   		int centerY = GameCanvas.screenHeight >> 1;
   		int centerX = GameCanvas.screenWidth + hw;
   		int leftX = -GraphicsContext.stringWidth ( 0, a_text );
   		int left = GameCanvas.screenWidth >> 1;
   		int right = GameCanvas.screenWidth >> 1;
   		
   		switch ( state )
   		{
   			case 0:
	   			left = Math.max ( centerX - 5 * ticks * ticks, GameCanvas.screenWidth >> 1 );
	   			right = Math.min ( leftX + ticks * ticks * 5, GameCanvas.screenWidth >> 1 );
	   			
	   			if ( left == ( GameCanvas.screenWidth >> 1 ) && right == left )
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
   				left -= ticks * ticks * 5;
   				right += ticks * ticks * 5;
   				
   				if ( left + ( hw >> 1 ) < 0 && right - GraphicsContext.stringWidth ( 0, a_text ) > GameCanvas.screenWidth )
   				{
		   			state = 3;
   					return true;
   				}
   				break;
   		}
   					
   		int h = GraphicsContext.fontHeight ( 0 ) * 3;
	   					
   		int t = paramGraphics.getColor ();
		
		paramGraphics.setColor ( 0x7135af );
	   
		paramGraphics.fillRect ( left - ( hw >> 1 ),  centerY - GraphicsContext.fontHeight ( 0 ), hw, h );
		paramGraphics.setColor ( 0x330836 );
		
		paramGraphics.drawRect ( left - ( hw >> 1 ),  centerY - GraphicsContext.fontHeight ( 0 ), hw, h );
		
		paramGraphics.setColor ( t );
	   
	   if ( line > 0 && line < a_text.length () && line <= ( a_text.length () >> 1 ) + 1 && line >= ( a_text.length () >> 1 ) - 1 )
	   {
		   String t1 = a_text.substring ( 0, line );
		   String t2 = a_text.substring ( line );
		   
		   int off = GraphicsContext.fontHeight ( 0 ) >> 1;
		   int oy2 = GraphicsContext.stringWidth ( 0, t2 ) >> 2;
				   
		   GraphicsContext.drawText ( 0, t1, left - oy2 - GraphicsContext.stringWidth ( 0, t1 ) /2 , centerY - off -  GraphicsContext.fontHeight ( 0 ) /2, 0x14 );
		   GraphicsContext.drawText ( 0, t2, left + oy2 - GraphicsContext.stringWidth ( 0, t2 ) /2, centerY + off - GraphicsContext.fontHeight ( 0 ) /2, 0x14 );
	   }
	   else
	   {
		   GraphicsContext.drawText ( 0, a_text, right - GraphicsContext.stringWidth ( 0, a_text )/2, centerY - GraphicsContext.fontHeight ( 0 ) / 2, 0x14 );
	   
   		}

   		return false;
   	}
}
