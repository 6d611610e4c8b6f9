/*
 * Runs the bubble game as a MIDlet. The constructor hands itself to the screen and app managers,
 * and initialize loads the stored settings and shows the splash. Menus are then built by name in
 * navigateWithAlert and answered in onSelect, which either chains back into navigateWithAlert or
 * starts a game on BubbleGame.instance. Settings and scores persist in record stores where each
 * record begins with a long key followed by the payload, found by scanning every record.
 * showInitialScreen, showScreen and readRecord/writeRecord repeat this pattern for BubbleCanvas
 * with anonymous ListMenu handlers, sharing the initialized flag and the instance field.
 */
package de.ralrirel.bubble;

import app.AppManager;
import app.ScreenManager;
import app.ui.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements MenuListener {

public static Main instance = null;
public static BubbleGame game = null;
/** Global configuration: graphics, volume, songs, pitch. */
public static byte[] settings = new byte[] {
	0, 3, 2, 1
};

/**
 * Sets the defaults that the play menu later overwrites, and publishes this object as instance for
 * static callers.
 */
public void initState() {
	selectedLevel = 0;
	arcade = false;
	instance = this;
}

/**
 * Every screen change goes through ScreenManager, which queues the screen instead of showing it
 * while its depth is non-zero.
 */
public static void show(Displayable d) {
	ScreenManager.show(Display.getDisplay(instance), d);
}

/**
 * A null alert falls back to a plain show, so callers can pass an optional alert.
 */
public static void showAlert(Displayable next, Alert alert) {
	if (alert==null) {
		show(next);
		return;
	}
	ScreenManager.showAlert(Display.getDisplay(instance), alert, next);
}

/**
 * Both timers are cancelled first. shutdown exits at most once, and only if init has run.
 */
public void destroyApp(boolean unconditional) {
	BubbleGame.timer.cancel();
	BubbleGame.sinkTimer.cancel();
	ScreenManager.shutdown();
}

public void pauseApp() {
}

public void startApp() {
	ScreenManager.instance.init();
}

/**
 * Runs before startApp, so ScreenManager can look up the Display through its midlet field by the
 * time init runs.
 */
public Main() {
	ScreenManager.midlet = this;
	AppManager.midlet = this;
	App.midlet = this;
}

/**
 * Ends the game the way Exit does.
 */
public void quit() {
	destroyApp(true);
}

/**
 * Shared by initialize and showInitialScreen, so whichever runs first does its one-time setup and
 * the other skips its own.
 */
private boolean initialized;

public void initialize() {
	if (!initialized) {
		initialized = true;
		initState();
	}

	// openRecord leaves the stream just past the long key, so the loop reads the payload bytes.
	// With no record it returns null, the exception keeps all defaults, and a short record keeps
	// defaults only for the bytes it lacks.
	if (BubbleGame.instance == null) {
		// only on initial start
		try {
			DataInputStream in = openRecord("settings", 0);
			for (int i=0; i<settings.length;i++) {
				settings[i] = in.readByte();
			}
		} catch (Exception e) {
		}
		show(new SplashCanvas());
	}
}

public void navigate(String menu, int sel) {
	navigateWithAlert(menu, sel, null);
}

public void navigateWithAlert(String menu, int sel, Alert alert) {
	// Runs for every name, even one that no branch matches.
	BubbleGame.instance.resetToMenu();
	if ("main".equals(menu)) {
		String[] items = new String[] {
				"Play", "Settings", "Exit", "About/Help"
		};
		MenuCanvas mc = new MenuCanvas(menu, items, null, this);
		mc.selected = sel;
		// Only the main menu uses the alert, which is shown before the menu.
		showAlert(mc, alert);
	} else if ("level".equals(menu)) {
		// Here sel is the number of entries, not a selection: sel 3 gives Mission 1, Mission 5 and
		// Mission 10.
		String[] items = new String[sel];
		for (int i=0; i<sel; i++) {
			items[i] = "Mission " + Math.max(1, i*5);
		}
		show(new MenuCanvas(menu, items, "Back", this));
	} else if ("options".equals(menu)) {
		String[] items = new String[] {
				"Graphics", "Music"
		};
		MenuCanvas mc = new MenuCanvas(menu, items, "Back", this);
		mc.selected = sel;
		show(mc);
	} else if ("graphics".equals(menu)) {
		String[] items = new String[] {
				"Colors", "Symbols"
		};
		MenuCanvas mc = new MenuCanvas(menu, items, "Cancel", this);
		// Setting menus preselect the stored value and ignore sel; volume, songs and pitch do the
		// same with their own bytes.
		mc.selected = settings[0];
		show(mc);
	} else if ("music".equals(menu)) {
		String[] items = new String[] {
				"Volume", "Songs", "Pitch FX"
		};
		MenuCanvas mc = new MenuCanvas(menu, items, "Back", this);
		mc.selected = sel;
		show(mc);
	} else if ("volume".equals(menu)) {
		String[] items = new String[] {
				"Off", "1", "2", "3", "4", "5"
		};
		MenuCanvas mc = new MenuCanvas(menu, items, "Cancel", this);
		mc.selected = settings[1];
		show(mc);
	} else if ("songs".equals(menu)) {
		String[] items = new String[] {
				"Song A", "Song B", "Songs A+B"
		};
		MenuCanvas mc = new MenuCanvas(menu, items, "Cancel", this);
		mc.selected = settings[2];
		show(mc);
	} else if ("pitch".equals(menu)) {
		String[] items = new String[] {
				"Off", "On"
		};
		MenuCanvas mc = new MenuCanvas(menu, items, "Cancel", this);
		mc.selected = settings[3];
		show(mc);
	} else if ("play".equals(menu)) {
		String[] items = new String[] {
				"Challenge 1", "Challenge 2", "Arcade", "Two Players"
		};
		show(new MenuCanvas(menu, items, "Back", this));
	} else if ("random".equals(menu)) {
		String[] items = new String[] {
				"Start Game", "High Scores"
		};
		show(new MenuCanvas(menu, items, "Back", this));
	} else if ("versus".equals(menu)) {
		String[] items = new String[] {
				"Host Game", "Join Game"
		};
		show(new MenuCanvas(menu, items, "Back", this));
	} else if ("mpsetup".equals(menu)) {
		String[] items = new String[] {
				"3 Color", "4 Colors", "5 Colors", "6 Colors", "7 Colors", "8 Colors"
		};
		MenuCanvas mc = new MenuCanvas(menu, items, "Back", this);
		mc.selected = 2;
		show(mc);
	}
}

/**
 * Menus other than main receive index -1 for Back or Cancel, handled either by an explicit check
 * or by a default case.
 */
public void onSelect(String menu, int index) {
	if ("main".equals(menu)) {
		switch (index) {
			case 0: navigate("play", 0); break;
			case 1: navigate("options", 0); break;
			case 2: destroyApp(true); break;
			case 3:
				// Shown without a next screen, so when dismissed the display returns to the menu
				// that was current.
				show(new Alert("About", "Burning Bubbles Lab 2\n(c) 2007-8 www.studio.example, music by J. Doe\n" +
					"\nInstructions: " +
						"Eliminate all bubbles by grouping them by color. Groups of three or more fall down. " +
						"Use navigation keys to aim the cannon and press fire to launch a bubble. " +
						"Alternatively, use '4', '5', and '6' on keypad.\n" +
						"In mission set 2, there are 2 kind of debris: bubbles and tiles. Debris can be destroyed by bombs. " +
						"Some missions must be solved without bombs. Bubble debris falls down when not tied to the ceiling and " +
						"must be cleared, tile debris does not have to be cleared.\n" +
						"Good luck!", null, AlertType.INFO));
				break;
		}
	} else if ("level".equals(menu)) {
		switch (index) {
			case -1: navigate("play", 0); break;
			default:
				BubbleGame.instance.gameMode = 0;
				BubbleGame.instance.layout();
				// Entry i loads level index i*5-1, clamped to 0: entries 0, 1 and 2 load 0, 4 and
				// 9.
				BubbleGame.instance.loadLevel(selectedLevel, Math.max(0, index*5-1));
				show(BubbleGame.instance);
				BubbleGame.instance.fadeIn();
				break;
		}
	} else if ("options".equals(menu)) {
		switch (index) {
			case 0: navigate("graphics", 0); break;
			case 1: navigate("music", 0); break;
			// Back returns to main with Settings, entry 1, highlighted.
			default: navigate("main", 1); break;
		}
	} else if ("graphics".equals(menu)) {
		if (index != -1) {
			settings[0] = (byte) index;
			saveRecord("settings", 0, settings);
			// Symbols (index 1) offsets bubble drawing by one bubble size, and Colors resets the
			// offset to 0.
			BubbleGame.bubbleOffset = (settings[0] == 1 ? BubbleGame.instance.bubbleSize : 0);
		}
		navigate("options", 0);
	} else if ("music".equals(menu)) {
		// Each submenu returns to music with its own entry highlighted, and the three setting
		// menus below do the same.
		if (index == 0) {
			navigate("volume", 0);
		} else if (index == 1) {
			navigate("songs", 0);
		} else if (index == 2) {
			navigate("pitch", 0);
		} else {
			navigate("options", 1);
		}
	} else if ("volume".equals(menu)) {
		if (index != -1) {
			settings[1] = (byte) index;
			saveRecord("settings", 0, settings);
		}
		navigate("music", 0);
	} else if ("songs".equals(menu)) {
		if (index != -1) {
			settings[2] = (byte) index;
			saveRecord("settings", 0, settings);
		}
		navigate("music", 1);
	} else if ("pitch".equals(menu)) {
		if (index != -1) {
			settings[3] = (byte) index;
			saveRecord("settings", 0, settings);
		}
		navigate("music", 2);
	} else if ("play".equals(menu)) {
		switch (index) {
			case 0:
			case 1:
				selectedLevel = index;
				int hi = loadScore(selectedLevel);
				// A stored score of 4 or more opens the mission list with (hi+1)/5+1 entries, so
				// hi 4 gives 2 and hi 9 gives 3; lower scores start level 0 directly.
				if (hi >= 4) {
					navigate("level", (hi + 1) / 5 + 1);
				} else {
					BubbleGame.instance.gameMode = 0;
					BubbleGame.instance.layout();
					BubbleGame.instance.loadLevel(selectedLevel, 0);
					show(BubbleGame.instance);
					BubbleGame.instance.fadeIn();
				}
				break;
			case 2:
				// In mpsetup, arcade true means an Arcade game and false means hosting a link
				// game. Both preselect "5 Colors" and ignore sel.
				arcade = true;
				navigate("mpsetup", 1);
				break;
			case 3:
				navigate("versus", 0);
				break;
			default: navigate("main", 0); break;
		}
	} else if ("random".equals(menu)) {
		switch (index) {
			case 0:
				show(BubbleGame.instance);
				BubbleGame.instance.fadeIn();
				break;
			case 1:
				// High scores are listed for BubbleGame.instance.bubbleCount.
				show(new HighScoresCanvas(BubbleGame.instance.bubbleCount));
				break;
			// Back returns to mpsetup with arcade still true, so the next choice there again
			// starts an Arcade game.
			default: navigate("mpsetup", 0); break;
		}
	} else if ("versus".equals(menu)) {
		switch (index) {
			case 0:
				arcade = false;
				navigate("mpsetup", 0);
				break;
			case 1:
				connectMultiplayer(false);
				break;
			default:
				navigate("play", 0);
				break;
		}
	} else if ("mpsetup".equals(menu)) {
		if (arcade) {
			if (index != -1) {
				BubbleGame.instance.gameMode = 2;
				BubbleGame.instance.layout();
				// The second argument is index+3: entry 0, labelled 3 Color, passes 3 and entry 5
				// passes 8. The game is loaded here and started from the random menu.
				BubbleGame.instance.loadLevel(2, index+3);
				navigate("random", 0);
			} else {
				navigate("play", 0);
			}
		} else {
			if (index != -1) {
				// The host stores the same index+3 value in bubbleCount before the link is
				// created.
				BubbleGame.instance.bubbleCount = index + 3;
				connectMultiplayer(true);
			} else {
				navigate("versus", 0);
			}
		}
	}
}

/**
 * NoClassDefFoundError and other non-Exception throwables report the mode as unsupported, while an
 * Exception reports a connection failure. Each path shows the main menu first, so the alert, shown
 * without a next screen, returns to it when dismissed.
 */
public void connectMultiplayer(boolean host) {
	try {
		BubbleGame.instance.link = LinkFactory.create(BubbleGame.instance, host);
	} catch (NoClassDefFoundError e) {
		navigate("main", 0);
		show(new Alert("Sorry", "This game cannot be played in multi player mode on your device." +
				"\nDetails: " + e, null, AlertType.ERROR));
	} catch (Exception e) {
		navigate("main", 0);
		show(new Alert("Sorry", "Connection Error. Did you turn on bluetooth in the phone menu before starting Burning Bubbles?" +
				"\nDetails: " + e, null, AlertType.ERROR));
	} catch (Throwable e) {
		navigate("main", 0);
		show(new Alert("Sorry", "This game cannot be played in multi player mode on your device." +
				"\nDetails: " + e, null, AlertType.ERROR));
	}
}

/**
 * Creates the store if absent and scans it in enumeration order. The first record whose leading
 * long equals level is returned as a stream positioned at its payload, and null is returned when
 * none matches or any step throws. The stream reads a copy of the record, so closing the store
 * does not affect it.
 */
public static DataInputStream openRecord(String storeName, long level) {
	RecordStore store = null;
	DataInputStream res = null;
	try {
		store = RecordStore.openRecordStore(storeName, true);
		RecordEnumeration en = store.enumerateRecords(null, null, false);
		while (en.hasNextElement()) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(en.nextRecord()));
			if (in.readLong() == level) {
				res = in;
				break;
			}
		}
		// Skipped if the scan throws; closing is attempted either way, and a null store only
		// raises an exception that is ignored.
		en.destroy();
	} catch (Exception e) {
	}

	try {
		store.closeRecordStore();
	} catch (Exception ignored) {
	}
	return res;
}

