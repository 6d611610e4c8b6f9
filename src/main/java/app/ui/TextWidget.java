package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A widget showing its content as text, wrapped within its width less the margins. Margins are
 * top, right, bottom, left.
 */
public class TextWidget extends Widget {
	public static Font font = Font.getDefaultFont();

	public String[] lines = new String[0];
	/** Left edge of each line, set by prepare from the position and alignment. */
	public int[] lineX = new int[0];

	public TextWidget(Object[] env) {
		super(env);
	}

	/**
	 * A message widget: black on white, no expansion.
	 */
	public TextWidget(String message) {
		super(null);
		content = message;
		bgColor = 0xFFFFFF;
		focusBgColor = 0xFFFFFF;
		margins = new int[] { 2, 2, 2, 2 };
	}

	/**
	 * PageView passes the available height, the canvas width and the space the widget takes; a
	 * space of 0 makes the widget as wide as its text.
	 */
	public void layout(int areaHeight, int canvasWidth, int space) {
		int inner = (space > 0 ? space : canvasWidth) - margins[1] - margins[3] - indent();
		String text = (content instanceof Action) ? ((Action) content).name : String.valueOf(content);
		lines = wrap(text, Math.max(1, inner));

		if (space > 0) {
			width = space;
		} else {
			int widest = 0;
			for (int i = 0; i < lines.length; i++) {
				widest = Math.max(widest, font.stringWidth(lines[i]));
			}
			width = widest + margins[1] + margins[3] + indent();
		}

		height = lines.length * font.getHeight() + margins[0] + margins[2];
	}

	public int height() {
		return height;
	}

	public void prepare() {
		lineX = new int[lines.length];
		int left = x + margins[3] + indent();
		int inner = width - margins[1] - margins[3] - indent();

		for (int i = 0; i < lines.length; i++) {
			int free = inner - font.stringWidth(lines[i]);
			lineX[i] = left + (hAlign == CENTER ? free / 2 : hAlign == RIGHT ? free : 0);
		}
	}

	public void paint(Graphics g) {
		paintBackground(g);
		paintBorder(g);
		g.setFont(font);
		g.setColor(focused ? highlightColor : color);

		for (int i = 0; i < lines.length && i < lineX.length; i++) {
			g.drawString(lines[i], lineX[i], y + margins[0] + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Room kept left of the text; none here.
	 */
	public int indent() {
		return 0;
	}

	/**
	 * Breaks at newlines, then between words where a line would pass the width; a word wider
	 * than the width stands alone.
	 */
	public static String[] wrap(String text, int width) {
		Vector out = new Vector();
		int start = 0;

		while (start <= text.length()) {
			int nl = text.indexOf('\n', start);
			String para = text.substring(start, nl < 0 ? text.length() : nl);
			String line = "";
			int w = 0;

			while (w < para.length()) {
				int sp = para.indexOf(' ', w);
				String word = para.substring(w, sp < 0 ? para.length() : sp);
				String next = line.length() == 0 ? word : line + " " + word;

				if (line.length() > 0 && font.stringWidth(next) > width) {
					out.addElement(line);
					line = word;
				} else {
					line = next;
				}
				w = sp < 0 ? para.length() : sp + 1;
			}
			out.addElement(line);

			if (nl < 0) {
				break;
			}
			start = nl + 1;
		}

		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}
}
