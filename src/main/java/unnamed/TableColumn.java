/*
 * A list without a label whose width is set to its widest item's font width plus 20; setPosition
 * only defers to the superclass.
 */
package unnamed;

public final class TableColumn extends SelectList {

	public TableColumn(String label, FormCanvas screen, String[] items) {
		super(null, items);

		int width = 0;

		for (int i = items.length - 1; i >= 0; i--) {
			if (width < font.stringWidth(items[i])) {
				width = font.stringWidth(items[i]);
			}
		}

		// widest item plus padding
		this.width = width + 20;
	}

	public final void setPosition(int x, int y) {
		super.setPosition(x, y);
	}

}
