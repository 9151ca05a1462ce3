package unnamed;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test harness: one phone running the MIDlet in MicroEmulator's headless device inside the test JVM, driven the way
 * its user drives it. Each phone loads MicroEmulator and the app in a class loader of its own, so no static state
 * leaks between phones; the record stores live in a directory of files, so restart() sees what the last run saved.
 * App state is read by reflection (the app's classes seen by the test itself are other copies).
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;
	public static final String JAD = "src/main/resources/MunduSMS.jad";
	public static final String MIDLET = "retail.com.geodesic.controller.MunduSMS";
	public static final long TIMEOUT = 10000;
	/** What one key gives on successive presses in KeypadTextField on this platform ("microemulator-2.0"). */
	private static final String[] KEYPAD = { "+0", ".@-_,'?!\"()/:;+&%*=<>?$?[]{}\\~^#|1", "abc2", "def3", "ghi4",
			"jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
	private static int phones;

	public final File jad, rms;
	private final String midletClass;
	private final ClassLoader loader;
	private final Object midlet, access, display;
	private final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
	private Thread eventThread;
	private volatile Throwable failure;

	/** A first run of the MunduSMS MIDlet from the project's JAD, with empty record stores. */
	public static Phone start() {
		return start(new File(JAD), MIDLET);
	}

	public static Phone start(File jad, String midletClass) {
		return new Phone(jad, midletClass, new File("target/phone-rms/" + System.nanoTime() + "-" + phones++));
	}

	/**
	 * Starts the MIDlet again on a new phone with this phone's JAD and record stores, once this one's save threads have
	 * written them (Backend.settled; this one is left as it is).
	 */
	public Phone restart() {
		waitFor(Backend::settled, TIMEOUT);
		return new Phone(jad, midletClass, rms);
	}

	/** A copy of the project's JAD with key set to value, or removed when value is null. */
	public static File jad(String key, String value) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(JAD).toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith(key + ":")) {
				lines.add(line);
			}
		}
		if (value != null) {
			lines.add(key + ": " + value);
		}
		File f = File.createTempFile("phone", ".jad");
		f.deleteOnExit();
		Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
		return f;
	}

	private Phone(File jad, String midletClass, File rms) {
		this.jad = jad;
		this.midletClass = midletClass;
		this.rms = rms;
		rms.mkdirs();
		System.setProperty("java.awt.headless", "true");
		loader = new URLClassLoader(new URL[] { root("org.microemu.app.Headless"), root("org.microemu.app.Common"),
				root("org.microemu.MIDletBridge"), root("org.microemu.cldc.ClosedConnection"), root(midletClass), root(Screen.class.getName()) },
				ClassLoader.getSystemClassLoader().getParent());
		try {
			java.lang.reflect.Field home = loader.loadClass("org.microemu.app.Config").getDeclaredField("meHome");
			home.setAccessible(true);
			home.set(null, rms.getAbsoluteFile());
			staticCall("org.microemu.log.Logger", "setLocationEnabled", false);
			Class<?> listener = loader.loadClass("org.microemu.app.ui.MessageListener");
			staticCall("org.microemu.app.ui.Message", "addListener",
					Proxy.newProxyInstance(loader, new Class<?>[] { listener }, new InvocationHandler() {
						public Object invoke(Object proxy, Method m, Object[] args) {
							String prefix = "MIDlet requests that the device handle the following URL: ";
							if (m.getName().equals("showMessage") && String.valueOf(args[2]).startsWith(prefix)) {
								urls.add(((String) args[2]).substring(prefix.length()));
							}
							return null;
						}
					}));
		} catch (Exception e) {
			throw unchecked(e);
		}
		final String[] args = { "--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(),
				midletClass };
		Thread main = new Thread("phone-start") {
			public void run() {
				staticCall("org.microemu.app.Headless", "main", (Object) args);
			}
		};
		main.setContextClassLoader(loader);
		main.start();
		try {
			main.join(TIMEOUT);
		} catch (InterruptedException e) {
			throw unchecked(e);
		}
		midlet = staticCall("org.microemu.MIDletBridge", "getCurrentMIDlet");
		if (main.isAlive() || midlet == null || !midlet.getClass().getName().equals(midletClass)) {
			throw new AssertionError("MIDlet did not start: " + midlet);
		}
		access = call(staticCall("org.microemu.MIDletBridge", "getMIDletAccess", midlet), "getDisplayAccess");
		display = call(access, "getDisplay");
		// An exception thrown on MicroEmulator's event thread ends that thread: keep it to fail the test with.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("event-thread") && t.getContextClassLoader() == loader) {
				eventThread = t;
				t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable e) {
						failure = e;
					}
				});
			}
		}
		idle();
	}

	// ---- acting

	/** Presses and releases one key (a digit or letter code, '*', '#', or UP..CLEAR), then waits for the phone. */
	public Phone key(int keyCode) {
		call(access, "keyPressed", keyCode);
		call(access, "keyReleased", keyCode);
		idle();
		return this;
	}

	/**
	 * Types text into the focused field as on a keypad: multi-tap in the field's letter case, one press per digit in a
	 * numeric field, and what the keypad lacks as its character code (like a PC keyboard in MicroEmulator, which
	 * turns every KeypadTextField to direct typing, where the rest is typed the same way). On an LCDUI TextBox the text
	 * is appended.
	 */
	public Phone type(String text) {
		Object current = current();
		if (is(current, "javax.microedition.lcdui.TextBox")) {
			call(current, "setString", call(current, "getString") + text);
			return this;
		}
		int last = 0;
		for (char ch : text.toCharArray()) {
			int key = 0, taps = 0, mode = inputMode();
			if (mode == 3 && ch >= '0' && ch <= '9') {
				key = ch;
				taps = 1;
			} else if ((mode == 1 || mode == 2) && (!Character.isLetter(ch) || Character.isUpperCase(ch) == (mode == 2))) {
				for (int k = 0; k < KEYPAD.length && key == 0; k++) {
					int i = KEYPAD[k].indexOf(Character.toLowerCase(ch));
					if (i >= 0) {
						key = '0' + k;
						taps = i + 1;
					}
				}
			}
			if (key == 0) {
				key(ch);
			} else {
				if (key == last) {
					sleep(1100); // the multi-tap window is 1000 ms
				}
				for (int i = 0; i < taps; i++) {
					key(key);
				}
			}
			last = key;
		}
		return this;
	}

	/**
	 * Fires the command with this label on the current screen, as picking it on a soft key or its menu does; like a
	 * user, it first waits (at most TIMEOUT) for the label to show while another thread still sets the commands.
	 */
	public Phone command(String label) {
		for (long end = System.currentTimeMillis() + TIMEOUT; System.currentTimeMillis() <= end; sleep(50)) {
			final Object current = current();
			for (final Object c : commands(current)) {
				if (label.equals(call(c, "getLabel"))) {
					return onEventThread(new Runnable() {
						public void run() {
							call(access, "commandAction", c, current);
						}
					}).idle(); // and the screen it set (setCurrent is queued)
				}
			}
		}
		throw new AssertionError("no command " + label + " on " + this);
	}

	/**
	 * Moves the highlight down (at most 100 steps) to the entry with this label and presses FIRE on it, once the app has
	 * settled (Backend.settled: a page that a request's answer rebuilds starts its highlight again at the top).
	 */
	public Phone pick(String label) {
		waitFor(Backend::settled, TIMEOUT);
		for (int i = 0; i < 100; i++) {
			if (label.equals(focused())) {
				return key(FIRE);
			}
			key(DOWN);
		}
		throw new AssertionError("no entry " + label + " on " + this);
	}

	/** Fires softKeys().get(n): 0 is the canvas's left soft key, 1 its right one. */
	public Phone softKey(int n) {
		return command(softKeys().get(n));
	}

	// ---- reading

	public Object midlet() {
		return midlet;
	}

	/** The Displayable the phone shows. */
	public Object current() {
		return call(display, "getCurrent");
	}

	/**
	 * The labels of the current screen's commands in the order the screen added them: on the canvas the left soft key
	 * first. (MicroEmulator's own soft buttons place them by command type and put the rest under a "Menu".)
	 */
	public List<String> softKeys() {
		List<String> labels = new ArrayList<String>();
		for (Object c : commands(current())) {
			labels.add((String) call(c, "getLabel"));
		}
		return labels;
	}

	/** The title of the page on the canvas, or of the LCDUI screen shown. */
	public String title() {
		Object canvas = canvas(), page = canvas == null ? null : field(canvas, "page");
		return page != null ? (String) field(page, "title") : (String) call(current(), "getTitle");
	}

	/** The highlighted entry of the canvas's open menu, else of the focused list or choice, else the focused item's text. */
	public String focused() {
		Object canvas = canvas();
		if (canvas == null) {
			return null;
		}
		if (Boolean.TRUE.equals(field(canvas, "showingMenu"))) {
			boolean alert = Boolean.TRUE.equals(field(canvas, "showingAlert"));
			return (String) call(alert ? field(canvas, "popupMenu") : field(field(canvas, "page"), "menu"), "getSelectedLabel");
		}
		Object item = field(field(canvas, "page"), "focusedItem");
		if (is(item, "unnamed.ItemListView")) {
			Object entry = call(item, "getSelectedItem");
			return entry == null ? null : (String) field(entry, "label");
		}
		return item == null ? null : (String) call(item, is(item, "unnamed.SelectList") ? "getSelectedOption" : "getText");
	}

	/** The text of the alert on the canvas, else of the LCDUI Alert shown, else null. */
	public String alert() {
		Object current = current();
		if (canvas() != null && Boolean.TRUE.equals(field(current, "showingAlert"))) {
			return (String) field(current, "alertText");
		}
		return is(current, "javax.microedition.lcdui.Alert") ? (String) call(current, "getString") : null;
	}

	/** The text the current screen draws, one drawString (or drawChars...) per line, in paint order. */
	public String screen() {
		final Object current = current();
		final Object g;
		try {
			Object image = loader.loadClass("org.microemu.device.j2se.J2SEMutableImage").getConstructor(int.class, int.class)
					.newInstance(call(current, "getWidth"), call(current, "getHeight"));
			g = loader.loadClass(Screen.class.getName()).getConstructors()[0].newInstance(image);
		} catch (Exception e) {
			throw unchecked(e);
		}
		onEventThread(new Runnable() {
			public void run() {
				call(current, "paint", g);
			}
		});
		return g.toString();
	}

	/** A Graphics that also records the text drawn. It is loaded by the phone's class loader. */
	public static final class Screen extends org.microemu.device.j2se.J2SEDisplayGraphics {
		private final StringBuffer text = new StringBuffer();

		public Screen(org.microemu.device.j2se.J2SEMutableImage image) {
			super(clipped(image), image);
		}

		private static java.awt.Graphics2D clipped(org.microemu.device.j2se.J2SEMutableImage image) {
			java.awt.Graphics2D g = (java.awt.Graphics2D) image.getImage().getGraphics();
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			return g;
		}

		public void drawString(String s, int x, int y, int anchor) {
			text.append(s).append('\n');
			super.drawString(s, x, y, anchor);
		}

		public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
			text.append(s, offset, offset + len).append('\n');
			super.drawSubstring(s, offset, len, x, y, anchor);
		}

		public void drawChar(char c, int x, int y, int anchor) {
			text.append(c).append('\n');
			super.drawChar(c, x, y, anchor);
		}

		public String toString() {
			return text.toString();
		}
	}

	/** The URLs the MIDlet asked the phone to open (MIDlet.platformRequest). They arrive on a thread of their own. */
	public List<String> urls() {
		return new ArrayList<String>(urls);
	}

	/** True once the MIDlet called notifyDestroyed (MicroEmulator then runs its launcher; it does not exit). */
	public boolean destroyed() {
		return staticCall("org.microemu.MIDletBridge", "getCurrentMIDlet") != midlet;
	}

	/** The app's canvas, if the current screen is one. */
	public Object canvas() {
		Object current = current();
		return is(current, "javax.microedition.lcdui.Canvas") ? current : null;
	}

	public String toString() {
		return "phone[title=" + title() + ", alert=" + alert() + ", softKeys=" + softKeys() + ", current=" + current()
				+ "]";
	}

	// ---- waiting

	/** Waits until everything queued for the event thread so far (keys, commands, callSerially) has run. */
	public Phone idle() {
		return onEventThread(new Runnable() {
			public void run() {
			}
		});
	}

	/** Runs r on the event thread after what is queued there, and waits for it; what r throws is thrown here. */
	private Phone onEventThread(final Runnable r) {
		final Throwable[] thrown = { null };
		final CountDownLatch done = new CountDownLatch(1);
		call(display, "callSerially", new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable e) {
					thrown[0] = e;
				}
				done.countDown();
			}
		});
		try {
			// A destroyed MIDlet's display runs nothing more.
			for (long end = System.currentTimeMillis() + TIMEOUT; !done.await(20, TimeUnit.MILLISECONDS) && !destroyed();) {
				if (failure != null || !eventThread.isAlive()) {
					throw new AssertionError("the event thread died", failure);
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("event thread busy for " + TIMEOUT + " ms");
				}
			}
		} catch (InterruptedException e) {
			throw unchecked(e);
		}
		if (thrown[0] != null) {
			throw new AssertionError("the app threw on the event thread", thrown[0]);
		}
		return this;
	}

	/** Polls until the condition holds (e.g. an HTTP reply has been shown); fails after timeoutMs. */
	public Phone waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms on " + this);
			}
			sleep(50);
			idle();
		}
		return this;
	}

	// ---- reflection on the phone's classes

	/** A field of o (any access, declared in o's class or a superclass). */
	public static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw unchecked(e);
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + o.getClass());
	}

	/** Calls a method of o by name (any access; the first one with that many parameters that accepts the args). */
	public static Object call(Object o, String name, Object... args) {
		return invoke(o.getClass(), o, name, args);
	}

	/** Calls a static method of a class of this phone. */
	public Object staticCall(String className, String name, Object... args) {
		try {
			return invoke(loader.loadClass(className), null, name, args);
		} catch (ClassNotFoundException e) {
			throw unchecked(e);
		}
	}

	private static Object invoke(Class<?> type, Object o, String name, Object[] args) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length && accepts(m, args)) {
					try {
						m.setAccessible(true);
						return m.invoke(o, args);
					} catch (InvocationTargetException e) {
						throw unchecked(e.getCause());
					} catch (IllegalAccessException e) {
						throw unchecked(e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + name + " in " + type);
	}

	private static boolean accepts(Method m, Object[] args) {
		Class<?>[] types = m.getParameterTypes();
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private boolean is(Object o, String className) {
		try {
			return o != null && loader.loadClass(className).isInstance(o);
		} catch (ClassNotFoundException e) {
			throw unchecked(e);
		}
	}

	private static Vector<?> commands(Object displayable) {
		return displayable == null ? new Vector<Object>() : (Vector<?>) call(displayable, "getCommands");
	}

	/** The input mode of the field that gets the keys: 1 lower case, 2 upper case, 3 digits, 0 direct typing. */
	private int inputMode() {
		Object canvas = canvas();
		if (canvas == null) {
			return 1;
		}
		Object field = Boolean.TRUE.equals(field(canvas, "textEntryMode")) ? field(canvas, "inputItem")
				: field(field(canvas, "page"), "focusedItem");
		return field == null ? 1 : ((Number) field(field, "editState")).intValue() == 2 ? 0
				: ((Number) call(field, "getInputMode")).intValue();
	}

	/** The directory or jar the test class path loads this class from. */
	private static URL root(String className) {
		String path = className.replace('.', '/') + ".class";
		URL u = ClassLoader.getSystemClassLoader().getResource(path);
		if (u == null) {
			throw new IllegalStateException(className + " is not on the test class path");
		}
		String s = u.toString();
		try {
			return new URL(s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - path.length()));
		} catch (IOException e) {
			throw unchecked(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw unchecked(e);
		}
	}

	private static RuntimeException unchecked(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}
}
