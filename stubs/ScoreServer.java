// A stand-in for the game's online score server, NOT the real one: a plain test double that answers
// the commands ServerRequestQueue and ScoreService send, from state kept in memory only (lost when
// it stops). Protocol derived from the game code; see the comments below.
//
// Run:  java stubs/ScoreServer.java PORT
// and point the game at it with the JAD property  UNITYSERVERURL: http://127.0.0.1:PORT/
// (plus UNITYDEPLOYED: 1 and an OPERATORCOMMUNITY such as SPR, which the game needs to go online).
//
// Wire format (all big-endian, strings as DataOutputStream.writeUTF):
//   request  = HTTP POST, body: int version (1), UTF command, the command's fields
//   response = HTTP 200, body: int code, then the command's fields
// The caller is identified by its network address, as an operator's gateway identifies a phone;
// the nickname bound to that address is the player the commands without a user name refer to.
//
//   LookupUserProp  UTF name                 -> int 1, UTF value | int -1, UTF ""   (no such prop)
//   SetUserProp     UTF name, UTF value      -> int 1 | -1000 taken, -1001 bad nick, -1003 nick not allowed, -1 bad
//   addHighScore    int score, UTF user, UTF context
//                                            -> int rank (1-based), UTF nick | int -1, UTF reason
//   getHighScore    int start, int rows, UTF context
//                                            -> int 1, int rank, int n, n x (int position, UTF nick, int score) | int -1
//   M7GetUserStats  UTF id ("" or GLOBAL_VIEW: the whole game, else a nick)
//                                            -> int 1, int n, n x (UTF key, UTF value) | int -1
//   M7RateGame      int rating (1-5) [, UTF user]
//                                            -> int 1 | int -1
//   M7RecommendGame (nothing)                -> int 1, int n, n x UTF title
//   M7Register      UTF nick [, UTF password]
//                                            -> int 1 new, 0 logged in again | -1000 taken, -1001 bad nick,
//                                               -1002 bad password, -1003 nick not allowed, -1 bad request
// Any unreadable body, other version or unknown command gets int -1.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScoreServer {
    static final int VERSION = 1;

    static final int OK = 1;
    static final int LOGGED_IN = 0;
    static final int REFUSED = -1;
    static final int NICK_TAKEN = -1000;
    static final int NICK_INVALID = -1001;
    static final int PASSWORD_INVALID = -1002;
    static final int NICK_NOT_ALLOWED = -1003;

    static final int MAX_NICK = 16;
    static final int MAX_PASSWORD = 16;
    static final int MAX_ROWS = 100;
    static final int MIN_RATING = 1;
    static final int MAX_RATING = 5;

    /** A registered nickname: its password (null when registered without one) and the caller that holds it. */
    static final class Account {
        final String nick;
        final String password;
        String owner;

        Account(String nick, String password, String owner) {
            this.nick = nick;
            this.password = password;
            this.owner = owner;
        }
    }

    /** One nick's best score in a table; order is the submission sequence that reached it, for ties. */
    static final class Entry {
        final String nick;
        int score;
        long order;

        Entry(String nick, int score, long order) {
            this.nick = nick;
            this.score = score;
            this.order = order;
        }
    }

    /** A refused request: the code to answer with. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    // ---- state, all guarded by the server's lock ----
    private final Map<String, Account> accounts = new HashMap<>();          // lower-case nick -> account
    private final Map<String, Map<String, String>> props = new HashMap<>(); // caller -> user props
    private final Map<String, Map<String, Entry>> tables = new HashMap<>(); // context -> nick -> best
    private final Map<String, Integer> ratings = new LinkedHashMap<>();     // rater -> rating
    private final List<String> recommendations = new ArrayList<>(List.of(
            "Stand-in Game One", "Stand-in Game Two", "Stand-in Game Three"));
    private final List<String> blockedWords = List.of("admin", "moderator", "operator", "server");
    private long submissions;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/ScoreServer.java PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        ScoreServer state = new ScoreServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", state::handle);
        http.start();
        System.out.println("stand-in score server on port " + port + " (UNITYSERVERURL: http://127.0.0.1:" + port + "/)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] reply;
            synchronized (this) {
                reply = answer(caller, body);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    /** Parses one request body and returns the reply body. */
    byte[] answer(String caller, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        String command = "?";
        try {
            int version = in.readInt();
            command = in.readUTF();
            if (version != VERSION) {
                throw new Refusal(REFUSED, "protocol version " + version);
            }
            switch (command) {
                case "LookupUserProp": lookupUserProp(caller, in, out); break;
                case "SetUserProp": setUserProp(caller, in, out); break;
                case "addHighScore": addHighScore(caller, in, out); break;
                case "getHighScore": getHighScore(caller, in, out); break;
                case "M7GetUserStats": getUserStats(in, out); break;
                case "M7RateGame": rateGame(caller, in, out); break;
                case "M7RecommendGame": recommendGame(in, out); break;
                case "M7Register": register(caller, in, out); break;
                default: throw new Refusal(REFUSED, "unknown command");
            }
            log(caller, command, "ok");
        } catch (Refusal r) {
            bytes.reset();
            out.writeInt(r.code);
            // the two commands whose reply always carries a string after the code
            if (command.equals("LookupUserProp")) {
                out.writeUTF("");
            } else if (command.equals("addHighScore")) {
                out.writeUTF(r.getMessage());
            }
            log(caller, command, "refused " + r.code + " (" + r.getMessage() + ")");
        } catch (IOException e) {
            // the body ended early or held a broken string: a bad request
            bytes.reset();
            out.writeInt(REFUSED);
            if (command.equals("LookupUserProp")) {
                out.writeUTF("");
            } else if (command.equals("addHighScore")) {
                out.writeUTF("bad request");
            }
            log(caller, command, "bad request");
        }
        out.flush();
        return bytes.toByteArray();
    }

    // ---- commands ----

    private void lookupUserProp(String caller, DataInputStream in, DataOutputStream out) throws IOException, Refusal {
        String name = in.readUTF();
        end(in);
        String value = propsOf(caller).get(name);
        if (value == null) {
            throw new Refusal(REFUSED, "no " + name);
        }
        out.writeInt(OK);
        out.writeUTF(value);
    }

    private void setUserProp(String caller, DataInputStream in, DataOutputStream out) throws IOException, Refusal {
        String name = in.readUTF();
        String value = in.readUTF();
        end(in);
        if (name.length() == 0 || value.length() > 256) {
            throw new Refusal(REFUSED, "bad property");
        }
        if (name.equals("nickname")) {
            checkNick(value);
            Account account = accounts.get(key(value));
            if (account != null && !account.owner.equals(caller)) {
                throw new Refusal(NICK_TAKEN, "nickname taken");
            }
            if (account == null) {
                accounts.put(key(value), new Account(value, null, caller));
            }
        }
        propsOf(caller).put(name, value);
        out.writeInt(OK);
    }

    private void addHighScore(String caller, DataInputStream in, DataOutputStream out) throws IOException, Refusal {
        int score = in.readInt();
        String user = in.readUTF();
        String context = in.readUTF();
        end(in);
        if (score < 0) {
            throw new Refusal(REFUSED, "bad score");
        }
        String nick;
        if (user.length() == 0) {
            nick = propsOf(caller).get("nickname");
            if (nick == null) {
                throw new Refusal(REFUSED, "not registered");
            }
        } else {
            Account account = accounts.get(key(user));
            if (account == null) {
                throw new Refusal(REFUSED, "unknown user");
            }
            nick = account.nick;
        }
        Map<String, Entry> table = tables.computeIfAbsent(context, c -> new HashMap<>());
        Entry entry = table.get(nick);
        if (entry == null) {
            table.put(nick, new Entry(nick, score, ++submissions));
        } else if (score > entry.score) {
            entry.score = score;
            entry.order = ++submissions;
        }
        out.writeInt(rankOf(context, nick));
        out.writeUTF(nick);
    }

    private void getHighScore(String caller, DataInputStream in, DataOutputStream out) throws IOException, Refusal {
        // The game calls fetchHighScore(0, 10, ""): the first int is the first row (0 = the top),
        // the second the number of rows.
        int start = in.readInt();
        int rows = in.readInt();
        String context = in.readUTF();
        end(in);
        if (start < 0 || rows < 1 || rows > MAX_ROWS) {
            throw new Refusal(REFUSED, "bad range");
        }
        List<Entry> ranked = ranked(context);
        int end = Math.min(ranked.size(), start + rows);
        String nick = propsOf(caller).get("nickname");
        out.writeInt(OK);
        out.writeInt(nick == null ? 0 : rankOf(context, nick));
        out.writeInt(Math.max(0, end - start));
        for (int i = start; i < end; i++) {
            Entry e = ranked.get(i);
            out.writeInt(i + 1);
            out.writeUTF(e.nick);
            out.writeInt(e.score);
        }
    }

    private void getUserStats(DataInputStream in, DataOutputStream out) throws IOException, Refusal {
        String id = in.readUTF();
        end(in);
        Map<String, String> stats = new LinkedHashMap<>();
        if (id.length() == 0 || id.equals("GLOBAL_VIEW")) {
            List<Entry> ranked = ranked("");
            stats.put("players", String.valueOf(accounts.size()));
            stats.put("scores", String.valueOf(ranked.size()));
            if (!ranked.isEmpty()) {
                stats.put("topPlayer", ranked.get(0).nick);
                stats.put("topScore", String.valueOf(ranked.get(0).score));
            }
            stats.put("ratings", String.valueOf(ratings.size()));
            if (!ratings.isEmpty()) {
                double sum = 0;
                for (int r : ratings.values()) {
                    sum += r;
                }
                stats.put("averageRating", String.format(Locale.ROOT, "%.1f", sum / ratings.size()));
            }
        } else {
            Account account = accounts.get(key(id));
            if (account != null) {
                stats.put("nickname", account.nick);
                Entry best = tables.getOrDefault("", Map.of()).get(account.nick);
                if (best != null) {
                    stats.put("bestScore", String.valueOf(best.score));
                    stats.put("rank", String.valueOf(rankOf("", account.nick)));
                }
                Integer rating = ratings.get("nick:" + account.nick);
                if (rating != null) {
                    stats.put("rating", String.valueOf(rating));
                }
            }
        }
        out.writeInt(OK);
        out.writeInt(stats.size());
        for (Map.Entry<String, String> e : stats.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue());
        }
    }

    private void rateGame(String caller, DataInputStream in, DataOutputStream out) throws IOException, Refusal {
        int rating = in.readInt();
        String user = in.available() > 0 ? in.readUTF() : null;
        end(in);
        if (rating < MIN_RATING || rating > MAX_RATING) {
            throw new Refusal(REFUSED, "rating out of range");
        }
        String rater;
        if (user != null && user.length() > 0) {
            Account account = accounts.get(key(user));
            if (account == null) {
                throw new Refusal(REFUSED, "unknown user");
            }
            rater = "nick:" + account.nick;
        } else {
            String nick = propsOf(caller).get("nickname");
            rater = nick != null ? "nick:" + nick : "caller:" + caller;
        }
        ratings.put(rater, rating);
        out.writeInt(OK);
    }

    private void recommendGame(DataInputStream in, DataOutputStream out) throws IOException, Refusal {
        end(in);
        out.writeInt(OK);
        out.writeInt(recommendations.size());
        for (String title : recommendations) {
            out.writeUTF(title);
        }
    }

    private void register(String caller, DataInputStream in, DataOutputStream out) throws IOException, Refusal {
        String nick = in.readUTF();
        String password = in.available() > 0 ? in.readUTF() : null;
        end(in);
        checkNick(nick);
        if (password != null && (password.length() == 0 || password.length() > MAX_PASSWORD || !printable(password))) {
            throw new Refusal(PASSWORD_INVALID, "bad password");
        }
        Account account = accounts.get(key(nick));
        int code;
        if (account == null) {
            account = new Account(nick, password, caller);
            accounts.put(key(nick), account);
            code = OK;
        } else if (account.password == null ? (password == null && account.owner.equals(caller))
                : account.password.equals(password)) {
            // the holder registering again, or the right password from another phone: a login
            account.owner = caller;
            code = LOGGED_IN;
        } else {
            throw new Refusal(NICK_TAKEN, "nickname taken");
        }
        propsOf(caller).put("nickname", account.nick);
        out.writeInt(code);
    }

    // ---- helpers ----

    private void checkNick(String nick) throws Refusal {
        if (nick.length() == 0 || nick.length() > MAX_NICK || !nick.trim().equals(nick) || !printable(nick)) {
            throw new Refusal(NICK_INVALID, "bad nickname");
        }
        String lower = key(nick);
        for (String word : blockedWords) {
            if (lower.contains(word)) {
                throw new Refusal(NICK_NOT_ALLOWED, "nickname not allowed");
            }
        }
    }

    private static boolean printable(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        return true;
    }

    private static String key(String nick) {
        return nick.toLowerCase(Locale.ROOT);
    }

    /** Refuses a body with bytes left after the command's fields. */
    private static void end(DataInputStream in) throws IOException, Refusal {
        if (in.available() > 0) {
            throw new Refusal(REFUSED, "trailing bytes");
        }
    }

    private Map<String, String> propsOf(String caller) {
        return props.computeIfAbsent(caller, c -> new HashMap<>());
    }

    private List<Entry> ranked(String context) {
        List<Entry> list = new ArrayList<>(tables.getOrDefault(context, Map.of()).values());
        list.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.order, b.order));
        return list;
    }

    /** 1-based place of nick in the table, 0 when it has no score there. */
    private int rankOf(String context, String nick) {
        List<Entry> list = ranked(context);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).nick.equals(nick)) {
                return i + 1;
            }
        }
        return 0;
    }

    private static void log(String caller, String command, String outcome) {
        System.out.println(caller + " " + command + ": " + outcome);
    }
}
