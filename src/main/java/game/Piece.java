package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One piece of a board: its type, its cell and the event it runs.
 */
public abstract class Piece {

    /** The horizontal paint offset. */
    protected int offsetX;

    /** The vertical paint offset. */
    protected int offsetY;

    /** The weight, saved with the piece. */
    protected int weight;

    /** The board holding this piece. */
    Board board;

    /** The cell index. */
    int index = -1;

    /** The type, e.g. the zombie part. */
    private int type;

    /** The state, e.g. how a removal looks. */
    private int state;

    /** The direction variant: 101 down, 102 up, 103 right, 104 left. */
    int variant;

    /** The cell of the piece this one was swapped with, -1 when none. */
    int partner = -1;

    /** True once removed from its cell. */
    boolean removed;

    /** True when nothing is left to show: the cell waits to be refilled. */
    boolean hidden;

    /** True while selected. */
    private boolean selected;

    /** The running event, 0 when none. */
    int event;

    /** True until the board has called onEvent for the running event. */
    boolean fresh;

    /** The event to run once the running one ends, 0 when none. */
    int pending;

    /**
     * @return the cell index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the type.
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the type.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the state.
     */
    public int getState() {
        return state;
    }

    /**
     * Sets the state.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @return the direction variant.
     */
    public int getVariant() {
        return variant;
    }

    /**
     * @return the cell of the swap partner, -1 when none.
     */
    public int getPartner() {
        return partner;
    }

    /**
     * Stops the running and pending events and clears the offsets.
     */
    public void reset() {
        // Clearing fresh and the offsets leaves the piece idle in its cell; a removed piece reset
        // here may start its removal again through clearCell.
        event = 0;
        pending = 0;
        fresh = false;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * @return true once removed from its cell.
     */
    public boolean isRemoved() {
        return removed;
    }

    /**
     * @return true when the piece is gone and not painted.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Selects or deselects the piece.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return the running event, else 8 when selected, else 0.
     */
    public int state() {
        if (event != 0) {
            // The running event comes first; selection shows only when idle.
            return event;
        }
        return selected ? 8 : 0;
    }

    /**
     * @return the x of the cell centre.
     */
    public int getX() {
        // A piece not yet placed on a board reports 0.
        return board == null ? 0 : board.cellX(index) + board.cellWidth / 2;
    }

    /**
     * @return the y of the cell centre.
     */
    public int getY() {
        // The cell height is shared by all boards through the static field.
        return board == null ? 0 : board.cellY(index) + Board.cellHeight / 2;
    }

    /**
     * Paints the piece at its cell.
     */
    public abstract void paint(Graphics g);

    /**
     * Paints the piece moved by its offsets.
     */
    public void paintWithOffset(Graphics g) {
        g.translate(offsetX, offsetY);
        paint(g);
        // Translated back, so pieces painted later are not shifted.
        g.translate(-offsetX, -offsetY);
    }

    /**
     * Paints the piece above the board while it slides: a blade at its offset place.
     */
    public void paintOverlay(Graphics g) {
        // The disc is 3/4 of a cell and centred: cells of 32 give 24, drawn from 12 left of and
        // above the centre.
        int d = Board.cellHeight * 3 / 4;
        int x = getX() + offsetX - d / 2;
        int y = getY() + offsetY - d / 2;
        g.setColor(0xc0c0c0);
        g.fillArc(x, y, d, d, 0, 360);
        g.setColor(0x404040);
        g.drawArc(x, y, d, d, 0, 360);
    }

    /**
     * Called when an event starts.
     */
    public void onEvent(int e) {
        // a plain piece has nothing to do here
    }

    /**
     * Steps an event once a tick.
     *
     * @return true when the event is done.
     */
    public boolean handleEvent(int e) {
        // By default an event is done at the first step, so it ends the tick after it started.
        return true;
    }

    /**
     * Called when an event has ended.
     */
    public void onPhaseEnd(int e) {
        // a plain piece has nothing to do here
    }

    /**
     * Makes this a new piece in the same cell.
     */
    public void restart() {
        randomize();
    }

    /**
     * Gives the piece a random type.
     */
    public abstract void randomize();

    /**
     * @return true when the piece joins a run with this one: same type, neither removed.
     */
    public boolean canAbsorb(Piece p) {
        // A piece never absorbs itself; null at the grid's edge ends a run.
        return p != null && p != this && !removed && !p.removed && p.type == type;
    }

    /**
     * Called when the removal has ended; the piece may turn into a power piece.
     */
    public void applyPower() {
        // a plain piece has nothing to do here
    }

    /**
     * Writes the piece.
     */
    public void save(DataOutputStream out) throws IOException {
        // load reads in this order, so both must change together. Offsets, events, selection and
        // hidden are not written, so a running event is lost on reload.
        out.writeInt(type);
        out.writeInt(state);
        out.writeInt(variant);
        out.writeInt(partner);
        out.writeBoolean(removed);
        out.writeInt(weight);
    }

    /**
     * Reads the piece; a removed piece comes back as an empty cell.
     */
    public void load(DataInputStream in) throws IOException {
        type = in.readInt();
        state = in.readInt();
        variant = in.readInt();
        partner = in.readInt();
        removed = in.readBoolean();
        // A piece saved mid-removal comes back as an empty cell waiting for refill.
        hidden = removed;
        weight = in.readInt();
    }
}
