/*
 * Shows a splash image for three seconds, then hands control on to key calibration and the main
 * menu. paint also records the screen size in BubbleGame. Screens under 127 pixels in either
 * direction, or an image that cannot be loaded, skip the splash at once.
 */
package de.ralrirel.bubble;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
	public Timer timer=new Timer();
	public TimerTask pendingTask=null;
	public Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	
	public SplashCanvas() {
		setFullScreenMode(true);
	}
	
	public void paint(Graphics g) {
		BubbleGame.height=getHeight();
		BubbleGame.width=getWidth();
		if(BubbleGame.width<127||BubbleGame.height<127) {
			finish();
			return;
		}
		g.setColor(0x000000);
		g.fillRect(0,0,getWidth(),getHeight());

		String path="/splash.png";
		try {
			Image i=Image.createImage(path);
			g.drawImage(i,getWidth()/2,getHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
		} catch(Exception e) {
			finish();
			return;
		}
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString("Starting...",getWidth()/2,getHeight()-font.getHeight(),Graphics.TOP|Graphics.HCENTER);
		// The pendingTask check makes sure repeated paints schedule the 3000 ms task only once.
		if(pendingTask==null) {
			timer.schedule(pendingTask=new TimerTask() {
				public void run() {
					finish();
				}
			},3000);
		}
	}
	
	public void finish() {
		// The Runnable builds the game and opens the "main" menu, and KeyCalibrationCanvas decides
		// when to run it.
		new KeyCalibrationCanvas(new Runnable() {
			public void run() {
				new BubbleGame();
				Main.instance.navigate("main",0);
			}
		});
		// finish can run from paint or from the timer thread. Cancelling the timer discards a task
		// that has not run yet.
		timer.cancel();
	}
}
