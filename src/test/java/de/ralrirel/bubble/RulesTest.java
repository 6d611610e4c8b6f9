package de.ralrirel.bubble;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the missions rest on, shot by the game's own keys on boards laid out here.
 */
public class RulesTest {
	static Phone p;
	static Object game;

	@BeforeClass
	public static void startMission() throws Exception {
		p = GameplayTest.playing("Play", "Challenge 1");
		game = p.game();
	}

	/** Empties the board, sets the cells (row, column, colour) and loads the launcher, sink timer off. */
	static byte[][] lay(int shot, int... cells) throws Exception {
		p.call(Phone.get(game, "sinkTask"), null, "cancel");
		Phone.set(game, "state", new Integer(5));
		Phone.set(game, "aimIndex", new Integer(30));
		byte[][] board = (byte[][]) Phone.get(game, "board");
		int[] colors = (int[]) Phone.get(game, "colors");
		for (int i = 0; i < board.length; i++) {
			java.util.Arrays.fill(board[i], (byte) -1);
		}
		java.util.Arrays.fill(colors, 0);
		((Vector) Phone.get(game, "loose")).removeAllElements();
		for (int k = 0; k < cells.length; k += 3) {
			board[cells[k]][cells[k + 1]] = (byte) cells[k + 2];
			colors[cells[k + 2]]++;
		}
		colors[7]++; // a colour off the board keeps the mission running
		((Vector) Phone.get(game, "queue")).setElementAt(new Integer(shot), 0);
		return board;
	}

	static void fire() throws Exception {
		p.press(Phone.FIRE);
		long end = System.currentTimeMillis() + 3000;
		while (Integer.valueOf(1).equals(Phone.get(game, "state")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	@Test
	public void threeOfAColourFallAndWhatHungFromThemFalls() throws Exception {
		// a pair at the top, a green bubble hanging from the right one only
		byte[][] board = lay(0, 0, 3, 0, 0, 4, 0, 1, 4, 1);
		fire();
		assertEquals(-1, board[0][3]);
		assertEquals(-1, board[0][4]);
		assertEquals("cut from the ceiling", -1, board[1][4]);
		assertEquals(-1, board[1][3]);
	}

	@Test
	public void twoOfAColourStay() throws Exception {
		byte[][] board = lay(2, 0, 3, 0, 0, 4, 0);
		fire();
		assertEquals(0, board[0][3]);
		assertEquals(0, board[0][4]);
		assertEquals("the shot sticks below the pair", 2, board[1][3]);
	}

	@Test
	public void anchorDebrisHoldsWhatHangsFromIt() throws Exception {
		// the green bubble hangs from the pair and from anchor debris (index 8) beside them
		byte[][] board = lay(0, 0, 3, 0, 0, 4, 0, 1, 4, 1, 1, 5, 8);
		((Vector) Phone.get(game, "loose")).addElement(((Object[][]) Phone.get(game, "boardCoordinates"))[1][5]);
		fire();
		assertEquals(-1, board[0][3]);
		assertEquals(1, board[1][4]);
		assertEquals(8, board[1][5]);
	}

	@Test
	public void aimKeysTurnTheLauncherAndAHeldKeyKeepsTurning() throws Exception {
		lay(1, 0, 0, 0);
		p.press(Phone.LEFT);
		assertEquals(31, Phone.get(game, "aimIndex"));
		p.press('6');
		assertEquals(30, Phone.get(game, "aimIndex"));
		p.hold(Phone.RIGHT, 700);
		int aim = ((Integer) Phone.get(game, "aimIndex")).intValue();
		assertTrue("held for 0.7 s: " + aim, aim <= 20 && aim >= 12);
		Thread.sleep(200);
		assertEquals("released keys stop turning", aim, Phone.get(game, "aimIndex"));

		lay(1, 0, 0, 0);
		for (int i = 0; i < 32; i++) {
			p.press(Phone.LEFT);
		}
		assertEquals("taps stop at the end of the range", 58, Phone.get(game, "aimIndex"));
	}

	@Test
	public void aShotWithNoFreeCellLosesTheMission() throws Exception {
		byte[][] board = lay(1);
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < 8 - i % 2; j++) {
				board[i][j] = 0;
			}
		}
		((int[]) Phone.get(game, "colors"))[0] = 100;
		fire();
		p.waitUntil("state", new Integer(4), 5000);
	}

	@Test
	public void aShotBouncesOffTheWall() throws Exception {
		lay(1, 0, 0, 0);
		Phone.set(game, "aimIndex", new Integer(20));
		int[] cos = (int[]) p.getStatic("de.ralrirel.bubble.BubbleGame", "cosTable");
		fire();
		assertEquals("moving left after the right wall", -cos[20], Phone.get(game, "dx"));
	}

	@Test
	public void arcadeScoresAShotPlusClearedPlusTheirExcess() throws Exception {
		lay(0, 0, 3, 0, 0, 4, 0, 1, 4, 1);
		Phone.set(game, "gameMode", new Long(2));
		Phone.set(game, "shots", new Integer(0));
		try {
			fire();
		} finally {
			Phone.set(game, "gameMode", new Long(0));
		}
		// 1 for the shot, 4 cleared or fallen, 1 for the one past three
		assertEquals(6, Phone.get(game, "shots"));
	}
}
