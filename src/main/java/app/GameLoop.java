package app;

/**
 * The loop AppManager stops, starts and exits; running tells whether it is started.
 */
public class GameLoop {

	public static boolean running = false;

	public static void stop() {
		running = false;
	}

	/**
	 * Opens the game's first screen.
	 */
	public static void start() {
		running = true;
		AppManager.instance.startMain();
	}

	/**
	 * Ends the MIDlet.
	 */
	public static void exit() {
		running = false;
		AppManager.midlet.notifyDestroyed();
	}
}
