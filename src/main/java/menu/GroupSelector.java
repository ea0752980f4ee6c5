package menu;

import app.xml.parser.XmlDocument;
import app.game.engine.screens.AppContext;
import app.game.engine.screens.Screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The group selector button for the add-on packs.
 */
public final class GroupSelector implements Screen {

	/** Current x position. */
	private int posX;

	/** Current y position. */
	private int posY;

	/** The width. */
	private int width;

	/** The image array. */
	private Image[] images;

	/** The background panel. */
	private Image header;

	/** The background panel. */
	private Image footer;

	/** The selector arrows. */
	private Image sleft;

	/** The selector arrows. */
	private Image sright;

	/** The current index in the base-set. */
	private int index;

	/** The pulse offset. */
	private int pulse;

	/** If button is pulse. */
	private boolean pbig;

	/** The list id. */
	private int hoverId;

	/** The group. */
	private String group;

	/**
	 * Creates a new instance of GroupSelector.
	 */
	public GroupSelector() {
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
		// now paint the content (our menu)
		g.drawImage(header, posX, posY, Graphics.TOP | Graphics.LEFT);
		// The footer is drawn directly under the header; the choice image is then placed at the
		// same height.
		int y = posY + header.getHeight();
		g.drawImage(footer, posX, y, Graphics.TOP | Graphics.LEFT);

		int ox = posX + (width >> 1);
		y = posY + header.getHeight();
		g.drawImage(images[index], ox, y, Graphics.TOP | Graphics.HCENTER);

		// Arrows sit 4 pixels plus the pulse outside the current image's half width, so they
		// follow images of different widths.
		int W = images[index].getWidth();

		boolean hover = false;
		int hovId = AppContext.getInt("sys.menu.hover");
		if (hovId == this.hoverId) {
			hover = true;
		}

		if (hover) {
			// left
			g.drawImage(sleft, ox - (W >> 1) - 4 - pulse, y, Graphics.TOP | Graphics.RIGHT);

			// right
			g.drawImage(sright, ox + (W >> 1) + 4 + pulse, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onKeyPressed(int code, int gameAction) {
		// check if we are hovered.
		int hovId = AppContext.getInt("sys.menu.hover");
		boolean hover = (hovId == this.hoverId);

		if (hover) {
			// RIGHT and FIRE step forward and LEFT steps back, both wrapping over the four images.
			if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
				this.index++;
				if (this.index >= this.images.length) {
					this.index = 0;
				}

				// The stored value is one-based, 1 to 4, while index is zero-based.
				AppContext.putSetting("input." + this.group, "" + (this.index + 1), true);
			}
			if (gameAction == Canvas.LEFT) {
				this.index--;
				if (this.index < 0) {
					this.index = this.images.length - 1;
				}

				AppContext.putSetting("input." + this.group, "" + (this.index + 1), true);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onKeyReleased(int code, int gameAction) {
		// nothing
	}

	/**
	 * {@inheritDoc}
	 */
	public void onTerminate() {
	}

	/**
	 * Resets this screen.
	 */
	public void onForceClose() {
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.posX = x;
		this.posY = y;
		// The height is ignored; layout depends on the image sizes.
		this.width = width;
	}

	/**
	 * Start this screen.
	 * 
	 * @param root
	 *            the XML data.
	 */
	public void onOpen(int x, int y, XmlDocument root, boolean up) {
		this.hoverId = AppContext.getInt("sys.list.init");
		this.group = AppContext.getParam(root, "group");
		// Exactly four images are expected per group, named group_1.png to group_4.png.
		this.images = new Image[4];
		this.images[0] = AppContext.loadImage("/" + this.group
				+ "_1.png");
		this.images[1] = AppContext.loadImage("/" + this.group
				+ "_2.png");
		this.images[2] = AppContext.loadImage("/" + this.group
				+ "_3.png");
		this.images[3] = AppContext.loadImage("/" + this.group
				+ "_4.png");

		this.header = AppContext
				.loadImage("/menu_" + this.group + ".png");

		this.footer = AppContext.loadImage("/menu_bottom.png");

		this.sleft = AppContext.loadImage("/select_left.png");
		this.sright = AppContext.loadImage("/select_right.png");

		this.index = 0;
		// The selection resets to the first image and is published on every start.
		AppContext.putSetting("input." + this.group, "" + (this.index + 1), true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onAction() {
		// pulse the selector frame
		if (this.pbig) {
			this.pulse++;
			// pulse swings between 0 and 4 so the arrows move in and out.
			if (this.pulse > 3) {
				this.pbig = false; // small now
			}
		} else {
			this.pulse--;
			if (this.pulse <= 0) {
				this.pbig = true; // large now
			}
		}
	}

	public void onHidden(boolean user) {
	}
}
