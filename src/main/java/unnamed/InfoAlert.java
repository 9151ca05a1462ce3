package unnamed;

import javax.microedition.lcdui.Alert;

/**
 * An alert without a title.
 */
public final class InfoAlert extends Alert {

  public InfoAlert() {
    // A null title gives an alert with no title text.
    super(null);
  }
    
}
