/*
 * Runs a bubble-shooter round on a full-screen MIDP canvas, alone or against a second handset.
 * layout sizes the grid from the screen and renders the static backdrop into boardImage; loadLevel
 * fills board and the launcher queue, and fadeIn followed by paint's countdown opens play. A fire
 * key starts a shot that advanceShot moves through Display.callSerially and run, with
 * computeTarget predicting the hit and placeBubble snapping it, popping groups of three or more
 * and dropping unanchored bubbles. The int state field steers paint and input, a timer task raises
 * the launcher by a row in single play, and transfer swaps board changes and debris with the peer.
 */
package de.ralrirel.bubble;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BubbleGame extends Canvas implements Runnable, CommandListener, Connection {

	/**
	 * Index into cosTable/sinTable for the aim; 30 gives cos 0 and sin 128, straight up, and key
	 * handling keeps it between 1 and 58.
	 */
	public int aimIndex=30;
	
	/**
	 * Direction table scaled by 128 and read back with >>7; index 0 points right, 30 up and 60
	 * left, with the same 61 indices as sinTable.
	 */
	public static int[] cosTable=new int[]{128, 128, 127, 126, 125, 124, 122, 119, 117, 114, 111, 107, 104, 99, 95, 91, 86, 81, 75, 70, 64, 58, 52, 46, 40, 33, 27, 20, 13, 7, 0, -6, -12, -19, -26, -32, -39, -45, -51, -57, -63, -69, -74, -80, -85, -90, -94, -98, -103, -106, -110, -113, -116, -118, -121, -123, -124, -125, -126, -127, -127};
	public static int[] sinTable=new int[]{0, 7, 13, 20, 27, 33, 40, 46, 52, 58, 64, 70, 75, 81, 86, 91, 95, 99, 104, 107, 111, 114, 117, 119, 122, 124, 125, 126, 127, 128, 128, 128, 127, 126, 125, 124, 122, 119, 117, 114, 111, 107, 104, 99, 95, 91, 86, 81, 75, 70, 64, 58, 52, 46, 40, 33, 27, 20, 13, 7, 0};
	
	public Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public int scoreWidth=font.stringWidth(" 0000 "); 
	
	public int bubbleSize,bubbleRadius,rowHeight;
	public int miniCellSize;
	public int rowCount=11;
	public int boardWidth,boardHeight;
	public int miniBoardWidth,miniBoardHeight;
	public int panelX,panelStep;
	public long missionStartTime;
	
	public static int width=0,height=0;
	
	public Image menuImage,nextImage;
	
	/**
	 * random drives layouts, scatter and effects, prng the bubble sequence; loadLevel reseeds prng
	 * and, for modes 0 and 2, makes both fields refer to one generator.
	 */
	public static Random random=new Random();
	public static Random prng=new Random();
	
	/**
	 * State codes as used here: 1 shot flying, 2 burn-out after a loss, 3 round won, 4 round lost,
	 * 5 aiming, 7 all missions done, 9 get-ready countdown, 10 launcher moving up, 11 fading in or
	 * waiting, 13 waiting for explosions and falls; layout sets 8.
	 */
	public int state=8;
	
	public static Image baseImage;
	public static Image bubblesImage=null;
	public static Image blueBubble=null;
	public static Image fireImage=null;
	// bubble size of the loaded base, bubble and fire strips
	public static int imageSize=0;
	public static Image launcherImage=null;
	public static Image panelImage=null;
	/**
	 * Vertical offset into the bubble strips: bubbleSize selects the second row of images when
	 * Main.settings[0] is 1, else 0.
	 */
	public static int bubbleOffset;
	public static int fireOffsetY=0;
	public int shots;
	/**
	 * Curtain amount out of 256: 128 closes the two board halves completely, 0 leaves the board
	 * open; fadeIn counts it down.
	 */
	public int fading=128;
	/**
	 * Colour of the shot in flight, taken from the queue head on fire; 9 marks a bomb.
	 */
	public int currentBubble=-1;
	/**
	 * Shot direction from the aim tables, about 128 long; dy is negative because screen y grows
	 * downward.
	 */
	public int dx=0, dy=0;
	/**
	 * Shot's top-left relative to the board in 1/1024 px; placeBubble rescales it to 1/64 px.
	 */
	public int cx=0;
	public int cy=0; 
	/**
	 * x offsets on the launcher base for the two waiting bubbles; the queue holds one more than
	 * this array's length.
	 */
	public int[] shootOffsets;
	/**
	 * Launcher bubbles as Integer colours, element 0 being the next shot.
	 */
	public Vector queue=new Vector();
	public int boardX;
	public int boardY;
	public int miniBoardX;
	public int miniBoardY;
	public int boardTop;
	public int centerX;
	public int centerY;
	/**
	 * board[row][col] is a colour index or -1 for empty; layout builds rowCount+1 rows of 8, row
	 * rowCount is the overflow row whose occupation loses, and odd rows use only columns 0 to 6.
	 */
	public byte[][] board,miniBoard;
	/**
	 * One fixed Bubble per cell with its pixel position; loseGame and paint reuse its type as a
	 * burn counter.
	 */
	public Bubble[][] boardCoordinates;
	/**
	 * Number of bubbles per colour index on the board; pickNextBubble deals only colours still
	 * present.
	 */
	public int[] colors=null;
	public int bubbleCount=5;
	/**
	 * Cells of colour 8 read from the level; placeBubble treats them as anchors like the top row.
	 */
	public Vector loose=new Vector();
	public static Image boardImage=null;
	public Display display;
	/**
	 * After layout this holds the /tx_outer.png tile that drawBoard and drawMiniBoard paint behind
	 * the bubbles.
	 */
	public Image inner;
	
	public static BubbleGame instance=null;
	public int no=0;
	/**
	 * Set whenever boardImage changes; paint clips to the launcher area only while this is false.
	 */
	public boolean dirty=true;
	public int[] palette=new int[]{0x1B00FF,0x18EC02,0xEA1C00,0xFEEC00,
			  						 0x00B3F4,0xD500FF,0x222421,0xE97502,
			  						 0xAAACA9,0xBDA900,0x666666};
	public boolean enabled=true;
	public int warningFlash=0;
	/**
	 * Falling bubbles and explosions, shared by the timer, key and paint paths and locked on
	 * itself.
	 */
	public Vector falling=new Vector();
	public long fallStart=0L;
	/**
	 * Column offsets of the hex neighbours in the row above, the same row and the row below, for
	 * even rows; odd rows use oddNeighbours.
	 */
	public int[][] evenNeighbours=new int[][] {{-1,0},{-1,1},{-1,0}};
	public int[][] oddNeighbours=new int[][] {{0,1},{-1,1},{0,1}};
	public int[][] rowOffsets=new int[][] {{},{0,1,2,3,4,5,6,7},{}};
	public boolean nextPressed=false;
	/**
	 * Shot time, in advanceShot's units, at which the predicted contact lastBubble happens;
	 * MAX_VALUE means none.
	 */
	public int target=Integer.MAX_VALUE;
	public Bubble lastBubble=null;
	public long shotStartTime=0L;
	public int startX=0;
	public int startY=0;
	public static Timer timer=new Timer();
	public static Timer sinkTimer=new Timer();
	public TimerTask autorepeat=null;
	public TimerTask sinkTask=null;
	/**
	 * Held arrow game action, or -999 when none; it blocks key repeats and stops the autorepeat
	 * task.
	 */
	public int held=-999;
	public long lastKeyPressTime=0L;
	public int lastAimIndex=0;
	public long gameMode;
	public int gameNo;
	public int bombChance;
	public long fadeStart=0L;
	public Command nextCommand=new Command("Next",Command.OK,1);
	public Command menuCommand=new Command("Menu",Command.BACK,2);
	public long readyStart;
	public GameLink link;
	public boolean multiplayer=false;
	public int player=0;
	public boolean otherDead=false;
	/**
	 * Debris earned for the opponent, at most 12 Integers of column<<8 | colour, shown by
	 * drawMisses.
	 */
	public Vector misses2;
	/**
	 * Incoming debris as colour<<8 | column, drawn under the launcher and dropped onto the board
	 * after the next shot.
	 */
	public Vector pendingMisses;
	/**
	 * Debris flushed with the # key, waiting for writePeer.
	 */
	public Vector sendMisses2;
	public boolean userRequestedBomb=false;
	public boolean panelReady;
	public long delayMisses=0L;
	public long autoFireTimer=0L;
	public long lastShotTime=0L;
	public int choice=0;
	public int peerChoice=0;
	public int sentChoice=0;
	public short seed=0;
	public boolean pendingRow=false;
	public boolean canRestart=false;
	public int phase;
	/**
	 * Guards misses between placeBubble and writePeer, which swaps the vector out.
	 */
	public Object lock=new Object();
	/**
	 * Outgoing (row, column, colour) triples, 255 meaning empty, waiting for writePeer.
	 */
	public Vector misses;
	public Vector sendMisses;
	
	/**
	 * Draws the lines centred on the board and vertically on screen, each as nine dark-red copies
	 * offset by up to one pixel with white on top, giving an outline.
	 */
	public void drawString(Graphics g, String s[]) {
		int x=boardX+boardWidth/2;
		int y=(getHeight()-s.length * font.getHeight())/2;
		for (int i=0; i<s.length; i++) {
			g.setColor(0xAA0000);
			for (int dx=-1; dx<2; dx++)
				for (int dy2=-1; dy2<2; dy2++)
					g.drawString(s[i], x+dx, y+dy2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xFFFFFF);
			g.drawString(s[i], x, y, Graphics.HCENTER | Graphics.TOP);
			y+=font.getHeight();
		}
	}

	/**
	 * layout must run before loadLevel, which needs board, bubbleSize and shootOffsets.
	 */
	public BubbleGame() {
		instance=this;
		layout();
		loadLevel(0L,0);
		display=Display.getDisplay(Main.instance);
	}
	
	/**
	 * Rebuilds everything that depends on screen size and mode: sizes, softkey labels, the bubble
	 * grids, the boardImage background and, in multiplayer, the mini board and debris panel. An
	 * exception while loading is swallowed, leaving the remaining fields as they were.
	 */
	public void layout() {
		state=8;
		int nb=11;
		// Example: 176 by 208 in single play passes 148 and 200, giving 17; 23 needs a width above
		// 196 and a height above 280.
		if(width > (multiplayer ? 172 : 148) && height > 200) nb=17;
		if(width > (multiplayer ? 220 : 196) && height > 280) nb=23;
		bubbleSize=nb;
		bubbleRadius=(bubbleSize/2)+1;
		// Hex rows sit √3/2 of a diameter apart: 17 gives 17*8660/10000 = 14.
		rowHeight=bubbleSize*8660/10000;
		shootOffsets=new int[]{4,bubbleSize+10};
		setFullScreenMode(true);
		
		Font font=this.font;
		menuImage=Image.createImage(font.stringWidth("Menu")+1,font.getHeight());
		Graphics g=menuImage.getGraphics();
		g.setColor(0xBBBBBB);
		g.setFont(font);
		g.fillRect(0,0,menuImage.getWidth(),menuImage.getHeight());
		g.setColor(0xAA0000);
		g.drawString("Menu",1,1,Graphics.TOP | Graphics.LEFT);
		nextImage=Image.createImage(font.stringWidth("Next Mis.")+1,font.getHeight());
		g=nextImage.getGraphics();
		g.setColor(0xBBBBBB);
		g.setFont(font);
		g.fillRect(0,0,nextImage.getWidth(),nextImage.getHeight());
		g.setColor(0xAA0000);
		// The right softkey reads Again where a round restarts in place, Next Mis. otherwise.
		g.drawString(multiplayer || gameMode==2 ? "Again" : "Next Mis.",nextImage.getWidth()-1,1,Graphics.TOP | Graphics.RIGHT);
		try {
			// Loaded on the first call and again whenever the bubble size changes.
			if(imageSize!=bubbleSize) {
				baseImage=Image.createImage("/base"+bubbleSize+".png");
				bubblesImage=Image.createImage("/bubbles"+bubbleSize+".png");
				fireImage=Image.createImage("/fire"+bubbleSize+".png");
				imageSize=bubbleSize;
				launcherImage=Image.createImage("/bb.png");
				blueBubble=Image.createImage("/bluebubble.png");
				panelImage=Image.createImage("/pfeil.png");
			}
			bubbleOffset=Main.settings[0]==1 ? bubbleSize : 0;
			// Top of the launcher base: with size 17, rowHeight 14 and 11 rows, 17+10*14 = 157.
			boardTop=bubbleSize +(rowCount-1)*rowHeight;
			boardImage=null;
			boardImage=Image.createImage(getWidth(),getHeight());
			boardWidth=8*bubbleSize;
			boardHeight=boardTop+baseImage.getHeight();
			if(multiplayer)
				boardX=6;
			else boardX=(width-boardWidth)/2;
			boardY=(height-boardHeight)/2;
			board=new byte[rowCount+1][];
			boardCoordinates=new Bubble[rowCount+1][];
			for (int i=0; i<rowCount+1; i++) {
				board[i]=new byte[8];
				boardCoordinates[i]=new Bubble[8];
				// Example with size 17: row 1, column 2 sits at 8.5+34 = 42.5 px, drawn at 42, and
				// y 14, since odd rows shift half a bubble right.
				for (int j=0; j<board[i].length; j++) {
					board[i][j]=-1;
					// positions are fixed point with 10 fractional bits
					boardCoordinates[i][j]=new Bubble(this,j,i,(i%2)*(bubbleSize<<9) + j*(bubbleSize<<10), i*(rowHeight<<10));
				}
			}
			miniBoard=null;
			if(multiplayer) {
				miniBoard=new byte[rowCount+1][];
				for (int i=0; i<rowCount+1; i++)
				miniBoard[i]=new byte[8];
			}
			// Launcher pivot, used by paint for the aim line and for its partial-repaint clip.
			centerX=boardX+boardWidth/2;
			centerY=boardY+boardTop+bubbleSize/2+1;
			g=boardImage.getGraphics();
			inner=Image.createImage("/tx_inner.png");
			for (int i=0; i<getWidth(); i+=inner.getWidth())
			for (int j=0; j<getHeight(); j+=inner.getHeight())
			g.drawImage(inner, i, j, Graphics.TOP | Graphics.LEFT);
			inner=null;

			Image outer=Image.createImage("/bg.png");
			// Outer tiles are aligned to the board edges, the left half directly and the right
			// half after clipping.
			for (int i=(boardX-4)%outer.getWidth()-outer.getWidth(); i<getWidth()/2; i+=outer.getWidth())
			for (int j=0; j<getHeight(); j+=outer.getHeight())
			g.drawImage(outer, i, j, Graphics.TOP | Graphics.LEFT);
			g.clipRect(getWidth()/2, 0, getWidth(), getHeight());
			for (int i=boardX+boardWidth+4-(boardWidth/outer.getWidth()+1)*outer.getWidth(); i<getWidth(); i+=outer.getWidth())
			for (int j=getHeight()%outer.getHeight()-outer.getHeight(); j<getHeight(); j+=outer.getHeight())
			g.drawImage(outer, i, j, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, width, height);
			
			g.translate(boardX,boardY);			
			g.setColor(0xDBDBDB);
			// Light rounded frame, a black border, then tick marks every bubbleSize around the
			// board.
			g.fillRoundRect(-6,-6,boardWidth+12,boardHeight+12,bubbleSize+3,bubbleSize+3);
			g.setColor(0,0,0);
			g.drawRect(-1,-1,boardWidth+1,boardHeight+1);
			g.setClip(0,0,boardWidth,boardHeight);
			inner=Image.createImage("/tx_outer.png");
			g.setClip(-bubbleSize,-bubbleSize,width+bubbleSize,height+bubbleSize);
			for (int i=bubbleSize; i<boardWidth; i+=bubbleSize) {
				g.fillRect(i,-4, 1, 1);
				g.fillRect(i,boardHeight+3, 1, 1);
			}
			for (int i=bubbleSize; i<boardHeight; i+=bubbleSize) {
				g.fillRect(-4,i, 1, 1);
				g.fillRect(boardWidth+3,i,1,1);
			}
			
			if(multiplayer) {
				// Cells fit the gap right of the board, capped at 5: width 176 with a 136 px board
				// gives (176-12-136-2)/8 = 3.
				miniCellSize=Math.min(5, (width-12-boardWidth-2)/8);
				miniBoardWidth=8*miniCellSize;
				miniBoardHeight=(rowCount+1)*miniCellSize+2;
				int off=(width-12-boardWidth-2-miniBoardWidth)/2;
				miniBoardX=width-off-miniBoardWidth;
				miniBoardY=boardY+boardHeight-miniBoardHeight-1;
				g.translate(-boardX,-boardY);
				g.translate(miniBoardX,miniBoardY);
				g.setColor(0x000000);
				g.setClip(-1,-1,miniBoardWidth+2,miniBoardHeight+2);
				g.drawRect(-1,-1,miniBoardWidth+1,miniBoardHeight+1);
				
				misses2=new Vector();
				userRequestedBomb=false;
				panelReady=true;
				// Debris panel centred between the mini board's left edge and the screen edge,
				// never left of it; panelStep spaces 12 entries in the height above the mini
				// board.
				panelX=Math.max(miniBoardX,miniBoardX+(width-miniBoardX-bubbleSize-2)/2);
				panelStep=Math.max(2,(miniBoardY-boardY-panelImage.getHeight()-bubbleSize)/11);
			}
		} catch (Exception ex) {
			
		}
	}
	
	public void showNotify() {
		dirty=true;
	}
	
	public void paint(Graphics g) {
		// While aiming with nothing animating, only a band of 4 by 2 bubbles above the launcher is
		// repainted, enough for the aim line.
		if(state==5 && falling.isEmpty() && warningFlash==0 && !dirty)
			g.setClip(centerX-(bubbleSize<<1), centerY-(bubbleSize<<1), bubbleSize<<2, bubbleSize<<1);
		g.drawImage(boardImage,0,0,Graphics.TOP|Graphics.LEFT);
		g.setFont(font);
		dirty=false;
		switch (state) {
			// No break: state 1 falls into case 5, so the aim line and multiplayer prompts also
			// draw during a shot; the red mark on the base appears only while a shot flies.
			case 1:
				if (state==1) {
					g.setClip(boardX+(cx>>10), boardY+(cy>>10), bubbleSize, bubbleSize);
					g.drawImage(bubblesImage, -1*bubbleSize*currentBubble+boardX+(cx>>10),-bubbleOffset +boardY+(cy>>10), Graphics.TOP|Graphics.LEFT);
					g.setColor(0xFF0000);
					g.setClip(0,0,getWidth(),getHeight());
					g.fillRect(boardX+6*bubbleSize,boardY+boardTop+4,7,5);
				}
			case 5: {
				int r=bubbleRadius+1;
				int r3=bubbleRadius*3;
				// Aim line runs from radius+1 to three radii out: radius times the table value,
				// then >>7 undoes the 128 scale; y is subtracted because screen y grows down.
				int lineX1=(cosTable[aimIndex]*r3)>>7;
				int lineY1=(sinTable[aimIndex]*r3)>>7;
				int lineX2=(cosTable[aimIndex]*r)>>7;
				int lineY2=(sinTable[aimIndex]*r)>>7;
				g.setColor(0x000000);
				g.drawLine(centerX+lineX1, centerY-lineY1, centerX+lineX2, centerY-lineY2);

				if(multiplayer) {
					// The debris prompt lasts 2 s from delayMisses, which placeBubble sets when
					// the panel is already full.
					if(delayMisses!=0) {
						if(System.currentTimeMillis()>delayMisses + 2000) {
							dirty=true;
							delayMisses=0L;
						} else {
							g.setClip(0,0,width,height);
							drawString(g,new String[]{"Press # to","flush debris"});
						}
						repaint();
					}
					// transfer starts this timer 7 s after the last shot; 3 s later a fire key
					// press is posted to the UI thread.
					if(autoFireTimer!=0) {
						if(System.currentTimeMillis()-autoFireTimer>3000) {
							display.callSerially(new Runnable() {
								public void run() {
									keyPressed(getKeyCode(FIRE));
								}
							});
							autoFireTimer=0L;
						} else {
							g.setClip(0,0,width,height);
							drawString(g,new String[]{"SHOOT!!!"});
						}
						repaint();
					}
				}
				
				// pendingRow means incoming debris landed in the overflow row.
				if(pendingRow) {
					loseGame();
					return;
				}
				break;
			}
			case 2: {
				// Burn-out after a loss, one frame about every 60 ms: each cell's type, set by
				// loseGame, rises by 2 per frame.
				long time=System.currentTimeMillis();
				boolean dropped=false;
				g.translate(boardX,boardY);
				for (int i=0; i<rowCount+1; i++) {
					for (int j=0; j<8-i%2; j++) {
						// A cell is active while below 48; from 8 it shows fire frame (type-8)/8,
						// so 8..15 is frame 0 and 40..47 frame 4, and from 16 its board cell is
						// cleared. Empty cells carry -999999999 and are skipped.
						if (boardCoordinates[i][j].type<48 && boardCoordinates[i][j].type!=-999999999) {
							if (boardCoordinates[i][j].type>=8) {
								g.setClip(boardCoordinates[i][j].x>>10, boardCoordinates[i][j].y>>10, bubbleSize, bubbleSize);
								g.drawImage(fireImage, -1*bubbleSize*((boardCoordinates[i][j].type-8)/8)+(boardCoordinates[i][j].x>>10), (boardCoordinates[i][j].y>>10)-fireOffsetY, Graphics.TOP | Graphics.LEFT);
							}
							if (boardCoordinates[i][j].type>=16) board[i][j]=-1;
							boardCoordinates[i][j].type+=2;
							dropped=true;
						}
					}
				}
				// State 4 shows the loss message once every counter has passed 48.
				if (!dropped)state=4;
				drawBoard();
				repaint();
				try {
					Thread.sleep(Math.max(60L-System.currentTimeMillis()+time,0L));
				} catch (Exception ex) { }
				break;
			}
			case 3:
			case 4: {
				String[] msg;
				
				if(multiplayer) {
					// The opponent's number is ((player+1)%2+1): player 0 shows PLAYER 2, player 1
					// shows PLAYER 1.
					if(state==3)
						msg=new String[]{"YOU WIN","","PLAYER "+((player+1)%2+1),"LOSES"};
					else if(otherDead)
						msg=new String[]{"BOTH PLAYERS","LOSE!"};
					else
						msg=new String[]{"YOU LOSE","","PLAYER "+((player+1)%2+1),"WINS"};
				}
				else msg=(state==3 ? new String[]{"MISSION","COMPLETE!"} : ( gameMode != 2 ? new String[]{"YOU FAILED!"} : new String[]{"GAME OVER"}));

				drawString(g,msg);
				break;
			}
			case 7:
				drawString(g,new String[]{"ALL MISSIONS","SOLVED.","YOU ARE A","BUBBLE MASTER!"});
				break;
			case 9: {
				String[] message;
				if(multiplayer)
					message=new String[]{"PLAYER "+(player+1),"GET READY..."};
				else if(gameMode != 2)
					message=new String[]{"MISSION "+(gameNo+1)+".","GET READY..."};
				else message=new String[]{"GET READY..."};
				
				String[][] msges=new String[][]{message,message,new String[]{"GO!"}};
				
				// Each message stays 900 ms: indices 0 and 1 the ready text, 2 GO!, so play starts
				// 2.7 s after readyStart.
				int v=(int)((System.currentTimeMillis()-readyStart)/900);
				if(v < msges.length) drawString(g,msges[v]);
				else {
					lastShotTime=missionStartTime=System.currentTimeMillis();
					state=5;
					drawLauncher();	
					if(!multiplayer) {
						// Single play only: the first sink after 10 s and then every 21 s, in
						// endless mode 30 s and then every 41 s.
						sinkTimer.schedule(sinkTask=new TimerTask() { public void run() {
							sinkBoard();
						}} , gameMode != 2 ? 10000 : 30000,gameMode != 2 ? 21000 : 41000);
					}
				}
				repaint();
				break;
			}
			case 10:
				g.setColor(0xFF0000);
				g.fillRect(boardX+6*bubbleSize,boardY+boardTop+4,7,5);
				break;
			case 11:
				// Shown only with the curtain fully closed, before fadeIn starts counting.
				if(fading==128)
					drawString(g,new String[]{"Waiting for","other party"});
				break;
			default:
				break;
		}
		// Locked so placeBubble and commandAction cannot add entries while the list is walked
		// backward and shrunk.
		synchronized(falling) {
			if(falling.size()>0) {
				long ctm=System.currentTimeMillis();
				int to=(int)(ctm-fallStart);
				fallStart=ctm;
				for(int i=falling.size()-1; i>=0; i--) {
					Bubble b =(Bubble) falling.elementAt(i);
					if(b.type==9) {
						// explosion: x holds the start time, four frames of 250 ms
						int w=(int) ((System.currentTimeMillis()-missionStartTime - b.x)/250);
						// Frame 4 is still drawn in the pass that removes the entry.
						if(w>4) falling.removeElementAt(i);
						g.setClip(boardX+(b.column>>10), boardY+(b.row>>10), bubbleSize, bubbleSize);
						g.drawImage(fireImage, boardX+(b.column>>10)-w*bubbleSize, boardY+(b.row>>10), Graphics.TOP | Graphics.LEFT);
					} else {
						// falling bubble: column/row hold the position, x/y the velocity
						b.column+=b.x*to;
						b.row+=b.y*to;
						// Velocity is in 1/1024 px per ms; gravity adds half the elapsed ms to y
						// each frame, so a 40 ms frame adds 20.
						b.y+=to>>1;
						if((b.row>>10)<boardHeight) {
							g.setClip(boardX+(b.column>>10), boardY+(b.row>>10), bubbleSize, bubbleSize);
							g.drawImage(bubblesImage, boardX+(b.column>>10)-b.type*bubbleSize, boardY+(b.row>>10)-bubbleOffset , Graphics.TOP | Graphics.LEFT);
						} else {
							falling.removeElementAt(i);
						}
					}
				}
				dirty=true;
				repaint();
				g.setClip(0,0,getWidth(),getHeight());
			} else {
				// Animations done: a bomb's state 13 returns to aiming.
				if(state==13) state=5;				
				repaint();
			}
		}
		// warningFlash alternates between 1 and 2 while sinkBoard blinks, so the white frame
		// flashes.
		if(warningFlash==1) {
			g.setColor(0xFFFFFF);
			g.drawRect(0,0,getWidth()-1,getHeight()-1);
			g.drawRect(1,1,getWidth()-3,getHeight()-3);
		}
		// Endless mode shows the score, kept in shots, in a box at the top centre.
		if(gameMode==2) {
			g.translate(-g.getTranslateX(),-g.getTranslateY());
			g.setClip(0,0,width,height);
			g.setColor(0xBBBBBB);
			g.fillRect((width-scoreWidth)>>1,-1,scoreWidth,font.getHeight());
			g.setColor(0);
			g.drawRect((width-scoreWidth)>>1,-1,scoreWidth-1,font.getHeight()-1);
			g.setColor(0xFF0000);
			g.drawString(String.valueOf(shots),((width+scoreWidth)>>1)-5,-1,Graphics.RIGHT | Graphics.TOP);
		}
		g.setColor(0xFFFFFF);
		g.drawImage(menuImage,0,getHeight(),Graphics.LEFT | Graphics.BOTTOM);
		// The right softkey label appears only once a round has ended and Next applies.
		if(nextPressed)
		g.drawImage(nextImage,getWidth(),getHeight(),Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	/**
	 * Repaints the bubble area of boardImage: tiles, each bubble, then the curtain; the clip to
	 * boardTop keeps the launcher base that drawLauncher draws.
	 */
	public void drawBoard() {
		Graphics g=boardImage.getGraphics();
		g.setColor(220,220,220);
		g.translate(boardX,boardY);
		g.setClip(0,0,boardWidth,boardTop);
		for (int i=0; i<boardWidth; i+=inner.getWidth())
		for (int j=0; j<boardHeight; j+=inner.getHeight())
		g.drawImage(inner, i, j, Graphics.TOP | Graphics.LEFT);
		
		for (int i=0; i<board.length; i++) {
			for (int j=0; j<board[i].length; j++) {
				if (board[i][j]!=-1) {
					g.setClip(boardCoordinates[i][j].x>>10, boardCoordinates[i][j].y>>10, bubbleSize, bubbleSize);
					// bubblesImage is a horizontal strip; shifting it left by colour*bubbleSize
					// inside a one-cell clip shows that colour.
					g.drawImage(bubblesImage, -1*bubbleSize*board[i][j]+(boardCoordinates[i][j].x>>10), -bubbleOffset +(boardCoordinates[i][j].y>>10), Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		if(fading!=0){
			g.setClip(0,0,boardWidth,boardHeight);
			g.setColor(0x999999);
			// Each bar is fading/256 of the board: fading 64 on a 200 px board gives two 50 px
			// bars.
			int b=(fading*boardHeight)>>8;
			g.fillRect(0,0,boardWidth,b);
			g.fillRect(0,boardHeight-b,boardWidth,b);
			g.setColor(0x777777);
			g.drawLine(0,b-1,boardWidth,b-1);
			g.drawLine(0,boardHeight-b+1,boardWidth,boardHeight-b+1);
			g.setColor(0x888888);
			g.drawLine(0,b,boardWidth,b);
			g.drawLine(0,boardHeight-b,boardWidth,boardHeight-b);
			g.drawImage(launcherImage, boardWidth/2, b-(boardHeight>>2), Graphics.VCENTER | Graphics.HCENTER);
		}
		dirty=true;
	}
	
	/**
	 * Mirror of the opponent's board at miniCellSize per cell, drawn from miniBoard, which
	 * readPeer updates.
	 */
	public void drawMiniBoard() {
		if(!multiplayer) return;
		Graphics g=boardImage.getGraphics();
		g.translate(miniBoardX,miniBoardY);
		g.setClip(0,0,miniBoardWidth,miniBoardHeight);
		for (int i=0; i<miniBoardWidth; i+=inner.getWidth())
			for (int j=0; j<miniBoardHeight; j+=inner.getHeight())
				g.drawImage(inner, i, j, Graphics.TOP | Graphics.LEFT);
		
		for (int i=0, y=0; i<rowCount; i++, y+=miniCellSize) {
			// Odd rows start half a cell right, as on the main board.
			for (int j=0, x=i%2*miniCellSize/2; j<miniBoard[i].length-i%2; j++, x+=miniCellSize) {
				if (miniBoard[i][j]!=-1) {
					g.setColor(Main.settings[0]==0 ? palette[miniBoard[i][j]] : 0xDDDDDD);
					g.fillRect(x,y,miniCellSize,miniCellSize);
				}
			}
		}
		g.setColor(0x777777);
		// Grey strip across the bottom behind the opponent's queue row.
		g.fillRect(0,miniBoardHeight-miniCellSize-2,miniBoardWidth,miniCellSize+2);
		
		// the opponent's launcher queue
		for (int x=miniBoardWidth/2 - miniCellSize/2,k=2,y=rowCount*miniCellSize+1; k>=0; x-=(miniCellSize+2),k--) {
			// k 2, the centre slot, is drawn first; the y++ puts slots 1 and 0 one pixel lower, to
			// its left.
			g.setColor(Main.settings[0]==0 ? palette[miniBoard[rowCount][k]] : 0xDDDDDD);
			g.fillRect(x,y,miniCellSize,miniCellSize);
			if(k==2) y++;
		}
		
		if(fading!=0){
			g.setClip(0,0,miniBoardWidth,miniBoardHeight);
			int b=(fading*miniBoardHeight)>>8;
			g.setColor(0x999999);
			g.fillRect(0,0,miniBoardWidth,b);
			g.fillRect(0,miniBoardHeight-b,miniBoardWidth,b);
			g.setColor(0x777777);
			g.drawLine(0,b-1,miniBoardWidth,b-1);
			g.drawLine(0,miniBoardHeight-b+1,miniBoardWidth,miniBoardHeight-b+1);
		}
		
		dirty=true;
	}

	/**
	 * Debris panel: background, panelImage at the bottom, then each misses2 entry's colour from
	 * its low byte, stacked panelStep apart from the top.
	 */
	public void drawMisses() {
		if(!multiplayer) return;
		Graphics g=boardImage.getGraphics();
		g.translate(panelX,boardY);
		g.setClip(0,0,bubbleSize+2,miniBoardY-boardY);
		g.setColor(0x919390);
		g.fillRect(0,0,g.getClipWidth(),g.getClipHeight());
		g.drawImage(panelImage,(g.getClipWidth()-panelImage.getWidth())/2, g.getClipHeight(), Graphics.BOTTOM|Graphics.LEFT);
		g.setColor(0);
		g.drawRect(0,0,g.getClipWidth()-1,g.getClipHeight()-1);
		for(int i=0,y=0; i < misses2.size(); i++,y+=panelStep) {
			int b=((Integer)misses2.elementAt(i)).intValue();
			g.setClip(1,y,bubbleSize,bubbleSize);
			g.drawImage(bubblesImage, -bubbleSize*(b&255)+1, y, Graphics.TOP|Graphics.LEFT);
		}
		dirty=true;
	}
	
	/**
	 * Runs on the sinkTimer thread. Blinks the border for 5 s, waits for a shot in flight, then
	 * moves the launcher up by one row height and lowers rowCount, so the former last row becomes
	 * the overflow row. Any bubble in it loses the game.
	 */
	public void sinkBoard() {
		try {
			// Up to ten half-second passes while the round is active, alternating warningFlash
			// between 2 and 1; a state change ends the blinking early.
			for (int i=1; i<11 && (state==5 || state==1 || state==13); i++) {
				warningFlash=1+i%2;
				dirty=true;
				repaint();
				Thread.sleep(500);
			}
			warningFlash=0;
			while(state==1) Thread.sleep(10);
			if(state!=5) return;
			// State 10 blocks firing while boardTop moves up one pixel per step, 50 ms apart in
			// single play.
			state=10;
			for (int i=0; i<rowHeight; i++) {
				boardTop--;
				if(!multiplayer) {
					Thread.sleep(50);
					drawLauncher();	
					repaint();
				}
			}
			// Gives up if the round was left while the launcher moved.
			if(state!=10) return;
			
			centerY-=rowHeight;
			// Example: rowCount 11 becomes 10, so row 10, the last playable row so far, is now the
			// overflow row and is checked.
			rowCount--;
			
			for (int j=0; j<8; j++) {
				if(board[rowCount][j]!=-1) {
					loseGame();
					MusicPlayer.setLevel(0);
					return;
				}
			}
			if(!multiplayer) {
				if(Main.settings[3]!=0)
					reportRows();
			}
			state=5;
			repaint();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Counts the last two playable rows, upper first, that hold a bubble, stopping at the first
	 * empty one, giving 0 to 2, and passes it to MusicPlayer.setLevel.
	 */
	public void reportRows() {
		int c=0;
		for(int i=Math.max(rowCount-2,0); i<rowCount; i++) {
			int j;
			// Scans each row from its last used column, 7 or 6, down to the first bubble.
			for(j=7-i%2; j >= 0 && board[i][j]==-1; j--) {}
			if(j<0) break;
			c++;
		}
		MusicPlayer.setLevel(c);
	}
	
	/**
	 * Draws the launcher base at boardTop, the queue, the shaft below and, in multiplayer,
	 * incoming debris; synchronized because the sink timer thread and the UI thread both call it.
	 */
	public synchronized void drawLauncher() {
		Graphics g=boardImage.getGraphics();
		g.translate(boardX,boardY+boardTop);
		g.drawImage(baseImage,0,0,Graphics.TOP | Graphics.LEFT);
		// With three queued, element 2 sits at shootOffsets[0] and element 1 at shootOffsets[1];
		// the head is drawn centred only in the states below, so it vanishes while flying.
		for (int i=0; i<queue.size()-1; i++) {
			g.setClip(shootOffsets[i],2,bubbleSize,bubbleSize);
			g.drawImage(bubblesImage,shootOffsets[i]-bubbleSize*((Integer)queue.elementAt(queue.size()-i-1)).intValue(),2-bubbleOffset ,Graphics.TOP | Graphics.LEFT);
		}
		if(state==5 || state==9 || state==10 || state==13) {
			g.setClip(boardWidth/2-bubbleRadius,0,bubbleSize,bubbleSize);
			g.drawImage(bubblesImage,-bubbleSize*((Integer)queue.firstElement()).intValue()+boardWidth/2-bubbleRadius,-bubbleOffset ,Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0,0,getWidth(),getHeight());
		g.setColor(0);
		// Black area between the base and the board bottom with a light centre bar; it grows as
		// sinkBoard raises boardTop.
		int edl=boardHeight-boardTop-baseImage.getHeight();
		g.fillRect(0,baseImage.getHeight(),boardWidth,edl);
		g.setColor(0xAAAAAA);
		g.fillRect((boardWidth-bubbleSize)/2,baseImage.getHeight(),bubbleSize,edl);
		g.setColor(0xEEEEEE);
		g.fillRect(((boardWidth-bubbleSize)/2)+2,baseImage.getHeight(),2,edl);
		
		// Incoming debris appears in the lower half of the base; entries in the same column stack
		// step pixels lower each.
		if(multiplayer && pendingMisses!=null && !pendingMisses.isEmpty()) {
			int f=baseImage.getHeight()/2;
			g.setClip(0,0,boardWidth,baseImage.getHeight());
			g.setColor(0);
			g.setColor(0xAAAAAA);
			g.fillRect(0,f,boardWidth,baseImage.getHeight()-f);
			g.setColor(0);
			g.drawLine(0,f,boardWidth,f);
			int step=Math.max(2,(bubbleSize/5));
			synchronized(pendingMisses) {
				int[] add=new int[8];
				for(Enumeration e=pendingMisses.elements(); e.hasMoreElements();) {
					int b=((Integer)e.nextElement()).intValue();
					int x=b&255;
					// Low byte is the column, the higher bits the colour, as readPeer builds them.
					int off=b>>8;
					g.setClip(x*bubbleSize,f,bubbleSize,bubbleSize);
					g.clipRect(0,0,boardWidth,baseImage.getHeight());
					g.drawImage(bubblesImage,(x-off)*bubbleSize,f+add[x]-bubbleOffset ,Graphics.TOP | Graphics.LEFT);
					add[x]+=step;
				}
			}
		}
		dirty=true;
	}
	
	/**
	 * Starts the burn-out that paint case 2 animates: each occupied cell's type becomes a delay
	 * plus counter, empty cells are marked to be skipped.
	 */
	public void loseGame() {
		if(sinkTask!=null) sinkTask.cancel();
		for (int i=0; i<rowCount+1; i++) {
			for (int j=0; j<8-i%2; j++) {
				if (board[i][j]!=-1) {
					// Lower rows start higher: with rowCount 11, row 10 starts at 8 to 11 and
					// burns at once, row 0 at -72 to -69 and needs about 40 frames.
					boardCoordinates[i][j].type=(i-rowCount+2)*8+Math.abs(random.nextInt())%4;
				} else boardCoordinates[i][j].type=-999999999;
			}
		}
		state=2;
		drawLauncher();
		nextPressed=true;
		repaint();
		MusicPlayer.setLevel(0);
		if(gameMode==2) {
			HighScoresCanvas.loadScores(bubbleCount);
			// Endless mode asks for a name when shots exceed HighScoresCanvas.lowestScore for this
			// bubbleCount; the TextBox returns through commandAction.
			if(shots>HighScoresCanvas.lowestScore) {
				TextBox tb=new TextBox("Player Name",HighScoresCanvas.lowestName,15,TextField.ANY);
				tb.addCommand(new Command("Ok",Command.OK,1));
				tb.setCommandListener(this);
				Main.show(tb);
			}
		}
	}
	
	/**
	 * Returns the colour for the next launcher slot, 9 for a bomb, or, in single play, null when
	 * the board holds none of colours 0 to 7 and no colour 10; placeBubble treats null as a won
	 * round.
	 */
	public Integer pickNextBubble() { 
		if(multiplayer || gameMode == 2) {
			int m=0;
			for(int i=0; i<11; i++)
				m+=colors[i];
			// A nonzero colors[10] means m is positive. Example: 40 bubbles, 4 of colour 10: a
			// bomb when nextInt(240) < min(40,12), so 5%.
			if(colors[10]!=0 && random.nextInt(m*6) < Math.min(m,colors[10]*6/2)) return new Integer(9);
			return new Integer(prng.nextInt(bubbleCount));
		} else {
			int m=0;
			// m counts the distinct colours 0 to 7 present; colour 8 anchors and colour 10 never
			// feed this pick.
			for (int i=0; i<8; i++)
			if (colors[i]!=0) m++;
			if(m==0) {
				if(colors[10]!=0) {
					// Only colour 10 left: a bomb with chance bombChance/255, else one of colours
					// 0 to 2.
					if(prng.nextInt(255) < bombChance) return new Integer(9);
					else return new Integer(prng.nextInt(3));
				}
				else return null;
			}
			if(prng.nextInt(255) < bombChance) return new Integer(9);
			
			// Picks the w-th present colour: with colours 1 and 4 present, w 1 returns 4.
			int w=prng.nextInt(m);
			for (int i=0, z=0; i<8; i++)
				if (colors[i]!=0) {
					if (z==w) return new Integer(i);
					z++;
				}
		}
		return null;
	}
	
	/**
	 * Resets per-level counters and reads level gameNo of the mode's data into board, or for mode
	 * 2 builds random rows using gameNo as bubbleCount. Returns false when the data ends before
	 * that level, which commandAction takes as all missions solved. Then seeds the generators,
	 * fills the queue and leaves state 11 for fadeIn.
	 */
	public boolean loadLevel(long gameMode, int gameNo) {
		InputStream stream=null;
		colors=new int[11];
		rowCount=11;
		boardTop=bubbleSize +(rowCount-1)*rowHeight;
		bombChance=0;
		shots=0;
		int levelSeed=0;
		loose.removeAllElements();
		try {
			if (gameMode==0) {
                stream=getClass().getResourceAsStream("/l1");
			} else if (gameMode==1) {
                stream=getClass().getResourceAsStream("/l2");
			} else if (gameMode==2) {
				bubbleCount=gameNo;
				gameNo=0;
				random=new Random();
				// Endless board: 24 bytes, three rows, of random colours 1..bubbleCount with 1 in
				// 7 empty (255); byte 16, row 1 column 7, which odd rows never show, is always
				// empty; after that 0 ends the level.
				stream = new InputStream() {
					public int b=0;
					public int read() {
						if(b>=24) return 0;
						b++;
						if(random.nextInt(7)==0 || b==16) return 255;
						return random.nextInt(bubbleCount)+1;
					}
				};
			}
			int value=0;
			// levels are separated by 0 bytes
			for (int skipped=0; skipped<gameNo; ) {
				value=stream.read();
				if (value==0) skipped++;
				// -1 here means level gameNo does not exist.
				if (value==-1) return false;
			}
			InputStream source=stream;
			// Reads cells left to right, top to bottom, for every row including the overflow row.
			for (int i=0; i<board.length; i++) {
				for (int j=0; j<board[i].length; j++) {
					if (source!=null) value=stream.read();
					// 0 ends the level; source becomes null so the rest of the board is filled
					// empty without reading.
					if(value==0) {
						source=null;
						value=0;
					} else if(value==255) {
						value=0;
					} else if(value==-1) return false;
					else if(value==100) {
						bombChance=stream.read();
						j--; continue;
					} else if(value==101) {
						levelSeed=stream.read();
						j--; continue;
					}
					if(value!=0) colors[value-1]++;
					// Stored as value-1, so 1 is colour 0 and 0 becomes -1 for empty.
					board[i][j]=(byte)(value-1);
					if(value-1==8) loose.addElement(boardCoordinates[i][j]);
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		// - binds tighter than <<, so this is (boardWidth/2-bubbleRadius)<<10.
		cx=boardWidth/2 - bubbleRadius << 10;
		cy=rowHeight*rowCount << 10;
		// Set before the queue is filled, since pickNextBubble follows the mode's rules.
		this.gameMode=gameMode;
		queue=new Vector();
		// A seed byte from the level takes precedence; otherwise gameNo+gameMode deals the same
		// sequence on every play of a mission in modes 0 and 1.
		prng.setSeed(levelSeed!=0 ? levelSeed : gameNo+gameMode);
		// Mode 0 shares one seeded generator; mode 2 deals from the unseeded random that built the
		// board.
		if(gameMode==0) random=prng;
		else if(gameMode==2) prng=random;
		else random=new Random();
		// Three picks; an empty board yields colour 0 instead of null.
		for (int i=0; i<shootOffsets.length+1; i++) {
			Integer n=pickNextBubble();
			queue.addElement(n != null ? n : new Integer(0));
		}
		centerY=boardY+boardTop+bubbleSize/2+1;
		state=11;
		drawLauncher();
		drawBoard();
		repaint();
		this.gameNo=gameNo;
		return true;
	}
	
	/**
	 * Opens the curtain over about 2 s, fading dropping one per 16 ms, re-posting itself through
	 * callSerially and run until it reaches 0; then it starts the ready countdown (state 9) and
	 * music.
	 */
	public void fadeIn() {
		state=11;
		nextPressed=false;
		long ctm=System.currentTimeMillis();
		if(fadeStart!=0) {
			// Example: 800 ms after fadeStart, 800>>4 = 50, so fading is 78.
			fading=128-Math.max(0, (int)((ctm-fadeStart) >> 4));
		} else {
			fading=127;
			fadeStart=System.currentTimeMillis();
		}
		drawLauncher();
		drawBoard();
		repaint();
		if(fading>0) {
			display.callSerially(this);
		} else {
			fadeStart=0L;
			fading=0;
			readyStart=System.currentTimeMillis();
			state=9;
			// No music when setting 1 is 0, or for player 1 in multiplayer.
			if(Main.settings[1]==0 || (multiplayer && player==1)) return;
			MusicPlayer.playTrack();
			return;
		}
	}
	
	/**
	 * Target of display.callSerially: advances a flying shot or a fade step, depending on state.
	 */
	public void run() {
		if (state==1) advanceShot();
		else if(state==11) fadeIn();
	}
	
	/**
	 * Breadth-first flood fill over neighbours; group grows while it is scanned, and only rows
	 * below rowCount are visited. color is a colour, or -2 for any bubble, in which case every
	 * bubble reached is removed from targets, so targets keeps only the unreached ones. Even rows
	 * use evenNeighbours and odd rows oddNeighbours, which matches odd rows being shifted right.
	 */
	public void collectEqual(Vector group, int color, Hashtable targets) {
		// visited maps each bubble to the one that found it; seeding it with the start group keeps
		// those from being added twice.
		Hashtable visited=new Hashtable();
		for(int ii=0; ii<group.size(); ii++) {
			visited.put(group.elementAt(ii),group);
		}
		for (int ii=0; ii<group.size(); ii++) {
			Bubble b=(Bubble) group.elementAt(ii);
			// Example: a bubble at even row 2, column 3 checks row 1 columns 2 and 3, row 2
			// columns 2 and 4, and row 3 columns 2 and 3.
			int[][] neighbours=b.row % 2 == 0 ? evenNeighbours : oddNeighbours;
			for (int row=0; row<3; row++) {
				int i=b.row+row-1;
				// Rows from rowCount down are left out, so the overflow row never joins a group.
				if(i>=0 && i < rowCount)
				for (int kl=0; kl<2; kl++) {
					int j=b.column + neighbours[row][kl];
					if (j>=0 && j<8 && 
						(board[i][j]==color || (color==-2 && board[i][j]!=-1))) {
						Bubble near=boardCoordinates[i][j];
						if(!visited.containsKey(near)) {
							visited.put(near, b);
							group.addElement(near);
							// targets is touched only for -2, so callers may pass null otherwise.
							if(color==-2) {
								targets.remove(near);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Snaps the finished shot to the nearest free neighbour of cell (col,row), then applies it: a
	 * bomb clears that cell's neighbours, any other colour is placed and pops a group of three or
	 * more, after which unanchored bubbles fall. It then scores, handles multiplayer debris in
	 * both directions and advances the queue, or ends the round when no colour is left.
	 */
	public void placeBubble(int col, int row) {
		// From 1/1024 to 1/64 px so squared distances fit an int: 184 px is 11776 units, squared
		// about 1.4e8.
		cx=cx>>4;
		cy=cy>>4;
		int md=Integer.MAX_VALUE;
		int mdx=-1;
		int mdy=-1;
		int[][] neighbours;
		// -2 means the shot reached the ceiling; rowOffsets searches all 8 slots of row 0 only.
		if(col==-2) { row=col=0; neighbours=rowOffsets; } else neighbours=row%2==0 ? evenNeighbours:oddNeighbours;
		for (int i=-1; i<2; i++) {
			int len=8;
			int x2=0;
			// Cell positions in 1/64 px; odd rows add half a bubble, bubbleSize<<5.
			int y2=(row+i)*(rowHeight << (6));
			if((row+i)%2==1) {
				len--;
				x2=x2 + (bubbleSize << (5));
			}
			// Row rowCount is allowed, so a shot can come to rest in the overflow row.
			if(row+i<0 || row+i>rowCount) continue;
			int yd=(y2-cy)*(y2-cy);	
				for (int k=0; k<neighbours[i+1].length; k++) {
					int j=col + neighbours[i+1][k];
					// Skips columns outside the row and occupied cells; the free cell with the
					// smallest squared distance wins.
					if (j<0 || j>=len || board[row+i][j] != -1) continue;
					int xd=(x2+j*(bubbleSize << (6)));
					xd=yd +(xd-cx)*(xd-cx);
					if(xd<md) {
						md=xd;
						mdx=j;
						mdy=row+i;
					}
				}
		}
		// No free neighbour cell: the shot cannot stick, so the game is lost.
		if(mdx==-1) {
			loseGame();
			return;
		}
		Vector same=new Vector();
		// Bomb: nothing is placed; the target cell and every occupied neighbour get an explosion
		// entry, and those neighbours are cleared.
		if(currentBubble==9) {		
			int millis=(int)(System.currentTimeMillis()-missionStartTime);
			neighbours=mdy%2 ==0 ? evenNeighbours : oddNeighbours;
			synchronized(falling) {
			Bubble b2=boardCoordinates[mdy][mdx];
			// Explosion entries keep the pixel position in column/row, as paint reads them.
			Bubble n2=new Bubble(this,b2.x,b2.y,0,0);					
			n2.type=9;
			n2.x=millis;
			falling.addElement(n2);
			for (int cycle=-1; cycle<2; cycle++) {
				int i=mdy+cycle;
				if(i<0 || i>=rowCount+1) continue;
				int len=8;
				if((mdy+cycle)%2==1) len--;
				for (int k=0; k<neighbours[cycle+1].length; k++) {
					int j=mdx + neighbours[cycle+1][k];
					if (j<0 || j>=len || board[mdy+cycle][j] == -1) continue;
					Bubble b=boardCoordinates[mdy+cycle][j];
					Bubble n=new Bubble(this,b.x,b.y,0,0);							
					n.type=9;
					n.x=millis;
					falling.addElement(n);
					
					same.addElement(b);
					
					colors[board[b.row][j]]--;
					if(board[b.row][j]==8) loose.removeElement(b);
					board[b.row][b.column]=-1;
					if(multiplayer) {
						synchronized(lock) {
							// 255 reaches the peer as the signed byte -1, its empty value.
							misses.addElement(new Integer(b.row));
							misses.addElement(new Integer(b.column));
							misses.addElement(new Integer(255));
						}
					}
				}
			}
			}
			// State 13 keeps firing blocked until paint finds falling empty.
			if(falling.size()>0) {
				state=13;
			}
			else state=5;
		} else {

			int newBubble=currentBubble;
			board[mdy][mdx]=(byte)(newBubble);
			colors[newBubble]++;
			// In multiplayer the peer applies the same (row, column, colour) to its mini board.
			if(multiplayer) {
				synchronized(lock) {
					misses.addElement(new Integer(mdy));
					misses.addElement(new Integer(mdx));
					misses.addElement(new Integer(newBubble));
				}
			}
			state=5;
			
			same.addElement(boardCoordinates[mdy][mdx]);
			// Grows same into the connected group of the new colour, the new bubble included.
			collectEqual(same, newBubble, null);
		}
		// Two or fewer: nothing pops, but a bubble resting in the overflow row loses the round.
		if(same.size()<=2 && currentBubble!=9) {
			if(mdx==-1 || mdy==rowCount) {
				loseGame();
				return;
			}
		} else {
			int newBubble=currentBubble;

			synchronized(falling) {
				if(currentBubble!=9) {
					synchronized(lock) {
						for(int ii=0; ii<same.size(); ii++) {
							Bubble b=((Bubble)same.elementAt(ii));
							
							// Popped bubbles fly off with x velocity -31..31 and upward y velocity
							// 0..-63, in 1/1024 px per ms.
							Bubble n=new Bubble(this,b.x,b.y,(((random.nextInt() % 32))),-Math.abs(random.nextInt())%64);
							n.type=newBubble;
							falling.addElement(n);
							board[b.row][b.column]=-1;
							colors[newBubble]--;
							if(multiplayer) {
								misses.addElement(new Integer(b.row));
								misses.addElement(new Integer(b.column));
								misses.addElement(new Integer(255));
							}
						}
					}
				}
				
				// everything not connected to the top row or to a fixed bubble falls down
				Vector top=new Vector();
				
				// Anchors: occupied row 0 cells and every colour-8 bubble below it.
				for(int ii=0; ii<8; ii++) {
					if(board[0][ii]!=-1) {
						top.addElement(boardCoordinates[0][ii]);
					}
				}
				for(Enumeration e=loose.elements(); e.hasMoreElements();) {
					Bubble bi=(Bubble) e.nextElement();
					if(bi.row!=0)
						top.addElement(bi);
				}
				// first lists every other occupied cell of rows 1 to rowCount-1; the flood fill
				// from the anchors removes the reachable ones, and what stays in first falls.
				Hashtable first=new Hashtable();
				for (int i=1; i<rowCount; i++) {
					for (int j=0; j<8; j++) {
						if(board[i][j]!=-1 && board[i][j]!=8)
							first.put(boardCoordinates[i][j],top);
					}
				}
				collectEqual(top,-2,first);
				synchronized(lock) {
					for(Enumeration e=first.keys(); e.hasMoreElements();) {
						Bubble b=(Bubble)e.nextElement();
						same.addElement(b);
						Bubble n=new Bubble(this,b.x,b.y,(((random.nextInt() % 32))),-Math.abs(random.nextInt())%64);
						n.type=board[b.row][b.column];
						falling.addElement(n);
						board[b.row][b.column]=-1;
						colors[n.type]--;
						if(multiplayer) {
							misses.addElement(new Integer(b.row));
							misses.addElement(new Integer(b.column));
							misses.addElement(new Integer(255));
						}
					}
					// Restarts the fall clock so the first frame's step is measured from now.
					fallStart=System.currentTimeMillis();
				}
			}
		}
		if(!multiplayer) if(Main.settings[3]!=0)
			reportRows();
		shots++;
		// Endless score: one per shot, plus the group size, plus size-3 down to 1 for the bubbles
		// past three; size 5 gives 1+5+2+1 = 9.
		if(gameMode==2 && same.size()>2) {
			shots+=same.size();
			for(int ij=3; ij<same.size(); ij++) if(same.size()>ij) shots+=same.size()-ij;
		}
		if(multiplayer) {
			
			// Debris received before this shot now lands, each piece in the row below the lowest
			// row whose cells x and x+1 are both filled.
			if(!pendingMisses.isEmpty()) {
				synchronized(pendingMisses) {
					synchronized(lock) {
						for(Enumeration e=pendingMisses.elements(); e.hasMoreElements();) {
							int b=((Integer)e.nextElement()).intValue();
							int x=b&255;
							// Column 7 becomes 6 so the pair x, x+1 stays inside the row.
							if(x==7) x--;
							int off=b>>8;
							// drop the attack bubble down column x until it rests on something
							for(int y=rowCount-1; y>=-1; y--) {
								// Walks up past rows where either cell of the pair is empty; y -1
								// stands for the ceiling.
								if(y!=-1 && (board[y][x]==-1 || x+1<8-y%2&&board[y][x+1]==-1)) continue;
								y++;
								// No room above the overflow row: pendingRow makes paint call
								// loseGame.
								if(y==rowCount) {
									board[rowCount][x]=(byte)off;
									pendingRow=true;
									break;
								}
								int ph=x;
								// The row below has a gap; if x is taken, x+1 is the free cell.
								if(board[y][x]!=-1) ph=x+1;
								board[y][ph]=(byte)off;
								colors[off]++;
								misses.addElement(new Integer(y));
								misses.addElement(new Integer(ph));
								misses.addElement(new Integer(off));
								break;
							}
						}
						pendingMisses.removeAllElements();
					}
				}
			}
			if(same.size() > 2 || currentBubble==9) {
				if(!same.isEmpty()) {
					// Debris for the opponent is the removed bubbles minus one, and minus a second
					// one a third of the time.
					same.removeElementAt(random.nextInt(same.size()));
				}
				if(random.nextInt(3)==0 && !same.isEmpty()) {
					same.removeElementAt(random.nextInt(same.size()));
				}
				synchronized (misses2) {
					// A full panel of 12 adds nothing and triggers the prompt to flush with #;
					// otherwise entries beyond 12 are dropped at random.
					if(misses2.size() == 12) {
						delayMisses=System.currentTimeMillis();
					} else {
						for(int i=0; i<same.size(); i++) {
							int b=((Bubble) same.elementAt(i)).column;
							// Column in the high bits, colour 10 in the low byte.
							misses2.addElement(new Integer((b << 8)|10));
						}
						while(misses2.size()>12)
							misses2.removeElementAt(random.nextInt(misses2.size()));
						drawMisses();
					}
				}
			}
		}

		Integer next=pickNextBubble();
		// No colour left: the round is won, the sink task stops, and gameNo+1 is stored for the
		// mode when it exceeds the stored value.
		if(next==null) {
			state=3;
			sinkTask.cancel();
			MusicPlayer.setLevel(0);
			if(Main.loadScore(gameMode) < gameNo+1) Main.saveScore(gameMode,gameNo+1);
			nextPressed=true;
		} else {
			queue.removeElementAt(0);
			queue.addElement(next);
				drawLauncher();
			if(multiplayer) {
				synchronized(lock) {
				// The peer's miniBoard row rowCount mirrors the queue: element i goes to column
				// 2-i.
				for(int i=0; i<queue.size(); i++) {
					misses.addElement(new Integer(rowCount));
						misses.addElement(new Integer(2-i));
						misses.addElement(queue.elementAt(i));
					}
				}
			}
		} 
		drawBoard();
		repaint();
	}
	
	/**
	 * Predicts where the current straight segment of the shot meets a bubble. It gathers occupied
	 * cells lying within 5/6 of a diameter of the line in the nearest two rows above the start
	 * that hold any, then samples the path before the earliest of them for the first contact. The
	 * result goes to target and lastBubble; with no candidate target stays MAX_VALUE and a wall or
	 * the ceiling decides.
	 */
	public void computeTarget() {
		int bubbleFullSize=bubbleSize<<10;
		int limit=bubbleFullSize-bubbleFullSize/6;
		// (rx,ry) is perpendicular to the direction, so rx*x+ry*y over 128 is the distance from
		// the line.
		int rx=-dy;
		int ry=dx;
		Vector colls=new Vector(100);
		int foundRows=0;
		int tm=Integer.MAX_VALUE;
		// collect bubbles of the two nearest rows lying close to the shot line
		for (int i=rowCount-1; i>=0 && foundRows < 2; i--) {
			// Row y relative to the shot start; rows below the start are skipped.
			int pyZ=(i*(rowHeight<<10))-startY;
			if(pyZ > 0)
				continue; 
			int x=0-startX;
			int broken=8;
			if(i%2==1) {
				x=x+(bubbleRadius<<10);
			}
			int r1=ry*pyZ;
			for(int j=0; j<broken; j++) {
				if(board[i][j]!=-1 && Math.abs(rx*x+r1)>>7 < limit) {
					// Distance along the line: >>11 divides by 128 for the direction length and by
					// 16 units moved per shot-time unit, giving a time in advanceShot's units.
					int time=(dy*pyZ+dx*x)>>11;
					colls.addElement(new Bubble(this,j,i,x+startX,pyZ+startY));
					if(time<tm) tm=time;
				}
				x=x+bubbleFullSize;
			}
			if(tm!=Integer.MAX_VALUE) foundRows++;
		}
		if(colls.size()==0) { target=Integer.MAX_VALUE; return; }
		Bubble found=null;
		int limitSquare=limit*limit;
		int t;
		// Samples from one diameter before tm up to tm in eighth-diameter steps: bubbleSize<<6
		// time units are bubbleSize px, since one unit moves 16/1024 px.
		for(t=tm-(bubbleSize<<6); t<=tm; t=t+(bubbleSize<<3)) {
			int px=startX+(t*dx>>3);
			int py=startY+(t*dy>>3);
			for (int q2=0; q2<colls.size(); q2++) {
				Bubble bubl=(Bubble) colls.elementAt(q2);
				int xd=Math.abs(bubl.x-px);
				int yd=Math.abs(bubl.y-py);
				if(xd < bubbleFullSize && yd < bubbleFullSize && xd*xd+yd*yd<limitSquare) {
					found=new Bubble(this,bubl.column,bubl.row,px,py);
					break;
				}
			}
			if(found!=null) break;
		}
		// If no sample touched, t ends one step past tm and found falls back below to the first
		// candidate at tm's position.
		target=t; 
		if(found==null) {
			int px=startX+(tm*dx>>3);
			int py=startY+(tm*dy>>3);
			Bubble firstHit=(Bubble) colls.firstElement();
			found=new Bubble(this, firstHit.column, firstHit.row, px, py);
		}
		lastBubble=found;
		drawBoard();
		repaint();
	}
	
	public void advanceShot() {
		// Shot time scales with bubbleSize, so speed is fixed in bubbles: about 16*bubbleSize/1024
		// px per ms, 15.6 diameters a second.
		int t=(int)(System.currentTimeMillis()-shotStartTime)*bubbleSize;
		int indexX=cx;
		int indexY=cy;
		cx=startX+(dx*t>>3);
		cy=startY+(dy*t>>3);
		
		if(cx<0) {
			dx=-dx;
			// Left wall: y is interpolated at x 0, the shot restarts there mirrored, and the
			// target is recomputed for the new segment.
			startY=cy=indexY+(cy-indexY)*indexX/(indexX-cx);
			startX=0;
			cx=0;
			computeTarget();
			shotStartTime=System.currentTimeMillis();
			repaint();
			display.callSerially(this);
			return;
		}
		// The comparison binds after - and <<, so the limit is (boardWidth-bubbleSize)<<10, the
		// bubble's left edge at the right wall.
		if(cx>boardWidth-bubbleSize << 10) {
			int right=boardWidth-bubbleSize << 10;
			startY=cy=indexY+(right-indexX)*(cy-indexY)/(cx-indexX);
			cx=right;
			startX=right;
			dx=-dx;
			computeTarget();
			shotStartTime=System.currentTimeMillis();
			repaint();
			display.callSerially(this);
			return;
		}
		// Ceiling: x is interpolated at y 0, then the shot is placed in row 0 through the -2 case.
		if(cy<0) {
			cx=indexX+(cx-indexX)*indexY/(indexY-cy);
			cy=0;
			placeBubble(-2, 0);
			return;
		}
		repaint();
		// Contact reached: snap to the predicted position and place next to that cell.
		if(t>=target) {
			cx=lastBubble.x;
			cy=lastBubble.y;
			placeBubble(lastBubble.column,lastBubble.row);
		} else {
			display.callSerially(this);
		}
	}
	
	public void keyReleased(int code) {
		held=-999;
		synchronized(timer) {
			if(autorepeat!=null) autorepeat.cancel();
		}
	}
	
	/**
	 * Sets the aim from the time held rather than by adding steps, 60 indices per 2.8 s, so late
	 * timer ticks do not slow the sweep.
	 */
	public void repeatAim() {
		if(held == RIGHT) {
			aimIndex = Math.max(1, lastAimIndex-(int)(System.currentTimeMillis()-lastKeyPressTime)*60/2800);
		}
		else if(held == LEFT) {
			// Example: LEFT held 700 ms from 30 gives 30+15 = 45.
			aimIndex = Math.min(58, lastAimIndex+(int)(System.currentTimeMillis()-lastKeyPressTime)*60/2800);
		}
		repaint();
	}
	
	public void keyPressed(int code) {
		int key=getGameAction(code);
		// Keys 4, 6 and 5 or 2 act as left, right and fire besides the game actions.
		if(code==KEY_NUM4) key=LEFT;
		else if(code==KEY_NUM6) key=RIGHT;
		else if(code==KEY_NUM5 || code==KEY_NUM2) key=FIRE;
		if(key==LEFT || key==RIGHT) {
			// Aim moves only while aiming or in flight, and a second arrow is ignored until
			// keyReleased clears held.
			if(state!=1 && state!=5) return;
			if(held!=-999) return;
			synchronized(timer) {
				held=key;
				lastKeyPressTime=System.currentTimeMillis();
				lastAimIndex=aimIndex;
				// LEFT raises the index toward 180 degrees, within 1 to 58 as for a held key.
				aimIndex=Math.max(1, Math.min(58, aimIndex+(key==LEFT ? 1: -1)));
				// Runs every 50 ms while held; the task cancels itself once held is reset.
				timer.schedule(autorepeat=new TimerTask() {
					public void run() {
						if(held==-999) { 
							synchronized(timer) {
								cancel();
							}
						} else repeatAim();
					}
				}, 50, 50);
			}
			return;
		}
		if(key==FIRE && state==5) {
			currentBubble=((Integer)queue.firstElement()).intValue();
			state=1;
			drawLauncher();
			dx=cosTable[aimIndex];
			dy=-sinTable[aimIndex];
			
			// Launch point (3*bubbleSize+bubbleRadius)<<10 across and rowCount rows down, both in
			// 1/1024 px.
			startX=cx=3*bubbleSize+bubbleRadius<<10;
			
			startY=cy=rowHeight*rowCount << 10;
			
			target=Integer.MAX_VALUE;
			
			computeTarget();
			
			lastShotTime=shotStartTime=System.currentTimeMillis();
			autoFireTimer=0L;
			advanceShot();
		} else if(code==KEY_POUND && multiplayer) {
			// # queues all shown debris for the next writePeer and empties the panel.
			userRequestedBomb=true;
			delayMisses=0L;
			synchronized(misses2) {
				synchronized(sendMisses2) {
					for(Enumeration e=misses2.elements(); e.hasMoreElements();) {
						sendMisses2.addElement(e.nextElement());
					}
				}
				misses2.removeAllElements();
				drawMisses();
			}
		}
		repaint();
		// Softkey codes stored by KeyCalibrationCanvas act as Menu and, once a round has ended,
		// Next.
		if(code==KeyCalibrationCanvas.leftKey)
			commandAction(menuCommand,this);
		else if(code==KeyCalibrationCanvas.rightKey && nextPressed)
			commandAction(nextCommand,this);
	}
	
	/**
	 * Starts a multiplayer session as the given player; transfer then runs setup phase 15.
	 */
	public void sendCoords(int code, int player) {
		multiplayer=true;
		this.player=player;
		phase=15;
	}
	
	/**
	 * Ends a multiplayer game with a notice: resets to the single-play layout and returns to the
	 * main screen with an alert; outside multiplayer it does nothing.
	 */
	public void sendText(String notice) {
		if(!multiplayer) return;
		try {
			resetToMenu();
		} catch (Exception ex) {}
		Main.instance.navigateWithAlert("main",0,new Alert("Bluetooth",notice,null,AlertType.INFO));
	}
	
	/**
	 * One exchange with the other handset. Phases: 15 agrees on seed and bubble count and builds
	 * the boards, 14 syncs once and fades in, 16 plays, 17 decides on a rematch. The two ends pass
	 * opposite values of host so one reads while the other writes; on a blocking link equal values
	 * would leave both waiting.
	 */
	public void transfer(InputStream in, OutputStream out, boolean host) throws Exception {
		// Snapshot of choice, so a change during the exchange does not alter what phase 17
		// compares.
		sentChoice=choice;
		if(host) {
			readPeer(in);
			writePeer(out);
		} else {
			writePeer(out);
			readPeer(in);
		}
		// 7 s without a shot starts the forced-fire countdown that paint shows.
		if(lastShotTime!=0L && System.currentTimeMillis()-lastShotTime > 7000 && autoFireTimer==0L) {
			autoFireTimer=System.currentTimeMillis();
			repaint();
		}
	 	if(phase==15) {
			multiplayer=true;
			layout();
			// Both ends seed prng with the same exchanged seed, so their starting boards and
			// queues match.
			prng.setSeed(seed);
			bombChance=30;
			otherDead=false;
			pendingRow=false;
			canRestart=false;
			colors=new int[11];
			for(int i=0; i < board.length; i++)
				for(int j=0; j < 8-i%2; j++) {
					if(i<3) {
						// Top three rows: bubbleCount+1 outcomes with the last meaning empty, 1 in
						// 6 for 5 colours.
						board[i][j]=(byte)prng.nextInt(bubbleCount+1);
						if(board[i][j]==bubbleCount) board[i][j]=-1;
						else colors[board[i][j]]++;
					} else {
						board[i][j]=-1;
					}
					// The peer's board starts identical, so the mini board copies this one.
					miniBoard[i][j]=board[i][j];
				}
			misses=new Vector();
			queue=new Vector();
			for(int i=0; i < shootOffsets.length+1; i++) {
				int v=prng.nextInt(bubbleCount);
				queue.addElement(new Integer(v));
				miniBoard[rowCount][2-i]=(byte)v;
			}
			misses2=new Vector();
			sendMisses2=new Vector();
			pendingMisses=new Vector();
			drawBoard();
			drawMiniBoard();
			drawMisses();
			phase=14;
			lastShotTime=0L;
			delayMisses=0L;
			autoFireTimer=0L;
		} else if(phase==14) {
			Main.show(this);
			choice=0;
			peerChoice=0;
			phase=16;
			fadeIn();
		} else if(phase==17) {
			// Rematch only when both ends report choice 2, set by Next.
			if(sentChoice==2 && peerChoice==2) {
				phase=15;
			}
		} else if(otherDead || canRestart) {
			// A finished round counts as a win unless this side is already losing; phase 17 then
			// waits for both choices.
			if(state!=4 && state!=2)
				state=3;
			phase=17;
			nextPressed=true;
			repaint();
		}
	}
	
	/**
	 * Reads what the peer's writePeer sent for the current phase. During play it takes messages
	 * until byte 0: 1 with board triples, 3 for the peer's loss, 4 with debris; an end of stream
	 * throws.
	 */
	public void readPeer(InputStream stream) throws Exception {
		switch(phase) {
			case 14:
				stream.read();
				break;
			case 15:
				// Player 0 gets the seed from player 1, and player 1 gets bubbleCount from player
				// 0.
				if(player==0) {
					seed=(short)stream.read();
				}
				else {
					bubbleCount=stream.read();
				}
				break;
			case 17:
				peerChoice=stream.read();
				if(peerChoice==-1 || peerChoice==1) throw new Exception("Connction closed by other party.");
				break;
			default:
			receive: for(boolean cont=true; cont; ) {
				int code=stream.read();
				if(code==-1) throw new Exception("Connction closed by other party.");
				switch(code) {
				case 0:
					cont=false;
					break;
				case 1: {
					// board changes as (row, column, value) triples, terminated by '0'
					ByteArrayOutputStream baos=new ByteArrayOutputStream();
					while(true) {
						int a=stream.read();
						// '0' is checked only where a triple begins; row numbers written by
						// placeBubble stay far below it.
						if(a=='0') {
							synchronized(miniBoard) {
								byte[] r=baos.toByteArray();
								for(int k=0; k+2<r.length; k+=3) {
									int row=r[k];
									int col=r[k+1];
									int val=r[k+2];
									// Out-of-range triples are dropped; values are signed bytes,
									// so 255 arrives as -1 for empty.
									if(row<0 || row>=miniBoard.length || col<0 || col>=miniBoard[row].length
											|| val<-1 || val>=palette.length) continue;
									miniBoard[row][col]=(byte)val;
								}
							}
							if(baos.size()!=0) {
								drawMiniBoard();
								repaint();
							}
							continue receive;
						}
						if(a==-1) throw new Exception();
						int j=stream.read();
						int v=stream.read();
						baos.write(a);
						baos.write(j);
						baos.write(v);
					}
				}
				case 3:
					otherDead=true;
					break;
				case 4: {
					int n=stream.read();
					synchronized(pendingMisses) {
						for(int miss=0; miss<n; miss++) {
							// The sender writes colour then column, so b1 is colour<<8 | column; a
							// -1 from end of stream makes it negative and it is skipped.
							int b1=(0|stream.read())<<8|stream.read();
							if(b1<0 || (b1&255)>=8 || (b1>>8)>=colors.length) continue;
							pendingMisses.addElement(new Integer(b1));
						}
					}
					drawLauncher();
					// Vibrates 400 ms to signal incoming debris.
					display.vibrate(400);
					break;
				}
				default:
					break;
				}
			}
			break;
		}
	}
	
	/**
	 * Writes the counterpart of readPeer for the phase and flushes. During play it sends 3 once
	 * this side is losing; otherwise the batched board triples and, after #, the debris, closed in
	 * every case by 0.
	 */
	public void writePeer(OutputStream stream) throws Exception {
		switch(phase) {
		case 14:
			stream.write('a'); 
			break;
		case 15:
			if(player==1) {
				// Seed from the clock in 128 ms units, low 8 bits, so 0 to 255.
				seed=(short)((System.currentTimeMillis() >> 7)&0xFF);
				stream.write(seed);
			}
			else stream.write(bubbleCount);
			break;
		case 17:
			stream.write(sentChoice);
			break;
		default:
		if(state==4 || state==2) {
			stream.write(3);
			// canRestart lets transfer move to phase 17 after this exchange.
			canRestart=true;
		} else {
		if(!misses.isEmpty()) {
		synchronized(lock) {
		// Swaps in a fresh vector under lock so placeBubble can keep adding while this one is
		// sent.
		sendMisses=misses;
		misses=new Vector();
		}
		Enumeration e2=sendMisses.elements();
		stream.write(1);
		while(e2.hasMoreElements()) {
			int truncated=((Integer) e2.nextElement()).intValue();
			// Only the low 8 bits go out.
			stream.write(truncated);
		}
		stream.write('0');
		}  
		if(userRequestedBomb) {
			userRequestedBomb=false;
			synchronized(sendMisses2) {
				if(!sendMisses2.isEmpty()) {
					stream.write(4);
					stream.write(sendMisses2.size());
					for(Enumeration e2=sendMisses2.elements(); e2.hasMoreElements(); ) {
						int b=((Integer)e2.nextElement()).intValue();
						// Colour byte first, then the column, the order readPeer reassembles.
						stream.write(b&255);
						stream.write(b >> 8 & 255);
					}
				}
				sendMisses2.removeAllElements();
			}
		}
		}
		stream.write(0); // end
		break;
		}
		stream.flush();
	}
	
	/**
	 * Returns to the idle view with the curtain closed; leaving multiplayer runs layout again for
	 * the single-play sizes.
	 */
	public void resetToMenu() {
		if(multiplayer) {
			multiplayer=false;
			layout();
		}
		state=11;
		nextPressed=false;
		fading=128;
		rowCount=11;
		drawBoard();
		repaint();
		MusicPlayer.stopTrack();
	}
	
	/**
	 * Handles Menu and Next, and the OK of the high-score name box.
	 */
	public void commandAction(Command c, Displayable d) {
		// Any other displayable here is the name TextBox from loseGame.
		if(d!=this) {
			HighScoresCanvas.saveScore(bubbleCount, ((TextBox)d).getString(), shots);
			Main.show(this);
			return;
		}
		// Ignored while a curtain is moving.
		if(fading!=128 && fading!=0) return;
		if(c==menuCommand) {
			resetToMenu();
			
			if(sinkTask!=null)
				sinkTask.cancel();
			if (link!=null) {
				link.stop();
				link=null;
			}
			Main.instance.navigate("main",0);
			// choice 1 tells the other end, in phase 17, that this side quit.
			choice=1;
		} else if(c==nextCommand && (state==3 || state==4 || state==2)) {
			if(multiplayer) {
				// Choice 2 asks for a rematch in phase 17.
				choice=2;
				resetToMenu();
			} else if(gameMode==2) {
				// Endless mode: bubbleCount passes through gameNo again for a fresh random board.
				loadLevel(2L, bubbleCount);
				fadeIn();
			} else {
				// A win moves on and a loss repeats; false means past the last mission, so every
				// cell rains down in random colours.
				if(!loadLevel(gameMode,gameNo + (state==3 ? 1 : 0))) {
					state=7;
					synchronized(falling) {
						for (int i=0; i<board.length; i++) {
							int len=8-i%2;
							for(int j=0; j<len; j++) {
								board[i][j]=-1;
								Bubble b=boardCoordinates[i][j];
								Bubble n=new Bubble(this,b.x,b.y,(((random.nextInt() % 32))),-Math.abs(random.nextInt())%64);
								n.type=Math.abs(random.nextInt()%8);
								falling.addElement(n);
							}
						}
						fallStart=System.currentTimeMillis();
					}
				} else {
					readyStart=System.currentTimeMillis();
					state=9; 
				}
				drawLauncher();
				drawBoard();
				repaint();
				nextPressed=false;
			}
		}
	}
}
