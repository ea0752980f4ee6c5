package app.cube;

import game.Board;
import game.Countdown;

import javax.microedition.lcdui.Graphics;

/**
 * Countdown for new score added
 */
final class BonusPhase extends Countdown {

    /** The score to add. */
    private int score;

    /** The owner screen. */
    private final GameScreen screen;

    /**
     * Creates a new instance.
     */
    BonusPhase(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Start this phase.
     * 
     * @param score
     *            the score to show.
     * @param block
     *            the block whose position the score is placed at.
     */
    void start(int score, CubeBlock block) {
        this.score = score;

        setDuration(2000);
        setSteps(10);

        setX(block.getX());
        setY(block.getY());

        screen.startPhase(this);
    }

    /**
     * {@inheritDoc}
     */
    public void paint(Graphics g) {
        // The last two of the ten steps use a different number layout, which is reset afterwards.
        if (getStep() >= 8) {
            GameScreen.layoutFor("numf");
        }

        Board.drawNumber(g, score, getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
        // The number drifts up and left by one pixel per paint.
        translate(-1, -1);

        if (getStep() >= 8) {
            Board.resetLayout();
        }
    }

}
