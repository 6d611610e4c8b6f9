/*
 * Abstract full-screen menu drawn inside the board area of BubbleCanvas, with a bubble cursor and
 * scrolling. Subclasses implement onSelect, which gets the selected index on FIRE and -1 for the
 * soft command or the calibrated left key. The constructor computes the layout once. paint records
 * lastVisible, which keyPressed uses to decide when to scroll, so scrolling relies on an earlier
 * paint.
 */
package de.ralrirel.bubble;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ListMenu extends Canvas implements CommandListener {
	
	public String[] items;
	public int selected = 0;
	
	public int firstVisible = 0;
	public int lastVisible;
	
	public int offsetX;
	public int offsetY;
	public int height;
	public int width;
	public static Random random = new Random();
	
	public Command softCommand;
	
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public int labelX;
	public int cursorX;
	public int lineHeight;
	public int spaceWidth;
	
	public ListMenu(String[] items, String softKey) {
		this.items = items;
		
		// The menu sits 2 px inside the board on every side.
		this.offsetX = BubbleCanvas.instance.boardLeft+2;
		this.offsetY = BubbleCanvas.instance.boardTop+2;
		this.width = BubbleCanvas.instance.boardWidth-4;
		this.height = BubbleCanvas.instance.boardHeight-4;
		
		setFullScreenMode(true);
		if (softKey != null) {
			softCommand = new Command(softKey, Command.BACK, 2);
		}

		lineHeight = font.getHeight();
		spaceWidth = font.stringWidth(" ");
		int maxWidth = 0;
		for (int i = 0;i < items.length; i++) {
			maxWidth = Math.max(maxWidth, font.stringWidth(items[i]));
		}		
		// Centers the 11 px cursor bubble, a space and the widest label: with width 150, a space
		// of 4 and a widest label of 80, cursorX is 27 and labelX is 42.
		cursorX = Math.max(0, (width - (11+spaceWidth+maxWidth))/2);
		labelX = cursorX+11+spaceWidth;
		// A list shorter than the area is centered vertically: 5 rows of 20 in 150 px move it down
		// 25.
		if (items.length*lineHeight < height) {
			offsetY += (height - items.length*lineHeight)/2;
		}
	}
	
	public void commandAction(Command command, Displayable displayable) {
		onSelect(command == softCommand ? -1 : selected);
	}
	
	public abstract void onSelect(int index);
	
	public void keyPressed(int keyCode) {
		int keyAction = this.getGameAction(keyCode);
		if (keyAction == Canvas.DOWN) {
			if (selected < items.length-1) {
				selected++;
				// Scrolls one row when the selection passes the last fully drawn item.
				if (lastVisible < selected) {
					firstVisible++;
				}
				repaint();
			}
		} else if (keyAction == Canvas.UP) {
			if (selected > 0) {
				selected--;
				if (firstVisible > selected) {
					firstVisible--;
				}
				repaint();
			}
		} else if (keyAction == Canvas.FIRE) {
			onSelect(selected);
		}
		// Checked apart from the game actions, so the left soft key backs out with -1.
		if (keyCode == CalibrationScreen.leftKey) {
			onSelect(-1);
		}
	}
	
	public void paint(Graphics graphics) {
		if (BubbleCanvas.buffer != null) {
			graphics.drawImage(BubbleCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		graphics.translate(offsetX, offsetY);
		graphics.setClip(0, 0, width, height);
		
		int y = 0;
		graphics.setColor(0x000000);
		graphics.setFont(font);
		for (int i = firstVisible; i < items.length; i++) {
			graphics.drawString(items[i], labelX, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
			// A row that ends below the area does not count as visible: with height 100 and rows
			// of 20, rows 0 to 4 fit, and drawing row 5 sets lastVisible to 4.
			if (y > height) {
				lastVisible = i-1;
				break;
			}
			lastVisible = i;
		}
		// Centers the 11 px bubble in the selected row, counted from the first visible row.
		graphics.drawImage(BubbleCanvas.bluebubbleImage, cursorX, (lineHeight-11)/2 + (selected-firstVisible)*lineHeight, 
				Graphics.TOP | Graphics.LEFT);
		
		graphics.setColor(0xa00000);
		// Small chevrons at the right edge show that rows are hidden above or below.
		if (firstVisible > 0) {
			graphics.drawLine(width-5, 0, width-3, 2);
			graphics.drawLine(width-1, 0, width-3, 2);
		}
		if (lastVisible < items.length-1) {
			graphics.drawLine(width-5, height-3, width-3, height-1);
			graphics.drawLine(width-1, height-3, width-3, height-1);			
		}
		
		if (softCommand != null) {
			// Undoes the translation and clip so the soft key label is drawn in the bottom-left
			// corner of the whole canvas.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(0xBBBBBB);
			graphics.fillRect(0, this.getHeight() - font.getHeight(), font.stringWidth(softCommand.getLabel())+2, font.getHeight());
			graphics.setColor(0xAA0000);
			graphics.drawString(softCommand.getLabel(), 1, this.getHeight()-1, Graphics.LEFT | Graphics.BOTTOM);
		}
	}
}
