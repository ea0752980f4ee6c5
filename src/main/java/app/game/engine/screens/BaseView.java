package app.game.engine.screens;

import java.util.Vector;

import app.game.engine.view.ScreenView;
import app.xml.parser.XmlDocument;

/**
 * A view of the app's XML: its design screens, soft-key labels and targets, options menu and
 * menu items.
 */
public class BaseView {
	/**
	 * Menu items (item elements).
	 */
	protected Vector items = new Vector();

	/**
	 * Set while a text input of this view is shown.
	 */
	public boolean textInputActive;

	/**
	 * The screens of the view's design.
	 */
	ScreenView screens = new ScreenView();

	/**
	 * The options menu of the view, or null.
	 */
	String menu;

	/**
	 * The view the right soft key returns to.
	 */
	int rightTarget = AppContext.NO_TARGET;

	private XmlDocument element;

	BaseView() {
	}

	/**
	 * The element is read only when the view opens, in show().
	 */
	BaseView(XmlDocument element) {
		this.element = element;
	}

	/**
	 * Takes the items of the element.
	 */
	final void setItems(XmlDocument element) {
		this.element = element;
		items.removeAllElements();
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.getChild(i).getName().equals("item"))
				items.addElement(element.getChild(i));
		}
	}

	/**
	 * Item type: 0 text, 1 separator, 2 left soft-key item, 3 right soft-key item.
	 */
	public final int getItemType(int i) {
		String type = item(i).getAttribute("type");
		if ("separator".equals(type))
			return 1;
		if ("left".equals(type))
			return 2;
		if ("right".equals(type))
			return 3;
		return 0;
	}

	public final String getItemText(int i) {
		return item(i).getAttribute("text");
	}

	private XmlDocument item(int i) {
		return (XmlDocument) items.elementAt(i);
	}

	/**
	 * Does the item: a soft-key item does that key's target, any other what it names.
	 */
	public final void selectItem(int i) {
		if (getItemType(i) == 2) {
			if (AppContext.getLeftTarget() != AppContext.NO_TARGET)
				AppContext.showView(AppContext.getLeftTarget());
		} else if (getItemType(i) == 3) {
			AppContext.handleCancel();
		} else {
			AppContext.doAction(item(i));
		}
	}

	/**
	 * Reads the items, labels, targets and menu, then opens the design.
	 */
	public void show() {
		setItems(element);
		// Labels, targets and the menu are read only when the view has a design.
		XmlDocument design = element.getChild("design");
		if (design != null) {
			menu = element.getAttribute("menu");
			rightTarget = target("right-target");
			applyLabels();
			// A new ScreenView for each opening, so the screens of a previous opening are never
			// reused.
			screens = new ScreenView();
			// The height leaves room for the soft-key bar.
			screens.setBounds(0, 0, AppContext.screenWidth, AppContext.viewHeight);
			screens.onOpen(0, 0, design, true);
		}
	}

	final void hide(boolean user) {
		screens.onHidden(user);
	}

	/**
	 * Puts the view's own soft-key labels and targets in place.
	 */
	final void applyLabels() {
		AppContext.setLeftLabel(label("left"));
		AppContext.setRightLabel(label("right"));
		AppContext.setTargets(target("left-target"), rightTarget);
	}

	private String label(String name) {
		// Uses getParam, so a "$name" label follows its setting every frame.
		String s = AppContext.getParam(element, name);
		return s == null ? "" : s;
	}

	private int target(String name) {
		String s = element.getAttribute(name);
		// A missing attribute and an unknown view name both give -1.
		return s == null ? AppContext.NO_TARGET : AppContext.findView(s);
	}
}
