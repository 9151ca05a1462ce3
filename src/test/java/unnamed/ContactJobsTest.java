/*
 * Runs the contact jobs through the keys: adding, editing and deleting saved contacts in Manage
 * Contacts, and listing the phone book in the recipient picker. Phone book tests write a temporary
 * file, name it in system properties before Phone.start, and the @After clears both properties, so
 * a test that needs no phone book gets the JSR-75 alert. The helpers read the picker's page by
 * reflection: each group's sortKey is a contact's name and its children's sortKeys are that
 * contact's numbers. next() hands each test its own account number on the class's shared server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Backend.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

import backend.BackendServer;

/**
 * Contact jobs, logged in through the replacement server: saved contacts (no phone book) in Manage Contacts, and
 * the phone book read through the PIM stand-in.
 */
public class ContactJobsTest {
	/**
	 * The MIDlet class whose static methods the tests call inside the phone's class loader.
	 */
	private static final String MS = "retail.com.geodesic.controller.MunduSMS";
	@ClassRule
	public static final Backend BACKEND = new Backend(false);
	/**
	 * Counter behind next(), so no two tests log in the same number.
	 */
	private static int numbers;
	/**
	 * Kept static so a test can rewrite the phone book after the phone has read it.
	 */
	private static File book;

	/** A phone with the phone book holding these lines, logged in, on the recipient picker (Compose New, Select Contact). */
	private static Phone pickerWithPhoneBook(String lines) throws Exception {
		book = File.createTempFile("contacts", ".txt");
		book.deleteOnExit();
		Files.write(book.toPath(), lines.getBytes(StandardCharsets.UTF_8));
		// Set before the phone starts, so the app finds the phone book.
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("pim.contacts", book.getPath());
		Phone p = Backend.login(Phone.start(), "91", next());
		p.pick("Compose New");
		// Waits for the Continue command rather than a title.
		p.waitFor(() -> p.softKeys().contains("Continue"), 5000).type("hi").command("Continue");
		waitTitle(p, "Send To").pick("Select Contact");
		return waitTitle(p, "Select Contact");
	}

	@After
	public void noPhoneBook() {
		System.clearProperty("microedition.pim.version");
		System.clearProperty("pim.contacts");
	}

	@Test
	public void withoutPhoneBookAddContactStoresItAndYesOverwritesAnExistingName() {
		Phone p = Phone.start();
		// With no phone book property set, the app warns at start.
		assertEquals("Alert: Cannot read contacts. Phone does not support required JSR-75.", p.alert());
		manageContacts(Backend.login(p, "91", next()));
		// Mobile "12345678", Work empty, Home "24681357": the contact gets two numbers.
		add(p, "ann", "12345678", "", "24681357");
		assertEquals(Arrays.asList("ann"), listed(p));
		assertEquals(Arrays.asList("12345678", "24681357"), numbers(p, "ann"));
		// Saving "ann" again with only Work "13572468" asks before overwriting; after Yes, that
		// one number replaces both old ones rather than joining them.
		add(p, "ann", "", "13572468");
		assertEquals("Contacts will be overwritten are you sure to proceed?", p.alert());
		p.command("Yes");
		waitTitle(p, "Manage Contacts");
		assertEquals(Arrays.asList("ann"), listed(p));
		assertEquals(Arrays.asList("13572468"), numbers(p, "ann"));
	}

	@Test
	public void editContactRenamesItWithItsHistoryAndClearingEveryNumberAsksToDelete() {
		Phone p = manageContacts(Backend.login(Phone.start(), "91", next()));
		add(p, "ann", "12345678");
		// Compose New in Manage Contacts sends to the highlighted contact, ann.
		p.command("Compose New");
		p.waitFor(() -> p.softKeys().contains("Send"), 5000).type("hi").command("Send");
		p.waitFor(() -> "Sent SMS".equals(p.title()), 5000);
		p.command("Back");
		manageContacts(waitTitle(p, "mundu"));
		// Erases the 3 letters of "ann", types "bob", keeps Mobile (null) and sets Work.
		edit(p, 3, "bob", null, "24681357");
		assertEquals(Arrays.asList("bob"), listed(p));
		assertEquals(Arrays.asList("12345678", "24681357"), numbers(p, "bob"));
		// Keeps the name and empties both numbers, which the app treats as a delete.
		edit(p, 0, null, "", "");
		assertEquals("No numbers added. Delete contact?", p.alert());
		p.command("Yes");
		waitTitle(p, "Manage Contacts");
		assertEquals(new ArrayList<String>(), listed(p));
		waitTitle(p.command("Back"), "mundu").pick("Sent SMS");
		String sent = waitTitle(p, "Sent SMS").screen();
		// The SMS sent to ann is now listed under bob, and deleting the contact left that name in
		// place.
		assertTrue(sent, sent.startsWith("bob\n") && !sent.contains("ann"));
	}

