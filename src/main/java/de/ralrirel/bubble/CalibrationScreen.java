/*
 * Finds the key codes of the left and right soft keys, then runs onDone. The constructor tries, in
 * order, codes already held in the static fields, integers from two application properties, and
 * two bytes from record 1 of the skeys record store. Only when all of these fail does it show
 * itself and ask the user to press each key. keyPressed fills leftKey and then rightKey, saves
 * them, and cancels the blink timer before calling onDone. ListMenu reads leftKey statically, so
 * the fields must be set before menus handle keys.
 */
package de.ralrirel.bubble;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class CalibrationScreen extends Canvas {

	public static int leftKey = 0;
	public static int rightKey = 0;
	
	/**
	 * Toggles blinkOn every 600 ms while waiting for input; it is created only for manual
	 * calibration and is null on every other path.
	 */
	public Timer blinkTimer = null;
	
	public Runnable onDone;
	public boolean blinkOn = false;
	public String[] lines = { "CALIBRATION", "", "Please press", "", "menu button" };
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	public void drawCentered(Graphics graphics, String[] lines) {
		int halfWidth = this.getWidth() / 2;
		// Centers the block vertically: 5 lines of 20 px on a 200 px screen start at y = 50.
		int y = (this.getHeight() - lines.length*font.getHeight())/2;
		for (int i = 0;i < lines.length; i++) {
			graphics.drawString(lines[i], halfWidth, y, Graphics.HCENTER | Graphics.TOP);
			y += font.getHeight();
		}
	}
	
	public CalibrationScreen(Runnable onDone) {
		this.onDone = onDone;
		
		// When both keys are already known, every lookup is skipped and onDone runs inside the
		// constructor.
		if (leftKey != 0 && rightKey != 0) {
			onDone.run();
			return;
		}
		
		try {
			// get key codes from app properties
			String left = "de_ralrirel_left";
			String right = "de_ralrirel_right";
			leftKey = Integer.parseInt(Main.instance.getAppProperty(left));
			rightKey = Integer.parseInt(Main.instance.getAppProperty(right));
			onDone.run();
		} catch (Exception e) {
			try {
				// read key codes from persistent storage
				RecordStore store = RecordStore.openRecordStore("skeys", false);
				try {
					byte[] data = store.getRecord(1);
					// The codes come back as signed bytes, matching the casts in keyPressed.
					leftKey = data[0];
					rightKey = data[1];
				} finally {
					store.closeRecordStore();
				}
				onDone.run();
			} catch (Exception e1) {
				// the key codes were not found, so do manual calibration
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
				Main.show(this);
			}
		}
	}
	
	public void paint(Graphics graphics) {
        graphics.setFont(font);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		graphics.setColor(0x000000);
		
		// Asks for the left key until leftKey is set, then for the right one; the blinking marker
		// below moves to the matching corner.
		if (leftKey == 0) {
			lines[3] = "the left";
		} else {
			lines[3] = "the right";
		}
		drawCentered(graphics, lines);
		
		// One line above the bottom text row and one at mid width split the bottom strip into the
		// two soft key halves.
		graphics.drawLine(0, this.getHeight()-font.getHeight()-2, this.getWidth(), this.getHeight()-font.getHeight()-2);
		graphics.drawLine(this.getWidth() >> 1, this.getHeight()-font.getHeight()-2, this.getWidth() >> 1, this.getHeight());
		graphics.setColor(blinkOn ? 0xaaaaaa : 0xff0000);
		if (leftKey == 0) {
			graphics.drawString("Here", 1, this.getHeight()-1, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			graphics.drawString("Here", this.getWidth()-1, this.getHeight()-1, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
	
	public void keyPressed(int keyCode) {
		int keyAction = this.getGameAction(keyCode);
		// Game actions and digit keys are ignored, so only keys outside the play and navigation
		// set can be chosen.
		if (keyAction == Canvas.FIRE
				|| keyAction == Canvas.LEFT || keyAction == Canvas.RIGHT
				|| keyAction == Canvas.UP || keyAction == Canvas.DOWN
				|| keyCode == '1' || keyCode == '2' || keyCode == '3' || keyCode == '4'
				|| keyCode == '5' || keyCode == '6' || keyCode == '7' || keyCode == '8'
				|| keyCode == '9' || keyCode == '0'
				) {
			return;
		}
		
		if (leftKey == 0) {
			leftKey = keyCode;
		} else if (keyCode != leftKey) {
			rightKey = keyCode;
			try {
				// Deleting the old store first means the new record gets ID 1, which is the record
				// the constructor reads.
				RecordStore.deleteRecordStore("skeys");
			} catch (Exception e) {
			}
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("skeys", true);
				byte[] data = new byte[2];
				// The casts keep only the low 8 bits, so a code of 300 would be stored and read
				// back as 44.
				data[0] = (byte)leftKey;
				data[1] = (byte)rightKey;
				store.addRecord(data, 0, data.length);
			} catch (Exception e) {
			}
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			blinkTimer.cancel();
			onDone.run();
		}
	}
}
