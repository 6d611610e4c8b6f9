/*
 * Abstract base for page elements. It reads a fixed sequence of style fields and content from a
 * stream, paints background and border from focus-dependent styles, and converts compact byte
 * colours and signed sizes. Subclasses supply layout, height, prepare and paint. String content is
 * expanded by the script engine and replaced by a matching Action when one exists. Activation
 * posts the content to the engine queue and signals the owning PageView.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	public static final int TOP = 0;
	public static final int MIDDLE = 1;
	public static final int BOTTOM = 2;

	/**
	 * Border mask bits: UPPER, LOWER, RIGHTER and LEFTER select the top, bottom, right and left
	 * edges.
	 */
	public static final int UPPER = 8;

	public static final int LOWER = 2;

	public static final int RIGHTER = 1;

	public static final int LEFTER = 4;

	public static final int TYPE_SIMPLE = 1;

	// Instance variables
	public int id;
	public int width;
	public int height;

	// Layout info
	public int[] margins = new int[4];
	public int hAlign;
	public int vAlign;
	public int pad;
	public int gap;

	// General styles
	public int color;
	public int shadowColor;
	public int bgColor;
	public int highlightColor;

	// State depending styles
	public int focusBgColor;
	public int borderWidth;
	public int borderMask;
	public int borderColor;
	public int focusBorderColor;
	public int focusBorderMask;

	// State
	public boolean focused;

	// Content and position info
	public Object content;
	public int x;
	public int y;
	/**
	 * Zero or less means the item cannot take the focus; 1 to 9 also makes it the target of that
	 * digit key.
	 */
	public int type;

	// Globals
	public Object[] env;

	public Widget(Object[] env) {
		this.env = env;
	}

	public abstract void layout(int width, int height, int space);

	public abstract int height();

	public abstract void prepare();

	public abstract void paint(Graphics g);

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getType() {
		return type;
	}

	public void paintBorder(Graphics g) {
		int mask = focused ? focusBorderMask : borderMask;

		if (mask != 0 && borderWidth >= 1) {
			g.setColor(focused ? focusBorderColor : borderColor);
			int height = height();

			// Edges are drawn inside the widget's rectangle; mask 0x0A draws only the top and
			// bottom edges.
			if ((mask & UPPER) == UPPER) {
				g.fillRect(x, y, width, borderWidth);
			}

			if ((mask & LEFTER) == LEFTER) {
				g.fillRect(x, y, borderWidth, height);
			}

			if ((mask & LOWER) == LOWER) {
				g.fillRect(x, y + height - borderWidth, width, borderWidth);
			}

			if ((mask & RIGHTER) == RIGHTER) {
				g.fillRect(x + width - borderWidth, y, borderWidth, height);
			}
		}
	}

	public void paintBackground(Graphics g) {
		int color = focused ? focusBgColor : bgColor;

		// A colour of -1 means no background is drawn.
		if (color == -1) {
			return;
		}

		g.setColor(color);
		g.fillRect(x, y, width, height());
	}

	public void read(DataInputStream in) throws IOException {
		// Fields must appear in exactly this order; the alignment byte comes before the content
		// string, and the type byte comes last.
		id = in.readShort();
		margins[0] = in.readByte();
		margins[1] = in.readByte();
		margins[2] = in.readByte();
		margins[3] = in.readByte();
		bgColor = colorOf(in.readByte());
		shadowColor = colorOf(in.readByte());
		borderColor = colorOf(in.readByte());
		borderWidth = in.readByte();
		borderMask = in.readByte();
		focusBgColor = colorOf(in.readByte());
		highlightColor = colorOf(in.readByte());
		focusBorderColor = colorOf(in.readByte());
		focusBorderMask = in.readByte();
		setAlignment(in.readByte());
		setContent(in.readUTF());
		type = in.readByte();
	}

	public void setAlignment(byte alignment) {
		// Centre wins over right, and middle over bottom, so 0x42 gives CENTER and MIDDLE; with no
		// bits set, the result is LEFT and TOP.
		if ((alignment & 0x40) == 0x40) {
			hAlign = CENTER;
		} else if ((alignment & 0x20) == 0x20) {
			hAlign = RIGHT;
		} else {
			hAlign = LEFT;
		}

		if ((alignment & 0x02) == 0x02) {
			vAlign = MIDDLE;
		} else if ((alignment & 0x01) == 0x01) {
			vAlign = BOTTOM;
		} else {
			vAlign = TOP;
		}
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public Widget setContent(Object content) {
		this.content = content;

		if (content instanceof String) {
			this.content = ((ScriptEngine) App.engine).expand((String) content, env, null);

			Action action = ScriptEngine.lookup((String) this.content);

			if (null != action) {
				this.content = action;
			}
		}

		return this;
	}

	public boolean activate(final PageView view) {
		// Without content, nothing is posted and false is returned, which keeps the secondary menu
		// open.
		if (null != content) {
			((ScriptEngine) App.engine).queue().post(0, content);
			view.signalDone();
			return true;
		}

		return false;
	}

	public static int colorOf(byte r) {
		int rr = (0xFF & r);
		// Each component takes one of six levels in steps of 0x33: 43 becomes 1, 1, 1, i.e.
		// 0x333333; the mask reads the byte as 0 to 255.
		return 0x330000 * (rr / 36) + 0x3300 * ((rr % 36) / 6) + 0x33
				* (rr % 6);
	}

	public static int resolveSize(int size, int total) {
		// Positive sizes are pixels; zero or negative sizes are percentages, e.g. -20 of 200 gives
		// 40.
		if (size > 0) {
			return size;
		}

		return (total * -size) / 100;
	}

	public Widget setId(int id) {
		this.id = id;
		return this;
	}

	public Widget setHAlign(int align) {
		this.hAlign = align;
		return this;
	}

	public Widget setVAlign(int align) {
		this.vAlign = align;
		return this;
	}
}
