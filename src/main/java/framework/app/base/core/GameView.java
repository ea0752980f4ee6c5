package framework.app.base.core;

/**
 * A view's screen that runs a game.
 */
public interface GameView {

    /**
     * @return true while the game animates.
     */
    boolean isAnimating();
}
