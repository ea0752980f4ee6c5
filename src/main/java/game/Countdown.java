package game;

import javax.microedition.lcdui.Graphics;

/**
 * A timed phase: it runs for a duration split into steps, and may paint and hold the board.
 */
public class Countdown {

    /** The duration in ms. */
    private int duration;

    /** The start time, -1 before start. */
    private long startTime = -1;

    /** The number of steps. */
    private int steps;

    /** The current step. */
    private int step;

    /** The position. */
    private int x, y;

    /** True when the board takes no input while this runs. */
    private boolean modal;

    /**
     * Sets the duration in ms.
     */
    public void setDuration(int ms) {
        duration = ms;
    }

    /**
     * Starts the countdown.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        // Starting again also restarts the step count from 0.
        step = 0;
    }

    /**
     * @return true when the duration has passed or the countdown never started.
     */
    public boolean isDone() {
        // A countdown never started counts as done.
        return startTime < 0 || System.currentTimeMillis() - startTime >= duration;
    }

    /**
     * Sets the number of steps.
     */
    public void setSteps(int n) {
        steps = n;
    }

    /**
     * @return the step reached at the last update.
     */
    public int getStep() {
        return step;
    }

    /**
     * Sets the x position.
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * Sets the y position.
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * @return the x position.
     */
    public int getX() {
        return x;
    }

    /**
     * @return the y position.
     */
    public int getY() {
        return y;
    }

    /**
     * Moves the position.
     */
    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Sets whether the board is held while this runs.
     */
    public void setModal(boolean modal) {
        this.modal = modal;
    }

    /**
     * @return true when the board is held while this runs.
     */
    boolean isModal() {
        return modal;
    }

    /**
     * Updates the step from the time passed, by one step a tick at most, so that a late tick skips
     * no step; called once a tick.
     */
    public void update() {
        int reached = steps;
        // The duration test also keeps the division from being by zero; a zero duration reaches
        // all steps at once.
        if (!isDone() && duration > 0) {
            // Long arithmetic: 350 ms into 1000 ms with 10 steps gives step 3.
            reached = (int) ((System.currentTimeMillis() - startTime) * steps / duration);
        }
        if (step < reached) {
            // One step a tick at most, so getStep may lag behind the time passed.
            step++;
        }
    }

    /**
     * Asked once a tick after update.
     *
     * @return true when the phase is over and leaves the board.
     */
    public boolean finish() {
        return isDone();
    }

    /**
     * Paints the phase.
     */
    public void paint(Graphics g) {
        // a plain countdown shows nothing
    }
}
