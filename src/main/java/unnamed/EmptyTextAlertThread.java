/*
 * Shows, on its own thread, an alert that message text cannot be empty when sending or saving
 * drafts.
 */
package unnamed;

import retail.com.geodesic.controller.AppController;

final class EmptyTextAlertThread extends Thread
{
    EmptyTextAlertThread(ComposeTextBox textBox)
    {
    }

    public final void run()
    {
        AppController.instance.showAlert(
            "Text cannot be empty while sending SMS or saving Drafts.");
    }
}
