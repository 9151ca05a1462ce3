package unnamed;

/**
 * Separators of joined values, and the device platform name.
 */
public final class Separators {
    /** Joins sender and number in SMS-cache keys: sender|number. */
    public static final String keySeparator = "|";

    public static final String delimiter = keySeparator;

    /** Joins recipient info: name;type;number and name;number. */
    public static final String separator = ";";

    /** microedition.platform, or "j2me" when the phone gives none. */
    public static final String platform;

    public static final String appName;

    static {
        String p = System.getProperty("microedition.platform");
        platform = (p != null) ? p : "j2me";
        appName = platform;
    }
}
