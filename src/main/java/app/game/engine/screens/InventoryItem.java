package app.game.engine.screens;

/**
 * In app item.
 */
public class InventoryItem {
	
	/**
	 * ID produktu.
	 */
	public String getId() {
		// Always the same id and key; this must match the client product id for a purchase to be
		// matched.
		return "1";
	}
	
	/**
	 * Klic systemove promenne produktu.
	 */
	public String getAdsKey() {
		return "sys.adsoff";
	}
	
	/**
	 * Inner constructor.
	 */
	protected InventoryItem(Inventory inventory) {
	}
}
