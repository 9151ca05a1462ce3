/*
 * Checks StringUtil's pure helpers by their exact results, without a phone or server: splitting
 * and replacing, the key derivation and hex cipher round trip, phone number and amount validation,
 * and message size counting. The Md5 class is checked directly as well, both through deriveKey and
 * through digest writing at an offset.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void splitKeepsEmptyFieldsAndInvertsJoin() {
        // Empty fields are kept, the trailing one included, so "a,,b," gives four fields.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a,,b,", ","));
        assertArrayEquals(new String[] {"", "555"}, StringUtil.split(";555", ";"));
        assertArrayEquals(new String[] {"abc"}, StringUtil.split("abc", "|"));
        assertArrayEquals(new String[] {"x", "y"}, StringUtil.split("x<>y", "<>"));
        String key = "Ann" + Separators.keySeparator + "+15551234";
        // A key built with keySeparator splits on delimiter back into its name and number.
        assertArrayEquals(new String[] {"Ann", "+15551234"}, StringUtil.split(key, Separators.delimiter));
    }

    @Test
    public void replaceEveryOccurrence() {
        assertEquals("a b c ", StringUtil.replace("a\r\nb\r\nc\r\n", "\r\n", " "));
        assertEquals("nothing", StringUtil.replace("nothing", "\n", " "));
        // Each replacement is not scanned again, so "aa" gives four x's and not an endless
        // expansion.
        assertEquals("xxxx", StringUtil.replace("aa", "a", "xx"));
        assertEquals("", StringUtil.replace("", "a", "b"));
    }

    @Test
    public void cipherReadsBack() throws Exception {
        // The key is 32 characters, the hex of a 16-byte digest.
        String key = StringUtil.deriveKey("secret" + "token");
        assertEquals(32, key.length());
        String plain = "4&sid=12345678901234567890&name=\u00e9\u4e2d x";
        String hex = StringUtil.encryptWithKey(plain, key);
        assertTrue(hex.matches("[0-9a-f]+"));
        assertFalse(hex.equals(StringUtil.encryptWithKey(plain, StringUtil.deriveKey("other"))));
        assertEquals(plain, new String(StringUtil.decrypt(StringUtil.decode(hex), key), "UTF-8"));
        // Upper-case hex decodes to the same bytes as lower-case.
        assertEquals(plain, new String(StringUtil.decrypt(StringUtil.decode(hex.toUpperCase()), key), "UTF-8"));
        // deriveKey and Md5.toHex give the same string, so the key is the MD5 hex of its input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.deriveKey("abc"));
        Md5 md5 = new Md5();
        md5.update("abc".getBytes(), 0, 3);
        byte[] out = new byte[20];
        // digest returns its length, 16, and writes from offset 4, so the first four bytes of the
        // 20 stay zero and show as eight leading zeros.
        assertEquals(16, md5.digest(out, 4));
        assertEquals("00000000900150983cd24fb0d6963f7d28e17f72", Md5.toHex(out));
    }

    @Test
    public void numberChecks() {
        // An empty number passes; a '+' is allowed only as the single first character, followed by
        // at least one digit.
        assertTrue(StringUtil.isValidNumber(""));
        assertTrue(StringUtil.isValidNumber("+919812345678"));
        assertTrue(StringUtil.isValidNumber("0123"));
        assertFalse(StringUtil.isValidNumber("+"));
        assertFalse(StringUtil.isValidNumber("++12"));
        assertFalse(StringUtil.isValidNumber("12a4"));
        assertFalse(StringUtil.isValidNumber("555-1234"));
        // normalize drops spaces, parentheses, dashes and dots, and turns null into an empty
        // string.
        assertEquals("+15551234567", StringUtil.normalize(" +1 (555) 123-45.67 "));
        assertEquals("", StringUtil.normalize(null));
        assertFalse(StringUtil.isValidNumber(StringUtil.normalize("12ab")));
        assertTrue(StringUtil.randomNumber().matches("[0-9]{6}"));
        assertEquals("919812345678", StringUtil.numberSuffix("919812345678"));
    }

    @Test
    public void amountChecks() {
        assertTrue(StringUtil.isValidAmount("50"));
        assertTrue(StringUtil.isValidAmount("0.5"));
        // A trailing dot is accepted, but a lone dot is not.
        assertTrue(StringUtil.isValidAmount("10."));
        assertFalse(StringUtil.isValidAmount(""));
        assertFalse(StringUtil.isValidAmount("."));
        assertFalse(StringUtil.isValidAmount("1.2.3"));
        assertFalse(StringUtil.isValidAmount("-5"));
        assertFalse(StringUtil.isValidAmount("5a"));
        assertTrue(StringUtil.isZeroAmount("0"));
        assertTrue(StringUtil.isZeroAmount("00.00"));
        assertFalse(StringUtil.isZeroAmount("0.01"));
        assertFalse(StringUtil.isZeroAmount("10"));
    }

    @Test
    public void messageSizeCountsUnicodeDouble() {
        assertEquals(5, StringUtil.messageSize("hello"));
        assertEquals(4, StringUtil.byteLength("h\u00e9"));
        assertTrue(StringUtil.containsUnicode("h\u00e9"));
        assertFalse(StringUtil.containsUnicode("plain ~"));
        // Each character becomes four upper-case hex digits of its UTF-16 code unit, so 'A' gives
        // 0041.
        assertEquals("004100E94E2D", StringUtil.encodeUnicode("A\u00e9\u4e2d"));
    }
}
