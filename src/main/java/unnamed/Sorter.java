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
     * Bubble sort; two neighbours are swapped when compare's result differs from !flag.
     */
    public final void sort(Vector items, boolean flag)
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
                    // With flag true a pair is swapped when compare returns true, with flag false
                    // when it returns false; an exception from compare leaves that pair as it is.
                    if (compare(j - 1, j, items) ^ !flag)
                    {
                        Vector list = items;
                        int j3 = j;
                        int j2 = j - 1;
                        Object obj = items.elementAt(j2);

                        list.setElementAt(list.elementAt(j3), j2);
                        list.setElementAt(obj, j3);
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
