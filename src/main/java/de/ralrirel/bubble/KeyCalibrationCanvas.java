/*
 * Finds the key codes used as left and right by trying, in turn, the static fields, two
 * application properties and a saved record, and asks the user only when all of these fail. While
 * asking, the canvas goes full screen, a timer flips blinkOn every 600 ms and repaints, and
 * keyPressed takes the first accepted key as left and the next different key as right. Once both
 * keys are set, they are saved and onCalibrated runs.
 */
package de.ralrirel.bubble;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class KeyCalibrationCanvas extends Canvas {
	
	public Runnable onCalibrated;

	public KeyCalibrationCanvas(Runnable onCalibrated) {
		this.onCalibrated = onCalibrated;
		// Keys already found by an earlier instance skip every lookup; the callback then runs
		// inside the constructor, before the caller gets the object.
		if (leftKey != 0 && rightKey != 0) {
			onCalibrated.run();
			return;
		}
		try {
			// A missing property makes parseInt throw, which sends control to the saved record; a
			// leftKey parsed here is overwritten either by that record or by the reset below.
			leftKey = Integer.parseInt(Main.instance.getAppProperty("de_ralrirel_left"));
			rightKey = Integer.parseInt(Main.instance.getAppProperty("de_ralrirel_right"));
			onCalibrated.run();
		} catch (Exception alsoexpected) {
			try {
				// Opened without creation, so a store that was never saved throws and leads to the
				// prompt; both keys are read back as signed bytes from record 1.
				RecordStore store = RecordStore.openRecordStore("skeys", false);
				try {
					byte[] storedKeys = store.getRecord(1);
					leftKey = storedKeys[0];
					rightKey = storedKeys[1];
				} finally {
					store.closeRecordStore();
				}
				onCalibrated.run();
			} catch (Exception expected) {
				// no stored keys: ask the user to press them
				leftKey = 0;
				rightKey = 0;
				setFullScreenMode(true);
				blinkTimer = new Timer();
				blinkTimer.schedule(new TimerTask() {
					public void run() {
						blinkOn = !blinkOn;						
						repaint();
					}
				}, 0, 600);
				// The canvas is shown instead of running the callback, which waits until
				// keyPressed has both keys.
				Main.show(this);
			}
		}
	}
	
	public static int leftKey = 0, rightKey = 0;
	
	public boolean blinkOn = false;
	
	public Timer blinkTimer = null;
	
	public String[] hintLines = {
			"CALIBRATION",
			"", 
			"Please press",
			"",
			"menu button"
	};
	
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	public void paint(Graphics g) {
		g.setFont(font);
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		// The hint text and the side where Here is drawn depend only on whether leftKey is still
		// 0.
		if (leftKey == 0) {
			hintLines[3] = "the left";
		} else {
			hintLines[3] = "the right";
		}
		drawLines(g, hintLines);
		// These lines mark off a bottom strip one font height plus 2 pixels tall and split it at
		// the middle into a left half and a right half.
		g.drawLine(0, getHeight() - font.getHeight() - 2, getWidth(), getHeight() - font.getHeight() - 2);

		g.drawLine(getWidth() >> 1, getHeight() - font.getHeight() - 2, getWidth() >> 1, getHeight());
		g.setColor(blinkOn ? 0xaaaaaa : 0xff0000);
		if (leftKey == 0) {
			g.drawString("Here", 1, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawString("Here", getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	public void drawLines(Graphics g, String[] lines) {
		int x = getWidth() / 2;
		// Centers the block vertically: with a height of 200 and five lines of 20 pixels, drawing
		// starts at y 50.
		int y = (getHeight() - lines.length * font.getHeight()) / 2;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y, Graphics.HCENTER | Graphics.TOP);
			y += font.getHeight();
		}
	}
	
	/**
	 * Navigation, fire and digit keys are rejected so that only other keys are accepted; the first
	 * accepted key is left, the next other key right.
	 */
	public void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == UP || getGameAction(keyCode) == RIGHT || 
				getGameAction(keyCode) == LEFT || getGameAction(keyCode) == DOWN ||
				getGameAction(keyCode) == FIRE || keyCode == KEY_NUM0 || 
				keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || 
				keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || 
				keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {
			// try again...
			return;
		}
		// Nothing repaints here; the blink timer redraws within 600 ms and so switches the hint to
		// the right key. Pressing the left key a second time is ignored.
		if (leftKey == 0) {
			leftKey = keyCode;
		} else if (keyCode != leftKey) {
			rightKey = keyCode;
			try {
				// Deleting first lets the new store give this record ID 1, the ID the constructor
				// reads; if there is no store, the exception is ignored.
				RecordStore.deleteRecordStore("skeys");
			} catch (Exception expected) {
			}
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("skeys", true);
				// Each key code is cast to a byte, which keeps only its low 8 bits.
				byte[] keysToSave = new byte[] {
					(byte) leftKey, (byte) rightKey
				};
				store.addRecord(keysToSave, 0, keysToSave.length);
			} catch (Exception expected) {
			}
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
			// The timer is stopped before the callback so that it no longer repaints this canvas.
			blinkTimer.cancel();
			onCalibrated.run();
		}
	}

}
