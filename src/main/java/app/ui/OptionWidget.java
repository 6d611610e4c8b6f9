package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A text item drawn with an option marker, a small square, before its text.
 */
public class OptionWidget extends TextWidget {

	public OptionWidget(Object[] env) {
		super(env);
	}

	public int indent() {
		return font.getHeight();
	}

	public void paint(Graphics g) {
		super.paint(g);
		int size = font.getHeight() / 2;
		int top = y + margins[0] + (font.getHeight() - size) / 2;
		int left = x + margins[3] + size / 2;

		g.drawRect(left, top, size, size);

		if (focused) {
			g.fillRect(left + 2, top + 2, size - 3, size - 3);
		}
	}
}
