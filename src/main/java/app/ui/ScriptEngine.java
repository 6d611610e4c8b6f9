package app.ui;

import java.util.Hashtable;

/**
 * The engine behind App.engine: expands page text, names actions and owns the event queue.
 */
public class ScriptEngine implements Engine {
	static Hashtable actions = new Hashtable();

	private Scheduler queue;

	/**
	 * Creates the engine, makes it App.engine and starts its queue.
	 */
	public static void start() {
		ScriptEngine engine = new ScriptEngine();
		engine.queue = new Scheduler();
		App.engine = engine;
		engine.queue.start();
	}

	/**
	 * Stops the queue of the engine that runs, if any, dropping the events still waiting.
	 */
	public static void stop() {
		if (null != App.engine) {
			((ScriptEngine) App.engine).queue.stop();
		}
	}

	/**
	 * Stops the queue and ends the MIDlet.
	 */
	public static void shutdown() {
		stop();
		App.midlet.notifyDestroyed();
	}

	/**
	 * Gives the action of that name, or null.
	 */
	public static Action lookup(String name) {
		return (Action) actions.get(name);
	}

	public Scheduler queue() {
		return queue;
	}

	/**
	 * Replaces $0 to $9 with the env entries of that index, appending to into when it is given.
	 * A $ with no such entry stays as it is.
	 */
	public String expand(String text, Object[] env, StringBuffer into) {
		StringBuffer out = (null == into) ? new StringBuffer() : into;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int n = (i + 1 < text.length()) ? text.charAt(i + 1) - '0' : -1;

			if (c == '$' && n >= 0 && n <= 9 && null != env && n < env.length) {
				out.append(env[n]);
				i++;
			} else {
				out.append(c);
			}
		}

		return out.toString();
	}
}
