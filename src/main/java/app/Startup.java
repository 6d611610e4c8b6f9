package app;

import de.ralrirel.bubble.MusicPlayer;

/**
 * The start-up and exit steps that ScreenManager runs: init stops the music and then opens the
 * game; shutdown exits.
 */
public class Startup {

	/**
	 * Music starts from a stopped player; a track plays once a game has faded in.
	 */
	public static void stopMusic() {
		MusicPlayer.stopTrack();
	}

	/**
	 * Opens the game's first screen.
	 */
	public static void openGame() {
		ScreenManager.instance.startGame();
	}

	/**
	 * Ends the MIDlet.
	 */
	public static void exit() {
		ScreenManager.midlet.notifyDestroyed();
	}
}
