package app;

import de.ralrirel.bubble.MusicPlayer;

/**
 * The start-up and exit steps that ScreenManager runs: init starts the music and then the sounds,
 * which opens the game; finishStart launches the exit.
 */
public class Startup {

	/**
	 * Music starts from a stopped player; a track plays once a game has faded in.
	 */
	public static void startMusic() {
		MusicPlayer.stopTrack();
	}

	/**
	 * Opens the game's first screen.
	 */
	public static void startSounds() {
		ScreenManager.instance.startGame();
	}

	/**
	 * Ends the MIDlet.
	 */
	public static void launch() {
		ScreenManager.midlet.notifyDestroyed();
	}
}
