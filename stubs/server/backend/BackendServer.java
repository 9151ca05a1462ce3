/*
 * Replacement of the SMS service's backend HTTP server, which cannot be had: a small stand-in
 * with its state in memory, speaking the protocol the client sends and parses (README,
 * "Replacement server (stubs/server)"). It serves requests one after another on 127.0.0.1;
 * the MIDlet reaches it through the JVM's http.proxyHost/http.proxyPort.
 */
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import unnamed.StringUtil;

/**
 * Connections are served one at a time on the thread that calls run. answer and the public
 * accessors all lock this instance, so a caller on another thread (for example after start) sees
 * accounts, sessions and the outbox between requests, never partway through one.
 */
public final class BackendServer implements Runnable {
    /** An SMS the server "sent": kept in the outbox and printed. */
    public static final class Sms {
        public final String from, to, text;

        Sms(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private static final class Account {
        String password;
        /**
         * The initializer runs when register creates the account, so backend.balance is read at
         * registration time; a later change to the property affects only accounts registered after
         * it.
         */
        BigDecimal balance = new BigDecimal(System.getProperty("backend.balance", "10"));
        final Vector<String> schedules = new Vector<String>();
    }

    /** Request types of ServerRequestHandler by their API page. */
    private static final String[] PAGES = { "", "sendMsg", "getBal", "trfBal", "reg", "creg", "chkUpg",
            "chngPwd", "inv", "sub", "addSchedule", "wapSchedule" };

    private final ServerSocket socket;
    private final Random random = new Random();
    private final Hashtable<String, Account> accounts = new Hashtable<String, Account>();
    /** {token, session id, number}, newest last. */
    private final Vector<String[]> sessions = new Vector<String[]>();
    /** Schedule page id to number. */
    private final Hashtable<String, String> pages = new Hashtable<String, String>();
    private final Vector<Sms> outbox = new Vector<Sms>();
    /**
     * A null url means no update is offered. It is read by type 6 (chkUpg) and by login, which
     * reports status 2 instead of 1 while an update is on offer.
     */
    private String updateUrl = System.getProperty("backend.updateUrl");
    private boolean updateCritical = Boolean.getBoolean("backend.updateCritical");

    public BackendServer(int port) throws IOException {
        // The socket is bound to loopback only, with a backlog of 50; port 0 lets the system pick
        // a free port.
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts a server on a daemon thread; port 0 takes any free port (see getPort). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        Thread thread = new Thread(server, "backend");
        // As a daemon thread it does not keep the JVM alive once the caller's own threads have
        // finished.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.getInteger("backend.port", 8080).intValue());
        System.out.println("Backend listening on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    public synchronized Vector<Sms> outbox() {
        // A copy is returned so the caller can iterate it while the server keeps adding messages.
        return new Vector<Sms>(outbox);
    }

    /** null when the number is not registered. */
    public synchronized String password(String number) {
        Account a = accounts.get(number);
        return a == null ? null : a.password;
    }

    public synchronized BigDecimal balance(String number) {
        Account a = accounts.get(number);
        return a == null ? null : a.balance;
    }

    /** Offers a newer build at url (null: none); critical makes the client's update mandatory. */
    public synchronized void offerUpdate(String url, boolean critical) {
        updateUrl = url;
        updateCritical = critical;
    }

    public void run() {
        // stop closes the socket, which makes a pending accept throw; isClosed is then true, so
        // the exception is not printed and the loop ends.
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                // A client that never finishes its headers times out after 10 s instead of
                // blocking every later connection, because only one is served at a time.
                connection.setSoTimeout(10000);
                serve(connection);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket connection) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so the request line's bytes reach the
        // parser unchanged.
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
        String line = in.readLine();
        // Headers are read and discarded up to the blank line; no request body is ever read.
        for (String header = line; header != null && header.length() > 0;) {
            header = in.readLine();
        }
        // A usable request line has at least two spaces (method, target, version). Anything else
        // is dropped with no response, and the connection is closed.
        if (line == null || line.indexOf(' ') == line.lastIndexOf(' ')) {
            return;
        }
        // The proxy form "GET http://host/path?q=... HTTP/1.1"; the value is the raw text after the
        // first '=', not form-decoded.
        String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
        if (target.startsWith("http://")) {
            target = target.indexOf('/', 7) < 0 ? "/" : target.substring(target.indexOf('/', 7));
        }
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        // The first '=' is searched in the whole target, path included; everything after it,
        // including any later '&' or '=', is the value.
        String value = target.indexOf('=') < 0 ? "" : target.substring(target.indexOf('=') + 1);
        String body;
        // Only the state change runs under the lock; writing the response happens outside it.
        synchronized (this) {
            body = answer(path, value);
        }
        System.out.println(path + " -> " + (body == null ? "404" : body));
        byte[] data = (body == null ? "Not Found" : body).getBytes("UTF-8");
        OutputStream out = connection.getOutputStream();
        // The headers are plain ASCII, and Content-Length counts the UTF-8 bytes of the body, not
        // its chars.
        out.write(("HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK")
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(data);
        out.flush();
    }

    private String answer(String path, String v) {
        if (path.equals("/wap/eula.txt")) {
            return "End User License Agreement\n\nThis replacement server stands in for the SMS service."
                    + " Messages are recorded, not delivered, and no charges are made.\n";
        } else if (path.equals("/wap/buy.aspx")) {
            return "Buy credits\n\nBilling is not part of this replacement server: nothing can be bought here.\n";
        } else if (path.equals("/wap/frgtpwd.aspx")) {
            // Here the value is the phone number itself, not ciphertext.
            Account a = accounts.get(v);
            if (a == null) {
                return v + " is not a registered number.\n";
            }
            // The old password is replaced, but sessions opened with it are not ended.
            a.password = digits(6);
            sms(v, "Your new password is " + a.password);
            return "A new password has been sent by SMS to " + v + ".\n";
        } else if (path.equals("/wap/wapscheduling.aspx")) {
            String plain = text(v, "");
            // The value decrypted with an empty key must be an 8-digit page id issued by type 11,
            // followed by the number it was issued for. For example, id "12345678" and number
            // "5550100" give "123456785550100".
            String number = plain == null || plain.length() < 8 ? null : pages.get(plain.substring(0, 8));
            if (number == null || !plain.equals(plain.substring(0, 8) + number)) {
                return "This schedule link is not valid.\n";
            }
            StringBuffer page = new StringBuffer("Schedules of ").append(number).append("\n\n");
            Vector<String> list = accounts.get(number).schedules;
            for (int i = 0; i < list.size(); i++) {
                page.append(i + 1).append(". ").append(list.elementAt(i)).append('\n');
            }
            return list.isEmpty() ? page.append("No schedules.\n").toString() : page.toString();
        }
        // Types are scanned from the last PAGES entry down. A path that matches none stops at 0
        // and falls to default, giving 404. For example, "/api/getBal.aspx" gives type 2.
        int type = PAGES.length - 1;
        while (type > 0 && !path.equals("/api/" + PAGES[type] + ".aspx")) {
            type--;
        }
        switch (type) {
        case 4:
            return login(v);
        case 6:
            // "N|" means no update, "F|" + url a mandatory one, and "U|" + url an optional one.
            return updateUrl == null ? "N|" : (updateCritical ? "F|" : "U|") + updateUrl;
        case 9:
            return register(v);
        // These types need a session; the loop below finds it.
        case 1: case 2: case 3: case 7: case 8: case 10: case 11:
            break;
        default:
            return null;
        }
        // The token of the caller's session is the key: the newest session whose key gives a
        // plaintext of the request's form is the caller.
        String[] session = null;
        String p = null;
        // Sessions are tried newest first. A key is accepted only if the plaintext fits the type:
        // 2 starts with the session id and "&cmd=Balance", 3 is digits and dots with an optional
        // '+', 7 is the session id followed by at least one more char, 8 ends with "&cmd=Invite",
        // and 11 equals the session's number. Types 1 and 10 accept any readable plaintext.
        for (int i = sessions.size() - 1; i >= 0 && p == null; i--) {
            session = sessions.elementAt(i);
            p = text(v, StringUtil.deriveKey(session[0]));
            if (p != null && !(type == 2 ? p.startsWith(session[1] + "&cmd=Balance")
                    : type == 3 ? p.length() > 1 && p.matches("\\+?[0-9.]+")
                    : type == 7 ? p.startsWith(session[1]) && p.length() > session[1].length()
                    : type == 8 ? p.endsWith("&cmd=Invite")
                    : type != 11 || p.equals(session[2]))) {
                p = null;
            }
        }
        if (p == null) {
            // The same code is given for a failed login.
            return "12||";
        }
        // Both replies carry the caller's token. Errors use status 21; the body follows the header
        // line.
        String ok = "1|" + session[0] + "|OK|\r\n";
        String error = "21|" + session[0] + "|";
        Account a = accounts.get(session[2]);
        Vector<String> numbers = new Vector<String>();
        switch (type) {
        case 1:
            return sendSms(ok, error, session[2], a, numbers, leadingNumbers(p, numbers));
        case 2:
            return ok + a.balance.toPlainString();
        case 3: {
            // The friend is the longest registered number that is a proper prefix of the digits.
            // For example, with "5550100" registered, "+55501002.5" transfers 2.5 to it. The
            // pattern allows no '-', so the amount cannot be negative.
            p = p.startsWith("+") ? p.substring(1) : p;
            String friend = null;
            for (String n : accounts.keySet()) {
                if (p.startsWith(n) && n.length() < p.length() && (friend == null || n.length() > friend.length())) {
                    friend = n;
                }
            }
            if (friend == null) {
                return error + "The friend's number is not registered.|";
            }
            BigDecimal amount;
            try {
                amount = new BigDecimal(p.substring(friend.length()));
            } catch (NumberFormatException e) {
                return error + "Invalid amount.|";
            }
            if (amount.compareTo(a.balance) > 0) {
                return error + "Insufficient balance: " + a.balance.toPlainString() + " left.|";
            }
            a.balance = a.balance.subtract(amount);
            accounts.get(friend).balance = accounts.get(friend).balance.add(amount);
            return ok;
        }
        case 7:
            // The new password is everything after the session id. All of the number's sessions
            // end, so the client must log in again with the new password.
            a.password = p.substring(session[1].length());
            endSessions(session[2]);
            return ok;
        case 8: {
            // Whatever precedes "&cmd=Invite" is used as the recipient, without the number check
            // that sendSms applies.
            String friend = p.substring(0, p.length() - "&cmd=Invite".length());
            sms(friend, session[2] + " invites you to send SMS from your phone with this application.");
            return ok;
        }
        case 10:
            return addSchedule(session[0], ok, error, a, numbers, leadingNumbers(p, numbers));
        default: {
            // Each call issues a new 8-digit page id for the caller; earlier ids stay valid.
            String id = digits(8);
            pages.put(id, session[2]);
            return ok + id;
        }
        }
    }

    /** Type 4: the plaintext under the key of the right password is the number and "01". */
    private String login(String v) {
        // The last 6 chars are dropped and the rest is the ciphertext. Each registered account's
        // password plus "WEBBIES" is tried as the key source.
        String hex = v.substring(0, Math.max(0, v.length() - 6));
        for (String number : accounts.keySet()) {
            Account a = accounts.get(number);
            if ((number + "01").equals(text(hex, StringUtil.deriveKey(a.password + "WEBBIES")))) {
                // Earlier sessions of the number end, so the new token is the only one that type 1
                // to 11 requests can match for it.
                endSessions(number);
                String token = hexDigits(16);
                String sid = hexDigits(16);
                sessions.addElement(new String[] { token, sid, number });
                // Status 2 is a success that lets the client check for an update.
                return (updateUrl == null ? "1|" : "2|") + token + "|OK|\r\n"
                        + StringUtil.encryptWithKey("sid=" + sid, StringUtil.deriveKey(a.password + token)) + digits(10);
            }
        }
        return "12||";
    }

    /** Type 9: ciphertext (2 * (n + 2) hex) + 6 random digits + the n digits of the number. */
    private String register(String v) {
        // n is derived from the length 3n + 10. For a 10-digit number v has 40 chars, of which the
        // first 24 hex chars are ciphertext. Any other length fails the check because n is rounded
        // down, and max(0, n) keeps substring in range when v is shorter than 10.
        int n = (v.length() - 10) / 3;
        String number = v.substring(v.length() - Math.max(0, n));
        if (n < 1 || v.length() != 3 * n + 10
                || !(number + "01").equals(text(v.substring(0, 2 * n + 4), StringUtil.deriveKey(number + "TMBUYER9")))) {
            return "21|The number could not be registered.|";
        }
        if (accounts.containsKey(number)) {
            return "21|" + number + " is already registered. Use Forgot Password to get a new password.|";
        }
        Account a = new Account();
        // The password is only ever sent by SMS; it is not in the response.
        a.password = digits(6);
        accounts.put(number, a);
        sms(number, "Your password is " + a.password);
        return "1|Your password has been sent by SMS to " + number + ".|";
    }

    /** Type 1: "n1,...,nk" + flag + text; p is what follows the last comma. */
    private String sendSms(String ok, String error, String from, Account a, Vector<String> numbers, String p) {
        // The flag is a '1' or '2' inside the last number's digit run. Best reading: a known
        // number, then a unicode text, then a text starting right after the digits; else the
        // latest flag.
        int end = p.startsWith("+") ? 1 : 0;
        while (end < p.length() && Character.isDigit(p.charAt(end))) {
            end++;
        }
        int flag = -1;
        int best = -1;
        // Worked example: p = "55501011Hi" has a digit run ending at 8. Candidate k=7 ('1') scores
        // 1 because it is the last digit, while k=6 and k=4 score 0, so the number is "5550101"
        // and the text is "Hi". A known number adds 4, and a valid unicode tail after a '2' adds
        // 2. Because the loop runs downward with a strict >, ties keep the highest k.
        for (int k = end - 1; k > 0; k--) {
            String rest = p.substring(k + 1);
            if (p.charAt(k) == '1' || p.charAt(k) == '2' && unicode(rest) != null) {
                String n = p.substring(0, k);
                int score = (accounts.containsKey(n) || numbers.contains(n) ? 4 : 0) + (p.charAt(k) == '2' ? 2 : 0)
                        + (k == end - 1 ? 1 : 0);
                if (score > best) {
                    best = score;
                    flag = k;
                }
            }
        }
        if (flag < 0) {
            return error + "The message could not be read.|";
        }
        // The number before the flag joins the leading ones that leadingNumbers moved into
        // numbers.
        numbers.addElement(p.substring(0, flag));
        String text = p.charAt(flag) == '2' ? unicode(p.substring(flag + 1)) : p.substring(flag + 1);
        BigDecimal price = new BigDecimal(System.getProperty("backend.price", "1"));
        StringBuffer lines = new StringBuffer();
        int sent = 0;
        // Each recipient costs backend.price (default 1), and the balance is checked per
        // recipient, so early numbers may be sent and later ones refused. The reply is the
        // balance, the sent count, then one "code#0#number#0#status" line per recipient.
        for (int i = 0; i < numbers.size(); i++) {
            String to = numbers.elementAt(i);
            lines.append("\r\n");
            if (!valid(to)) {
                lines.append("24#0#").append(to).append("#0#Invalid number.");
            } else if (a.balance.compareTo(price) < 0) {
                lines.append("22#0#").append(to).append("#0#Insufficient balance.");
            } else {
                a.balance = a.balance.subtract(price);
                outbox.addElement(new Sms(from, to, text));
                System.out.println("SMS " + from + " -> " + to + ": " + text);
                sent++;
                lines.append("1#0#").append(to).append("#0#Sent");
            }
        }
        return ok + a.balance.toPlainString() + "|" + sent + lines;
    }

    /**
     * Type 10: "n1,...,nk" + schedule + text; p is what follows the last comma. The schedule is the
     * first span, after at least one digit, that is a time exactly as the schedule format writes it
     * (fixed length) within 5 years of now.
     */
    private String addSchedule(String token, String ok, String error, Account a, Vector<String> numbers, String p) {
        SimpleDateFormat format = new SimpleDateFormat(System.getProperty("backend.scheduleFormat", "yyyy-MM-dd HH:mm"));
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The span length comes from formatting now; the default pattern gives 16 chars, for
        // example "2030-01-02 09:30".
        int length = format.format(new Date()).length();
        // Starting at i = 1 keeps at least one char for the last number. The non-lenient parse,
        // the exact round trip and the 5-year window (a long product, so it does not overflow int)
        // reject spans that are not exactly a time in that range.
        for (int i = 1; i + length <= p.length(); i++) {
            String span = p.substring(i, i + length);
            Date when = format.parse(span, new ParsePosition(0));
            if (when != null && format.format(when).equals(span)
                    && Math.abs(when.getTime() - System.currentTimeMillis()) < 5 * 366 * 86400000L) {
                numbers.addElement(p.substring(0, i));
                StringBuffer all = new StringBuffer();
                StringBuffer invalid = new StringBuffer();
                for (String n : numbers) {
                    (valid(n) ? all : invalid).append(',').append(n);
                }
                if (invalid.length() > 0) {
                    // If any number is invalid, nothing is stored and the invalid numbers are
                    // listed, separated by commas.
                    return "24|" + token + "|Invalid numbers|\r\n" + invalid.substring(1);
                }
                String text = p.substring(i + length);
                a.schedules.addElement(span + " to " + all.substring(1) + ": "
                        + (unicode(text) == null ? text : unicode(text)));
                return ok;
            }
        }
        return error + "The schedule time could not be read.|";
    }

    /** Moves the comma-separated numbers at the start of p into numbers; returns the rest. */
    private static String leadingNumbers(String p, Vector<String> numbers) {
        // For example, "111,+222,333Hello" moves "111" and "+222" and returns "333Hello". The last
        // number stays in the returned text, and a leading comma stops the loop at once.
        for (int i; (i = p.indexOf(',')) > 0 && p.substring(0, i).matches("\\+?[0-9]+");) {
            numbers.addElement(p.substring(0, i));
            p = p.substring(i + 1);
        }
        return p;
    }

    private static boolean valid(String number) {
        return number.matches("\\+?[0-9]{7,15}");
    }

    /** The text of encodeUnicode (4 uppercase hex digits per char), if it has a non-ASCII char. */
    private static String unicode(String hex) {
        // Only uppercase hex in whole groups of 4 is accepted; lowercase or ragged input gives
        // null.
        if (hex.length() == 0 || hex.length() % 4 != 0 || !hex.matches("[0-9A-F]+")) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < hex.length(); i += 4) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        }
        return StringUtil.containsUnicode(text.toString()) ? text.toString() : null;
    }

