/*
 * Drives the main menu's balance, transfer, invite, buy-credits and update jobs through the keys
 * of a Phone and checks each job's alert text and, through server, what the server recorded. Every
 * test logs in its own number under CC, so the balances of the tests sharing the class's BACKEND
 * stay apart. The update tests switch server.offerUpdate on and always switch it back off in
 * finally, so later tests are not shown an update alert. answer waits for a request's reply alert,
 * because the reply arrives after the command returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Backend.server;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

import backend.BackendServer;

/**
 * The balance and service jobs of the main menu against the replacement server. The login leaves the currency null
 * (its field is among the blanked strings), so the texts that show it read "null".
 */
public class BalanceJobsTest {
	/** Numbers without a digit twice in a row type fast (no wait for the multi-tap window). */
	private static final String CC = "49", UPDATE = "http://staging.example/update/MunduSMS.jad";
	/**
	 * One Backend for the whole class; server is the server it exposes, shared by every test here.
	 */
	@ClassRule
	public static final Backend BACKEND = new Backend(true);

	/**
	 * A new login starts at balance 10; sending one SMS leaves 9.
	 */
	@Test
	public void checkBalanceShowsServerBalanceWhichFallsAfterSending() {
		Phone phone = login("7123456781");
		phone.pick("Check SMS Balance");
		assertEquals("Your SMS balance is null 10", answer(phone));
		phone.command("OK").pick("Compose New");
		phone.waitFor(() -> "Compose New".equals(phone.title()), Phone.TIMEOUT).type("Hi").command("Continue");
		phone.waitFor(() -> "Send To".equals(phone.title()), Phone.TIMEOUT).pick("Enter Number");
		phone.type("497123456793").command("Done").command("Send");
		phone.waitFor(() -> "Sent SMS".equals(phone.title()), Phone.TIMEOUT);
		phone.command("Back");
		phone.waitFor(() -> "mundu".equals(phone.title()), Phone.TIMEOUT).pick("Check SMS Balance");
		assertEquals("Your SMS balance is null 9", answer(phone));
	}

	@Test
	public void transferMovesAmountToFriendAndShowsServerErrorOverBalance() {
		// Registers the friend's number first, so the transfer has an existing account to credit;
		// answer only waits for the registration reply.
		answer(Phone.start().command("Agree").command("Register").type(CC).key(Phone.RIGHT).type("7123456790").command("Register"));
		Phone phone = login("7123456782");
		// Transfer the amount 3 from a balance of 10: the sender ends at 10 - 3 = 7 and the friend
		// at 10 + 3 = 13.
		transfer(phone, "497123456790", "3");
		assertEquals("Proceed with transfer of null 3 to 497123456790?", phone.alert());
		phone.command("OK");
		assertEquals("Amount null 3 is successfully transferred to 497123456790", answer(phone));
		assertEquals(new BigDecimal(7), server.balance("497123456782"));
		assertEquals(new BigDecimal(13), server.balance("497123456790"));
		// Asking for 8 with only 7 left makes the server refuse, and its error text replaces the
		// balance text.
		transfer(phone.command("OK"), "497123456790", "8");
		phone.command("OK");
		assertEquals("Insufficient balance: 7 left.", answer(phone));
	}

	@Test
	public void transferAndInviteRefuseEmptyZeroOrNonNumbersBeforeAnyRequest() {
		Phone phone = login("7123456783");
		// Both fields empty.
		transfer(phone, "", "");
		assertEquals("Field(s) cannot be blank.", phone.alert());
		// UP goes back to the friend field and DOWN to the amount field; "00" is a zero amount.
		phone.command("OK").key(Phone.UP).type("497123456791").key(Phone.DOWN).type("00");
		assertEquals("Transfer amount should be greater than 0.", phone.command("OK").alert());
		// Two CLEARs erase the "00" before the malformed amount is typed.
		phone.command("OK").key(Phone.CLEAR).key(Phone.CLEAR).type("1.2.");
		assertEquals("Invalid amount.", phone.command("OK").alert());
		// Still 10: no refused form reached the server.
		assertEquals(new BigDecimal(10), server.balance("497123456783"));
		phone.command("OK").command("Back");
		phone.waitFor(() -> "mundu".equals(phone.title()), Phone.TIMEOUT).command("Invite Friend");
		phone.waitFor(() -> "Invite Friend".equals(phone.title()), Phone.TIMEOUT);
		assertEquals("Field(s) cannot be blank.", phone.command("OK").alert());
		phone.command("OK").type("49x7");
		assertEquals("Friend's number is invalid.", phone.command("OK").alert());
		// An invitation's text starts with the inviter's number (see the invite test), so no SMS
		// starting with this number means no invite was sent.
		assertTrue(server.outbox().stream().noneMatch(sms -> sms.text.startsWith("497123456783")));
	}