	@Test
	public void deleteRemovesTheMarkedContactAndDeleteAllRemovesEvery() {
		Phone p = manageContacts(Backend.login(Phone.start(), "91", next()));
		add(p, "ann", "12345678");
		add(p, "bob", "24681357");
		add(p, "cat", "13572468");
		// One DOWN from the list's start highlights bob.
		p.key(Phone.DOWN);
		assertEquals("bob\n24681357", p.focused());
		p.command("Delete");
		assertEquals("Are you sure you want to proceed?", p.alert());
		p.command("OK");
		assertEquals(Arrays.asList("ann", "cat"), listed(p));
		p.command("Delete All Saved Contacts");
		assertEquals("Delete all saved contacts?", p.alert());
		p.command("OK");
		assertEquals(new ArrayList<String>(), listed(p));
		assertTrue(p.screen().contains("No contacts added."));
		// The contact cache prints as an empty map once every contact is gone.
		assertEquals("{}", p.staticCall(MS, "getContactsCache").toString());
	}

	@Test
	public void savedContactsSurviveARestartAndArePickedAsRecipients() {
		String me = next();
		Phone first = manageContacts(Backend.login(Phone.start(), "91", me));
		add(first, "ann", "12345678");
		// A new phone on the same record stores, logged in with the same number.
		Phone p = Backend.login(first.restart(), "91", me);
		p.pick("Compose New");
		p.waitFor(() -> p.softKeys().contains("Continue"), 5000).type("hi").command("Continue");
		waitTitle(p, "Send To").pick("Select Contact");
		waitTitle(p, "Select Contact");
		assertEquals(Arrays.asList("ann"), listed(p));
		p.command("Select").command("Done");
		waitTitle(p, "Send To").command("Send");
		// The last outbox SMS can be one the server itself sent, so it also waits until the app's
		// own SMS comes last.
		p.waitFor(() -> "Sent SMS".equals(p.title()) && !server.outbox().lastElement().from.equals("server"), 5000);
		BackendServer.Sms sms = server.outbox().lastElement();
		// The sender is the country code 91 followed by the account number.
		assertEquals(Arrays.asList("91" + me, "12345678", "hi"), Arrays.asList(sms.from, sms.to, sms.text));
	}

	@Test
	public void addContactRefusesAnEmptyNameAnInvalidNumberNoNumberAndOneNumberTwice() {
		Phone p = manageContacts(Backend.login(Phone.start(), "91", next()));
		refused(p, "Field(s) cannot be blank.", "", "12345678");
		// "12", a symbol from the Add Symbol list (FIRE picks the highlighted one) and "34" make a
		// number the app refuses.
		p.command("Add Contact").type("ann").key(Phone.DOWN).type("12").command("Add Symbol").key(Phone.FIRE).type("34");
		refused(p, "Please enter a valid mobile number.");
		refused(p, "Field(s) cannot be blank.", "ann", "");
		// One number in both Mobile and Work is refused as a duplicate.
		refused(p, "Mobile number has already been saved in a different category, please enter a new number.", "ann",
				"12345678", "12345678");
		assertEquals(new ArrayList<String>(), listed(p));
		assertEquals("{}", p.staticCall(MS, "getContactsCache").toString());
	}

