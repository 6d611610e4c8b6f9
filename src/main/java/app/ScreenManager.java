package app;

import de.ralrirel.bubble.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Static holder for the MIDlet, the queued-screen stack and the startup and shutdown flags shared
 * by the whole app.
 */
public class ScreenManager {

	public static MIDlet midlet;
	public static int seed = 34535;
	public static AppController game;
	private static Stack screenStack = new Stack();

	public static ScreenManager instance = new ScreenManager();
	public static boolean started = false;
	public static boolean shuttingDown = false;
	/**
	 * Holds the currently shown displayable.
	 */
	private static Displayable currentDisplayable;
	/**
	 * Nesting depth; while non-zero, shown screens are queued on the stack instead.
	 */
	private static int screenDepth;
	private static boolean screenShown;
	private static byte[] buffer = new byte[32];
	
	public static void stopMusic() {
		Startup.stopMusic();
	}
	
	public static void openGame() {
		Startup.openGame();
	}
	
	/**
	 * Runs Startup.exit at most once, and only after init has set started. shuttingDown is set
	 * before the exit, so any later call returns at once; synchronized keeps two concurrent
	 * calls from both exiting.
	 */
	public static synchronized void shutdown() {
		if (!started || shuttingDown) {
			// started or not?
			return;
		}
		shuttingDown = true;
		Startup.exit();
	}

	/**
	 * At depth zero the screen is shown at once; otherwise it is queued and back() shows it later.
	 */
	public static void show(Display display, final Displayable screen) {
		screenShown = true;
		if (screenDepth == 0) {
			currentDisplayable = screen;
			Display.getDisplay(midlet).setCurrent(screen);
		} else {
			screenStack.push(screen);
		}
	}

	/**
	 * Show Alert to user followed by the given screen.
	 * 
	 * @param display
	 * @param alert
	 * @param screen
	 *            the screen to return to if the alter is closed.
	 */
	public static void showAlert(Display display, final Alert alert, final Displayable screen) {
		screenShown = true;
		if (screenDepth == 0) {
			currentDisplayable = screen;
			Display.getDisplay(midlet).setCurrent(alert, screen);
		} else {
			// The screen is pushed before the alert so that back() pops the alert first and finds
			// its follow-up screen right below it.
			screenStack.push(screen);
			screenStack.push(alert);
		}			
	}

	public static void reset() {
		screenDepth = 0;
		currentDisplayable = null;
		screenStack.removeAllElements();
	}

	/**
	 * Shows the top queued entry; an Alert on top is always paired with the screen under it. On an
	 * empty stack nothing is shown and currentDisplayable stays null; the depth drops, but not
	 * below zero.
	 */
	public static void back() {
		Display display = Display.getDisplay(midlet);
		currentDisplayable = null;
		if (!screenStack.empty()) {
			currentDisplayable = (Displayable) screenStack.pop();
			if (currentDisplayable instanceof Alert) {
				Alert alert = (Alert) currentDisplayable;
				currentDisplayable = (Displayable) screenStack.pop();
				display.setCurrent(alert, currentDisplayable);
			} else {
				display.setCurrent(currentDisplayable);				
			}
		} 
		if (screenDepth > 0) {
			screenDepth--;
		}
	}
	
	/**
	 * Devices whose platform name contains "Nokia6600" get false without trying. Throwable is
	 * caught so errors from setFullScreenMode, not only exceptions, also give false.
	 */
	public static boolean enableFullScreen(Canvas canvas) {
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.indexOf("Nokia6600") != -1) {
			// N6600
			return false;
		}
		try {
			canvas.setFullScreenMode(true);
			return true;
		} catch (Throwable e) {
			return false;
		}		
	}

	private static boolean isSonyEricsson;
	static {
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("SonyEricsson")) {
			isSonyEricsson = true;
		}		
	}

	/**
	 * platformRequest returns true when the MIDlet must exit before the request can be served;
	 * Sony Ericsson devices always exit. True is returned even after notifyDestroyed; false only
	 * when the request throws.
	 */
	public static boolean openUrl(String url) {
		try {
			if (midlet.platformRequest(url)
				|| isSonyEricsson) {
				midlet.notifyDestroyed();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Without a follow-up screen the display returns to the previous screen once the alert is
	 * dismissed; this bypasses the screen stack.
	 */
	public static void showError(String text, Throwable e) {
		Alert alert = new Alert("error", text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
	}
	
	public static DataInputStream newDataStream(byte[] data, int offset, int length) {
		return new DataInputStream(new ByteArrayInputStream(data, offset, length));
	}

	/**
	 * Only the first call stops the music and opens the game, so later startApp calls, such as on
	 * resume, do nothing. shutdown depends on started being set here.
	 */
	public void init() {
		if (!started) {
			started = true;
			stopMusic();
			openGame();
		}
	}
	
	public void startGame() {
		((Main) midlet).initialize();
	}
	
	/**
	 * Skip a given number of bytes.
	 * 
	 * @param in
	 *            the input stream.
	 * @param len
	 *            the length.
	 * @throws IOException
	 *             in case of a data reading error.
	 */
	public static final void discardBytes(DataInput in, int len) throws IOException {
		// Reads through the shared 32-byte buffer, so this is not for concurrent use. For example,
		// len 70 reads 32, 32, then 6. Zero or negative len reads nothing; a stream ending early
		// throws EOFException.
		while (len > 0) {
			int chunk = Math.min(len, buffer.length);
			in.readFully(buffer, 0, chunk);
			len -= chunk;
		}
	}

	/**
	 * Base64 alphabet, indexed by 6-bit value.
	 */
	public static final char[] base64Chars = new char[64];
	static {
		// The fill order gives A-Z indices 0-25, a-z 26-51, 0-9 52-61, '+' 62 and '/' 63; k ends
		// at 64.
		int k = 0;
		for (char i = 'A'; i <= 'Z'; i++) {
			base64Chars[k++] = i;
		}
		for (char i = 'a'; i <= 'z'; i++) {
			base64Chars[k++] = i;
		}
		for (char i = '0'; i <= '9'; i++) {
			base64Chars[k++] = i;
		}
		base64Chars[k++] = '+';
		base64Chars[k++] = '/';
	}

	/**
	 * Map a character to it's position in a base64 char array.
	 */
	public static final byte[] base64Decode = new byte[128];
	static {
		// Characters outside the alphabet map to -1. The table covers only 0-127, so a char must
		// be range-checked before indexing. For example, 'a' maps to 26.
		for (int i = 0; i < base64Decode.length; i++) {
			base64Decode[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			base64Decode[base64Chars[i]] = (byte) i;
		}
	}

}
