package app.cube;

/**
 * Task that saves the game state in the background.
 */
final class UpdateTask implements Runnable {

    /** The owner. */
    private final GameScreen owner;

    /**
     * Creates a new instance of the task.
     *
     * @param owner
     *            the owner.
     */
    UpdateTask(final GameScreen owner) {
        this.owner = owner;
    }

    /**
     * The run task.
     */
    public void run() {
        this.owner.saveGame();

        // saveTime and saving are written together under this task's lock after the save finishes.
        synchronized (this) {
            this.owner.saveTime = System.currentTimeMillis();
            this.owner.saving = false;
        }
    }
}