    /** The UTF-8 plaintext of hex ciphertext under key, or null when it is no text. */
    private static String text(String hex, String key) {
        try {
            // The decoder returned by newDecoder reports malformed UTF-8 as an exception, which
            // gives null. The ciphertext must be non-empty lowercase hex, and the plaintext may
            // contain no control chars other than tab, LF and CR. A wrong key whose output fails
            // these tests is rejected, which is what the session search relies on.
            String s = Charset.forName("UTF-8").newDecoder()
                    .decode(ByteBuffer.wrap(StringUtil.decrypt(StringUtil.decode(hex), key))).toString();
            return hex.length() > 0 && hex.matches("[0-9a-f]*") && !s.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*") ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void endSessions(String number) {
        // Removing from the end keeps the indices still to be visited valid.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (sessions.elementAt(i)[2].equals(number)) {
                sessions.removeElementAt(i);
            }
        }
    }

    private void sms(String to, String text) {
        // Messages from the server itself carry "server" as the sender.
        outbox.addElement(new Sms("server", to, text));
        System.out.println("SMS to " + to + ": " + text);
    }

    private String digits(int n) {
        StringBuffer s = new StringBuffer();
        // Leading zeros are kept, so the result always has exactly n decimal digits.
        while (s.length() < n) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    private String hexDigits(int n) {
        StringBuffer s = new StringBuffer();
        while (s.length() < n) {
            s.append(Integer.toHexString(random.nextInt(16)));
        }
        return s.toString();
    }
}
