/*
 * Decodes a page from a tagged byte stream into a full-screen canvas that shows a vertical list of
 * widgets, with a fixed footer below it. The footer holds scroll arrows, an optional progress bar
 * and a header, and the header's secondary widgets can be opened above it. Every change that
 * alters content clears laidOut, so the next paint runs layout again before drawing. Keys scroll
 * the content and move the focus between items. Activating a widget posts its content to the
 * script engine and wakes any thread blocked in waitUntilDone.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Object of this class represents the main UI of a page.</p>
 * 
 */
public class PageView extends Canvas {
	/**
	 * Static, so every PageView shares the size from the most recent layout; canvasWidth() and
	 * canvasHeight() report it.
	 */
	private static int canvasWidth;
	private static int canvasHeight;

	private boolean done = false;

	/**
	 * Content y of the focus point; scrolling moves it, and focus changes when it crosses an item
	 * top.
	 */
	private int anchor;
	private int scrollStep;
	private int areaHeight;
	private int footerHeight;
	private int halfHeight;
	/**
	 * Zero or negative; content is drawn shifted up by its magnitude.
	 */
	private int scrollOffset;
	private int contentHeight;
	private int[] itemTops;

	private Widget[] items = new Widget[0];
	private int focusIndex;
	private int bgColor;
	private boolean inSecondary;

	private int footerColor;
	private TextWidget header;
	private TextWidget[] secondary;
	private int secondaryIndex;

	private int arrowHalf;
	private int arrowRight;
	private int arrowMid;
	private int arrowLeft;
	private boolean canScrollUp;
	private boolean canScrollDown;
	private int activeArrowColor;
	private int inactiveArrowColor;

	private boolean showProgress;
	private int progress;
	private int progressTrackColor;
	private int progressFillColor;
	private int progressTextColor;
	private int progressUnit;
	private int progressBarWidth;
	private String progressText;

	private Image buffer;

	private boolean laidOut;

	/** Constructs a new PageView object. */
	public PageView() {
		App.setFullScreen(this);
	}

	/**
	 * Reads a PageView from the given DataInputStream.
	 * 
	 * @param in the DataInputStream to read from
	 * @param env the environment for dynamic content
	 * 
	 * @return the read PageView
	 */
	public static PageView read(DataInputStream in, Object[] env) {
		PageView instance = new PageView();
		int item;

		try {
			// Reads tags until end of stream: 0x01 page styles, 0x02 header, 0x03 secondary, 0x04
			// option item, 0x05 text item. Any other tag consumes only its own byte.
			while ((item = in.read()) >= 0) {
				switch (item) {
				case 0x01:
					instance.load(in);
					break;
				case 0x02:
					TextWidget header = new TextWidget(env);
					header.read(in);
					instance.setHeader(header);
					break;
				case 0x03:
					TextWidget widget = new TextWidget(env);
					widget.read(in);
					instance.addSecondary(widget);
					break;
				case 0x04:
					OptionWidget option = new OptionWidget(env);
					option.read(in);
					instance.addItem(option);
					break;
				case 0x05:
					Widget text = new TextWidget(env);
					text.read(in);
					instance.addItem(text);
					break;
				}
			}

		} catch (Exception e) {
			// Any failure replaces whatever was read so far with a single message widget, so a
			// page is still returned.
			instance.showMessage("Unable to render page\n" + e.getMessage());
		}

		return instance;
	}

	/**
	 * Reads a widget there.
	 * 
	 * @param in the input stream to read from
	 * @param env current environment
	 * @return the created widget
	 * @throws IOException on I/O error
	 */
	public static final Widget readWidget(DataInputStream in, Object[] env) throws IOException {
		Widget widget = null;

		// Tags 0x02, 0x03 and 0x05 all yield text widgets; any other tag, including end of stream,
		// returns null without reading further.
		switch (in.read()) {
		case 0x02:
		case 0x03:
		case 0x05:
			widget = new TextWidget(env);
			break;
		case 0x04:
			widget = new OptionWidget(env);
			break;
		}

		if (null != widget) {
			widget.read(in);
		}

		return widget;
	}

	public void load(DataInputStream in) throws IOException {
		// Zero or negative values are percentages of the canvas height, resolved in layout.
		footerHeight = in.readShort();
		footerColor = Widget.colorOf(in.readByte());
		bgColor = Widget.colorOf(in.readByte());
		progressTrackColor = Widget.colorOf(in.readByte());
		progressFillColor = Widget.colorOf(in.readByte());
		progressTextColor = Widget.colorOf(in.readByte());
		activeArrowColor = Widget.colorOf(in.readByte());
		inactiveArrowColor = Widget.colorOf(in.readByte());
	}

