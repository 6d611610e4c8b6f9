package de.ralrirel.bubble;

import app.AppManager;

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

public class Main extends MIDlet {
	
	public long gameId;
	
	public static Main instance = null;
	public static BubbleCanvas game = null;
	
	public static byte[] settingsData = new byte[1];
	
	private boolean initialized;
	
	public void init() {
		gameId = 0L;
		instance = this;
	}
	
	public static void show(Displayable displayable) {
		AppManager.show(Display.getDisplay(instance), displayable);
	}
	
	/**
	 * The timers are cancelled first so no key or level task runs during exit.
	 */
	public void destroyApp(boolean unconditional) {
		BubbleCanvas.keyTimer.cancel();
		BubbleCanvas.levelTimer.cancel();
		AppManager.exitIfReady();
		AppManager.exitIfReady();
	}

	public void pauseApp() {
	}

	/**
	 * init runs once. Settings are read only while no BubbleCanvas exists.
	 */
	public void showInitialScreen() {
		if (!initialized) {
			initialized = true;
			init();
		}
		
		if (BubbleCanvas.instance == null) {
			try {
				// A missing record or store error is caught here and leaves settingsData[0] at 0
				// (Colors).
				DataInputStream din = readRecord("settings", 0L);
				din.read(settingsData, 0, settingsData.length);
			} catch (Exception e) {
			}
			show(new SplashScreen());
		}
	}

	public void showScreen(String name, int levelCount) {
		BubbleCanvas.instance.fadeAlpha = 128;
		
		if ("main".equals(name)) {
			String[] items = new String[] { "Play", "Options", "Exit", "About/Help" };
			show(new ListMenu(items, null) {
				public void onSelect(int index) {
					switch (index) {
					case 0:
						// Below 4 the first level starts directly. Otherwise the level menu gets
						// (score+1)/5+1 entries, e.g. score 9 gives 3.
						int score = readScore(gameId);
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
				// Entry 0 reads "Mission 1" and entry i reads "Mission 5i".
				levels[i] = "Mission " + Math.max(1, i*5);
			}
			show(new ListMenu(levels, "Cancel") {
				public void onSelect(int index) {
					switch (index) {
					case -1: 
						showScreen("main", 0);
						break;
					default: 
						// Entry i loads zero-based level 5i-1, e.g. entry 2 loads level 9, shown
						// as "Mission 10". Entry 0 loads level 0.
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
					// -1 is Cancel, so the setting is saved only for a real choice.
					if (index != -1) {
						settingsData[0] = (byte)index;
						writeRecord("settings", 0, settingsData);
						// Symbols (index 1) shifts the bubble sprite row by one bubble size.
						BubbleCanvas.bubbleOffsetY = (settingsData[0] == 1 ? BubbleCanvas.instance.bubbleSize : 0);
					}
					showScreen("main", 0);
				}
			};
			// Preselects the stored choice.
			listMenu.selected = settingsData[0];
			show(listMenu);
		}
	}

	/**
	 * Returns the first record whose leading 8-byte long equals id, positioned just past that
	 * long. Returns null if there is no match or the store fails.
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
	 * Each record is the 8-byte id followed by data. The first record with a matching id is
	 * replaced, otherwise a new one is appended. Errors are dropped silently.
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
	
	public static int readScore(long levelId) {
		DataInputStream din = readRecord("scores", levelId);
		try {
			// A null stream from a missing record is caught and reads as score 0.
			return din.readByte();
		} catch (Exception e) {
		}
		return 0;
	}
	
	public static void writeScore(long levelId, int score) {
		byte[] data = new byte[1];
		// Only the low 8 bits are stored and readByte sign-extends, so 200 reads back as -56.
		data[0] = (byte)score;
		writeRecord("scores", levelId, data);
	}

	public void startApp() {
		AppManager.instance.start();
	}
	
	public Main() {
		AppManager.midlet = this;
	}
}
