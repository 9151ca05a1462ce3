package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Backend.server;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

import org.junit.ClassRule;
import org.junit.Test;

/** Schedule jobs through the keys and the replacement server: schedule new, invalid numbers, view schedules. */
public class ScheduleJobsTest {
	@ClassRule
	public static final Backend BACKEND = new Backend(true);

	@Test
	public void scheduleNewIsStoredAndViewSchedulesPageListsIt() throws Exception {
		Phone phone = sendTo("7700900301", "447700900220");
		String expected = nextYearInGmt();
		schedule(phone);
		assertEquals("Schedule added successfully", phone.alert());
		phone.softKey(0);
		assertEquals("mundu", phone.title());

		phone.pick("View Schedules");
		phone.waitFor(() -> !phone.urls().isEmpty(), 10000);
		assertEquals("Schedules of 447700900301\n\n1. " + expected + " to +441614960102,447700900220: Hello there\n",
				fetch(phone.urls().get(0)));
	}

	@Test
	public void pastTimeIsRefusedAndInvalidNumbersAreRemovedOnYes() {
		Phone phone = sendTo("7700900302", "12345");
		phone.command("Schedule"); // the page starts at the current minute, already past
		assertEquals("Schedule time is already past.", phone.alert());
		phone.softKey(0);
		assertEquals("Schedule", phone.title());

		schedule(phone);
		assertEquals("Following contact numbers are invalid : 12345. Do you want to remove the number(s) from list?",
				phone.alert());
		phone.command("Yes");
		phone.waitFor(() -> "Send To".equals(phone.title()), 5000);
		assertTrue(phone.screen(), !phone.screen().contains("12345"));
		phone.command("Schedule");
		phone.waitFor(() -> "Schedule".equals(phone.title()), 5000);
		schedule(phone);
		assertEquals("Schedule added successfully", phone.alert());
	}

	/**
	 * A registered and logged-in phone (+44 number) on the schedule page for "Hello there" to Bob Jones, picked,
	 * and a typed number.
	 */
	private static Phone sendTo(String number, String typed) {
		Phone phone = Backend.login(Phone.start(), "44", number);
		phone.pick("Schedule New");
		phone.waitFor(() -> "Schedule New".equals(phone.title()), 5000);
		phone.type("Hello there");
		phone.command("Continue");
		phone.waitFor(() -> "Send To".equals(phone.title()), 5000);
		phone.pick("Select Contact");
		phone.waitFor(() -> "Select Contact".equals(phone.title()), 5000);
		phone.key(Phone.FIRE); // Bob Jones
		phone.command("Done");
		phone.waitFor(() -> "Send To".equals(phone.title()), 5000);
		phone.pick("Enter Number");
		phone.type(typed);
		phone.command("Done");
		phone.command("Schedule");
		phone.waitFor(() -> "Schedule".equals(phone.title()), 5000);
		return phone;
	}

	/** On the schedule page: moves down from the day to the year, takes next year, and confirms. */
	private static void schedule(Phone phone) {
		phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE).key(Phone.DOWN).key(Phone.FIRE);
		phone.command("Schedule");
		phone.waitFor(() -> phone.alert() != null, 10000);
	}

	/** This minute a year on, in GMT, as the page sends it. */
	private static String nextYearInGmt() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, 1);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(c.getTime());
	}

	/** The page the phone was asked to open, fetched from the server as the phone's browser would. */
	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()))).getInputStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
