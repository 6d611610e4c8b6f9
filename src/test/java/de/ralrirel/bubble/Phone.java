/*
 * Runs one emulated handset per instance by starting MicroEmulator's Headless main in a new
 * URLClassLoader over the test class path, so game and emulator statics start fresh for each
 * phone. The other methods all work through that loader. display and screen walk from MIDletBridge
 * to the current Displayable, and press and command feed input through the display. getStatic,
 * get, set and call use reflection, so tests can reach private members across the loader boundary.
 * The waiting helpers poll every 20 to 50 ms and fail with an AssertionError naming what was seen.
 */
package de.ralrirel.bubble;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One handset: MicroEmulator's Headless mode running the game's MIDlet in-process, in a class
 * loader of its own, so every phone starts as a fresh process would. Keys go in through the
 * emulator's display; the game is read by reflection.
 */
public class Phone {
	/**
	 * These key codes go to the display's keyPressed; tests pass digits and characters such as '#'
	 * as their char values.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public final ClassLoader loader;

	/**
	 * Runs the game MIDlet with the given emulator options.
	 */
	public Phone(String... args) throws Exception {
		this("de.ralrirel.bubble.Main", args);
	}

	public Phone(String midlet, String[] args) throws Exception {
		Vector urls = new Vector();
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (st.hasMoreTokens()) {
			urls.addElement(new File(st.nextToken()).toURI().toURL());
		}
		URL[] u = new URL[urls.size()];
		urls.copyInto(u);
		// The parent is the platform loader, not the application loader, so game and emulator
		// classes on the class path load again here instead of being shared with the test.
		loader = new URLClassLoader(u, ClassLoader.getPlatformClassLoader());
		// Headless gets "--appclassloader system", then the caller's options, and the MIDlet class
		// name last.
		String[] all = new String[args.length + 3];
		all[0] = "--appclassloader";
		all[1] = "system";
		System.arraycopy(args, 0, all, 2, args.length);
		all[all.length - 1] = midlet;
		// Set before starting, so emulator code that looks up the context loader finds this
		// phone's classes.
		Thread.currentThread().setContextClassLoader(loader);
		loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) all);
	}

	/** A phone past the splash and the calibration, on the main menu. */
	public static Phone started() throws Exception {
		Phone p = new Phone();
		p.waitForScreen("KeyCalibrationCanvas");
		p.press(SOFT_LEFT);
		p.press(SOFT_RIGHT);
		p.waitForScreen("MenuCanvas");
		return p;
	}

	public Object display() throws Exception {
		// Returns null while MIDletBridge reports no MIDlet access; callers then see a null
		// screen.
		Object access = call(null, "org.microemu.MIDletBridge", "getMIDletAccess");
		return access == null ? null : call(access, null, "getDisplayAccess");
	}

	public Object screen() throws Exception {
		Object d = display();
		return d == null ? null : call(d, null, "getCurrent");
	}

	public String screenName() throws Exception {
		Object s = screen();
		return s == null ? null : s.getClass().getSimpleName();
	}

	public void press(int key) throws Exception {
		// Releases the key at once, then gives the UI thread 100 ms to handle it.
		hold(key, 0);
		Thread.sleep(100);
	}

	public void hold(int key, long ms) throws Exception {
		Object d = display();
		call(d, null, "keyPressed", new Integer(key));
		Thread.sleep(ms);
		call(d, null, "keyReleased", new Integer(key));
	}

	/** Runs the command of that label on the current screen, as its soft key would. */
	public void command(String label) throws Exception {
		Object s = screen();
		// The first command whose label matches is run through the display's commandAction with
		// the current screen, as its soft key would run it.
		Vector commands = (Vector) call(s, null, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			if (label.equals(call(commands.elementAt(i), null, "getLabel"))) {
				call(display(), null, "commandAction", commands.elementAt(i), s);
				Thread.sleep(100);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screenName());
	}

	public void waitForScreen(String name) throws Exception {
		waitFor(name, 8000);
	}

	public void waitFor(String name, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Compares simple class names only, so a class of the same name in another package also
		// matches.
		while (!name.equals(screenName())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + name + " but shows " + screenName());
			}
			Thread.sleep(50);
		}
	}

	/** The items of the menu on screen. */
	public String[] menu() throws Exception {
		waitForScreen("MenuCanvas");
		return (String[]) get(screen(), "items");
	}

	/** For each item in turn, moves the menu marker to it and presses FIRE. */
	public void choose(String... path) throws Exception {
		for (int k = 0; k < path.length; k++) {
			String[] items = menu();
			// Each label must be on the menu shown at that step; the marker moves one press at a
			// time until selected equals the target index, then FIRE is pressed.
			int target = java.util.Arrays.asList(items).indexOf(path[k]);
			if (target < 0) {
				throw new AssertionError(path[k] + " not in " + java.util.Arrays.asList(items));
			}
			while (((Integer) get(screen(), "selected")).intValue() < target) {
				press(DOWN);
			}
			while (((Integer) get(screen(), "selected")).intValue() > target) {
				press(UP);
			}
			press(FIRE);
		}
	}

	public Object game() throws Exception {
		return getStatic("de.ralrirel.bubble.BubbleGame", "instance");
	}

	/** Waits until the game's field holds the value. */
	public void waitUntil(String field, Object value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Compares with equals every 20 ms, so the value must be boxed to the field's type, such
		// as Integer for an int field.
		while (!value.equals(get(game(), field))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(field + " is " + get(game(), field) + ", not " + value);
			}
			Thread.sleep(20);
		}
	}

	public Object getStatic(String className, String field) throws Exception {
		return field(loader.loadClass(className), field).get(null);
	}

	public void setStatic(String className, String field, Object value) throws Exception {
		field(loader.loadClass(className), field).set(null, value);
	}

	public static Object get(Object target, String field) throws Exception {
		return field(target.getClass(), field).get(target);
	}

	public static void set(Object target, String field, Object value) throws Exception {
		field(target.getClass(), field).set(target, value);
	}

	/** Calls a method by name and argument count, on target or, when it is null, on the class. */
	public Object call(Object target, String className, String name, Object... args) throws Exception {
		// Matches by name and argument count only. It takes the first declared match up the
		// superclass chain, and at each level also checks interface methods, so overloads with the
		// same count resolve to whichever reflection lists first.
		Class c = target != null ? target.getClass() : loader.loadClass(className);
		for (Class k = c; k != null; k = k.getSuperclass()) {
			Method[] ms = k.getDeclaredMethods();
			for (int i = 0; i < ms.length; i++) {
				if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
					// Allows private and package-private methods of the phone's classes to be
					// called from the test.
					ms[i].setAccessible(true);
					return ms[i].invoke(target, args);
				}
			}
			Class[] is = k.getInterfaces();
			for (int i = 0; i < is.length; i++) {
				Method[] im = is[i].getMethods();
				for (int j = 0; j < im.length; j++) {
					if (im[j].getName().equals(name) && im[j].getParameterTypes().length == args.length) {
						return im[j].invoke(target, args);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class c, String name) throws Exception {
		// Searches declared fields from the class up through its superclasses, so inherited
		// private fields are found; interfaces are not searched.
		for (Class k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
