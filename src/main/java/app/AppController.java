package app;

/**
 * The type of ScreenManager.game.
 */
public interface AppController {
}
