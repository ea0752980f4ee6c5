package app.game.engine.screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.menu.pharo.PharoListener;

/**
 * Here are all products defined.
 */
public final class Inventory {
	/**
	 * In app products are here.
	 */
	Vector items = new Vector();
	
	/**
	 * Zpracuje prikaz inventare.
	 * 
	 * @param command
	 */
	public final boolean handleCommand(String command) {
		// Only sys.lc.vg is handled, and it reloads the saved inventory and its keys.
		if (command.compareTo("sys.lc.vg") == 0) {
			load();
			for (int i = 0; i < items.size(); i++)
				AppContext.putSetting(((InventoryItem) items.elementAt(i)).getAdsKey(), "true", false);
			return true;
		}
		return false;
	}
	
	/**
	 * Get all products.
	 * @return
	 */
	public final InventoryItem[] getProducts() {
		// Always a fresh single item, independent of the loaded items list.
		InventoryItem[] items = new InventoryItem[1]; 
		items[0] = new InventoryItem(this);
		return items;
	}
	
	/**
	 * The product of that id, or null.
	 */
	public final InventoryItem findItem(String id) {
		InventoryItem[] products = getProducts();
		for (int i = 0; i < products.length; i++) {
			if (products[i].getId().compareTo(id) == 0)
				return products[i];
		}
		return null;
	}

	/**
	 * A purchase result: a paid one keeps the item, sets its key and saves; any other changes
	 * nothing.
	 */
	public final void onPurchaseResult(int code, InventoryItem item) {
		if (code == PharoListener.RESULT_PAID && item != null) {
			items.addElement(item);
			AppContext.putSetting(item.getAdsKey(), "true", true);
			save();
		}
	}

	/**
	 * Whether that system key is set.
	 */
	public static boolean has(String key) {
		return AppContext.getString(key).length() > 0;
	}

	/**
	 * Ulozi inventar.
	 */
	public final void save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			writeItems(dos);
			AppContext.writeBytes("sys_lc_inventory", baos.toByteArray());
		} catch (Exception e) {
		}
	}
	/**
	 * Nahraje ulozeny inventar.
	 */
	private final boolean load() {
		byte[] savedInv;
		if ((savedInv = AppContext.readBytes("sys_lc_inventory", 1)) != null){
			ByteArrayInputStream bais = new ByteArrayInputStream(savedInv);
			DataInputStream dis = new DataInputStream(bais);
			try {
				readItems(dis);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	/**
	 * Store of data.
	 * @param aStream
	 * @throws IOException
	 */
	private void writeItems(DataOutputStream aStream) throws IOException {
		int length = 0;
		if (this.items != null)
			length = this.items.size();
		// Only the count is written; the loop reads elements but writes nothing for them.
		aStream.writeInt(length);
		if (length > 0) {
			for (int i = 0; i < this.items.size(); i++) {
				this.items.elementAt(i);
			}
		}
	}
	
	/**
	 * Load of data.
	 * 
	 * @param aDataInputStream
	 * @throws IOException
	 */
	private void readItems(DataInputStream aDataInputStream) throws IOException {
		// Rebuilds the list with one fresh item for each stored count. A negative count gives an
		// empty list.
		items.removeAllElements();
		int arrayLen = aDataInputStream.readInt();
		if (arrayLen > 0) {
			for (int i = 0; i < arrayLen; i++) {
				InventoryItem item = new InventoryItem(this);
				items.addElement(item);
			}
		}
	}
}
