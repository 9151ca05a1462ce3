package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Backend.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.ClassRule;
import org.junit.Test;

import backend.BackendServer;

/**
 * The messaging jobs (compose and send, drafts, sent SMS) as a user does them with the keys, against the replacement
 * server. No phone book: the app's own saved contacts are picked.
 */
public class MessagingJobsTest {
	@ClassRule
	public static final Backend BACKEND = new Backend(false);
	private static int accounts;
	/** The number the current test registered, with its country code. */
	private static String number;

	@Test
	public void composeSendsOneSmsPerPickedContactAndEnteredNumberAndShowsEachState() {
		Phone p = login();
		p.pick("Manage Contacts");
		addContact(p, "ANA", "4915123456781");
		addContact(p, "BOB", "4915123456782");
		p.command("Back");
		await(p, "mundu");
		compose(p, "Hi everyone").command("Continue");
		await(p, "Send To");
		p.pick("Select Contact");
		await(p, "Select Contact");
		p.key(Phone.FIRE).key(Phone.DOWN).key(Phone.FIRE).command("Done");
		await(p, "Send To");
		enter(p, "12345");
		enter(p, "4915123456789");
		// The same number entered again adds no second row.
		enter(p, "4915123456789");
		assertEquals(6, ((Vector<?>) Phone.call(Phone.field(Phone.field(p.canvas(), "page"), "contactList"), "getItems")).size());
		p.command("Send");
		await(p, "Sent SMS");
		p.waitFor(() -> p.alert() != null, Phone.TIMEOUT);
		assertTrue(p.alert(), p.alert().startsWith("Invalid number. SMS could not be delivered to 12345"));
		assertEquals("4915123456781 4915123456782 4915123456789 ", sentTo("Hi everyone"));
		String[] states = states(p).split(" ");
		Arrays.sort(states);
		assertEquals("[12345=1, 4915123456781=0, 4915123456782=0, 4915123456789=0]", Arrays.toString(states));

		// Picker mode 1 (Manage Contacts): "Compose New" sends to the focused contact.
		p.command("OK").command("Back");
		await(p, "mundu");
		p.pick("Manage Contacts");
		await(p, "Manage Contacts");
		p.command("Compose New");
		await(p, null);
		p.type("Hi Bob").command("Send");
		await(p, "Sent SMS");
		p.waitFor(() -> sentTo("Hi Bob").length() > 0, Phone.TIMEOUT);
		assertEquals("4915123456782 ", sentTo("Hi Bob"));
	}

	@Test
	public void emptyTextIsNeitherSentNorSavedAsDraft() {
		Phone p = login();
		compose(p, "").command("Continue");
		assertEquals("Text cannot be empty while sending SMS or saving Drafts.", p.alert());
		p.command("OK");
		await(p, "Compose New");
		p.command("Save Draft");
		assertEquals("Text cannot be empty while sending SMS or saving Drafts.", p.alert());
		p.command("OK");
		await(p, "Compose New");
		p.command("Back");
		await(p, "mundu");
		p.pick("Drafts");
		assertEquals("No Messages", p.alert());
	}

	@Test
	public void draftsAreSavedOpenedReplacedAndDeletedAndSurviveRestart() throws Exception {
		Phone p = login();
		compose(p, "Draft one").command("Save Draft");
		await(p, "mundu");
		compose(p, "Draft two").command("Save Draft");
		await(p, "mundu");
		p.pick("Drafts");
		await(p, "Drafts");
		assertEquals("[Draft two, Draft one]", labels(p).toString());
		p.command("Open");
		await(p, "Draft");
		p.type(" edited").command("Save Draft");
		await(p, "Drafts");
		p.waitFor(() -> labels(p).contains("Draft two edited"), Phone.TIMEOUT);
		assertEquals("[Draft one, Draft two edited]", labels(p).toString());
		p.command("Open");
		await(p, "Draft");
		p.type(" too").command("Back");
		await(p, "Drafts");
		assertEquals("Save to Drafts?", p.alert());
		p.command("Yes");
		assertEquals("[Draft two edited, Draft one too]", labels(p).toString());

		Phone q = relogin(p);
		q.pick("Drafts");
		await(q, "Drafts");
		assertEquals("[Draft two edited, Draft one too]", labels(q).toString());
		q.command("Mark Item").command("Delete");
		assertEquals("Delete selected message(s)?", q.alert());
		q.command("OK");
		assertEquals("[Draft one too]", labels(q).toString());
		settle();
		q.command("Delete All").command("OK");
		await(q, "mundu");
		q.pick("Drafts");
		assertEquals("No Messages", q.alert());
		assertEquals("No Messages", relogin(q).pick("Drafts").alert());
	}

