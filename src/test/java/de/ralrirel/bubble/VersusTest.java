/*
 * Plays two handsets in one JVM against BlueCove's emulated Bluetooth stack. Class setup finds a
 * free port, starts the RMI service on it and sets three system properties so that every Phone
 * started afterwards uses the emulator; teardown clears them. The helpers poll game fields or
 * screens against deadlines. The main test runs hosting, joining, a shared seed, debris sent from
 * the host's panel to the client's board, a loss, a rematch and a quit. The other tests cover
 * joining with no host and joining without the emulated stack.
 */
package de.ralrirel.bubble;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two handsets over BlueCove's emulated Bluetooth stack, its RMI service run in-process.
 */
public class VersusTest {
	static final String[] STACK = { "bluecove.stack", "bluecove.emu.rmiRegistryHost", "bluecove.emu.rmiRegistryPort" };

	@BeforeClass
	public static void radio() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed so the RMI server can
		// bind that number.
		ServerSocket s = new ServerSocket(0);
		String port = String.valueOf(s.getLocalPort());
		s.close();
		com.intel.bluetooth.rmi.Server.start(port);
		System.setProperty(STACK[0], "emulator");
		System.setProperty(STACK[1], "localhost");
		System.setProperty(STACK[2], port);
	}

	@AfterClass
	public static void radioOff() {
		for (int i = 0; i < STACK.length; i++) {
			System.clearProperty(STACK[i]);
		}
	}

	static Phone joining() throws Exception {
		Phone client = Phone.started();
		client.choose("Play", "Two Players", "Join Game");
		client.waitForScreen("ClientLink");
		return client;
	}

	/**
	 * Waits until the host list has at least one entry, giving up silently after 30 s.
	 */
	static void waitForHosts(Phone client) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (((Integer) client.call(client.screen(), null, "size")).intValue() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	/**
	 * Phase and state must both match; after 15 s the test fails with the values it saw.
	 */
	static void waitForPhase(Phone p, int phase, int state) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!(Integer.valueOf(phase).equals(Phone.get(p.game(), "phase")) && Integer.valueOf(state).equals(Phone.get(p.game(), "state")))) {
			if (System.currentTimeMillis() > end) {
				fail("phase " + Phone.get(p.game(), "phase") + " state " + Phone.get(p.game(), "state"));
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Odd rows hold one bubble fewer, so row i has 8 - i % 2 cells. Only the other board's
	 * rowCount rows are compared.
	 */
	static void assertSameBoard(Phone mine, String field, Phone other) throws Exception {
		byte[][] a = (byte[][]) Phone.get(mine.game(), field);
		byte[][] b = (byte[][]) Phone.get(other.game(), "board");
		int rows = ((Integer) Phone.get(other.game(), "rowCount")).intValue();
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < 8 - i % 2; j++) {
				assertEquals("row " + i + " column " + j, b[i][j], a[i][j]);
			}
		}
	}

	@Test
	public void twoHandsetsPlayOneBoardTradeDebrisRematchAndQuit() throws Exception {
		Phone host = Phone.started();
		host.choose("Play", "Two Players", "Host Game", "4 Colors");
		host.waitForScreen("HostLink");
		Phone client = joining();
		waitForHosts(client);
		client.press(Phone.FIRE);
		// Phase 16 with state 5 is reached by both handsets once the client has joined the first
		// host found.
		waitForPhase(host, 16, 5);
		waitForPhase(client, 16, 5);

		// one seed: the same starting rows on both, each mini board showing the other
		assertEquals(Phone.get(host.game(), "seed"), Phone.get(client.game(), "seed"));
		// The client shows the 4 colours the host chose.
		assertEquals(4, Phone.get(client.game(), "bubbleCount"));
		assertSameBoard(host, "board", client);
		assertSameBoard(client, "miniBoard", host);

		// the host pops three: its panel fills, # sends the debris, it lands on the client's board
		Object game = host.game();
		byte[][] board = (byte[][]) Phone.get(game, "board");
		Vector misses = (Vector) Phone.get(game, "misses");
		// The changes are made under the game's lock. Every cell is cleared except row 0, columns
		// 3 and 4, which become colour 0. Each changed cell is recorded in misses as a triple of
		// row, column and value & 255, so a cleared cell is stored as 255.
		synchronized (Phone.get(game, "lock")) {
			for (int i = 0; i < board.length; i++) {
				for (int j = 0; j < 8; j++) {
					if (board[i][j] != -1 || i == 0 && (j == 3 || j == 4)) {
						board[i][j] = (byte) (i == 0 && (j == 3 || j == 4) ? 0 : -1);
						misses.addElement(new Integer(i));
						misses.addElement(new Integer(j));
						misses.addElement(new Integer(board[i][j] & 255));
					}
				}
			}
		}
		((int[]) Phone.get(game, "colors"))[0] = 10;
		// Aim 30 and a colour-0 shot join the prepared pair to make three.
		Phone.set(game, "aimIndex", new Integer(30));
		((Vector) Phone.get(game, "queue")).setElementAt(new Integer(0), 0);
		host.press(Phone.FIRE);
		Thread.sleep(1500);
		assertEquals(-1, board[0][3]);
		// misses2 holds the debris waiting in the host's panel.
		int debris = ((Vector) Phone.get(game, "misses2")).size();
		assertTrue("debris in the panel: " + debris, debris >= 1);
		assertSameBoard(client, "miniBoard", host);

		// '#' empties the panel into the client's pendingMisses, one entry for each piece.
		host.press('#');
		Thread.sleep(1000);
		assertEquals(0, ((Vector) Phone.get(game, "misses2")).size());
		assertEquals(debris, ((Vector) Phone.get(client.game(), "pendingMisses")).size());
		// The client's next shot lays the pending debris, which is counted under colour index 10.
		client.press(Phone.FIRE);
		Thread.sleep(1500);
		assertEquals(0, ((Vector) Phone.get(client.game(), "pendingMisses")).size());
		assertEquals("debris is index 10", debris, ((int[]) Phone.get(client.game(), "colors"))[10]);

		// the host's board overflows: it loses, the client wins, Again on both plays again
		host.call(host.game(), null, "loseGame");
		// Phase 17 ends the round, with state 4 for the loser and 3 for the winner.
		waitForPhase(host, 17, 4);
		waitForPhase(client, 17, 3);
		// The right soft key is Again; the new round must deal the same board to both handsets.
		host.press(Phone.SOFT_RIGHT);
		client.press(Phone.SOFT_RIGHT);
		waitForPhase(host, 16, 5);
		waitForPhase(client, 16, 5);
		assertSameBoard(host, "board", client);

		// Menu on the client ends the host's game with a notice
		client.press(Phone.SOFT_LEFT);
		// Menu takes the client back to the main menu, and the host is shown a Bluetooth alert.
		assertEquals("Play", client.menu()[0]);
		host.waitForScreen("Alert");
		assertEquals("Bluetooth", host.call(host.screen(), null, "getTitle"));
	}

	@Test
	public void joinWithNobodyHostingFindsNoHostAndCancelReturns() throws Exception {
		Phone client = joining();
		long end = System.currentTimeMillis() + 30000;
		while (!"No host found.".equals(client.call(client.screen(), null, "getTitle")) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		// The search must have ended with no host listed within 30 s.
		assertEquals("No host found.", client.call(client.screen(), null, "getTitle"));

		// a listed host that cannot be reached is tried once, not again every 300 ms
		final int[] tries = new int[1];
		// The replacement Vector counts every lookup and always returns the same URL.
		Phone.set(client.screen(), "serviceUrls", new Vector() {
			public synchronized Object elementAt(int i) {
				tries[0]++;
				return "btspp://0B1000000099:1";
			}
		});
		// One entry is listed so that FIRE has something to join; after 1.5 s exactly one lookup
		// must have happened.
		client.call(client.screen(), null, "append", "gone", null);
		client.press(Phone.FIRE);
		Thread.sleep(1500);
		assertEquals(1, tries[0]);
		client.command("Cancel");
		// Cancel goes back to the menu that starts with Challenge 1.
		assertEquals("Challenge 1", client.menu()[0]);
	}

	@Test
	public void withoutTheEmulatedStackJoiningSaysSorry() throws Exception {
		String[] kept = new String[STACK.length];
		for (int i = 0; i < STACK.length; i++) {
			// clearProperty returns the old value, which is kept for the restore.
			kept[i] = System.clearProperty(STACK[i]);
		}
		try {
			Phone p = Phone.started();
			p.choose("Play", "Two Players", "Join Game");
			p.waitForScreen("Alert");
			assertEquals("Sorry", p.call(p.screen(), null, "getTitle"));
		} finally {
			for (int i = 0; i < STACK.length; i++) {
				// Restores the stack properties for the other tests.
				System.setProperty(STACK[i], kept[i]);
			}
		}
	}
}
