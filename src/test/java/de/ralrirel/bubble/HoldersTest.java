/*
 * Checks that the three screen holders, app.ScreenManager, app.AppManager and app.ui.App, behave
 * alike on a running game. It covers queuing screens while depth is above zero, back and reset,
 * byte skipping and the Base64 tables. HOLDERS maps each holder to its own member names, so one
 * loop runs the same checks on all three through Phone's reflection helpers.
 */
package de.ralrirel.bubble;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Stack;

import org.junit.Test;

/**
 * The app holders' own calls, ScreenManager, AppManager and App alike, on the running game.
 */
public class HoldersTest {

	/**
	 * Each row names, in order, the class, its screen stack, its depth counter, its skip method,
	 * its stream factory, its alphabet and its decode table.
	 */
	private static final String[][] HOLDERS = {
		// class, stack, depth, skip, stream, chars, decode
		{ "app.ScreenManager", "screenStack", "screenDepth", "discardBytes", "newDataStream", "base64Chars", "base64Decode" },
		{ "app.AppManager", "displayStack", "depth", "skipFully", "wrapStream", "base64Alphabet", "base64Decode" },
		{ "app.ui.App", "screens", "depth", "skipBytes", "inputStream", "ALPHABET", "DECODE" },
	};

	@Test
	public void holdersQueueScreensSkipBytesAndKeepBase64Tables() throws Exception {
		Phone p = Phone.started();
		Object display = p.call(p.display(), null, "getDisplay");
		for (int h = 0; h < HOLDERS.length; h++) {
			String[] n = HOLDERS[h];
			Object menu = p.screen();
			Object form = p.loader.loadClass("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("under");
			Object alert = p.loader.loadClass("javax.microedition.lcdui.Alert").getConstructor(String.class).newInstance("over");

			// while a screen is open above, shown screens wait on the stack; back shows the alert over its screen
			p.setStatic(n[0], n[2], new Integer(1));
			p.call(null, n[0], "show", display, form);
			p.call(null, n[0], "show", display, alert);
			assertSame(n[0], menu, p.screen());
			assertEquals(n[0], 2, ((Stack) p.getStatic(n[0], n[1])).size());
			p.call(null, n[0], "back");
			Thread.sleep(200);
			assertSame(n[0], alert, p.screen());
			assertEquals(n[0], 0, p.getStatic(n[0], n[2]));
			p.call(p.display(), null, "setCurrent", menu);
			p.waitForScreen("MenuCanvas");

			p.setStatic(n[0], n[2], new Integer(2));
			p.call(null, n[0], "show", display, form);
			// reset empties the stack and zeroes depth, even with depth at 2 and a screen queued.
			p.call(null, n[0], "reset");
			assertTrue(n[0], ((Stack) p.getStatic(n[0], n[1])).isEmpty());
			assertEquals(n[0], 0, p.getStatic(n[0], n[2]));

			// back with nothing queued keeps depth at zero, so the next screen shows at once
			p.call(null, n[0], "back");
			p.call(null, n[0], "show", display, form);
			Thread.sleep(200);
			assertSame(n[0], form, p.screen());
			p.call(p.display(), null, "setCurrent", menu);
			p.waitForScreen("MenuCanvas");

			byte[] data = new byte[80];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) i;
			}
			// The stream covers bytes 5 through 76 of data (offset 5, length 72), so skipping 70
			// leaves byte 75 next.
			DataInputStream in = (DataInputStream) p.call(null, n[0], n[4], data, new Integer(5), new Integer(72));
			p.call(null, n[0], n[3], in, new Integer(70));
			assertEquals(n[0], 75, in.readByte());
			try {
				// Skipping 81 bytes of an 80-byte stream must throw EOFException, which reflection
				// wraps in InvocationTargetException.
				p.call(null, n[0], n[3], new DataInputStream(new ByteArrayInputStream(data)), new Integer(81));
				fail(n[0] + " skips past the end");
			} catch (java.lang.reflect.InvocationTargetException e) {
				assertTrue(e.getCause() instanceof EOFException);
			}

			char[] chars = (char[]) p.getStatic(n[0], n[5]);
			byte[] decode = (byte[]) p.getStatic(n[0], n[6]);
			// This is the standard Base64 alphabet; the decode table maps each character back to
			// its index and maps '=' to -1.
			assertEquals(n[0], "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", new String(chars));
			for (int i = 0; i < 64; i++) {
				assertEquals(n[0], i, decode[chars[i]]);
			}
			assertEquals(n[0], -1, decode['=']);
		}
	}
}
