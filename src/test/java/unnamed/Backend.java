package unnamed;

import java.util.Arrays;
import java.util.Map;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import backend.BackendServer;

/**
 * The replacement server as a job test class's @ClassRule: it runs as the phones' HTTP proxy while the class runs,
 * with the phone book of stubs/pim/contacts.txt or none; and the login through it.
 */
public final class Backend implements TestRule {
	/** The running server (import static unnamed.Backend.server). */
	static BackendServer server;
	private final boolean phoneBook;

	Backend(boolean phoneBook) {
		this.phoneBook = phoneBook;
	}

	public Statement apply(final Statement tests, Description d) {
		return new Statement() {
			public void evaluate() throws Throwable {
				server = BackendServer.start(0);
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
				if (phoneBook) {
					System.setProperty("microedition.pim.version", "1.0");
					System.setProperty("pim.contacts", "stubs/pim/contacts.txt");
				}
				try {
					tests.evaluate();
				} finally {
					for (String key : new String[] { "http.proxyHost", "http.proxyPort", "microedition.pim.version", "pim.contacts" }) {
						System.clearProperty(key);
					}
					server.stop();
				}
			}
		};
	}

	/**
	 * From a phone just started or restarted to the main menu as cc-number: Continue and Agree where asked, Register
	 * where the server does not know the number yet (else the number typed), the password the server sent, Activate.
	 */
	static Phone login(Phone p, String cc, String number) {
		if (p.softKeys().contains("Continue")) { // no phone book
			p.command("Continue").waitFor(() -> p.canvas() != null, Phone.TIMEOUT);
		}
		if (p.softKeys().contains("Agree")) {
			p.command("Agree");
		}
		if (server.password(cc + number) == null) {
			p.command("Register").type(cc).key(Phone.RIGHT).type(number).command("Register");
			p.waitFor(() -> p.alert() != null, Phone.TIMEOUT).command("OK");
		} else {
			p.type(cc).key(Phone.RIGHT).type(number).key(Phone.DOWN);
		}
		p.type(server.password(cc + number)).command("Activate");
		return p.waitFor(() -> settled() && "mundu".equals(p.title()), Phone.TIMEOUT);
	}

	/**
	 * True, as a user would wait for it, once the controller has no event in hand, no request's thread still runs its
	 * HttpTask (answer shown) and the app's save threads have written their record stores (MicroEmulator's record
	 * stores are not safe for two threads at once).
	 */
	static boolean settled() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			String type = e.getKey().getClass().getName();
			if (type.endsWith("SaveThread") || type.endsWith("AppController") && e.getKey().getState() != Thread.State.WAITING
					|| Arrays.toString(e.getValue()).contains("HttpTask.run")) {
				return false;
			}
		}
		return true;
	}
}
