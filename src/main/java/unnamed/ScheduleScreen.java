package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import retail.com.geodesic.controller.AppController;

/**
 * Schedule page (event 29): the user picks a date and a local time for the recipients and text of
 * the Send To screen. "Schedule" sends them with the time in GMT as "yyyy-MM-dd HH:mm"; a time
 * already past is refused before any request. "Back" drops the page and returns to Send To.
 */
public final class ScheduleScreen extends VContainer implements CommandHandler {
    private OrderedHashtable recipients;
    private String message;
    private TableColumn day, month, year, hour, minute;

    public ScheduleScreen() {
        commands = new Vector();
    }

    /**
     * Sets the pickers to the current date and time. The flag is unused (event 29 passes false).
     */
    public final void load(OrderedHashtable recipients, String message, boolean unused) {
        this.recipients = recipients;
        this.message = message;
        Calendar now = Calendar.getInstance();
        clearItems();
        setTitleAndIcon("Schedule", AppResources.iconLogo, defaultAlignment);
        addItem(new TextItem("Date (day, month, year)", "Date (day, month, year)", AppController.mainCanvas));
        day = addColumn(1, 31, now.get(Calendar.DAY_OF_MONTH));
        month = addColumn(1, 12, now.get(Calendar.MONTH) + 1);
        year = addColumn(now.get(Calendar.YEAR), 2, now.get(Calendar.YEAR));
        addItem(new TextItem("Time (hour, minute)", "Time (hour, minute)", AppController.mainCanvas));
        hour = addColumn(0, 24, now.get(Calendar.HOUR_OF_DAY));
        minute = addColumn(0, 60, now.get(Calendar.MINUTE));
        // Index 0 is the date label, so focus starts on the day.
        setFocusIndex(1);
        removePageCommands();
        commands.removeAllElements();
        commands.addElement(new Command("Schedule", Command.OK, 0));
        commands.addElement(new Command("Back", Command.BACK, 1));
        setCommands(commands, this);
    }

    /** A column of count two-digit values from first on, with value selected. */
    private TableColumn addColumn(int first, int count, int value) {
        String[] options = new String[count];
        for (int i = 0; i < count; i++) {
            options[i] = pad(first + i);
        }
        TableColumn column = new TableColumn(null, AppController.mainCanvas, options);
        column.setSelection((byte) (value - first));
        addItem(column);
        return column;
    }

    private static String pad(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    public final void commandAction(byte id, String label, byte type, Vector data) {
        if (label.equals("Back")) {
            AppController.instance.clearSchedule();
            AppController.instance.showRecipients();
        } else if (label.equals("Schedule")) {
            // A day past the month's end rolls over into the next month.
            Calendar time = Calendar.getInstance();
            time.set(Calendar.YEAR, Integer.parseInt(year.getSelectedOption()));
            time.set(Calendar.MONTH, month.getSelectedIndex());
            time.set(Calendar.DAY_OF_MONTH, day.getSelectedIndex() + 1);
            time.set(Calendar.HOUR_OF_DAY, hour.getSelectedIndex());
            time.set(Calendar.MINUTE, minute.getSelectedIndex());
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            Date date = time.getTime();
            if (date.getTime() <= System.currentTimeMillis()) {
                AppController.instance.showAlert("Schedule time is already past.");
                return;
            }
            time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            time.setTime(date);
            String schedule = time.get(Calendar.YEAR) + "-" + pad(time.get(Calendar.MONTH) + 1) + "-"
                    + pad(time.get(Calendar.DAY_OF_MONTH)) + " " + pad(time.get(Calendar.HOUR_OF_DAY))
                    + ":" + pad(time.get(Calendar.MINUTE));
            AppController.showBusy();
            AppController.instance.sendSchedule(recipients, schedule, message);
        }
    }

    /**
     * Releases the items and the schedule data; AppController.clearSchedule drops the page.
     */
    public final void dispose() {
        clearItems();
        recipients = null;
        message = null;
    }

    /**
     * Status 24 of a schedule request: offers the comma separated invalid numbers the server
     * returned for removal from the recipients (dialog 22).
     */
    public static void showDetail(String invalidNumbers) {
        AppController.instance.handleRecipientList(invalidNumbers);
    }
}
