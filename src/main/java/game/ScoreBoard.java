package game;

import app.cube.GameScreen;
import app.xml.parser.XmlDocument;
import app.game.engine.screens.AppContext;
import app.game.engine.screens.Screen;
import framework.app.base.core.GameView;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that hosts the game board and stores its score.
 */
public final class ScoreBoard implements Screen, GameView {

    /**
     * The game board to display.
     */
    private Board content;

    /** Current x position. */
    private int posX;

    /** Current y position. */
    private int posY;

    /** The width. */
    private int width;

    /** The height. */
    private int height;

    /** The salt for hash. */
    private static String hashSalt="SALT_PLACEHOLDER";

    /** The group for hash. */
    private static int groupId = 137;

    /**
     * Creates a new instance of ScoreBoard.
     */
    public ScoreBoard() {
        // The board is always a GameScreen; every other method forwards to it, so content is never
        // null after construction.
        content = new GameScreen();
    }

    /**
     * Creates a new screen of this type.
     *
     * @return the new screen.
     */
    public static Screen create() {
        return new ScoreBoard();
    }

    /**
     * Saves the score.
     *
     * @param user
     *            if true, user initiated saving
     */
    public void onHidden(boolean user) {
        // The group is written alongside the score so a stored score can be matched to the group
        // it was earned in.
        AppContext.putSetting("hs.group", "" + groupId, true);
        AppContext.putSetting("hs.score", "" + content.getScore(), true);

        // Runs after both values are stored, so the board saves and pauses only once the score is
        // recorded.
        content.saveAndPause();
    }

    /**
     * Stores a hash checksum for the high-score.
     */
    public static void storeHash() {
        int score = AppContext.getInt("hs.score");
        String nickname = AppContext.getString("hs.nickname");
        // Salt, score and nickname are joined as text, so score 12 with nickname "ab" gives the
        // salt followed by "12ab"; any change to one of them changes the hash.
        String key = hashSalt +score+nickname;
        long hash = computeHash(key);
        AppContext.putSetting("hs.hash", ""+hash, true);
    }

    /**
     * Clears the scores.
     */
    public static void clearScores() {
        AppContext.putSetting("hs.group", "" + groupId, true);
        // Scores and hash are emptied together, so a leftover hash can never match a new score.
        AppContext.putSetting("hs.score", "", true);
        AppContext.putSetting("hs.hash", "", true);
    }

    /**
     * {@inheritDoc}
     */
    public void onAction() {
        content.update();
    }

    /**
     * {@inheritDoc}
     */
    public void onPointerDragged(int offsetX, int offsetY) {
        this.posX += offsetX;
        this.posY += offsetY;
    }

    /**
     * {@inheritDoc}
     */
    public void paint(Graphics g) {
        // clear first
        g.setColor(0xde25a3);
        // Fills the whole bounds before the board paints, so setBounds must run first or nothing
        // is cleared.
        g.fillRect(posX, posY, width, height);

        // now paint the content
        content.paint(g);
    }

    /**
     * {@inheritDoc}
     */
    public void onKeyPressed(int code, int gameAction) {
        content.handleEvent(code, gameAction);
    }

    /**
     * {@inheritDoc}
     */
    public void onKeyReleased(int code, int gameAction) {
        content.handleRelease(code, gameAction);
    }

    /**
     * {@inheritDoc}
     */
    public void onTerminate() {
        // Nothing to do
    }

    /**
     * @return true while the board runs a piece event, a swap or a modal phase.
     */
    public boolean isAnimating() {
        return content.isLocked();
    }

    /**
     * Resets this screen.
     */
    public void onForceClose() {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public void setBounds(int x, int y, int width, int height) {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Start this screen.
     *
     * @param root
     *            the XML data.
     */
    public void onOpen(int x, int y, XmlDocument root, boolean up) {
        // Bounds are copied into the board only here, so setBounds has to be called before start
        // for the board to get its size.
        content.posX = posX;
        content.posY = posY;
        content.height = height;
        content.width = width;
        content.init();
        content.loadLevel();
    }

    /**
     * Computes the hash checksum for the given key.
     *
     * @param key
     *            the key.
     * @return the checksum.
     */
    private static long computeHash(String key) {
        // sdbm-style string hash
        int hash = 0;
        for (int i = 0; i < key.length(); i++) {
            // Each step computes hash * 65599 + char in int arithmetic, wrapping silently on
            // overflow.
            hash = ((hash << 6) + (hash << 16)) + key.charAt(i) - hash;
        }

        // force positive
        hash &= 0x7fffffff;

        // Masking clears the sign bit, so the stored hash always lies between 0 and 2147483647.
        return hash;
    }

}
