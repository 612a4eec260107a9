/*
 * Runs the game's canvas. step() is a fixed 200 ms frame loop, and each frame does exactly one of
 * these: a boot step, a menu-transition step, a level-loading step, or a normal frame that handles
 * the pending key and queued network results, updates the current screen and repaints. Menus are
 * UiNode trees built over several frames from a binary data file and kept on a static stack.
 * Strings come block by block from a language file, and every resource read goes through one
 * shared cursor (bgData, bgPos) over cached .bgd files. Progress, the sound setting, the player
 * name and the high scores live in a 462-byte buffer that reaches the record store at menu
 * transitions and on quit. Nearly every method first compares one guard field with the same-index
 * SplashCanvas.encodedKeys entry and returns at once, with a default value, if they differ.
 */
package unnamed;

import com.ixtatec.errush.CERRushMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * ER Rush canvas. Owns the main loop, the menu system, the key handling and all resource and save loading.
 */
public final class GameScreen extends AbstractGameScreen implements MessageHandler {

    /** Reference to the single instance of the main canvas. */
    public static GameScreen instance;

    /** Set once the main loop has been started. */
    private boolean running = false;
    /** Text lines of the paged text menus. */
    public String[] textLines = null;
    /**
     * Parsed from the deployment property. A value above 0 creates serviceLink and enables the
     * online flows (score submission, nickname, rating). It stays 0 when the property is missing
     * and is reset to 0 when the property is not a number.
     */
    public static int deployed;
    /**
     * Created only when deployed is above 0. Every command that uses it (scores, rating,
     * recommendations, nickname) assumes it exists.
     */
    private static ServerRequestQueue serviceLink;
    /**
     * Stays 0 unless deployment is on and the operator property matches one of three codes. The
     * values 106, 141 and 147 pick operator-specific branches in handleCommand, updateOnlineMenu
     * and the build of menu 640; 0 makes commands 14 and 27 do nothing.
     */
    public static int operatorCode;
    /**
     * Player name, either read from the save buffer before menu 110 opens or received from the
     * server in setText.
     */
    public static String messageText;
    /**
     * Set when the player continues without the network. It blocks score submission, and
     * high-score entries then use default name string 15 instead of the saved name.
     */
    public static boolean playingOffline;
    public static boolean hasCatalogUrl;
    /**
     * Passed to every serviceLink request and drained by dispatch(this) once per normal frame, so
     * its results are handled on the loop thread between other work.
     */
    private static QueuedResultListener resultQueue;
    /**
     * True while a stored score resent by checkScoreSubmit awaits its reply. sendMessage and
     * setPosition then only clear it, with no menu opened.
     */
    private static boolean resendInProgress = false;
    /**
     * Target of the pending transition: a menu id, -1 to rebuild the menu already on top, or -2 to
     * go back to gameplay.
     */
    private int menuArg;
    /**
     * String id shown by menus 620, 1000, 1020 and 1040. Network callbacks set it right after
     * requesting the menu, and build step 4 reads it a few frames later.
     */
    private int menuValue;
    /**
     * Extra data for menus 406, 610, 615 and 640. It is set just after requestScreen and read at
     * the last build step, four frames later, so it must not be replaced in between.
     */
    private Object[] menuParams;
    /**
     * -1 when no boot is running; otherwise the step counter that runBootStep advances by one each
     * frame.
     */
    private static int bootStep = -1;
    /**
     * Boot string 0, drawn centred on the black loading screen. It stays null until boot step 1
     * has loaded a font and strings.
     */
    private String loadingText;
    /**
     * -1 when idle. Otherwise the transition step: 0 deactivates the visible menu, 1 loads
     * strings, 2 writes the save, 3 to 7 run build states 0 to 4, and 8 pushes the new menu.
     */
    private static int pendingMenu = -1;
    /**
     * Menu under construction by handleMenuAction. It is pushed and set back to null at transition
     * step 8.
     */
    private static UiNode currentMenu;
    /**
     * -1 when idle; otherwise the level-loading step that runWaitStep advances each frame.
     * Building menu 220 sets it to 0.
     */
    public static int waitState = -1;

    private Session session = null;
    public static int selectedLevel = 1;
    /**
     * Target score of each of the 28 regular levels, parsed at boot step 5 from strings 77 to 104.
     */
    private static final short[] levelTargets = new short[28];
    /**
     * Per-section resource id lists read in build state 2. State 3 loads them and sets this back
     * to null.
     */
    private static int[][] menuResourceIds;
    /**
     * 0 until the first frame ends, then always 200, so splash and animation timing count frames,
     * not real time.
     */
    private int frameDelta = 0;
    /**
     * Real length of the last frame, work plus sleep, used only by the FPS display. Worked: 1000 /
     * 250 shows 4 FPS.
     */
    private int frameTime = 0;
    /**
     * gameTime at which the countdown of menu 200 next drops by one; it is placed 1000 ms ahead,
     * which is five frames.
     */
    private long timerDeadline = 0L;
    /**
     * Seconds left before the sound question of menu 200 answers itself.
     */
    private int countdown = 10;
    private boolean countdownActive = false;
    /**
     * gameTime after which menus 120 and 130 may auto-advance their text field. Each key press
     * moves it 2000 ms ahead.
     */
    private long nextTimeout = 0L;
    /**
     * Grows by exactly frameDelta each frame and is never reset, so every deadline here is an
     * absolute value on this clock.
     */
    public long gameTime;
    /**
     * Key code waiting for the next normal frame; Integer.MAX_VALUE means none. Only the latest
     * key is kept, and transitions, boot end, level-load end and state changes discard it.
     */
    private int pendingKey = Integer.MAX_VALUE;
    /**
     * False while dispatchKey runs, so a key arriving from the event thread meanwhile is dropped
     * rather than written into pendingKey mid-dispatch.
     */
    private boolean keyEnabled = true;
    private int paintCount;
    /**
     * Paints since the last transition or boot ended. step() acts when it is 1, that is, right
     * after the new menu has been painted once.
     */
    private int frameCounter;
    /**
     * Extra offset added to every section offset after the first seekSection call.
     */
    public static int stageOffset;
    /**
     * Start offset of each level inside the currently selected world file.
     */
    private static int[] levelOffsets;
    /**
     * Drives update and paint. 1 shows splash images, 2 is the boot screen, 3 to 7 paint the menu
     * stack (6 also runs the session when no menu is on the stack), 8 ends the loop, and 10 is set
     * by changeState without any check.
     */
    public int screenState = 0;
    /**
     * The ten section offsets of data file 0, read once from its header by the first seekSection
     * call.
     */
    private static int[] sectionOffsets = null;
    public static Renderer renderer = null;
    /**
     * Makes loadImages with loading true run its load-everything pass only once.
     */
    private static boolean loadedOnce = false;
    /**
     * One image per splash path, loaded just before it is shown and released by nextSplash.
     */
    private static Image[] splashImages = new Image[3];
    /**
     * A null path is skipped by nextSplash, so only the first and third splash are shown.
     */
    private static String[] splashPaths = { "/iplay.png", null, "/errush.png" };
    /**
     * Display time of each splash in ms, counted in 200 ms frames: 3000 is 15 frames and 10000 is
     * 50 frames.
     */
    private static int[] splashDurations = { 3000, 3000, 10000 };
    private static int splashIndex = 0;
    private static int splashElapsed = 0;
    /**
     * Frame index of the loading animation, carried between paints because the sprite is reset on
     * every paint.
     */
    private static int loadingFrame;
    /**
     * Pairs of first and end string ids, one pair per block of the language file.
     */
    private int[] stringOffsets;
    /**
     * For each block, its strings as char arrays, with null for blocks not loaded. readStringBlock
     * fills it in place.
     */
    private char[][][] stringTable;
    /**
     * Block 0 appears only here, so the first loadStringTable call after boot releases it.
     */
    private static final byte[] blocksBoot = { 0 };
    private static final byte[] blocksMenu = { 1, 2 };
    private static final byte[] blocksLevelSelect = { 1, 2, 3 };
    private static final byte[] blocksLevelStart = { 1, 3 };
    private static final byte[] blocksLevelEnd = { 1, 4 };
    private static final byte[] blocksInGame = { 1, 5 };
    private static final byte[] allStringBlocks = { 0, 1, 2, 3, 4, 5 };
    /**
     * The top holds the visible menu. popMenu sets the field to null when the stack empties and
     * pushMenu recreates it, so readers check for null.
     */
    private static Stack menuStack = new Stack();
    /**
     * Characters entered since the last '#' or the last accepted code.
     */
    private static StringBuffer cheatBuffer;
    /**
     * Bit 0x1 means entry is open and 0x2 means a number ending in '*' is expected. One of the
     * bits 0x4 to 0x200 picks what that number does.
     */
    private static int cheatState;
    /**
     * Makes the next change from state 7 to 4 keep selectedLevel rather than advance it, so a
     * level jump lands on the chosen level.
     */
    private static boolean skipNextLevel;
    /**
     * Build state 2 reads id lists only for sections 0 to 4; entries 5 to 7 are left null.
     */
    private static final boolean[] sectionFilter = { true, true, true, true, true, false, false, false };
    public static AccountState audio = new AccountState();
    public static CERRushMIDlet midlet;
    /**
     * -1 at start. pause() sets 1; the loop flushes, sets 2 and sleeps while it stays 2; resume()
     * then sets 0, or turns a 1 the loop has not seen yet into 2.
     */
    private static int pauseState = -1;
    /**
     * Off-screen image that gameplay's first paint pass draws into before it is copied to the
     * screen.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Image of save record 1. Offset 0 holds the settings int (bit 0 is sound), 4 the stored score
     * int, 8 the player name as UTF, 40 to 101 the 31 level records as shorts, and 102 the
     * high-score table.
     */
    private byte[] saveBytes = new byte[462];
    /**
     * Set by each write into saveBytes and cleared when transition step 2 writes the record.
     */
    private boolean saveDirty;
    /**
     * After the first record-store error, readSave and writeSave stop touching the store for the
     * rest of the run.
     */
    private boolean saveFailed;
    /**
     * Set when a server result is 0. The loop then repaints the error screen every frame, and only
     * keys 53, -6 and -5 leave it, switching to offline play.
     */
    public boolean networkError;
    /**
     * Letter of each data file index, giving names of the form /errush_<letter>[number].bgd.
     */
    private static final char[] bgSuffixes = { 's', 'a', 'e', 'm', 'l' };
    /**
     * Up to five loaded data files, indexed like bgSuffixes, with bgAge used to pick the one to
     * drop.
     */
    private static byte[][] bgCache = new byte[5][];
    /**
     * Bytes of the selected data file; all read methods take from here at bgPos.
     */
    private static byte[] bgData = null;
    private static int[] bgAge = new int[5];
    /**
     * Shared read cursor into bgData. selectDataFile resets it to 0, and every read or skip moves
     * it, so interleaved loads move each other's position.
     */
    private static int bgPos = 0;

    /**
     * Eight values that methods compare, each by its own index, with SplashCanvas.encodedKeys; on
     * a mismatch the method returns at once with 0, false, null or no effect.
     */
    public static int guard0 = 45447;
    public static int guard1 = 3156;
    public static int guard2 = 58409;
    public static int guard3 = 45481;
    public static int guard4 = 16693;
    public static int guard5 = 43639;
    public static int guard6 = 23502;
    public static int guard7 = 41238;

    /**
     * Creates the canvas and reads the deployment properties of the application.
     *
     * @param app  the application that owns the canvas.
     */
    public GameScreen(final CERRushMIDlet app) {
        super(app);

        // These statics are set first so that static helpers and UiNode can reach the canvas and
        // the application.
        midlet = app;
        instance = this;
        resultQueue = new QueuedResultListener();
        UiNode.canvas = this;
        UiNode.screen = this;

        final String language = app.getAppProperty("Language");
        if (language != null && language.length() > 0) {
            language.startsWith("EN");
        }
        // Only the presence of the catalogue property counts, so an empty value still sets the
        // flag.
        hasCatalogUrl = app.getAppProperty("UNITYGAMECATALOGURL") != null;
        final String deploy = app.getAppProperty("UNITYDEPLOYED");
        // Without the deployment property, deployed stays 0, no serviceLink is created, and
        // operatorCode stays 0.
        if (deploy == null) {
            return;
        }
        try {
            // A value that is not a number throws here, and the catch sets deployed back to 0.
            deployed = Integer.parseInt(deploy);
            if (deployed > 0) {
                serviceLink = new ServerRequestQueue(app);
                final String operator = app.getAppProperty("OPERATORCOMMUNITY");
                // A missing or unknown operator leaves operatorCode at 0, which turns off the
                // operator-only commands. Each return ends the constructor once a match is found.
                if (operator != null) {
                    if (operator.equals("SPR")) {
                        operatorCode = 106;
                        return;
                    }
                    if (operator.equals("CNG")) {
                        operatorCode = 147;
                        return;
                    }
                    if (operator.equals("IPC")) {
                        operatorCode = 141;
                        return;
                    }
                }
            }
        } catch (NumberFormatException ignored) {
            GameScreen.deployed = 0;
        }
    }

