package unnamed;

/**
 * A confirm box (type CONFIRMBOX): its title, its TEXT wrapped and centred as in a text field,
 * and its soft keys. handleKeys gives "OK" for fire or the left soft key and "CANCEL" for the
 * right one (a tap in a bottom corner counts as that soft key); getScreenName tells which box
 * answered. setText("") leaves the box without text.
 */
public final class Dialog extends TextItem
{
	/**
	 * Adds nothing to TextItem; the box is built wholly from def.
	 */
	public Dialog(MenuDef def)
	{
		super(def);
	}
}