	@Test
	public void sentSmsAreSortedOpenedForwardedResentAndDeletedAndSurviveRestart() {
		Phone p = login();
		send(p, "First", "4915123456781");
		p.command("Back");
		await(p, "mundu");
		System.setProperty("backend.price", "100");
		try {
			send(p, "Second", "4915123456782");
			p.waitFor(() -> p.alert() != null, Phone.TIMEOUT);
		} finally {
			System.clearProperty("backend.price");
		}
		assertEquals("4915123456782=1 4915123456781=0 ", states(p));
		p.command("OK").command("Sort by Contact Name");
		assertEquals("[4915123456781 (4915123456781), 4915123456782 (4915123456782)]", labels(p).toString());
		p.command("Sort by Date and Time");
		assertEquals("[4915123456782, 4915123456781]", labels(p).toString());

		p.command("Open");
		await(p, "To: 4915123456782(4915123456782)");
		assertEquals("Second", Phone.call(p.current(), "getString"));
		p.command("Back");
		await(p, "Sent SMS");
		p.command("Resend");
		p.waitFor(() -> sentTo("Second").length() > 0, Phone.TIMEOUT);
		p.waitFor(() -> states(p).equals("4915123456782=0 4915123456781=0 "), Phone.TIMEOUT);
		p.key(Phone.DOWN).command("Forward");
		await(p, "Send To");
		enter(p, "4915123456783").command("Send");
		await(p, "Sent SMS");
		p.waitFor(() -> sentTo("First").contains("4915123456783"), Phone.TIMEOUT);
		assertEquals("4915123456781 4915123456783 ", sentTo("First"));
		p.waitFor(() -> states(p).startsWith("4915123456783=0 "), Phone.TIMEOUT);

		// Marked: the forwarded and the resent SMS; the first one stays.
		p.command("Mark Item").key(Phone.DOWN).command("Mark Item").command("Delete");
		assertEquals("Delete selected message(s)?", p.alert());
		p.command("OK");
		assertEquals("4915123456781=0 ", states(p));

		Phone q = relogin(p);
		q.pick("Sent SMS");
		await(q, "Sent SMS");
		assertEquals("4915123456781=0 ", states(q));
		q.command("Delete All").command("OK");
		await(q, "mundu");
		q.pick("Sent SMS");
		assertEquals("No Messages", q.alert());
		assertEquals("No Messages", relogin(q).pick("Sent SMS").alert());
	}

	@Test
	public void sentSmsGroupsOpenOnExpandAndTheListStaysFlatAfterASendAndDrafts() {
		Phone p = login();
		send(p, "First", "4915123456781");
		p.command("Sort by Contact Name");
		assertTrue(p.softKeys().contains("Expand") && !p.screen().contains("First"));
		p.command("Expand");
		assertTrue(p.softKeys().contains("Collapse") && p.screen().contains("First"));

		// A send shows the flat list, which Drafts -> Sent SMS keeps flat.
		p.command("Back");
		await(p, "mundu");
		send(p, "Second", "4915123456782");
		p.command("Back");
		await(p, "mundu");
		compose(p, "Draft").command("Save Draft");
		await(p, "mundu");
		p.pick("Drafts");
		await(p, "Drafts");
		p.command("Back");
		await(p, "mundu");
		p.pick("Sent SMS");
		await(p, "Sent SMS");
		p.command("Sort by Contact Name");
		assertEquals("[4915123456781 (4915123456781), 4915123456782 (4915123456782)]", labels(p).toString());
	}

	/** Registers a new number and logs in; ends on the main menu. */
	private static Phone login() {
		number = "491726359" + accounts++;
		return Backend.login(Phone.start(), "49", number.substring(2));
	}

	/** Starts the MIDlet again on the same record stores and logs in with the same number. */
	private static Phone relogin(Phone old) {
		return Backend.login(old.restart(), "49", number.substring(2));
	}

	private static void addContact(Phone p, String name, String number) {
		await(p, "Manage Contacts");
		p.command("Add Contact").type(name).key(Phone.DOWN).type(number).command("OK");
		await(p, "Manage Contacts");
	}

	private static Phone compose(Phone p, String text) {
		p.pick("Compose New");
		await(p, "Compose New");
		return p.type(text);
	}

	private static Phone enter(Phone p, String number) {
		return p.pick("Enter Number").type(number).command("Done");
	}

	private static void send(Phone p, String text, String number) {
		compose(p, text).command("Continue");
		await(p, "Send To");
		enter(p, number).command("Send");
		await(p, "Sent SMS");
		p.waitFor(() -> !states(p).contains("=2 "), Phone.TIMEOUT);
	}

	/**
	 * Leaves the save thread of the last change time to finish, as a user's pace does: MicroEmulator's file record
	 * stores read the file on every open, so a save overlapping another one fails and is lost.
	 */
	private static void settle() throws InterruptedException {
		Thread.sleep(500);
	}

	/** Waits for the page with this title, or for an LCDUI screen when title is null, once the app is idle. */
	private static void await(Phone p, String title) {
		p.waitFor(() -> Backend.settled() && (title == null ? p.canvas() == null : title.equals(p.title())), Phone.TIMEOUT);
	}

	/** The recipients (sorted) of the SMS with this text in the server's outbox. */
	private static String sentTo(String text) {
		List<String> to = new ArrayList<String>();
		for (BackendServer.Sms sms : server.outbox()) {
			if (sms.from.equals(number) && sms.text.equals(text)) {
				to.add(sms.to);
			}
		}
		java.util.Collections.sort(to);
		StringBuilder b = new StringBuilder();
		for (String n : to) {
			b.append(n).append(' ');
		}
		return b.toString();
	}

	/** The labels of the list on the current page, top to bottom. */
	private static List<String> labels(Phone p) {
		List<String> labels = new ArrayList<String>();
		for (Object item : (Vector<?>) Phone.call(Phone.field(Phone.field(p.canvas(), "page"), "tree"), "getItems")) {
			labels.add((String) Phone.field(item, "label"));
		}
		return labels;
	}

	/** "number=state " per message of the Sent SMS list, top to bottom: 0 delivered, 1 failed, 2 pending. */
	private static String states(Phone p) {
		StringBuilder b = new StringBuilder();
		for (Object item : (Vector<?>) Phone.call(Phone.field(Phone.field(p.canvas(), "page"), "tree"), "getItems")) {
			Object m = Phone.field(item, "tag");
			b.append(Phone.call(m, "getNumber")).append('=').append(Phone.call(m, "getType")).append(' ');
		}
		return b.toString();
	}
}