    /**
     * Requests the main loop to pause and stops all sounds.
     */
    public final void pause() {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return;
        }
        // State 8 means the loop is ending. Leaving an existing 2 alone stops a second pause from
        // restarting the flush-and-sleep cycle.
        if (screenState != 8 && pauseState != 2) {
            pauseState = 1;
        }
        // Sounds stop even when the pause request itself is ignored.
        SoundToggle.stopAll();
    }

    /**
     * Releases a pending pause of the main loop.
     */
    private static void resume() {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        // If the loop has not yet seen the request, 2 makes it flush the save and carry on without
        // sleeping.
        if (pauseState == 1) {
            pauseState = 2;
            return;
        }
        // This wakes a loop sleeping on 2, since the sleep loop exits once the state is no longer
        // 2.
        if (pauseState != 3) {
            pauseState = 0;
        }
    }

    public final void hideNotify() {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        // pause() stops the sounds too; stopping them first keeps them quiet even when pause
        // ignores the request.
        SoundToggle.stopAll();
        pause();
    }

    public final void showNotify() {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        resume();
    }

    public final void run() {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return;
        }
        // step() sets running when the loop starts, so a later call does nothing. Any exception
        // escaping the loop ends it silently.
        if (!this.running) {
            try {
                super.run();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Executes the main loop of the game, aiming at a constant frame duration of 200 milliseconds.
     */
    public final void step() {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        this.running = true;
        // From state 0 this sets bootStep to 0, so the first frames run the boot steps.
        changeState(2);
        // The loop ends only once screenState becomes 8.
        while (this.screenState != 8) {
            // While the error screen is up the loop still runs, so it is repainted every frame.
            if (this.networkError) {
                repaint();
                serviceRepaints();
            }
            // A new pause request flushes the save (in gameplay this opens the save menu), then
            // blocks this thread in 100 ms sleeps until resume changes the state.
            if (pauseState == 1) {
                flushSaveIfDirty();
                pauseState = 2;
                try {
                    while (pauseState == 2) {
                        Thread.sleep(100L);
                    }
                } catch (Exception ignored) {
                }
            } else if (pauseState == 2) {
                flushSaveIfDirty();
                pauseState = 0;
            }
            final long frameStart = System.currentTimeMillis();
            // Priority order is boot, then menu transition, then level loading. Keys and network
            // results are handled only in normal frames.
            if (bootStep != -1) {
                runBootStep();
            } else if (pendingMenu != -1) {
                runTransition();
            } else if (waitState != -1) {
                runWaitStep();
            } else {
                // The key goes first so that a menu change it causes is visible to the screen
                // update in this same frame.
                dispatchKey();
                resultQueue.dispatch(this);
                switch (screenState) {
                case 1:
                    splashElapsed += frameDelta;
                    // splashIndex is 3 after the last splash, and this bound keeps it from
                    // indexing past splashDurations.
                    if (splashIndex < splashDurations.length && splashElapsed >= splashDurations[splashIndex]) {
                        nextSplash();
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // While any menu is on the stack it owns the frame and the session is not
                    // updated, so a menu over gameplay pauses the game.
                    if (menuStack != null && !menuStack.empty()) {
                        updateCountdown();

                        UiNode top;
                        UiNode[] nodes;
                        UiNode child;
                        // Once nextTimeout passes, the selected child of the first type-7 node is
                        // advanced when it is a type-10 node whose text length equals props[8] and
                        // is below props[16]. Raising props[8] breaks that equality, so this fires
                        // once per added character and only after 2 s without a key.
                        if ((getCurrentMenuId() == 120 || getCurrentMenuId() == 130) && nextTimeout < gameTime) {
                            top = (UiNode) menuStack.peek();
                            nodes = top.findByType(7);
                            if (nodes != null) {
                                child = nodes[0].children[nodes[0].props[13]];
                                if (child.props[0] == 10 && child.text.length() == child.props[8] && child.text.length() < child.props[16]) {
                                    child.justAdvanced = true;
                                    child.props[8]++;
                                    child.props[18] = -1;
                                }
                            }
                        }
                        // frameCounter is 1 right after the menu's first paint. Only then are its
                        // children activated, except menu 130, which has its active state applied
                        // with false.
                        if (this.frameCounter == 1 && menuStack != null && !menuStack.empty()) {
                            if (getCurrentMenuId() == 130) {
                                ((UiNode) menuStack.peek()).applyActiveState(false);
                                break;
                            }
                            ((UiNode) menuStack.peek()).setChildrenActive(true);
                        }
                        break;
                    }
                    if (screenState == 6) {
                        session.update(frameDelta);
                    }
                    break;
                default:
                    break;
                }

            }
            // serviceRepaints waits for the paint to finish, so the work time measured below
            // includes painting.
            repaint();
            serviceRepaints();
            // Worked: 150 ms of work gives delay 50 and frameTime 200; 260 ms of work gives delay 5
            // and frameTime 265. In both cases gameTime gains exactly 200, so every timer in this
            // class counts frames, not wall time.
            int workTime = (int) (System.currentTimeMillis() - frameStart);
            int delay = 200 - workTime;
            if (delay <= 0) {
                delay = 5;
            }
            this.frameTime = workTime + delay;
            // The fixed 200, not the measured frameTime, is added to gameTime.
            this.frameDelta = 200;
            this.gameTime += this.frameDelta;
            try {
                Thread.sleep(delay);
            } catch (Exception ignored) {
            }
        }
    }

    /** Runs one step of the boot sequence; the main menu is entered once all steps are done. */
    private void runBootStep() {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        // Step 0 only lets one frame pass. Steps 3 and 4 fall to default and do nothing, leaving
        // frames for the loading screen to paint.
        if (bootStep != 0) {
            if (bootStep < 8) {
                // An exception ends only the current step; boot carries on with the next one and
                // leaves that part missing.
                try {
                    switch (bootStep) {
                    case 1:
                        // This must come first: the first seekSection call, made inside
                        // loadImages, creates the renderer that all later steps use. loadingText
                        // needs the font and boot strings loaded just before it.
                        createBackBuffer();
                        loadImages(new int[] { 1, 23 }, false);
                        loadTextSection(new int[] { 1 }, true);
                        loadStringTable(blocksBoot);
                        loadingText = getString(0);
                        break;
                    case 2:
                        loadSprites(null, true);
                        loadAnimations(new int[] { 300 }, 0, 0, true);
                        break;
                    case 5:
                        // Block 0 is released here and blocks 1 and 2 are loaded. Strings 185 and
                        // up, used by createSave at step 6, must be present before that step.
                        loadStringTable(blocksMenu);
                        for (int i = 0; i < levelTargets.length; ++i) {
                            // Level i reads string 77 + i, so the 28 targets come from strings 77
                            // to 104. A non-number, such as the "MTF" fallback, throws and leaves
                            // the remaining targets at 0.
                            levelTargets[i] = (short) Integer.parseInt(getString(77 + i), 10);
                        }
                        break;
                    case 6:
                        // When no save exists, a default one is created. Any other record-store
                        // error sets saveFailed, and the defaults are then not written either.
                        if (!readSave()) {
                            createSave();
                        }
                        break;
                    case 7:
                        loadSoundBank();
                        // Bit 0 of the settings int at save offset 0 holds the sound setting.
                        audio.setEnabled((readSaveInt() & 0x1) != 0);
                        break;
                    default:
                        break;
                    }
                } catch (Exception ignored) {
                }
            } else {
                // At step 8, changing from state 2 to 3 requests menu 200. Clearing bootStep lets
                // the next frame run that transition.
                changeState(3);
                bootStep = -1;
                frameCounter = 0;
                pendingKey = Integer.MAX_VALUE;
            }
        }
        // bootStep is -1 after step 8, so the counter stops there.
        if (bootStep != -1) {
            ++bootStep;
        }
    }

    /**
     * Requests the application to switch to a different menu or screen.
     *
     * @param menu  identifier of the requested screen.
     */
    private void requestScreen(final int menu) {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        // Requests are ignored while a transition is in progress, so the first request wins and
        // later ones made during its eight frames are lost.
        if (pendingMenu == -1) {
            pendingMenu = 0;
            // The transition starts on the next frame at step 0.
            menuArg = menu;
        }
    }

    /** Runs one step of a menu transition requested with <code>requestScreen</code>. */
    private void runTransition() {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        // Step 0 deactivates the visible menu so it takes no input while the new one is built.
        if (pendingMenu == 0) {
            if (menuStack != null && !menuStack.empty()) {
                ((UiNode) menuStack.peek()).setChildrenActive(false);
            }
        } else if (pendingMenu < 8) {
            // Step 1 swaps in the string blocks the target needs. With -1 it uses the id of the
            // menu on top, props[11]. Worked: menu 230 loads blocks 1, 2 and 3 and releases 0, 4
            // and 5.
            if (pendingMenu == 1) {
                int menuId;
                if (menuArg == -1) {
                    menuId = ((UiNode) menuStack.peek()).props[11];
                } else {
                    menuId = menuArg;
                }
                byte[] blocks;
                switch (menuId) {
                case -2:
                    blocks = blocksInGame;
                    break;
                case 220:
                case 450:
                case 451:
                    blocks = blocksLevelStart;
                    break;
                case 230:
                case 240:
                    blocks = blocksLevelSelect;
                    break;
                case 400:
                case 410:
                case 415:
                case 430:
                    blocks = blocksLevelEnd;
                    break;
                default:
                    blocks = blocksMenu;
                    break;
                }
                if (blocks != null) {
                    loadStringTable(blocks);
                }
            } else if (pendingMenu == 2) {
                // Step 2 persists pending save changes, so every menu change writes the record
                // store when something changed.
                if (saveDirty) {
                    saveDirty = false;
                    writeSave();
                }
            } else if (pendingMenu >= 3) {
                // For -1 the build is skipped and the next frame goes straight to step 8, which
                // pushes nothing; the top menu stays and is only reactivated.
                if (menuArg == -1) {
                    pendingMenu = 7;
                } else if (menuArg == -2) {
                    // -2 returns to gameplay. From another state it enters state 6; when already
                    // playing it clears session flag 0x10000, which marked a menu open over the
                    // game.
                    clearMenuStack();
                    SoundToggle.stopAll();
                    if (screenState != 6) {
                        changeState(6);
                    } else {
                        session.flags &= ~0x10000;
                    }
                    pendingMenu = 7;
                } else {
                    try {
                        // Steps 3 to 7 call build states 0 to 4, one per frame. They rely on the
                        // read cursor that the previous state left in bgData.
                        handleMenuAction(menuArg, pendingMenu - 3);
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            // At step 8, a top menu with bit 0x10 in props[5] is replaced by the new one rather
            // than kept under it.
            if (menuArg != -1 && menuArg != -2) {
                if (menuStack != null && menuStack.size() > 0 && (((UiNode) menuStack.peek()).props[5] & 0x10) > 0) {
                    popMenu();
                }
                pushMenu(currentMenu);
                currentMenu = null;
            }
            // Resetting frameCounter makes step() activate the new menu after its first paint; a
            // key pressed during the transition is dropped.
            pendingMenu = -1;
            frameCounter = 0;
            pendingKey = Integer.MAX_VALUE;
        }
        if (pendingMenu != -1) {
            ++pendingMenu;
        }
    }

    /** Handles the cheat code input, started and cancelled with the # key. */
    private void handleCheatKey(final int keyCode) {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        // '#' toggles entry: it starts a new buffer or cancels the current entry, and it never
        // reaches the menus.
        if (keyCode == 35) {
            if ((cheatState & 0x1) > 0) {
                cheatState = 0;
            } else {
                cheatBuffer = new StringBuffer();
                cheatState = 1;
            }
            return;
        }
        // Keys 1 to 9 map to their digit, '*' maps to -6 so that 48 - 6 gives 42, the '*'
        // character, and any other key gives 0, appending '0'.
        int digit = 0;
        if ((cheatState & 0x1) > 0) {
            int keyValue = 0;
            switch (keyCode) {
            case 42:
                keyValue = -6;
                break;
            case 49:
                keyValue = 1;
                break;
            case 50:
                keyValue = 2;
                break;
            case 51:
                keyValue = 3;
                break;
            case 52:
                keyValue = 4;
                break;
            case 53:
                keyValue = 5;
                break;
            case 54:
                keyValue = 6;
                break;
            case 55:
                keyValue = 7;
                break;
            case 56:
                keyValue = 8;
                break;
            case 57:
                keyValue = 9;
                break;
            default:
                break;
            }
            digit = 48 + keyValue;
            cheatBuffer.append((char) digit);
            // In four-digit mode the entry closes (bit 0x1 cleared) once four characters are in,
            // whether or not they match. Codes that start a numeric entry set 0x1 and 0x2 again,
            // plus one action bit, and restart the buffer.
            if ((cheatState & 0x2) == 0 && cheatBuffer.length() == 4) {
                String text;
                cheatState &= -2;
                if ((text = cheatBuffer.toString()).compareTo("2005") == 0) {
                    Session.showFps = !Session.showFps;
                } else if (text.compareTo("5585") == 0) {
                    // 7 is 0x1, 0x2 and 0x4: entry stays open, numeric mode, and the number ending
                    // in '*' selects a level.
                    cheatState |= 7;
                    cheatBuffer = new StringBuffer();
                } else if (text.compareTo("4483") == 0) {
                    cheatState |= 11;
                    cheatBuffer = new StringBuffer();
                } else if (text.compareTo("8253") == 0) {
                    cheatState |= 19;
                    cheatBuffer = new StringBuffer();
                } else if (text.compareTo("4367") == 0) {
                    cheatState |= 515;
                    cheatBuffer = new StringBuffer();
                } else if (text.compareTo("8463") == 0) {
                    if (session != null) {
                        // Subtracts 60000 from settings[28], only while a session exists.
                        Session.settings[28] -= 60000;
                    }
                } else if (text.compareTo("3793") == 0) {
                    Session.showTitle = !Session.showTitle;
                } else if (text.compareTo("5483") == 0) {
                    Session.timerFrozen = !Session.timerFrozen;
                } else if (text.compareTo("9946") == 0) {
                    if (session != null) {
                        session.setForcedResult(true);
                    }
                } else if (text.compareTo("9255") == 0) {
                    // Writes 10000 into each regular level's record through recordLevelScore, so
                    // the high-score table is updated each time as well.
                    for (int i = 0; i < 28; ++i) {
                        recordLevelScore(i, 10000);
                    }
                } else if (text.compareTo("5673") == 0) {
                    if (session != null) {
                        session.setForcedResult(false);
                    }
                } else if (text.compareTo("4484") == 0) {
                    cheatState |= 35;
                    cheatBuffer = new StringBuffer();
                } else if (text.compareTo("3484") == 0) {
                    cheatState |= 67;
                    cheatBuffer = new StringBuffer();
                } else if (text.compareTo("4479") == 0) {
                    cheatState |= 131;
                    cheatBuffer = new StringBuffer();
                } else if (text.compareTo("3479") == 0) {
                    cheatState |= 259;
                    cheatBuffer = new StringBuffer();
                } else if (text.compareTo("3636") == 0) {
                    Session.showMemory = !Session.showMemory;
                } else if (text.compareTo("4636") == 0) {
                    Session.suspended = !Session.suspended;
                } else if (text.compareTo("2567") == 0 && session != null) {
                    Session.settings[28] = 1;
                }
            } else if ((cheatState & 0x2) > 0 && digit == 42) {
                cheatBuffer.deleteCharAt(cheatBuffer.length() - 1);
                final String text = cheatBuffer.toString();
                try {
                    final int value = Integer.parseInt(text);
                    // Only 1 to 28 are accepted, stored zero-based. skipNextLevel keeps the 7 to 4
                    // change from moving on, and changeState(7) has an effect only when
                    // screenState is 6.
                    if ((cheatState & 0x4) > 0 && value > 0 && value <= 28) {
                        skipNextLevel = true;
                        selectedLevel = value - 1;
                        Session.settings[24] = 4;
                        changeState(7);
                    } else if ((cheatState & 0x8) > 0) {
                        if (session != null) {
                            Session.settings[29] += value;
                        }
                    } else if ((cheatState & 0x10) > 0) {
                        if (session != null) {
                            Session.settings[29] -= value;
                        }
                    } else if ((cheatState & 0x20) > 0) {
                        if (session != null) {
                            for (int j = 0; j < Session.unitTypes.length; ++j) {
                                Session.unitTypes[j].setProgress(Math.min(100, Session.unitTypes[j].progress + value));
                            }
                        }
                    } else if ((cheatState & 0x80) > 0) {
                        if (session != null) {
                            for (int j = 0; j < Session.unitTypes.length; ++j) {
                                // scale is capped at 65536. Worked: 10 adds (10 << 16) / 100 =
                                // 6553.
                                Session.unitTypes[j].setScale(Math.min(65536, Session.unitTypes[j].scale + (value << 16) / 100));
                            }
                        }
                    } else if ((cheatState & 0x40) > 0) {
                        if (session != null) {
                            for (int j = 0; j < Session.unitTypes.length; ++j) {
                                Session.unitTypes[j].setProgress(Math.max(0, Session.unitTypes[j].progress - value));
                            }
                        }
                    } else if ((cheatState & 0x100) > 0) {
                        if (session != null) {
                            for (int j = 0; j < Session.unitTypes.length; ++j) {
                                Session.unitTypes[j].setScale(Math.max(0, Session.unitTypes[j].scale - (value << 16) / 100));
                            }
                        }
                    } else if ((cheatState & 0x200) > 0 && session != null) {
                        Session.settings[29] = value;
                    }
                } catch (NumberFormatException ignored) {
                }
                // Entry ends after any number, including one that fails to parse.
                cheatState = 0;
            }
        }
    }

    private void dispatchKey() {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        // Integer.MAX_VALUE means no key arrived since the last dispatch.
        if (pendingKey == Integer.MAX_VALUE) {
            return;
        }
        keyEnabled = false;
        handleCheatKey(pendingKey);
        // '#' belongs to the cheat entry only and is never passed to menus or the session.
        if (pendingKey != 35) {
            switch (screenState) {
            case 1:
                // Key code 53 or -5 skips the current splash.
                if (pendingKey == 53 || pendingKey == -5) {
                    nextSplash();
                    break;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 7:
                if (menuStack != null && menuStack.size() > 0) {
                    // A key in menus 120 and 130 moves the auto-advance deadline in step() 2000 ms
                    // ahead.
                    if (getCurrentMenuId() == 120 || getCurrentMenuId() == 130) {
                        nextTimeout = gameTime + 2000L;
                    }
                    ((UiNode) menuStack.peek()).onKey(pendingKey);
                    break;
                }
                break;
            case 6:
                if (session != null) {
                    // Flag 0x10000 marks a menu open over gameplay; while it is set, keys go to
                    // that menu instead of the session.
                    if ((session.flags & 0x10000) > 0 && menuStack != null && menuStack.size() > 0) {
                        ((UiNode) menuStack.peek()).onKey(pendingKey);
                        break;
                    }
                    session.onKeyPressed(pendingKey);
                    break;
                }
                break;
            default:
                break;
            }
        }
        // The key is cleared even when no branch used it.
        pendingKey = Integer.MAX_VALUE;
        keyEnabled = true;
    }

    public final void keyPressed(final int keyCode) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        // While dispatchKey runs, keys are dropped; otherwise a newer key replaces one not yet
        // handled.
        if (keyEnabled) {
            if (this.networkError) {
                // On the error screen only these keys count. They switch to offline play and go
                // through the splash path to the main menu.
                if (keyCode == 53 || keyCode == -6 || keyCode == -5) {
                    this.networkError = false;
                    playingOffline = true;
                    showMainMenu();
                }
                return;
            }
            pendingKey = keyCode;
        }
    }

    /**
     * Changes the application to the requested state, if the transition is allowed from the current one.
     *
     * @param state  numeric code of the new state to go to.
     */
    public final void changeState(final int state) {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        boolean changed = false;
        // State 10 is set without any check and without clearing pendingKey.
        if (state == 10) {
            this.screenState = state;
        } else {
            switch (this.screenState) {
            case 0:
                switch (state) {
                case 2:
                    // The only exit from state 0 starts the boot sequence.
                    bootStep = 0;
                    changed = true;
                    break;
                default:
                    break;
                }
                break;
            case 1:
                switch (state) {
                case 1:
                    if (splashIndex < splashPaths.length) {
                        // From state 1, asking for 1 again restarts the current splash timer when
                        // a splash is left.
                        splashElapsed = 0;
                    }
                    changed = true;
                    break;
                case 3:
                    try {
                        // The last splash leads to menu 210 and track 1. changed stays false if
                        // either call throws.
                        requestScreen(210);
                        audio.play(1);
                        changed = true;
                    } catch (Exception ignored) {
                    }
                    break;
                default:
                    break;
                }
                break;
            case 2:
                switch (state) {
                case 3:
                    try {
                        // Boot end opens menu 200; its build starts the sound-question countdown.
                        requestScreen(200);
                        changed = true;
                    } catch (Exception ignored) {
                    }
                    break;
                default:
                    break;
                }
                break;
            case 3:
                switch (state) {
                case 1:
                    // The splash screens are shown again from the first, then the main menu.
                    splashIndex = 0;
                    splashElapsed = 0;
                    loadSplashImage(0);
                    changed = true;
                    break;
                case 4:
                    String levelProp;
                    // A Test.Level application property overrides selectedLevel before the level
                    // starts.
                    if ((levelProp = midlet.getAppProperty("Test.Level")) != null) {
                        GameScreen.selectedLevel = Integer.parseInt(levelProp);
                    }
                    // restartLevel opens menu 220, whose build starts level loading.
                    restartLevel();
                    changed = true;
                    break;
                default:
                    break;
                }
                break;
            case 4:
            case 5:
                switch (state) {
                case 3:
                    // Leaving for the menus releases all renderer resources and plays track 1.
                    startGame();
                    changed = true;
                    break;
                case 6:
                    changed = true;
                    break;
                default:
                    break;
                }
                break;
            case 6:
                switch (state) {
                case 3:
                    startGame();
                    changed = true;
                    break;
                case 5:
                    restartLevel();
                    changed = true;
                    break;
                case 7:
                    // Level end: flag 0x2 picks menu 415, settings[24] of 4 picks 400 with track
                    // 4, and anything else picks 410; 415 and 410 both play track 5.
                    renderer.release(null, true);
                    int menuId, trackId;
                    if ((session.flags & 0x2) != 0x0) {
                        menuId = 415;
                        trackId = 5;
                    } else if (Session.settings[24] == 4) {
                        menuId = 400;
                        trackId = 4;
                    } else {
                        menuId = 410;
                        trackId = 5;
                    }
                    requestScreen(menuId);
                    SoundToggle.stopAll();
                    audio.play(trackId);
                    changed = true;
                    break;
                default:
                    break;
                }
                break;
            case 7:
                switch (state) {
                case 4:
                    // Falls through on purpose: 4 advances the level, then restarts it like 5,
                    // then marks the change like 3. Worked: level 27 becomes 28 and wraps to 0.
                    if (skipNextLevel) {
                        skipNextLevel = false;
                    } else {
                        ++selectedLevel;
                    }
                    if (selectedLevel > 27) {
                        selectedLevel = 0;
                    }
                case 5:
                    restartLevel();
                case 3:
                    changed = true;
                    break;
                default:
                    break;
                }
                break;
            default:
                // State 8 is honoured only from a state outside 0 to 7, such as 10 or 8 itself.
                switch (state) {
                case 8:
                    renderer.release(null, true);
                    changed = true;
                    break;
                default:
                    break;
                }
                break;
            }
        }
        // A successful change drops any key that was pressed for the old state.
        if (changed) {
            this.screenState = state;
            pendingKey = Integer.MAX_VALUE;
        }
    }

    public static int getCurrentMenuId() {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return 0;
        }
        // 0 when no menu is on the stack.
        if (menuStack != null && !menuStack.empty()) {
            return ((UiNode) menuStack.peek()).props[11];
        }
        return 0;
    }

    private static void startGame() {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return;
        }
        // Frees everything held by the renderer before menus reload what they need.
        renderer.release(null, true);
        audio.play(1);
    }

    public static int getLevelTarget(final int level) {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return 0;
        }
        // level must be 0 to 27, since levelTargets has 28 entries.
        return levelTargets[level];
    }

    private void restartLevel() {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        SoundToggle.stopAll();
        // Stops the current music, plays track 3 and rebuilds the menus from menu 220, which then
        // loads selectedLevel.
        audio.play(3);
        clearMenuStack();
        requestScreen(220);
    }

    private void updateLevelMenu(final UiNode menu) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        UiNode[] nodes;
        if ((nodes = menu.findByType(5)) != null) {
            // The first two labels take ids offset by the level. Worked: level 3 gives 232 and
            // 201.
            nodes[0].props[8] = 229 + selectedLevel;
            nodes[1].props[8] = 198 + selectedLevel;
            // Levels 28 and up have no target, so the target label gets bit 0x1 in props[5]
            // instead of a value.
            if (selectedLevel >= 28) {
                nodes[2].props[5] |= 0x1;
            } else {
                nodes[2].text = new StringBuffer(String.valueOf(getLevelTarget(selectedLevel)));
            }
            nodes[3].text = new StringBuffer(String.valueOf(getLevelRecord(selectedLevel)));
        }
    }

    private void updateStatsMenu(final UiNode menu) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        UiNode[] nodes;
        if ((nodes = menu.findByType(5)) != null) {
            // All levels from 28 up share id 298.
            final int i = (selectedLevel >= 28) ? 28 : selectedLevel;
            nodes[1].props[8] = 270 + i;
            nodes[2].text = new StringBuffer(String.valueOf(Session.settings[29]));
            nodes[3].text = new StringBuffer(String.valueOf(getLevelRecord(selectedLevel)));
            nodes[4].text = new StringBuffer(String.valueOf(totalScore()));
        }
    }

    private void updateStatusMenu(final UiNode menu) {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        UiNode[] nodes;
        if ((nodes = menu.findByType(5)) != null) {
            // The first label's id comes from Session.statusMessage; the others show settings[29]
            // and settings[1].
            nodes[1].props[8] = Session.statusMessage;
            nodes[2].text = new StringBuffer(String.valueOf(Session.settings[29]));
            nodes[3].text = new StringBuffer(String.valueOf(Session.settings[1]));
        }
    }

    private void updateCounter(final UiNode menu) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        UiNode[] nodes;
        if ((nodes = menu.findByType(5)) != null) {
            // The second label shows the seconds left, written again on each countdown tick.
            nodes[1].text = new StringBuffer(String.valueOf(countdown));
        }
    }

    private static void updateOnlineMenu(final UiNode menu) {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        final UiNode[] nodes = menu.findByType(7);
        // Bit 0x4 in props[5] marks the selected child, whose index is props[13]. The old mark is
        // cleared before the new one is set.
        nodes[0].children[nodes[0].props[13]].props[5] &= 0xFFFFFFFB;
        int n;
        if (operatorCode != 147) {
            n = 0;
        } else {
            // Operator 147 starts on child 5; all others start on child 0.
            n = 5;
        }
        nodes[0].props[13] = n;
        nodes[0].children[nodes[0].props[13]].props[5] |= 4;
    }

    private void updateProgressMenu(final UiNode menu) {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        final UiNode[] nodes = menu.findByType(5);
        // unlockedCount gives the first level not yet counted as passed, so the screen opens on
        // the next level to play.
        final int level = unlockedCount();
        nodes[0].props[8] = 229 + level;
        nodes[1].text = new StringBuffer(String.valueOf(getLevelTarget(level)));
        nodes[2].text = new StringBuffer(String.valueOf(getLevelRecord(level)));
        UiNode[] nodes2;
        if ((nodes2 = menu.findByType(2)) != null && nodes2.length > 1) {
            // Exactly one of entries 1 to 3 has bit 0x1 of props[5] cleared, chosen by the range
            // the level falls in: 0 to 7, 8 to 17 or 18 to 27.
            if (level >= 0 && level <= 7) {
                nodes2[1].props[5] &= 0xFFFFFFFE;
                nodes2[2].props[5] |= 0x1;
                nodes2[3].props[5] |= 0x1;
            } else if (level >= 8 && level <= 17) {
                nodes2[1].props[5] |= 0x1;
                nodes2[2].props[5] &= 0xFFFFFFFE;
                nodes2[3].props[5] |= 0x1;
            } else if (level >= 18 && level <= 27) {
                nodes2[1].props[5] |= 0x1;
                nodes2[2].props[5] |= 0x1;
                nodes2[3].props[5] &= 0xFFFFFFFE;
            }
        }
    }

    private static void updateWardEndMenu(final UiNode menu) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        final UiNode[] nodes = menu.findByType(5);
        // Only levels 7 and 17, the last of the first two ranges, change label 1 (to 261 or 262)
        // and the matching entry. Other levels keep the values as built.
        if (selectedLevel == 7) {
            nodes[1].props[8] = 261;
        } else if (selectedLevel == 17) {
            nodes[1].props[8] = 262;
        }
        UiNode[] nodes2;
        if ((nodes2 = menu.findByType(2)) != null && nodes2.length > 1) {
            if (selectedLevel == 7) {
                nodes2[1].props[5] &= 0xFFFFFFFE;
                nodes2[2].props[5] |= 0x1;
            } else if (selectedLevel == 17) {
                nodes2[1].props[5] |= 0x1;
                nodes2[2].props[5] &= 0xFFFFFFFE;
            }
        }
    }

    private void updateTotalsMenu(final UiNode menu) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        UiNode[] nodes;
        if ((nodes = menu.findByType(5)) != null) {
            nodes[0].props[8] = Session.statusMessage;
            nodes[1].text = new StringBuffer(String.valueOf(Session.settings[29]));
            nodes[2].text = new StringBuffer(String.valueOf(getLevelRecord(selectedLevel)));
        }
    }

    private void updateBonusMenu(final UiNode menu) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        final UiNode[] nodes = menu.findByType(5);
        nodes[0].props[8] = 257;
        // Record 28 is the first bonus level.
        nodes[1].text = new StringBuffer(String.valueOf(getLevelRecord(28)));
        final UiNode[] nodes2 = menu.findByType(7);
        final UiNode[] nodes3 = nodes2[0].findByType(8);
        final UiNode[] nodes4 = nodes3[0].findByType(9);
        // Text id 196 is set only when the first option holds exactly one type-9 node.
        if (nodes4.length == 1) {
            nodes4[0].textIds[0] = 196;
        }
        UiNode[] nodes5;
        if ((nodes5 = menu.findByType(2)) != null && nodes5.length > 1) {
            nodes5[1].props[5] &= 0xFFFFFFFE;
            nodes5[2].props[5] |= 0x1;
            nodes5[3].props[5] |= 0x1;
        }
    }

    public final void updateLevelItem(final int levelIndex) {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        final UiNode node = (UiNode) menuStack.peek();
        if (node.props[11] == 230) {
            final UiNode[] nodes = node.findByType(5);
            // levelIndex is one-based, as in the cells built for option type 11.
            final int n = levelIndex - 1;
            nodes[0].props[8] = 229 + n;
            nodes[1].text = new StringBuffer(String.valueOf(getLevelTarget(n)));
            nodes[2].text = new StringBuffer(String.valueOf(getLevelRecord(n)));
            UiNode[] nodes2;
            if ((nodes2 = node.findByType(2)) != null && nodes2.length > 1) {
                if (n >= 0 && n <= 7) {
                    nodes2[1].props[5] &= 0xFFFFFFFE;
                    nodes2[2].props[5] |= 0x1;
                    nodes2[3].props[5] |= 0x1;
                } else if (n >= 8 && n <= 17) {
                    nodes2[1].props[5] |= 0x1;
                    nodes2[2].props[5] &= 0xFFFFFFFE;
                    nodes2[3].props[5] |= 0x1;
                } else if (n >= 18 && n <= 27) {
                    nodes2[1].props[5] |= 0x1;
                    nodes2[2].props[5] |= 0x1;
                    nodes2[3].props[5] &= 0xFFFFFFFE;
                }
            }
        } else if (node.props[11] == 240) {
            final UiNode[] nodes3 = node.findByType(5);
            // Menu 240 covers levels 29 to 31. Worked: levelIndex 30 gives id 258 and record index
            // 29.
            nodes3[0].props[8] = 257 + (levelIndex - 28 - 1);
            nodes3[1].text = new StringBuffer(String.valueOf(getLevelRecord(levelIndex - 1)));
            UiNode[] nodes5;
            if ((nodes5 = node.findByType(2)) != null && nodes5.length > 1) {
                if (levelIndex == 29) {
                    nodes5[1].props[5] &= 0xFFFFFFFE;
                    nodes5[2].props[5] |= 0x1;
                    nodes5[3].props[5] |= 0x1;
                } else if (levelIndex == 30) {
                    nodes5[1].props[5] |= 0x1;
                    nodes5[2].props[5] &= 0xFFFFFFFE;
                    nodes5[3].props[5] |= 0x1;
                } else if (levelIndex == 31) {
                    nodes5[1].props[5] |= 0x1;
                    nodes5[2].props[5] |= 0x1;
                    nodes5[3].props[5] &= 0xFFFFFFFE;
                }
            }
        }
    }

    /**
     * Paints the current screen and, if enabled, the FPS and memory information.
     *
     * @param g  graphics object where painting is done.
     */
    public final void paint(final Graphics g) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        boolean forceBlack = false;
        boolean drawSprite = false;
        // The error screen replaces everything and returns early, so no FPS or memory line is
        // drawn.
        if (this.networkError) {
            renderer.drawSprite(UiNode.imageId, 0, 0, g, 0);
            g.setColor(255, 0, 0);
            renderer.drawText("Network Error", 805306369, getWidth() / 2 - 25, 43, g, 20, 0, 0, 0);
            renderer.drawText("Sorry, unable to connect to Playbox lounge.", 805306369, 1, getHeight() / 2, g, 20, 0, 0, 0);
            renderer.drawText("Please try later.", 805306369, 1, getHeight() / 2 + 10, g, 20, 0, 0, 0);
            renderer.drawText("ok", 805306369, 1, getHeight() - 1, g, 36, 0, 0, 0);
            return;
        }
        switch (screenState) {
        case 1:
            // Splash images are centred on white (anchor 3, centre both ways). A black bar one
            // text line high holds string 42 at the bottom centre.
            if (splashImages != null && splashIndex < 3 && splashImages[splashIndex] != null) {
                TextBlock tb = (TextBlock) renderer.getSprite(805306369);
                g.setColor(16777215);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(splashImages[splashIndex], getWidth() >> 1, getHeight() >> 1, 3);
                g.setColor(0);
                g.fillRect(0, getHeight() - tb.getLineHeight() - 1, getWidth(), tb.getLineHeight() + 1);
                renderer.drawText(getString(42), 805306369, getWidth() >> 1, getHeight(), g, 33, 0, 0, 0);
            }
            break;
        case 2:
            forceBlack = true;
            drawSprite = true;
            break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 10: {
            final UiNode top = (menuStack != null && !menuStack.empty()) ? ((UiNode) menuStack.peek()) : null;
            // During a transition only the black loading screen is drawn, never a half-built menu.
            if (pendingMenu != -1) {
                forceBlack = true;
                drawSprite = true;
                break;
            }
            if (top != null) {
                top.paint(0, 0, g);
                // While a level loads, or on menu 1030, the loading animation is drawn over the
                // menu.
                if (waitState == -1 && top.props[11] != 1030) {
                    break;
                }
                drawSprite = true;
                break;
            }
            // Gameplay with no menu: the first pass goes to the back buffer, which is copied, and
            // the second pass draws straight onto the screen.
            if (screenState == 6) {
                session.paint(backGraphics, Session.getRenderFlag(33554427));
                g.drawImage(backBuffer, 0, 0, 20);
                session.paint(g, Session.getRenderFlag(-2113929216));
            }
            break;
        }
        default:
            break;
        }
        // Anchor 17 centres loadingText horizontally with its top at mid-height.
        if (forceBlack) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (loadingText != null && GameScreen.renderer != null) {
                renderer.drawText(loadingText, 805306369, getWidth() / 2, getHeight() / 2, g, 17, 0, 0, 0);
            }
        }
        if (drawSprite) {
            this.drawLoadingSprite(g);
        }

        if (Session.showFps) {
            // Worked: frameTime 200 shows 5 FPS, and any slower frame shows fewer.
            final String fps = new StringBuffer().append(1000 / frameTime).append(" FPS").toString();
            final TextBlock tb2 = (TextBlock) renderer.getSprite(805306369);
            g.setColor(0);
            g.fillRect(1, 1, tb2.getLineWidth(fps), tb2.getLineHeight());
            renderer.drawText(fps, 805306369, 1, 1, g, 20, 0, 0, 0);
        }
        if (Session.showMemory) {
            final Runtime r = Runtime.getRuntime();
            final int free = (int) r.freeMemory();
            final int total = (int) r.totalMemory();
            final int used = total - free;
            // Values are in kilobytes, rounded down. Worked: 409600 bytes free shows f:400k.
            final String mem = new StringBuffer().append("f:").append(free / 1024).append("k u:").append(used / 1024).append("k").toString();
            final TextBlock tb3 = (TextBlock) renderer.getSprite(805306369);
            g.setColor(0);
            g.fillRect(1, 7, tb3.getLineWidth(mem), tb3.getLineHeight());
            renderer.drawText(mem, 805306369, 1, 7, g, 20, 0, 0, 0);
        }
        ++this.paintCount;
        // step() reads frameCounter to activate a new menu after this first paint.
        ++this.frameCounter;
    }

    /** Draws the animated loading sprite at the bottom centre of the screen. */
    private void drawLoadingSprite(final Graphics g) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        final AbstractSprite sprite;
        // Nothing is drawn until the renderer exists and the animation is loaded. Anchor 33 puts
        // it at the bottom centre.
        if (GameScreen.renderer != null && (sprite = GameScreen.renderer.getSprite(288096257)) != null) {
            final int cx = getWidth() >> 1;
            final int cy = getHeight();
            // reset clears the sprite on every paint. The cycle entry is
            // restored from loadingFrame before advancing and stored back after, so the
            // animation carries on from paint to paint.
            sprite.reset();
            final AnimatedSprite anim = (AnimatedSprite) sprite;
            anim.frameIndex[anim.currentSlot()] = loadingFrame;
            GameScreen.renderer.advanceSprite(288096257, this.frameDelta);
            GameScreen.renderer.drawSprite(288096257, cx, cy, g, 33);
            loadingFrame = anim.frameIndex[anim.currentSlot()];
        }
    }

    /** Reads the table of level offsets at the current position. */
    private static void readLevelOffsets() throws IOException {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        final short count;
        // Each entry is two ints, and only the first, the level's offset, is kept.
        levelOffsets = new int[count = readShort()];
        for (int i = 0; i < count; ++i) {
            levelOffsets[i] = readInt();
            readInt();
        }
    }

    /**
     * Positions the cursor at the start of the given section of the general resource file.
     *
     * @param section  index of the section where the reading cursor is placed.
     * @throws IOException if an I/O exception occurs.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    private static void seekSection(final int section) throws IOException, UnsupportedEncodingException {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        // Selecting the file resets the cursor to 0, so each seek starts from the beginning of
        // data file 0.
        selectDataFile(0, -1);
        if (GameScreen.sectionOffsets == null) {
            // The header is 4 skipped bytes, two shorts and ten ints: 48 bytes. On the first call
            // the cursor already stands at 48, so only the section offset is skipped.
            skipBytes(4);
            if (GameScreen.renderer == null) {
                // The first header read creates the shared renderer from its two shorts; later
                // reloads skip them.
                GameScreen.renderer = new Renderer(readShort(), readShort());
                UiNode.renderer = GameScreen.renderer;
            } else {
                skipBytes(4);
            }
            GameScreen.sectionOffsets = new int[10];
            for (int i = 0; i < 10; ++i) {
                GameScreen.sectionOffsets[i] = readInt();
            }
            skipBytes(GameScreen.sectionOffsets[section]);
            return;
        }
        // Later calls skip the 48 header bytes again, plus stageOffset.
        skipBytes(48 + stageOffset + GameScreen.sectionOffsets[section]);
    }

    /**
     * Adds the images of the given list to the renderer, or all of them if the list is <code>null</code>.
     *
     * @param level  identifiers of the images to load.
     * @param loading  whether all images are loaded, which is done only once.
     * @throws IOException if an I/O exception occurs.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    public static final void loadImages(final int[] level, final boolean loading) throws IOException, UnsupportedEncodingException {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        // With loading true, the first call loads every image and later calls return at once.
        if (loading && loadedOnce) {
            return;
        }
        seekSection(0);
        final short count = readShort();
        for (int i = 0; i < count; ++i) {
            final int id = readInt();
            // Otherwise only listed ids are loaded, and only if the renderer lacks them. The mask
            // ignores bit 0x8000000 when comparing. The name is still read, since the string has
            // no length to skip by.
            if (!loading && level != null && (GameScreen.renderer.hasImage(id) || !containsInt(level, id & 0xF7FFFFFF))) {
                readString();
            } else {
                final String name = readString();
                // Image names in the data omit the leading slash and the .png suffix.
                final Image img = ResourceUtil.loadImage(new StringBuffer().append("/").append(name).append(".png").toString());
                GameScreen.renderer.addImage(img, id);
                System.gc();
            }
        }
        if (loading) {
            loadedOnce = true;
        }
    }

    /**
     * Adds the sprites of the given list to the renderer, or all of them if the list is <code>null</code>.
     *
     * @param level  identifiers of the sprites to load, in file order.
     * @param loading  selects the general section instead of the level section.
     * @throws IOException if an I/O exception occurs.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    public static final void loadSprites(final int[] level, final boolean loading) throws IOException, UnsupportedEncodingException {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        // Sections 1 to 4 are the general ones and 5 to 8 the per-level ones, for sprites,
        // effects, animations and fonts.
        seekSection(loading ? 1 : 5);
        final short count = readShort();
        int j = 0;
        for (int i = 0; i < count; ++i) {
            final int id = readInt();
            // The list must be in file order: j moves only on a match. Worked: list 5, 9 against
            // file order 9, 5 loads only 5.
            if (level != null && (j >= level.length || (id & 0xF7FFFFFF) != level[j])) {
                // Skip size: the 4-byte int plus 28 bytes (seven ints) for type 0, or 24 bytes
                // (six ints) for type 1, matching what the load branch reads.
                int n = 4;
                final byte type = readByte();
                switch (type) {
                case 0:
                    n += 28;
                    break;
                case 1:
                    n += 24;
                    break;
                default:
                    break;
                }
                skipBytes(n);
            } else {
                if (level != null) {
                    ++j;
                }
                final byte type = readByte();
                final int curState = readInt();
                switch (type) {
                case 0: {
                    final AbstractSprite spr = new Sprite();
                    spr.props[0] = curState;
                    spr.props[1] = id;
                    for (int k = 2; k < 9; ++k) {
                        spr.props[k] = readInt();
                    }
                    GameScreen.renderer.addSprite(spr);
                    break;
                }
                case 1: {
                    final AbstractSprite spr = new TextFrame();
                    spr.props[0] = curState;
                    spr.props[1] = id;
                    for (int k = 2; k < 8; ++k) {
                        spr.props[k] = readInt();
                    }
                    GameScreen.renderer.addSprite(spr);
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * Adds the effects of the given list to the renderer, or all of them if the list is <code>null</code>.
     *
     * @param level  identifiers of the effects to load, in file order.
     * @param loading  selects the general section instead of the level section.
     * @throws IOException if an I/O exception occurs.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    public static final void loadEffects(final int[] level, final boolean loading) throws IOException, UnsupportedEncodingException {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        seekSection(loading ? 2 : 6);
        final short count = readShort();
        int k = 0;
        for (int i = 0; i < count; ++i) {
            final int id = readInt();
            if (level != null && (k >= level.length || (id & 0xF7FFFFFF) != level[k])) {
                final short n = readShort();
                // Each entry is an int and two shorts, 8 bytes.
                skipBytes(n * 8);
            } else {
                if (level != null) {
                    ++k;
                }
                final short cmdCount = readShort();
                final ScoreRecord fx = new ScoreRecord(cmdCount);
                // The 0x20000000 tag is combined with the id before the effect is added.
                fx.props[1] = 0x20000000 | id;
                for (int j = 0; j < cmdCount; ++j) {
                    fx.addEntry(readInt(), readShort(), readShort());
                }
                renderer.addSprite(fx);
            }
        }
    }

    /**
     * Adds the animations of the given list to the renderer, or all of them if the list is <code>null</code>.
     *
     * @param level  identifiers of the animations to load, in file order.
     * @param divisor  added to <code>scrollRate</code> to give the cycle count of stretched frames.
     * @param scrollRate  added to <code>divisor</code> to give the cycle count of stretched frames.
     * @param loading  selects the general section instead of the level section.
     * @throws IOException if an I/O exception occurs.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    public static final void loadAnimations(final int[] level, final int divisor, final int scrollRate, final boolean loading) throws IOException, UnsupportedEncodingException {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        seekSection(loading ? 3 : 7);
        final short animCount = readShort();
        int m = 0;
        for (int a = 0; a < animCount; ++a) {
            final int animId = readInt();
            if (level != null && (m >= level.length || (animId & 0xF7FFFFFF) != level[m])) {
                final short frameCount = readShort();
                for (int f = 0; f < frameCount; ++f) {
                    // Per frame: delay and stretch ints (8 bytes) and four shorts (8 bytes), then
                    // the command count and 20 bytes per command. Worked: 3 commands skip 60
                    // bytes.
                    skipBytes(4);
                    skipBytes(12);
                    final short cmdCount = readShort();
                    int n3 = 0;
                    for (int c = 0; c < cmdCount; ++c) {
                        n3 += 20;
                    }
                    skipBytes(n3);
                }
            } else {
                if (level != null) {
                    ++m;
                }
                // Bit 0x8000000 of the id is kept and ORed into each frame's id.
                final int alphaMask = animId & 0x8000000;
                final short frameCount2 = readShort();
                for (int f = 0; f < frameCount2; ++f) {
                    final int delay = readInt();
                    final int stretch = readInt();
                    final short offsetX = readShort();
                    final short offsetY = readShort();
                    final short clipX = readShort();
                    final short clipY = readShort();
                    final short cmdCount2 = readShort();
                    // Stretched frames get divisor + scrollRate cycles and others get 1; with 0
                    // and 0, as every call here passes, a stretched frame gets 0.
                    final int cycles = (stretch > 0) ? (divisor + scrollRate) : 1;
                    // Each frame becomes its own AnimatedSprite, added before its commands are
                    // read and finished by load().
                    final AnimatedSprite anim = new AnimatedSprite(cmdCount2, cycles);
                    anim.props[1] = 0x10000000 | animId << 16 | delay | alphaMask;
                    anim.props[2] = offsetX;
                    anim.props[3] = offsetY;
                    anim.props[4] = clipX;
                    anim.props[5] = clipY;
                    GameScreen.renderer.addSprite(anim);
                    for (int c = 0; c < cmdCount2; ++c) {
                        final int[] cmd = new int[5];
                        for (int i = 0; i < 5; ++i) {
                            cmd[i] = readInt();
                        }
                        anim.addCommand(cmd);
                    }
                    anim.load();
                }
            }
        }
    }

    /**
     * Adds the fonts of the given list to the renderer, or all of them if the list is <code>null</code>.
     *
     * @param level  identifiers of the fonts to load, in file order.
     * @param loading  selects the general section instead of the level section.
     * @throws IOException if an I/O exception occurs.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    public static final void loadTextSection(final int[] level, final boolean loading) throws IOException, UnsupportedEncodingException {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        seekSection(loading ? 4 : 8);
        final short count = readShort();
        int j = 0;
        for (int i = 0; i < count; ++i) {
            final int id = readInt();
            if (level != null && (j >= level.length || (id & 0xF7FFFFFF) != level[j])) {
                // Skip size: 28 bytes for the id and six ints, then 14 bytes per glyph (a char and
                // six shorts).
                skipBytes(28);
                final short glyphCount = readShort();
                int n = 0;
                for (int k = 0; k < glyphCount; ++k) {
                    n += 14;
                }
                skipBytes(n);
            } else {
                if (level != null) {
                    ++j;
                }
                final TextBlock block = new TextBlock();
                block.props[1] = 0x30000000 | id;
                final int fontId = readInt();
                final TextureRef familyRef = renderer.getTextureRef(fontId);
                block.props[2] = readInt();
                block.props[3] = readInt();
                // Only bit 0 of the flags int is kept, as bit 0x1 of props[4].
                if ((readInt() & 0x1) > 0) {
                    block.props[4] |= 1;
                }
                for (int m = 5; m < 8; ++m) {
                    block.props[m] = readInt();
                }
                final short glyphCount = readShort();
                for (int l = 0; l < glyphCount; ++l) {
                    final Sprite sprite = new Sprite();
                    sprite.source = familyRef;
                    final char c = readChar();
                    sprite.props[4] = fontId;
                    for (int m = 5; m < 9; ++m) {
                        sprite.props[m] = readShort();
                    }
                    // The last two shorts of each glyph are read but not kept.
                    readShort();
                    readShort();
                    block.glyphs.put(new Character(c), sprite);
                }
                renderer.addSprite(block);
            }
        }
    }

    /**
     * Reads the unit table, keeping only the units of the given list, or all of them if the list is <code>null</code>.
     *
     * @param level  identifiers of the units to keep, in file order.
     * @throws IOException if an I/O exception occurs.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    public static final void loadUnitTable(final int[] level) throws IOException, UnsupportedEncodingException {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        seekSection(9);
        final short count;
        // One row per file entry, even when filtered, so skipped units leave rows of zeros. Each
        // row holds the id, four ints and up to 12 more values.
        Unit.unitTable = new int[count = readShort()][17];
        int j = 0;
        for (int i = 0; i < count; ++i) {
            final int id = readInt();
            if (level != null && (j >= level.length || id != level[j])) {
                // Skip size: four ints, then 4 bytes per value after the count.
                skipBytes(16);
                final short n = readShort();
                skipBytes(n * 4);
            } else {
                if (level != null) {
                    ++j;
                }
                Unit.unitTable[i][0] = id;
                for (int k = 1; k < 5; ++k) {
                    Unit.unitTable[i][k] = readInt();
                }
                final short n = readShort();
                for (int k = 0; k < n; ++k) {
                    Unit.unitTable[i][5 + k] = readInt();
                }
            }
        }
    }

    /**
     * Runs one step of building the given menu from the menu resource file.
     *
     * @param menuId  identifier of the menu to build.
     * @param state  index of the building step.
     * @throws IOException if an I/O exception occurs.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    private void handleMenuAction(final int menuId, final int state) throws IOException, UnsupportedEncodingException {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        switch (state) {
        case 0:
            // State 0 opens data file 3 and skips its 4 header bytes. States 1 and 2 then continue
            // from the cursor left here.
            selectDataFile(3, -1);
            skipBytes(4);
            return;

        case 1: {
            final short count = readShort();
            int menuOffset = 0;
            // The whole index is read so the cursor ends after it. The last matching entry wins,
            // and an unknown id keeps offset 0, which is the first menu after the index.
            for (int entry = 0; entry < count; ++entry) {
                final int entryId = readInt();
                final int offset = readInt();
                if (entryId == menuId) {
                    menuOffset = offset;
                }
            }
            skipBytes(menuOffset);
            // An int is skipped before the root's flags; the root is a type-1 node holding the
            // menu id in props[11].
            readInt();
            currentMenu = new UiNode(1);
            currentMenu.props[11] = menuId;
            currentMenu.props[5] = readInt();
            return;
        }

        case 2: {
            // The resource id lists come first and move the cursor, so they must be read before
            // the child nodes.
            GameScreen.menuResourceIds = readSectionIndex(GameScreen.sectionFilter);
            final short childCount = readShort();
            currentMenu.props[10] = childCount;
            for (int n = 0; n < childCount; ++n) {
                // Every node starts with its type and six ints, into props 1 to 5 and 7; the rest
                // depends on the type.
                final int childType = readInt();
                final UiNode childNode = new UiNode(childType);
                childNode.props[1] = readInt();
                childNode.props[2] = readInt();
                childNode.props[3] = readInt();
                childNode.props[4] = readInt();
                childNode.props[5] = readInt();
                childNode.props[7] = readInt();
                switch (childType) {
                case 2:
                    childNode.props[10] = readInt();
                    break;
                case 4:
                    childNode.props[11] = readInt();
                    // The stored value 2 becomes 1 and any other value becomes 2.
                    childNode.props[12] = ((readInt() == 2) ? 1 : 2);
                    childNode.props[13] = readInt();
                    childNode.addTextId(readInt());
                    childNode.props[14] = readInt();
                    break;
                case 5: {
                    childNode.props[10] = readInt();
                    childNode.props[11] = readInt();
                    final int l = readInt();
                    if (l > 0) {
                        childNode.addTextId(l);
                    }
                    break;
                }
                case 6:
                    childNode.props[10] = readInt();
                    childNode.props[11] = readInt();
                    childNode.props[12] = readInt();
                    childNode.props[13] = readInt();
                    break;
                case 7: {
                    childNode.props[11] = readInt();
                    childNode.props[12] = readInt();
                    childNode.props[14] = readInt();
                    childNode.props[15] = readInt();
                    childNode.props[16] = readInt();
                    final short gridItemCount = readShort();
                    childNode.props[10] = gridItemCount;
                    for (int item = 0; item < gridItemCount; ++item) {
                        final int gridItemType = readInt();
                        final UiNode gridItem = new UiNode(gridItemType);
                        gridItem.props[1] = readInt();
                        gridItem.props[2] = readInt();
                        gridItem.props[3] = readInt();
                        gridItem.props[4] = readInt();
                        gridItem.props[5] = readInt();
                        gridItem.props[7] = readInt();
                        switch (gridItemType) {
                        case 5: {
                            gridItem.props[10] = readInt();
                            gridItem.props[11] = readInt();
                            final int textId = readInt();
                            if (textId > 0) {
                                gridItem.addTextId(textId);
                            }
                            break;
                        }
                        case 8: {
                            gridItem.props[10] = readInt();
                            gridItem.props[11] = readInt();
                            gridItem.props[12] = readInt();
                            gridItem.props[15] = readInt();
                            gridItem.addTextId(readInt());
                            final short optionCount = readShort();
                            gridItem.props[13] = optionCount;
                            for (int option = 0; option < optionCount; ++option) {
                                final int optionType = readInt();
                                switch (optionType) {
                                case 9: {
                                    final UiNode optionNode = new UiNode(9);
                                    optionNode.props[1] = readInt();
                                    optionNode.props[2] = readInt();
                                    optionNode.props[3] = readInt();
                                    optionNode.props[4] = readInt();
                                    optionNode.props[5] = readInt();
                                    optionNode.props[7] = readInt();
                                    optionNode.props[10] = readInt();
                                    optionNode.props[11] = readInt();
                                    optionNode.props[12] = readInt();
                                    optionNode.addTextId(readInt());
                                    gridItem.runAction(optionNode);
                                    break;
                                }
                                case 11: {
                                    // one item per unlocked level, all built from the same template
                                    final int cellProp1 = readInt();
                                    final int cellProp2 = readInt();
                                    final int cellProp3 = readInt();
                                    final int cellProp4 = readInt();
                                    final int cellFlags = readInt();
                                    final int cellProp7 = readInt();
                                    final int cellProp10 = readInt();
                                    // One cell is made per level counted by unlockedCount, plus
                                    // the next one. Worked: 3 gives cells 1 to 4 and props[14] 3;
                                    // after a reset, -1 gives no cells and props[14] -1.
                                    final int cellCount = unlockedCount() + 1;
                                    gridItem.props[13] = cellCount;
                                    for (int cell = 0; cell < cellCount; ++cell) {
                                        final UiNode cellNode = new UiNode(9);
                                        cellNode.props[1] = cellProp1;
                                        cellNode.props[2] = cellProp2;
                                        cellNode.props[3] = cellProp3;
                                        cellNode.props[4] = cellProp4;
                                        cellNode.props[5] = cellFlags;
                                        cellNode.props[7] = cellProp7;
                                        cellNode.props[10] = cellProp10;
                                        cellNode.props[11] = cell + 1;
                                        gridItem.runAction(cellNode);
                                    }
                                    gridItem.props[14] = cellCount - 1;
                                    break;
                                }
                                default:
                                    break;
                                }
                            }
                            break;
                        }
                        case 10:
                            gridItem.props[10] = readInt();
                            gridItem.props[11] = readInt();
                            gridItem.props[12] = readInt();
                            gridItem.props[13] = readInt();
                            gridItem.props[14] = readInt();
                            gridItem.props[15] = readInt();
                            gridItem.props[16] = readInt();
                            gridItem.props[17] = readInt();
                            break;
                        default:
                            break;
                        }
                        childNode.runAction(gridItem);
                    }
                    break;
                }
                case 14: {
                    childNode.props[10] = readInt();
                    childNode.props[11] = readInt();
                    childNode.props[12] = readInt();
                    childNode.props[13] = readInt();
                    final int subType = readInt();
                    final UiNode subNode = new UiNode(subType);
                    subNode.props[1] = readInt();
                    subNode.props[2] = readInt();
                    subNode.props[3] = readInt();
                    subNode.props[4] = readInt();
                    subNode.props[5] = readInt();
                    subNode.props[7] = readInt();
                    switch (subType) {
                    case 5: {
                        subNode.props[10] = readInt();
                        subNode.props[11] = readInt();
                        final int textId = readInt();
                        if (textId > 0) {
                            subNode.addTextId(textId);
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    childNode.runAction(subNode);
                    break;
                }
                default:
                    break;
                }
                currentMenu.runAction(childNode);
            }
            return;
        }

        case 3:
            // State 3 runs after all menu reading, since these loads seek elsewhere in the data
            // files and move the shared cursor.
            if (GameScreen.menuResourceIds[0].length > 0) {
                loadImages(GameScreen.menuResourceIds[0], false);
            }
            if (GameScreen.menuResourceIds[1].length > 0) {
                loadSprites(GameScreen.menuResourceIds[1], true);
            }
            if (GameScreen.menuResourceIds[2].length > 0) {
                loadEffects(GameScreen.menuResourceIds[2], true);
            }
            if (GameScreen.menuResourceIds[3].length > 0) {
                loadAnimations(GameScreen.menuResourceIds[3], 0, 0, true);
            }
            // The font list is passed even when empty; an empty list matches no entry, so nothing
            // is loaded.
            loadTextSection(GameScreen.menuResourceIds[4], true);
            menuResourceIds = null;
            renderer.prepare();
            return;

        case 4: {
            int showTitles = 1;
            switch (menuId) {
            case 130:
                currentMenu.applyActiveState(false);
                return;
            case 200: {
                final UiNode[] nodes = currentMenu.findByType(7);
                nodes[0].children[nodes[0].props[13]].props[5] &= ~4;
                // Preselects the answer matching the saved sound bit: child 0 when sound is on,
                // child 1 when it is off. Then the 10-second countdown starts.
                if ((readSaveInt() & 1) != 0) {
                    nodes[0].props[13] = 0;
                } else {
                    nodes[0].props[13] = 1;
                }
                nodes[0].children[nodes[0].props[13]].props[5] |= 4;
                timerDeadline = gameTime + 1000L;
                countdown = 10;
                countdownActive = true;
                updateCounter(currentMenu);
                return;
            }
            case 220:
                // On a fresh save, level 0's record of -1 becomes 0, so unlockedCount stops
                // returning -1.
                if (selectedLevel == 0 && getLevelRecord(selectedLevel) == -1) {
                    recordLevelScore(selectedLevel, 0);
                }
                updateLevelMenu(currentMenu);
                // Starts level loading on the next frame, after this menu is pushed.
                waitState = 0;
                return;
            case 230:
                updateProgressMenu(currentMenu);
                return;
            case 240:
                updateBonusMenu(currentMenu);
                return;
            case 260:
            case 406:
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
            case 807:
            case 808: {
                // splits the text into pages of as many lines as fit the text area
                final UiNode[] areas = currentMenu.findByType(14);
                final UiNode formatter = new UiNode(7);
                final TextBlock tb = (TextBlock) renderer.getSprite(805306369);
                String text;
                if (menuId == 406) {
                    text = (String) menuParams[0];
                } else {
                    text = formatter.replaceAttributes(getString(areas[0].children[0].textIds[0]));
                }
                final int areaHeight = areas[0].props[11];
                final int areaWidth = areas[0].children[0].props[11] > 0 ? areas[0].children[0].props[11] : getWidth();
                final int linesPerPage = areaHeight / tb.getLineHeight();
                final int textHeight = tb.layoutHeight(text, areaWidth);
                final int pages = textHeight / areaHeight;
                final String[] lines = tb.splitLines(areaWidth, text);
                areas[0].props[15] = pages;
                // pages counts the full pages, so the array holds pages + 1 entries, and text
                // shorter than one page goes in whole.
                this.textLines = new String[pages + 1];
                if (pages < 1) {
                    this.textLines[0] = text;
                    return;
                }
                for (int page = 0; page <= pages; ++page) {
                    final int first = page * linesPerPage;
                    final int end = first + linesPerPage > lines.length ? lines.length : first + linesPerPage;
                    String pageText = "";
                    for (int line = first; line < end; ++line) {
                        if (lines[line].length() < 1) {
                            // Lines are joined with the %n marker, and empty lines are kept as
                            // blank ones.
                            pageText = new StringBuffer().append(pageText).append("%n").toString();
                        } else {
                            pageText = new StringBuffer().append(pageText).append(lines[line]).append("%n").toString();
                        }
                    }
                    this.textLines[page] = formatter.replaceAttributes(pageText);
                }
                return;
            }
            case 400:
                updateStatsMenu(currentMenu);
                return;
            case 410:
                updateStatusMenu(currentMenu);
                return;
            case 415:
                updateTotalsMenu(currentMenu);
                return;
            case 450:
                updateWardEndMenu(currentMenu);
                return;
            case 610:
                break;
            case 615: {
                this.menuParams = new Object[] { this.readScoreTable() };
                // Menu 615 uses the local high-score table with title string 184 and no rank line.
                // Menu 610 uses the table from the server in menuParams.
                showTitles = 0;
                break;
            }
            case 620:
            case 1000:
            case 1020:
            case 1040:
                currentMenu.setText(getString(menuValue));
                return;
            case 630:
                updateOnlineMenu(currentMenu);
                return;
            case 640: {
                // Ratings 5 down to 1 show the answers 114 to 118; with operator 141, 142 to 146.
                final int rating = ((Integer) this.menuParams[0]).intValue();
                int lowestAnswer = 118;
                if (operatorCode == 141) {
                    lowestAnswer = 146;
                }
                currentMenu.text = new StringBuffer(this.getString(lowestAnswer + (1 - rating)));
                currentMenu.setText(this.getString(128));
                return;
            }
            default:
                return;
            }
            // score list of menus 610 and 615
            final UiNode menu = currentMenu;
            final ScoreTable table = (ScoreTable) this.menuParams[0];
            final UiNode listItem = menu.findByType(7)[0];
            // At most 10 rows are shown, even from a longer table.
            listItem.props[10] = Math.min(10, table.count);
            final UiNode[] labels = menu.findByType(5);
            final UiNode title = labels[0];
            if (showTitles == 0) {
                title.text = new StringBuffer(getString(184));
            } else {
                title.text = new StringBuffer(getString(35));
            }
            if (table.count > 0) {
                labels[2] = null;
                final UiNode rankLabel = labels[1];
                if (showTitles != 0) {
                    // A rank of 0 or less shows string 154 instead of a number.
                    final String rankText = table.rank > 0 ? String.valueOf(table.rank) : getString(154);
                    rankLabel.text = new StringBuffer(getString(153)).append(": ").append(rankText);
                }
                int rowY = 0;
                // Rows are stacked props[14] apart: row i sits at y = i * rowHeight.
                final int rowHeight = listItem.props[14];
                for (int i = 0; i < listItem.props[10]; ++i) {
                    final UiNode row = new UiNode(5);
                    row.props[10] = 805306369;
                    row.props[4] = rowY;
                    rowY += rowHeight;
                    row.textIds[0] = 1;
                    row.text = new StringBuffer();
                    // Each row reads position, name and score, with "?" for a missing name.
                    row.text.append(table.positions[i]).append(" ");
                    if (table.names[i] == null) {
                        row.text.append("?");
                    } else {
                        row.text.append(table.names[i]);
                    }
                    row.text.append(" ").append(table.scores[i]);
                    listItem.runAction(row);
                }
                break;
            }
            // With an empty table the rank label is dropped and the third label shows string 135.
            labels[1] = null;
            final UiNode emptyLabel = labels[2];
            if (showTitles != 0) {
                emptyLabel.text = new StringBuffer(getString(135));
            }
            return;
        }
        default:
            break;
        }
    }

    /**
     * Reads the identifier lists of the flagged resource sections.
     *
     * @param sectionIndices  flags of the sections whose list is read.
     * @return the lists, <code>null</code> for the unflagged sections.
     * @throws IOException if an I/O exception occurs.
     */
    private static int[][] readSectionIndex(final boolean[] sectionIndices) throws IOException {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return null;
        }
        final int[][] index = new int[sectionIndices.length][];
        for (int i = 0; i < sectionIndices.length; ++i) {
            // Unflagged sections read nothing and stay null, so the flags must match the file
            // layout.
            if (sectionIndices[i]) {
                final short count = readShort();
                final int[] data = new int[count];
                for (int j = 0; j < count; ++j) {
                    data[j] = readInt();
                }
                index[i] = data;
            }
        }
        return index;
    }

    /**
     * Reads a zero-terminated string from the current resource data.
     *
     * @return a <code>String</code> with the read contents.
     * @throws IOException if an I/O exception occurs.
     */
    public static final String readString() throws IOException {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return null;
        }
        final StringBuffer buf = new StringBuffer();
        // Each byte becomes one char, with no multibyte decoding. The terminating zero is
        // consumed.
        for (byte c = readByte(); c != 0; c = readByte()) {
            buf.append((char) c);
        }
        return buf.toString();
    }

    /** Runs one step of loading the selected level. */
    private void runWaitStep() {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        // Step 0 deactivates the menu so it takes no input while loading.
        if (waitState == 0) {
            if (menuStack != null && !menuStack.empty()) {
                ((UiNode) menuStack.peek()).setChildrenActive(false);
            }
        } else if (waitState < 20) {
            try {
                // Step 1 drops the previous session before the new one is built.
                if (waitState == 1) {
                    if (session != null) {
                        session.reset();
                        session = null;
                    }
                } else if (waitState == 2) {
                    // Each world file holds 11 levels. Worked: level 13 opens file suffix 1 and
                    // seeks to its entry 2; the cursor then stays in that level's data for the
                    // load phases.
                    final int worldOffset = selectedLevel / 11;
                    selectDataFile(4, worldOffset);
                    readLevelOffsets();
                    skipBytes(levelOffsets[selectedLevel - worldOffset * 11]);
                } else if (waitState >= 3 && waitState <= 18) {
                    // Steps 3 to 18 allow up to 16 loadPhase calls, one per frame; a true result
                    // skips ahead to 19.
                    if (waitState == 3) {
                        session = new Session(selectedLevel);
                    }
                    // A true result sets 18, which the increment below turns into 19 for the next
                    // frame.
                    if (session.loadPhase(selectedLevel, waitState - 3)) {
                        waitState = 18;
                    }
                } else if (waitState == 19) {
                    // Step 19 adds units from settings[32] and runs one update with 0 time before
                    // play starts.
                    session.addUnits(Session.settings[32], true);
                    session.update(0);
                }
            } catch (Exception ignored) {
            }
        } else {
            // From step 20 loading is done: the menu is reactivated and any key pressed meanwhile
            // is dropped.
            waitState = -1;
            if (menuStack != null && !menuStack.empty()) {
                ((UiNode) menuStack.peek()).setChildrenActive(true);
            }
            pendingKey = Integer.MAX_VALUE;
        }
        if (waitState != -1) {
            ++waitState;
        }
    }

    /**
     * Searches for the given value in the given array.
     *
     * @param d  array to look in.
     * @param search  value being searched.
     * @return whether the value exists in the array.
     */
    public static boolean containsInt(final int[] d, final int search) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return false;
        }
        // Linear scan.
        for (int i = 0; i < d.length; ++i) {
            if (d[i] == search) {
                return true;
            }
        }
        return false;
    }

    private static void readFully(final InputStream in, final byte[] d, final int length) throws IOException {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        int total = 0;
        int count;
        do {
            // read may return fewer bytes than asked, so the loop continues until the length is
            // met or the stream ends (-1), leaving any rest as zeros.
            count = in.read(d, total, length - total);
            if (count > 0) {
                total += count;
            }
        } while (count >= 0 && total < length);
    }

    /**
     * Reads a resource whose content is preceded by its length as a four-byte integer.
     *
     * @param path  path of the resource.
     * @return the content, or <code>null</code> if it can't be read.
     */
    private static byte[] readResourceBytes(final String path) {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return null;
        }
        byte[] data = null;
        try {
            final InputStream in = GameScreen.class.getResourceAsStream(path);
            try {
                int dataSize;
                // The resource starts with its length as a big-endian four-byte int. A missing
                // resource gives a null stream, whose exception is caught, so the method returns
                // null.
                data = new byte[dataSize = (in.read() << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8 | in.read() & 0xFF)];
                readFully(in, data, dataSize);
            } finally {
                in.close();
            }
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * Selects the resource data file to read from, keeping the recently used ones in a cache.
     *
     * @param index  index of the file, or -1 to empty the cache.
     * @param suffix  number appended to the file name, or -1 for none.
     */
    public static void selectDataFile(final int index, final int suffix) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        int inCache = 0;
        int count = 0;
        int victim = -1;
        int maxAge = -1;
        // Each call ages every cached file except the requested one, and tracks the oldest as the
        // one to drop.
        for (int i = 0; i < 5; ++i) {
            if (GameScreen.bgCache[i] != null) {
                ++count;
                if (i == index) {
                    inCache = 1;
                    GameScreen.bgAge[i] = 0;
                } else {
                    GameScreen.bgAge[i]++;
                }
                if (GameScreen.bgAge[i] > maxAge) {
                    victim = i;
                    maxAge = GameScreen.bgAge[i];
                }
            }
        }
        if (inCache != 0) {
            GameScreen.bgData = bgCache[index];
        } else {
            GameScreen.bgData = null;
            // Loading a file not in the cache always drops the oldest cached one first, even if
            // slots are free.
            if (count >= 1) {
                GameScreen.bgCache[victim] = null;
            }
            if (index != -1) {
                // Worked: index 4 with suffix 2 opens /errush_l2.bgd.
                String fileName = new StringBuffer().append("/errush_").append(bgSuffixes[index]).toString();
                if (suffix != -1) {
                    fileName = new StringBuffer().append(fileName).append(Integer.toString(suffix)).toString();
                }
                fileName = new StringBuffer().append(fileName).append(".bgd").toString();
                GameScreen.bgData = readResourceBytes(fileName);
                bgCache[index] = GameScreen.bgData;
            } else {
                // Index -1 empties the whole cache and leaves bgData null.
                for (int j = 0; j < 5; ++j) {
                    GameScreen.bgCache[j] = null;
                }
            }
        }
        // Every selection, cached or not, restarts reading at byte 0.
        GameScreen.bgPos = 0;
    }

    /**
     * Skips the given number of bytes in the current resource data.
     *
     * @param n  number of bytes to skip.
     * @throws IOException if an I/O exception occurs.
     */
    public static void skipBytes(final int n) throws IOException {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        // Only the cursor moves; a skip past the end shows up as an exception on the next read.
        GameScreen.bgPos += n;
    }

    public static byte readByte() throws IOException {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return 0;
        }
        return GameScreen.bgData[GameScreen.bgPos++];
    }

    private static char readChar() throws IOException {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return '\0';
        }
        // Big-endian: the first byte is the high one.
        return (char) ((GameScreen.bgData[GameScreen.bgPos++] & 0xFF) << 8 | (GameScreen.bgData[GameScreen.bgPos++] & 0xFF));
    }

    /**
     * Reads a big-endian two-byte value from the current resource data.
     *
     * @return the read value.
     * @throws IOException if an I/O exception occurs.
     */
    public static short readShort() throws IOException {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return 0;
        }
        // The value is cast to a signed short, so stored values from 32768 up read as negative.
        return (short) ((GameScreen.bgData[GameScreen.bgPos++] & 0xFF) << 8 | (GameScreen.bgData[GameScreen.bgPos++] & 0xFF));
    }

    /**
     * Reads a big-endian four-byte value from the current resource data.
     *
     * @return the read value.
     * @throws IOException if an I/O exception occurs.
     */
    public static int readInt() throws IOException {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return 0;
        }
        return (GameScreen.bgData[GameScreen.bgPos++] & 0xFF) << 24 | (GameScreen.bgData[GameScreen.bgPos++] & 0xFF) << 16 | (GameScreen.bgData[GameScreen.bgPos++] & 0xFF) << 8 | (GameScreen.bgData[GameScreen.bgPos++] & 0xFF);
    }

    /**
     * Handles a command issued from a menu.
     *
     * @param command  code of the command to handle.
     * @param arg  argument of the command.
     */
    public final void handleCommand(final int command, final int arg) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        // Commands with no case do nothing, and cases 14, 22 and 27 do nothing when their operator
        // check fails.
        switch (command) {
        case 3:
            toggleSound();
            // Only the save buffer changes here; it reaches the store at the next transition or on
            // quit.
            return;

        case 5:
            // Menu changes write the record store; one not followed by any (the sound toggle) is
            // written here.
            writeSave();
            CERRushMIDlet.quit();
            return;

        case 8:
            // Command 8: arg is a 1-based level, and 0 or less picks the first level not counted
            // by unlockedCount; 29 to 31 are the bonus levels 28 to 30 of menu 240. Out of range,
            // including -1 after a reset, falls back to level 0.
            if (arg > 0) {
                selectedLevel = arg - 1;
            } else {
                selectedLevel = unlockedCount();
            }
            if (selectedLevel < 0 || selectedLevel > 30) {
                selectedLevel = 0;
            }
            changeState(4);
            return;

        case 11:
            // Command 11 needs a level loaded, since session is reset and dropped.
            clearMenuStack();
            requestScreen(210);
            // session must not be null here.
            session.reset();
            session = null;
            selectedLevel = 0;
            audio.play(1);
            changeState(3);
            return;

        case 12:
            // -2 goes back to gameplay; see runTransition.
            requestScreen(-2);
            return;

        case 13:
            playingOffline = true;
            // Continues without the network, through the splash screens to the main menu.
            showMainMenu();
            return;

        case 14:
            if (operatorCode != 0) {
                serviceLink.requestScores(null, 0, resultQueue);
                // Menu 1030 is the waiting screen; the callback for the result requests the next
                // menu.
                requestScreen(1030);
                return;
            }
            break;

        case 15:
            enableSound();
            return;

        case 16:
            disableSound();
            return;

        case 17:
            showMainMenu();
            return;

        case 18:
            // From state 6 or 7 this restarts the current level.
            changeState(5);
            return;

        case 19:
            // From state 7 this moves to the next level; from 4 or 5 it is ignored.
            changeState(4);
            return;

        case 20:
            rateGame();
            return;

        case 21:
            serviceLink.requestRecommendations(resultQueue);
            requestScreen(1030);
            return;

        case 22:
            if (operatorCode == 106) {
                // For operator 106, two application properties are joined to form the address that
                // is opened.
                AbstractGameScreen.openUrl(new StringBuffer().append(midlet.getAppProperty("PCS-Game-Lobby-URI")).append(midlet.getAppProperty("PCS-Game-Main")).toString());
                return;
            }
            break;

        case 24:
        case 25:
            // 24 and 25 answer the sound question, whether chosen by the player or by
            // updateCountdown on timeout.
            countdownActive = false;
            if (command == 24) {
                enableSound();
            } else {
                disableSound();
            }
            if (deployed > 0 && operatorCode > 0) {
                // Online, a saved name goes straight to menu 110, while an empty one asks the
                // server for a nickname. A score stored earlier is then resent.
                messageText = readPlayerName();
                if (messageText.length() > 0) {
                    requestScreen(110);
                } else {
                    requestNickname();
                }
                checkScoreSubmit();
                return;
            }
            showMainMenu();
            return;

        case 26:
            AbstractGameScreen.openUrl(midlet.getAppProperty("UNITYGAMECATALOGURL"));
            return;

        case 27:
            if (operatorCode != 0) {
                instance.submitScore();
                requestScreen(1030);
                return;
            }
            break;

        case 28:
            changeState(5);
            return;

        case 29:
            // Progress is reset and a different menu follows, depending on whether an operator is
            // set.
            resetSaveData();
            if (operatorCode != 0) {
                requestScreen(451);
                return;
            }
            requestScreen(130);
            return;

        case 30:
            requestScreen(451);
            return;

        case 31:
            requestScreen(-2);
            return;

        case 33:
            clearMenuStack();
            requestScreen(210);
            // Unlike the other cases this breaks, but nothing follows the switch.
            break;

        default:
            break;
        }
    }

    private void showMainMenu() {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        clearMenuStack();
        GameScreen.renderer.release(null, true);
        // changeState(1) is honoured only from states 1 and 3, so from other states the stack is
        // cleared with no new screen requested.
        changeState(1);
    }

    /** Turns the sound on and stores the setting. */
    private void enableSound() {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        audio.setEnabled(true);
        audio.play(2);
        // Only the buffer changes; the next transition writes it.
        saveIntValue(readSaveInt() | 0x1);
    }

    private void rateGame() {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        if (menuStack != null && !menuStack.empty()) {
            final UiNode menu = (UiNode) menuStack.peek();
            final UiNode[] lists = menu.findByType(7);
            final int selected = lists[0].props[13];
            final UiNode[] items = lists[0].findByType(8);
            // The rating counts from the top option down. Worked: 5 options with the first
            // selected gives 5, and with the last selected gives 1.
            serviceLink.queueRateGame(items.length - selected, null, resultQueue);
            requestScreen(1030);
        }
    }

    /** Turns the sound off and stores the setting. */
    private void disableSound() {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        audio.setEnabled(false);
        saveIntValue(readSaveInt() & 0xFFFFFFFE);
    }

    private void toggleSound() {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        if (audio.enabled) {
            disableSound();
            return;
        }
        enableSound();
    }

    private void clearMenuStack() {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        while (menuStack != null && !menuStack.empty()) {
            // The loop ends because popMenu sets menuStack to null once it is empty.
            popMenu().detach();
        }
        System.gc();
    }

    /**
     * Opens the given menu, or closes the given number of menus if negative.
     *
     * @param n  identifier of the menu to open, or the negated number of menus to close.
     */
    public final void popMenus(int n) {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        // A positive n opens that menu, and 0 does nothing.
        if (n > 0) {
            requestScreen(n);
            return;
        }
        if (n < 0) {
            n = Math.abs(n);
            // The stack must hold at least n menus. If any remain, the one now on top is
            // reactivated through a -1 transition, which also reloads its strings.
            for (int i = 0; i < n; ++i) {
                popMenu().detach();
            }
            if (menuStack != null && !menuStack.empty()) {
                this.requestScreen(-1);
            }
        }
    }

    private final void loadStringTable(final byte[] blocks) {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        // The current table is passed in so blocks already loaded are kept rather than read again.
        final Object[] result = findStringBlock(blocks, stringTable);
        stringOffsets = (int[]) result[0];
        stringTable = (char[][][]) result[1];
    }

    /**
     * Loads the requested string blocks from the first language file that gives a result.
     *
     * @param blocks  indices of the blocks to load.
     * @param current  the currently loaded blocks.
     * @return the block offsets and the string table.
     */
    private static Object[] findStringBlock(final byte[] blocks, final char[][][] current) {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return null;
        }
        Object[] result = null;
        // Each path is 9 characters, so j = 0, 9, 18, 27 and 36 slice the five paths from the
        // joined string in that order. The loop stops at the first non-null result.
        for (int j = 0; j < 45 && (result = readStringBlock("/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(j, j + 9), blocks, current)) == null; j += 9) {
        }
        return result;
    }

    /**
     * Loads the requested string blocks from the given file. Blocks already loaded are kept, the others not requested
     * are released.
     *
     * @param filePath  path to the language file.
     * @param blocks  indices of the blocks to load.
     * @param table  the currently loaded blocks.
     * @return the block offsets and the string table.
     */
    private static final Object[] readStringBlock(final String filePath, final byte[] blocks, char[][][] table) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return null;
        }
        int[] offsets = null;
        try {
            final DataInputStream in = ResourceUtil.openResource(filePath);
            try {
                final short numSections;
                // The header is a short block count, then a start and end string id for each
                // block.
                offsets = new int[(numSections = in.readShort()) * 2];
                for (int l = 0; l < offsets.length; ++l) {
                    offsets[l] = in.readInt();
                }
                if (table == null) {
                    table = new char[numSections][][];
                }
                final boolean[] mark = new boolean[numSections];
                int firstSection = -1;
                int lastSection = -1;
                if (blocks != null) {
                    final boolean[] sectionMask = new boolean[numSections];
                    for (int i = 0; i < blocks.length; ++i) {
                        sectionMask[blocks[i]] = true;
                    }
                    // Requested blocks not yet loaded get arrays and are marked for filling;
                    // blocks not requested are released.
                    for (int i = 0; i < numSections; ++i) {
                        if (sectionMask[i]) {
                            if (table[i] == null) {
                                table[i] = new char[offsets[i * 2 + 1] - offsets[i * 2]][];
                                mark[i] = true;
                                if (firstSection == -1) {
                                    firstSection = i;
                                }
                                lastSection = i;
                            }
                        } else {
                            table[i] = null;
                        }
                    }
                    if (firstSection != -1) {
                        final int firstString = offsets[firstSection * 2];
                        final int endString = offsets[lastSection * 2 + 1];
                        int localIndex = 0;
                        int arrayIndex = 0;
                        String text;
                        // Strings are read in sequence from the first one up to the end of the
                        // last needed block, and only marked blocks store theirs. Worked: blocks
                        // [0,50) and [50,300) with only block 1 needed read 300 strings and keep
                        // 250.
                        while (localIndex < endString && (text = in.readUTF()) != null) {
                            if (localIndex >= firstString && localIndex < endString && mark[arrayIndex]) {
                                table[arrayIndex][localIndex - offsets[arrayIndex * 2]] = text.toCharArray();
                            }
                            ++localIndex;
                            // Moves to the next block as soon as one block's end id is reached.
                            if (localIndex == offsets[arrayIndex * 2 + 1]) {
                                ++arrayIndex;
                            }
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception ex) {
        }
        // Returned even after a read failure, with whatever was filled in by then.
        return new Object[] { offsets, table };
    }

    /**
     * Returns the string with the given identifier from the loaded blocks, or "MTF" if it is not loaded or empty.
     *
     * @param textId  the string identifier.
     * @return the string.
     */
    public final String getString(final int textId) {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return null;
        }
        String text = null;
        try {
            final int blockCount = stringOffsets.length / 2;
            for (int i = 0; i < blockCount && text == null; ++i) {
                // Worked: with blocks [0,50) and [50,300), id 77 is entry 27 of block 1.
                if (textId >= stringOffsets[i * 2] && textId < stringOffsets[i * 2 + 1]) {
                    text = new String(stringTable[i][textId - stringOffsets[i * 2]]);
                }
            }
        } catch (Exception ignored) {
        }
        // An id outside the loaded blocks, or an empty string, gives the text "MTF".
        if (text == null || text.length() == 0) {
            text = "MTF";
        }
        return text;
    }

    /** Reads the sound definitions. */
    private static void loadSoundBank() {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        try {
            short priority = 0;
            // Data file 1 holds a resource list (code and path) followed by the sound definitions.
            selectDataFile(1, -1);
            final short resourceCount = readShort();
            for (int i = 0; i < resourceCount; ++i) {
                final int code = readInt();
                final String path = readString();
                audio.addResource(code, path);
            }
            final short soundCount = readShort();
            for (int i = 0; i < soundCount; ++i) {
                final int id = readInt();
                final int resource = readInt();
                final int flags = readInt();
                final short count = readShort();
                final short volume = readShort();
                // priority is read only when flag 0x10000 is set; otherwise the last value read
                // carries over, starting from 0.
                if ((flags & 0x10000) > 0) {
                    priority = readShort();
                }
                audio.addSound(id, resource, flags, volume, count, priority);
            }
            AccountState.initSounds();
        } catch (Exception ignored) {
        }
    }

    public final void queueSave() {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        // Opens menu 300; its transition writes the save at step 2 when the buffer is dirty.
        requestScreen(300);
    }

    private void flushSaveIfDirty() {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        // Acts only during gameplay and only once: flag 0x10000 stays set until the player returns
        // to the game through a -2 transition.
        if (session != null && (session.flags & 0x10000) == 0x0 && screenState == 6) {
            session.flags |= 0x10000;
            queueSave();
        }
    }

    private void saveIntValue(final int value) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        // Offset 0 holds the settings int, whose bit 0 is the sound setting.
        this.writeSaveEntry(0, new Integer(value));
    }

    private int readSaveInt() {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return 0;
        }
        DataInputStream in = null;
        int value = 0;
        try {
            in = this.openSaveReader(0);
            value = in.readInt();
        } catch (IOException ignored) {
        } finally {
            ResourceUtil.closeQuietly(in);
        }
        return value;
    }

    private void saveScore(final int score) {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        // Offset 4 holds a score kept for resending; 0 means nothing is pending.
        this.writeSaveEntry(4, new Integer(score));
    }

    private int readScoreInt() {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return 0;
        }
        DataInputStream in = null;
        int value = 0;
        try {
            in = this.openSaveReader(4);
            value = in.readInt();
        } catch (IOException ignored) {
        } finally {
            ResourceUtil.closeQuietly(in);
        }
        return value;
    }

    private int totalScore() {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return 0;
        }
        final short[] records = this.readLevelRecords();
        int sum = 0;
        // Only the 28 regular levels count, and -1 or 0 records add nothing.
        for (int i = 0; i < 28; ++i) {
            if (records[i] > 0) {
                sum += records[i];
            }
        }
        return sum;
    }

    public final void recordLevelScore(final int stage, final int score) {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return;
        }
        // The record is written as given, even when lower than the old one. Worked: stage 5 goes
        // to offset 50, and stage 30 to offsets 100 and 101, just before the table at 102.
        this.writeSaveEntry(40 + stage * 2, new Short((short) score));
        if (stage < 28) {
            final ScoreTable table = this.readScoreTable();
            String player;
            // The entry uses default string 15 when no name is saved or when playing offline.
            if ((player = this.readPlayerName()).length() == 0 || GameScreen.playingOffline) {
                player = this.getString(15);
            }
            if (insertScore(table, player, this.totalScore()) != -1) {
                this.saveHighScores(table);
            }
        }
    }

    public final int getLevelRecord(final int index) {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return 0;
        }
        return this.readLevelRecords()[index];
    }

    private void saveLevelRecords(final short[] records) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        this.writeSaveEntry(40, records);
    }

    private short[] readLevelRecords() {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return null;
        }
        DataInputStream in = null;
        // The 31 shorts span offsets 40 to 101: 28 regular levels and three bonus ones.
        final short[] records = new short[31];
        try {
            in = this.openSaveReader(40);
            for (int i = 0; i < records.length; ++i) {
                records[i] = in.readShort();
            }
        } catch (IOException ignored) {
        } finally {
            ResourceUtil.closeQuietly(in);
        }
        return records;
    }

    private void saveHighScores(final ScoreTable table) {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        this.writeSaveEntry(102, writeScoreTable(table));
    }

    private ScoreTable readScoreTable() {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return null;
        }
        final ScoreTable table = new ScoreTable();
        readScoreEntries(table, this.openSaveReader(102));
        return table;
    }

    /** Returns the number of levels passed in a row from the first one, or -1 after the progress was reset. */
    private int unlockedCount() {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return 0;
        }
        final short[] records = this.readLevelRecords();
        int sum = 0;
        // resetSaveData writes -1 into level 0 to mark reset progress.
        if (records[0] == -1) {
            return -1;
        }
        // Counts from level 0 while records are positive and stops at the first 0 or below. A
        // positive record under its target isn't counted but doesn't stop the run, and level 27 is
        // never counted. Worked: targets 100, 200, 300 with records 150, 120, 400, 0 give 2.
        for (int i = 0; i < 27 && records[i] > 0; ++i) {
            if (records[i] >= getLevelTarget(i)) {
                ++sum;
            }
        }
        return sum;
    }

    public final boolean isUnlocked(final int level) {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return false;
        }
        int unlocked = this.unlockedCount();
        // A regular level is open when it is at most one past the run of passed levels. Worked: 3
        // passed opens levels 0 to 3.
        if (level >= 0 && level <= 27) {
            if (unlocked == -1) {
                return false;
            }
            if (level <= unlocked) {
                return true;
            }
            return false;
        }
        if (unlocked == -1) {
            unlocked = 0;
        }
        // Bonus levels 29 and 30 need 8 and 18 passed levels; level 28, 31 and any other value
        // always count as open.
        if (level == 29) {
            if (unlocked >= 8) {
                return true;
            }
            return false;
        }
        if (level == 30) {
            if (unlocked >= 18) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final void savePlayerName(final String player) {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        // The name is written as UTF with a 2-byte length and must take at most 32 bytes, since
        // offset 40 starts the level records.
        this.writeSaveEntry(8, player);
    }

    private String readPlayerName() {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return null;
        }
        DataInputStream in = null;
        String player = "";
        try {
            in = this.openSaveReader(8);
            player = in.readUTF();
        } catch (IOException ignored) {
        } finally {
            ResourceUtil.closeQuietly(in);
        }
        return player;
    }

    private void resetSaveData() {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        final short[] records = new short[28];
        // Only the 28 regular records are rewritten, with level 0 set to -1; the bonus records at
        // 96 to 101 keep their values.
        records[0] = -1;
        this.saveLevelRecords(records);
    }

    /** Serializes the value and writes it into the save buffer at the given offset. */
    private void writeSaveEntry(final int offset, final Object data) {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return;
        }
        // Integer writes 4 bytes, Short 2, String 2 plus its encoded length, short[] 2 per
        // element, byte[] its bytes. Any other type writes nothing but still marks the buffer dirty.
        ByteArrayOutputStream out = null;
        DataOutputStream entry = null;
        try {
            out = new ByteArrayOutputStream();
            entry = new DataOutputStream(out);
            if (data instanceof Integer) {
                entry.writeInt(((Integer) data).intValue());
            } else if (data instanceof Short) {
                entry.writeShort(((Short) data).shortValue());
            } else if (data instanceof String) {
                entry.writeUTF((String) data);
            } else if (data instanceof short[]) {
                final short[] array = (short[]) data;
                for (int i = 0; i < array.length; ++i) {
                    entry.writeShort(array[i]);
                }
            } else if (data instanceof byte[]) {
                entry.write((byte[]) data);
            }
            entry.close();
            this.writeSaveBytes(offset, out.toByteArray());
            out.close();
        } catch (IOException ignored) {
        } finally {
            ResourceUtil.closeQuietly(entry);
            ResourceUtil.closeQuietly(out);
        }
    }

    private void writeSaveBytes(final int offset, final byte[] updated) {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        // The entry must end within the 462-byte buffer.
        System.arraycopy(updated, 0, this.saveBytes, offset, updated.length);
        this.saveDirty = true;
    }

    private DataInputStream openSaveReader(final int offset) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return null;
        }
        DataInputStream in = null;
        if (this.saveBytes != null) {
            try {
                in = new DataInputStream(new ByteArrayInputStream(this.saveBytes));
                // The stream starts at the requested offset of the buffer; it is null only when
                // there is no buffer.
                ResourceUtil.skipFully(in, offset);
            } catch (IOException ignored) {
            } finally {
                ResourceUtil.closeQuietly(in);
            }
        }
        return in;
    }

    private boolean writeSave() {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return false;
        }
        boolean saved = false;
        if (!this.saveFailed) {
            try {
                final RecordStore store = openSaveStore();
                // Record 1 always receives the whole 462-byte buffer.
                store.setRecord(1, this.saveBytes, 0, 462);
                store.closeRecordStore();
                saved = true;
            } catch (RecordStoreException ex) {
                // Any failure, including a missing store, stops all later reads and writes for
                // this run.
                this.saveFailed = true;
            }
        }
        return saved;
    }

    private boolean readSave() {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return false;
        }
        boolean loaded = false;
        if (!this.saveFailed) {
            try {
                final RecordStore store = openSaveStore();
                store.getRecord(1, this.saveBytes, 0);
                store.closeRecordStore();
                loaded = true;
            } catch (RecordStoreNotFoundException ex2) {
            } catch (RecordStoreException ex) {
                this.saveFailed = true;
            }
        }
        return loaded;
    }

    private static RecordStore openSaveStore() throws RecordStoreException {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return null;
        }
        // With false, a missing store throws RecordStoreNotFoundException instead of being
        // created.
        return RecordStore.openRecordStore("errush", false);
    }

    /** Creates the save record with a default high score table and reset progress. */
    private boolean createSave() {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return false;
        }
        try {
            final RecordStore store = RecordStore.openRecordStore("errush", true);
            final ScoreTable table = new ScoreTable();
            initScoreTable(table, 10);
            for (int i = 0; i < table.count; ++i) {
                // Default scores fall by 10000 per place. Worked: with 10 entries, place 0 gets
                // 120000 and place 9 gets 30000. Names come from strings 185 to 194.
                table.scores[i] = 30000 + 10000 * (table.count - i - 1);
                table.names[i] = getString(185 + i);
            }
            this.saveHighScores(table);
            this.resetSaveData();
            // The first record added to a new store gets id 1, which readSave and writeSave use.
            store.addRecord(this.saveBytes, 0, 462);
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    private void requestNickname() {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        serviceLink.requestNickname(resultQueue);
        requestScreen(1030);
    }

    public final void setNickname(String nick, final String lang) {
        if (guard7 != SplashCanvas.encodedKeys[7]) {
            return;
        }
        if (nick == null) {
            // A null nickname is sent as an empty one.
            nick = "";
        }
        serviceLink.requestRegister(nick, lang, resultQueue);
        requestScreen(1030);
    }

    private void setMenuValue(final int stringId) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        requestScreen(1000);
        // The value is stored after the request, but build step 4 reads it only frames later.
        menuValue = stringId;
    }

    private void submitScore() {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        if (deployed > 0 && operatorCode != 0 && !GameScreen.playingOffline) {
            // Sends the current sum of level records, only when online and not playing offline.
            serviceLink.submitScore(this.totalScore(), null, null, resultQueue);
        }
    }

    private void checkScoreSubmit() {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        int totalScore;
        // Resends the score stored at offset 4 and sets resendInProgress, so the reply is absorbed
        // without a menu.
        if (deployed > 0 && operatorCode != 0 && !GameScreen.playingOffline && (totalScore = this.readScoreInt()) > 0) {
            GameScreen.resendInProgress = true;
            serviceLink.submitScore(totalScore, null, null, resultQueue);
        }
    }

    public final void sendMessage(final int requestId, final int rank, final String nick, final int score) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        // A normal reply opens menu 406 with the nickname as its text. A stored score below the
        // server's is then cleared.
        if (!GameScreen.resendInProgress) {
            this.requestScreen(406);
            this.menuParams = new Object[] { nick };
            if (score > this.readScoreInt()) {
                this.saveScore(0);
            }
            return;
        }
        // A resend reply clears the stored score whatever its value.
        this.saveScore(0);
        GameScreen.resendInProgress = false;
    }

    public final void setPosition(final int requestId, final int score) {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return;
        }
        if (!GameScreen.resendInProgress) {
            this.requestScreen(407);
            // A normal reply opens menu 407 and keeps the server's score when it is above the
            // stored one.
            if (score > this.readScoreInt()) {
                this.saveScore(score);
            }
            return;
        }
        GameScreen.resendInProgress = false;
    }

    public final void sendMessageTo(final int requestId, final ScoreTable table, final String levelName, final int levelType) {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        this.requestScreen(610);
        menuParams = new Object[] { table };
    }

    public final void removeItem(final int requestId) {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        this.setMenuValue(13);
    }

    public final void setText(final int requestId, final String nick) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        messageText = nick;
        this.savePlayerName(GameScreen.messageText);
        // The nickname received is saved in the buffer and shown in menu 110.
        this.requestScreen(110);
    }

    public final void setValue(final int requestId, final int result) {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        System.out.println(result);
        // A 0 result shows the network-error screen; any other value opens menu 100.
        if (result == 0) {
            networkError = true;
            return;
        }
        this.requestScreen(100);
    }

    public final void setName(final int requestId, final String nick) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
    }

    public final void hideItem(final int requestId) {
        if (guard3 != SplashCanvas.encodedKeys[3]) {
            return;
        }
        this.setMenuValue(13);
    }

    public final void setSize(final int requestId, final int rating) {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        this.requestScreen(640);
        this.menuParams = new Object[] { new Integer(rating) };
    }

    public final void showItem(final int requestId) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        this.setMenuValue(127);
    }

    public final void setItems(final int requestId, final Vector recommendations) {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        this.requestScreen(620);
        this.menuValue = 121;
    }

    public final void clearItem(final int requestId) {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return;
        }
        this.setMenuValue(120);
    }

    public final void setLabels(final int requestId, final String nick, final String pass) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return;
        }
        this.savePlayerName(nick);
        this.requestScreen(1020);
        this.menuValue = 126;
    }

    public final void setColor(final int requestId, final int result) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
        int stringId;
        // Error codes -1000 to -1003 show strings 122 to 125 in menu 1000; any other value shows
        // string 14 in menu 1040. Worked: -1002 gives 124.
        switch (result) {
        case -1003:
            stringId = 125;
            this.requestScreen(1000);
            break;
        case -1002:
            stringId = 124;
            this.requestScreen(1000);
            break;
        case -1001:
            stringId = 123;
            this.requestScreen(1000);
            break;
        case -1000:
            stringId = 122;
            this.requestScreen(1000);
            break;
        default:
            stringId = 14;
            this.requestScreen(1040);
            break;
        }
        this.menuValue = stringId;
    }

    public final void setProperties(final int requestId, final Hashtable stats, final boolean overall) {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return;
        }
    }

    public final void setTitle(final int requestId, final String message) {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        this.setMenuValue(13);
    }

    public final void showMessage(final String msg) {
        if (guard4 != SplashCanvas.encodedKeys[4]) {
            return;
        }
    }

    /** Shows the next splash screen, or the main menu after the last one. */
    private void nextSplash() {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        // The shown image is released before moving on.
        if (splashIndex < 3) {
            splashImages[splashIndex] = null;
        }
        // Null paths are skipped. Worked: from 0 the index moves past 1 to 2, and after 2 it
        // reaches 3, which opens menu 210.
        do {
            ++splashIndex;
        } while (splashIndex < 3 && splashPaths[splashIndex] == null);
        if (splashIndex < 3) {
            changeState(1);
            loadSplashImage(splashIndex);
            return;
        }
        changeState(3);
    }

    private static void loadSplashImage(final int index) {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        try {
            // A failed load leaves the slot null, so that splash paints nothing until its time
            // runs out.
            splashImages[index] = Image.createImage(splashPaths[index]);
        } catch (IOException ignored) {
        }
    }

    private static void pushMenu(final UiNode node) {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        if (menuStack == null) {
            menuStack = new Stack();
        }
        menuStack.push(node);
    }

    /**
     * Removes the top of the menu stack; the stack is dropped once empty.
     *
     * @return the removed menu.
     */
    private static UiNode popMenu() {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return null;
        }
        if (menuStack.empty()) {
            return null;
        }
        final UiNode uiNode = (UiNode) menuStack.pop();
        // The stack is trimmed after each pop and dropped once empty.
        menuStack.trimToSize();
        if (menuStack.empty()) {
            menuStack = null;
        }
        return uiNode;
    }

    private void createBackBuffer() {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return;
        }
        // Sized to the screen at boot step 1.
        this.backBuffer = Image.createImage(getWidth(), getHeight());
        this.backGraphics = this.backBuffer.getGraphics();
    }

    private static void initScoreTable(final ScoreTable table, final int numRecords) {
        if (guard5 != SplashCanvas.encodedKeys[5]) {
            return;
        }
        table.count = numRecords;
        table.positions = new int[table.count];
        table.names = new String[table.count];
        table.scores = new int[table.count];
    }

    private static void readScoreEntries(final ScoreTable table, final DataInputStream in) {
        if (guard2 != SplashCanvas.encodedKeys[2]) {
            return;
        }
        try {
            // Positions are numbered from 1, and rank -1 means no rank. On a read failure, entries
            // not yet read keep their defaults.
            table.rank = -1;
            initScoreTable(table, in.readInt());
            for (int i = 0; i < table.count; ++i) {
                table.positions[i] = i + 1;
                table.names[i] = in.readUTF();
                table.scores[i] = in.readInt();
            }
        } catch (IOException ex) {
        } finally {
            try {
                in.close();
            } catch (IOException ex2) {
            }
        }
    }

    private static byte[] writeScoreTable(final ScoreTable table) {
        if (guard1 != SplashCanvas.encodedKeys[1]) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream entry = new DataOutputStream(out);
        try {
            // Layout: the count as an int, then a UTF name and an int score per entry, which is
            // what readScoreEntries expects.
            entry.writeInt(table.count);
            for (int i = 0; i < table.count; ++i) {
                entry.writeUTF(table.names[i]);
                entry.writeInt(table.scores[i]);
            }
        } catch (IOException ex) {
        } finally {
            try {
                entry.close();
                out.close();
            } catch (IOException ex2) {
            }
        }
        return out.toByteArray();
    }

    /** Counts down the sound question; on timeout the selected answer is taken. */
    private void updateCountdown() {
        if (guard6 != SplashCanvas.encodedKeys[6]) {
            return;
        }
        // Ticks once per 1000 ms of gameTime, that is, every five frames.
        if (this.countdownActive && this.timerDeadline < this.gameTime) {
            this.timerDeadline = this.gameTime + 1000L;
            --this.countdown;
            // Worked: starting at 10, the 11th tick reaches -1. Child 0 selected then answers with
            // command 24 (sound on), and any other selection with 25.
            if (this.countdown < 0) {
                this.countdownActive = false;
                this.countdown = 10;
                if (GameScreen.menuStack == null || GameScreen.menuStack.empty()) {
                    this.handleCommand(25, 0);
                    return;
                }
                final UiNode top = (UiNode) GameScreen.menuStack.peek();
                final UiNode[] t7 = top.findByType(7);
                if (t7[0].props[13] != 0) {
                    this.handleCommand(25, 0);
                    return;
                }
                this.handleCommand(24, 0);
            } else if (GameScreen.menuStack != null && !GameScreen.menuStack.empty()) {
                this.updateCounter((UiNode) GameScreen.menuStack.peek());
            }
        }
    }

    /**
     * Inserts the score into the table, shifting the lower ones down, unless the player already has a higher or equal
     * entry.
     *
     * @return the position of the inserted score, or -1 if it wasn't inserted.
     */
    private static int insertScore(final ScoreTable table, final String player, final int score) {
        if (guard0 != SplashCanvas.encodedKeys[0]) {
            return 0;
        }
        String insertedPlayer = player;
        int insertedScore = score;
        int position = -1;
        boolean isSamePlayer;
        // The new entry is carried down the table, swapping places with each lower score. The loop
        // stops at the player's own entry unless the carried score beats it or the new entry is
        // already placed (the carried one may tie it); then the old entry is overwritten and the
        // shift ends. Worked: with A 500, B 400, C 300, C scoring 450
        // gives A 500, C 450, B 400 and returns 1, while C scoring 200 returns -1. When the player
        // has no entry, the last entry drops off.
        for (int i = 0; i < table.count && (!(isSamePlayer = player.compareTo(table.names[i]) == 0) || insertedScore > table.scores[i] || position != -1); ++i) {
            if (insertedScore > table.scores[i] || isSamePlayer) {
                final String temporaryPlayer = table.names[i];
                final int temporaryScore = table.scores[i];
                table.names[i] = insertedPlayer;
                table.scores[i] = insertedScore;
                insertedPlayer = temporaryPlayer;
                insertedScore = temporaryScore;
                if (position == -1) {
                    position = i;
                }
                if (position != -1 && isSamePlayer) {
                    return position;
                }
            }
        }
        return position;
    }
}
