/*
 * Loads the three stored high scores for a slot from a record and shows them as a scrollable,
 * centered list over the game board, with a strip of bubble images above it. The scores live in
 * static arrays shared by loadScores, saveScore and the constructor. saveScore builds its new list
 * from those arrays, so loadScores must have run for the same slot first. Up and down scroll by
 * one line, and keyPressed relies on the lastVisible value that paint computed.
 */
package de.ralrirel.bubble;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HighScoresCanvas extends Canvas {
	public int originX,originY;
	public int viewWidth,viewHeight;
	public Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	public int scrollOffset=0,lastVisible,lineHeight;
	public String[] lines;
	public int slot=0;
	public Command backCommand=new Command("Back",Command.BACK,2);
	
	public static int[] scores={0,0,0};
	public static String[] names={"Nobody","Nobody","Nobody"};
	/**
	 * This holds the smallest of the loaded scores, and it is 0 after a failed load.
	 */
	public static int lowestScore=0;
	public static String lowestName;
	
	public static void loadScores(int slot) {
		DataInputStream s=Main.openRecord("2scores2",slot);
		// The starting value is above any expected score, so the first score read replaces it.
		lowestScore=999999999;
		lowestName="";
		try {
			for(int n=0;n<3;n++) {
				names[n]=s.readUTF();
				scores[n]=s.readInt();
				if(scores[n]<lowestScore) {
					lowestScore=scores[n];
					lowestName=names[n];
				}
			}
			s.close();
		} catch(Exception e) {
			lowestScore=0;
			scores=new int[] {0,0,0};
			names=new String[] {"Nobody","Nobody","Nobody"};
		}
	}
	
	/**
	 * Inserts the new entry before the first stored score it equals or beats, then drops the last
	 * entry. For example, stored 50,30,10 with a new 30 gives 50, new 30, old 30. A score below
	 * all three leaves the stored list unchanged.
	 */
	public static void saveScore(int slot,String name,int score) {
		try {
			ByteArrayOutputStream buffer=new ByteArrayOutputStream();
			DataOutputStream s=new DataOutputStream(buffer);
			int is=0;
			boolean wr=false;
			for(int i=0;i<3;i++) {
				if(score>=scores[is]&&wr==false) {
					wr=true;
					s.writeUTF(name);
					s.writeInt(score);
					// Skipping is++ here makes the displaced entry move down into the next
					// position.
					continue;
				}
				s.writeUTF(names[is]);
				s.writeInt(scores[is]);
				is++;
			}
			s.flush();
			Main.saveRecord("2scores2",slot,buffer.toByteArray());
		} catch(Exception e) {}
	}
	
	public HighScoresCanvas(int s) {
		slot=s;

		// Each entry uses a name line and a score line, and the separators at indexes 2 and 5 sit
		// between entries.
		lines=new String[] {"","","-===-","","","-===-","","",};
		loadScores(slot);
		for(int n=0;n<3;n++) {
			lines[n*3]=names[n];
			lines[n*3+1]=String.valueOf(scores[n]);
		}
		originX=BubbleGame.instance.boardX+2;
		originY=BubbleGame.instance.boardY+2;
		viewWidth=BubbleGame.instance.boardWidth-4;
		viewHeight=BubbleGame.instance.boardHeight-4;
		setFullScreenMode(true);
		
		lineHeight=font.getHeight();
		
		int height=0;
		// The content height is all lines plus the bubble strip and a 6 px gap. The block is
		// centered only if it fits.
		height+=lines.length*lineHeight+BubbleGame.instance.bubbleSize+6;
		if(height<viewHeight) {
			originY+=(viewHeight-height)/2;
		}
	}
	
	public void keyPressed(int keyCode) {
		int gameAction=getGameAction(keyCode);
		if(gameAction==Canvas.DOWN) {
			if(lastVisible<lines.length-1) {
				scrollOffset++;
				repaint();
			}
		} else if(gameAction==Canvas.UP) {
			if(scrollOffset>0) {
				scrollOffset--;
				repaint();
			}
		}
		// The calibrated left soft key or FIRE leaves for the "random" screen.
		if(keyCode==KeyCalibrationCanvas.leftKey||gameAction==Canvas.FIRE) {
			Main.instance.navigate("random",0);
		}
	}
	
	public void paint(Graphics g) {
		if(BubbleGame.boardImage!=null) {
			g.drawImage(BubbleGame.boardImage,0,0,Graphics.TOP|Graphics.LEFT);
		}
		
		g.translate(originX,originY);
		g.setClip(0,0,viewWidth,viewHeight);

		int y=0;
		y+=BubbleGame.instance.bubbleSize+6;
		// The strip is slot bubbles wide, so the clip shows that many bubble widths from the left
		// of bubblesImage, centered.
		int showW=BubbleGame.instance.bubbleSize*slot;
		g.setClip((viewWidth-showW)>>1,0,showW,BubbleGame.instance.bubbleSize);
		g.drawImage(BubbleGame.bubblesImage,(viewWidth-showW)>>1,0,Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,viewWidth,viewHeight);
		
		g.setColor(0x000000);
		g.setFont(font);
		int l;
		for(l=scrollOffset;l<lines.length;l++) {
			g.drawString(lines[l],viewWidth>>1,y,Graphics.TOP|Graphics.HCENTER);
			y+=lineHeight;
			// A line whose bottom passes the view height is cut off, so lastVisible points at the
			// line before it.
			if(y>viewHeight) {
				lastVisible=l-1;
				break;
			}
			lastVisible=l;
		}
		g.setColor(0xa00000);
		// Small arrows in the right corners show that more lines lie above or below.
		if(scrollOffset>0) {
			g.drawLine(viewWidth-3,0,viewWidth-1,2);
			g.drawLine(viewWidth-3,0,viewWidth-5,2);
		}
		if(lastVisible<lines.length-1) {
			g.drawLine(viewWidth-5,viewHeight-3,viewWidth-3,viewHeight-1);
			g.drawLine(viewWidth-1,viewHeight-3,viewWidth-3,viewHeight-1);
		}
		
		// The translation is undone so the Back label is drawn in the screen's bottom-left corner.
		g.translate(-g.getTranslateX(),-g.getTranslateY());
		g.setClip(0,0,getWidth(),getHeight());
		g.setColor(0xBBBBBB);
		g.fillRect(0,getHeight()-font.getHeight(),2+font.stringWidth(backCommand.getLabel()),font.getHeight());
		g.setColor(0xAA0000);
		g.drawString(backCommand.getLabel(),1,getHeight()-1,Graphics.BOTTOM|Graphics.LEFT);
	}
}