	/**
	 * Sets header widget.
	 * 
	 * @param header header widget
	 */
	public void setHeader(TextWidget header) {
		this.header = header;
		this.laidOut = false;
	}

	/**
	 * Adds secondary widget.
	 * 
	 * @param widget secondary widget
	 */
	public void addSecondary(TextWidget widget) {
		if (this.secondary == null) {
			this.secondary = new TextWidget[] { widget };
		} else {
			TextWidget[] temp = new TextWidget[this.secondary.length + 1];
			System.arraycopy(this.secondary, 0, temp, 0,
					this.secondary.length);
			temp[temp.length - 1] = widget;
			this.secondary = temp;
		}

		this.laidOut = false;
	}

	/**
	 * Adds an item widget.
	 * 
	 * @param item widget to add
	 */
	public void addItem(Widget item) {
		if (this.items == null) {
			this.items = new Widget[] { item };
		} else {
			Widget[] temp = new Widget[this.items.length + 1];
			System.arraycopy(this.items, 0, temp, 0, this.items.length);
			temp[temp.length - 1] = item;
			this.items = temp;
		}

		this.laidOut = false;
	}

	private void layout() {

		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();

		// Resolving here makes the footer height absolute, so a later layout leaves it unchanged.
		footerHeight = Widget.resolveSize(footerHeight, canvasHeight);

		if (null != this.header) {
			this.header.layout(canvasHeight, this.getWidth(), 0);
			// The footer is at least as tall as the header, since the header is painted inside it.
			this.footerHeight = Math.max(this.footerHeight,
					this.header.height());
		}

		areaHeight = canvasHeight - footerHeight;
		halfHeight = areaHeight / 2;
		// With a 20-pixel footer, arrowHalf is 7, so an arrow spans 7 pixels ending 2 pixels from
		// the right edge, with its middle 3 pixels left of that.
		arrowHalf = (footerHeight - 6) / 2;
		arrowRight = canvasWidth - 2;
		arrowMid = arrowRight - (arrowHalf / 2);
		arrowLeft = arrowRight - arrowHalf;
		// A step is a fifth of the content area, capped at half of it, e.g. 200 pixels give 40.
		scrollStep = areaHeight / 5;

		if (scrollStep > halfHeight) {
			scrollStep = halfHeight;
		}

		contentHeight = 0;

		if (items.length > 0) {
			itemTops = new int[items.length];

			for (int i = 0; i < items.length; i++) {
				itemTops[i] = contentHeight;

				items[i].layout(areaHeight, canvasWidth, canvasWidth);
				items[i].setPosition(0, itemTops[i]);
				items[i].prepare();

				contentHeight += items[i].height();

				// While the anchor is 0 or at mid-area, the focus moves to each item starting in
				// the upper half. A TYPE_SIMPLE item pins the anchor just below its top, which
				// usually stops later items taking the focus.
				if ((anchor == 0 || anchor == halfHeight)
						&& itemTops[i] < halfHeight) {
					focusIndex = i;

					if (items[i].getType() == Widget.TYPE_SIMPLE) {
						anchor = itemTops[i] + 1;
					}
				}
			}

			// Reached only when there is at least one item.
			items[focusIndex].setFocused(true);

			if (anchor == 0) {
				anchor = halfHeight;
			}
		}

		canScrollUp = scrollOffset < 0;
		// Down is possible while content extends below the visible area.
		canScrollDown = (areaHeight - scrollOffset) < contentHeight;

		// The bar gets the width left after the header, the arrows and 6 pixels of margin, split
		// into ten units. With width 240, header 60 and arrowHalf 7, a unit is 16 and the bar 160.
		progressUnit = ((canvasWidth
				- (null == header ? 0 : header.getWidth()) - arrowHalf - 6) / 10);

		progressBarWidth = progressUnit * 10;

		if (null != secondary) {
			for (int i = 0; i < secondary.length; i++) {
				secondary[i].layout(areaHeight, canvasWidth, canvasWidth / 2);
			}
		}
	}

	/**
	 * Sets the show progress flag.
	 * 
	 * @param show show progress flag
	 */
	public void setShowProgress(boolean show) {
		this.showProgress = show;
		setProgress(0);
	}

	/**
	 * Sets progress.
	 * 
	 * @param progress progress percentage
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		this.progressText = String.valueOf(this.progress) + "%";
		// Only the footer strip is repainted; before the first layout these bounds are all zero.
		repaint(0, areaHeight, canvasWidth, footerHeight);
	}

	/**
	 * Shows a message on UI.
	 * 
	 * @param theMessage message to show
	 */
	public void showMessage(String theMessage) {
		header = null;
		secondary = null;
		focusIndex = 0;
		// A zero footer resolves to zero in layout, so a message page has no footer.
		footerHeight = 0;
		scrollOffset = 0;
		TextWidget widget = new TextWidget(theMessage);
		items = new Widget[] { widget };
		laidOut = false;
	}

