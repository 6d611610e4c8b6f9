/*
 * Static helpers for the MIDlet: screen navigation through a stack of displayables, start and exit
 * of GameLoop, full-screen and URL requests, error alerts, stream helpers and Base64 lookup
 * tables. midlet must be set before any display call, since show, back, launchUrl and showError
 * all go through it. show displays at once only while depth is zero and otherwise pushes onto
 * displayStack, which back pops; reset clears both. started and exiting gate start and
 * exitIfReady.
 */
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
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

public class AppManager {
	
	public static MIDlet midlet;
	public static int checksum = 28600;
    public static Screen screen;
	private static Stack displayStack = new Stack();
	public static AppManager instance = new AppManager();
	public static boolean started = false;
	public static boolean exiting = false;
	
	private static Displayable current;
	private static int depth;
	private static boolean displayed;
	/**
	 * Scratch space for skipFully; each call overwrites it and discards its contents.
	 */
	private static byte[] skipBuffer = new byte[32];
	private static boolean sonyEricsson = false;
	
	static {
		// Read once at class load; launchUrl uses the flag to end the MIDlet even when
		// platformRequest returns false.
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("SonyEricsson")) {
			sonyEricsson = true;
		}
	}
	
	/**
	 * Acts only after start has set started and only while exiting is false, which is set before
	 * GameLoop.exit; synchronized so two callers cannot both pass the check.
	 */
	public static synchronized void exitIfReady() {
		if (started && !exiting) {
			exiting = true;
			GameLoop.exit();
		}
	}

	/**
	 * Discards skipCount bytes in chunks of at most 32, so 70 bytes are read as 32, 32, then 6. A
	 * zero or negative count reads nothing, and a stream that ends early makes readFully throw
	 * EOFException.
	 */
	public static final void skipFully(DataInput din, int skipCount) throws IOException {
		while (skipCount > 0) {
			int len = Math.min(skipCount, skipBuffer.length);
	  		din.readFully(skipBuffer, 0, len);
	  		skipCount -= len;
		}
	}
	
	public static void stopGame() {
		GameLoop.stop();
	}
	
	/**
	 * Stopping first means GameLoop.start begins from a halted loop; once started is set, later
	 * calls do nothing.
	 */
	public void start() {
		if (!started) {
			started = true;
			stopGame();
			startGame();
		}
	}
	
	public void startMain() {
		((Main)midlet).showInitialScreen();
	}
	
	public static void startGame() {
		GameLoop.start();
	}
	
	public static void show(Display display, Displayable displayable) {
		displayed = true;
		
		// At depth zero the displayable is shown at once and remembered as current; at any other
		// depth it is only pushed, for back to show later.
		if (depth == 0) {
			current = displayable;
			Display.getDisplay(midlet).setCurrent(displayable);
		} else {
			displayStack.push(displayable);
		}
	}
	
	public static void reset() {
		depth = 0;
		current = null;
		displayStack.removeAllElements();
	}
	
	/**
	 * An Alert on top of the stack is shown over the entry beneath it, so an Alert must be pushed
	 * right after the screen it returns to. depth drops, but not below zero.
	 */
	public static void back() {
		Display display = Display.getDisplay(midlet);
		// Cleared first, so current stays null when the stack is empty and nothing new is shown.
		current = null;
		if (!displayStack.empty()) {
			current = (Displayable)displayStack.pop();
			if (current instanceof Alert) {
				Alert alert = (Alert)current;
				current = (Displayable)displayStack.pop();
				display.setCurrent(alert, current);
			} else {
				display.setCurrent(current);
			}
		}
		if (depth > 0) {
			depth--;
		}
	}
	
	public static boolean enableFullScreen(Canvas canvas) {
		String platform = System.getProperty("microedition.platform");
		// A platform string containing that model name skips the call and returns false; elsewhere
		// any Throwable from setFullScreenMode is swallowed and also gives false.
		if (platform == null || platform.indexOf("Nokia6600") == -1) {
			try {
				canvas.setFullScreenMode(true);
				return true;
			} catch (Throwable t) {
			}
		}
		return false;
	}
	
	public static boolean launchUrl(String url) {
		try {
			// The MIDlet is destroyed when platformRequest reports that it must exit before the
			// URL is handled, or always on the flagged platform; any exception, such as
			// ConnectionNotFoundException for an unsupported URL, yields false.
			if (midlet.platformRequest(url) || sonyEricsson) {
				midlet.notifyDestroyed();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static void showError(String label, Throwable t) {
		Alert alert = new Alert("error", label, null, AlertType.ERROR);
		// FOREVER keeps the alert up until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
	}
	
	public static DataInputStream wrapStream(byte[] buffer, int offset, int length) {
		return new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
	}
	
    public final static char[] base64Alphabet = new char[64];
    public final static byte[] base64Decode = new byte[128];
    
    static {
    	
        // Fills the standard Base64 alphabet in order: A to Z give 0 to 25, a to z 26 to 51, 0 to
        // 9 52 to 61, then + is 62 and / is 63.
        int index = 0;
    	for (char i = 'A'; i <= 'Z'; i++) base64Alphabet[index++] = i;
    	for (char i = 'a'; i <= 'z'; i++) base64Alphabet[index++] = i;
    	for (char i = '0'; i <= '9'; i++) base64Alphabet[index++] = i;
    	base64Alphabet[index++] = '+';
    	base64Alphabet[index++] = '/';

        // Every ASCII code outside the alphabet maps to -1, so base64Decode['='] is -1 while
        // base64Decode['/'] is 63.
        for (int i = 0; i < base64Decode.length; i++) {
            base64Decode[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            base64Decode[base64Alphabet[i]] = (byte)i;
        }
    }
}
