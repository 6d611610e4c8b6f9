package app.ui;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads pages by resource name through PageView.read, keeping the most recent few.
 */
public class Loader {
	private static int size = 8;
	private static Vector names = new Vector();
	private static Vector pages = new Vector();

	/**
	 * Sets how many pages are kept; the one least recently loaded goes first.
	 */
	public static void init(int keep) {
		size = keep;
		names.removeAllElements();
		pages.removeAllElements();
	}

	/**
	 * A missing resource fails the read, which PageView.read turns into its error page.
	 */
	public static synchronized PageView load(String name, Object[] env) {
		int i = names.indexOf(name);

		if (i >= 0) {
			return (PageView) pages.elementAt(i);
		}

		InputStream in = Loader.class.getResourceAsStream(name);
		PageView page = PageView.read(new DataInputStream(in), env);

		if (names.size() >= size) {
			names.removeElementAt(0);
			pages.removeElementAt(0);
		}

		names.addElement(name);
		pages.addElement(page);
		return page;
	}
}
