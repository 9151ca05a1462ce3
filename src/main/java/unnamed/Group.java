/*
 * Holds a name and an item vector; static helpers set or read the name, and clear sets both fields
 * to null.
 */
package unnamed;

import java.util.Vector;

public final class Group {
    private String name;
    private Vector items;

    public final String getName() {
        return this.name;
    }

    static String setName(Group group, String name) {
        group.name = name;
        return name;
    }

    static String nameOf(Group group) {
        return group.name;
    }

    static void clear(Group group) {
        group.name = null;
        group.items = null;
    }
}
