package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.UP;
import static unnamed.Phone.get;
import static unnamed.Phone.press;
import static unnamed.Phone.skipSplashes;
import static unnamed.Phone.waitFor;
import static unnamed.Phone.waitMenu;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpServer;

/**
 * The online features against the stand-in score server (stubs/ScoreServer.java), which
 * each test starts itself on a port chosen now; the game learns the port from the JAD
 * (errush-online.jad with its UNITYSERVERURL pointed at that port).
 */
@RunWith(Phone.class)
public class OnlineTest {

    /** A server that answers every request with a reply too short to read. */
    private static HttpServer unreadable;

    @BeforeClass
    public static void writeJads() throws IOException {
        String jad = new String(Files.readAllBytes(Paths.get("errush-online.jad")), StandardCharsets.UTF_8);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("online.port", "" + port);
        int down;
        try (ServerSocket s = new ServerSocket(0)) {
            down = s.getLocalPort();
        }
        unreadable = HttpServer.create(new InetSocketAddress(0), 0);
        unreadable.createContext("/", x -> {
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write(new byte[2]);
            x.close();
        });
        unreadable.start();
        int[] ports = {port, down, unreadable.getAddress().getPort()};
        String[] names = {"up", "down", "unreadable"};
        new File("target").mkdirs();
        for (int i = 0; i < 3; i++) {
            Files.write(Paths.get("target/online-" + names[i] + ".jad"), jad.replaceAll("(?m)^UNITYSERVERURL:.*$",
                    "UNITYSERVERURL: http://127.0.0.1:" + ports[i] + "/").getBytes(StandardCharsets.UTF_8));
        }
    }

    @AfterClass
    public static void stopUnreadable() {
        unreadable.stop(0);
    }