	public void paint(Graphics g) {
		if (!laidOut) {
			this.layout();
			laidOut = true;
		}

		Graphics cg = g;
		if (!this.isDoubleBuffered()) {
			if (null == buffer) {
				// The offscreen image is sized only once, at first paint.
				buffer = Image.createImage(this.getWidth(), canvasHeight);
			}
			cg = buffer.getGraphics();
		}

		// Resets any earlier vertical translation, then shifts by scrollOffset, so content is
		// drawn scrolled while the footer code compensates to stay fixed.
		cg.translate(0, -cg.getTranslateY() + scrollOffset);
		cg.setColor(bgColor);
		cg.fillRect(0, -scrollOffset, canvasWidth, areaHeight);

		int itemCount = items.length;

		for (int i = 0; i < itemCount; i++) {
			items[i].paint(cg);
		}

		paintFooter(cg);

		if (null != buffer) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void keyPressed(int keyCode) {

		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return;
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:
			// A digit key activates every item whose type equals that digit.
			int digit = (keyCode - Canvas.KEY_NUM0);
			for (int i = 0; i < this.items.length; i++) {
				if (items[i].getType() == digit) {
					items[i].activate(this);
				}
			}
			return;

		}

		switch (this.getGameAction(keyCode)) {
		case Canvas.UP:
			this.scrollUp();
			break;
		case Canvas.LEFT:
		case Canvas.RIGHT:
			break;
		case Canvas.DOWN:
			this.scrollDown();
			break;
		case Canvas.FIRE:
			if (inSecondary) {
				if (secondaryIndex < secondary.length) {
					// If the chosen entry has content to post, the secondary menu closes.
					if (secondary[secondaryIndex].activate(this)) {
						toggleSecondary();
					}
				}

			} else if (focusIndex < items.length) {
				items[focusIndex].activate(this);
			}
			break;
		default:
			// Keys with no game action handled above open or close the secondary menu.
			toggleSecondary();
		}
	}

	private void scrollDown() {

		if (inSecondary) {
			// Down moves to the lower index because secondaries are stacked upward from the
			// footer, so index 0 is lowest; the index wraps around.
			if (secondary.length == 1) {
				return;
			}
			secondary[secondaryIndex].setFocused(false);
			secondaryIndex--;

			if (secondaryIndex < 0) {
				secondaryIndex = secondary.length - 1;
			}

			secondary[secondaryIndex].setFocused(true);
			this.repaint();
			return;
		}

		// This value is the number of content pixels still hidden below the area; under 1 means
		// the list is at its end, so only the focus moves.
		if (contentHeight - areaHeight + scrollOffset < 1) {
			int i = focusIndex;

			// find the next item that can take the focus
			do {
				i++;
			} while (i < items.length && items[i].getType() <= 0);

			if (i < items.length) {
				items[focusIndex].setFocused(false);
				focusIndex = i;
				items[focusIndex].setFocused(true);
				anchor = items[i].y;
			}
		} else {

			// The shift is the smallest of the hidden rest, one step and the distance to the next
			// item top. With rest 100, step 40, anchor 50 and next top 70, it is 20, and the
			// anchor lands on the next item.
			int smallestShift = Math.min(
					contentHeight - areaHeight + scrollOffset, scrollStep);
			int nextItemShift = (focusIndex + 1 == items.length) ? Integer.MAX_VALUE
					: itemTops[focusIndex + 1] - anchor;

			int shift = Math.min(smallestShift, nextItemShift);

			scrollOffset += -shift;
			anchor += shift;

			if (nextItemShift != Integer.MAX_VALUE
					&& anchor >= itemTops[focusIndex + 1]) {
				items[focusIndex].setFocused(false);
				focusIndex++;
				items[focusIndex].setFocused(true);

				if (items[focusIndex].getType() > 0) {
					// If the newly focused item is actionable and lies above the screen middle (in
					// content coordinates), the scroll is undone, so only the focus moves.
					if (anchor < halfHeight - scrollOffset) {
						scrollOffset += shift;
					}
				}
			}
		}

		if (scrollOffset < 0) {
			canScrollUp = true;
		}

		if (contentHeight - areaHeight + scrollOffset < 1) {
			canScrollDown = false;
		} else {
			canScrollDown = true;
		}

		repaint();
	}

