package retail.com.geodesic.controller;

/**
 * An event type together with its arguments.
 */
final class LogEntry
{

	final byte type;

	/**
	 * The array is stored as passed, not copied.
	 */
	final Object[] args;

	/**
	 * Constructs a new log entry.
	 * 
	 * @param eventType type
	 * @param messageArgs values
	 */
	LogEntry(AppController controller, final byte eventType, final Object[] messageArgs)
	{
		type = eventType;
		args = messageArgs;
	}

}
