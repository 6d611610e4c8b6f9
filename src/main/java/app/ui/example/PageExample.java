package app.ui.example;

import app.ui.Action;
import app.ui.App;
import app.ui.Handler;
import app.ui.Loader;
import app.ui.PageView;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Example of the page library: starts App, shows the page /pages/main.page and answers what its
 * items post. Option texts that name an action ("Next page", "Back", "Broken page", "Quit") run
 * it; the other contents go to this MIDlet's handler, which shows what it got.
 */
public class PageExample extends MIDlet implements Handler {
	public static final Object[] ENV = new Object[] { "Ann", "3" };

	public PageView page;

	public PageExample() {
		App.midlet = this;
	}

	public void startApp() {
		if (App.started) {
			return;
		}
		App.instance.start();
		App.register(0, this);
		new Action("Next page") {
			public void run() {
				open("/pages/second.page");
			}
		};
		new Action("Back") {
			public void run() {
				open("/pages/main.page");
			}
		};
		new Action("Broken page") {
			public void run() {
				open("/pages/broken.page");
			}
		};
		new Action("Quit") {
			public void run() {
				App.shutdown();
			}
		};
		open("/pages/main.page");
	}

	public void open(String name) {
		page = Loader.load(name, ENV);
		App.show(Display.getDisplay(this), page);
	}

	public void handle(int type, Object content) {
		Alert alert = new Alert("Handler", "Got: " + content, null, AlertType.INFO);
		Display.getDisplay(this).setCurrent(alert, page);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		App.shutdown();
	}
}
