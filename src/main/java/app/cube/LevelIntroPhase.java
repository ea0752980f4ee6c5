/*
 * Plays the animated intro between levels while turning unused moves into bonus score. enter
 * starts the phase on the owner screen, with a duration and step count taken from the moves left.
 * Each update slides the labels and title in, and each change of step spends one leftover move for
 * 20 points. Once no moves remain, the images slide back out, and finish reports done only after
 * the left label has left the grid; it then advances the owner's level and picks the next view.
 */
package app.cube;

import game.Board;
import game.Countdown;
import app.game.engine.screens.AppContext;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Phase that introduced a new level
 */
final class LevelIntroPhase extends Countdown {
    /** The title image, with the level number beside it. */
    private Image titleImage;

    /**
     * Drawn mirrored at gridW minus l2X, so it moves in step with the left label.
     */
    private Image rightImage;

    private Image leftImage;
    /**
     * Horizontal centre of the left label; it starts at minus half its width, just off the grid's
     * left edge, and finish tests against that same position.
     */
    private int l2X;
    private int l3Y;
    private int labelY;

    /** The moves left at the level's end. */
    private int movesLeft;

    private final GameScreen owner;

    /**
     * True while the images fly in; cleared once no leftover moves remain.
     */
    private boolean fly;
    private boolean hideTarget;

    /**
     * Creates a new instance of the phase.
     */
    LevelIntroPhase(GameScreen g) {
        owner = g;
        this.labelY = owner.levelCompleteY;
    }

    /**
     * Starts this phase.
     */
    void enter() {
        AppContext.setNextView("");
        AppContext.showView(AppContext.getInt("view.game", 0));

        this.titleImage = AppContext.loadImage("/level_3.png");
        this.rightImage = AppContext.loadImage("/level_2.png");
        this.leftImage = AppContext.loadImage("/level_1.png");

        this.l2X = -(this.leftImage.getWidth() / 2);
        this.l3Y = -(this.titleImage.getHeight() / 2);

        this.fly = true;
        this.hideTarget = true;
        this.owner.levelComplete = true;

        movesLeft = owner.maxMoves - owner.movesUsed;
        // A quarter second per leftover move plus one, but at least five seconds: 3 moves left
        // give 1000, raised to 5000; 25 moves give 6500.
        int stime = 250 * (movesLeft + 1);
        if (stime < 5000) {
            stime = 5000;
        }
        setDuration(stime);

        setSteps(movesLeft + 2);

        setModal(true);
        owner.startPhase(this);
    }

    /**
     * {@inheritDoc}
     */
    public void update() {
        if (fly) {
            if (l2X < owner.gridW / 2) {
                this.l2X += owner.gridW / 5;
            } else {
                this.l2X = owner.gridW / 2;
                hideTarget = false;
            }
            // The title drops by a fifth of the grid height per update until its centre sits at
            // levelCompleteY.
            if (l3Y < owner.levelCompleteY - (this.titleImage.getHeight() / 2)) {
                l3Y += owner.gridH / 5;
            } else {
                l3Y = owner.levelCompleteY - (this.titleImage.getHeight() / 2);
            }

        } else {
            hideTarget = true;

            l2X -= owner.gridW / 5;
            l3Y -= owner.gridH / 5;
        }

        // The step is read before super.update so that a change made by that call can be detected
        // below.
        int p = getStep();
        super.update();

        if (p != getStep()) {
            // scored a point, add new
            if (getStep() > 0) {

                if (owner.movesUsed < owner.maxMoves) {
                    owner.movesUsed++;

                    owner.addScore(20);

                    // No bonus sound for the move that uses up the last one.
                    if (owner.movesUsed < owner.maxMoves) {
                        AppContext.playSound("snd.bonus");
                    }
                } else {
                    // Every move is spent, so the images start sliding back out.
                    fly = false;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void paint(Graphics g) {
        super.paint(g);

        g.setClip(owner.gridX, owner.gridY, owner.gridW,
                owner.gridH);

        // ask the game screen to paint the faded grid.
        Board.drawEffect(g, AppContext.loadImage("/fadeblack.png"));

        GameScreen.layoutFor("green");
        g.drawImage(this.titleImage, owner.gridW / 2 + this.titleImage.getWidth() / 3,
                l3Y, Graphics.VCENTER | Graphics.RIGHT);

        g.drawImage(this.leftImage, l2X, labelY, Graphics.TOP | Graphics.HCENTER);
        // Example: gridW 200 and l2X 100 put both labels at x 100, meeting in the middle.
        g.drawImage(this.rightImage, owner.gridW - l2X, labelY, Graphics.TOP | Graphics.HCENTER);

        Board.drawNumber(g, owner.level + 1, owner.gridW / 2
                + this.titleImage.getWidth() / 3 + 4, l3Y, Graphics.VCENTER | Graphics.LEFT);
        if (!hideTarget) {
            Board.drawNumber(g, GameScreen.killTargetFor(owner.level + 1),
                    owner.nextKillX, owner.nextKillY, Graphics.HCENTER | Graphics.VCENTER);
        }
        Board.resetLayout();
        AppContext.paintOverlay(g);
    }

    /**
     * {@inheritDoc}
     */
    public boolean finish() {
        // check if we should add a new item
        boolean f = super.finish();
        if (f) {
            // The countdown ending is not enough; the phase keeps running until the left label is
            // back past its start, off the grid.
            if (l2X < -(this.leftImage.getWidth() / 2)) {
                // switch levels
                owner.levelComplete = false;
                owner.nextLevel();

                // show the menu / ad-screen
                if (owner.adAfterLevel) {
                    AppContext.setNextViewId(AppContext.getInt("view.ad-level"));
                } else {
                    AppContext.setNextView("$menu");
                    AppContext.showView(AppContext.getInt("view.main"));
                }

                return true;
            }
        }
        // Returning false keeps the phase running for more updates.
        return false;
    }

}
