/*
 * Drives the page UI library in a fresh emulated phone running the example MIDlet. It checks what
 * a loaded page holds, how keys scroll and activate it, how broken or empty streams render, and
 * how the app holder starts and quits. Each test starts its own Phone through example(), then
 * reads private fields with Phone.get and calls methods with Phone.call, because the library's
 * classes live in the phone's own class loader. Keys go through the emulator display, so several
 * steps sleep to let the UI thread catch up before asserting.
 */
package app.ui;

import static org.junit.Assert.*;

import de.ralrirel.bubble.Phone;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The page library, through its example MIDlet and the game's.
 */
public class PageTest {

	/**
	 * Starts the example MIDlet and waits for its first PageView; the extra pause lets the page
	 * finish building its items before tests read them.
	 */
	static Phone example() throws Exception {
		Phone p = new Phone("app.ui.example.PageExample", new String[0]);
		p.waitForScreen("PageView");
		Thread.sleep(300);
		return p;
	}

	/**
	 * The page on screen keeps its widgets in an array field, and tests index it in stream order.
	 */
	static Object[] items(Phone p) throws Exception {
		return (Object[]) Phone.get(p.screen(), "items");
	}

	/**
	 * Widget content is either a plain string or an object whose direct superclass is
	 * app.ui.Action; actions read as "action" plus their name, so both kinds compare as text.
	 */
	static String text(Phone p, Object widget) throws Exception {
		Object content = Phone.get(widget, "content");
		return content.getClass().getSuperclass().getName().equals("app.ui.Action") ? "action " + Phone.get(content, "name") : (String) content;
	}

	@Test
	public void aPageStreamGivesHeaderSecondaryEntriesAndExpandedItems() throws Exception {
		Phone p = example();
		Object page = p.screen();
		assertEquals("Pages", text(p, Phone.get(page, "header")));
		Object[] secondary = (Object[]) Phone.get(page, "secondary");
		assertEquals("action Next page", text(p, secondary[0]));
		assertEquals("action Quit", text(p, secondary[1]));
		Object[] items = items(p);
		// Nine items come from the example stream; item 4 names an action and has type 2, which
		// the keys test later reaches with the digit 2.
		assertEquals(9, items.length);
		assertEquals("TextWidget", items[0].getClass().getSimpleName());
		assertEquals("OptionWidget", items[1].getClass().getSimpleName());
		assertEquals("Say hello to Ann", text(p, items[1]));
		assertEquals("You have 3 new messages", text(p, items[3]));
		assertEquals("action Next page", text(p, items[4]));
		assertEquals(2, Phone.get(items[4], "type"));
		assertEquals(0xFFFFFF, Phone.get(items[0], "bgColor"));
	}

	@Test
	public void upAndDownScrollAndMoveTheFocus() throws Exception {
		Phone p = example();
		Object page = p.screen();
		// Focus starts at index 1 and the page starts at the top, so only downward scrolling is
		// possible.
		assertEquals(1, Phone.get(page, "focusIndex"));
		assertEquals(Boolean.TRUE, Phone.get(page, "canScrollDown"));
		assertEquals(Boolean.FALSE, Phone.get(page, "canScrollUp"));
		for (int i = 0; i < 3; i++) {
			p.press(Phone.DOWN);
		}
		// After three DOWN presses the focus has reached only index 3, and the offset has gone
		// negative as the content moves up.
		assertTrue(((Integer) Phone.get(page, "scrollOffset")).intValue() < 0);
		assertEquals(3, Phone.get(page, "focusIndex"));
		assertEquals(Boolean.TRUE, Phone.get(items(p)[3], "focused"));
		assertEquals(Boolean.FALSE, Phone.get(items(p)[1], "focused"));
		// Twenty presses exceed the nine items, so focus stops on the last one rather than
		// wrapping.
		for (int i = 0; i < 20; i++) {
			p.press(Phone.DOWN);
		}
		assertEquals("the last item", 8, Phone.get(page, "focusIndex"));
		assertEquals(Boolean.FALSE, Phone.get(page, "canScrollDown"));
		// Going back up restores offset 0 and focus 1, the same state as just after loading.
		for (int i = 0; i < 20; i++) {
			p.press(Phone.UP);
		}
		assertEquals(0, Phone.get(page, "scrollOffset"));
		assertEquals(1, Phone.get(page, "focusIndex"));
	}

