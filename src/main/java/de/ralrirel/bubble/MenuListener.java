package de.ralrirel.bubble;

/**
 * menuKey tells the listener which menu produced the selection.
 */
public interface MenuListener {
	/**
	 * gets called when one menu item has been selected by the user.
	 *
	 * If the user pressed the "back command", -1 is passed.
	 */
	public void onSelect(String menuKey,int selected);
}