    /**
     * Look-up to the login form, register, score, table, rating, recommendation; the server goes
     * down, so the score is kept; at the next start it is resent.
     */
    @Test
    @Phone.Setup(starts = 2, jad = "target/online-up.jad")
    public void onlineFeaturesWorkAndAScoreKeptWhileDownIsResent() throws Exception {
        Process server = startServer();
        try {
            if (Phone.start() == 0) {
                onlineMenu();
                GameScreen.instance.recordLevelScore(0, 500);
                press(FIRE);
                waitMenu(406);
                assertEquals("AT", GameScreen.instance.textLines[0]);
                press(LEFT_SOFT);
                waitMenu(630);
                press(DOWN, FIRE);
                waitMenu(610);
                ScoreTable table = (ScoreTable) ((Object[]) get(GameScreen.instance, "menuParams"))[0];
                assertEquals("1 AT 500 rank 1", table.count + " " + table.names[0] + " " + table.scores[0] + " rank " + table.rank);
                press(LEFT_SOFT);
                waitMenu(630);
                press(DOWN, FIRE);
                waitMenu(635);
                press(FIRE);
                waitMenu(640);
                assertEquals(5, ((Object[]) get(GameScreen.instance, "menuParams"))[0]);
                press(LEFT_SOFT);
                waitMenu(630);
                press(DOWN, FIRE);
                waitMenu(620);
                press(LEFT_SOFT);
                waitMenu(630);
                server.destroy();
                server.waitFor();
                // A failed read of the table: the "server did not answer" message.
                press(UP, UP, FIRE);
                waitMenu(1000);
                assertEquals(13, get(GameScreen.instance, "menuValue"));
                press(LEFT_SOFT);
                waitMenu(630);
                press(UP, FIRE);
                waitMenu(407);
                assertEquals(500, storedScore());
            } else {
                // The stand-in keeps nothing when stopped: it gets back the account a real server keeps.
                assertEquals(1, call("127.0.0.1", "M7Register", "AT", "JD").readInt());
                waitMenu(200);
                assertEquals(500, storedScore());
                press(FIRE);
                waitMenu(110);
                assertEquals("AT", GameScreen.messageText);
                waitFor("the stored score resent", () -> storedScore() == 0);
                DataInputStream in = call("127.0.0.1", "getHighScore", 0, 10, "");
                assertEquals("1 1 1 1 AT 500", in.readInt() + " " + in.readInt() + " " + in.readInt() + " "
                        + in.readInt() + " " + in.readUTF() + " " + in.readInt());
            }
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** On the empty online table, right does nothing and the Back key returns to the Online menu. */
    @Test
    @Phone.Setup(jad = "target/online-up.jad")
    public void emptyTableTakesRightThenBack() throws Exception {
        Process server = startServer();
        try {
            onlineMenu();
            press(DOWN, FIRE);
            waitMenu(610);
            press(RIGHT, LEFT_SOFT);
            waitMenu(630);
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The register form's refusals: taken and invalid nicks on 1000, no server on 1040. */
    @Test
    @Phone.Setup(jad = "target/online-up.jad")
    public void refusedRegistrationsShowTheirMessages() throws Exception {
        Process server = startServer();
        try {
            // Another phone holds "AT".
            assertEquals(1, call("127.0.0.2", "M7Register", "AT", "JD").readInt());
            waitMenu(200);
            press(FIRE);
            waitMenu(100);
            press(FIRE);
            waitMenu(120);
            press('2', '8', DOWN, '2', LEFT_SOFT);
            waitMenu(1000);
            assertEquals(122, get(GameScreen.instance, "menuValue"));
            press(LEFT_SOFT);
            waitMenu(120);
            press(UP, LEFT, LEFT, LEFT_SOFT);
            waitMenu(1000);
            assertEquals(123, get(GameScreen.instance, "menuValue"));
            press(LEFT_SOFT);
            waitMenu(120);
            server.destroy();
            server.waitFor();
            press(LEFT_SOFT);
            waitMenu(1040);
            assertEquals(14, get(GameScreen.instance, "menuValue"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** No server at the look-up: the network error screen, cleared by 5 to offline play. */
    @Test
    @Phone.Setup(jad = "target/online-down.jad")
    public void serverDownShowsNetworkError() {
        networkErrorClearedBy('5');
    }

    /** A reply too short to read at the look-up: the same screen, cleared by fire. */
    @Test
    @Phone.Setup(jad = "target/online-unreadable.jad")
    public void unreadableReplyShowsNetworkError() {
        networkErrorClearedBy(FIRE);
    }

    /** From the start, a new player registers "AT" (password "JD") and opens the Online menu. */
    private static void onlineMenu() {
        waitMenu(200);
        press(FIRE);
        waitMenu(100);
        press(FIRE);
        waitMenu(120);
        // Multi-tap: nick "AT", password "JD".
        press('2', '8', DOWN, '5', '3', LEFT_SOFT);
        waitMenu(1020);
        press(LEFT_SOFT);
        skipSplashes();
        press(DOWN, DOWN, FIRE);
        waitMenu(630);
    }

    private static void networkErrorClearedBy(int key) {
        waitMenu(200);
        press(FIRE);
        waitFor("the network error", () -> GameScreen.instance.networkError);
        press(key);
        assertTrue(!GameScreen.instance.networkError && GameScreen.playingOffline);
        waitFor("a splash screen", () -> GameScreen.instance.screenState == 1);
    }

    /** The score kept for resending: the int at offset 4 of the save record. */
    private static int storedScore() {
        byte[] save = (byte[]) get(GameScreen.instance, "saveBytes");
        return (save[4] & 0xFF) << 24 | (save[5] & 0xFF) << 16 | (save[6] & 0xFF) << 8 | save[7] & 0xFF;
    }

    /** Starts <code>java stubs/ScoreServer.java PORT</code> and waits until it listens. */
    private static Process startServer() throws IOException {
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ScoreServer.java", System.getProperty("online.port")).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("stand-in score server")) {
            p.destroy();
            throw new AssertionError("stand-in did not start: " + line);
        }
        Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
        return p;
    }

    /** One request to the stand-in from address <code>from</code>: its fields, then the reply. */
    private static DataInputStream call(String from, Object... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(1);
        for (Object f : fields) {
            if (f instanceof Integer) {
                out.writeInt((Integer) f);
            } else {
                out.writeUTF((String) f);
            }
        }
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), Integer.getInteger("online.port"),
                InetAddress.getByName(from), 0)) {
            s.getOutputStream().write(("POST / HTTP/1.0\r\nConnection: close\r\nContent-Length: " + body.size()
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            body.writeTo(s.getOutputStream());
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int b; (b = s.getInputStream().read()) != -1;) {
                all.write(b);
            }
            byte[] reply = all.toByteArray();
            int start = new String(reply, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
            return new DataInputStream(new ByteArrayInputStream(reply, start, reply.length - start));
        }
    }
}