	@Test
	public void phoneBookContactsAreListedByNameWithOneEntryPerNumberAndItsTypeLabelAndIcon() throws Exception {
		// Lines hold "name;type:number;..."; the second line has no name and is listed as
		// "(Unnamed)".
		Phone p = pickerWithPhoneBook("Alice Smith;mobile:+447700900101;work:+442079460101\n;home:+447700900103\n");
		assertEquals(Arrays.asList("(Unnamed)", "Alice Smith"), listed(p));
		assertEquals(Arrays.asList("+442079460101", "+447700900101"), numbers(p, "Alice Smith"));
		assertEquals(Arrays.asList("Mobile", "Work"), types(p, "Alice Smith"));
		assertEquals(Arrays.asList("Home"), types(p, "(Unnamed)"));
		// The integer map saved in the record store under "CA" must equal the MIDlet's
		// attributesMap in memory.
		Object stored = Phone.call(p.staticCall(MS, "getRecordStore"), "loadIntegerMap", null,
				new Hashtable<Object, Object>(), "CA");
		assertEquals(new HashMap<Object, Object>((Map<?, ?>) Phone.field(p.midlet(), "attributesMap")),
				new HashMap<Object, Object>((Map<?, ?>) stored));
	}

	@Test
	public void anUnnamedFirstContactIsListedWithTheOthers() throws Exception {
		Phone p = pickerWithPhoneBook(";home:+447700900103\nAlice Smith;mobile:+447700900101\n");
		assertEquals(Arrays.asList("(Unnamed)", "Alice Smith"), listed(p));
	}

	@Test
	public void refreshContactsRereadsThePhoneBook() throws Exception {
		Phone p = pickerWithPhoneBook("Alice Smith;mobile:+447700900101\n");
		// Replaces the file's contents so a refresh must drop Alice and show only Carol.
		Files.write(book.toPath(), "Carol;work:+447700900104\n".getBytes(StandardCharsets.UTF_8));
		p.command("Refresh Contacts").waitFor(() -> p.alert() != null, 5000);
		assertEquals("Contact List Refreshed.", p.alert());
		assertEquals(Arrays.asList("Carol"), listed(p));
		assertEquals(Arrays.asList("Work"), types(p, "Carol"));
	}

	@Test
	public void doneWithMoreThanHundredPickedKeepsThePickerSearchable() throws Exception {
		// Zed plus c100 to c200 gives 102 phone book entries.
		StringBuilder book = new StringBuilder("Zed;mobile:+447700900300\n");
		for (int i = 100; i < 201; i++) {
			book.append("c").append(i).append(";mobile:+447700900").append(i).append("\n");
		}
		Phone p = pickerWithPhoneBook(book.toString());
		// FIRE marks an entry and DOWN moves on: all 102 are marked.
		for (int i = 0; i < 102; i++) {
			p.key(Phone.FIRE).key(Phone.DOWN);
		}
		assertEquals("You can send sms to 100 contacts at a time.", p.command("Done").alert());
		// After the refusal the picker still takes keys: 'z' highlights Zed.
		assertEquals("Zed\n+447700900300", p.command("OK").key('z').focused());
	}

	@Test
	public void sentSmsToAPhoneBookNameFillingTheRowStillDrawsIt() throws Exception {
		// A name long enough to fill a whole row of the Sent SMS list.
		String name = "Wolfeschlegelsteinhausenbergerdorffvoralternwarengewissenhaftschaferswessenschafewarenwohlgepflege";
		Phone p = pickerWithPhoneBook(name + ";mobile:+447700900101\n");
		waitTitle(p.command("Select").command("Done"), "Send To").command("Send");
		p.waitFor(() -> "Sent SMS".equals(p.title()), 5000);
		// Only the first 10 characters are checked, since a row this full may show the name cut
		// short.
		assertTrue(p.screen(), p.screen().contains(name.substring(0, 10)));
	}

	// ---- helpers

	/** A number for a new account. */
	private static String next() {
		// Gives 10-digit numbers: 9876510000, then 9876510001, and so on.
		return "98765" + (10000 + numbers++);
	}

	private static Phone manageContacts(Phone p) {
		return waitTitle(p.pick("Manage Contacts"), "Manage Contacts");
	}

