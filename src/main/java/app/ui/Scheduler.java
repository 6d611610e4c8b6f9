package app.ui;

import java.util.Vector;

/**
 * The engine's event queue and its thread. Each posted event runs in turn: an Action is run, any
 * other content goes to the Handler that App.handlerFor gives for the event's type.
 */
public class Scheduler implements Runnable {
	private static int priority = Thread.NORM_PRIORITY;

	private Vector events = new Vector();
	private Thread thread;

	/**
	 * Sets the priority of the queue's thread, from 1 to 10.
	 */
	public static void init(int threadPriority) {
		priority = threadPriority;
		Scheduler queue = ((ScriptEngine) App.engine).queue();

		if (null != queue.thread) {
			queue.thread.setPriority(priority);
		}
	}

	public synchronized void start() {
		thread = new Thread(this);
		thread.setPriority(priority);
		thread.start();
	}

	public synchronized void stop() {
		thread = null;
		clear();
		notifyAll();
	}

	public synchronized void clear() {
		events.removeAllElements();
	}

	public synchronized void post(int type, Object content) {
		events.addElement(new Object[] { new Integer(type), content });
		notifyAll();
	}

	public void run() {
		while (true) {
			Object[] event;

			synchronized (this) {
				while (thread == Thread.currentThread() && events.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}

				if (thread != Thread.currentThread()) {
					return;
				}

				event = (Object[]) events.elementAt(0);
				events.removeElementAt(0);
			}

			int type = ((Integer) event[0]).intValue();
			Handler handler = App.handlerFor(type);

			try {
				if (event[1] instanceof Action) {
					((Action) event[1]).run();
				} else if (null != handler) {
					handler.handle(type, event[1]);
				}
			} catch (RuntimeException e) {
				App.showError("Error: " + e, e);
			}
		}
	}
}
