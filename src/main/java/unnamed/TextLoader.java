package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Where the texts of the chosen language are read from, and the string list reader of "/lang".
 */
public final class TextLoader
{
	/** The text file of the chosen language, "/text__<code>.txt"; read by Initializer.loadTexts. */
	public static String path;

	/**
	 * Reads a string list: an unsigned short count, then that many writeUTF strings. "/lang"
	 * starts with the list of language codes.
	 */
	public static String[] readStrings(DataInputStream in) throws IOException
	{
		// The count is unsigned, 0 to 65535; a zero count gives an empty array.
		String[] result = new String[in.readUnsignedShort()];
		for (int i = 0; i < result.length; i++)
		{
			// Each entry is a two-byte length followed by modified UTF-8, as
			// DataOutputStream.writeUTF writes it.
			result[i] = in.readUTF();
		}
		return result;
	}
}
