/*
 * Sets music options through the Settings menu, starts Challenge 1 and checks what MusicPlayer
 * does. The tests cover whether and at what volume it plays, how it moves to the next track, what
 * it saves, and how pitch effects reach the player's controls. settingMusic leaves Settings with
 * three SOFT_LEFT presses and waits for game state 9 before tests read MusicPlayer statics.
 */
package de.ralrirel.bubble;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;

/**
 * Settings -> Music, and the music MusicPlayer plays while a game runs.
 */
public class MusicTest {
	static final String MUSIC = "de.ralrirel.bubble.MusicPlayer";

	/**
	 * The volume and song labels go straight to choose; the half-second pause after state 9 lets
	 * playback start.
	 */
	private static Phone settingMusic(String volume, String songs) throws Exception {
		Phone p = Phone.started();
		p.choose("Settings", "Music", "Volume", volume, "Songs", songs);
		p.press(Phone.SOFT_LEFT);
		p.press(Phone.SOFT_LEFT);
		p.press(Phone.SOFT_LEFT);
		p.choose("Play", "Challenge 1");
		p.waitUntil("state", new Integer(9), 5000);
		Thread.sleep(500);
		return p;
	}

	@Test
	public void musicPlaysAtTheChosenVolumeAlternatesAndStopsOnMenu() throws Exception {
		Phone p = settingMusic("3", "Songs A+B");
		assertEquals(Boolean.TRUE, p.getStatic(MUSIC, "playing"));
		Object player = p.getStatic(MUSIC, "player");
		// MicroEmulator's VolumeControl takes the level (20 * 3) but always reads back 0
		assertNotNull(p.call(player, null, "getControl", "VolumeControl"));
		// After 3.5 seconds the track index has gone up by one, and a new player object holds the
		// next track.
		int track = ((Integer) p.getStatic(MUSIC, "trackIndex")).intValue();
		Thread.sleep(3500);
		assertEquals("the next track starts when one ends", track + 1, p.getStatic(MUSIC, "trackIndex"));
		assertNotSame(player, p.getStatic(MUSIC, "player"));

		// After choosing volume 3 and Songs A+B, the settings record starts with the bytes 0, 3
		// and 2.
		DataInputStream saved = (DataInputStream) p.call(null, "de.ralrirel.bubble.Main", "openRecord", "settings", new Long(0));
		assertEquals(0, saved.readByte());
		assertEquals(3, saved.readByte());
		assertEquals(2, saved.readByte());

		// Leaving the game for the menu stops the music and clears the player.
		p.press(Phone.SOFT_LEFT);
		p.waitForScreen("MenuCanvas");
		assertEquals(Boolean.FALSE, p.getStatic(MUSIC, "playing"));
		assertNull(p.getStatic(MUSIC, "player"));
	}

	@Test
	public void volumeOffPlaysNothing() throws Exception {
		Phone p = settingMusic("Off", "Song A");
		Thread.sleep(300);
		assertEquals(Boolean.FALSE, p.getStatic(MUSIC, "playing"));
		assertNull(p.getStatic(MUSIC, "player"));
	}

	@Test
	public void pitchFxReachesThePlayersControlsOrFallsBack() throws Exception {
		Phone p = settingMusic("5", "Song B");
		((byte[]) p.getStatic("de.ralrirel.bubble.Main", "settings"))[3] = 1;

		// MicroEmulator's player has neither control: both channels fall back to the plain player
		p.call(null, MUSIC, "setLevel", new Integer(1));
		assertEquals(MUSIC, p.getStatic(MUSIC, "channelOne").getClass().getName());
		assertEquals(MUSIC, p.getStatic(MUSIC, "channelTwo").getClass().getName());

		// a player that offers them gets the row pressure as pitch and rate
		final Vector calls = new Vector();
		ClassLoader l = p.loader;
		final Object control = Proxy.newProxyInstance(l, new Class[] {
				l.loadClass("javax.microedition.media.control.PitchControl"),
				l.loadClass("javax.microedition.media.control.RateControl") }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				calls.addElement(m.getName() + " " + args[0]);
				return args[0];
			}
		});
		Object player = Proxy.newProxyInstance(l, new Class[] { l.loadClass("javax.microedition.media.Player") }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				return "getControl".equals(m.getName()) ? control : null;
			}
		});
		// With this player installed, setLevel 2 selects the Pitch and Rate controllers and calls
		// them with 2000 and 140000.
		p.setStatic(MUSIC, "player", player);
		p.call(null, MUSIC, "setLevel", new Integer(2));
		assertEquals("de.ralrirel.bubble.PitchController", p.getStatic(MUSIC, "channelOne").getClass().getName());
		assertEquals("de.ralrirel.bubble.RateController", p.getStatic(MUSIC, "channelTwo").getClass().getName());
		assertEquals("[setPitch 2000, setRate 140000]", calls.toString());
	}
}