	@Test
	public void keysActivateItemsThroughTheQueueToHandlerAndActions() throws Exception {
		final Phone p = example();
		final Object page = p.screen();
		// waitUntilDone blocks, so it runs on a side thread; the test checks that it is still
		// blocked before FIRE and released after.
		Thread waiter = new Thread() {
			public void run() {
				try {
					p.call(page, null, "waitUntilDone");
				} catch (Exception e) {
				}
			}
		};
		waiter.start();
		Thread.sleep(200);
		assertTrue(waiter.isAlive());

		// FIRE on the focused item hands its expanded text to the handler of type 0
		p.press(Phone.FIRE);
		waiter.join(2000);
		assertFalse("activation releases waitUntilDone", waiter.isAlive());
		p.waitForScreen("Alert");
		// The handler for type 0 shows an Alert whose text is "Got: " followed by the focused
		// item's text.
		assertEquals("Got: Say hello to Ann", p.call(p.screen(), null, "getString"));

		// a digit activates the items of that type; one naming an action runs it
		p.call(p.display(), null, "setCurrent", page);
		p.waitForScreen("PageView");
		p.press('2');
		Thread.sleep(500);
		assertEquals("Second", text(p, Phone.get(p.screen(), "header")));

		// another key opens the secondary menu; FIRE runs its entry
		p.press('#');
		assertEquals(Boolean.TRUE, Phone.get(p.screen(), "inSecondary"));
		p.press(Phone.FIRE);
		Thread.sleep(500);
		// Back from the secondary menu redisplays the very page object, not a rebuilt one.
		assertSame("Back loads the kept page", page, p.screen());
		p.press('#');
		// Entry 1 of this page's secondary list is Quit, which the following FIRE runs.
		p.press(Phone.UP);
		assertEquals(1, Phone.get(page, "secondaryIndex"));
		p.press(Phone.FIRE);
		Thread.sleep(500);
		// Quit sets the static flag in app.ui.App, and the emulator no longer reports the example
		// as its current MIDlet.
		assertEquals("Quit shuts the app down", Boolean.TRUE, p.getStatic("app.ui.App", "shutdownRequested"));
		assertFalse("app.ui.example.PageExample".equals(p.call(null, "org.microemu.MIDletBridge", "getCurrentMIDlet").getClass().getName()));
	}

	@Test
	public void aBrokenStreamShowsItsMessageAndTheProgressBarFillsInTenths() throws Exception {
		Phone p = example();
		// Digit 3 loads a stream that fails, and the page then holds a single item with the error
		// text.
		p.press('3');
		Thread.sleep(500);
		Object[] items = items(p);
		assertEquals(1, items.length);
		assertTrue(text(p, items[0]).startsWith("Unable to render page"));

		// Loads the main page directly, so the progress bar is tested apart from any key flow.
		Object page = p.call(null, "app.ui.Loader", "load", "/pages/main.page", new Object[0]);
		p.call(p.display(), null, "setCurrent", page);
		Thread.sleep(300);
		p.call(page, null, "setShowProgress", Boolean.TRUE);
		p.call(page, null, "setProgress", new Integer(57));
		assertEquals("57%", Phone.get(page, "progressText"));
		Object image = p.call(null, "javax.microedition.lcdui.Image", "createImage", new Integer(176), new Integer(220));
		p.call(page, null, "paint", p.call(image, null, "getGraphics"));
		// The bar starts two pixels right of the header's width and three below the item area,
		// with progressUnit pixels per tenth. At 57% five units are filled, so the pixel just
		// before 5*unit has the fill colour and the one just after has the track colour.
		int unit = ((Integer) Phone.get(page, "progressUnit")).intValue();
		int left = 2 + ((Integer) p.call(Phone.get(page, "header"), null, "getWidth")).intValue();
		int y = ((Integer) Phone.get(page, "areaHeight")).intValue() + 3;
		int[] rgb = new int[1];
		p.call(image, null, "getRGB", rgb, new Integer(0), new Integer(1), new Integer(left + 5 * unit - 1), new Integer(y), new Integer(1), new Integer(1));
		assertEquals("five tenths filled", 0x0066FF, rgb[0] & 0xFFFFFF);
		p.call(image, null, "getRGB", rgb, new Integer(0), new Integer(1), new Integer(left + 5 * unit + 1), new Integer(y), new Integer(1), new Integer(1));
		assertEquals("the rest is track", 0x999999, rgb[0] & 0xFFFFFF);

		// a stream that ends before any item gives a page that paints and takes digits
		Object empty = p.call(null, "app.ui.PageView", "read", new DataInputStream(new ByteArrayInputStream(new byte[0])), new Object[0]);
		p.call(empty, null, "paint", p.call(image, null, "getGraphics"));
		p.call(empty, null, "keyPressed", new Integer('1'));
	}

	@Test
	public void appStartsOnceShutsDownOnceAndQuitEndsTheGame() throws Exception {
		// Calling start again on the running App must keep the same engine object.
		Phone p = example();
		Object engine = p.getStatic("app.ui.App", "engine");
		p.call(p.getStatic("app.ui.App", "instance"), null, "start");
		assertSame(engine, p.getStatic("app.ui.App", "engine"));

		// The game runs in a separate phone, and its App statics are independent of the example's
		// because each phone has its own class loader.
		Phone game = Phone.started();
		assertEquals("de.ralrirel.bubble.Main", game.getStatic("app.ui.App", "midlet").getClass().getName());
		game.call(game.getStatic("app.ui.App", "instance"), null, "quit");
		Thread.sleep(300);
		assertFalse("de.ralrirel.bubble.Main".equals(game.call(null, "org.microemu.MIDletBridge", "getCurrentMIDlet").getClass().getName()));
		assertEquals(Boolean.TRUE, game.getStatic("app.ScreenManager", "shuttingDown"));
	}
}
