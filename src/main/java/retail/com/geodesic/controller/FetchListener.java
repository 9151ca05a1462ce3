package retail.com.geodesic.controller;

import java.util.Hashtable;

/**
 * Receives loading-state changes, the response as a Hashtable, and progress notifications.
 */
public interface FetchListener {
  public void setLoading(boolean show);
  public void onResult(Hashtable response);
  public void onProgress() throws Exception;
}
