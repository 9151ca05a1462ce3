package unnamed;

import java.util.Vector;

/**
 * A tab page (item type 7) of a mode-0 VContainer: it holds the items shown while its tab is
 * selected. The canvas draws the tab strip and lays the items out below it.
 */
public class TabPage extends BaseItem {
    Vector items = new Vector();

    public TabPage() {
        type = 7;
    }

    public final int size() {
        return items.size();
    }

    public final Object elementAt(int index) {
        return items.elementAt(index);
    }

    /** Height of the tab strip; the page's items start below it. */
    public final int getTabHeight() {
        return lineHeight + 4;
    }
}
