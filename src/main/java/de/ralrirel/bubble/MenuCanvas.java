/*
 * Draws a vertical list of item strings over the game board, with a bubble marker beside the
 * selected one, and reports choices to a MenuListener tagged with menuKey. keyPressed moves the
 * selection and scrolls by adjusting firstVisible. paint sets lastVisible from what fits, so
 * scrolling down relies on the value from the previous paint. An optional extra command is shown
 * as a label in the bottom-left corner.
 */
package de.ralrirel.bubble;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Displays a list of menu items, and handles the user's selecting.
 *
 * The MenuListener gets called with the index of the selected item, or with -1
 * when the extra command or the left soft key is used.
 */
public class MenuCanvas extends Canvas implements CommandListener {
	public int originX,originY;
	public int viewWidth,viewHeight;
	public String[] items;
	/**
	 * lastVisible stays 0 until the first paint sets it.
	 */
	public int selected=0,firstVisible=0,lastVisible;
	public static Random random=new Random();
	public Command extraCommand;
	public Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	public int markerX,textX;
	public int lineHeight,spaceWidth;
	public String menuKey;

	public MenuListener listener;
	public void commandAction(Command c,Displayable parent) {
		listener.onSelect(menuKey,c==extraCommand ? -1:selected);
	}
	
	public MenuCanvas(String menuKey,String[] items,String extraLabel,MenuListener listener) {
		this.menuKey=menuKey;
		this.items=items;
		this.listener=listener;
		
		originX=BubbleGame.instance.boardX+2;
		originY=BubbleGame.instance.boardY+2;
		viewWidth=BubbleGame.instance.boardWidth-4;
		viewHeight=BubbleGame.instance.boardHeight-4;
		setFullScreenMode(true);
		if(extraLabel!=null) {
			extraCommand=new Command(extraLabel,Command.BACK,2);
		}

		// Check minimum width needed to display all menu items
		lineHeight=font.getHeight();
		spaceWidth=font.stringWidth(" ");
		int maxWidth=0;
		for(int i=0;i<items.length;i++) {
			int w=font.stringWidth(items[i]);
			if(w>maxWidth) maxWidth=w;
		}
		// All items share one left edge, and an 11 px marker plus a space come before the text,
		// centered as a block. For example, viewWidth 120, a space of 4 and a widest item of 60
		// give minWidth 75, markerX 22 and textX 37. Math.max keeps markerX at 0 when the items
		// are wider than the view.
		int minWidth=11+spaceWidth+maxWidth;
		markerX=Math.max(0,(viewWidth-minWidth)/2);
		textX=markerX+11+spaceWidth;

		int height=0;
		height+=items.length*lineHeight;
		// The list is centered vertically only if every item fits; otherwise it starts at the top
		// and scrolls.
		if(height<viewHeight) {
			originY+=(viewHeight-height)/2;
		}
	}
	
	public void keyPressed(int keyCode) {
		int gameAction=getGameAction(keyCode);
		if(gameAction==Canvas.DOWN) {
			if(selected<items.length-1) {
				selected++;
				// When the new selection lies below the last fully drawn line, the window moves
				// down one line.
				if(lastVisible<selected) firstVisible++;
				repaint();
			}
		} else if(gameAction==Canvas.UP) {
			if(selected>0) {
				selected--;
				if(firstVisible>selected) firstVisible--;
				repaint();
			}
		} else if(gameAction==Canvas.FIRE) {
			listener.onSelect(menuKey,selected);
		}
		// The calibrated left soft key is checked apart from the game actions, and it reports -1
		// just like the extra command.
		if(keyCode==KeyCalibrationCanvas.leftKey) {
			listener.onSelect(menuKey,-1);
		}
	}
	
	public void paint(Graphics g) {
		if(BubbleGame.boardImage!=null) {
			g.drawImage(BubbleGame.boardImage,0,0,Graphics.TOP|Graphics.LEFT);
		}

		g.translate(originX,originY);
		g.setClip(0,0,viewWidth,viewHeight);

		int y=0;
		g.setColor(0x000000);
		g.setFont(font);
		int l;
		
		for(l=firstVisible;l<items.length;l++) {
			g.drawString(items[l],textX,y,Graphics.TOP|Graphics.LEFT);
			y+=lineHeight;
			// A line whose bottom passes the view height is cut off, so lastVisible points at the
			// line before it.
			if(y>viewHeight) {
				lastVisible=l-1;
				break;
			}
			lastVisible=l;
		}
		
		// The 11 px marker is centered in the selected row, measured from firstVisible. For
		// example, a line height of 15 places it 2 px below the row top.
		g.drawImage(BubbleGame.blueBubble,markerX,(selected-firstVisible)*lineHeight+(lineHeight-11)/2,Graphics.LEFT|Graphics.TOP);

		g.setColor(0xa00000);
		if(firstVisible>0) {
			g.drawLine(viewWidth-3,0,viewWidth-1,2);
			g.drawLine(viewWidth-3,0,viewWidth-5,2);
		}
		if(lastVisible<items.length-1) {
			g.drawLine(viewWidth-5,viewHeight-3,viewWidth-3,viewHeight-1);
			g.drawLine(viewWidth-1,viewHeight-3,viewWidth-3,viewHeight-1);
		}
		
		if(extraCommand!=null) {
			// The translation is undone so the label is drawn in the screen's bottom-left corner.
			g.translate(-g.getTranslateX(),-g.getTranslateY());
			g.setClip(0,0,getWidth(),getHeight());
			g.setColor(0xBBBBBB);
			g.fillRect(0,getHeight()-font.getHeight(),2+font.stringWidth(extraCommand.getLabel()),font.getHeight());
			g.setColor(0xAA0000);
			g.drawString(extraCommand.getLabel(),1,getHeight()-1,Graphics.BOTTOM|Graphics.LEFT);
		}
	}
}
