package app.xml.parser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a parsed document: its name, attributes, text and child elements.
 */
public final class XmlDocument {
	private final String name;
	private final Hashtable attributes = new Hashtable();
	private final Vector children = new Vector();
	/**
	 * Starts empty and is set once by the parser after the children are read, so an element with
	 * no text gives "" rather than null.
	 */
	String text = "";

	XmlDocument(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Attribute value, or null when absent.
	 */
	public final String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	final void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public final String getText() {
		return text;
	}

	public final int getChildCount() {
		return children.size();
	}

	public final XmlDocument getChild(int i) {
		return (XmlDocument) children.elementAt(i);
	}

	/**
	 * First child of that name, or null.
	 */
	public final XmlDocument getChild(String childName) {
		for (int i = 0; i < children.size(); i++) {
			// The call is on the stored name, so a null childName matches no child and gives null.
			if (getChild(i).name.equals(childName))
				return getChild(i);
		}
		return null;
	}

	final void addChild(XmlDocument child) {
		children.addElement(child);
	}
}
