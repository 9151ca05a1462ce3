package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list entry that can hold child entries; the icon switches between the collapsed and expanded
 * images as the entry opens, and children stay in sortKey order unless sorting is turned off.
 * The screens build it from a label (also its sortKey) and an alignment (its x offset), with the
 * group it sits in.
 */
public class ContactItem
{
    /** Alignments: action rows (no check mark), contact and group rows, a group's number rows, message rows. */
    public static final int ENTER_TYPE = 2;
    public static final int CONTACT_TYPE = 12;
    public static final int groupType = 12;
    public static final int childType = 24;
    public static final int itemAlignment = 12;

    public String label;

    public String sortKey;

    public String subtitle;

    public int weight = 1;

    public boolean expandable = true;

    public Image icon;

    public Object tag;

    public Vector children;

    public int alignment;

    public Font font = FormCanvas.defaultFont;

    public Font focusFont = FormCanvas.defaultFont;

    public int borderColor;

    private int backgroundColor;

    public int textColor;

    public boolean modified;

    public boolean collapsed = true;

    public boolean dirty;

    public boolean selected;

    public boolean locked;

    public boolean invalidated;

    private boolean sorted = true;

    private ContactItem group;

    public ContactItem()
    {
        this.label = FormCanvas.emptyText;
        this.sortKey = FormCanvas.emptyText;
        this.subtitle = FormCanvas.emptyText;
        this.alignment = Graphics.VCENTER;

        resetDefaults();
    }

    public ContactItem(String s)
    {
        this();
        label = s;
        sortKey = s;
    }

    public ContactItem(String s, int alignment)
    {
        this(s);
        this.alignment = alignment;
    }

    private void resetDefaults()
    {
        this.tag = new Object();
        this.weight = 1;
        // Colours are parsed from hex, so "000000" gives 0 (black) and "FFFFFF" gives 16777215
        // (white).
        this.borderColor = Integer.parseInt("000000", 16);
        this.backgroundColor = Integer.parseInt("FFFFFF", 16);
        this.textColor = Integer.parseInt("000000", 16);
        this.modified = false;
        this.collapsed = true;
        this.dirty = false;
        this.locked = false;
        this.expandable = true;
    }

    public final void setLabel(String s)
    {
        if (s != null)
        {
            this.label = s;
        }
    }

    /**
     * Unlike setLabel, which ignores null, a null subtitle resets it to the empty text.
     */
    public final void setSubtitle(String s)
    {
        if (s != null)
        {
            this.subtitle = s;
        }
        else
        {
            this.subtitle = FormCanvas.emptyText;
        }
    }

    /**
     * Text colour always follows the border colour.
     */
    public final void setBorderColor(int color)
    {
        this.borderColor = color;
        this.textColor = color;
    }

    public final boolean isExpanded()
    {
        return !this.collapsed;
    }

    // The collapsed flag is set while the children show (ItemListView lists them then).
    public final boolean isCollapsed()
    {
        return !this.collapsed;
    }

    /**
     * Whatever flag is passed, later addSorted calls append children in arrival order.
     */
    public final void disableSorting(boolean flag)
    {
        sorted = false;
    }

    public final void markModified(boolean flag)
    {
        modified = true;
        updateIcon();
    }

    public final void expand()
    {
        if (expandable)
        {
            collapsed = false;
            updateIcon();
        }
    }

    /**
     * Switches the icon between the collapsed and expanded images to match the current state.
     */
    public final void updateIcon()
    {
        if (collapsed)
        {
            // A null icon takes the image for the current state; an icon that is neither state
            // image is left alone.
            if (icon == null)
            {
                icon = VContainer.collapsedIcon;
            }
            else if (icon.equals(VContainer.expandedIcon))
            {
                icon = VContainer.collapsedIcon;
            }
        }
        else if (icon == null)
        {
            icon = VContainer.expandedIcon;
        }
        else if (icon.equals(VContainer.collapsedIcon))
        {
            icon = VContainer.expandedIcon;
        }
    }

    public final void addSorted(ContactItem item)
    {
        modified = true;

        // The first child creates the list and gives this entry the state icon, so entries with
        // children always show one.
        if (children == null)
        {
            children = new Vector();

            if (collapsed)
            {
                icon = VContainer.collapsedIcon;
            }
            else
            {
                icon = VContainer.expandedIcon;
            }
        }

        if (sorted)
        {
            insertSorted(item, 0, children.size());
        }
        else if (!sorted)
        {
            children.addElement(item);
        }
    }

    /**
     * Binary-search insertion into children, ordered case-insensitively by sort key.
     */
    private void insertSorted(ContactItem item, int i, int j)
    {
        // The item goes after every child whose key compares less or equal. Example: with keys [a,
        // c, e], adding d checks c at k=1 and then e at k=2, and is inserted at index 2.
        while (true)
        {
            if (i == j)
            {
                children.insertElementAt(item, i);

                return;
            }

            if (compareNames(item, (ContactItem) children.elementAt(i)) < 0)
            {
                children.insertElementAt(item, i);

                return;
            }

            if ((i + 1) == j)
            {
                children.insertElementAt(item, j);

                return;
            }

            int k = (i + j) / 2;

            if (compareNames(item, (ContactItem) children.elementAt(k)) < 0)
            {
                j = k;
                // The item already compared not-less than elementAt(i), so i can step past it.
                i++;
            }
            else
            {
                i = k;
            }
        }
    }

    private static int compareNames(ContactItem a, ContactItem b)
    {
        // Both keys are lower-cased, so "Bob" and "bob" compare equal; sortKey must not be null.
        return (a.sortKey.toLowerCase()).compareTo(b.sortKey.toLowerCase());
    }

    public final void setTag(Object tag)
    {
        if (this.tag == null)
        {
            this.tag = new Object();
        }

        // The tag always ends up as the given one, even when it is null.
        this.tag = tag;
    }

    public final ContactItem getGroup()
    {
        return group;
    }

    public final void setGroup(ContactItem group)
    {
        this.group = group;
    }

    public final void setParent(ContactItem group)
    {
        this.group = group;
    }

    /** The number tagged on a contact row; an entered-number row is its own label. */
    public final String getPhoneNumber()
    {
        return (tag instanceof String) ? (String) tag : sortKey;
    }

    /** The number type tagged on a child row. */
    public final int getNoType()
    {
        return ((Integer) tag).intValue();
    }

    public String toString()
    {
        return label;
    }
}
