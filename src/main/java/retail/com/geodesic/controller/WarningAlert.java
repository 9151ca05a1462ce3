/*
 * Shows a warning alert with Continue and Exit commands and acts on the user's choice through the
 * given MunduSMS app. Continue calls continueFurther, and Exit destroys the app and then tells the
 * platform it has been destroyed.
 */
package retail.com.geodesic.controller;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public final class WarningAlert extends Alert implements CommandListener {
  private final MunduSMS app;
  private Command continueCommand;
  private Command exitCommand;
  
  public WarningAlert(MunduSMS app, String alert) {
    super("Alert", alert, null, AlertType.WARNING);
    this.app = app;
    continueCommand = new Command("Continue", Command.OK, 0);
    exitCommand = new Command("Exit", Command.OK, 1);
    setCommandListener(this);
    addCommand(continueCommand);
    addCommand(exitCommand);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == continueCommand) {
      app.continueFurther();
    } else if (c == exitCommand) {
      // If destroyApp throws, the exception is only printed and notifyDestroyed is skipped.
      try {
        app.destroyApp(true);
        app.notifyDestroyed();
      } catch (Exception error) {
        error.printStackTrace();
      }
    }
  }
}