/**
 * Writes the key as 8 bytes followed by the payload, so level 3 with one byte gives a 9-byte
 * record. The first record with the same key is replaced, otherwise a new record is added; errors
 * are ignored.
 */
public static void saveRecord(String storeName, long level, byte[] score) {
	RecordStore store = null;
	try {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.writeLong(level);
		out.write(score);
		store = RecordStore.openRecordStore(storeName, true);
		boolean exists = false;
		RecordEnumeration en = store.enumerateRecords(null, null, false);
		while (en.hasNextElement()) {
			int id = en.nextRecordId();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
			if (in.readLong() == level) {
				exists = true;
				store.setRecord(id, baos.toByteArray(), 0, baos.size());
				break;
			}
		}
		en.destroy();

		if (exists == false) {
			store.addRecord(baos.toByteArray(), 0, baos.size());
		}
	} catch (Exception e) {
	}

	try {
		store.closeRecordStore();
	} catch (Exception ignored) {
	}
}

/**
 * Returns the payload's first byte as a signed value; a missing record gives a null stream, whose
 * exception yields 0.
 */
public static int loadScore(long level) {
	DataInputStream in = openRecord("scores", level);
	try {
		return in.readByte();
	} catch (Exception out) {
		return 0;
	}
}

/**
 * Only the score's low 8 bits are stored, and loadScore reads them back signed.
 */
