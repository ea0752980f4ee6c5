package app.game.engine.screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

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
		// Only sys.lc.vg is handled, and it reloads the saved inventory.
		if (command.compareTo("sys.lc.vg") == 0) {
			load();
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
	 * Ulozi inventar.
	 */
	public final void save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			writeItems(dos);
			AppContext.saveRecord("sys_lc_inventory", baos.toByteArray());
		} catch (Exception e) {
		}
	}
	/**
	 * Nahraje ulozeny inventar.
	 */
	private final boolean load() {
		byte[] savedInv;
		if ((savedInv = AppContext.loadRecord("sys_lc_inventory")) != null){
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