	/** Waits for the page with this title once the app is idle. */
	private static Phone waitTitle(Phone p, String title) {
		// Backend.settled keeps it from matching a page the app is still rebuilding.
		return p.waitFor(() -> Backend.settled() && title.equals(p.title()), 5000);
	}

	/** Add Contact: the name, then Mobile, Work and Home ("" leaves a field empty); OK. */
	private static void add(Phone p, String name, String... numbers) {
		p.command("Add Contact").type(name);
		for (String n : numbers) {
			p.key(Phone.DOWN).type(n);
		}
		// An alert (a refusal or the overwrite question) stays on the form, so the list is only
		// awaited when none shows.
		p.command("OK").idle();
		if (p.alert() == null) {
			waitTitle(p, "Manage Contacts");
		}
	}

	/** Add Contact with these fields (none: the form is filled already) is refused with this alert; back to the list. */
	private static void refused(Phone p, String alert, String... fields) {
		if (fields.length > 0) {
			add(p, fields[0], Arrays.copyOfRange(fields, 1, fields.length));
		} else {
			// With no fields given, OK sends the form as the test already typed it.
			p.command("OK");
		}
		assertEquals(alert, p.alert());
		// OK closes the alert and Back leaves the form.
		waitTitle(p.command("OK").command("Back"), "Manage Contacts");
	}

	/** Edit Contact on the highlighted contact: erases `erase` characters of the name and types the new one, then
	 * sets Mobile and Work (null keeps a field; "" empties it). */
	private static void edit(Phone p, int erase, String name, String... numbers) {
		p.command("Edit Contact");
		// UP moves from the first number field up to the name field.
		waitTitle(p, "Edit Contact").key(Phone.UP);
		for (int i = 0; i < erase; i++) {
			p.key(Phone.CLEAR);
		}
		if (name != null) {
			p.type(name);
		}
		for (String n : numbers) {
			p.key(Phone.DOWN);
			if (n != null) {
				// CLEAR until empty, since the old number's length is unknown.
				while (!"".equals(p.focused())) {
					p.key(Phone.CLEAR);
				}
				p.type(n);
			}
		}
		p.command("OK").idle();
		// As in add: an alert such as the delete question is left for the test to answer.
		if (p.alert() == null) {
			waitTitle(p, "Manage Contacts");
		}
	}

	private static Object page(Phone p) {
		// The page object the canvas shows, whose fields the helpers below read.
		return Phone.field(p.canvas(), "page");
	}

	/** The names the picker lists, sorted (it lists them in the cache's hash order). */
	private static List<String> listed(Phone p) {
		List<String> names = new ArrayList<String>();
		// Each group on the page is one contact; its sortKey is the name.
		for (Object group : (Vector<?>) Phone.field(page(p), "contacts")) {
			names.add((String) Phone.field(group, "sortKey"));
		}
		Collections.sort(names);
		return names;
	}

	private static Vector<?> children(Phone p, String name) {
		for (Object group : (Vector<?>) Phone.field(page(p), "contacts")) {
			if (name.equals(Phone.field(group, "sortKey"))) {
				return (Vector<?>) Phone.field(group, "children");
			}
		}
		// A name not on the page fails the test at once.
		throw new AssertionError("no contact " + name);
	}

	/** The numbers listed under a name, sorted. */
	private static List<String> numbers(Phone p, String name) {
		List<String> numbers = new ArrayList<String>();
		for (Object child : children(p, name)) {
			numbers.add((String) Phone.field(child, "sortKey"));
		}
		Collections.sort(numbers);
		return numbers;
	}

	/** The number type labels of the entries listed under a name, sorted; each entry's icon must be its type's icon. */
	private static List<String> types(Phone p, String name) {
		List<String> types = new ArrayList<String>();
		for (Object child : children(p, name)) {
			// getNoType gives the entry's number type as an integer; the MIDlet's static lookups
			// turn it into a label and an icon.
			int type = ((Number) Phone.call(child, "getNoType")).intValue();
			types.add((String) p.staticCall(MS, "getStringForNoType", type));
			assertNotNull(Phone.field(child, "icon"));
			assertSame(p.staticCall(MS, "getImageForNoType", type), Phone.field(child, "icon"));
		}
		Collections.sort(types);
		return types;
	}
}
