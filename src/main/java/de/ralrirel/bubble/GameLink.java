package de.ralrirel.bubble;

/**
 * All link objects are capable of transferring data, and displaying the
 * connected pane.
 */
public interface GameLink {
	/**
	 * Connects to the remote player and shows GUI for the connection screen.
	 */
	public void start(Connection listener) throws Exception;

	/**
	 * Closes a client- or server connection.
	 */
	public void stop();
}
