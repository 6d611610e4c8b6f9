/*
 * Plays the bubble game through key presses from the main menu, in a fresh emulated phone for each
 * test. It covers missions and their saved progress, mission select, Challenge 2 bombs, Arcade
 * high scores, screen-size layout, the older canvas and the graphics setting. playing() navigates
 * menus with Phone.choose and waits on the game's state field. Tests then read or overwrite game
 * fields such as board, state and gameNo by reflection to set up a case faster than play would.
 */
package de.ralrirel.bubble;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * The missions, mission select, Challenge 2, Arcade with high scores and the Graphics
 * setting, played by key presses from the main menu.
 */
public class GameplayTest {

	/**
	 * Follows the menu labels, then waits up to eight seconds for the game's state field to reach
	 * 5, the value every test using this helper starts from.
	 */
	static Phone playing(String... path) throws Exception {
		Phone p = Phone.started();
		p.choose(path);
		p.waitForScreen("BubbleGame");
		p.waitUntil("state", new Integer(5), 8000);
		return p;
	}

	/**
	 * Counts every cell that is not -1; each row's length is measured separately, so rows of
	 * different lengths are counted correctly.
	 */
	static int bubbles(Phone p) throws Exception {
		byte[][] board = (byte[][]) Phone.get(p.game(), "board");
		int n = 0;
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if (board[i][j] != -1) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void clearingAMissionSavesItAndNextGoesOnToTheFinale() throws Exception {
		// Challenge 1 starts with mission 0 and two bubbles; one FIRE clears both, and state turns
		// to 3.
		Phone p = playing("Play", "Challenge 1");
		assertEquals(0, Phone.get(p.game(), "gameNo"));
		assertEquals(2, bubbles(p));
		p.press(Phone.FIRE);
		p.waitUntil("state", new Integer(3), 3000);
		Thread.sleep(200);
		assertEquals(0, bubbles(p));
		// Once the first mission is cleared, loadScore for record 0 returns 1.
		assertEquals(1, p.call(null, "de.ralrirel.bubble.Main", "loadScore", new Long(0)));

		// SOFT_RIGHT at state 3 moves on to mission 1.
		p.press(Phone.SOFT_RIGHT);
		assertEquals(1, Phone.get(p.game(), "gameNo"));
		p.waitUntil("state", new Integer(5), 4000);

		// the last mission cleared: Next shows the finale
		Phone.set(p.game(), "gameNo", new Integer(5));
		Phone.set(p.game(), "state", new Integer(3));
		Phone.set(p.game(), "nextPressed", Boolean.TRUE);
		p.press(Phone.SOFT_RIGHT);
		assertEquals(7, Phone.get(p.game(), "state"));
		p.press(Phone.SOFT_LEFT);
		assertEquals("Play", p.menu()[0]);
	}

	@Test
	public void theBoardSinksWithABlinkingFrameAndOverflowFailsTheMission() throws Exception {
		Phone p = playing("Play", "Challenge 1");
		byte[][] board = (byte[][]) Phone.get(p.game(), "board");
		// A bubble placed in row 10 makes the board sink. The loop polls warningFlash every 50 ms
		// for up to 20 seconds, to catch a blink before state becomes 4.
		board[10][0] = 2;
		boolean blinked = false;
		long end = System.currentTimeMillis() + 20000;
		while (!Integer.valueOf(4).equals(Phone.get(p.game(), "state")) && System.currentTimeMillis() < end) {
			blinked |= ((Integer) Phone.get(p.game(), "warningFlash")).intValue() == 1;
			Thread.sleep(50);
		}
		assertTrue("the frame blinks before the board sinks", blinked);
		assertEquals("the burnt board fails the mission", 4, Phone.get(p.game(), "state"));
		// After the failure rowCount is 10; Next retries mission 0 with rowCount back at 11 and
		// the two starting bubbles.
		assertEquals(10, Phone.get(p.game(), "rowCount"));

		p.press(Phone.SOFT_RIGHT);
		assertEquals("Next retries the mission", 0, Phone.get(p.game(), "gameNo"));
		assertEquals(11, Phone.get(p.game(), "rowCount"));
		assertEquals(2, bubbles(p));
	}

	@Test
	public void fourMissionsDoneOfferTheMissionList() throws Exception {
		Phone p = Phone.started();
		// With 4 saved in record 0, choosing Challenge 1 shows a list of Mission 1 and Mission 5
		// instead of starting at once; Mission 5 starts gameNo 4.
		p.call(null, "de.ralrirel.bubble.Main", "saveScore", new Long(0), new Integer(4));
		p.choose("Play", "Challenge 1");
		assertArrayEquals(new String[] { "Mission 1", "Mission 5" }, p.menu());
		p.press(Phone.SOFT_LEFT);
		assertEquals("Back returns to the play menu", "Challenge 1", p.menu()[0]);
		p.choose("Challenge 1", "Mission 5");
		p.waitForScreen("BubbleGame");
		assertEquals(4, Phone.get(p.game(), "gameNo"));
	}

	@Test
	public void aChallenge2BombClearsItsNeighbours() throws Exception {
		Phone p = playing("Play", "Challenge 2");
		// Challenge 2 runs with gameMode 1 and a bombChance of 40 taken from the level data; the
		// board values 8 and 10 at these cells come from the same level.
		assertEquals(1L, Phone.get(p.game(), "gameMode"));
		assertEquals("level byte 100 sets the bomb chance", 40, Phone.get(p.game(), "bombChance"));
		byte[][] board = (byte[][]) Phone.get(p.game(), "board");
		assertEquals("index 8 is anchor debris", 8, board[1][0]);
		assertEquals("index 10 is a tile", 10, board[3][0]);
		int before = bubbles(p);
		((Vector) Phone.get(p.game(), "queue")).setElementAt(new Integer(9), 0);
		p.press(Phone.FIRE);
		Thread.sleep(1500);
		assertEquals(-1, board[0][3]);
		assertEquals(-1, board[0][4]);
		assertTrue(bubbles(p) <= before - 2);
	}

	@Test
	public void arcadeScoresAskForANameAndListIt() throws Exception {
		Phone p = Phone.started();
		p.choose("Play", "Arcade", "3 Color", "Start Game");
		p.waitUntil("state", new Integer(5), 8000);
		assertEquals(3, Phone.get(p.game(), "bubbleCount"));
		p.press(Phone.FIRE);
		Thread.sleep(1500);
		// The shots count after one FIRE is the score later expected on the high-score list.
		int score = ((Integer) Phone.get(p.game(), "shots")).intValue();
		assertTrue(score >= 1);

		// loseGame ends the run. The TextBox that follows takes the name, and Ok returns to the
		// game, which reaches state 4.
		p.call(p.game(), null, "loseGame");
		p.waitForScreen("TextBox");
		p.call(p.screen(), null, "setString", "ANN");
		p.command("Ok");
		p.waitForScreen("BubbleGame");
		p.waitUntil("state", new Integer(4), 8000);
		p.press(Phone.SOFT_RIGHT);
		// Again resets shots to 0; SOFT_LEFT then leaves for the menu.
		assertEquals("Again restarts", 0, Phone.get(p.game(), "shots"));
		p.waitUntil("state", new Integer(5), 8000);
		p.press(Phone.SOFT_LEFT);

		p.choose("Play", "Arcade", "3 Color", "High Scores");
		p.waitForScreen("HighScoresCanvas");
		String[] lines = (String[]) Phone.get(p.screen(), "lines");
		assertEquals("ANN", lines[0]);
		assertEquals(String.valueOf(score), lines[1]);
		p.press(Phone.SOFT_LEFT);
		assertEquals("Start Game", p.menu()[0]);
	}

	@Test
	public void aMidSizedScreenLoadsSmallerStripsForTwoPlayers() throws Exception {
		// A 160x220 resizable device gives bubbleSize 17. Setting multiplayer and calling layout
		// shrinks it to 11 and loads a bubble strip 22 pixels high.
		Phone p = new Phone("--resizableDevice", "160", "220");
		p.waitForScreen("KeyCalibrationCanvas");
		p.press(Phone.SOFT_LEFT);
		p.press(Phone.SOFT_RIGHT);
		p.waitForScreen("MenuCanvas");
		Object game = p.game();
		assertEquals(17, Phone.get(game, "bubbleSize"));
		Phone.set(game, "multiplayer", Boolean.TRUE);
		p.call(game, null, "layout");
		assertEquals(11, Phone.get(game, "bubbleSize"));
		Object strip = p.getStatic("de.ralrirel.bubble.BubbleGame", "bubblesImage");
		assertEquals(22, p.call(strip, null, "getHeight"));
	}

	@Test
	public void theOlderScreensLoseAShotWithNoFreeCell() throws Exception {
		Phone p = Phone.started();
		// startMain switches to the older screens. The loop waits for a screen whose superclass is
		// ListMenu before FIRE starts a game on BubbleCanvas.
		p.call(p.getStatic("app.AppManager", "instance"), null, "startMain");
		p.waitForScreen("SplashScreen");
		long end = System.currentTimeMillis() + 8000;
		while (!"ListMenu".equals(p.screen().getClass().getSuperclass().getSimpleName()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		p.press(Phone.FIRE);
		Object canvas = p.getStatic("de.ralrirel.bubble.BubbleCanvas", "instance");
		end = System.currentTimeMillis() + 8000;
		while (!Integer.valueOf(5).equals(Phone.get(canvas, "gameState")) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		byte[][] grid = (byte[][]) Phone.get(canvas, "grid");
		// Fills each grid row from column 0 with 0, eight cells on even rows and seven on odd
		// rows, leaving no free cell, so the next shot must end in state 2 or 4.
		for (int i = 0; i < grid.length; i++) {
			java.util.Arrays.fill(grid[i], 0, 8 - i % 2, (byte) 0);
		}
		p.press(Phone.FIRE);
		Thread.sleep(1000);
		int state = ((Integer) Phone.get(canvas, "gameState")).intValue();
		assertTrue("the board burns: " + state, state == 2 || state == 4);
	}

	@Test
	public void symbolsAreSavedAndCancelKeepsThem() throws Exception {
		Phone p = Phone.started();
		// Choosing Symbols makes bubbleOffset equal bubbleSize. Reopening Graphics and leaving
		// with SOFT_LEFT after moving down and back up keeps that value, and the settings record's
		// first byte reads 1.
		p.choose("Settings", "Graphics", "Symbols");
		Object size = Phone.get(p.game(), "bubbleSize");
		assertEquals(size, p.getStatic("de.ralrirel.bubble.BubbleGame", "bubbleOffset"));
		p.choose("Graphics");
		p.press(Phone.DOWN);
		p.press(Phone.UP);
		p.press(Phone.SOFT_LEFT);
		assertEquals(size, p.getStatic("de.ralrirel.bubble.BubbleGame", "bubbleOffset"));
		DataInputStream saved = (DataInputStream) p.call(null, "de.ralrirel.bubble.Main", "openRecord", "settings", new Long(0));
		assertEquals(1, saved.readByte());
	}
}
