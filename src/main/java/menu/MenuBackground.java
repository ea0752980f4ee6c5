package menu;

import app.xml.parser.XmlDocument;
import app.game.engine.screens.AppContext;
import app.game.engine.screens.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu background.
 */
public final class MenuBackground implements Screen {

    /** Current x position. */
    private int posX;

    /** Current y position. */
    private int posY;

    /** The image background. */
    private Image background;

    /** The image background. */
    private Image bOn;

    /** The list id. */
    private int list;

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
        // now paint the content (our menu)
        g.drawImage(background, posX, posY, Graphics.TOP | Graphics.LEFT);

        boolean bg = false;
        // A local named like the field shadows it; this.list is the id taken at start.
        int list = AppContext.getInt("sys.menu.hover");
        if (list == this.list) {
            // The highlight layer blinks only while this background's list id is hovered.
            bg = AppContext.blink();
        }
        if (bg) {
            g.drawImage(bOn, posX, posY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onKeyPressed(int code, int gameAction) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public void onKeyReleased(int code, int gameAction) {
        // ignore
    }

    public void onHidden(boolean user) {
        // nop
    }

    /**
     * {@inheritDoc}
     */
    public void onTerminate() {
        // nop
    }

    /**
     * Resets this screen.
     */
    public void onForceClose() {
        // nop
    }

    /**
     * {@inheritDoc}
     */
    public void setBounds(int x, int y, int width, int height) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Start this screen.
     *
     * @param doc
     *            the XML data.
     */
    public void onOpen(int gx, int gy, XmlDocument doc, boolean user) {
        // Reserves a list id so the background can be the hover target.
        this.list = AppContext.getInt("sys.list.init");

        this.background = AppContext.loadImage("/menu_bg.png");
        this.bOn = AppContext
                .loadImage("/menu_bg_on.png");
    }

    /**
     * {@inheritDoc}
     */
    public void onAction() {

    }

}
