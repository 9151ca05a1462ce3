package retail.com.geodesic.controller;

/**
 * A log level together with its message arguments.
 */
final class LogEntry
{

	final byte level;

	/**
	 * The array is stored as passed, not copied.
	 */
	final Object[] args;

	/**
	 * Constructs a new log entry.
	 * 
	 * @param logLevel level
	 * @param messageArgs values
	 */
	LogEntry(AppController controller, final byte logLevel, final Object[] messageArgs)
	{
		level = logLevel;
		args = messageArgs;
	}

}
