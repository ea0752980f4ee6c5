// STAND-IN for the ad service (no network, no real ads). Ads are on until the ads-off key of the
// store's product (InventoryItem.getAdsKey(), "sys.adsoff") is set; show() then only marks an ad as shown.
package framework.app.base.core;

import app.game.engine.screens.AppContext;
import app.game.engine.screens.Inventory;

public final class AdManager {
	private static boolean shown;

	private AdManager() {
	}

	public static boolean isEnabled() {
		return !Inventory.has(AppContext.getStore().getProducts()[0].getAdsKey());
	}

	public static void show() {
		if (isEnabled())
			shown = true;
	}

	/**
	 * 2 once an ad has been shown, else 0.
	 */
	public static int state() {
		return shown ? 2 : 0;
	}
}
