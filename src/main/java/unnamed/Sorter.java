package unnamed;

import java.util.Vector;

public abstract class Sorter
{
    public Sorter()
    {
    }

    /**
     * Returns whether the elements at first and second are out of order for this sorter.
     */
    public abstract boolean compare(int first, int second, Vector items);

    /**
     * Bubble sort; two neighbours are swapped when compare's result differs from !ascending.
     */
    public final void sort(Vector items, boolean ascending)
    {
        int i = items.size();
        int i2;
        int j;

        for (i2 = 0; i2 < i; i2++)
        {
            for (j = 1; j < i - i2; j++)
            {
                try
                {
                    // With ascending true a pair is swapped when compare returns true, otherwise
                    // when it returns false; an exception from compare leaves that pair as it is.
                    if (compare(j - 1, j, items) ^ !ascending)
                    {
                        Object previous = items.elementAt(j - 1);

                        items.setElementAt(items.elementAt(j), j - 1);
                        items.setElementAt(previous, j);
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }
}
