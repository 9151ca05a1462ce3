/*
 * Coordinates the application's screens and its SMS service from one worker thread. UI code calls
 * postEvent with a byte event type and an argument array, and the entry is queued in
 * pendingEvents. run takes entries from the front in order and switches on the type: it builds
 * screens lazily, shows them through showScreen, or calls the smsService. Confirmation prompts go
 * through showDialog, which appends a null and the current canvas page to the parameter vector
 * before handing it to the canvas, and the answer comes back in commandAction, which strips those
 * two entries and acts on the dialog type. Screen objects are cached in fields and reused, while
 * the static instance and mainCanvas let other code reach the controller and the shared canvas.
 */
package retail.com.geodesic.controller;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.AccountScreen;
import unnamed.BaseItem;
import unnamed.CommandHandler;
import unnamed.ComposeTextBox;
import unnamed.ContactEntry;
import unnamed.ContactPickerScreen;
import unnamed.DraftList;
import unnamed.FormCanvas;
import unnamed.InfoAlert;
import unnamed.Menu;
import unnamed.MainMenuScreen;
import unnamed.OrderedHashtable;
import unnamed.ScheduleScreen;
import unnamed.Separators;
import unnamed.SelectedContactsUI;
import unnamed.SmsListScreen;
import unnamed.StringUtil;
import unnamed.VContainer;
import unnamed.AppResources;

/**
 * Extends Thread so that queued events are handled on the controller's own thread rather than on
 * the caller's. As a CommandHandler it is passed to the canvas in showDialog and receives the
 * chosen soft-key label in commandAction.
 */
public final class AppController extends Thread implements CommandHandler {

  /**
   * Owner object passed to the constructor; it supplies the Display and handles the account,
   * message, draft, contact and schedule operations this class forwards.
   */
  private MunduSMS smsService;

  /**
   * Set in the constructor and cleared by exitApp; queued events and dialog answers reach the
   * controller through it.
   */
  public static AppController instance;

  private Display display;

  /**
   * Holds the last Displayable that showScreen made current, excluding VContainer pages;
   * showScreen(null) shows it again.
   */
  private Displayable lastScreen;

  /**
   * The one canvas on which showScreen places every VContainer page, so switching pages changes
   * the canvas content rather than the current Displayable.
   */
  public static final FormCanvas mainCanvas = new FormCanvas();

  /**
   * Alert that showAlert uses when the canvas is not current; it is kept so that one platform
   * branch can tell whether an alert is already on screen.
   */
  private InfoAlert infoAlert;

  /**
   * FIFO queue of LogEntry objects, and also the monitor that postEvent notifies and run waits on.
   */
  private final Vector pendingEvents = new Vector();

  /**
   * Type of the entry that run is handling; only run writes it.
   */
  private byte eventType;

  /**
   * Each screen field below is built by the event or method that first needs it and then kept, so
   * its state carries over between visits.
   */
  private AccountScreen accountScreen;

  private MainMenuScreen mainMenuScreen;

  private ContactPickerScreen contactsScreen;

  private SmsListScreen messageScreen;

  private ScheduleScreen scheduleScreen;

  /**
   * Only setRecipientItem creates this screen; setRecipients, showRecipients and
   * resetRecipientScreen need it to have run first.
   */
  private SelectedContactsUI recipientScreen;

  private ComposeTextBox composeScreen;

  /**
   * Non-null from showAbout until the OK or Back answer in commandAction, and its presence is what
   * routes that answer.
   */
  private AboutScreen aboutScreen;