public static void saveScore(long level, int score) {
	saveRecord("scores", level, new byte[] {
			(byte) score
	});
}

/**
 * Holds 0 or 1, the chosen play-menu entry; it is passed to loadLevel and used as the score key.
 */
public long selectedLevel;
public boolean arcade;

	/**
	 * Key for scores and for the level set on the showScreen path; init sets it to 0.
	 */
	public long gameId;

	/**
	 * Holds the graphics choice for the showScreen path as one byte, read from the settings record
	 * after its key.
	 */
	public static byte[] settingsData = new byte[1];

	public void init() {
		gameId = 0L;
		instance = this;
	}

	/**
	 * Mirrors initialize for BubbleCanvas: init runs only if initialized is unset, and the saved
	 * byte loads only while BubbleCanvas.instance is null.
	 */
	public void showInitialScreen() {
		if (!initialized) {
			initialized = true;
			init();
		}
		
		if (BubbleCanvas.instance == null) {
			try {
				DataInputStream din = readRecord("settings", 0L);
				// A null stream from readRecord throws here, and the default 0 stays.
				din.read(settingsData, 0, settingsData.length);
			} catch (Exception e) {
			}
			show(new SplashScreen());
		}
	}

	public void showScreen(String name, int levelCount) {
		// Set before any branch, even for a name that matches none.
		BubbleCanvas.instance.fadeAlpha = 128;
		
		if ("main".equals(name)) {
			String[] items = new String[] { "Play", "Options", "Exit", "About/Help" };
			// Each menu carries its handler as an anonymous subclass instead of going through
			// onSelect.
			show(new ListMenu(items, null) {
				public void onSelect(int index) {
					switch (index) {
					case 0:
						int score = readScore(gameId);
						// Uses the same threshold as the play menu: a score under 4 starts level
						// 0, otherwise the list gets (score+1)/5+1 mission entries.
						if (score < 4) {
							BubbleCanvas.instance.loadLevel(gameId, 0);
							show(BubbleCanvas.instance);
							BubbleCanvas.instance.fadeIn();
						} else {						
							showScreen("level", (score+1)/5+1);
						}
						break;
					case 1: 
						showScreen("options", 0);
						break;
					case 2:
						destroyApp(true);
						break;
					case 3:
						show(new Alert(
								"About",
								"Burning Bubbles Lab v1.0\n(c) 2007 www.gamestudio.example\n\n" +
								"Eliminate all chemical bubbles by grouping them by color. Groups of three or more bubbles " +
								"of the same color will disappear. Use the navigation keys to aim the cannon and press fire to " +
								"launch a bubble. Good luck!", null, AlertType.INFO));
						break;
					}
				}
			});
		} else if ("level".equals(name)) {
			String[] levels = new String[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levels[i] = "Mission " + Math.max(1, i*5);
			}
			show(new ListMenu(levels, "Cancel") {
				public void onSelect(int index) {
					switch (index) {
					case -1: 
						showScreen("main", 0);
						break;
					default: 
						// Entries 0, 1 and 2 load levels 0, 4 and 9.
						BubbleCanvas.instance.loadLevel(gameId, Math.max(0, index*5-1));
						show(BubbleCanvas.instance);
						BubbleCanvas.instance.fadeIn();
						break;
					}
				}
			});
		} else if ("options".equals(name)) {
			String[] items = new String[] { "Colors", "Symbols" };
			ListMenu listMenu = new ListMenu(items, "Cancel") {
				public void onSelect(int index) {
					if (index != -1) {
						settingsData[0] = (byte)index;
						writeRecord("settings", 0, settingsData);
						// Symbols (1) shifts BubbleCanvas drawing by bubbleSize and Colors sets
						// the shift to 0; Cancel skips saving and still returns to main.
						BubbleCanvas.bubbleOffsetY = (settingsData[0] == 1 ? BubbleCanvas.instance.bubbleSize : 0);
					}
					showScreen("main", 0);
				}
			};
			listMenu.selected = settingsData[0];
			show(listMenu);
		}
	}

	/**
	 * Same lookup as openRecord: returns a stream past the matching long key, or null.
	 */
	public static DataInputStream readRecord(String store, long id) {
		RecordStore recordStore = null;
		DataInputStream din = null;
		try {
			recordStore = RecordStore.openRecordStore(store, true);
			RecordEnumeration enumerator = null;
			enumerator = recordStore.enumerateRecords(null, null, false);
			while (enumerator.hasNextElement()) {
				byte[] record = enumerator.nextRecord();
				DataInputStream testInput = new DataInputStream(new ByteArrayInputStream(record));
				if (testInput.readLong() == id) {
					din = testInput;
					break;
				}
			}
			enumerator.destroy();
		} catch (Exception e) {
		}
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return din;
	}

	/**
	 * Same replace-or-add as saveRecord, keyed by the leading long.
	 */
	public static void writeRecord(String store, long id, byte[] data) {
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeLong(id);
			dos.write(data);
			recordStore = RecordStore.openRecordStore(store, true);
			boolean found = false;
			RecordEnumeration enumerator = null;
			enumerator = recordStore.enumerateRecords(null, null, false);
			while (enumerator.hasNextElement()) {
				int recordId = enumerator.nextRecordId();
				byte[] record = recordStore.getRecord(recordId);
				DataInputStream testInput = new DataInputStream(new ByteArrayInputStream(record));
				if (testInput.readLong() == id) {
					found = true;
					recordStore.setRecord(recordId, bout.toByteArray(), 0, bout.size());
					break;
				}
			}
			enumerator.destroy();
			if (!found) {
				recordStore.addRecord(bout.toByteArray(), 0, bout.size());
			}
		} catch (Exception e) {
		}
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns 0 when no record exists, since reading from a null stream throws.
	 */
	public static int readScore(long levelId) {
		DataInputStream din = readRecord("scores", levelId);
		try {
			return din.readByte();
		} catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Stores only the score's low 8 bits.
	 */
	public static void writeScore(long levelId, int score) {
		byte[] data = new byte[1];
		data[0] = (byte)score;
		writeRecord("scores", levelId, data);
	}
}
