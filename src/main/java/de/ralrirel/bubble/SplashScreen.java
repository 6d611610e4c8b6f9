/*
 * Shows a splash image and a starting message, then after three seconds hands over to calibration,
 * whose callback creates BubbleCanvas and shows the main screen. paint also records the screen
 * size in BubbleCanvas and skips the splash on screens smaller than 150 by 170.
 */
package de.ralrirel.bubble;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas {
	
	public Timer timer = new Timer();
	public TimerTask splashTask = null;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	public SplashScreen() {
		setFullScreenMode(true);
	}
	
	public void paint(Graphics graphics) {
		BubbleCanvas.screenHeight = this.getHeight();
		BubbleCanvas.screenWidth = this.getWidth();
		
		if (BubbleCanvas.screenWidth < 150 || BubbleCanvas.screenHeight < 170) {
			goToMenu();
			return;
		}
		
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		String resourceName = "/splash.png";
		Image image;
		try {
			// A missing or unreadable image leaves the black background in place.
			image = Image.createImage(resourceName);
			graphics.drawImage(image, this.getWidth()/2, this.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
		}		

		graphics.setFont(font);
		graphics.setColor(0xffffff);
		graphics.drawString("Starting...", this.getWidth()/2, this.getHeight()-font.getHeight(), 
				Graphics.HCENTER | Graphics.TOP);
		
		// Scheduled only on the first paint; the 100 ms repeat stops because goToMenu cancels the
		// timer.
		if (splashTask == null) {
			timer.schedule(splashTask = new TimerTask() {
				public void run() {
					goToMenu();
				}
			}, 3000, 100);
		}
	}
	
	public void goToMenu() {
		timer.cancel();
		new CalibrationScreen(new Runnable() {
			public void run() {
				new BubbleCanvas();
				Main.instance.showScreen("main", 0);
			}
		});
	}
}
