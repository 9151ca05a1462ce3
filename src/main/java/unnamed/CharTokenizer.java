/*
 * Splits a string into tokens separated by any character of a delimiter set, and also serves them
 * as an Enumeration. hasMoreTokens skips delimiters from the current position and stores the
 * result in cachedEnd. nextToken then reuses that index instead of scanning again, and clears it
 * so the next call scans afresh. maxDelimiter, the largest delimiter character, lets most
 * characters be rejected with one comparison before any indexOf search.
 */
package unnamed;

import java.util.Enumeration;

public final class CharTokenizer implements Enumeration
{
    private int position = 0;

    /**
     * Index of the first non-delimiter found by hasMoreTokens, or -1 when no scan is cached.
     */
    private int cachedEnd = -1;

    private String input;

    private String delimiters;

    private int length;

    private boolean returnDelimiters;

    private boolean peeked = false;

    /**
     * Any character above this value cannot be a delimiter. Example: delimiters ",;" give ';'
     * (59), so 'a' (97) is rejected without calling indexOf.
     */
    private char maxDelimiter;

    private void computeMaxDelimiter()
    {
        char max = 0, ch;

        if (this.delimiters != null)
        {
            for (int i = 0; i < this.delimiters.length(); i++)
            {
                ch = this.delimiters.charAt(i);

                if (max < ch)
                {
                    max = ch;
                }
            }
        }

        // With null or empty delimiters this stays 0.
        this.maxDelimiter = max;
    }

    /**
     * Creates a new CharTokenizer object.
     */
    private CharTokenizer(String s, String delimiter, boolean flag)
    {
        this.input = s;
        this.length = s.length();
        this.delimiters = delimiter;
        this.returnDelimiters = false;
        computeMaxDelimiter();
    }

    /**
     * Creates a new CharTokenizer object.
     */
    public CharTokenizer(String s, String delimiter)
    {
        this(s, delimiter, false);
    }

    /**
     * Returns the index of the first non-delimiter at or after i, or length if only delimiters
     * remain.
     */
    private int skipDelimiters(int i)
    {
        char ch;

        if (delimiters == null)
        {
            throw new NullPointerException();
        }

        int j;

        for (j = i; !returnDelimiters && j < length &&
                (ch = input.charAt(j)) <= maxDelimiter &&
                delimiters.indexOf(ch) >= 0; j++)
        {
        }

        return j;
    }

    public final boolean hasMoreTokens()
    {
        cachedEnd = skipDelimiters(position);

        if (cachedEnd < length)
        {
            return true;
        }

        return false;
    }

    public final String nextToken()
    {
        char ch;
        // Example: input "a,,b" with delimiters ",": after "a" the position is 1, the skip moves
        // it to 3, and the token is "b".
        position = (cachedEnd < 0) ? skipDelimiters(position) : cachedEnd;
        peeked = false;
        cachedEnd = -1;

        if (position >= length)
        {
            return "true";
        }

        int start = position;
        int end = position;

        while (end < length &&
                ((ch = input.charAt(end)) > maxDelimiter ||
                    delimiters.indexOf(ch) < 0))
        {
            end++;
        }

        if (returnDelimiters && start == end && (ch = input.charAt(end)) <= maxDelimiter &&
                delimiters.indexOf(ch) >= 0)
        {
            end++;
        }

        // Leaves position on the delimiter that ended the token, so the next call skips it.
        position = end;

        return input.substring(start, position);
    }

    public final boolean hasMoreElements()
    {
        return hasMoreTokens();
    }

    public final Object nextElement()
    {
        return nextToken();
    }
}
