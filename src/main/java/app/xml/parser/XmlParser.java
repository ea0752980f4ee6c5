package app.xml.parser;

/**
 * Small XML reader: elements, attributes in double quotes, text, empty elements and several
 * top-level elements. Comments and processing instructions are skipped.
 */
public final class XmlParser {
	private String s;
	private int pos;

	/**
	 * Parses the text; the result is a nameless root whose children are the top-level elements.
	 */
	public final XmlDocument parse(String xml) {
		s = xml;
		pos = 0;
		XmlDocument root = new XmlDocument("");
		readContent(root);
		return root;
	}

	private void readContent(XmlDocument parent) {
		StringBuffer text = new StringBuffer();
		while (pos < s.length()) {
			char c = s.charAt(pos);
			if (c != '<') {
				text.append(c);
				pos++;
			} else if (s.startsWith("</", pos)) {
				// Any closing tag ends the element being read, whatever its name, and returns to
				// the caller's loop.
				pos = s.indexOf('>', pos) + 1;
				break;
			} else if (s.startsWith("<!--", pos)) {
				pos = s.indexOf("-->", pos) + 3;
			} else if (s.startsWith("<?", pos)) {
				pos = s.indexOf("?>", pos) + 2;
			} else {
				parent.addChild(readElement());
			}
		}
		// Text on both sides of child elements is joined before trimming, so "<a>x<b/>y</a>" gives
		// "xy".
		parent.text = decode(text.toString().trim());
	}

	private XmlDocument readElement() {
		pos++;
		int start = pos;
		// The name ends at the first whitespace, '/' or '>'.
		while (" \t\r\n/>".indexOf(s.charAt(pos)) < 0)
			pos++;
		XmlDocument e = new XmlDocument(s.substring(start, pos));
		while (true) {
			char c = s.charAt(pos);
			// A '/' here starts "/>", so the element has no content and readContent is not called.
			if (c == '/') {
				pos = s.indexOf('>', pos) + 1;
				return e;
			} else if (c == '>') {
				pos++;
				readContent(e);
				return e;
			} else if (c <= ' ') {
				pos++;
			} else {
				int eq = s.indexOf('=', pos);
				int open = s.indexOf('"', eq);
				int close = s.indexOf('"', open + 1);
				// The name is trimmed, so spaces around '=' are allowed; the value must be in
				// double quotes.
				e.setAttribute(s.substring(pos, eq).trim(), decode(s.substring(open + 1, close)));
				pos = close + 1;
			}
		}
	}

	/**
	 * The entities and their characters; &amp; comes last, so decoding makes no new entity.
	 */
	private static final String[][] ENTITIES = { { "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" }, { "&apos;", "'" }, { "&amp;", "&" } };

	private static String decode(String v) {
		if (v.indexOf('&') < 0)
			return v;
		for (int i = 0; i < ENTITIES.length; i++) {
			// The search resumes one past the replacement, and &amp; is done last, so "&amp;lt;"
			// becomes "&lt;" and not "<".
			for (int at = v.indexOf(ENTITIES[i][0]); at >= 0; at = v.indexOf(ENTITIES[i][0], at + 1))
				v = v.substring(0, at) + ENTITIES[i][1] + v.substring(at + ENTITIES[i][0].length());
		}
		return v;
	}

	/**
	 * Plain text as markup text: each character that has an entity is written as it; null as "null".
	 */
	public static String encode(String text) {
		text = String.valueOf(text);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			String c = text.substring(i, i + 1);
			// Each character matches at most one entry, so "a<b" becomes "a&lt;b" and "&" becomes
			// "&amp;".
			int e = ENTITIES.length - 1;
			while (e >= 0 && !ENTITIES[e][1].equals(c))
				e--;
			b.append(e < 0 ? c : ENTITIES[e][0]);
		}
		return b.toString();
	}
}