	@Test
	public void inviteFriendHasServerSendInvitation() {
		Phone phone = login("7123456784");
		phone.command("Invite Friend");
		phone.waitFor(() -> "Invite Friend".equals(phone.title()), Phone.TIMEOUT).type("497123456792").command("OK");
		assertEquals("Are you sure you want to proceed?", phone.alert());
		phone.command("Yes");
		assertEquals("You have successfully invited 497123456792", answer(phone));
		BackendServer.Sms sms = server.outbox().lastElement();
		assertEquals("497123456792", sms.to);
		assertTrue(sms.text, sms.text.startsWith("497123456784 invites you"));
	}

	@Test
	public void buyCreditsWithoutCurrencyShowsFailureAndOpensNothing() {
		Phone phone = login("7123456785");
		phone.command("Buy Credits");
		assertEquals("Buy Credits failed: Unable to open browser. Please try accessing the link ", answer(phone));
		assertEquals(Arrays.asList(), phone.urls());
	}

	@Test
	public void checkForUpdatesShowsNoneThenUpdateCancelThenCriticalUpdateExit() {
		Phone phone = login("7123456786");
		// The finally clears the offer even when an assertion fails, so other tests in the class
		// see no update.
		try {
			assertEquals("No update available.", answer(phone.command("Check for Updates")));
			server.offerUpdate(UPDATE, false);
			assertEquals("New version is available. Download now.", answer(phone.command("OK").command("Check for Updates")));
			assertEquals(Arrays.asList("Update", "Cancel"), phone.softKeys());
			// The URL of platformRequest reaches the phone on a thread of its own, so wait for it.
			phone.command("Update").waitFor(() -> !phone.urls().isEmpty(), Phone.TIMEOUT);
			assertEquals(Arrays.asList(UPDATE), phone.urls());
			server.offerUpdate(UPDATE, true);
			// A critical update offers Exit where an ordinary one offers Cancel.
			assertTrue(answer(phone.command("Check for Updates")).startsWith("Critical application update available!"));
			assertEquals(Arrays.asList("Update", "Exit"), phone.softKeys());
		} finally {
			server.offerUpdate(null, false);
		}
	}

	@Test
	public void loginWithStatus2ChecksForUpdateUntilDoNotRemindIsStored() {
		server.offerUpdate(UPDATE, false);
		try {
			// With an update on offer, the login itself ends on the update alert.
			Phone phone = login("7123456787");
			assertEquals("New version is available. Download now.", answer(phone));
			assertEquals("Do not remind me of this update again. I will update manually.", phone.command("Cancel").alert());
			// After OK the choice is stored: a restart on the same record stores logs in straight
			// to the menu, with no update alert.
			Phone again = Backend.login(phone.command("OK").restart(), CC, "7123456787").pick("Check SMS Balance");
			assertEquals("Your SMS balance is null 10", answer(again));
		} finally {
			server.offerUpdate(null, false);
		}
	}

	/**
	 * Logs in a new account with country code CC on a fresh phone.
	 */
	private static Phone login(String mob) {
		return Backend.login(Phone.start(), CC, mob);
	}

	/** Opens Transfer Balance from the main menu and presses OK with the friend's number and amount typed. */
	private static Phone transfer(Phone phone, String friend, String amount) {
		phone.pick("Transfer Balance");
		phone.waitFor(() -> "Transfer Balance".equals(phone.title()), Phone.TIMEOUT);
		// The friend field has focus first; DOWN moves to the amount field before typing.
		return phone.type(friend).key(Phone.DOWN).type(amount).command("OK");
	}

	/** Waits for the alert that answers a request and returns its text. */
	private static String answer(Phone phone) {
		return phone.waitFor(() -> phone.alert() != null, Phone.TIMEOUT).alert();
	}
}
