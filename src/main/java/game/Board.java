package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.engine.screens.AppContext;

/**
 * A grid of pieces: swaps, runs, removal with events, refill from the top, phases and input.
 */
public abstract class Board {

    /** The record store of the saved game. */
    private static final String STORE = "game_cache";

    /** Ticks a swap takes. */
    private static final int SWAP_STEPS = 4;

    /** The board in play; the canvas hands it the pointer. */
    public static Board current;

    /** The height of a cell. */
    public static int cellHeight;

    /** The screen's bounds. */
    protected int posX, posY, width, height;

    /** The grid's area. */
    protected int boardX, boardY, boardWidth, boardHeight;

    /** The width of a cell. */
    protected int cellWidth;

    /** The number of columns. */
    protected int columns = 1;

    /** The cells, row by row. */
    private Piece[] cells = new Piece[0];

    /** The score. */
    private int score;

    /** The running phases. */
    private final Vector phases = new Vector();

    /** The cursor cell. */
    private int pressed;

    /** True while the pointer presses a cell. */
    private boolean touching;

    /** True while removed cells are refilled. */
    private boolean busy = true;

    /** The pieces being swapped, null when none. */
    private Piece swapA, swapB;

    /** The ticks the swap has run. */
    private int swapStep;

    /** The graphics of the last paint. */
    private Graphics graphics;

    /** The number font and colour, and the ones before the last setFont. */
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Shared by every board. lastFont and lastColor hold one step back only, so after two setFont
     * calls resetLayout returns to the font set by the first.
     */
    private static int color = 0xffffff;
    private static Font lastFont = font;
    private static int lastColor = color;

    /**
     * @return a new piece.
     */
    public abstract Piece createTile();

    /**
     * Sets the board up for a new or resumed game.
     */
    public abstract void init();

    /**
     * A cell was pressed (press true) or released (press false).
     */
    public abstract void onPress(Piece piece, boolean press);

    /**
     * The pressed pointer was dragged onto another cell.
     */
    public abstract void onDragOver(Piece piece);

    /**
     * Makes this the board in play.
     */
    public void loadLevel() {
        current = this;
        // Drops a press begun on another board, so its release is not sent to this one.
        touching = false;
    }

    /**
     * Fills a new grid with random pieces.
     */
    public void newBoard(int cols, int rows, int cell) {
        setSize(cols, rows, cell);
        for (int i = 0; i < cells.length; i++) {
            place(createTile(), i);
            // randomize runs after place, so the piece already knows its board and cell.
            cells[i].randomize();
        }
    }

    /**
     * Sizes an empty grid.
     */
    private void setSize(int cols, int rows, int cell) {
        columns = cols;
        cellWidth = cell;
        cellHeight = cell;
        // Every cell is null until placed; update, paint and save read every cell, so all must be
        // filled before they run.
        cells = new Piece[cols * rows];
        swapA = null;
        swapB = null;
        // A swap in progress is dropped and the cursor goes back to cell 0.
        pressed = 0;
    }

    /**
     * Puts a piece into a cell.
     */
    private void place(Piece p, int i) {
        cells[i] = p;
        p.board = this;
        p.index = i;
    }

    /**
     * Loads the saved game, or starts a new 8x8 board when there is none.
     */
    public void loadGame() {
        byte[] data = AppContext.readBytes(STORE, 1);
        if (data != null) {
            try {
                load(new DataInputStream(new ByteArrayInputStream(data)));
                return;
            } catch (IOException e) {
            }
        }
        // Reached with no save or an unreadable one; load may already have resized the grid, and
        // this sizes it again. A 240 px grid gives cells of 30.
        newBoard(8, 8, boardWidth / 8);
    }

