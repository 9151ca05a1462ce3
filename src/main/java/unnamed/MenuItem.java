package unnamed;

/**
 * One entry of a Menu.
 */
public final class MenuItem {
    private String label;

    public MenuItem(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    final void setLabel(String label) {
        this.label = label;
    }
}
