package unnamed;

import java.util.Vector;

// sort by label comparator
final class NameSortComparator extends Sorter {

    // constructor
    NameSortComparator( SmsListScreen view ) {
        // nothing to do here
    }

    /**
     * Returns true when the source label orders after the target label, ignoring case; equal
     * labels return false. Both elements must be ContactItem.
     */
    public final boolean compare( int source, int target, Vector data ) {
        final ContactItem sourceItem = (ContactItem)data.elementAt( source );
        final ContactItem targetItem = (ContactItem)data.elementAt( target );
        // get the first one to compare
        final String toCompare = sourceItem.label.toLowerCase();
        // if their difference is greater than 0
        if( toCompare.compareTo( targetItem.label.toLowerCase() )  > 0 ) {
            return true;
        }
        return false;
    }
}
