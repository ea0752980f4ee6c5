// STAND-IN for a product of the online purchase service.
package app.menu.pharo;

public final class PharoProduct {
	private final String id;

	PharoProduct(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
