/*
 * Drives the MIDlet's account jobs through Phone key and command presses against the BackendServer
 * that the class rule runs as HTTP proxy with a phone book, then checks titles, alerts, soft keys,
 * opened URLs and the server's state. All tests share that one server and the static counter
 * numbers; each registration takes the next counter value, so no test reuses a number an earlier
 * test registered. register and loggedIn build numbers through number() and leave the phone on the
 * login page or the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Backend.server;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

/** The account jobs as a user does them with the keys, against the replacement server. */
public class AccountJobsTest {
	@ClassRule
	public static final Backend BACKEND = new Backend(true);
	/**
	 * Bumped before each use, so the first number handed out is number(1); it is never reset
	 * between tests.
	 */
	private static int numbers;

	@Test
	public void agreeOpensLoginPageAndRestartNoLongerShowsTerms() {
		Phone phone = Phone.start().command("Agree");
		assertEquals("Account", phone.title());
		// The restarted phone reads the same record stores, so the accepted terms lead straight to
		// the login page.
		assertEquals("Activate", phone.restart().softKeys().get(0));
	}

	@Test
	public void visitEulaOpensEulaAddressAndDisagreeExits() {
		Phone phone = Phone.start().command("Visit EULA");
		// Opened URLs are recorded on a thread of their own, so the list may still be empty right
		// after the command.
		phone.waitFor(() -> !phone.urls().isEmpty(), Phone.TIMEOUT);
		assertEquals(Arrays.asList("http://staging.example/wap/eula.txt"), phone.urls());
		assertTrue(phone.command("Disagree").destroyed());
	}

	@Test
	public void registerFillsNumberAndActivateShowsMainMenu() {
		Phone phone = Phone.start().command("Agree").command("Register");
		String password = server.password(register(phone));
		phone.command("OK").type(password).command("Activate");
		assertEquals("Compose New", phone.waitFor(() -> "mundu".equals(phone.title()), Phone.TIMEOUT).focused());
	}

	@Test
	public void emptyNumberEmptyPasswordAndWrongPasswordAreRefused() {
		// The second Register is pressed with both fields empty.
		Phone phone = Phone.start().command("Agree").command("Register").command("Register");
		assertEquals("Invalid number", phone.alert());
		register(phone.command("OK"));
		// OK dismisses the password-sent alert; Activate is then pressed with the password field
		// still empty.
		phone.command("OK").command("Activate");
		assertEquals("Please enter valid mobile number and password.", phone.alert());
		phone.command("OK").type("00000").command("Activate");
		phone.waitFor(() -> phone.alert() != null, Phone.TIMEOUT);
		assertEquals("Incorrect mobile number or password.", phone.alert());
		assertEquals("Activate", phone.command("OK").softKeys().get(0));
	}

	@Test
	public void forgotPasswordOpensPageOfTypedNumberWhichSendsNewPassword() throws Exception {
		Phone phone = Phone.start().command("Agree").command("Register");
		String number = register(phone), old = server.password(number);
		phone.command("OK").command("Forgot Password");
		phone.waitFor(() -> !phone.urls().isEmpty(), Phone.TIMEOUT);
		assertEquals(Arrays.asList("http://staging.example/wap/frgtpwd.aspx?n=" + number), phone.urls());
		// What the phone's browser does with it.
		HttpURLConnection page = (HttpURLConnection) new URL(phone.urls().get(0))
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort())));
		assertEquals(200, page.getResponseCode());
		// Fetching the page alone must make the server issue a new password and text it to the
		// number.
		assertNotEquals(old, server.password(number));
		assertEquals(number, server.outbox().lastElement().to);
		assertTrue(server.outbox().lastElement().text.endsWith(server.password(number)));
	}

	@Test
	public void changePasswordLogsOutAndThenOnlyTheNewPasswordVerifies() {
		Phone phone = loggedIn();
		// loggedIn just incremented numbers, so number(numbers) is the account it logged in with.
		String old = server.password(number(numbers));
		phone.command("Change Password").waitFor(() -> "Change Password".equals(phone.title()), Phone.TIMEOUT);
		// Fields in order: old password, new password, confirmation; "abcdx" differs from "abcde"
		// only in its last letter.
		phone.type(old).key(Phone.DOWN).type("abcde").key(Phone.DOWN).type("abcdx").command("OK");
		assertEquals("New passwords do not match.", phone.alert());
		// CLEAR deletes the trailing x, and typing e makes the confirmation match "abcde".
		phone.command("OK").key(Phone.CLEAR).type("e").command("OK");
		assertEquals("Are you sure you want to proceed?", phone.alert());
		phone.command("OK").waitFor(() -> phone.alert() != null, Phone.TIMEOUT);
		assertEquals("You have successfully changed your password.", phone.alert());
		// The login page is built on the controller's thread while the alert shows: let it finish.
		phone.waitFor(() -> ((java.util.Vector<?>) Phone.field(Phone.field(phone.canvas(), "page"), "commands")).size() == 7, Phone.TIMEOUT);
		assertEquals("Verify", phone.command("OK").softKeys().get(0));
		phone.type(old).command("Verify").waitFor(() -> phone.alert() != null, Phone.TIMEOUT);
		assertEquals("Incorrect mobile number or password.", phone.alert());
		phone.command("OK").command("Clear Field").type("abcde").command("Verify");
		phone.waitFor(() -> "mundu".equals(phone.title()), Phone.TIMEOUT);
	}

	@Test
	public void deactivateDeletesEveryStoreButTheTermsAndOpensLoginPage() {
		Phone phone = loggedIn().command("Deactivate");
		assertEquals("Deactivate account? All data will be erased.", phone.alert());
		phone.command("OK").waitFor(() -> "Account".equals(phone.title()), Phone.TIMEOUT);
		assertEquals("Activate", phone.softKeys().get(0));
		// The only file left in the record store directory is the terms store.
		assertEquals(Arrays.asList("TCS.rs"), Arrays.asList(new File(phone.rms, "suite-null").list()));
	}

	@Test
	public void aboutReturnsToItsPageAndExitDestroysTheMidlet() {
		Phone phone = Phone.start().command("Agree").command("About Pocket SMS");
		assertEquals("AboutScreen", Phone.field(phone.canvas(), "page").getClass().getSimpleName());
		assertEquals("Account", phone.command("OK").title());
		assertEquals("Exit mundu SMS?", phone.command("Exit").alert());
		assertTrue(phone.command("OK").destroyed());
	}

	private static String number(int n) {
		// Appends n to a fixed ten-digit base behind the 91 country code, e.g. n=1 gives
		// "919800000001"; callers type substring(2) as the local part.
		return "91" + (9800000000L + n);
	}

	/** Registers a new number on the open register page; ends on the login page showing it and the server's message. */
	private static String register(Phone phone) {
		String number = number(++numbers);
		// RIGHT moves from the country code field to the number field.
		phone.type("91").key(Phone.RIGHT).type(number.substring(2)).command("Register");
		phone.waitFor(() -> phone.alert() != null, Phone.TIMEOUT);
		assertEquals("Your password has been sent by SMS to " + number + ".", phone.alert());
		assertTrue(phone.screen().startsWith("Mobile Number\nMobile Number\n91\n\n" + number.substring(2) + "\n"));
		return number;
	}

	/** A first run logged in with a new number; ends on the main menu. */
	private static Phone loggedIn() {
		return Backend.login(Phone.start(), "91", number(++numbers).substring(2));
	}
}
