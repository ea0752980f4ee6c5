package menu;

import app.xml.parser.XmlDocument;
import app.game.engine.screens.AppContext;
import app.game.engine.screens.Screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The facebook button on the menu screen
 */
public final class FacebookButton implements Screen {

    /** Current x position. */
    private int posX;

    /** Current y position. */
    private int posY;

    /** The width. */
    private int width;

    /** The height. */
    private int height;

    /** The facebook logo. */
    private Image fb;

    /** If link is to connect or not. */
    private boolean connect;

    /** If bg is filled. */
    private boolean fill;

    /** If text is highlighted (pulsing). */
    private boolean high;

    /** pulse offset */
    private int highOff;

    /** The list id. */
    private int list;

    /** The url. */
    private String url;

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
        if (fill) {
            g.setColor(0xededed);
            g.fillRect(posX, posY, width, height);
        }

        // The logo is centred in the bounds whatever its size.
        g.drawImage(fb, posX + width / 2, posY + height / 2, Graphics.HCENTER | Graphics.VCENTER);

        // The label shows only while no next view is pending, so it does not cover a transition.
        if (isHovered() && AppContext.getNextView().length() == 0) {
            if (connect) {
                AppContext.setLeftLabel("Connect", false);
            } else {
                AppContext.setLeftLabel("Facebook", false);
            }
        }
    }

    /**
     * Checks if the button is hovered.
     *
     * @return true or false.
     */
    private boolean isHovered() {
        int hover = AppContext.getInt("sys.menu.hover");
        if (hover == this.list) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void onKeyPressed(int code, int gameAction) {
        // consume only when hovered.
        if (this.isHovered()) {
            // Opens the link for the left soft key or FIRE; any other key is ignored even when
            // hovered.
            if (code == AppContext.leftSoftKey || (gameAction == Canvas.FIRE)) {
                AppContext.openUrl(this.url);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onKeyReleased(int code, int gameAction) {
        // nop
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
        this.width = width;
        this.height = height;
    }

    /**
     * Start this screen.
     *
     * @param doc
     *            the XML data.
     */
    public void onOpen(int gx, int gy, XmlDocument doc, boolean user) {
        this.high = false;
        // Each button takes the current list id at start, so the order of start calls decides
        // which hover value selects it.
        this.list = AppContext.getInt("sys.list.init");

        this.connect = false;
        String val = AppContext.getParam(doc, "mode");
        // Connect mode is only used until the connected flag contains "true"; after that the plain
        // link and logo are shown.
        if (val != null && val.indexOf("connect") >= 0) {
            this.connect = true;
            String flag = AppContext.getStringOr("bravo.facebook.connected", "false");
            if (flag.indexOf("true") >= 0) {
                this.connect = false;
            }
        }
        if (this.connect) {
            this.fb = AppContext.loadImage("/facebook_connect.png");
            this.url = AppContext.getString("bravo.facebook.connect.url");
        } else {
            this.fb = AppContext.loadImage("/facebook.png");
            this.url = AppContext.getString("bravo.facebook.url");
        }

        this.fill = false;
        val = AppContext.getParam(doc, "fill");
        // A substring test, so any value containing "true" turns the fill on.
        if (val != null && val.indexOf("true") >= 0) {
            this.fill = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onAction() {
        // highOff rises to 4 and falls back to 0, flipping direction at each end.
        if (this.high) {
            this.highOff++;
            if (this.highOff > 3) {
                this.high = false;
            }
        } else {
            this.highOff--;
            if (this.highOff <= 0) {
                this.high = true;
            }
        }
    }

}
