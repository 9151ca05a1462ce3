package retail.com.geodesic.controller;

/**
 * Receives the body of a finished HTTP request, or the error that ended it.
 */
public interface Logger {
		
	void handleResponse(byte[] data, Object[] args, int requestType);

	void logError(String message, Throwable error, int requestType, Object[] args);

}
