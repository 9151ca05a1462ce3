/*
 * Hashtable whose keys() and elements() each copy Hashtable's own enumeration into a new DraftList
 * and return that list's enumeration, so callers walk a separately built list rather than the
 * table's enumeration.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class OrderedHashtable extends Hashtable {
    public OrderedHashtable() {
        super();
    }

    public final Enumeration keys() {
        Enumeration keys = super.keys();
        DraftList temp = new DraftList();
        while (keys.hasMoreElements()) {
            temp.addElement(keys.nextElement());
        }
        return temp.elements();
    }

    public final Enumeration elements() {
        Enumeration values = super.elements();
        DraftList temp = new DraftList();
        while (values.hasMoreElements()) {
            temp.addElement(values.nextElement());
        }
        return temp.elements();
    }
}