	private void scrollUp() {
		if (inSecondary) {
			if (secondary.length == 1) {
				return;
			}
			secondary[secondaryIndex].setFocused(false);
			secondaryIndex++;

			if (secondaryIndex == secondary.length) {
				secondaryIndex = 0;
			}

			secondary[secondaryIndex].setFocused(true);
			this.repaint();
			return;
		}

		// True when nothing is scrolled off the top.
		if (0 - scrollOffset < 1) {

			int i = focusIndex;

			// find the previous item that can take the focus
			do {
				i--;
			} while (i >= 0 && items[i].getType() <= 0);

			if (i >= 0) {
				items[focusIndex].setFocused(false);
				focusIndex = i;
				items[focusIndex].setFocused(true);
				anchor = items[i].y;
			}
		} else {
			int smallestShift = Math.min(0 - scrollOffset, scrollStep);

			int nextItemShift = (focusIndex == 0) ? Integer.MAX_VALUE : anchor
					- itemTops[focusIndex - 1];

			int shift = Math.min(smallestShift, nextItemShift);

			scrollOffset += shift;
			anchor -= shift;

			if (anchor < itemTops[focusIndex]) {
				items[focusIndex].setFocused(false);
				focusIndex--;
				items[focusIndex].setFocused(true);

				if (items[focusIndex].getType() > 0) {
					if (anchor > halfHeight - scrollOffset) {
						scrollOffset -= shift;
					}
				}
			}
		}

		// Scrolling up can only reveal more content below, so canScrollDown is never cleared here.
		if (areaHeight - scrollOffset < contentHeight) {
			canScrollDown = true;
		}

		canScrollUp = scrollOffset < 0;

		repaint();
	}

	private void toggleSecondary() {
		// The menu needs a header to sit above and at least one secondary widget.
		if (null == header || null == secondary) {
			return;
		}

		inSecondary = !inSecondary;

		if (inSecondary) {
			secondary[secondaryIndex].setFocused(true);
		}

		repaint();
	}

	private void paintFooter(Graphics g) {
		if (footerHeight < 1) {
			return;
		}

		// Content coordinates that cancel scrollOffset, so the footer stays at the same screen
		// position.
		int top = areaHeight - scrollOffset;
		int bottom = canvasHeight - scrollOffset;

		g.setColor(footerColor);
		g.fillRect(0, top, canvasWidth, footerHeight);

		// The lower triangle points down and is drawn in the active colour while more content lies
		// below.
		g.setColor(canScrollDown ? activeArrowColor : inactiveArrowColor);
		int bottomBase = bottom - 2;
		int bottomTip = bottomBase - arrowHalf;
		g.drawLine(arrowLeft, bottomTip, arrowMid, bottomBase);
		g.drawLine(arrowMid, bottomBase, arrowRight, bottomTip);
		g.drawLine(arrowRight, bottomTip, arrowLeft, bottomTip);

		g.setColor(canScrollUp ? activeArrowColor : inactiveArrowColor);
		int topBase = top + 2;
		int topTip = topBase + arrowHalf;
		g.drawLine(arrowMid, topBase, arrowLeft, topTip);
		g.drawLine(arrowLeft, topTip, arrowRight, topTip);
		g.drawLine(arrowRight, topTip, arrowMid, topBase);

		if (showProgress) {
			int progressLeft = 2 + (null == header ? 0 : header.getWidth());
			int progressHeight = footerHeight - 4;

			g.setColor(progressTrackColor);
			g.fillRect(progressLeft, topBase, progressBarWidth, progressHeight);

			g.setColor(progressFillColor);
			// The fill grows in whole tenths, e.g. progress 45 with unit 16 fills 64 pixels.
			g.fillRect(progressLeft, topBase, (progress / 10) * progressUnit,
					progressHeight);

			g.setColor(progressTextColor);
			g.drawString(progressText, progressLeft + progressBarWidth / 2,
					topBase, Graphics.HCENTER | Graphics.TOP);
		}

		if (null != this.header) {
			this.header.setPosition(0, top);
			this.header.prepare();
			this.header.paint(g);

			if (inSecondary) {
				for (int i = 0; i < secondary.length; i++) {
					// Each secondary is placed above the previous one, starting just above the
					// footer.
					top -= secondary[i].height();
					secondary[i].setPosition(0, top);
					secondary[i].prepare();
					secondary[i].paint(g);
				}
			}
		}
	}

	public static final int canvasHeight() {
		return canvasHeight;
	}

	public static final int canvasWidth() {
		return canvasWidth;
	}

	public synchronized void waitUntilDone() {
		try {
			// Once set, done stays true, so later waits return at once; an interrupt ends the wait
			// silently.
			while (!this.done) {
				this.wait();
			}
		} catch (InterruptedException e) {
			// Ignored
		}
	}

	public synchronized void signalDone() {
		this.done = true;
		this.notifyAll();
	}
}
