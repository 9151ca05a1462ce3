package retail.com.geodesic.controller;

/**
 * Logging contract with one raw-record write and one error report.
 */
public interface Logger {
		
	void writeRecord(byte[] log, Object[] rec, int len);

	void logError(String commandMsg, Throwable dialogText, int maxKeyLength, Object[] errorStack);

}
