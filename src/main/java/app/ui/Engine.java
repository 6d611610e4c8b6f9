package app.ui;

/**
 * The type of App.engine. ScriptEngine is the one engine.
 */
public interface Engine {
}
