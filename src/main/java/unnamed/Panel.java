package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The sprite engine. Its data file (the name given to the constructor, read from the jar root)
 * is text, one sprite id a line: "id width height anchorX anchorY frames ticks image", where the
 * image is a strip of the frames side by side and ticks is how many game ticks each frame lasts;
 * lines starting with '#' are comments. An id without a line gives a sprite of no size that draws
 * nothing.
 *
 * The engine keeps one image per id and notes which ids are in use: getSprite and loadSprite take
 * an id into use, releaseSprite gives it back. clear() drops the images of ids given back, flush()
 * loads the images of ids in use that are not loaded yet. A sprite whose image is missing loads it
 * when it is first painted.
 */
public final class Panel
{
	/**
	 * Ids run from 0 to 111; an id in the data file outside this range throws.
	 */
	private static final int COUNT = 112;

	private final String path;

	private boolean loaded;

	int[] width = new int[COUNT];
	int[] height = new int[COUNT];
	int[] anchorX = new int[COUNT];
	int[] anchorY = new int[COUNT];
	int[] frames = new int[COUNT];
	int[] ticks = new int[COUNT];

	private String[] imageNames = new String[COUNT];

	private Image[] images = new Image[COUNT];

	private boolean[] inUse = new boolean[COUNT];

	public Panel(String name)
	{
		path = "/" + name;
		for(int i = 0; i < COUNT; i++)
		{
			// An id without a data line keeps 1 frame of 1 tick, so Sprite timing still works for
			// it.
			frames[i] = 1;
			ticks[i] = 1;
		}
	}

	/**
	 * Reads the data file; later calls do nothing.
	 */
	public final void load()
	{
		if(loaded)
			return;
		// Set before reading, so a failed read is not tried again.
		loaded = true;
		StringBuffer text = new StringBuffer();
		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			int c;
			// Each byte becomes one char, so the data file must be plain ASCII.
			while((c = in.read()) != -1)
				text.append((char) c);
			in.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		String all = text.toString();
		String[] fields = new String[8];
		int pos = 0;
		while(pos < all.length())
		{
			int end = all.indexOf('\n', pos);
			if(end < 0)
				end = all.length();
			// trim drops the '\r' of CRLF line ends.
			String line = all.substring(pos, end).trim();
			pos = end + 1;
			if(line.length() == 0 || line.charAt(0) == '#')
				continue;
			// fields are separated by any run of blanks
			int i = 0;
			// The first eight fields are read; anything after them on the line is ignored.
			for(int f = 0; f < fields.length; f++)
			{
				while(line.charAt(i) <= ' ')
					i++;
				int start = i;
				while(i < line.length() && line.charAt(i) > ' ')
					i++;
				fields[f] = line.substring(start, i);
			}
			int id = Integer.parseInt(fields[0]);
			width[id] = Integer.parseInt(fields[1]);
			height[id] = Integer.parseInt(fields[2]);
			anchorX[id] = Integer.parseInt(fields[3]);
			anchorY[id] = Integer.parseInt(fields[4]);
			frames[id] = Integer.parseInt(fields[5]);
			ticks[id] = Integer.parseInt(fields[6]);
			imageNames[id] = fields[7];
		}
	}

	/**
	 * A new sprite of the id; its image is loaded by flush() or when first painted. Works before
	 * load(): the size and frames are known once the data file is read.
	 */
	public final Sprite getSprite(int id)
	{
		// Only marks the id; no image is loaded until flush() or the first paint.
		inUse[id] = true;
		return new Sprite(this, id);
	}

	/**
	 * A new sprite of the id with its data and image loaded at once.
	 */
	public final Sprite loadSprite(int id)
	{
		load();
		inUse[id] = true;
		// Loads the image now, so the first paint takes no load time.
		getImage(id);
		return new Sprite(this, id);
	}

	/**
	 * Gives the id back: its image stays in the cache until clear().
	 */
	public final void releaseSprite(int id)
	{
		// The image stays cached until clear().
		inUse[id] = false;
	}

	/**
	 * Drops the images of the ids given back.
	 */
	public final void clear()
	{
		for(int i = 0; i < COUNT; i++)
		{
			// Ids still in use keep their images.
			if(!inUse[i])
				images[i] = null;
		}
		System.gc();
	}

	/**
	 * Loads the images of the ids in use that are not loaded yet.
	 */
	public final void flush()
	{
		for(int i = 0; i < COUNT; i++)
		{
			if(inUse[i])
				getImage(i);
		}
	}

	/**
	 * The id's frame strip, loaded on first use; ids sharing one picture share the image.
	 */
	final Image getImage(int id)
	{
		if(images[id] == null && imageNames[id] != null)
		{
			// Ids naming the same image file share one Image, which is loaded only once.
			for(int i = 0; i < COUNT; i++)
			{
				if(images[i] != null && imageNames[id].equals(imageNames[i]))
				{
					images[id] = images[i];
					return images[id];
				}
			}
			// If loading gives null, the next call tries again.
			images[id] = GameCanvas.loadImage(imageNames[id]);
		}
		return images[id];
	}
}
