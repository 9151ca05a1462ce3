package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet's start in MicroEmulator: the first run, and a JAD it refuses. */
public class StartTest {

	/** A phone with a phone book, as the README starts it (system properties are JVM-wide). */
	@BeforeClass
	public static void phoneBook() {
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("pim.contacts", "stubs/pim/contacts.txt");
	}

	@AfterClass
	public static void noPhoneBook() {
		System.clearProperty("microedition.pim.version");
		System.clearProperty("pim.contacts");
	}

	@Test
	public void firstRunShowsTermsAndConditionsWithAgreeAndDisagree() {
		Phone phone = Phone.start();
		assertTrue(phone.screen(), phone.screen().startsWith("Terms and Conditions\n"));
		assertEquals(Arrays.asList("Agree", "Disagree"), phone.softKeys().subList(0, 2));
	}

	@Test
	public void jadWithoutBuildIdShowsInvalidJadAlert() throws Exception {
		Phone phone = Phone.start(Phone.jad("Build_Id", null), Phone.MIDLET);
		assertEquals("Invalid jad file.", phone.alert());
	}
}
