package app.game.engine.view;

import app.xml.parser.XmlDocument;

/**
 * A source of data documents for views, asked by id.
 */
public interface DataHandler {
	void prepare(String id);

	/**
	 * Asks for the data of id; cb hears its progress in percent.
	 */
	void request(String id, DataCallback cb);

	void request(String id, XmlDocument x, DataCallback cb);

	Object getData(String id);

	int getProgress(String id);

	/**
	 * The document of the data.
	 */
	XmlDocument buildDocument();
}
