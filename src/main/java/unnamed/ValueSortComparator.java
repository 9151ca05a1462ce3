package unnamed;

import java.util.Vector;

final class ValueSortComparator extends Sorter {
    
    // constructor
    ValueSortComparator( SmsListScreen view ) {
        // nothing to do here
    }

    /**
     * Returns true when the source message is newer than the target; equal timestamps return
     * false. Each item's tag must be a Message.
     */
    public final boolean compare( int source, int target, Vector data ) {
        final ContactItem sourceItem = (ContactItem)data.elementAt( source );
        final ContactItem targetItem = (ContactItem)data.elementAt( target );
        // the first one to compare
        final long sourceStamp = ((Message)sourceItem.tag).getTimestamp();
        final long targetStamp = ((Message)targetItem.tag).getTimestamp();
        // just sort as in vector - by timestamps
        if( sourceStamp > targetStamp ) {
            return true;
        }
        return false;
    }
}
