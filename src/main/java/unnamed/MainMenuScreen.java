/*
 * Builds and drives the main menu: a list of labelled entries that open the app's features, plus
 * soft-key commands for account and app actions. The constructor sizes the list to the canvas area
 * below the title, and showMainMenu rebuilds the entries and the command set each time it is
 * called. A pick arrives either through a key (onInput) or through the Select command
 * (commandAction). Both paths end in openSelectedItem, which maps the selected label to an
 * AppController event or alert.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import retail.com.geodesic.controller.AppController;
import retail.com.geodesic.controller.MunduSMS;

public final class MainMenuScreen extends VContainer implements CommandHandler {
    /**
     * Created once in the constructor and refilled by each showMainMenu call; after that call it
     * is the container's only item.
     */
    private ItemListView menuList;

    /**
     * The list height is the canvas height minus the content top, so it fills the area under the
     * title. For example, a 320-high canvas with a content top of 40 gives a 280-pixel list. The
     * width is one pixel less than the canvas.
     */
    public MainMenuScreen() {
        try {
            this.setTitleAndIcon("mundu", AppResources.iconLogo, this.defaultAlignment);
            this.menuList = new ItemListView(AppController.mainCanvas);
            this.menuList.setHeight(FormCanvas.height - AppController.mainCanvas.getContentTop());
            this.menuList.setWidth(FormCanvas.width - 1);
            this.commands = new Vector();
        } catch (Exception ex) {}
    }

    public final void showMainMenu() {
        try {
            // Clearing first lets the method run repeatedly without stacking duplicate lists.
            this.clearItems();
            this.addItem(this.menuList);
            // Starts with capacity 1 and grows by one slot at a time.
            final Vector menuItems = new Vector(1, 1);

            // compose
            ContactItem composeItem = new ContactItem("Compose New");
            composeItem.icon = AppResources.iconCompose;
            composeItem.setBorderColor(0xffffff);
            
            // schedule new
            ContactItem scheduleItem = new ContactItem("Schedule New");
            scheduleItem.icon = AppResources.iconSchedule;
            scheduleItem.setBorderColor(0xffffff);
            
            // view schedules
            final ContactItem viewSchedulesItem = new ContactItem("View Schedules");
            viewSchedulesItem.icon = AppResources.iconViewSchedules;
            viewSchedulesItem.setBorderColor(0xffffff);

            // sent SMS
            final ContactItem sentSmsItem = new ContactItem("Sent SMS");
            sentSmsItem.icon = AppResources.iconSentSms;
            sentSmsItem.setBorderColor(0xffffff);

            // drafts
            final ContactItem draftsItem = new ContactItem("Drafts");
            draftsItem.icon = AppResources.iconDrafts;
            draftsItem.setBorderColor(0xffffff);

            // check balance
            final ContactItem checkBalanceItem = new ContactItem("Check SMS Balance");
            checkBalanceItem.icon = AppResources.iconCheckBalance;
            checkBalanceItem.setBorderColor(0xffffff);
            
            // transfer balance
            final ContactItem transferBalanceItem = new ContactItem("Transfer Balance");
            transferBalanceItem.icon = AppResources.iconTransferBalance;
            transferBalanceItem.setBorderColor(0xffffff);

            // manage contacts
            final ContactItem manageContactsItem = new ContactItem("Manage Contacts");
            manageContactsItem.icon = AppResources.iconManageContacts;
            manageContactsItem.setBorderColor(0xffffff);

            // Insertion order is display order: Compose, Schedule, View Schedules, Sent SMS and
            // Drafts, then Manage Contacts only when contactsEnabled is false, then the two
            // balance entries. The list therefore has seven or eight entries.
            menuItems.addElement(composeItem);
            menuItems.addElement(scheduleItem);
            menuItems.addElement(viewSchedulesItem);
            menuItems.addElement(sentSmsItem);
            menuItems.addElement(draftsItem);

            if (!AppResources.contactsEnabled)
                menuItems.addElement(manageContactsItem);

            menuItems.addElement(checkBalanceItem);
            menuItems.addElement(transferBalanceItem);

            this.menuList.setItems(menuItems);
            this.menuList.setPosition(0, AppController.mainCanvas.getContentTop() - 1);
        } catch (Exception ex) {}

        // Built outside the try, so the soft keys are set even if building the list items threw.
        // The canvas's command updates wait until the new set is in place.
        synchronized (FormCanvas.instance) {
            // Old page commands are removed before the vector is cleared and refilled, so no
            // command from an earlier call stays registered.
            this.removePageCommands();
            this.commands.removeAllElements();
            // The third argument is the priority. Select, priority 0, is the one devices tend to
            // place first.
            Command selCmd = new Command("Select", Command.OK, 0);
            Command inviteCmd = new Command("Invite Friend", Command.OK, 1);
            Command changePwdCmd = new Command("Change Password", Command.OK, 2);
            Command buyCmd = new Command("Buy Credits", Command.OK, 3);
            Command updateCmd = new Command("Check for Updates", Command.OK, 4);
            Command deactivateCmd = new Command("Deactivate", Command.OK, 6);
            Command aboutCmd = new Command("About mundu SMS", Command.OK, 7);
        
            // Exit uses Command.BACK with priority 8, the lowest of the set, so it maps to the
            // back key where the device has one.
            Command exitCmd = new Command("Exit", Command.BACK, 0x8);
            this.commands.addElement(exitCmd);
            this.commands.addElement(selCmd);
            this.commands.addElement(inviteCmd);
            this.commands.addElement(changePwdCmd);
            this.commands.addElement(buyCmd);
            this.commands.addElement(updateCmd);
            this.commands.addElement(deactivateCmd);
            this.commands.addElement(aboutCmd);
            // Registers all eight commands with this screen as the handler, so their labels arrive
            // in commandAction.
            this.setCommands(this.commands, this);
        }
    }
    
    /**
     * A pick is accepted from the FIRE game action, from the container's selectKey, or from the
     * raw key codes -20 and 10. If getGameAction throws, gameAction stays 0, which matches no game
     * action, so only the key-code tests can still select.
     */
    public final void onInput(int inputKey) {
        int gameAction = 0;
        try {
            gameAction = AppController.mainCanvas.getGameAction(inputKey);
        } catch (Exception ex) {ex.printStackTrace();}
        if(gameAction == Canvas.FIRE || inputKey == selectKey
                 || inputKey == -20 || inputKey == 10) {
            this.openSelectedItem();
        }
    }

    /**
     * Matches on the item's sortKey. The strings here must equal the labels passed to ContactItem
     * in showMainMenu, or the pick does nothing.
     */
    private void openSelectedItem() {

        ContactItem selectedItem = this.menuList.getSelectedItem();
        String keyLabel = selectedItem.sortKey;

        // Compose and Schedule post the same event 5 with identical arguments, except that the
        // first Integer is 1 for Compose and 7 for Schedule.
        if(keyLabel.equals("Compose New")) {
            AppController.instance.postEvent((byte) 5,
                    new Object[] { new Integer(1) ,"","","",new Integer(0)});
        } else if(keyLabel.equals("Schedule New")) {
             AppController.instance.postEvent((byte) 5,
                    new Object[] { new Integer(7) ,"","","",new Integer(0)});
        } else if(keyLabel.equals("View Schedules")) {
            AppController.instance.postEvent((byte) 30, (Object[]) null);
        } else if(keyLabel.equals("Sent SMS")) {
            // Sent SMS and Drafts check their cache first and show an alert instead of posting
            // when it is empty. Otherwise event 6 carries 0 for sent messages and 1 for drafts.
            if(MunduSMS.isSMSHistoryCacheEmpty()) {
                AppController.instance.showAlert("No Messages");
            } else {
                AppController.instance.postEvent((byte) 6,
                    new Object[] { new Integer(0) });
            }
        } else if(keyLabel.equals("Drafts")) {
            if(MunduSMS.isDraftsCacheEmpty()) {
                AppController.instance.showAlert("No Messages");
            } else {
                AppController.instance.postEvent((byte) 6,
                    new Object[] { new Integer(1) });
            }
        } else if(keyLabel.equals("Check SMS Balance")) {
            AppController.instance.postEvent((byte) 10, (Object[]) null);
        } else if(keyLabel.equals("Search")) {
            if(!MunduSMS.isSMSHistoryCacheEmpty()) {
                AppController.instance.postEvent((byte) 6,
                        new Object[] { new Integer(2) });
            } else {
                AppController.instance.showAlert("No Messages");
            }
        } else if(keyLabel.equals("Transfer Balance")) {
            AppController.instance.postEvent((byte) 17, (Object[]) null);
        } else if(keyLabel.equals("Manage Contacts")) {
            AppController.instance.postEvent((byte) 22, (Object[]) null);
        }
    }

    public final void showAbout() {
        AppController.instance.showAbout(this, null, (byte) 1);
    }

    /**
     * Only event type 1 is handled. The command labels must match the Command texts created in
     * showMainMenu exactly.
     */
    public final void commandAction(byte eventType, String command, byte disposition, Vector attachments) {
        // Events of any other type return here before any label is compared.
        if (eventType != (byte) 1) return;
        // Exit and Deactivate do not act here; they open dialogs of types 2 and 23 through
        // showDialog.
        if (command.equals("Exit")) {
           AppController.instance.showDialog((byte) 2,
                   (Object) null, (Vector) null);
        } else if (command.equals("About mundu SMS")) {
            showAbout();
        } else if (command.equals("Check for Updates")) {
            // Check for Updates calls AppController directly. Change Password, Buy Credits and
            // Invite Friend instead post events 24, 31 and 26 for the controller to handle.
            AppController.instance.checkForUpdate();
        } else if (command.equals("Change Password")) {
            AppController.instance.postEvent((byte) 24, (Object[]) null);
        } else if (command.equals("Buy Credits")) {
            AppController.instance.postEvent((byte) 31, (Object[]) null);
        } else if (command.equals("Invite Friend")) {
            AppController.instance.postEvent((byte) 26, (Object[]) null);
        } else if (command.equals("Deactivate")) {
            AppController.instance.showDialog((byte) 23, (Object) null, (Vector) null);
        } else if (command.equals("Select")) {
            // Select reuses the key path, so the soft key and FIRE open entries in the same way.
            this.openSelectedItem();
        }

    }

}
