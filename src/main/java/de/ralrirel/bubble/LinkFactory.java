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
		GameLink host=null;
		try {
			if(isServer) {
				host=(GameLink)Class.forName("de.ralrirel.bubble.k").newInstance();
			} else {
				host=(GameLink)Class.forName("de.ralrirel.bubble.g").newInstance();
			}
		} catch(Throwable e) {
			throw e;
		}
		host.start2(con);
		return host;
	}
}
