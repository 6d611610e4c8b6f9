/*
 * Drives the midlet through start-up on emulated handsets: the splash, a soft-key calibration that
 * runs only when no key codes are stored, the main menu, the About alert, calibration screens that
 * are built directly, and Exit. Each test starts its own Phone. The first test points user.home at
 * a fresh temporary directory and starts two handsets with a file-backed record store, so the
 * second reads what the first saved.
 */
package de.ralrirel.bubble;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Splash, soft-key calibration on the first run only, the main menu, About and Exit.
 */
public class StartTest {

	@Test
	public void firstRunCalibratesSecondRunGoesStraightToTheMenu() throws Exception {
		// An empty home leaves nothing stored, so the first handset must calibrate.
		File home = Files.createTempDirectory("phone").toFile();
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			Phone first = new Phone("--rms", "file");
			first.waitForScreen("SplashCanvas");
			// After two seconds the splash must still be showing.
			Thread.sleep(2000);
			assertEquals("the splash stays 3 s", "SplashCanvas", first.screenName());
			first.waitForScreen("KeyCalibrationCanvas");
			// FIRE and '5' come first, and leftKey staying 0 shows that neither was taken as a
			// soft key.
			first.press(Phone.FIRE);
			first.press('5');
			assertEquals("navigation and digit keys are no soft keys", 0, first.getStatic("de.ralrirel.bubble.KeyCalibrationCanvas", "leftKey"));
			// One soft key alone leaves calibration open; the menu appears only after the right
			// one too.
			first.press(Phone.SOFT_LEFT);
			assertEquals("KeyCalibrationCanvas", first.screenName());
			first.press(Phone.SOFT_RIGHT);
			assertArrayEquals(new String[] { "Play", "Settings", "Exit", "About/Help" }, first.menu());
			first.choose("About/Help");
			assertEquals("Alert", first.screenName());
			assertEquals("About", first.call(first.screen(), null, "getTitle"));

			Phone second = new Phone("--rms", "file");
			Thread.sleep(3500);
			second.waitForScreen("MenuCanvas");
			// These are the codes recorded for the soft keys pressed in the first run, now read
			// back without calibrating.
			assertEquals(-6, second.getStatic("de.ralrirel.bubble.KeyCalibrationCanvas", "leftKey"));
			assertEquals(-7, second.getStatic("de.ralrirel.bubble.KeyCalibrationCanvas", "rightKey"));
		} finally {
			// Restored so later tests use the normal home.
			System.setProperty("user.home", oldHome);
		}
	}

	@Test
	public void calibrationScreensBuiltAgainRunTheirCallbackOnce() throws Exception {
		Phone p = Phone.started();
		final int[] runs = new int[1];
		Runnable done = new Runnable() {
			public void run() {
				runs[0]++;
			}
		};
		// Each screen is built twice with the same callback, and the counter must rise by exactly
		// one per build: for the second class's second build, 2*1+2 = 4.
		String[] screens = { "de.ralrirel.bubble.KeyCalibrationCanvas", "de.ralrirel.bubble.CalibrationScreen" };
		for (int i = 0; i < screens.length; i++) {
			for (int k = 1; k <= 2; k++) {
				p.loader.loadClass(screens[i]).getConstructor(Runnable.class).newInstance(done);
				assertEquals(screens[i], 2 * i + k, runs[0]);
			}
		}
		// Building the screens does not replace the menu.
		assertEquals("MenuCanvas", p.screenName());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone p = Phone.started();
		// The running midlet is caught before Exit so the test can check afterwards that a
		// different one, or none, is current.
		Object midlet = p.call(null, "org.microemu.MIDletBridge", "getCurrentMIDlet");
		assertEquals("de.ralrirel.bubble.Main", midlet.getClass().getName());
		p.choose("Exit");
		Thread.sleep(300);
		assertNotSame(midlet, p.call(null, "org.microemu.MIDletBridge", "getCurrentMIDlet"));
		assertEquals(Boolean.TRUE, p.getStatic("app.ScreenManager", "shuttingDown"));
	}
}
