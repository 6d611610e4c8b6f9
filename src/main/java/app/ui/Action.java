package app.ui;

/**
 * Something a page's text can name. Creating an action makes ScriptEngine.lookup find it by its
 * name; the queue runs it when an item holding it is activated.
 */
public abstract class Action implements Runnable {
	public final String name;

	public Action(String name) {
		this.name = name;
		ScriptEngine.actions.put(name, this);
	}
}
