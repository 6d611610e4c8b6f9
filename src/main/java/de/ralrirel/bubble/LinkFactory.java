package de.ralrirel.bubble;

/**
 * Creates and starts the Bluetooth host or client link. Both link classes are
 * loaded by name.
 */
public class LinkFactory {
	/**
	 * Loads the host class when isServer is true, otherwise the client class, and starts it before
	 * returning. Load failures propagate to the caller.
	 */
	public static GameLink create(Connection con,boolean isServer) throws Throwable {
		GameLink link=null;
		try {
			if(isServer) {
				link=(GameLink)Class.forName("de.ralrirel.bubble.HostLink").newInstance();
			} else {
				link=(GameLink)Class.forName("de.ralrirel.bubble.ClientLink").newInstance();
			}
		} catch(Throwable e) {
			throw e;
		}
		link.start(con);
		return link;
	}
}
