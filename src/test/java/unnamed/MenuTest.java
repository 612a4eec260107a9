package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.POUND;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;
import static unnamed.Phone.get;
import static unnamed.Phone.mainMenu;
import static unnamed.Phone.press;
import static unnamed.Phone.skipSplashes;
import static unnamed.Phone.top;
import static unnamed.Phone.waitFor;
import static unnamed.Phone.waitMenu;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The sound setting, menus, links, the codes outside play, phone events and quit, pressed through
 * the running game.
 */
@RunWith(Phone.class)
public class MenuTest {

    /** errush.jad without UNITYDEPLOYED (offline), and pointed at a stand-in on a free port. */
    @BeforeClass
    public static void writeJads() throws IOException {
        String jad = new String(Files.readAllBytes(Paths.get("errush.jad")), StandardCharsets.UTF_8);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("links.port", "" + port);
        Files.createDirectories(Paths.get("target"));
        Files.write(Paths.get("target/links-offline.jad"),
                jad.replaceAll("(?m)^UNITYDEPLOYED:.*\\R", "").getBytes(StandardCharsets.UTF_8));
        Files.write(Paths.get("target/links-online.jad"), jad.replaceAll("(?m)^UNITYSERVERURL:.*$",
                "UNITYSERVERURL: http://127.0.0.1:" + port + "/").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    @Phone.Setup(starts = 2)
    public void soundAnswerIsKeptAndTheCountdownTakesTheFocusedAnswer() {
        waitMenu(200);
        UiNode answers = top().findByType(7)[0];
        if (Phone.start() == 0) {
            // A new save has the sound off, so No is offered.
            assertFalse(GameScreen.audio.enabled);
            assertEquals(1, answers.props[13]);
            press(UP, FIRE);
            assertTrue(GameScreen.audio.enabled);
            skipSplashes();
            assertEquals("Sound: On", text(item(18)));
        } else {
            // Read at boot: on, and Yes offered. Left alone, the countdown answers with the focus.
            assertTrue(GameScreen.audio.enabled);
            assertEquals(0, answers.props[13]);
            press(DOWN);
            waitFor("the countdown's answer", () -> GameScreen.instance.screenState == 1);
            assertFalse(GameScreen.audio.enabled);
        }
    }

    @Test
    public void menusMoveActPageAndGoBack() {
        mainMenu();
        UiNode list = top().findByType(7)[0];
        press('8', DOWN);
        assertEquals(2, list.props[13]);
        press('2', UP);
        assertEquals(0, list.props[13]);
        // The sound item: command 3 toggles, and %S follows.
        select(18);
        assertTrue(GameScreen.audio.enabled);
        assertEquals("Sound: On", text(item(18)));
        // About pages with down/8 and up/2; the arrows show while there is more.
        select(48);
        waitMenu(260);
        UiNode pages = top().findByType(14)[0];
        assertEquals(0, pages.props[14]);
        assertTrue("more than one page", pages.props[15] > 0);
        press(DOWN, '8');
        assertEquals(Math.min(2, pages.props[15]), pages.props[14]);
        press('2', UP, UP);
        assertEquals(0, pages.props[14]);
        press(LEFT_SOFT);
        waitMenu(210);
        // Help: Next replaces the page, Back returns to where help began.
        select(19);
        waitMenu(800);
        press(LEFT_SOFT);
        waitMenu(801);
        assertEquals(2, ((Stack<?>) get(GameScreen.class, "menuStack")).size());
        press(RIGHT_SOFT);
        waitMenu(210);
    }

    @Test
    @Phone.Setup(starts = 2)
    public void codesOutsidePlayShowFpsMemoryAndGiveAllRecords() {
        mainMenu();
        if (Phone.start() == 0) {
            select(48);
            waitMenu(260);
            press(POUND, '3', '6', '3', '6');
            assertTrue(Session.showMemory);
            press(LEFT_SOFT);
            waitMenu(210);
            select(47);
            waitMenu(615);
            press(POUND, '2', '0', '0', '5');
            assertTrue(Session.showFps);
            press(POUND, '9', '2', '5', '5');
            for (int i = 0; i < 28; i++) {
                assertEquals("record " + i, 10000, GameScreen.instance.getLevelRecord(i));
            }
            // Going back writes the record store.
            press(LEFT_SOFT);
            waitMenu(210);
        } else {
            // Read at the next start: every stage is open, one cell each, and left/right (4/6)
            // step through them, wrapping.
            select(44);
            waitMenu(230);
            UiNode cells = top().findByType(7)[0].children[0];
            assertEquals(28, get(cells, "childCount"));
            assertEquals(27, cells.props[14]);
            press(RIGHT, '6');
            assertEquals(1, cells.props[14]);
            press(LEFT, '4', '4');
            assertEquals(26, cells.props[14]);
        }
    }

    @Test
    @Phone.Setup(jad = "target/links-offline.jad")
    public void catalogueUrlIsHandedToThePhone() {
        AtomicReference<String> url = listenForUrl();
        mainMenu();
        select(50);
        waitFor("the catalogue URL", () -> url.get() != null);
        assertTrue(url.get(), url.get().endsWith(": " + GameScreen.midlet.getAppProperty("UNITYGAMECATALOGURL")));
        waitFor("the MIDlet ended", () -> MIDletBridge.getMIDletContext(GameScreen.midlet) == null);
    }

    @Test
    @Phone.Setup(jad = "target/links-online.jad")
    public void lobbyUrlIsHandedToThePhone() throws Exception {
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ScoreServer.java", System.getProperty("links.port")).redirectErrorStream(true).start();
        try {
            // The stand-in knows this phone by a nickname already, so the game welcomes it.
            waitFor("the stand-in", () -> setNickname("Nurse"));
            AtomicReference<String> url = listenForUrl();
            waitMenu(200);
            press(FIRE);
            waitMenu(110);
            press(LEFT_SOFT);
            skipSplashes();
            select(46);
            waitMenu(630);
            select(67);
            waitFor("the lobby URL", () -> url.get() != null);
            assertTrue(url.get(), url.get().endsWith(": " + GameScreen.midlet.getAppProperty("PCS-Game-Lobby-URI")
                    + GameScreen.midlet.getAppProperty("PCS-Game-Main")));
        } finally {
            server.destroy();
        }
    }

    @Test
    @Phone.Setup(starts = 2)
    public void pauseAndHideStopTheLoopShowResumesAndQuitEndsTheMidlet() throws Exception {
        waitMenu(200);
        if (Phone.start() == 1) {
            // The toggle just before quitting was kept.
            assertTrue(GameScreen.audio.enabled);
            return;
        }
        press(FIRE);
        skipSplashes();
        select(18);
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameScreen.midlet);
        // The phone pauses the MIDlet and starts it again (the emulator window: minimise, restore).
        access.pauseApp();
        assertLoopStoppedThenResumes(() -> access.startApp());
        // Another screen hides the game, which shows it again.
        Display display = Display.getDisplay(GameScreen.midlet);
        display.setCurrent(new Form("call"));
        assertLoopStoppedThenResumes(() -> display.setCurrent(GameScreen.instance));
        // Quit, the last item.
        select(51);
        waitFor("the MIDlet ended", () -> MIDletBridge.getMIDletContext(GameScreen.midlet) == null);
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void assertLoopStoppedThenResumes(Step resume) throws Exception {
        waitFor("the loop paused", () -> (Integer) get(GameScreen.class, "pauseState") == 2);
        long time = GameScreen.instance.gameTime;
        Thread.sleep(600);
        assertEquals(time, GameScreen.instance.gameTime);
        resume.run();
        waitFor("the loop running", () -> GameScreen.instance.gameTime > time + 600);
        Thread.sleep(600);
        assertEquals(0, get(GameScreen.class, "pauseState"));
    }

    /** The URLs the emulator is asked to open (it tells them in a message). */
    private static AtomicReference<String> listenForUrl() {
        AtomicReference<String> url = new AtomicReference<String>();
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains("URL")) {
                url.compareAndSet(null, text);
            }
        });
        return url;
    }

    /** SetUserProp nickname on the stand-in, as the game sends it; false while it is not up. */
    private static boolean setNickname(String nick) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("links.port")
                    + "/").openConnection();
            c.setDoOutput(true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            out.writeUTF("SetUserProp");
            out.writeUTF("nickname");
            out.writeUTF(nick);
            try (OutputStream o = c.getOutputStream()) {
                o.write(bytes.toByteArray());
            }
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** The item of the top menu's list with text id, moved to with up/down and fired. */
    private static void select(int textId) {
        UiNode list = top().findByType(7)[0];
        int target = list.children == null ? -1 : java.util.Arrays.asList(list.children).indexOf(item(textId));
        while (list.props[13] < target) {
            press(DOWN);
        }
        while (list.props[13] > target) {
            press(UP);
        }
        press(FIRE);
    }

    private static UiNode item(int textId) {
        for (UiNode n : top().findByType(7)[0].children) {
            if (n != null && n.textIds[0] == textId) {
                return n;
            }
        }
        throw new AssertionError("no item with text " + textId + " on menu " + GameScreen.getCurrentMenuId());
    }

    private static String text(UiNode n) {
        return n.replaceAttributes(GameScreen.instance.getString(n.textIds[0]));
    }
}