    /**
     * Saves the game in the record store.
     */
    public void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            save(new DataOutputStream(bytes));
            // Stored only once save has completed, so a failing save leaves the stored game as it
            // was.
            AppContext.writeBytes(STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Drops the input in progress and suspends the game.
     */
    public void saveAndPause() {
        touching = false;
        suspend();
    }

    /**
     * Saves the game.
     */
    public void suspend() {
        saveGame();
    }

    /**
     * Writes the grid, the score and each piece.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(columns);
        // Rows come from cells.length / columns; columns starts at 1, so an empty grid writes 0
        // rows.
        out.writeInt(cells.length / columns);
        out.writeInt(cellWidth);
        out.writeInt(score);
        for (int i = 0; i < cells.length; i++) {
            cells[i].save(out);
        }
    }

    /**
     * Reads what save wrote.
     */
    public void load(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the reads match the order save wrote:
        // columns, rows, cell size.
        setSize(in.readInt(), in.readInt(), in.readInt());
        score = in.readInt();
        for (int i = 0; i < cells.length; i++) {
            place(createTile(), i);
            // Placed before loading, so the piece knows its board and cell while it reads.
            cells[i].load(in);
        }
    }

    /**
     * One tick: phases, the swap, piece events, then the refill once no piece runs an event.
     */
    public void update() {
        for (int i = 0; i < phases.size(); i++) {
            Countdown c = (Countdown) phases.elementAt(i);
            c.update();
            if (c.finish()) {
                // Stepping i back keeps the phase that slides into this slot from being skipped.
                phases.removeElementAt(i--);
            }
        }

        if (swapA != null) {
            stepSwap();
        }

        Piece[] list = new Piece[cells.length];
        // A snapshot, so a piece moved by a handler (for example by swapCells) is still visited
        // once this tick.
        System.arraycopy(cells, 0, list, 0, list.length);
        for (int i = 0; i < list.length; i++) {
            Piece p = list[i];
            int e = p.event;
            // On an event's first tick only onEvent runs; handleEvent steps it from the next tick.
            if (e != 0 && p.fresh) {
                p.fresh = false;
                p.onEvent(e);
            } else if (e != 0 && p.handleEvent(e) && p.event == e && !p.fresh) {
                endEvent(p);
            }
        }

        // Refill waits until refilling is on, no swap runs and every cell is idle.
        boolean still = busy && swapA == null;
        for (int i = 0; i < cells.length && still; i++) {
            still = cells[i].event == 0;
        }
        if (still) {
            refill();
        }
    }

    /**
     * Moves the swapped pieces a step; at the end swaps the cells and starts event 7 on both.
     */
    private void stepSwap() {
        swapStep++;
        int a = swapA.index;
        int b = swapB.index;
        int dx = (columnOf(b) - columnOf(a)) * cellWidth * swapStep / SWAP_STEPS;
        // Offsets grow in whole pixels: with cells of 30 the four ticks give 7, 15, 22, 30.
        int dy = (b / columns - a / columns) * cellHeight * swapStep / SWAP_STEPS;
        swapA.offsetX = dx;
        swapA.offsetY = dy;
        swapB.offsetX = -dx;
        swapB.offsetY = -dy;
        if (swapStep >= SWAP_STEPS) {
            // Zeroed before the cells swap, since each piece now sits in the other's cell.
            swapA.offsetX = 0;
            swapA.offsetY = 0;
            swapB.offsetX = 0;
            swapB.offsetY = 0;
            swapCells(a, b);
            // After swapCells swapA is in cell b, so its partner cell a is where swapB now is.
            swapA.partner = a;
            swapB.partner = b;
            swapA.variant = direction(a, b);
            swapB.variant = direction(b, a);
            start(swapA, 7);
            start(swapB, 7);
            // Cleared last; update's refill test and isLocked read swapA as "swap running".
            swapA = null;
            swapB = null;
        }
    }

    /**
     * @return the variant of a move from one cell to a neighbour.
     */
    private int direction(int from, int to) {
        if (to == from + 1) {
            return 103;
        } else if (to == from - 1) {
            return 104;
        }
        // Any other target counts as a row apart: a larger index is down (101), a smaller one is
        // up (102).
        return to > from ? 101 : 102;
    }

    /**
     * Starts an event on a piece, or queues it after the running one.
     */
    private void start(Piece p, int e) {
        if (p.event != 0) {
            // There is one pending slot, so a second queued event replaces the first.
            p.pending = e;
        } else {
            p.event = e;
            p.fresh = true;
        }
    }

    /**
     * Ends the running event; a removed piece with nothing left to run may turn into a power
     * piece, else its cell empties.
     */
    private void endEvent(Piece p) {
        int e = p.event;
        // Cleared before the callbacks, so an event they start begins at once instead of being
        // queued.
        p.event = 0;
        p.onPhaseEnd(e);
        onEvent(e, p);
        if (e == 7) {
            // Cleared after onEvent, so the board's handler still sees the partner of a swap.
            p.partner = -1;
        }
        // A queued event runs only if the callbacks started none; otherwise it waits for that one
        // to end.
        if (p.event == 0 && p.pending != 0) {
            e = p.pending;
            p.pending = 0;
            start(p, e);
        } else if (p.event == 0 && p.removed && !p.hidden) {
            p.applyPower();
            // applyPower may clear removed to keep the piece as a power piece; hidden then stays
            // false and the cell is not refilled.
            p.hidden = p.removed;
        }
    }

    /**
     * Refills each column's lowest empty cell: the pieces above fall one cell (event 3) and a new
     * piece comes in at the top (event 6).
     */
    private void refill() {
        for (int c = 0; c < columns; c++) {
            int hole = -1;
            // Starts at the column's bottom row and goes up, so the lowest hole is found; each
            // pass fills one hole per column.
            for (int i = cells.length - columns + c; i >= 0 && hole < 0; i -= columns) {
                if (cells[i].hidden) {
                    hole = i;
                }
            }
            if (hole >= 0) {
                // Each piece moves down one cell and the hidden piece at the hole is dropped;
                // hidden pieces above move without falling and stay holes for later passes.
                for (int i = hole; i >= columns; i -= columns) {
                    place(cells[i - columns], i);
                    if (!cells[i].hidden) {
                        fall(cells[i], 3);
                    }
                }
                // After the loop cell c still refers to the piece moved down, so it must get a new
                // piece here.
                place(createTile(), c);
                cells[c].randomize();
                fall(cells[c], 6);
            }
        }
    }

    /**
     * Starts a fall event; the piece shows one cell higher until the event moves it.
     */
    private void fall(Piece p, int e) {
        // The piece is already in its new cell, so the negative offset draws it in the cell it
        // left.
        p.offsetY = -cellHeight;
        start(p, e);
    }

    /**
     * Paints the pieces inside the grid.
     */
    public void paint(Graphics g) {
        // Kept for paintAnimations, which does nothing until the first paint.
        graphics = g;
        AppContext.pushClip(g, boardX, boardY, boardWidth, boardHeight);
        for (int i = 0; i < cells.length; i++) {
            cells[i].paintWithOffset(g);
        }
        AppContext.popClip(g);
    }

    /**
     * Paints the running phases with the graphics of the last paint.
     */
    public void paintAnimations() {
        Graphics g = graphics;
        if (g == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < phases.size(); i++) {
            ((Countdown) phases.elementAt(i)).paint(g);
            // Restored after each phase, so a clip set by one phase does not cut the next.
            g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Darkens the grid of the board in play by covering it with the image.
     */
    public static void drawEffect(Graphics g, Image img) {
        Board b = current;
        if (b == null || img == null) {
            return;
        }
        AppContext.pushClip(g, b.boardX, b.boardY, b.boardWidth, b.boardHeight);
        for (int y = b.boardY; y < b.boardY + b.boardHeight; y += img.getHeight()) {
            for (int x = b.boardX; x < b.boardX + b.boardWidth; x += img.getWidth()) {
                // Tiles from the grid's top-left corner; the clip trims the overhang of the last
                // row and column.
                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        AppContext.popClip(g);
    }

    /**
     * Draws a number in the current font.
     */
    public static void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        if ((anchor & Graphics.VCENTER) != 0) {
            // drawString does not accept VCENTER, so the text is drawn from the top, shifted up by
            // half the font height.
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= font.getHeight() / 2;
        }
        g.drawString(String.valueOf(n), x, y, anchor);
    }

    /**
     * Picks the number font: "numf", "small" or "green".
     *
     * @return false for an unknown name, which changes nothing.
     */
    public static boolean setFont(String name) {
        Font f;
        int c = 0xffffff;
        if (name.equals("numf")) {
            f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else if (name.equals("small")) {
            f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        } else if (name.equals("green")) {
            f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            c = 0x40ff40;
        } else {
            return false;
        }
        lastFont = font;
        lastColor = color;
        font = f;
        color = c;
        return true;
    }

    /**
     * Goes back to the font before the last setFont.
     */
    public static void resetLayout() {
        font = lastFont;
        color = lastColor;
    }

    /**
     * @return the score.
     */
    public int getScore() {
        return score;
    }

    /**
     * Sets the score.
     */
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Adds points to the score.
     */
    public void addScore(int points) {
        score += points;
    }

    /**
     * @return the piece in the cell, null outside the grid.
     */
    public Piece pieceAt(int i) {
        // Out-of-range cells give null; above and below rely on this at the top and bottom edges.
        return i >= 0 && i < cells.length ? cells[i] : null;
    }

    /**
     * @return the number of cells.
     */
    public int cellCount() {
        return cells.length;
    }

    /**
     * @return the column of the cell.
     */
    public int columnOf(int i) {
        return i % columns;
    }

    /**
     * @return the left edge of the cell.
     */
    public int cellX(int i) {
        return boardX + columnOf(i) * cellWidth;
    }

    /**
     * @return the top edge of the cell.
     */
    public int cellY(int i) {
        return boardY + (i / columns) * cellHeight;
    }

    /**
     * @return the piece above the cell, null at the edge; so for below, leftOf and rightOf.
     */
    public Piece above(int i) {
        return pieceAt(i - columns);
    }

    public Piece below(int i) {
        return pieceAt(i + columns);
    }

    public Piece leftOf(int i) {
        // The column test is needed since i - 1 at column 0 is the last cell of the row above.
        return columnOf(i) > 0 ? pieceAt(i - 1) : null;
    }

    public Piece rightOf(int i) {
        return columnOf(i) < columns - 1 ? pieceAt(i + 1) : null;
    }

    /**
     * Swaps two pieces in a few ticks; then they are partners and both get event 7.
     */
    public void swap(int a, int b) {
        swapA = pieceAt(a);
        swapB = pieceAt(b);
        // Cells change only at the last tick of stepSwap.
        swapStep = 0;
    }

    /**
     * Swaps two cells at once.
     */
    public void swapCells(int a, int b) {
        Piece p = cells[a];
        place(cells[b], a);
        // place updates each piece's index to its new cell.
        place(p, b);
    }

    /**
     * @return the cells of the row's run of one type through the cell.
     */
    public int[] horizontalRun(int i) {
        Piece p = pieceAt(i);
        int first = i, last = i;
        // The walk stops at the edge (null) or at a removed piece or one of another type.
        while (p.canAbsorb(leftOf(first))) {
            first--;
        }
        while (p.canAbsorb(rightOf(last))) {
            last++;
        }
        return cellRange(first, last, 1);
    }

    /**
     * @return the cells of the column's run of one type through the cell.
     */
    public int[] verticalRun(int i) {
        Piece p = pieceAt(i);
        int first = i, last = i;
        while (p.canAbsorb(above(first))) {
            first -= columns;
        }
        while (p.canAbsorb(below(last))) {
            last += columns;
        }
        return cellRange(first, last, columns);
    }

    /**
     * @return the cells from first to last, step apart.
     */
    private static int[] cellRange(int first, int last, int step) {
        // With first 3, last 19 and step 8 this gives 3 cells: 3, 11, 19.
        int[] run = new int[(last - first) / step + 1];
        for (int j = 0; j < run.length; j++) {
            run[j] = first + j * step;
        }
        return run;
    }

    /**
     * Removes the cells of a run.
     */
    public void removeRun(int[] run) {
        for (int j = 0; j < run.length; j++) {
            clearCell(run[j]);
        }
    }

    /**
     * Empties a cell at once, without an event.
     */
    public void removeAt(int i) {
        Piece p = pieceAt(i);
        p.removed = true;
        // Hidden at once, so refill takes the cell; no event runs and applyPower is not called.
        p.hidden = true;
    }

    /**
     * Removes a piece with event 1; when it ends, onEvent(1, piece) and applyPower follow. A
     * removed piece whose removal was stopped by reset starts it again.
     */
    public void clearCell(int i) {
        Piece p = pieceAt(i);
        // A piece already being removed is left alone, so calling this twice on one cell starts
        // event 1 once.
        if (p != null && !p.hidden && (!p.removed || p.event == 0)) {
            p.removed = true;
            start(p, 1);
        }
    }

    /**
     * Keeps a removed cell: its piece starts again as a new one in place.
     */
    public void clearValue(int i) {
        Piece p = pieceAt(i);
        p.removed = false;
        p.hidden = false;
        p.partner = -1;
        p.variant = 0;
        p.setState(0);
        // restart gives a plain piece a new random type.
        p.restart();
    }

    /**
     * Sets a piece's variant 101-104 and runs it as an event: the piece slides that way.
     */
    public void setVariant(int i, int v) {
        Piece p = pieceAt(i);
        p.variant = v;
        // The variant number is also the event number.
        start(p, v);
    }

    /**
     * Selects or deselects the piece in the cell.
     */
    public void setHighlighted(int i, boolean on) {
        Piece p = pieceAt(i);
        if (p != null) {
            p.setSelected(on);
        }
    }

    /**
     * @return the cursor cell.
     */
    public int pressedIndex() {
        return pressed;
    }

    /**
     * @return true while a modal phase, a swap, a piece event or an empty cell holds the board.
     */
    public boolean isLocked() {
        if (swapA != null || isSettling()) {
            return true;
        }
        for (int i = 0; i < phases.size(); i++) {
            if (((Countdown) phases.elementAt(i)).isModal()) {
                return true;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].event != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true while cells wait to be refilled or pieces fall.
     */
    public boolean isSettling() {
        for (int i = 0; i < cells.length; i++) {
            // A removed piece counts as settling even before its removal event ends.
            if (cells[i].removed || cells[i].event == 3 || cells[i].event == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a phase.
     */
    public void startPhase(Countdown c) {
        c.start();
        phases.addElement(c);
    }

    /**
     * A piece's event has ended.
     */
    public void onEvent(int type, Piece piece) {
    }

    /**
     * Sets whether removed cells are refilled.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * The pointer at canvas x, y: a press presses its cell, a drag onto another cell drags over
     * it, the release releases the pressed cell.
     */
    public void onPointer(int x, int y) {
        int i = -1;
        if (x >= boardX && y >= boardY && x < boardX + columns * cellWidth) {
            // With cells of 30 at grid origin, x 65 and y 40 give row 1, column 2, that is cell 10
            // in 8 columns; cells past the end give null.
            i = (y - boardY) / cellHeight * columns + (x - boardX) / cellWidth;
        }
        Piece p = pieceAt(i);
        if (AppContext.pointerDown) {
            // A press that begins outside the grid starts when the pointer reaches a cell.
            if (!touching && p != null) {
                touching = true;
                pressed = i;
                onPress(p, true);
            } else if (touching && p != null && i != pressed) {
                // pressed does not move, so every pointer event on another cell calls onDragOver
                // again.
                onDragOver(p);
            }
        } else if (touching) {
            touching = false;
            // The release goes to the pressed cell, wherever the pointer is.
            onPress(pieceAt(pressed), false);
        }
    }

    /**
     * A key press: the arrows move the cursor, FIRE presses its cell.
     */
    public void handleEvent(int code, int action) {
        int i = pressed;
        if (action == Canvas.UP) {
            i -= columns;
        } else if (action == Canvas.DOWN) {
            i += columns;
        } else if (action == Canvas.LEFT && columnOf(i) > 0) {
            i--;
        } else if (action == Canvas.RIGHT && columnOf(i) < columns - 1) {
            i++;
        } else if (action == Canvas.FIRE && pieceAt(i) != null) {
            onPress(pieceAt(i), true);
        }
        // A move that leaves the grid keeps the cursor where it was.
        if (pieceAt(i) != null) {
            pressed = i;
        }
    }

    /**
     * A key release: FIRE releases the cursor's cell.
     */
    public void handleRelease(int code, int action) {
        if (action == Canvas.FIRE && pieceAt(pressed) != null) {
            onPress(pieceAt(pressed), false);
        }
    }
}
