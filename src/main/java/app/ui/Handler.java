package app.ui;

/**
 * Takes the content posted for the type it is registered for with App.register.
 */
public interface Handler {
	public void handle(int type, Object content);
}
