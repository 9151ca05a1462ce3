package unnamed;

import java.util.Vector;

/**
 * The drafts cache: a Vector of draft texts (Strings).
 */
public class DraftList extends Vector {
}
