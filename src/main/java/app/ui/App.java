/*
 * Holds application-wide static state: the running MIDlet, the script engine, handlers keyed by
 * integer type, and a stack of screens for back navigation. start() restarts the services once.
 * shutdown() asks the script engine to stop at most once, and only after a start. show(), back()
 * and reset() decide which Displayable is current. Base64 lookup tables are built when the class
 * loads, and small stream helpers share one scratch buffer.
 */
package app.ui;

import de.ralrirel.bubble.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class App {
	public static MIDlet midlet;
	public static int code = 0x6FB9; // 28601

	public static Engine engine;

	private static Hashtable handlers;

	private static Stack screens;

	public static App instance = new App();

	public static boolean started;
	public static boolean shutdownRequested;

	private static Displayable current;
	/**
	 * While zero, show() displays a screen at once; while positive, it only stacks the screen for
	 * a later back().
	 */
	private static int depth;
	private static boolean screenSet;

	/**
	 * Scratch space for skipBytes; its 32-byte length sets the largest chunk read per step.
	 */
	private static byte[] buffer;

	/**
	 * The table for the BASE64 encoding. Default is the "usual" ASCII
	 * representation.
	 */
	public final static char[] ALPHABET;

	/** The reverse table for the BASE64 decoding. */
	public final static byte[] DECODE;

	static {
		screens = new Stack();
		handlers = new Hashtable();
		buffer = new byte[32];

		// initialisiert Alphabet
		ALPHABET = new char[64];

		// Entries are filled in the order A-Z, a-z, 0-9, '+', '/', so each character's index is
		// its 6-bit value, e.g. 'a' is 26 and '0' is 52.
		int i = 0;

		for (char c = 'A'; c <= 'Z'; ++c) {
			ALPHABET[i++] = c;
		}

		for (char c = 'a'; c <= 'z'; ++c) {
			ALPHABET[i++] = c;
		}

		for (char c = '0'; c <= '9'; ++c) {
			ALPHABET[i++] = c;
		}

		ALPHABET[i++] = '+';
		ALPHABET[i++] = '/';

		// initialisiert DECODE
		DECODE = new byte[128];

		// Every ASCII code outside the alphabet maps to -1, so an invalid character can be told
		// apart from value 0.
		for (int j = 0; j < DECODE.length; ++j) {
			DECODE[j] = -1;
		}

		for (int j = 0; j < 64; ++j) {
			DECODE[ALPHABET[j]] = (byte) j;
		}

	}

	public static void startServices() {
		ScriptEngine.start();
		Scheduler.init(Thread.MAX_PRIORITY);
		Loader.init(8);
	}

	public static void stopServices() {
		ScriptEngine.stop();
	}

	public static synchronized void shutdown() {
		// The flags make repeated calls, or a call before start(), do nothing; synchronized keeps
		// two threads from both passing the check.
		if (started && !shutdownRequested) {
			shutdownRequested = true;
			ScriptEngine.shutdown();
		}
	}

	public static void register(int type, Handler task) {
		// Registering the same type again replaces the earlier handler; handlerFor returns null
		// for an unregistered type.
		handlers.put(new Integer(type), task);
	}

	public static Handler handlerFor(int type) {
		return ((Handler) handlers.get(new Integer(type)));
	}

	public static void show(Display display, Displayable screen) {
		screenSet = true;

		if (depth == 0) {
			current = screen;
			Display.getDisplay(midlet).setCurrent(screen);
		} else {
			screens.push(screen);
		}
	}

	/**
	 * Resets the navigation depth and clears the navigation stack.
	 */
	public static void reset() {
		depth = 0;
		current = null;
		screens.removeAllElements();
	}

	public static void back() {
		Display display = Display.getDisplay(midlet);
		current = null;

		if (!screens.empty()) {
			current = (Displayable) screens.pop();

			// An Alert sits above the screen it returns to, so the next element is popped as its
			// follow-up; an Alert at the bottom of the stack makes that pop throw
			// EmptyStackException.
			if (current instanceof Alert) {
				Alert a = (Alert) current;
				current = (Displayable) screens.pop();
				display.setCurrent(a, current);
			} else {
				display.setCurrent(current);
			}
		}

		// Decrements, but not below zero, so a later show still displays its screen.
		if (depth > 0) {
			--depth;
		}
	}

	/**
	 * Sets full screen mode on the given canvas.
	 * 
	 * @param canvas the Canvas object
	 * 
	 * @return returns <i>true</i> on success
	 */
	public static boolean setFullScreen(Canvas canvas) {
		final int NOKIA_6600 = 1;
		int platform = 0;
		String p = System.getProperty("microedition.platform");

		if (p != null) {
			if (p.indexOf("Nokia6600") != -1) {
				platform = NOKIA_6600;
			}
		}

		boolean supported = false;

		// For that platform string, full screen is not attempted and false is returned; elsewhere
		// any Throwable from the call also yields false.
		if (platform != NOKIA_6600) {
			try {
				canvas.setFullScreenMode(true);
				supported = true;
			} catch (Throwable dontCare) {
				// Ignore method error
			}
		}

		return supported;
	}

	public static boolean platformRequest(String url) {
		try {
			boolean exit = midlet.platformRequest(url);

			if (exit) {
				midlet.notifyDestroyed();
			}

			return true;
		} catch (Exception ce) {
			return false;
		}
	}

	public static void showError(String message, Throwable cause) {
		Alert alert = new Alert("error", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display display = Display.getDisplay(midlet);
		display.setCurrent(alert);
	}

	public static DataInputStream inputStream(byte[] input, int offset,
			int length) {
		return new DataInputStream(
				new ByteArrayInputStream(input, offset, length));
	}

	public void start() {
		if (!started) {
			started = true;
			stopServices();
			startServices();
		}
	}

	public void quit() {
		((Main) midlet).quit();
	}

	public static final void skipBytes(DataInput in, int count) throws IOException {
		// Skips in chunks no larger than the buffer, e.g. 70 bytes are read as 32, 32 and 6;
		// readFully throws EOFException if input ends early.
		while (count > 0) {
			int read = Math.min(count, buffer.length);
			in.readFully(buffer, 0, read);
			count -= read;
		}
	}
}
