package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The toolkit rules the jobs rest on, on the app's own pages in the harness (fonts are the device's): text wrapping
 * and truncation, keys in a list and in the text fields, and a page menu on the soft keys.
 */
public class ToolkitTest {
	@ClassRule
	public static final Backend BACKEND = new Backend(true);

	@Test
	public void wrapTextBreaksAtSpacesWithinWidthSplitsOverlongWordAndKeepsNewlines() {
		Phone p = Phone.start();
		Object font = font(p);
		int w = width(font, "three four");
		assertEquals(Arrays.asList("one two", "three four"), wrap(p, "one two three four", w, 0));
		assertEquals(Arrays.asList("one", "two three"), wrap(p, "one two three", w, w - width(font, "one two") + 1));
		assertEquals(Arrays.asList("one", "", "two"), wrap(p, "one\n\ntwo", 1000, 0));
		String word = "abcdefghijklmnopqrstuvwxyz", joined = "";
		Vector<?> lines = wrap(p, word, w, 0);
		for (Object line : lines) {
			assertTrue(line + " wider than " + w, width(font, (String) line) <= w);
			joined += line;
		}
		assertTrue(lines.size() > 2);
		assertEquals(word, joined);
	}

	@Test
	public void truncateEndsWithEllipsisWithinWidthAndLeavesFittingTextAlone() {
		Phone p = Phone.start();
		Object font = font(p);
		String text = "one two three four";
		int w = width(font, "one two three");
		String cut = (String) p.staticCall("unnamed.BaseItem", "truncate", text, w, font);
		String kept = cut.substring(0, cut.length() - 3);
		assertTrue(cut, cut.endsWith("...") && text.startsWith(kept) && width(font, cut) <= w);
		assertTrue(cut, width(font, text.substring(0, kept.length() + 1) + "...") > w);
		assertEquals(text, p.staticCall("unnamed.BaseItem", "truncate", text, width(font, text), font));
	}

	@Test
	public void listMovesWithDownAndUpAndWrapsAroundAtBothEnds() {
		Phone p = Backend.login(Phone.start(), "91", "9800000001");
		assertEquals("Compose New", p.focused());
		assertEquals("Schedule New", p.key(Phone.DOWN).focused());
		assertEquals("Compose New", p.key(Phone.UP).focused());
		assertEquals("Transfer Balance", p.key(Phone.UP).focused());
		assertEquals("Compose New", p.key(Phone.DOWN).focused());
	}

	@Test
	public void numericFieldTakesOneDigitPerKeyUpToItsLimitAndClearDeletesTheLast() {
		Phone p = Phone.start().command("Agree");
		p.key('2').key('2').key('3').key('3').key('4');
		assertEquals("223", p.focused());
		assertEquals("22", p.key(Phone.CLEAR).focused());
		// The symbol picker gives a numeric field nothing but '+' (its first entry is '+', the next '.').
		assertEquals("22", p.command("Add Symbol").key(Phone.RIGHT).key(Phone.FIRE).focused());
		assertEquals("22+", p.command("Add Symbol").key(Phone.FIRE).focused());
	}

	@Test
	public void textFieldMultiTapCyclesOneKeyAndCommitsAfterTimeoutOrAnotherKey() throws InterruptedException {
		Phone p = Phone.start().command("Agree").key(Phone.DOWN).key(Phone.DOWN);
		assertEquals("c", p.key('2').key('2').key('2').focused());
		assertEquals("cd", p.key('3').focused());
		Thread.sleep(1100);
		assertEquals("cdd", p.key('3').focused());
		assertEquals("cdda", p.key('2').key('2').key('2').key('2').key('2').focused());
		assertEquals("cdd", p.key(Phone.CLEAR).focused());
		// LEFT from the picker's first character wraps to its last.
		assertEquals("cdd|", p.command("Add Symbol").key(Phone.LEFT).key(Phone.FIRE).focused());
		// Mixed case arrives as typed; a keyboard's delete key (127) deletes as Clear does.
		assertEquals("cdd|Alice", p.type("Alice").focused());
		assertEquals("cdd|Alic", p.key(127).focused());
		// Shown from an offset near its end, a text wider than the field is shown to its end.
		Object field = Phone.field(Phone.field(p.canvas(), "page"), "focusedItem");
		String wide = "cdd|Alic cdd|Alic cdd|Alic cdd|Alic cdd|Alic cdd|Alic cdd|Alic cdd|Alic";
		Phone.call(field, "setTextScrolled", wide, (short) (wide.length() - 2));
		assertEquals(wide.length(), Phone.call(field, "getSelectEnd"));
	}

	@Test
	public void textItemsWrapALongLabelAboveTheTextTakeNoTextAndAPageOfThemKeepsItsKeys() throws Exception {
		Phone p = Phone.start().command("Agree");
		Object canvas = p.canvas();
		Class<?> c = canvas.getClass(), item = c.getClassLoader().loadClass("unnamed.TextItem");
		String label = "A label that is long enough to take more than one line on the phone's screen";
		Object labelled = item.getConstructor(String.class, String.class, c).newInstance("Text", label, canvas);
		Object page = c.getClassLoader().loadClass("unnamed.VContainer").newInstance();
		Phone.call(page, "addItem", labelled);
		Phone.call(page, "addItem", item.getConstructor(String.class, c).newInstance(null, canvas));
		Phone.call(canvas, "setPage", page);
		String lines = "";
		for (Object line : wrap(p, label, (Integer) Phone.field(labelled, "width"), 0)) {
			lines += line + "\n";
		}
		assertEquals(lines + "Text\n", p.idle().screen());
		// Neither item takes focus: UP from the first and DOWN from the last leave the page as it is.
		assertEquals(lines + "Text\n", p.key(Phone.UP).key(Phone.DOWN).key(Phone.DOWN).screen());
		// A canvas that has no page yet takes a size change.
		Phone.call(c.newInstance(), "sizeChanged", 200, 300);
	}

	@Test
	public void moreThanTwoMenuEntriesPutTheLastOnTheLeftSoftKeyAndMenuOnTheRightWhichListsThemAll() {
		Phone p = Phone.start().command("Agree").command("About Pocket SMS");
		Object page = Phone.field(p.canvas(), "page"), menu = Phone.field(page, "menu");
		Phone.call(menu, "insertItem", "Help", 0);
		Phone.call(menu, "insertItem", "Info", 1);
		Phone.call(page, "setMenu", menu, Phone.field(page, "listener"));
		assertEquals(Arrays.asList("OK", "Menu"), p.idle().softKeys());
		String open = p.command("Menu").screen();
		assertTrue(open, open.endsWith("Help\nInfo\nOK\n"));
		assertEquals(Arrays.asList("Select", "Cancel"), p.softKeys());
		// UP from the first entry wraps to the last; FIRE picks it as its soft key does.
		assertEquals("OK", p.key(Phone.UP).focused());
		assertEquals("Account", p.key(Phone.FIRE).title());
	}

	private static Object font(Phone p) {
		return p.staticCall("javax.microedition.lcdui.Font", "getDefaultFont");
	}

	private static int width(Object font, String s) {
		return (Integer) Phone.call(font, "stringWidth", s);
	}

	private static Vector<?> wrap(Phone p, String text, int width, int indent) {
		return (Vector<?>) p.staticCall("unnamed.BaseItem", "wrapText", text, width, indent, font(p));
	}
}
