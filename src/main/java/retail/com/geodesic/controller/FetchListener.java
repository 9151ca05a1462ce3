package retail.com.geodesic.controller;

import java.util.Hashtable;

/**
 * Reaches the phone's contacts: checks access, reads the number attribute labels, refreshes the
 * contacts cache.
 */
public interface FetchListener {
  public void refreshContacts(boolean showAlert);
  public void readAttributes(Hashtable attributes);
  public void checkAccess() throws Exception;
}