  public AppController(MunduSMS p_midlet) {

    // The worker thread is started before instance and smsService are assigned, so it begins
    // waiting on an empty queue while setup continues.
    this.start();
    instance = this;
    this.smsService = p_midlet;
    this.display = Display.getDisplay(this.smsService);
    try {
      BaseItem.setColors(16763904, 16763904);
      mainCanvas.enableExtendedCommands();
      // Platform names with one particular prefix leave AppResources.updating unchanged, and every
      // other platform sets it to true.
      if (!AppResources.appName.toLowerCase().startsWith("sony")) {
        AppResources.updating = true;
      }

      mainCanvas.updateSize();
      mainCanvas.loadStrings();
      mainCanvas.initialize();
      if (!AppResources.appName.toLowerCase().startsWith("nokia6630")
          && !AppResources.appName.toLowerCase().startsWith("nokia6680")
          && !AppResources.appName.toLowerCase().startsWith("nokia6681")
          && !AppResources.appName.toLowerCase().startsWith("nokia7610")
          && !AppResources.appName.toLowerCase().startsWith("nokia6600")) {
        AppResources.appName.toLowerCase().startsWith("nokia6682");
      }
      mainCanvas.setSpecialChars(AppResources.specialChars);

      // Only the exact platform name "j2me", compared in lower case, turns on canvas commands.
      if (AppResources.appName.toLowerCase().equals("j2me")) {
        mainCanvas.commandsEnabled = true;
      }
      mainCanvas.setBackgroundDisabled(true);
      mainCanvas.setFullScreenMode(false);
      try {
        FormCanvas.setPlatformName(AppResources.appName);
        // A stored username together with a non-empty session ID opens the app directly on the
        // compose screen after loading the contact list.
        if (smsService.getUsername() != null && !MunduSMS.getSessionID().equals("")) {
          Thread.sleep(500);
          AppResources.startedOnCompose = true;
          MunduSMS.readContactListData();

          // Event 5 arguments are page mode 1, empty buddy, message and recipient name, and index
          // 0 for the ComposeTextBox built on first use; case 5 in run unpacks them.
          instance.postEvent((byte) 5, new Object[] {
              new Integer(1), "", "", "", new Integer(0) });
        } else if (smsService.getUsername() == null && !MunduSMS.isTermsConditionsAgreed) {
          AppResources.startedOnCompose = false;
          this.showAccountScreen(0, null);
        } else {
          AppResources.startedOnCompose = false;
          this.showAccountScreen(1, null);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    catch (Exception e) {
      // errors while setting up the canvas are ignored
    }
  }

  /*
   * This method notifies the worker thread that an action is to be performed
   */
  public final void postEvent(byte p_eventType, Object[] p_args) {
    // LogEntry carries the event type in its type field and the arguments in args; run() reads
    // both.
    LogEntry v_entry = new LogEntry(this, p_eventType, p_args);
    // The element is added and notify is called while holding the lock that run holds during its
    // size check and wait, so a post cannot fall between that check and the wait and be missed.
    synchronized (pendingEvents) {
      pendingEvents.addElement(v_entry);
      pendingEvents.notify();
    }
  }

  /**
   * The only place that creates the recipient screen. Later calls reuse it, restarting it with the
   * given mode and message before showing it.
   */
  public final void setRecipientItem(int p_mode, String message) {
    if (recipientScreen == null) {
      recipientScreen = new SelectedContactsUI();
    }
    recipientScreen.start(p_mode, message);
    showRecipients();
  }

  /**
   * Merges the given contacts into the existing recipient screen, so setRecipientItem must have
   * run first.
   */
  public final void setRecipients(Hashtable p_contacts) {
    recipientScreen.addContacts(p_contacts);
    showRecipients();
  }

  /**
   * Puts the recipient page on the shared canvas and then refreshes its commands.
   */
  public final void showRecipients() {
    this.showScreen(recipientScreen);
    recipientScreen.updateCommands();
  }

  /*
   * Builds "name<separator>number" entries for the given comma separated numbers and asks
   * whether they should be removed as invalid
   */
  public final void handleRecipientList(String location) {
    SelectedContactsUI view = recipientScreen;
    String phoneNumber = location;
    // A null list does nothing. An empty string still opens dialog 22 with a null vector, which
    // showDialog replaces with an empty one, so the prompt reports that all numbers are invalid.
    if (phoneNumber != null) {
      Vector contactNames = null;
      if (!(phoneNumber.equals(""))) {
        contactNames = new Vector(1, 1);
        // Numbers are walked from last to first. showDialog reads its vector backwards as well, so
        // the prompt lists them in input order.
        String[] numbersArray = StringUtil.split(phoneNumber, ",");
        for (int v_ind = numbersArray.length - 1; v_ind >= 0; --v_ind) {
          // formatContactNames returns either one name or several names joined by
          // Separators.separator, and each name is paired with the number it came from.
          String v_name = view.formatContactNames(numbersArray[v_ind]);
          // A single name adds one entry even if the same entry exists already. Several names add
          // one entry per name and skip any already present; for example, names A and B for number
          // 5 give the entries B then A, each joined to 5.
          if (v_name.indexOf(Separators.separator) == -1) {
            contactNames.addElement(new StringBuffer().append(v_name).append(Separators.separator)
                .append(numbersArray[v_ind]).toString());
          }
          else {
            String[] t_names = StringUtil.split(v_name, Separators.separator);
            for (int v_ind2 = t_names.length - 1; v_ind2 >= 0; --v_ind2) {
              String v_newName = new StringBuffer().append(t_names[v_ind2]).append(
                  Separators.separator).append(numbersArray[v_ind]).toString();
              if (!contactNames.contains(v_newName)) {
                contactNames.addElement(v_newName);
              }
            }
          }
        }
      }
      // commandAction answers dialog 22 with Yes by passing this vector, once the two appended
      // entries are removed, to recipientScreen.removeContacts.
      instance.showDialog((byte) 22, null, contactNames);
    }
  }

  /**
   * VContainer pages go onto the shared canvas, which clears the busy state; the display changes
   * only when the canvas is not already current, and lastScreen stays as it is. Any other object
   * is cast to Displayable and becomes lastScreen. Null shows lastScreen again. Exceptions,
   * including a failed cast, are printed and ignored.
   */
  public final void showScreen(Object screen) {
    try {
      if (screen != null) {
        if (screen instanceof VContainer) {
          mainCanvas.setBusy(false);
          mainCanvas.setPage((VContainer) screen);
          if (!(display.getCurrent() instanceof FormCanvas)) {
            display.setCurrent(mainCanvas);
          }
          return;
        }
        Displayable screenToShow = (Displayable) screen;
        display.setCurrent(screenToShow);
        lastScreen = screenToShow;
      } else {
        this.display.setCurrent(this.lastScreen);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Does nothing until the contact picker has been created.
   */
  public final void removePickerContact(String name, String number) {
    if (contactsScreen != null)
      contactsScreen.removeContact(name, number);
  }

  /**
   * Shows the menu page first and then asks it to build the menu, which is the reverse of the
   * order used by showMainMenu and event 3.
   */
  public final void showInfo() {
    if (mainMenuScreen == null)
      mainMenuScreen = new MainMenuScreen();
    instance.showScreen(this.mainMenuScreen);
    this.mainMenuScreen.showMainMenu();
  }

  /**
   * This is the worker thread implementation. A new UI action request is taken out from the event
   * queue, processed and a response is sent to the UI.
   */
  public final void run() {
    // The loop never exits. Each pass drains the queue and then waits on pendingEvents until
    // postEvent notifies.
    while (true) {
      try {
        while (pendingEvents != null && pendingEvents.size() > 0) {
          // The head is read outside the lock and removed inside it. run is the only code that
          // removes entries, so the element read is the one removed.
          LogEntry v_entry = (LogEntry) pendingEvents.elementAt(0);
          eventType = v_entry.type;
          synchronized (pendingEvents) {
            pendingEvents.removeElementAt(0);
          }
          // Event types without a case here are removed from the queue and ignored.
          switch (eventType) {
            case 2:
              showAccountScreen(1, null);
              break;
            case 3:
              if (mainMenuScreen == null)
                mainMenuScreen = new MainMenuScreen();
              mainMenuScreen.showMainMenu();
              instance.showScreen(this.mainMenuScreen);
              break;
            case 4:
              if (contactsScreen == null)
                contactsScreen = new ContactPickerScreen();
              // Event 4 arguments are [0], the message text, and [1], an Integer mode narrowed to
              // a byte.
              contactsScreen.setMode(((Integer) v_entry.args[1]).byteValue());
              contactsScreen.setMessage((String) v_entry.args[0]);
              instance.showScreen(this.contactsScreen);
              break;
            case 5:
              // Event 5 arguments are [0] page mode, [1] buddy, [2] message, [3] recipient name
              // and [4] an Integer index. The index is used only when the compose box is first
              // built, and later events reuse the existing box.
              Integer pageInt = (Integer) v_entry.args[0];
              String p_buddy = (String) v_entry.args[1];
              String p_message = (String) v_entry.args[2];
              String p_rName = (String) v_entry.args[3];
              Integer ind = (Integer) v_entry.args[4];
              if (composeScreen == null)
                composeScreen = new ComposeTextBox(ind.intValue());
              composeScreen.setContent(p_buddy, p_message, p_rName);
              composeScreen.setMode(pageInt.intValue());
              instance.showScreen(this.composeScreen);
              break;
            case 6:
              if (this.messageScreen == null)
                this.messageScreen = new SmsListScreen();
              // Event 6 argument [0] is the list mode. Here load receives false and null, whereas
              // showMessageList passes true and a message vector.
              Integer v_mode = (Integer) v_entry.args[0];
              messageScreen.load(v_mode.intValue(), false, null);
              instance.showScreen(this.messageScreen);
              break;
            case 9:
              Integer v_screenIndex = (Integer) v_entry.args[0];
              Vector saveAccount_data = (Vector) v_entry.args[1];
              // Event 9 arguments are [0], an Integer account page index, and [1], a Vector handed
              // to that page, which may be null.
              this.showAccountScreen(v_screenIndex.intValue(), saveAccount_data);
              break;
            case 10:
              // The canvas is made current before the balance request is sent.
              display.setCurrent(mainCanvas);
              smsService.getBalance();
              break;
            case 11:
              // Event 11 passes a recipients table and two strings to sendSMS unchanged.
              smsService.sendSMS((OrderedHashtable) v_entry.args[0], (String) v_entry.args[1],
                  (String) v_entry.args[2]);
              break;
            case 12:
              // When args is present, [2] is the contacts vector used to refresh icons and must be
              // non-null. [3] is an optional vector of invalid-number texts, each shown as an
              // alert. Both vectors are emptied afterwards. A null args array instead reloads the
              // message list in its current mode, which needs messageScreen to exist.
              if (v_entry != null && v_entry.args != null) {
                Vector v_tempContacts = (Vector) v_entry.args[2];
                if (this.messageScreen != null) {
                  this.messageScreen.refreshIcons(v_tempContacts);
                }
                Vector invalidNumbers;
                if ((invalidNumbers = (Vector) v_entry.args[3]) != null) {
                  int count = invalidNumbers.size();
                  for (int i = 0; i < count; i++) {
                    // Each showAlert call sleeps for half a second when the canvas is not current,
                    // so a long list of invalid numbers holds up the worker for that long per
                    // entry.
                    this.showAlert(invalidNumbers.elementAt(i).toString());
                  }
                  invalidNumbers.removeAllElements();
                  invalidNumbers = null;
                }
                v_tempContacts.removeAllElements();
                v_tempContacts = null;
              } else {
                this.messageScreen.load(this.messageScreen.currentMode(), false, null);
              }
              break;
            case 13:
              // The busy indicator stays on for the whole contact refresh, which runs on this
              // worker thread.
              AppController.showBusy();
              smsService.refreshContacts();
              AppController.hideBusy();
              break;
            case 17:
              this.showAccountScreen(3, null);
              break;
            case 18:
              // Event 18 arguments come from dialog 5's params in the same order; the confirmation
              // text shows [1] after the currency and [0] as the destination.
              smsService.transferBalance((String) v_entry.args[0], (String) v_entry.args[1]);
              break;
            case 20:
              // A failed login reopens account page 1, restores the saved credentials and resets
              // scrolling, then shows the alert.
              this.showAccountScreen(1, null);
              accountScreen.restoreCredentials();
              mainCanvas.resetScroll();
              instance.showAlert("Incorrect mobile number or password.");
              break;
            case 21:
              if (contactsScreen == null)
                contactsScreen = new ContactPickerScreen();
              // Shows the picker in the mode it already has, whereas event 22 forces mode 1.
              contactsScreen.setMode(contactsScreen.getMode());
              instance.showScreen(this.contactsScreen);
              break;
            case 22:
              if (contactsScreen == null)
                contactsScreen = new ContactPickerScreen();
              contactsScreen.setMode((byte) 1);
              instance.showScreen(this.contactsScreen);
              break;
            case 24:
              this.showAccountScreen(7, null);
              break;
            case 25:
              smsService.changePassword((String) v_entry.args[0]);
              break;
            case 26:
              this.showAccountScreen(8, null);
              break;
            case 27:
              smsService.inviteFriend((String) v_entry.args[0]);
              break;
            case 28:
              smsService.forgotPassword((String) v_entry.args[0]);
              break;
            case 29:
              // Event 29 arguments are [0], the schedule requests, and [1], a URL string; both go
              // to ScheduleScreen.load, and the screen is built on first use.
              OrderedHashtable requests = (OrderedHashtable) v_entry.args[0];
              String url = (String) v_entry.args[1];
              if (this.scheduleScreen == null)
                scheduleScreen = new ScheduleScreen();
              scheduleScreen.load(requests, url, false);
              showScreen(scheduleScreen);
              break;
            case 30:
              smsService.viewSchedules();
              break;
            case 31:
              smsService.buyCredits();
              break;
            case 32:
              smsService.deactivate();
              break;
          }
        }
        try {
          // The worker waits only when the queue is empty, and it checks while holding the lock,
          // so an event posted during processing is handled on the next pass instead of being
          // slept past.
          synchronized (pendingEvents) {
            if (pendingEvents.size() == 0)
              pendingEvents.wait();
          }
        }
        catch (Exception te) {
          System.out.println("Exception In Wait..........".concat(te.toString()));
        }
      }
      catch (Throwable th) {
        // Any Throwable from an event is printed and the loop carries on. It waits only when
        // nothing else is queued, so the remaining events are still handled.
        th.printStackTrace();
        if (pendingEvents != null && pendingEvents.size() == 0) {
          try {
            synchronized (pendingEvents) {
              if (pendingEvents.size() == 0)
                pendingEvents.wait();
            }
          }
          catch (Exception te) {
            System.out.println("Exception In Wait..........".concat(te.toString()));
          }
        }
      }
    }
  }

  /**
   * Returns the display to the canvas only while the canvas has painting suppressed; otherwise the
   * current Displayable stays.
   */
  public final void showMainIfIdle() {
    if (mainCanvas.isPaintSuppressed()) {
      display.setCurrent(mainCanvas);
    }
  }

  /**
   * These static accessors pass straight through to the service's static caches.
   */
  public static OrderedHashtable getContactsCache() {
    return MunduSMS.getContactsCache();
  }

  public static OrderedHashtable getSMSCache() {
    return MunduSMS.getSMSCache();
  }

  /**
   * Dialog results arrive with id 2, and dialog type 6 is ignored. Any other id answered with "OK"
   * or "Back" returns from the about screen opened by showAbout.
   */
  public final void commandAction(byte id, String p_response, byte p_dialogType, Vector p_params) {
    // Dialog answers arrive with id 2. For dialog type 6 the method does nothing, neither
    // stripping the params nor handling the answer.
    if (id == 2) {
      if (p_dialogType != 6) {
        // The dialog appended a placeholder and the page shown before it
        Object p = p_params.elementAt((p_params.size() - 1));
        // p is the last element, the page that was current when the dialog opened. It is removed,
        // then the null placeholder is removed, leaving only the caller's entries from index 0.
        p_params.removeElementAt((p_params.size() - 1));
        p_params.elementAt(p_params.size() - 1);
        p_params.removeElementAt((p_params.size() - 1));
        // Cases set this flag when they should end with canvas painting turned back on.
        boolean v_resume = false;
        switch (p_dialogType) {
          case 2:
            // OK exits the application. Cancel returns to the page that was current when the
            // prompt opened.
            if (p_response.equals("OK")) {
              instance.exitApp();
            } else {
              if (p_response.equals("Cancel")) {
                instance.showScreen(p);
              }
            }
            break;
          case 3:
            if (p_response.equals("OK")) {
              // On OK, list modes 0 and 2 remove the marked messages, mode 1 sends the selected
              // drafts, and other modes do nothing. Cancel unmarks everything, resets the
              // selection and redraws.
              if (messageScreen.currentMode() != 0 && messageScreen.currentMode() != 2) {
                if (messageScreen.currentMode() == 1) {
                  messageScreen.sendSelectedDrafts();
                }
              } else {
                messageScreen.removeMarked();
              }
            } else if (p_response.equals("Cancel")) {
              messageScreen.setAllMarked(false);
              messageScreen.resetSelection();
              messageScreen.refresh2();
            }
            break;
          case 4:
            if (p_response.equals("OK")) {
              // On OK, mode 1 deletes every draft and queues the main menu, modes 0 and 2 clear
              // the list, and other modes do nothing.
              if (messageScreen.currentMode() != 0 && messageScreen.currentMode() != 2) {
                if (messageScreen.currentMode() == 1) {
                  SmsListScreen v_screen = messageScreen;
                  instance.smsService.deleteAllFromDraftsCache();
                  v_screen.refresh2();
                  instance.postEvent((byte) 3, null);
                }
              } else {
                messageScreen.clearAll();
              }
            } else if (p_response.equals("Cancel")) {
              messageScreen.setAllMarked(false);
              messageScreen.resetSelection();
              messageScreen.refresh2();
            }
            break;
          case 5:
            if (p_response.equals("OK")) {
              // The menu is shown before the transfer is queued, so the transfer runs later on the
              // worker thread with the menu already on screen.
              instance.showMainMenu();
              instance.postEvent((byte) 18, new Object[] {
                  p_params.elementAt(0), p_params.elementAt(1) });
            }
            break;
          case 7:
            if (p_response.equals("Yes")) {
              // Entries 0 and 1 are the first two arguments of showDraftPrompt, used here as the
              // number and the message text. An empty entry 0 adds a new draft; otherwise
              // replaceDraft receives both.
              String phoneNumber = (String) p_params.elementAt(0);
              String message = (String) p_params.elementAt(1);
              if (phoneNumber.equals("")) {
                instance.addDraft(message);
              } else {
                instance.replaceDraft(phoneNumber, message);
              }
            }
            // This runs for Yes and No alike. From-screen 5 queues the main menu, 1 reloads and
            // shows the drafts list in mode 1, 0 or 2 shows the message list again, and any other
            // value changes nothing.
            int p_fromScreen = ((Integer) p_params.elementAt(2)).intValue();
            if (p_fromScreen == 5) {
              this.postEvent((byte) 3, null);
            } else if (p_fromScreen == 1) {
              messageScreen.load(1, false, null);
              instance.showScreen(messageScreen);
            } else if (p_fromScreen == 0 || p_fromScreen == 2) {
              instance.showScreen(messageScreen);
            }
            break;
          case 8:
            if (p_response.equals("Cancel")) {
              this.postEvent((byte) 3, null);
            }
            break;
          case 9:
            if (p_response.equals("OK")) {
              // Deleting all saved contacts reloads and repaints the picker, which must already
              // exist.
              ContactPickerScreen v_contacts = contactsScreen;
              instance.smsService.deleteAllSavedContacts();
              v_contacts.loadContacts();
              v_contacts.updateCommands();
              v_contacts.repaintScreen();
              v_resume = true;
            }
            break;
          case 10:
            // Update prompts turn painting back on whatever the answer. Cancel on dialog 10 opens
            // dialog 21 to ask about later reminders.
            v_resume = true;
            if (p_response.equals("Update")) {
              smsService.onUpdateRequested();
            } else if (p_response.equals("Cancel")) {
              this.showDialog((byte) 21, null, null);
            }
            break;
          case 11:
            v_resume = true;
            if (p_response.equals("Update")) {
              smsService.onUpdateRequested();
            } else if (p_response.equals("Exit")) {
              smsService.exit();
            }
            break;
          case 12:
            v_resume = true;
            if (p_response.equals("Exit")) {
              smsService.exit();
            }
            break;
          case 13:
            if (p_response.equals("OK")) {
              messageScreen.deleteSelected();
              v_resume = true;
            }
            break;
          case 15:
            if (p_response.equals("OK")) {
              // OK stores the picker's selection, clears it and reloads the list. Cancel only
              // clears the selection.
              contactsScreen.persistSelection();
              contactsScreen.clearSelected();
              contactsScreen.loadContacts();
              contactsScreen.updateCommands();
              v_resume = true;
            } else if (p_response.equals("Cancel")) {
              contactsScreen.clearSelected();
            }
            break;
          case 16:
            if (p_response.equals("OK")) {
              instance.postEvent((byte) 25, new Object[] { p_params.elementAt(0) });
            }
            break;
          case 17:
            if (p_response.equals("Yes")) {
              // Deletes the contact by name with an empty number, then shows the picker again
              // through event 21.
              this.deleteSavedContact(p_params.elementAt(0).toString(), "");
              this.postEvent((byte) 21, null);
            }
            break;
          case 18:
            if (p_response.equals("Yes")) {
              instance.showMainMenu();
              instance.postEvent((byte) 27, new Object[] { p_params.elementAt(0) });
            }
            break;
          case 19:
            if (p_response.equals("Yes")) {
              this.deleteSavedContact(p_params.elementAt(0).toString(), "");
              // accountScreen must exist here, since saveEntries is called on it without a check.
              accountScreen.saveEntries();
              this.postEvent((byte) 21, null);
            }
            break;
          case 21:
            System.out.println("p_response ::: " + p_response);
            // Both answers turn off the upgrade check and save the flags. Cancel also sets the
            // remind-later flag, while OK clears it.
            if (p_response.equals("Cancel")) {
              MunduSMS.m_remindToUpdateLater = true;
              MunduSMS.m_checkForUpgrade = false;
              MunduSMS.writeTermsAndUpdateFlag();
            }

            else if (p_response.equals("OK")) {
              MunduSMS.m_remindToUpdateLater = false;
              MunduSMS.m_checkForUpgrade = false;
              MunduSMS.writeTermsAndUpdateFlag();
            }
            break;
          case 22:
            if (p_response.equals("Yes")) {
              // p_params now holds only the name-and-number entries from handleRecipientList,
              // because the two appended entries were removed above.
              recipientScreen.removeContacts(p_params);
            } else if (p_response.equals("No")) {
              // nothing to do here
            }
            break;
          case 23:
            if (p_response.equals("OK")) {
              // Deactivation runs later on the worker thread as event 32.
              instance.postEvent((byte) 32, null);
            } else if (p_response.equals("Cancel")) {
              // nothing to do here
            }
            break;
        }
        if (v_resume) {
          mainCanvas.setPaintSuppressed(false);
        }
        return;
      }
    } else if ((p_response.equals("OK") || p_response.equals("Back")) && aboutScreen != null) {
      // Returns to the page saved by showAbout and runs its onShow again. It then drops the
      // about screen, so the next showAbout builds a new one, and shows the alerts held back
      // meanwhile.
      showScreen(aboutScreen.getParent());
      aboutScreen.getParent().onShow();
      aboutScreen = null;
      mainCanvas.setAlertsSuppressed(false);
      mainCanvas.showNextAlert();
    }
  }

  /**
   * Does nothing until the picker has been created.
   */
  public final void reloadContacts() {
    if (contactsScreen != null)
      contactsScreen.loadContacts();

  }

  /**
   * Drops the display, the cached screens and the static instance, then asks the owner to destroy
   * the app; any later call made through instance would find it null.
   */
  public final void exitApp() {
    this.display = null;
    this.lastScreen = null;
    this.infoAlert = null;
    this.accountScreen = null;
    this.composeScreen = null;
    this.mainMenuScreen = null;
    this.messageScreen = null;
    this.contactsScreen = null;
    instance = null;
    this.aboutScreen = null;
    this.smsService.callDestroyApp();
  }

  /**
   * Does nothing until the picker has been created.
   */
  public final void scrollContacts() {
    if (contactsScreen != null)
      contactsScreen.reset();
  }

  /**
   * Switches to the canvas so the prompt is drawn there. The params become [p_name, p_number,
   * Integer p_fromScreen], which dialog 7 reads back in commandAction.
   */
  public final void showDraftPrompt(String p_name, String p_number, byte p_type, int p_fromScreen) {
    display.setCurrent(mainCanvas);
    Vector v_params = new Vector();
    v_params.addElement(p_name);
    v_params.addElement(p_number);
    v_params.addElement(new Integer(p_fromScreen));
    this.showDialog((byte) 7, null, v_params);
  }

  /**
   * Builds the prompt text and soft-key labels for the dialog type, appends a null and the current
   * page to the params, and asks the canvas to show the prompt. The left key defaults to OK and
   * the right key to Cancel. A type without a case gets empty text and those default keys.
   */
  public final void showDialog(byte p_dialogType, Object p_item, Vector p_params) {
    try {
      Menu v_manager = new Menu(null);
      String v_rightSoftKey = "Cancel", v_leftSoftKey = "OK";
      // Captured before anything changes so that commandAction can return to this page.
      VContainer v_shown = mainCanvas.getPage();
      StringBuffer v_buffer = new StringBuffer();
      // A null params vector becomes an empty one because two trailing entries are appended to it
      // below.
      if (p_params == null) {
        p_params = new Vector();
      }
      switch (p_dialogType) {
        case 2:
          v_buffer.append("Exit mundu SMS?");
          break;
        case 3:
          v_buffer.append("Delete selected message(s)?");
          break;
        case 4:
          v_buffer.append("Delete all messages?");
          break;
        case 5:
          // The text puts entry 1 after the currency and entry 0 as the destination, so callers
          // must supply both entries.
          v_buffer.append("Proceed with transfer of ").append(MunduSMS.getCurrency()).append(" ")
              .append(p_params.elementAt(1)).append(" to ").append(p_params.elementAt(0)).append("?");
          break;
        case 7:
          v_buffer.append("Save to Drafts?");
          v_rightSoftKey = "No";
          v_leftSoftKey = "Yes";
          break;
        case 8:
          v_buffer.append("Do you want to send blank SMS?");
          break;
        case 9:
          v_buffer.append("Delete all saved contacts?");
          break;
        case 10:
          v_leftSoftKey = "Update";
          v_rightSoftKey = "Cancel";
          v_buffer.append("New version is available. Download now.");
          break;
        case 11:
          v_leftSoftKey = "Update";
          v_rightSoftKey = "Exit";
          v_buffer
              .append("Critical application update available! You must update now to continue using the application.");
          break;
        case 12:
          v_leftSoftKey = "Exit";
          // An empty right label still adds a second menu item; only null, as in type 20, leaves
          // it out.
          v_rightSoftKey = "";
          v_buffer
              .append("Authentication failed. You have exceeded the maximum number of authentication tries and are not authorized to use this application.");
          break;
        case 13:
          v_buffer.append(new StringBuffer().append("Delete messages for contact ").append(
              p_params.elementAt(0)).toString());
          break;
        case 14:
          v_buffer.append("Reset password?");
          break;
        case 15:
          v_buffer.append("Are you sure you want to proceed?");
          break;
        case 16:
          v_buffer.append("Are you sure you want to proceed?");
          break;
        case 17:
          v_leftSoftKey = "Yes";
          v_rightSoftKey = "No";
          v_buffer.append("No numbers added. Delete contact?");
          break;
        case 18:
          v_leftSoftKey = "Yes";
          v_rightSoftKey = "No";
          v_buffer.append("Are you sure you want to proceed?");
          break;
        case 19:
          v_leftSoftKey = "Yes";
          v_rightSoftKey = "No";
          v_buffer.append("Contacts will be overwritten are you sure to proceed?");
          break;
        case 20:
          v_leftSoftKey = "OK";
          v_rightSoftKey = null;
          v_buffer
              .append("Request queued. You will be notified when the request is serviced.");
          break;
        case 21:
          v_leftSoftKey = "OK";
          v_rightSoftKey = "Cancel";
          v_buffer.append("Do not remind me of this update again. I will update manually.");
          break;
        case 22:
          v_leftSoftKey = "Yes";
          v_rightSoftKey = "No";
          // An empty vector, as handleRecipientList produces for an empty string, is treated as
          // every number being invalid.
          if (p_params.isEmpty()) {
            v_buffer
                .append("All the numbers are invalid. Do you want to remove the number(s) from list?");
          } else {
            int count = p_params.size();
            StringBuffer message = new StringBuffer();
            String data = null;
            // Entries are read from last to first, which undoes the reverse order
            // handleRecipientList built them in. A name equal to its number is shown once;
            // otherwise the entry appears as name(number). For example, [B with 2, A with 1] reads
            // as A(1),B(2), and the trailing comma is removed after the loop.
            for (int i = count - 1; i >= 0; i--) {
              data = (String) p_params.elementAt(i);
              String[] duet = StringUtil.split(data, Separators.separator);
              // Each entry must contain the separator; otherwise duet has no second element.
              if (duet[0].equals(duet[1])) {
                message.append(duet[0]).append(",");
              } else {
                message.append(duet[0]).append("(").append(duet[1]).append(")").append(",");
              }
            }
            message.deleteCharAt(message.length() - 1);
            v_buffer.append(new StringBuffer().append(
                "Following contact numbers are invalid : ").append(message).append(".").append(" ")
                .append("Do you want to remove the number(s) from list?").toString());
          }
          break;
        case 23:
          v_buffer.append("Deactivate account? All data will be erased.");
          break;
      }
      // These are the two trailing entries that commandAction removes before it reads the caller's
      // params.
      p_params.addElement(null);
      p_params.addElement(v_shown);
      showMainIfIdle();
      v_manager.addItem(v_leftSoftKey);
      if (v_rightSoftKey != null) {
        v_manager.addItem(v_rightSoftKey);
      }
      // This controller is passed as the handler, so the chosen label, this type and the params
      // vector come back through commandAction.
      mainCanvas.showAlert(p_dialogType, v_buffer.toString(), v_manager, this,
          v_leftSoftKey, v_rightSoftKey, p_params);
      mainCanvas.repaint();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Shows the message on the canvas when it is current, otherwise as a separate alert
  public final void showAlert(String p_message) {
    try {
      if (display.getCurrent() instanceof FormCanvas) {
        mainCanvas.showOkAlert(p_message);
        showMainIfIdle();
        return;
      }
      try {
        Thread.sleep(500); // short delay before showing the alert
        // On platforms whose name has one particular prefix, a new message is dropped while an
        // earlier InfoAlert is still current. Everywhere else, a fresh alert replaces any earlier
        // one.
        if (AppResources.appName.toLowerCase().startsWith("jbed")) {
          if (this.infoAlert != null) {
            if (display.getCurrent() instanceof InfoAlert)
              return;
            else
              this.infoAlert = null;
          }
        }
        this.infoAlert = new InfoAlert();
        this.infoAlert.setString(p_message);
        this.infoAlert.setTimeout(Alert.FOREVER);
        display.setCurrent(this.infoAlert);
      }
      catch (InterruptedException e) {
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates the account screen on first use, opens the requested page with the given params, and
   * shows it on the canvas.
   */
  public final void showAccountScreen(int v_screenIndex, Vector p_params) {
    if (accountScreen == null)
      accountScreen = new AccountScreen();

    if (p_params == null) {
      accountScreen.open(v_screenIndex, null);
    } else {
      accountScreen.open(v_screenIndex, p_params);

    }
    showScreen(accountScreen);
  }

  /**
   * Opens account page 10 on the shared account screen, creating it if needed.
   */
  public final void showSearchResults(int p_mode) {
    if (this.accountScreen == null) {
      this.accountScreen = new AccountScreen();
    }
    accountScreen.open(10, null);
    showScreen(this.accountScreen);
  }

  /**
   * Ignored until the account screen exists.
   */
  public final void setAccountReturnScreen(String p_item, VContainer p_returnPage) {
    if (accountScreen != null) {
      accountScreen.setReturnScreen(p_item, p_returnPage);
    }
  }

  public final void openEula(String phone) {
    this.smsService.openEULA(phone);
  }

  public final void checkForUpdate() {
    this.smsService.checkUpdate();
  }

  public final void showMainMenu() {
    if (this.mainMenuScreen == null)
      this.mainMenuScreen = new MainMenuScreen();
    mainMenuScreen.showMainMenu();
    showScreen(this.mainMenuScreen);
  }

  /**
   * If messageScreen is still null, showScreen(null) shows lastScreen again instead.
   */
  public final void showMessageScreen() {
    showScreen(this.messageScreen);
  }

  /**
   * Does nothing until the message list screen exists.
   */
  public final void refreshMessages() {
    if (messageScreen != null)
      messageScreen.clearLists();

  }

  /**
   * If composeScreen is still null, showScreen(null) shows lastScreen again instead.
   */
  public final void showComposeScreen() {
    showScreen(this.composeScreen);
  }

  public final String getUsername() {
    return smsService.getUsername();
  }

  public static String getCurrency() {
    return MunduSMS.getCurrency();
  }

  public final String getPassword() {
    return smsService.getPassword();
  }

  /**
   * Repaints before setting the busy flag. hideBusy and showScreen for VContainer pages both clear
   * it.
   */
  public static void showBusy() {
    mainCanvas.repaint();
    mainCanvas.setBusy(true);

  }

  public static void hideBusy() {
    mainCanvas.setBusy(false);
  }

  public static DraftList getDraftsCache() {
    return MunduSMS.getDraftsCache();
  }

  public final void replaceDraft(String phoneNumber, String message) {
    smsService.replaceDraftInDraftsCache(phoneNumber, message);
  }

  public final void addDraft(String message) {
    smsService.addDraftInDraftsCache(message);
  }

  public final void deleteDrafts(Vector p_indices) {
    smsService.deleteDraftFromDraftsCache(p_indices);
  }

  public final void deleteAllFromSmsCache() {
    smsService.deleteAllFromSMSCache();
  }

  public final void deleteSmsFromHistory(Hashtable p_table) {
    smsService.deleteSMSFromSMSHistory(p_table);
  }

  public final void deleteSmsHistoryForBuddy(String p_buddyNode) {
    smsService.deleteSMSHistoryForThisBuddyNode(p_buddyNode);
  }

  public final void deleteContacts(Hashtable contacts) {
    smsService.deleteContacts(contacts);
  }

  /**
   * Reuses an existing about screen and hands it the page passed in. commandAction later returns
   * to aboutScreen.getParent() on OK or Back.
   */
  public final void showAbout(VContainer promptScreen, String htmlUrl, byte type) {
    if (this.aboutScreen == null) {
      this.aboutScreen = new AboutScreen(this);
    }
    this.aboutScreen.showDialogResult(promptScreen, null, (byte) 1);
  }

  /**
   * The next call to showAccountScreen or showSearchResults builds a new account screen.
   */
  public final void clearAccountScreen() {
    this.accountScreen = null;
  }

  public final void storeContact(String name, String number, String type) {
    smsService.storeContactInSavedContactsCacheFromManageContacts(name, number, type);
  }

  public final void deleteSavedContact(String name, String number) {
    smsService.deleteSavedContact(name, number);
  }

  public final boolean isContactSaved(String p_identifier) {
    return smsService.isSavedContactAlreadyPresent(p_identifier);
  }

  public final void editContactName(String p_oldName, String p_newName, String p_number) {
    smsService.editNameOfSavedContactInSMSHistory(p_oldName, p_newName, p_number);
  }

  public static void registerUser(String mobile) {
    MunduSMS.register(mobile);
  }

  public static void loginUser(String mobile, String password, boolean isInitial) {
    MunduSMS.login(mobile, password, false);
  }

  /**
   * Always loads mode 0 filtered by messages. alertText must not be null; a non-empty value is
   * shown as an alert after the list.
   */
  public final void showMessageList(int p_mode, String alertText, Vector messages) {
    if (this.messageScreen == null)
      this.messageScreen = new SmsListScreen();
    this.messageScreen.load(0, true, messages);
    instance.showScreen(this.messageScreen);
    if (alertText.length() > 0)
      showAlert(alertText);
  }

  public final void sendSchedule(OrderedHashtable params, String dateTime, String url) {
    smsService.sendAddScheduleOnNetwork(params, dateTime, url);
  }

  public final void updateMessage(String p_oldName, String p_newName, String p_number) {
    if (messageScreen != null) {
      messageScreen.renameItem(p_oldName, p_newName, p_number);
    }
  }

  public final ContactEntry getContactInfo(String name, String number) {
    return smsService.getContactInfoForContactName(name, number);
  }

  /**
   * Requires the picker to exist already.
   */
  public final void addPickerContact(String p_name, String p_number, String p_type) {
    contactsScreen.addContact(p_name, p_number, p_type);
  }

  public static String getNoTypeString(int k) {
    return MunduSMS.getStringForNoType(k);
  }

  /**
   * Returns null until setRecipientItem has run.
   */
  public final OrderedHashtable getSelectedRecipient() {
    if (recipientScreen == null)
      return null;
    return recipientScreen.getSelectedContacts();
  }

  public final void showScheduleDetail(String text) {
    ScheduleScreen.showDetail(text);
  }

  /**
   * Requires a schedule screen to exist. Once it is cleared, event 29 builds a new one.
   */
  public final void clearSchedule() {
    scheduleScreen.dispose();
    scheduleScreen = null;
  }

  /**
   * Requires setRecipientItem to have run first.
   */
  public final void resetRecipientScreen() {
    recipientScreen.resetContacts();
  }

  public final void requestSchedulePage(String url) {
    smsService.requestSchedulePage(url);
  }

  public final void refreshMessagesSafe() {
    if (messageScreen != null) {
      messageScreen.sortByContact();
    }
  }

  /**
   * These static accessors let other classes in the package read and replace aboutScreen;
   * setPromptScreen returns the value it stored.
   */
  static AboutScreen getPromptScreen(AppController c) {
    return c.aboutScreen;
  }

  static AboutScreen setPromptScreen(AppController controller, AboutScreen promptScreen) {
    controller.aboutScreen = promptScreen;
    return promptScreen;
  }

}
