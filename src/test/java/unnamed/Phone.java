package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: a JUnit runner (<code>@RunWith(Phone.class)</code>) that starts the game in
 * MicroEmulator without a display for every test method, as <code>org.microemu.app.Headless</code>
 * does, and static helpers the tests call to press keys and wait.
 * <p>
 * The MIDlet class is loaded by the emulator's own MIDlet class loader (instrumented, so the
 * game's resource look-ups, <code>String.class</code> included, find its resources). The test
 * class is then loaded again by a small loader over the test classes whose game classes come
 * from that MIDlet loader, so a test reads the running game's statics directly
 * (<code>GameScreen.instance</code>, <code>Session.instance</code> ...). Only public members can be
 * reached that way (the loaders differ); {@link #get} reads any other field. @Before and @After
 * run in the same loader as the test. Test classes are not instrumented, so lambdas work there.
 */
public class Phone extends BlockJUnit4ClassRunner {

    /** Key codes of the default device (digits are '0'..'9'). */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            FIRE = -5, STAR = 42, POUND = 35;

    /** How long {@link #waitFor} polls before it fails. */
    public static final long TIMEOUT = 20000;

    private static final String MIDLET = "com.ixtatec.errush.CERRushMIDlet";

    /**
     * Optional, on a test method: start the game <code>starts</code> times in a row, each
     * start running the whole method with the record store the previous one left
     * ({@link #start()} tells which); <code>jad</code> hands the MIDlet that JAD's properties.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Setup {
        int starts() default 1;

        String jad() default "";
    }

    static {
        System.setProperty("java.awt.headless", "true");
    }

    public Phone(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement methodBlock(final FrameworkMethod method) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                Setup setup = method.getAnnotation(Setup.class);
                RecordStoreManager store = null;
                for (int i = 0; i < (setup == null ? 1 : setup.starts()); i++) {
                    System.setProperty("phone.start", "" + i);
                    Common emulator = (Common) field(Headless.class, "emulator").get(new Headless());
                    List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
                    if (setup != null && setup.jad().length() > 0) {
                        args.addAll(Arrays.asList("--propertiesjad", setup.jad()));
                    }
                    args.add(MIDLET);
                    emulator.initParams(args, new DeviceEntry("Default device", null,
                            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
                    if (store != null) {
                        emulator.setRecordStoreManager(store);
                    }
                    store = emulator.getRecordStoreManager();
                    emulator.initMIDlet(true);
                    MIDlet game = MIDletBridge.getCurrentMIDlet();
                    if (game == null || !game.getClass().getName().equals(MIDLET)) {
                        throw new AssertionError("Error starting MIDlet (see the emulator's log)");
                    }
                    try {
                        Class<?> test = testLoader(game.getClass().getClassLoader())
                                .loadClass(getTestClass().getName());
                        new Phone(test).runnerBlock(new FrameworkMethod(test.getMethod(method.getName())))
                                .evaluate();
                    } finally {
                        MIDletContext context = MIDletBridge.getMIDletContext(game);
                        if (context != null) {
                            try {
                                context.getMIDletAccess().destroyApp(true);
                            } catch (Throwable e) {
                                // Like the emulator: logged, and the MIDlet is ended anyway.
                                e.printStackTrace();
                            }
                            MIDletBridge.destroyMIDletContext(context);
                        }
                    }
                }
            }
        };
    }

    private Statement runnerBlock(FrameworkMethod method) {
        return super.methodBlock(method);
    }

    /** Loads the test classes itself, the game's classes from its MIDlet loader, the rest as usual. */
    private static ClassLoader testLoader(final ClassLoader game) {
        URL tests = Phone.class.getProtectionDomain().getCodeSource().getLocation();
        return new URLClassLoader(new URL[] {tests}, Phone.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                String path = name.replace('.', '/') + ".class";
                Class<?> c = findLoadedClass(name);
                if (c == null && findResource(path) != null) {
                    c = findClass(name);
                }
                if (c == null && game.getResource(path) != null) {
                    c = game.loadClass(name);
                }
                return c != null ? c : super.loadClass(name, resolve);
            }
        };
    }

    /** Which start of a {@link Setup#starts()} series is running, from 0. */
    public static int start() {
        return Integer.getInteger("phone.start");
    }

    /**
     * Presses and releases each key through the emulator's display, as the device's keys do, and
     * returns once the canvas got it and the game's loop has taken it (a menu change drops a key
     * pressed during it: wait for the menu first).
     */
    public static void press(int... keys) {
        for (int key : keys) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(key);
            display.keyReleased(key);
            // Runs on the event thread after the two key events.
            AtomicBoolean delivered = new AtomicBoolean();
            display.getDisplay().callSerially(() -> delivered.set(true));
            waitFor("key " + key + " taken", () -> delivered.get() && (GameScreen.instance == null
                    || (Integer) get(GameScreen.instance, "pendingKey") == Integer.MAX_VALUE
                            && (Boolean) get(GameScreen.instance, "keyEnabled")));
        }
    }

    /** Polls the condition every 20 ms; fails after {@link #TIMEOUT} naming what it waited for. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + " (menu "
                        + GameScreen.getCurrentMenuId() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the top menu is <code>id</code> and no menu change runs (going back pops the
     * menu at once; the change that follows still drops keys and writes the record store).
     */
    public static void waitMenu(int id) {
        waitFor("menu " + id, () -> GameScreen.getCurrentMenuId() == id
                && (Integer) get(GameScreen.class, "pendingMenu") == -1);
    }

    /** From the start to the built main menu: sound question answered, splash screens skipped. */
    public static void mainMenu() {
        waitMenu(200);
        press(FIRE);
        skipSplashes();
    }

    /** Skips the splash screens that are coming, with 5, to the main menu. */
    public static void skipSplashes() {
        waitFor("a splash screen", () -> GameScreen.instance.screenState == 1);
        while (GameScreen.instance.screenState == 1) {
            press('5');
        }
        waitMenu(210);
    }

    /** Moves the focus down the top menu's list to the item of text <code>textId</code> and fires it. */
    public static void choose(int textId) {
        UiNode list = top().findByType(7)[0];
        for (int i = 0; list.children[list.props[13]].textIds[0] != textId; i++) {
            assertTrue("item " + textId + " in menu " + GameScreen.getCurrentMenuId(), i < 12);
            press(DOWN);
        }
        press(FIRE);
    }

    /** The menu on top of the game's menu stack. */
    public static UiNode top() {
        return (UiNode) ((Stack<?>) get(GameScreen.class, "menuStack")).peek();
    }

    /** Reads any field, also a private one, of an object or (target a Class) a static one. */
    public static Object get(Object target, String name) {
        try {
            return field(target instanceof Class ? (Class<?>) target : target.getClass(), name)
                    .get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
