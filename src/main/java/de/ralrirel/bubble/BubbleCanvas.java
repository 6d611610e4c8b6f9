/*
 * Plays one bubble-shooter level at a time on a full-screen MIDP canvas: a hexagonal grid of
 * colored bubbles, a launcher aimed with keys, shots that bounce off the side walls and stick,
 * groups of three or more that pop, and bubbles cut off from the top row that fall. redrawBoard
 * and drawQueue paint the board, base and queue into a static offscreen buffer, and paint copies
 * that buffer each frame before adding the aiming line, the shot, flying bubbles and messages. The
 * integer gameState ties everything together: key handling, the callSerially loop in run, the
 * paint switch and two timer tasks all read and change it. A shot runs handleAction,
 * computeTarget, then moveShot repeatedly through display.callSerially, and ends in snapBubble. A
 * level timer calls dropRows, which raises the base by one row. Positions are fixed point with
 * 1024 units per pixel, and directions come from cosine and sine tables scaled by 128.
 */
package de.ralrirel.bubble;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so display.callSerially can advance the shot or the fade-in by one step per
 * call, and CommandListener so the soft keys and commands both end in commandAction.
 */
public class BubbleCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Index into COS_TABLE and SIN_TABLE. At 30 the tables give cos 0 and sin 128, which aims
     * straight up; larger indices give a negative cosine and aim left. handleAction keeps the
     * value within 1..58.
     */
    public int angle = 30;

    // different resolutions require bubblescaling...
    public final int bubbleSize;
    /**
     * bubbleSize/2 + 1, so 6, 9 or 12 for the three sizes the constructor can pick.
     */
    public final int radius;
    // y-step per row
    public final int rowStep;

    /**
     * Playable rows, reset to 11 by loadLevel. dropRows lowers it by one per rise, while grid
     * keeps its 12 rows, so a shot can still stick in the row at index rowCount just below the
     * limit.
     */
    public int rowCount = 11;
    public int boardWidth;
    public int boardHeight;

    /**
     * Static and read by the constructor to choose bubbleSize, so both must be set before a
     * BubbleCanvas is built.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Image menuButtonImage;
    public Image nextButtonImage;

    public static Random random = new Random();
    /**
     * Game phase as seen in the code: 1 shot in flight, 2 bubbles burning after a loss, 3 mission
     * complete, 4 failed, 5 aiming, 7 all missions solved, 9 countdown, 10 base rising, 11
     * fade-in. The starting value 8 matches no case in paint.
     */
    public int gameState = 8;
    private static final int SYMBOLS = 1;
    public static Image baseImage;
    public static Image bubblesImage = null;
    public static Image bluebubbleImage = null;
    public static Image fireImage = null;
    public static Image arrowImage = null;
    // y-offset of the sprite row within the bubble images
    public static int bubbleOffsetY;
    public static int fireOffsetY = 0;

    /**
     * Controls the grey bars drawn by redrawBoard, each fadeAlpha*boardHeight/256 high. At 128 the
     * two bars meet and cover the board; at 0 none are drawn.
     */
    public int fadeAlpha = 128;
    // color of the bubble in flight
    public int shotColor = -1;
    // the direction
    public int dirX = 0, dirY = 0;
    // current shot position
    public int shotX = 0, shotY = 0;
    /**
     * X offsets inside the base of the two waiting bubbles. The queue always holds one entry more
     * than this array, namely the bubble sitting on the launcher.
     */
    public final int queueX [];
    // bubbles waiting to be shot, the first one is next
    public Vector queue = new Vector();
    public int boardLeft;
    public int boardTop, boardBottom;
    // pivot of the aiming line
    public int anchorX, anchorY;

    // color per cell, -1 for empty
    public byte[][] grid;
    // cell positions
    public Bubble[][] cells;
    // number of bubbles per color on the board
    public int[] colorCounts = null;
    // offscreen image holding the background and the board
    public static Image buffer = null;
    // display
    public Display display;
    public Image texture;
    public static BubbleCanvas instance = null;
    public boolean needsRedraw = true;
    // alternates between 1 and 2 while the warning frame blinks
    public int warningFlash = 0;
    // bubbles falling off the board
    public Vector flyingBubbles = new Vector();
    public long lastFrameTime = 0;
    /**
     * For the rows above, level with and below a bubble (index 0, 1, 2), the two column offsets of
     * the touching cells. Odd rows sit half a bubble further right, so their upper and lower
     * offsets are 0 and +1 instead of -1 and 0.
     */
    public int [][] evenNeighbours = new int [][] { { -1, 0 }, { -1, 1 }, { -1, 0 } };
    public int [][] oddNeighbours = new int [][] { { 0, 1 }, { -1, 1 }, { 0, 1 } };
    /**
     * Used by snapBubble when the shot reaches the ceiling: only the middle entry has offsets, so
     * every column of row 0 is a candidate.
     */
    public int [][] rowOffsets = new int [][] { { }, { 0, 1, 2, 3, 4, 5, 6, 7 },  { } };
    public boolean showNext = false;
    // shot time at which the target is reached
    public int hitTime = Integer.MAX_VALUE;
    // where the shot will stick
    public Bubble target = null;
    // start of the current shot segment
    public long shotStartTime = 0;
    // start point of the current shot segment
    public int originX = 0, originY = 0;
    /**
     * Both timers are static, so every instance shares them. The key-repeat task and
     * keyPressed/keyReleased synchronize on keyTimer to keep heldKey and keyRepeatTask consistent.
     */
    public static Timer keyTimer = new Timer();
    public static Timer levelTimer = new Timer();
    public TimerTask keyRepeatTask = null;
    public TimerTask levelTask = null;
    // game action held down, -999 for none
    public int heldKey = -999;
    /**
     * Added to the level number to seed random in loadLevel, and used as the key for the stored
     * best level in snapBubble.
     */
    public long levelSeed;
    // zero-based
    public int level;
    public long fadeStartTime = 0;
    public Command nextCommand = new Command( "Next", Command.OK, 1 );
    public Command menuCommand = new Command( "Menu", Command.BACK, 2 );
    /**
     * Start of the countdown in state 9; paint switches to a new message every 900 ms from this
     * moment.
     */
    public long readyTime;

    /**
     * Draws the lines as a block centred on the canvas. Each line gets a red outline made by eight
     * offset copies plus one centred copy, then a white copy on top. The caller must already have
     * set this font on graphics, because the layout uses this.font's height.
     */
    public void drawCentered( Graphics graphics, String[] text )
    {
        // For example, two lines of a 16-pixel font on a 320-pixel-high canvas start at (320 - 32)
        // / 2 = 144.
        int offsetY = (getHeight() - font.getHeight() * text.length) / 2;

        for (int i=0; i < text.length; ++i)
        {
            graphics.setColor(0xAA0000);
            for (int x=-1; x < 2; ++x)
                for (int y=-1; y < 2; ++y)
                    graphics.drawString(text[i], getWidth()/2 + x, offsetY + y, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(text[i], getWidth()/2, offsetY, Graphics.TOP | Graphics.HCENTER);
            offsetY += font.getHeight(); 
        }
    }

    /**
     * Picks the bubble scale, renders the soft-key images, loads the sprites, builds the grid and
     * its cell positions, paints the static background and board frame into the buffer, then loads
     * level 0.
     */
    public BubbleCanvas( )
    {
        // Sizes by screen: 11 by default, 17 above 170x200 and 23 above 200x280. For example, a
        // 240x320 screen passes both tests and gets 23.
        int bubbleSize = 11;
        if (BubbleCanvas.screenWidth > 170 && BubbleCanvas.screenHeight > 200)
            bubbleSize = 17;
        if (BubbleCanvas.screenWidth > 200 && BubbleCanvas.screenHeight > 280)
            bubbleSize = 23;

        this.bubbleSize = bubbleSize;
        radius = bubbleSize/2 + 1;
        // Integer approximation of the row height in a hex packing. For example, 11 gives
        // 95260/10000 = 9, 17 gives 14 and 23 gives 19.
        rowStep = bubbleSize * 8660 / 10000; // sqrt(3)/2
        queueX = new int [] { 4, bubbleSize + 10 };

        // Static handle for other code; the last canvas built replaces it.
        instance = this;
        setFullScreenMode( true );
        Font font = this.font;
        // Both soft-key labels are pre-rendered once as grey images with red text, so paint only
        // has to blit them.
        menuButtonImage = Image.createImage(font.stringWidth("Menu") + 1, font.getHeight());
        Graphics graphics = menuButtonImage.getGraphics();
        graphics.setColor(0xBBBBBB);
        graphics.setFont(font);
        graphics.fillRect(0, 0, menuButtonImage.getWidth(), menuButtonImage.getHeight());
        graphics.setColor(0xAA0000);
        graphics.drawString("Menu", 1, 1, Graphics.LEFT |  Graphics.TOP);
        nextButtonImage = Image.createImage(font.stringWidth("Next Mis.") + 1, font.getHeight());
        graphics = nextButtonImage.getGraphics();
        graphics.setColor(0xBBBBBB);
        graphics.setFont(font);
        graphics.fillRect(0, 0, nextButtonImage.getWidth(), nextButtonImage.getHeight());
        graphics.setColor(0xAA0000);
        graphics.drawString("Next Mis.", 1, 1, Graphics.LEFT |  Graphics.TOP);
        try {
            // Sprite sheets are static and loaded only by the first instance. Later instances
            // reuse them even if their bubbleSize differs.
            if (bubblesImage == null)
            {
                baseImage = Image.createImage("/base" + bubbleSize + ".png");
                bubblesImage = Image.createImage("/bubbles" + bubbleSize + ".png");
                fireImage = Image.createImage("/fire" + bubbleSize + ".png");
                arrowImage = Image.createImage("/bb.png");
            }
            // Selects which sprite row of the bubble sheets is drawn, based on the symbols
            // setting; every drawImage of bubblesImage subtracts this offset.
            BubbleCanvas.bubbleOffsetY = Main.settingsData[0] == SYMBOLS ? bubbleSize : 0;
            if (bubbleSize == 9)
                bluebubbleImage = bubblesImage;
            else
                bluebubbleImage = Image.createImage("/bluebubble.png");
            // Top of the base in board pixels: one bubble below the top of row 10. For size 11
            // this is 11 + 10*9 = 101.
            boardBottom = bubbleSize + (rowCount - 1) * rowStep;
            // this fills all the screen
            buffer = Image.createImage( getWidth(), getHeight() );
            boardWidth = 8 * bubbleSize;
            boardHeight = boardBottom + baseImage.getHeight();
            // Centres the eight-bubble-wide board horizontally; boardTop centres the board plus
            // base vertically.
            boardLeft = ( getWidth() - 8 * bubbleSize ) / 2;
            boardTop = (getHeight() - boardHeight) / 2;
            // One row more than rowCount, so a shot that sticks below the last playable row still
            // has a cell to land in.
            grid = new byte [ rowCount + 1 ][];
            cells = new Bubble [ rowCount + 1 ][];

            for ( int r = 0; r < grid.length; ++r ) {
                grid [ r ] = new byte [ 8 ];
                cells [ r ] = new Bubble [ 8 ];

                for ( int c = 0; c < grid [ r ].length; ++c ) {
                    grid [ r ] [ c ] = -1;
                    // Cell positions in 1/1024 pixel, with odd rows shifted right by half a
                    // bubble. For size 11, row 1, column 2: x = 5632 + 22528 = 28160 (27 px) and y
                    // = 9216 (9 px).
                    cells [ r ] [ c ] = new Bubble( this, c, r, ( r & 1 ) * ( bubbleSize << 9 ) + c * (bubbleSize << 10 ), r * ( rowStep << 10 ) );
                }
            }

            // Pivot of the aiming line: the board's horizontal centre and radius pixels below the
            // base top, the centre of the launcher bubble that drawQueue draws.
            anchorX = boardLeft + bubbleSize*8/2;
            anchorY = boardTop + boardBottom + bubbleSize / 2 + 1;

            Graphics g = buffer.getGraphics();
            // texture is reused. It first holds the inner tile for the screen, then is replaced by
            // the outer tile, which redrawBoard later tiles over the board on every redraw.
            texture = Image.createImage("/tx_inner.png");

            // tile the inner texture over the whole screen
            for (int x=0; x < getWidth(); x += texture.getWidth())
                for (int y=0; y < getHeight(); y += texture.getHeight() )
                    g.drawImage(texture, x, y, Graphics.TOP | Graphics.LEFT);

            texture = null;

            Image background = Image.createImage("/bg.png");

            // background left of the middle
            for (int x=(boardLeft-4)%background.getWidth() - background.getWidth(); x < getWidth()/2; x += background.getWidth())
                for (int y=0; y < getHeight(); y += background.getHeight())
                    g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);

            // and right of the middle
            g.clipRect(getWidth()/2, 0, getWidth(), getHeight());
            // The right half is clipped to the right of centre and aligned so that a tile starts
            // at boardLeft+boardWidth+4. Its y start (height % tile) - tile lines the bottom tile
            // up with the screen bottom.
            for (int x=boardLeft + boardWidth + 4 - ( boardWidth / background.getWidth() + 1 ) * background.getWidth(); x < getWidth(); x += background.getWidth())
                for (int y=(getHeight()%background.getHeight()) - (background.getHeight()); y < getHeight(); y += background.getHeight())
                    g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, getWidth(), getHeight());     
            g.translate(boardLeft, boardTop);
            g.setColor(0xDBDBDB);
            // Light rounded frame 6 pixels around the board plus a 1-pixel black border, drawn in
            // board coordinates after the translate.
            g.fillRoundRect(-6, -6, boardWidth + 12, boardHeight + 12, bubbleSize + 3, bubbleSize + 3) ;

            g.setColor( 0 );
            g.drawRect(-1, -1, boardWidth + 1, boardHeight + 1);

            g.setClip( 0, 0, boardWidth, boardHeight );

            texture = Image.createImage("/tx_outer.png");
            for ( int x = 0; x < boardWidth; x += texture.getWidth() )
                for ( int y = 0; y < boardHeight; y += texture.getHeight() )
                    g.drawImage(texture, x, y, Graphics.TOP | Graphics.LEFT);

            // grid marks around the board
            g.setClip( -bubbleSize, -bubbleSize, getWidth() + bubbleSize, getHeight() + bubbleSize );
            for ( int i = bubbleSize; i < boardWidth; i += bubbleSize ) {
                g.fillRect( i, -4, 1, 1 );
                g.fillRect( i, boardHeight + 3, 1, 1 );
            }
            for ( int i = bubbleSize; i < boardHeight; i += bubbleSize ) {
                g.fillRect( -4, i, 1, 1 );
                g.fillRect( boardWidth + 3, i, 1, 1 );
            }

            // Level 0 is loaded here so the buffer holds a complete board before the canvas is
            // first shown.
            loadLevel(0, 0);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // Fetched after the try block, so callSerially has a display even when an image failed to
        // load.
        display = Display.getDisplay(Main.instance);
    }

    /**
     * Copies the buffer, then draws the overlay for the current gameState, advances the flying
     * bubbles, and adds the warning frame and soft-key buttons. Some states change gameState or
     * call repaint from here, so paint also drives the burn, countdown and falling animations.
     */
    public void paint( Graphics graphics )
    {
        // While aiming with nothing else moving, only the area above the launcher is repainted. It
        // spans 4 bubbles wide and 2 high, which holds the aiming line: its far end is 3*radius,
        // at most 36 px for size 23, under the 46 px limit.
        if ((gameState==5) && (flyingBubbles.isEmpty()) && (warningFlash==0) && !needsRedraw)
            graphics.setClip(anchorX - (bubbleSize<<1), anchorY - (bubbleSize<<1), bubbleSize << 2, bubbleSize << 1);

        graphics.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT  );
        graphics.setFont(font);
        needsRedraw = false;

        switch (gameState)
        {
            // Burn after a loss. startFallAnimation set each cell's color to a countdown that
            // rises by 2 per frame. Cells from 8 up show a fire frame, cells from 16 up are
            // removed from grid, and cells stop at 48.
            case 2:
                long currentTimeMillis = System.currentTimeMillis();
                boolean changed = false;

                graphics.translate(boardLeft, boardTop);

                for (int row=0; row < rowCount; ++row)
                    for (int col=0; col < 8; ++col)
                        if ((cells[row][col].color < 48) && (cells[row][col].color != -999999999))
                        {
                            // The fire column is (color-8)/8, so values 8..47 show frames 0..4;
                            // values below 8 are still waiting to ignite.
                            if (cells[row][col].color >= 8) {
                                graphics.setClip(cells[row][col].posX >> 10, cells[row][col].posY >> 10,
                                                 bubbleSize, bubbleSize);
                                graphics.drawImage(fireImage, -bubbleSize * ((cells[row][col].color - 8) / 8) +
                                                   (cells[row][col].posX >> 10),
                                                   -fireOffsetY + (cells[row][col].posY >> 10),
                                                   Graphics.TOP | Graphics.LEFT);
                            }

                            if (cells[row][col].color >= 16)
                                grid[row][col] = -1;

                            cells[row][col].color += 2;
                            changed = true;
                        }

                // Every cell has reached 48 or was empty, so the burn is over and the level counts
                // as failed.
                if (!changed) {
                    gameState = 4;
                }

                redrawBoard();
                repaint();                

                try {
                    // Paces the burn at about 60 ms per frame by sleeping only for the remainder
                    // after this frame's work.
                    Thread.sleep(Math.max(60-System.currentTimeMillis()+currentTimeMillis,0));
                } catch (Exception e) {}
            break;

            case 3:
            case 4:
                String[] text = {
                    "MISSION",
                    "COMPLETE!"
                };

                String[] other = {
                    "YOU FAILED!"
                };

                // State 3 shows the success text and state 4 the failure text; snapBubble and the
                // burn end set these states.
                drawCentered(graphics, gameState == 3 ? text : other);
            break;

            case 7:
                String[] text3 = {
                    "ALL MISSIONS",
                    "SOLVED.",
                    "YOU ARE A",
                    "BUBBLE MASTER!"
                };
                drawCentered(graphics, text3);
            break;

            case 10:
                graphics.setColor(0xFF0000);
                // While dropRows raises the base, only this small red marker is added, at the same
                // spot the shot state uses. The rising base itself is already in the buffer from
                // drawQueue.
                graphics.fillRect(boardLeft + 6*bubbleSize, boardTop+boardBottom+4, 7, 5);
            break;

            // Countdown: phase is elapsed/900 ms, so phases 0 and 1 show the mission line and
            // phase 2 shows "GO!". After 2700 ms play begins.
            case 9:
                String ready[][] = { 
                    { 
                        "MISSION " + (level+1) + ".",
                        "GET READY..."
                    },
                    { 
                        "MISSION " + (level+1) + ".",
                        "GET READY..."
                    },
                    {
                        "GO!"
                    }
                };

                long timeDelta = System.currentTimeMillis() - readyTime;
                int phase = (int)(timeDelta/900);

                if (phase < ready.length)
                    drawCentered(graphics, ready[phase]);
                else 
                {
                    // Switches to aiming, draws the launcher bubble, and starts dropRows after 10
                    // seconds and then every 21 seconds.
                    gameState = 5;
                    drawQueue();

                    levelTimer.schedule(levelTask = new TimerTask() {
                        private final BubbleCanvas canvas = BubbleCanvas.this;
                        public void run() { canvas.dropRows(); }
                    }, 10000, 21000);
                }

                // Repaints continually so the countdown keeps advancing without other events.
                repaint();
            break;

            case 1:
                if (gameState == 1) {
                    // The shot is clipped to one bubble cell, and the sheet is shifted left by
                    // shotColor bubble widths so only that color's sprite shows.
                    graphics.setClip(boardLeft+(shotX >> 10), boardTop+(shotY >> 10), bubbleSize, bubbleSize);
                    graphics.drawImage( bubblesImage, -bubbleSize * shotColor + boardLeft+(shotX >> 10), -bubbleOffsetY + boardTop+(shotY >> 10), Graphics.TOP | Graphics.LEFT );
                    graphics.setColor( 0xFF0000 );
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    graphics.fillRect(boardLeft+6*bubbleSize, boardTop+boardBottom+4, 7, 5);
                }
                // the aiming line is drawn while the shot flies, too

            case 5:
                // The line runs along the aim from radius+1 to 3*radius pixels out from the pivot.
                // The >>7 removes the table scale of 128, and y is subtracted because screen y
                // grows downward.
                int s = radius + 1;
                int e = radius * 3;
                int x1 = (COS_TABLE[angle] * e) >> 7;
                int y1 = (SIN_TABLE[angle] * e) >> 7;
                int x2 = (COS_TABLE[angle] * s) >> 7;
                int y2 = (SIN_TABLE[angle] * s) >> 7;
                graphics.setColor( 0 );
                graphics.drawLine(anchorX+x1, anchorY-y1, anchorX+x2, anchorY-y2);
            break;
        }

        // Flying bubbles are shared with snapBubble and commandAction, which add to the vector
        // under the same lock.
        synchronized( flyingBubbles ) {
            if ( flyingBubbles.size() > 0 ) {
                long time = System.currentTimeMillis();
                int delta = (int)( time - lastFrameTime );
                lastFrameTime = time;

                // Iterates backwards so removeElementAt does not skip the next element.
                for ( int i = flyingBubbles.size() - 1; i >= 0; --i ) {
                    Bubble b = (Bubble)flyingBubbles.elementAt( i );
                    // column/row hold the position here, posX/posY the velocity
                    b.column += b.posX * delta;
                    b.row += b.posY * delta;
                    // Gravity: vertical velocity grows by half the frame time in ms, pulling every
                    // bubble down until it leaves the board.
                    b.posY += delta >> 1;

                    if ( ( b.row >> 10 ) < boardHeight ) {
                        graphics.setClip( boardLeft+( b.column >> 10 ), boardTop+( b.row >> 10 ), bubbleSize, bubbleSize );
                        graphics.drawImage( bubblesImage, boardLeft+ ( b.column >> 10 ) - b.color * bubbleSize, boardTop + ( b.row >> 10 ) - bubbleOffsetY, Graphics.TOP | Graphics.LEFT );
                    }
                    else
                        flyingBubbles.removeElementAt( i );
                }

                // Keeps the frame loop running, and stops the clip-limited paint path, until the
                // last bubble falls off.
                needsRedraw = true;
                repaint();                
                graphics.setClip( 0, 0, getWidth(), getHeight() );
            }
        }

        // warning frame
        if ( warningFlash == 1 ) {
            // Drawn only on dropRows' odd blink steps, so the double white frame flashes on and
            // off every 500 ms.
            graphics.setColor( 0xFFFFFF );
            graphics.drawRect( 0, 0, getWidth() - 1, getHeight() - 1);
            graphics.drawRect( 1, 1, getWidth() - 3, getHeight() - 3);
        }

        // menu
        graphics.setColor( 0xFFFFFF ); 
        // The menu button is hidden during the fade-in.
        if (gameState != 11) {
            graphics.drawImage(menuButtonImage, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }

        if (showNext)
            graphics.drawImage(nextButtonImage, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Repaints the playfield part of the buffer: the outer texture, every stuck bubble from grid,
     * and the fade bars when fadeAlpha is not zero. The base and queue below boardBottom are left
     * to drawQueue.
     */
    public void redrawBoard( ) {
        Graphics graphics = buffer.getGraphics();
        // bg
        graphics.setColor( 220, 220, 220 );
        graphics.translate( boardLeft, boardTop );
        // The clip stops at boardBottom so the texture tiling does not paint over the base and
        // queue that drawQueue keeps in the buffer.
        graphics.setClip( 0, 0, boardWidth, boardBottom );

        // Relies on texture still holding the outer tile loaded by the constructor.
        for ( int x = 0; x < boardWidth; x += texture.getWidth() )
            for ( int y = 0; y < boardHeight; y += texture.getHeight() )
                graphics.drawImage(texture, x, y, Graphics.TOP | Graphics.LEFT);

        // draw stuck bubbles
        for ( int r = 0; r < grid.length; ++r )
            for ( int c = 0; c < grid [ r ].length; ++c )
                if ( grid [ r ][ c ] != -1 ) {
                    graphics.setClip( cells [ r ] [ c ].posX >> 10, cells [ r ] [ c ].posY >> 10, bubbleSize, bubbleSize );
                    graphics.drawImage( bubblesImage, -bubbleSize * grid[ r ][ c ] + ( cells [ r ] [ c ].posX >> 10 ), -bubbleOffsetY + ( cells [ r ] [ c ].posY >> 10 ), Graphics.TOP | Graphics.LEFT );
                }

        // fade bars
        if ( fadeAlpha != 0 ) { 
            graphics.setClip(0, 0, boardWidth, boardHeight);
            graphics.setColor(0x999999);
            // For example, fadeAlpha 128 gives boardHeight/2, so the top and bottom bars meet; 64
            // leaves the middle half visible.
            int h = (fadeAlpha*boardHeight) >> 8;

            graphics.fillRect(0, 0, boardWidth, h);
            graphics.fillRect(0, boardHeight - h, boardWidth, h);

            graphics.setColor(0x777777);
            graphics.drawLine(0, h-1, boardWidth, h-1);
            graphics.drawLine(0, (boardHeight-h) + 1, boardWidth, (boardHeight-h) + 1);

            graphics.setColor(0x888888);
            graphics.drawLine(0, h, boardWidth, h);
            graphics.drawLine(0, boardHeight - h, boardWidth, boardHeight - h);

            // The arrow moves with the top bar, boardHeight/4 above its lower edge.
            graphics.drawImage(arrowImage, boardWidth/2, h - (boardHeight>>2), Graphics.HCENTER | Graphics.VCENTER);
        }

        needsRedraw = true;
    }

    /**
     * Runs on the levelTimer thread. It blinks the warning frame ten times at 500 ms, waits for a
     * shot in flight to land, raises the base by one row one pixel every 50 ms, and then either
     * resumes aiming or ends the level. Exceptions, including interrupted sleeps, end it silently.
     */
    public void dropRows( ) {
        try {
            // Blinking stops early once the level is no longer being aimed or shot. warningFlash
            // alternates 2, 1, 2, ... and paint draws the frame on 1.
            for (int i=1; (i < 11) && ((gameState==5)||(gameState==1)); ++i)
            {
                warningFlash = (i%2)+1;
                needsRedraw = true;
                repaint();
                Thread.sleep(500);
            }

            warningFlash = 0;

            while (gameState == 1) Thread.sleep(10);

            // A win, loss or trip to the menu during the blink means no row is dropped.
            if (gameState != 5) return;
            gameState = 10;

            // Moving boardBottom up one pixel per step, and redrawing the base there, makes the
            // base rise by exactly rowStep pixels.
            for (int i=0; i < rowStep; ++i)
            {
                Thread.sleep(50);
                --boardBottom;
                drawQueue();
                repaint();
            }

            // The player may have left the level while the base was rising.
            if (gameState != 10) return;

            // The pivot follows the base, and the lowest row is removed from play.
            anchorY -= rowStep;
            --rowCount;

            // Any bubble left in the row just below the new limit means the base reached the
            // bubbles, so the level is lost.
            for (int i=0; i < 8; ++i)
                if (grid[rowCount][i] != -1) {
                    startFallAnimation();
                    return;
                }

            gameState = 5;
            repaint();
        } 
        catch (Exception e)
        {
        }
    }


    /**
     * Draws the base at boardBottom, the waiting queue entries, the launcher bubble when one is
     * ready, and the black area below the base that grows as the base rises.
     */
    public void drawQueue( ) {
        Graphics graphics = buffer.getGraphics( );
        graphics.translate( boardLeft, boardTop + boardBottom );
        graphics.drawImage( baseImage, 0, 0, Graphics.LEFT |  Graphics.TOP  );

        int left = 0;
        // Draws the queue back to front. With three entries, entry 2 goes at queueX[0] and entry 1
        // at queueX[1]; entry 0 is the launcher bubble.
        for ( int i = 0; i < queue.size() - 1; ++i ) {
            graphics.setClip( queueX[ left ], 2, bubbleSize, bubbleSize );
            graphics.drawImage( bubblesImage, queueX[ left ] - bubbleSize * ((Integer)queue.elementAt(queue.size() - i - 1)).intValue(), 2 - bubbleOffsetY, Graphics.LEFT | Graphics.TOP );
            ++left;
        }

        // The launcher bubble is drawn only when a shot is possible or about to be. During a shot
        // paint draws the moving bubble, so it does not appear twice.
        if ((gameState==5)||(gameState==9)||(gameState==10))
        {
            graphics.setClip(boardWidth/2 - radius, 0, bubbleSize, bubbleSize);
            graphics.drawImage( bubblesImage, -bubbleSize*((Integer)queue.firstElement()).intValue() + (boardWidth/2 - radius) , -bubbleOffsetY, Graphics.LEFT | Graphics.TOP );
        } 

        graphics.setClip( 0, 0, getWidth(), getHeight() );

        graphics.setColor( 0 );
        // Height of the area between the base image and the board bottom. It is zero before any
        // rise and grows by rowStep per dropRows.
        int h = (boardHeight-boardBottom) - baseImage.getHeight();
        graphics.fillRect(0, baseImage.getHeight(), boardWidth, h);

        graphics.setColor( 0xAAAAAA );
        graphics.fillRect((boardWidth-bubbleSize)/2, baseImage.getHeight(), bubbleSize, h);

        graphics.setColor( 0xEEEEEE );
        graphics.fillRect(((boardWidth-bubbleSize)/2) + 2, baseImage.getHeight(), 2, h);

        needsRedraw = true;
    }

    /**
     * Called through display.callSerially; each call advances one step of the active loop and the
     * step schedules the next.
     */
    public void run( ) {
        if ( gameState == 1 ) moveShot();
        else if ( gameState == 11 ) fadeIn();
    }

    /**
     * Breadth-first flood fill. The group vector grows while it is being walked, so every added
     * bubble has its own neighbours checked in turn. With a real color it gathers the touching
     * bubbles of that color. With -2 it gathers every occupied cell connected to the start and
     * removes each one found from targets.
     */
    public void collectGroup( Vector group, int color, Hashtable targets) {
        Hashtable processed = new Hashtable();

        // processed prevents a bubble from being added twice; the starting bubbles are entered
        // first.
        for ( int i = 0; i < group.size(); ++i ) 
            processed.put( group.elementAt( i ), group );

        // scan the nearby stones
        for ( int i = 0; i < group.size(); ++i ) {
            Bubble b = (Bubble)group.elementAt( i );
            // Picks the offset table by row parity, since odd rows are shifted half a bubble.
            int [][]neighbours = ( ( b.row & 1 ) == 0 ) ? evenNeighbours : oddNeighbours;

            for ( int oy = 0; oy < 3; ++oy ) {
                // Only rows 0..rowCount-1 are searched, so bubbles in the overflow row are never
                // grouped.
                if (b.row + oy - 1 < 0) continue;
                if (b.row + oy - 1 >= rowCount) continue;

                for ( int ox = 0; ox < 2; ++ox ) {
                    if (b.column + neighbours[oy][ox] < 0) continue;
                    if (b.column + neighbours[oy][ox] >= 8) continue;

                    // -2 matches any color
                    if (grid[b.row + oy - 1][b.column + neighbours[oy][ox]] == color ||
                        (color == -2 && 
                        grid[b.row + oy - 1][b.column + neighbours[oy][ox]] != -1)) {

                        Bubble near = cells[b.row + oy - 1][b.column + neighbours[oy][ox]];
                        if (!processed.containsKey(near)) {
                            processed.put(near, b);                        
                            group.addElement(near);

                            // Anything still in targets after the fill is not connected to the
                            // starting bubbles.
                            if (color == -2)
                                targets.remove(near);
                        }
                    }

                }
            }        
        }
    }

    /**
     * Ends the level as lost. It stops the row timer, gives each occupied cell a burn countdown
     * and each empty cell a marker that paint skips, then switches to the burn state and shows the
     * Next button. levelTask must already be scheduled.
     */
    public void startFallAnimation() {
        levelTask.cancel();

        for ( int r = 0; r < rowCount; ++r )
            for ( int c = 0; c < 8; ++c ) {
                // Countdown 8*(r - rowCount + 2) plus 0..3 of jitter. With rowCount 11, the bottom
                // row starts at 8..11 and burns at once; the row above starts at 0..3 and needs
                // about four 2-step frames; higher rows start lower and burn later.
                if (grid[r][c] != -1)
                    cells[r][c].color = 8 * (r - rowCount + 2) + (Math.abs(random.nextInt()) % 4);
                else
                    cells[r][c].color = -999999999;
            }
    
        // drawQueue runs after the state change, so the launcher bubble is no longer drawn.
        gameState = 2;
        drawQueue();
        showNext = true;
        repaint();
    }

    /**
     * Places the shot in the nearest free cell around the cell it hit, or in row 0 when column is
     * -2. It then pops a group of three or more, drops bubbles no longer connected to the top row,
     * and either ends the mission or advances the queue.
     */
    public void snapBubble( int column, int row ) {
        // Reduces positions from 1/1024 to 1/64 pixel so squared distances fit in an int. For size
        // 23 the board is 184 px, or 11776 units, and its square is about 1.4e8, whereas 1/1024
        // units would square to about 3.5e10.
        shotX >>= 4;
        shotY >>= 4;

        int distance = Integer.MAX_VALUE;
        int snapX = -1, snapY = -1;

        int[][] neighbours = null;

        // -2: the shot reached the ceiling
        if (column == -2)
        {
            column = row = 0;
            neighbours = rowOffsets;
        }
        else
            neighbours = ( ( row & 1 ) == 0 ) ? evenNeighbours : oddNeighbours;

        for ( int ry = -1; ry < 2; ++ry ) {
            int width = 8;
            int deltaX = 0;
            int deltaY = (row + ry) * (rowStep << 6);

            // Odd rows hold one bubble fewer and are shifted half a bubble right (bubbleSize<<5 is
            // half a bubble in 1/64 units).
            if ( ( row + ry ) % 2 == 1 ) {
                --width;
                deltaX += ( bubbleSize << 5 );
            }

            // Rows up to rowCount are allowed, so a shot can settle one row below the playable
            // area and then lose the level.
            if ( row + ry < 0 || row + ry >= rowCount + 1 )
                continue;

            int dy2 = (deltaY - shotY) * (deltaY - shotY);

            for ( int rx = 0; rx < neighbours[ ry + 1 ].length; ++rx ) {
                int rc = column + neighbours[ ry + 1 ][ rx ];

                if ( rc < 0 || rc >= width )
                    continue;

                if ( grid[ row + ry ][ rc ] != -1 ) // occupied
                    continue;

                // Distance from the shot to the candidate cell's top-left corner. This is enough
                // for comparison because the shot position uses the same corner convention.
                int cx = deltaX + rc * (bubbleSize << 6);
                int len = dy2 + (cx - shotX) * (cx - shotX);

                if (len < distance) {
                    distance = len;
                    snapX = rc;
                    snapY = row + ry;
                }
            }
        }

        // No free neighbour cell: the shot cannot stick, so the level is lost.
        if (snapX == -1)
        {
            // Every touching cell is occupied, so the shot cannot stick and the level is lost.
            startFallAnimation();
            return;
        }

        int color = shotColor;

        grid[snapY][snapX] = (byte) color;
        // Counts are updated immediately so pickColor and the removal below see the new bubble.
        ++colorCounts[color];

        gameState = 5;

        Vector group = new Vector();
        group.addElement(cells[snapY][snapX]);
        /* 1. rule:
           remove n>2 groups */
        collectGroup(group, color, null);

        boolean noDrop = false;

        // Three or more connected bubbles of the shot's color pop; each becomes a flying bubble
        // with random horizontal speed -31..31 and upward speed 0..63.
        if ( group.size() > 2 ) // if it is a nice big group
        {
            synchronized( flyingBubbles ) {
                for ( int i = 0; i < group.size(); ++i ) {    
                    Bubble b = (Bubble)group.elementAt( i );
                    Bubble nb = new Bubble( this, b.posX, b.posY, random.nextInt() % 32, -Math.abs(random.nextInt()) % 64);
                    nb.color = color;
                    flyingBubbles.addElement( nb ); 
                    grid[b.row][b.column] = -1;
                    --colorCounts[color];
                }

                /* phase 2:
                   drop bubbles without contact to the top row */
                Vector wall = new Vector();

                // Every occupied cell is treated as falling, then the fill from the occupied
                // top-row cells removes everything still connected. What remains in dropped has
                // lost contact and falls.
                for (int i=0; i < 8; ++i)
                    if (grid[0][i] != -1)
                        wall.addElement(cells[0][i]);

                Hashtable dropped = new Hashtable();

                for ( int r = 1; r < rowCount; ++r ) { 
                    for ( int c = 0; c < 8; ++c ) {
                        if ( grid[ r ][ c ] != -1 ) {
                            dropped.put( cells[ r ][ c ], wall );
                        }
                    }
                }

                collectGroup(wall, -2, dropped);

                Enumeration keys = dropped.keys();

                while (keys.hasMoreElements()) {
                    Bubble b = (Bubble)keys.nextElement();
                    Bubble nb = new Bubble( this, b.posX, b.posY, random.nextInt() % 32, -Math.abs(random.nextInt()) % 64);
                    nb.color = grid[b.row][b.column];
                    flyingBubbles.addElement(nb);
                    grid[b.row][b.column] = -1;
                    --colorCounts[nb.color];
                }

                // Resets the animation clock so the first frame of the new flying bubbles does not
                // use a stale, large time step.
                lastFrameTime = System.currentTimeMillis();
            }
            noDrop = true;
        }

        // A shot that settled in the row below the limit without popping anything ends the level.
        if (!noDrop && (snapX == -1 || snapY == rowCount))
        {
            startFallAnimation();
            return;
        }

        // A null result means no color is left on the board, so the board is clear.
        Integer nextColor = pickColor();

        if ( null == nextColor ) {
            gameState = 3;
            levelTask.cancel();
            // Stores the completed level count per seed only if it beats the best already stored.
            if (Main.readScore(levelSeed) < level + 1)
                Main.writeScore(levelSeed, level + 1);
            showNext = true;
        } else {
            // Shifts the queue: the launched color leaves the front and a color still present on
            // the board joins the back.
            queue.removeElementAt(0);
            queue.addElement(nextColor);
            drawQueue();
        }

        redrawBoard();
        repaint();
    }

    /**
     * Predicts where the current shot segment will hit. It collects bubbles whose centre line lies
     * within shootRadius of the path in the rows at and above the first row with a hit, finds the
     * nearest one along the path, then samples the last bubble-width of travel to find the first
     * overlap. It sets target and hitTime for moveShot.
     */
    public void computeTarget() {
        // Shadows the field with the same size in 1/1024 pixel.
        int bubbleSize = this.bubbleSize << 10;
        // Collision distance, five sixths of a bubble width. For size 11: 11264 - 1877 = 9387,
        // about 9.2 px.
        int shootRadius = bubbleSize - bubbleSize/6;
        // (mx, my) is perpendicular to the direction, so its dot product with an offset gives the
        // sideways distance from the path.
        int mx = -dirY;
        int my = dirX;
        Bubble snap = null;
        int targetTime = Integer.MAX_VALUE;
        Vector testSet = new Vector(100);

        int startDeltaX = 0;
        int startRow = rowCount - 1; // start below 
        int neighbourCount = 0;
        // Scans upward from the lowest playable row. neighbourCount counts rows from the first one
        // that produced a candidate, so the scan stops one row above it.
        for ( int ry = startRow; ry >= 0 && neighbourCount < 2; --ry ) {
            int dy = ry * (rowStep << 10) - originY;
            // Rows below the segment's start point are behind the shot and cannot be hit.
            if (dy > 0) continue;

            int rx = startDeltaX - originX;
            int maxCols = 8;

            if ( ( ry & 1 ) == 1 ) {
                // Odd rows start half a bubble right; radius is used as the half width here.
                rx += radius << 10;
            }

            int nearX = my * dy;
            for ( int rc = 0; rc < maxCols; ++rc ) {
                if ( grid[ ry ][ rc ] != -1 ) {
                    // Sideways distance from the path; >>7 removes the 128 table scale.
                    int d = Math.abs( mx * rx + nearX ) >> 7;

                    if (d < shootRadius) {
                        // Distance along the path in moveShot time units: >>7 removes the table
                        // scale and a further >>4 converts 1/1024 px into 16-unit steps. Example:
                        // a cell 100 px straight up gives 128*102400 >> 11 = 6400, reached after
                        // about 581 ms at size 11.
                        int impactY = (dirY * dy + my * rx) >> 11;
                        testSet.addElement( new Bubble( this, rc, ry, originX + rx, originY + dy ) );

                        if (impactY < targetTime)
                            targetTime = impactY;
                    }
                }

                rx += bubbleSize;
            }
            if ( targetTime != Integer.MAX_VALUE ) ++neighbourCount;
        }

        if (testSet.size() == 0) {
            hitTime = Integer.MAX_VALUE;
            return;
        }

        // Starts one bubble width of travel before the nearest candidate (bubbleSize<<6 units) and
        // steps an eighth of a bubble, so at most nine positions are tested.
        int t = targetTime - (this.bubbleSize << 6);
        int d2 = shootRadius * shootRadius;

        while ( t <= targetTime ) {
            int dx = originX + ( t * dirX >> 3 );
            int dy = originY + ( t * dirY >> 3 );

            for ( int ti = 0; ti < testSet.size(); ++ti ) {
                Bubble b = (Bubble)testSet.elementAt( ti );
                int ax = Math.abs( b.posX - dx );
                int ay = Math.abs( b.posY - dy );

                // A box test first, then the circle test. Offsets stay under bubbleSize<<10, so
                // their squares fit in an int.
                if (ax < bubbleSize && ay < bubbleSize && (ax*ax + ay*ay < d2)) {
                        snap = new Bubble( this, b.column, b.row, dx, dy );
                        break;
                }
            }

            if (snap != null) break;
            t += this.bubbleSize << 3;
        }

        // On a hit, t is the sampled time of first overlap; otherwise it is one step past the
        // nearest candidate.
        hitTime = t;

        // No sample overlapped, so the shot is placed at the nearest point along the path and
        // assigned to the first candidate found.
        if (snap == null) {
            int dx = originX + ( targetTime * dirX >> 3 );
            int dy = originY + ( targetTime * dirY >> 3 );
            Bubble b = (Bubble)testSet.firstElement();
            snap = new Bubble( this, b.column, b.row, dx, dy );
        }

        target = snap;
        redrawBoard();
        repaint();
    }

    /**
     * Advances the shot from its current segment start by elapsed time. It reflects off the side
     * walls with a new segment and prediction, snaps at the ceiling or at the predicted hit, and
     * otherwise schedules itself again through callSerially.
     */
    public void moveShot( ) {
        // Elapsed ms times bubbleSize, so after >>3 and the 128 table scale the shot moves
        // bubbleSize/64 px per ms and crosses one bubble width every 64 ms on every screen size.
        int dt = (int) (System.currentTimeMillis() - shotStartTime) * bubbleSize;
        int oshotx = shotX;
        int oshoty = shotY;

        shotX = originX + ( dt * dirX >> 3 );
        shotY = originY + ( dt * dirY >> 3 );

        // Left wall: the crossing point is found by linear interpolation between the last two
        // positions, and a new segment starts there with dirX mirrored. computeTarget must run
        // again because hitTime is measured from the segment start.
        if ( shotX < 0 ) {
            dirX = -dirX;

            shotY = oshoty + (shotY - oshoty) * oshotx / (oshotx - shotX);
            originY = shotY;
            originX = 0;
            shotX = 0;

            computeTarget();
            shotStartTime = System.currentTimeMillis();
            repaint();
            display.callSerially( this );
            return;
        }

        // Shift binds weaker than minus, so the limit is (boardWidth - bubbleSize) << 10, the
        // largest x at which the whole bubble stays on the board.
        if ( shotX > boardWidth - bubbleSize << 10) {
            int limitX = boardWidth - bubbleSize << 10;
            shotY = oshoty + (limitX - oshotx) * (shotY - oshoty) / (shotX - oshotx);
            originY = shotY;
            shotX = limitX;
            originX = shotX;
            dirX = -dirX;
            computeTarget();
            shotStartTime = System.currentTimeMillis();
            repaint();
            display.callSerially( this );
            return;
        }

        // The x at y = 0 is interpolated the same way, and the shot is snapped into row 0.
        if ( shotY < 0 ) { // reached the ceiling
            shotX = oshotx + (shotX - oshotx) * oshoty / (oshoty - shotY);
            shotY = 0;
            snapBubble( -2, 0);
            return;
        }

        repaint( );

        // The predicted hit time is reached; the shot jumps to the predicted overlap position
        // before snapping.
        if ( dt >= hitTime ) {
            shotX = target.posX;
            shotY = target.posY;
            snapBubble( target.column, target.row);
        } else
            display.callSerially(this);
    }

    /**
     * Clearing heldKey under the lock also stops a repeat task that is already running, since it
     * cancels itself when it sees -999.
     */
    public void keyReleased( int keyCode) {
        synchronized ( keyTimer ) {
            heldKey = -999;

            if (keyRepeatTask != null)
                keyRepeatTask.cancel();
        }
    }

    /**
     * Maps the number keys to game actions and applies the action once. For LEFT or RIGHT it
     * starts a 50 ms repeat if no key is held yet. It then checks the soft keys recorded by
     * CalibrationScreen for Menu and Next.
     */
    public void keyPressed( int keyCode ) {
        int action = getGameAction(keyCode);

        if (keyCode == KEY_NUM4)
            action = LEFT;
        else if (keyCode == KEY_NUM6)
            action = RIGHT;
        else if ((keyCode == KEY_NUM5) || (keyCode == KEY_NUM2))
            action = FIRE;

        handleAction(action);

        // When another direction is already held, the new one is applied once and the method
        // returns before the soft-key checks; the repeat keeps using the first key.
        if ((action == LEFT) || (action == RIGHT))
        {
            synchronized ( keyTimer ) {
                if (heldKey == -999)
                {
                    heldKey = action;
                    // repeat the held action every 50 ms
                    keyTimer.schedule(keyRepeatTask = new TimerTask() {
                        private final BubbleCanvas canvas = BubbleCanvas.this;
                        public void run() { 
                            synchronized ( BubbleCanvas.keyTimer ) 
                        {
                            if (canvas.heldKey == -999) cancel(); 
                            else canvas.handleAction(canvas.heldKey); 
                        }
                        } }, 50, 50);
                }
                else return;
            }
        }

        // Soft keys are compared against raw key codes, so they work even when getGameAction gives
        // them no action.
        if (keyCode == CalibrationScreen.leftKey && gameState != 11)
        {
            commandAction(menuCommand, null);
        }
        else if (keyCode == CalibrationScreen.rightKey && showNext)
        {
            commandAction(nextCommand, null);
        }
    }

    /**
     * Ignores input unless aiming or shooting; turning is allowed during a shot, but FIRE starts a
     * shot only while aiming.
     */
    public void handleAction( int action ) {
        if ( gameState != 1 && gameState != 5)
            return;

        // LEFT raises the index up to 58 and RIGHT lowers it down to 1, so every index read stays
        // inside both tables.
        if ( action == Canvas.LEFT && angle < 58 ) {
            angle += 1;
        } else if (action == Canvas.RIGHT && angle >= 2) {
            angle -= 1;
        } else if ( action == Canvas.FIRE && gameState == 5) {

            // Takes the front queue color without removing it; snapBubble advances the queue when
            // the shot lands.
            shotColor = ((Integer)queue.firstElement()).intValue( );
            gameState = 1;
            drawQueue();

            // dirY is negated because screen y grows downward and the shot must go up.
            dirX = COS_TABLE[ angle ];
            dirY = -SIN_TABLE[ angle ];  

            // Precedence gives (3*bubbleSize + radius) << 10 and (rowStep*rowCount) << 10, so the
            // shot starts at the height of the row just below the last playable row.
            shotX = originX = 3 * bubbleSize + radius << 10;
            shotY = originY = rowStep * rowCount << 10;  

            hitTime = Integer.MAX_VALUE; 

            computeTarget();
            shotStartTime = System.currentTimeMillis();
            // Runs the first step directly; later steps come through callSerially.
            moveShot();
        }
        
        repaint();
    }

    // picks a random color still present on the board
    public Integer pickColor( ) {
        // Counts how many colors are still present, then picks one of them uniformly. For counts
        // {3,0,5,0,...}, sum is 2 and a draw of 1 returns color 2.
        int sum = 0;

        for ( int i = 0; i < colorCounts.length; ++i )
            if ( colorCounts[ i ] != 0 )
                ++sum;

        if ( sum == 0 )
            return null;

        // random is shared with the animation code, so after loadLevel's seeding the picks also
        // depend on how many numbers the animations have drawn.
        sum = (Math.abs( random.nextInt( ) ) >> 8) % sum;

        int ai = 0;

        for ( int i = 0; i < colorCounts.length; ++i )
            if ( colorCounts[ i ] != 0 ) {
                if ( ai == sum )
                    return new Integer( i );

                ++ai;
            }

        return null;
    }

    /**
     * Reads level number level from the level resource into grid and colorCounts, then resets the
     * shot, seeds random, fills the queue and enters the fade-in state. It returns false when the
     * stream ends before the level or inside it.
     */
    public boolean loadLevel(long levelSeed, int level) {
        int zeros = 0;

        InputStream is = null;
        int b = 0;

        // Resets the board height to 11 rows, undoing any rises from dropRows in the previous
        // level.
        colorCounts = new int[8];
        rowCount = 11;
        boardBottom = bubbleSize + (rowCount - 1) * rowStep;

        try
        {
            // The resource is opened only when the stored seed field is still zero; the field is
            // assigned at the end of this method.
            if (this.levelSeed == 0)
                is = getClass().getResourceAsStream("/l1");

            // levels are separated by 0 bytes
            while ((zeros < level) && (b != -1))
            {
                b = is.read();
                if (b == 0) ++zeros;
            }

            // The stream ended before reaching this level's number; commandAction treats false as
            // all missions solved.
            if (b == -1) return false;

            InputStream source = is;
            // Each byte fills one cell row by row. A 0 ends the level and leaves all later cells
            // empty; 255 means empty; any other value v stores color v-1, so byte 3 becomes color
            // 2.
            for ( int r = 0; r < grid.length; ++r )
                for ( int c = 0; c < grid [ r ].length; ++c ) {
                    if (source != null) b = is.read();
                    if (b == 0) {
                        source = null;
                        b = 0;
                    } else if (b == 255) b = 0;
                    else if (b == -1) return false; // end of stream, invalid lvl

                    if (b != 0) ++colorCounts[b - 1];
                    grid[r][c] = (byte)(b-1);
                }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // The stream is closed on every path, including the early returns.
            try { is.close(); } catch (Exception e) {}
        }

        shotX = (boardWidth/2 - radius) << 10;
        shotY = rowStep * rowCount << 10;
        queue = new Vector();

        // Seeding with level plus seed makes the initial queue the same each time a level is
        // loaded.
        random.setSeed( level + levelSeed );

        // Fills one more entry than queueX has, the extra one being the launcher bubble. Color 0
        // is used if the board holds no bubbles.
        for (int i=0; i < queueX.length + 1; ++i) {
            Integer nc = pickColor( );
            queue.addElement(nc != null ? nc : new Integer(0));
        }

        anchorY = boardTop + boardBottom + bubbleSize / 2 + 1;
        // The fade-in state; run calls fadeIn once callSerially is started for this canvas.
        gameState = 11;

        drawQueue();
        redrawBoard();
        repaint();
        this.levelSeed = levelSeed;
        this.level = level;
        return true;
    }

    /**
     * One step of the fade-in. The first call records the start time; later calls shrink the bars
     * by one unit per 16 ms, so 128 reaches zero after about 2048 ms. When finished it starts the
     * countdown.
     */
    public void fadeIn() {
        long time = System.currentTimeMillis();

        if (fadeStartTime != 0) {
            fadeAlpha = 128 - Math.max(0, (int)((time - fadeStartTime) >> 4));
        }
        else
        {
            fadeAlpha = 128;
            fadeStartTime = time;
        }

        drawQueue();
        redrawBoard();
        repaint();

        // Continues through callSerially until the bars are gone, then clears the start time so
        // the next fade begins again from 128.
        if (fadeAlpha > 0)
            display.callSerially( this );
        else {
            fadeStartTime = 0;
            readyTime = System.currentTimeMillis();
            gameState = 9;
        }
    }

    /**
     * Shows the board fully covered by the fade bars in the fade-in state, ready for the next
     * fade.
     */
    public void resetBoard() {
        gameState = 11;
        fadeAlpha = 128;
        drawQueue();
        redrawBoard();
        repaint();
    }

    /**
     * Menu covers the board, stops the row timer and leaves to the main screen. Next is accepted
     * only after a win, a loss or during the burn; it loads the following level after a win and
     * the same level otherwise.
     */
    public void commandAction( Command c, Displayable d ) {
        if (c == menuCommand)
        {
            resetBoard();

            if (levelTask != null) levelTask.cancel();
            Main.instance.showScreen( "main", 0 );
        } 
        else if (c == nextCommand)
        {
            if ((gameState == 3)||(gameState == 4)||(gameState == 2))
            {
                // Loading fails once no further level exists, which ends the game with the final
                // message and every cell thrown off as a flying bubble.
                if (!loadLevel(levelSeed, level + (gameState == 3 ? 1 : 0)))
                {
                    gameState = 7;

                    synchronized( flyingBubbles ) {
                        for ( int r = 0; r < grid.length; ++r ) {
                            // Odd rows hold seven cells, matching the half-bubble offset.
                            int width = 8 - ( r & 1 );

                            for ( int col = 0; col < width; ++col ) {
                                    grid[ r ][ col ] = -1;

                                    Bubble b = cells[ r ][ col ];
                                    Bubble nb = new Bubble( this, b.posX, b.posY, random.nextInt() % 32, -Math.abs(random.nextInt()) % 64);
                                    // Random colors 0..7 just for the animation; grid is cleared,
                                    // so the board draws empty behind them.
                                    nb.color = Math.abs(random.nextInt() % 8);
                                    flyingBubbles.addElement( nb ); 
                            }             
                        }

                        lastFrameTime = System.currentTimeMillis();
                    }
                }
                else {
                    readyTime = System.currentTimeMillis();
                    // The new level starts its countdown directly, without the fade-in.
                    gameState = 9;
                }

                drawQueue();
                redrawBoard();
                repaint();
                showNext = false;
            }
        }
    }

    /**
     * Cosine scaled by 128 for aim indices 0..60: 128 at index 0, 0 at index 30, negative beyond.
     * handleAction and paint use it with angle.
     */
    public static int[] COS_TABLE = { 128, 128, 127, 126, 125, 124, 122, 119, 117, 114, 111, 107, 104, 99, 95, 91, 86,
            81, 75, 70, 64, 58, 52, 46, 40, 33, 27, 20, 13, 7, 0, -6, -12, -19, -26, -32, -39, -45, -51, -57, -63, -69,
            -74, -80, -85, -90, -94, -98, -103, -106, -110, -113, -116, -118, -121, -123, -124, -125, -126, -127, -127 };
    /**
     * Sine scaled by 128 on the same indices, 128 at index 30 and non-negative throughout, so a
     * shot never aims downward.
     */
    public static int[] SIN_TABLE = { 0, 7, 13, 20, 27, 33, 40, 46, 52, 58, 64, 70, 75, 81, 86, 91, 95, 99, 104, 107,
            111, 114, 117, 119, 122, 124, 125, 126, 127, 128, 128, 128, 127, 126, 125, 124, 122, 119, 117, 114, 111,
            107, 104, 99, 95, 91, 86, 81, 75, 70, 64, 58, 52, 46, 40, 33, 27, 20, 13, 7, 0 };


}
