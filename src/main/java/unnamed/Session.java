/*
 * Runs one stage of play. loadPhase reads the stage from the resource stream in fourteen ordered
 * phases. update advances timers, units, objects and the stage-end check each frame. onKeyPressed
 * turns keys into tutorial steps, shortcuts and the input modes kept in settings[24], and paint
 * redraws only the parts whose bits are set in renderFlags. Each level object is an int row in
 * levelObjects, paired with a Unit in objectInstances and a button row in slots. Phases must run
 * from 0 to 13 in order, because later phases use ids and keys that earlier phases read from the
 * shared stream.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One stage of play. The static tables (levelObjects, settings, unitTypes and the rest) are
 * shared, and instance points to the current Session; the constructor sets it and reset clears it.
 * Every method first compares one of keyEight to keyThirteen with the matching
 * SplashCanvas.encodedKeys entry. On a mismatch it returns at once with 0, false or null and
 * changes nothing.
 */
public final class Session implements AnimationListener {
    /**
     * clearSlot is static and reaches setSlotState through this field, so a live Session must
     * exist whenever an object is cleared; no other method here reads it.
     */
    public static Session instance;
    /**
     * Filled by computeDrawOrder on each update in input mode 0: 0 stands for the board, 1 for the
     * side panel, and 4 to 9 for the level object whose row[3] holds that value. paint walks it
     * from index 0 upward, so later entries are drawn over earlier ones.
     */
    private int[] drawOrder = new int[8];
    /**
     * String id shown by the mode 5 message box in paint; only enterMessageState sets it.
     */
    private int messageId;
    /**
     * Milliseconds spent in mode 2 or 3 of settings[25]. changeMode zeroes it on entering either
     * mode, and update moves on once it reaches settings[9].
     */
    private long modeTimer = 0L;
    /**
     * Animation drawn for the current settings[25] mode. readLevelObjects starts it at
     * settings[21], the same animation changeMode uses for mode 0.
     */
    private int modeAnimation;
    /**
     * One row of 22 ints per level object. Columns: 0 the row index, 1 and 2 x and y, 3 the kind
     * (4 to 9), 4 the key code (kind + 48), 5 the state (0 empty, 1 to 3 occupied, 4 cleared), 7
     * the group, 8 the action timer, 9 the slot row, 10 a held drop, 11 icon flags, 12 to 15 a
     * moving sprite and 17 to 21 a moving drop.
     */
    public static int[][] levelObjects;
    /**
     * Unit held by each level object, at the same index as levelObjects; null while the object is
     * empty. Several loops use levelObjects[i][0] and i interchangeably, which holds because
     * readLevelObjects sets column 0 to the row index.
     */
    public static Unit[] objectInstances;
    /**
     * Layout values. 0 to 2 are the frames drawn for empty, occupied and cleared objects, and 3 to
     * 6 are offsets inside an object. 21 and 22 are the height and width of frame 0, measured in
     * phase 13. readLayout fills indexes 0 to 20.
     */
    public static int[] layoutData;
    /**
     * Per-object start time of the sprite and drop tweens in clearProgress and updateRange. A
     * start of 0 ends a tween at once, and shiftStartTimes pushes these values forward while play
     * is held.
     */
    public static long[] cooldownStarts;
    /**
     * Rows of id, sprite and one more int, filled by readDropTable. findDropRow matches on column
     * 0, and paint and drawUnit draw column 1.
     */
    public static int[][] dropTable;
    /**
     * Two rows of four ints. readUpgrades fills columns 0 to 2 with sprite ids. Bit 1 of column 3
     * marks a row already used by selectUnit, and only reset clears that mark.
     */
    public static int[][] upgradeLevels;
    /**
     * The two sprites whose props[10] update rewrites every frame; fetched once in phase 13 and
     * dropped by reset.
     */
    private static AbstractSprite[] walkerAnims;
    public String title;
    /**
     * Bits used here: 1 tutorial running; 2 picks units at random, stops the countdown and hides
     * the clock; 0x10 unit records carry a group; 0x10000 set by key -7; 0x20000 tutorial dialog
     * open; 0x40000 dialog text needs scrolling; 0x80000 time has run out.
     */
    public int flags;
    public int pauseTicks;
    /**
     * Built in loadBoard during phase 1. Phase 2 fills board.resources 0 to 10 and
     * sidePanel.resources 0 to 5, and phase 13 makes the board listen to its resources 7 to 10.
     */
    public TileMap board = null;
    public TileMap sidePanel = null;
    /**
     * Header tween state. 0 to 2 are the idle, outgoing and returning animations read in phase 2,
     * and 3 is the animation now drawn. 4 is the current x, 5 and 6 are the start and target x,
     * and 7 is the start time of the move, with 0 meaning none is running.
     */
    private int[] headerAnim = new int[8];
    /**
     * Rows of 42 ints from readMonsterTable: column 0 is the id, column 4 is scaled at load, and
     * column 5 names the trap row that gives a build its time and queue sprite.
     */
    public static int[][] monsterTypes;
    /**
     * Rows of 6 ints from readTrapTable: column 0 is the id, column 1 the sprite drawn in the
     * queue, and column 4 the build time in ms, where 0 means ready at once.
     */
    public static int[][] trapTypes;
    /**
     * Every unit read for the stage. addUnits draws from it, and checkStageEnd needs each entry
     * finished before the stage can end.
     */
    public static Unit[] unitTypes;
    /**
     * Fixed-length active list sized in phase 0. Entries 0 to settings[27] - 1 are in use, and
     * removeActiveUnit keeps them packed from the front.
     */
    private static Unit[] activeUnits;
    /**
     * Per queue slot 0 to 5: the time spent building, the monster type being built (0 for none)
     * and the type that is ready (0 for none). update moves a type from building to ready when its
     * timer reaches the trap's build time.
     */
    private long[] buildTimers = new long[6];
    private int[] buildingTypes = new int[6];
    private int[] readyTypes = new int[6];
    /**
     * Shared numbers by fixed index: 1 target score, 2 spawn interval, 3 scaled stage time, 4
     * background frame, 5 and 6 mode animation position, 9 length of modes 2 and 3, 10 to 16
     * header and queue layout, 17 default icon, 18 to 21 mode animations, 22 and 23 held drop
     * position, 24 input mode, 25 animation mode, 26 selected unit, 27 active unit count, 28
     * countdown left, 29 score, 30 held drop, 31 spawn accumulator.
     */
    public static int[] settings;
    /**
     * Seven button rows: 0 is the key 49 button and 1 to 6 belong to the level objects through
     * row[9]. Column 0 is the state 0 to 3 from setSlotState, and columns 1 to 4 are the sprites
     * for those states. Columns 3 and 4, the pressed sprites, report their end through
     * onAnimationEnd.
     */
    public int[][] slots = new int[7][7];
    /**
     * Resource id lists read in phases 4 and 5. Each is set to null once its loader has run in
     * phases 7, 8 or 12, so the arrays can be reclaimed.
     */
    private int[] effectIds;
    private int[] imageSetIds;
    private int[] spriteIds;
    private int[] animationIds;
    /**
     * Labels painted on every dynamic pass. Bit 1 of hintLabel.props[5] is cleared while a
     * tutorial step expects no key and while a message box is up, and set again when those end.
     */
    public UiNode titleLabel;
    public UiNode hintLabel;
    public static boolean isNewGame;
    public static boolean soundOn;
    /**
     * paint draws the stage title over a black box at (1, 13) while this is true.
     */
    public static boolean showTitle;
    /**
     * Stops the countdown in update while true; settings[31] still accumulates and spawning still
     * runs.
     */
    public static boolean timerFrozen;
    public static boolean showFps;
    public static boolean showMemory;
    public static boolean suspended;
    public static boolean developerMode;
    /**
     * True while input mode 1 or 2 waits for an object key. onKeyPressed sets and clears it
     * together with settings[24].
     */
    public static boolean awaitingChoice;
    /**
     * Stage number used to read and record the best score. checkStageEnd also uses it to set
     * firstStageDone for stages 7 and 17 and lastStageDone for stage 27.
     */
    private int stageIndex;
    /**
     * String id for the stage-end screen. checkStageEnd sets 267 on a missed target, and 268 in
     * flag 2 play when none is set; finishSlot always sets 268.
     */
    public static int statusMessage;
    public static boolean firstStageDone;
    public static boolean lastStageDone;
    /**
     * -1 leaves the outcome to play. setForcedResult stores 1 or 0, and checkStageEnd then ends
     * the stage with the score at the target or one under it.
     */
    private int forcedResult;
    /**
     * One row per tutorial step: 0 the text id; 1 flags, whose bit 1 lets game keys through while
     * the dialog is closed; 2 the key the dialog waits for (0 none, 1 to 10 as mapped in
     * onKeyPressed); 3 the lastEvent that reopens the dialog (0 keeps it open).
     */
    private int[][] tutorialSteps;
    /**
     * Index into tutorialSteps. onKeyPressed advances it and ends the tutorial once it passes the
     * last row.
     */
    private int tutorialStep;
    /**
     * Last game event code: 20 when an object acts, 80 when the target is met, 140 when a build
     * finishes and 180 when time runs out. update matches it against column 3 of the current
     * tutorial step.
     */
    public int lastEvent;
    /**
     * Tutorial page shown. The scroll keys keep it between 0 and maxScrollLine, and it resets to 0
     * on each new step.
     */
    public int scrollLine;
    public static int maxScrollLine;
    /**
     * Counts update calls; while it is 0, the next update sets renderFlags for a full redraw.
     */
    private int frameCount;
    private int seconds;
    private int minutes;
    /**
     * Dirty bits: 1 and 2 are the two layers of the background frame, 8 the mode animation, 16 the
     * slot 0 button, 32 the held drop, 64 the score and 128 the clock. 256 << i and 16384 << i are
     * the two parts of object i, and 2097152 << i is active unit i. 0x2000000 is the unit list
     * selection, and the sign bit runs the dynamic pass.
     */
    private static int renderFlags;
    /**
     * Record ids read in phase 3 and looked up in phases 8 and 9 by readLevelObjects and
     * readLayout.
     */
    private int levelKey;
    private int layoutKey;
    /**
     * Distinct variants of unitTypes, built in phase 3 and used by readUnitTemplates in phase 10;
     * unused entries stay 0.
     */
    private int[] unitVariants;
    /**
     * Id lists for the unit, monster, trap, text and drop tables. They are read in phase 6 and
     * released after their loaders run in phases 9, 10 and 12.
     */
    private int[] unitTableIds;
    private int[] monsterIds;
    private int[] trapIds;
    private int[] textIds;
    private int[] dropIds;
    public static int keyEight = 4063;
    public static int keyNine = 36800;
    public static int keyTen = 57571;
    public static int keyEleven = 34906;
    public static int keyTwelve = 35198;
    public static int keyThirteen = 9852;

    static {
        // Start values of the static tables; the loaders and reset replace most of them for each
        // stage.
        levelObjects = null;
        objectInstances = null;
        layoutData = new int[23];
        dropTable = null;
        upgradeLevels = new int[2][4];
        walkerAnims = null;
        monsterTypes = null;
        trapTypes = null;
        unitTypes = null;
        activeUnits = null;
        settings = new int[33];
        isNewGame = false;
        soundOn = false;
        showTitle = false;
        timerFrozen = false;
        developerMode = false;
        awaitingChoice = false;
        statusMessage = 0;
        maxScrollLine = 1;
    }

    public Session(int stageIndex) {
        this.stageIndex = stageIndex;
        firstStageDone = false;
        lastStageDone = false;
        instance = this;
        // No countdown runs until phase 0 stores a stage time here.
        settings[28] = 0;
        this.hintLabel = new UiNode(4);
        this.hintLabel.props[11] = 805306369;
        this.hintLabel.props[12] = 2;
        this.hintLabel.props[13] = 1;
        this.hintLabel.addTextId(3);
        // The hint starts with bit 1 of props[5] set. Phase 0 clears it when the first tutorial
        // step needs no key.
        this.hintLabel.props[5] |= 1;
        this.titleLabel = new UiNode(4);
        this.titleLabel.props[11] = 805306369;
        this.titleLabel.props[12] = 1;
        this.titleLabel.props[13] = 4;
        this.titleLabel.addTextId(5);
        this.frameCount = 0;
        this.forcedResult = -1;
    }

    /**
     * Returns column 0 of the slot row, the button state 0 to 3 described at setSlotState.
     */
    public final int getSlotState(int slot) {
        if(keyThirteen != SplashCanvas.encodedKeys[13]) return 0;
        return this.slots[slot][0];
    }

    /**
     * States 0 and 1 are resting; 3 and 2 are their pressed forms, and state s draws sprite column
     * s + 1. Event 1 toggles 0 and 1. Event 2 presses (0 to 3, 1 to 2). Event 4 goes to 1 and
     * event 5 to 0; coming from a resting state, both pressed sprites restart. A pressed state
     * leaves on any event: to 1 or 0 on events 4 and 5, and otherwise back to its own resting
     * state, restarting its own sprite. Event 3, sent by onAnimationEnd, therefore only releases a
     * press.
     */
    public final void setSlotState(int slot, int state) {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        int[] row;
        switch ((row = this.slots[slot])[0]) {
            case 0:
                switch (state) {
                    case 1:
                        row[0] = 1;
                        break;
                    case 2:
                        row[0] = 3;
                        break;
                    case 4:
                        row[0] = 1;
                        GameScreen.renderer.restartAnimation(row[3]);
                        GameScreen.renderer.restartAnimation(row[4]);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (state) {
                    case 1:
                        row[0] = 0;
                        break;
                    case 2:
                        row[0] = 2;
                        break;
                    case 5:
                        row[0] = 0;
                        GameScreen.renderer.restartAnimation(row[3]);
                        GameScreen.renderer.restartAnimation(row[4]);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (state) {
                    case 4:
                        row[0] = 1;
                        break;
                    case 5:
                        row[0] = 0;
                        break;
                    default:
                        row[0] = 1;
                        break;
                }
                GameScreen.renderer.restartAnimation(row[3]);
                break;
            case 3:
                switch (state) {
                    case 4:
                        row[0] = 1;
                        break;
                    case 5:
                        row[0] = 0;
                        break;
                    default:
                        row[0] = 0;
                        break;
                }
                GameScreen.renderer.restartAnimation(row[4]);
                break;
            default:
                break;
        }
        // Only slot 0's button is drawn in the static layer under bit 16; the other buttons are
        // redrawn together with their objects.
        if (slot == 0) {
            addRenderFlags(16);
        }
    }

    /**
     * slot is the value given to setListener in phase 13, so the end of a pressed sprite releases
     * that same button.
     */
    public final void onAnimationEnd(int animation, int slot) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        setSlotState(slot, 3);
    }

    /**
     * Runs one step of stage loading and returns true only after phase 13. Phases 0 to 6 read from
     * the current stream in sequence, and 7 to 13 use what those phases stored, so the order
     * cannot change. Any other phase number does nothing and returns false.
     */
    public final boolean loadPhase(int index, int phase) throws IOException, UnsupportedEncodingException {
        if(keyThirteen != SplashCanvas.encodedKeys[13]) return false;
        boolean loaded = false;
        switch (phase) {
            case 0:
                // Phase 0 reads the stage header in this order: title, flags, time, target,
                // settings[32], spawn interval, active list size, seed and, with flag 1, the
                // tutorial rows.
                this.title = GameScreen.readString();
                this.flags = GameScreen.readInt();
                settings[3] = GameScreen.readInt();
                // scale by 77361/65536 in 16.16 fixed point
                settings[3] = (int) (77361L * settings[3] / 65536L);
                // The countdown in settings[28] starts from the scaled time; a read value of 60000
                // gives 77361 * 60000 / 65536 = 70826 for both.
                settings[28] = settings[3];
                settings[1] = GameScreen.readInt();
                // Stages 0 to 27 take their target from getLevelTarget. The int just read only
                // counts for other indexes, but it must still be read to keep the stream in step.
                if (index >= 0 && index <= 27) {
                    settings[1] = GameScreen.getLevelTarget(index);
                }
                settings[32] = GameScreen.readInt();
                settings[2] = GameScreen.readInt();
                // The spawn interval gets the same scaling: a read value of 10000 becomes 11804
                // ms.
                settings[2] = 77361 * settings[2] / 65536;
                // This short fixes how many units the active list, and therefore addUnits, can
                // hold.
                activeUnits = new Unit[GameScreen.readShort()];
                Unit.unitSeed = GameScreen.readInt();
                // Flag 1 starts the tutorial with its dialog open (0x20000); each step is four
                // ints.
                if ((this.flags & 1) > 0) {
                    this.flags |= 0x20000;
                    short stepCount = GameScreen.readShort();
                    this.tutorialSteps = new int[stepCount][4];
                    for (int step = 0; step < stepCount; step++) {
                        for (int i = 0; i < 4; i++) {
                            this.tutorialSteps[step][i] = GameScreen.readInt();
                        }
                    }
                    // A first step that waits for no key starts with the hint hidden.
                    if (this.tutorialSteps[0][2] == 0) {
                        this.hintLabel.props[5] &= ~1;
                    }
                }
                break;
            case 1:
                // Phase 1 builds the board and side panel and marks blocked tiles; see loadBoard.
                this.loadBoard();
                break;
            case 2:
                // Phase 2 reads fixed counts of ids, 11 for the board, 6 for the panel and 3 for
                // the header, so the stream must hold exactly these.
                for (int i = 0; i < 11; i++) {
                    this.board.resources[i] = GameScreen.readInt();
                }
                for (int i = 0; i < 6; i++) {
                    this.sidePanel.resources[i] = GameScreen.readInt();
                }
                for (int i = 0; i < 3; i++) {
                    this.headerAnim[i] = GameScreen.readInt();
                }
                // The header starts on its first animation, the one updateHeader returns to when
                // nothing is building.
                this.headerAnim[3] = this.headerAnim[0];
                // settings[17] is the icon drawn for units whose template[7] is 0.
                settings[17] = GameScreen.readInt();
                break;
            case 3:
                {
                    // settings[4] is the background frame that paint draws under bits 1 and 2.
                    settings[4] = GameScreen.readInt();
                    this.levelKey = GameScreen.readInt();
                    this.layoutKey = GameScreen.readInt();
                    // readUnits reads the unit records next and tests this.flags, so phase 0 must
                    // already have run.
                    this.readUnits();
                    // Collects each variant once: units with variants 3, 3 and 5 give {3, 5, 0},
                    // with the unused tail left at 0.
                    this.unitVariants = new int[unitTypes.length];
                    int count = 0;
                    for (int i = 0; i < unitTypes.length; i++) {
                        if (!GameScreen.containsInt(this.unitVariants, unitTypes[i].variant)) {
                            this.unitVariants[count++] = unitTypes[i].variant;
                        }
                    }
                    break;
                }
            case 4:
                {
                    short total = GameScreen.readShort();
                    this.effectIds = new int[total];
                    for (int i = 0; i < total; i++) {
                        this.effectIds[i] = GameScreen.readInt();
                    }
                    break;
                }
            case 5:
                {
                    short total = GameScreen.readShort();
                    this.imageSetIds = new int[total];
                    for (int i = 0; i < total; i++) {
                        this.imageSetIds[i] = GameScreen.readInt();
                    }
                    total = GameScreen.readShort();
                    this.spriteIds = new int[total];
                    for (int i = 0; i < total; i++) {
                        this.spriteIds[i] = GameScreen.readInt();
                    }
                    total = GameScreen.readShort();
                    this.animationIds = new int[total];
                    for (int i = 0; i < total; i++) {
                        this.animationIds[i] = GameScreen.readInt();
                    }
                    break;
                }
            case 6:
                {
                    short total = GameScreen.readShort();
                    this.unitTableIds = new int[total];
                    for (int i = 0; i < total; i++) {
                        this.unitTableIds[i] = GameScreen.readInt();
                    }
                    total = GameScreen.readShort();
                    this.monsterIds = new int[total];
                    for (int i = 0; i < total; i++) {
                        this.monsterIds[i] = GameScreen.readInt();
                    }
                    total = GameScreen.readShort();
                    this.trapIds = new int[total];
                    for (int i = 0; i < total; i++) {
                        this.trapIds[i] = GameScreen.readInt();
                    }
                    total = GameScreen.readShort();
                    this.textIds = new int[total];
                    for (int i = 0; i < total; i++) {
                        this.textIds[i] = GameScreen.readInt();
                    }
                    total = GameScreen.readShort();
                    this.dropIds = new int[total];
                    for (int i = 0; i < total; i++) {
                        this.dropIds[i] = GameScreen.readInt();
                    }
                    // The id tables are complete here, and the collector is run before the image
                    // and sprite loads that follow.
                    System.gc();
                    break;
                }
            case 7:
                // Phase 7 loads the image sets whose ids phase 5 read.
                GameScreen.loadImages(this.imageSetIds, false);
                break;
            case 8:
                GameScreen.loadSprites(this.spriteIds, false);
                this.spriteIds = null;
                // levelObjects must exist before loadAnimations, which takes its length together
                // with the size of the active list.
                this.readLevelObjects(this.levelKey);
                GameScreen.loadAnimations(this.animationIds, levelObjects.length, activeUnits.length, false);
                this.animationIds = null;
                break;
            case 9:
                // Phase 9 consumes the phase 6 lists and the layout key from phase 3, dropping
                // each list after use.
                GameScreen.loadUnitTable(this.unitTableIds);
                this.unitTableIds = null;
                this.readLayout(this.layoutKey);
                this.readMonsterTable(this.monsterIds);
                this.monsterIds = null;
                this.readTrapTable(this.trapIds);
                this.trapIds = null;
                break;
            case 10:
                // readUnitTemplates needs unitTypes and unitVariants from phase 3.
                this.readUnitTemplates(this.unitVariants);
                this.unitVariants = null;
                this.readUpgrades();
                this.readDropTable(this.dropIds);
                this.dropIds = null;
                break;
            case 11:
                // Templates are loaded after phase 10 has copied the template values into the
                // units.
                for (int i = 0; i < unitTypes.length; i++) {
                    unitTypes[i].loadTemplate();
                }
                System.gc();
                GameScreen.loadEffects(this.effectIds, false);
                break;
            case 12:
                // Phase 12 prepares the renderer, then loads the texts listed in phase 6 and
                // releases the remaining id lists.
                GameScreen.renderer.prepare();
                this.imageSetIds = null;
                this.effectIds = null;
                GameScreen.loadTextSection(this.textIds, false);
                GameScreen.selectDataFile(-1, -1);
                this.textIds = null;
                break;
            case 13:
                // Each button's two pressed sprites report to this session with their slot index,
                // which onAnimationEnd passes on to setSlotState.
                GameScreen.renderer.setListener(this.slots[0][3], this, 0);
                GameScreen.renderer.setListener(this.slots[0][4], this, 0);
                for (int i = 1; i <= 6; i++) {
                    GameScreen.renderer.setListener(this.slots[i][3], this, i);
                    GameScreen.renderer.setListener(this.slots[i][4], this, i);
                }
                // Board resources 7 to 10 report their animation ends to the board itself.
                GameScreen.renderer.setListener(this.board.resources[7], this.board, 0);
                GameScreen.renderer.setListener(this.board.resources[8], this.board, 0);
                GameScreen.renderer.setListener(this.board.resources[9], this.board, 0);
                GameScreen.renderer.setListener(this.board.resources[10], this.board, 0);
                // Frame 0's size is stored for getSlotCenter, drawUnit, the selection overlay and
                // the tween targets.
                layoutData[22] = GameScreen.renderer.getWidth(layoutData[0]);
                layoutData[21] = GameScreen.renderer.getHeight(layoutData[0]);
                // walkerAnims is static and survives until reset, so the two animations are
                // fetched only once.
                if (walkerAnims == null) {
                    walkerAnims = new AbstractSprite[2];
                    walkerAnims[0] = GameScreen.renderer.getSprite(281542657);
                    walkerAnims[1] = GameScreen.renderer.getSprite(281542658);
                }
                loaded = true;
                break;
            default:
                break;
        }
        return loaded;
    }

    // Reads the offsets of the data tables in resource file 2.
    private static int[] readTableOffsets() throws IOException {
        if(keyEight != SplashCanvas.encodedKeys[8]) return null;
        // After selectDataFile(2, -1) the seven table offsets are read first, and each reader then
        // skips its own offset: 0 traps, 1 monsters, 2 unit templates, 3 level objects, 4 layouts,
        // 5 upgrades, 6 drops.
        GameScreen.selectDataFile(2, -1);
        return new int[]{GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt(),
                GameScreen.readInt(), GameScreen.readInt(), GameScreen.readInt()};
    }

    /**
     * Fills columns 0 to 2 of the first rows of upgradeLevels from the upgrade table. Column 3 is
     * not in the file and keeps its used marks.
     */
    private final void readUpgrades() throws IOException {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        // The row count comes from the file, while upgradeLevels has two rows.
        GameScreen.skipBytes(readTableOffsets()[5]);
        short levels = GameScreen.readShort();
        for (int i = 0; i < levels; i++) {
            upgradeLevels[i][0] = GameScreen.readInt();
            upgradeLevels[i][1] = GameScreen.readInt();
            upgradeLevels[i][2] = GameScreen.readInt();
        }
    }

    /**
     * Keeps only records whose id passes containsInt on ids, packed from row 0 in file order.
     * Rows for ids the file lacks stay all 0, and more matches than ids.length throw. A record is
     * the id plus two ints, so a skipped one has 8 bytes left.
     */
    private final void readDropTable(int[] ids) throws IOException {
        if(keyTen != SplashCanvas.encodedKeys[10]) return;
        GameScreen.skipBytes(readTableOffsets()[6]);
        short total = GameScreen.readShort();
        int offset = 0;
        dropTable = new int[ids.length][3];
        for (int i = 0; i < total; i++) {
            int id = GameScreen.readInt();
            if (GameScreen.containsInt(ids, id)) {
                dropTable[offset][0] = id;
                dropTable[offset][1] = GameScreen.readInt();
                dropTable[offset][2] = GameScreen.readInt();
                offset++;
            } else {
                GameScreen.skipBytes(8);
            }
        }
    }

    /**
     * Same filtering and packing as readDropTable, for records of an id and five ints, so a
     * skipped record leaves 20 bytes. Only ids from the phase 6 trap list are kept.
     */
    private final void readTrapTable(int[] ids) throws IOException {
        if(keyThirteen != SplashCanvas.encodedKeys[13]) return;
        GameScreen.skipBytes(readTableOffsets()[0]);
        short total = GameScreen.readShort();
        // Dropping the old table before allocating lets it be collected if the new allocation runs
        // short of memory.
        trapTypes = null;
        trapTypes = new int[ids.length][6];
        int offset = 0;
        for (int i = 0; i < total; i++) {
            int id = GameScreen.readInt();
            if (GameScreen.containsInt(ids, id)) {
                trapTypes[offset][0] = id;
                for (int column = 1; column < 6; column++) {
                    trapTypes[offset][column] = GameScreen.readInt();
                }
                offset++;
            } else {
                GameScreen.skipBytes(20);
            }
        }
    }

    /**
     * Same filtering for records of an id and 41 ints, 164 bytes when skipped, keeping only ids
     * from the phase 6 monster list.
     */
    private final void readMonsterTable(int[] ids) throws IOException {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        GameScreen.skipBytes(readTableOffsets()[1]);
        short total = GameScreen.readShort();
        int offset = 0;
        monsterTypes = null;
        monsterTypes = new int[ids.length][42];
        for (int i = 0; i < total; i++) {
            int id = GameScreen.readInt();
            if (GameScreen.containsInt(ids, id)) {
                monsterTypes[offset][0] = id;
                for (int column = 1; column < 42; column++) {
                    monsterTypes[offset][column] = GameScreen.readInt();
                }
                // Column 4 gets the same 77361/65536 scaling as the stage times: 1000 becomes
                // 1180.
                monsterTypes[offset][4] = 77361 * monsterTypes[offset][4] / 65536;
                offset++;
            } else {
                GameScreen.skipBytes(164);
            }
        }
    }

    /**
     * Copies the 21 ints after the first record whose id equals key into layoutData 0 to 20, then
     * stops. Other records are skipped at 84 bytes each, and with no match layoutData keeps its
     * values.
     */
    private final void readLayout(int key) throws IOException {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        GameScreen.skipBytes(readTableOffsets()[4]);
        short total = GameScreen.readShort();
        for (int i = 0; i < total; i++) {
            int id;
            if ((id = GameScreen.readInt()) == key) {
                for (int j = 0; j < 21; j++) {
                    layoutData[j] = GameScreen.readInt();
                }
                return;
            }
            GameScreen.skipBytes(84);
        }
    }

    /**
     * Finds the level record whose id equals key and builds the object tables from it. Each object
     * has three ints and four slot sprite ids. They are followed by 20 ints of settings, slot 0
     * sprites and header layout, and two more when bit 2 of the record flags is set.
     */
    private final void readLevelObjects(int key) throws IOException {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        GameScreen.skipBytes(readTableOffsets()[3]);
        short total = GameScreen.readShort();
        for (int i = 0; i < total; i++) {
            int id = GameScreen.readInt();
            int levelFlags = GameScreen.readInt();
            short objectCount = GameScreen.readShort();
            if (id == key) {
                levelObjects = new int[objectCount][22];
                objectInstances = new Unit[objectCount];
                cooldownStarts = new long[objectCount];
                for (int object = 0; object < objectCount; object++) {
                    levelObjects[object][0] = object;
                    for (int column = 1; column < 4; column++) {
                        levelObjects[object][column] = GameScreen.readInt();
                    }
                    // Kind 4 to 9 gives key code kind + 48 and slot row kind - 3: kind 6, for
                    // example, gives key 54 and slot 3.
                    levelObjects[object][4] = levelObjects[object][3] - 4 + 52;
                    levelObjects[object][9] = 1 + (levelObjects[object][3] - 4);
                    int group = 0;
                    // The group is the key code minus 50, so 2 to 7; a kind outside 4 to 9 gets
                    // group 0.
                    switch (levelObjects[object][4]) {
                        case 52:
                            group = 2;
                            break;
                        case 53:
                            group = 3;
                            break;
                        case 54:
                            group = 4;
                            break;
                        case 55:
                            group = 5;
                            break;
                        case 56:
                            group = 6;
                            break;
                        case 57:
                            group = 7;
                            break;
                        default:
                            break;
                    }
                    levelObjects[object][7] = group;
                    // An object's four ints go to columns 1 to 4 of its slot row, so two objects
                    // of one kind write the same row.
                    for (int column = 1; column <= 4; column++) {
                        this.slots[levelObjects[object][9]][column] = GameScreen.readInt();
                    }
                }
                for (int j = 18; j <= 21; j++) {
                    settings[j] = GameScreen.readInt();
                }
                for (int j = 5; j <= 9; j++) {
                    settings[j] = GameScreen.readInt();
                }
                this.slots[0][1] = GameScreen.readInt();
                this.slots[0][2] = GameScreen.readInt();
                this.slots[0][3] = GameScreen.readInt();
                this.slots[0][4] = GameScreen.readInt();
                this.modeAnimation = settings[21];
                for (int j = 10; j <= 16; j++) {
                    settings[j] = GameScreen.readInt();
                }
                // The header position starts at settings[14], its rest position in updateHeader.
                this.headerAnim[4] = settings[14];
                // Bit 2 of the record flags adds the held drop position in settings[22] and
                // settings[23].
                if ((levelFlags & 2) > 0) {
                    settings[22] = GameScreen.readInt();
                    settings[23] = GameScreen.readInt();
                }
                return;
            }
            // The shift applies to the whole sum, so this skips 4 bytes per int: 7 ints per object
            // plus 20 or 22 trailing ints. Three objects without bit 2 skip (21 + 20) << 2 = 164
            // bytes.
            GameScreen.skipBytes(objectCount * 7 + ((levelFlags & 2) > 0 ? 22 : 20) << 2);
        }
    }

    /**
     * Each template record whose variant is in variants has its script id and nine values copied
     * into every unit of that variant. Other records are skipped at 40 bytes, the ten ints after
     * the variant.
     */
    private final void readUnitTemplates(int[] variants) throws IOException {
        if(keyTen != SplashCanvas.encodedKeys[10]) return;
        GameScreen.skipBytes(readTableOffsets()[2]);
        short total = GameScreen.readShort();
        for (int i = 0; i < total; i++) {
            int variant = GameScreen.readInt();
            if (GameScreen.containsInt(variants, variant)) {
                Unit[] units = findUnitsByVariant(variant);
                Unit template;
                (template = new Unit()).scriptId = GameScreen.readInt();
                template.rangeA[0] = GameScreen.readInt();
                template.rangeC[0] = GameScreen.readInt();
                template.rangeB[0] = GameScreen.readInt();
                template.rangeD[0] = GameScreen.readInt();
                template.rangeE[0] = GameScreen.readInt();
                template.layerFront[0] = GameScreen.readInt();
                template.layerBack[0] = GameScreen.readInt();
                template.fxOne[0] = GameScreen.readInt();
                template.fxTwo[0] = GameScreen.readInt();
                template.rangeA[1] = template.rangeA[0];
                template.rangeA[2] = template.rangeA[0];
                template.rangeC[1] = template.rangeC[0];
                template.rangeC[2] = template.rangeC[0];
                template.rangeB[1] = template.rangeB[0];
                template.rangeB[2] = template.rangeB[0];
                template.rangeD[1] = template.rangeD[0];
                template.rangeD[2] = template.rangeD[0];
                template.rangeE[1] = template.rangeE[0];
                template.rangeE[2] = template.rangeE[0];
                template.layerFront[1] = template.layerFront[0];
                template.layerFront[2] = template.layerFront[0];
                template.layerBack[1] = template.layerBack[0];
                template.layerBack[2] = template.layerBack[0];
                template.fxOne[1] = template.fxOne[0];
                template.fxOne[2] = template.fxOne[0];
                template.fxTwo[1] = template.fxTwo[0];
                template.fxTwo[2] = template.fxTwo[0];
                for (int j = 0; j < units.length; j++) {
                    units[j].scriptId = template.scriptId;
                    for (int level = 0; level < 3; level++) {
                        units[j].rangeA[level] = template.rangeA[level];
                        units[j].rangeC[level] = template.rangeC[level];
                        units[j].rangeB[level] = template.rangeB[level];
                        units[j].rangeD[level] = template.rangeD[level];
                        units[j].rangeE[level] = template.rangeE[level];
                        units[j].layerFront[level] = template.layerFront[level];
                        units[j].layerBack[level] = template.layerBack[level];
                        units[j].fxOne[level] = template.fxOne[level];
                        units[j].fxTwo[level] = template.fxTwo[level];
                    }
                }
            } else {
                GameScreen.skipBytes(40);
            }
        }
    }

    /**
     * Replaces unitTypes with the unit records read in phase 3. The record length depends on
     * this.flags, so the flags from phase 0 must be in place.
     */
    private final void readUnits() throws IOException {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        short total;
        // Record layout: variant, flags, progress, resetProgress and templateId. Then comes group,
        // only when session flag 0x10 is set, and pendingCount, only when the unit's own flag 1 is
        // set. The reader must follow the same flags or the stream goes out of step.
        unitTypes = new Unit[total = GameScreen.readShort()];
        for (int i = 0; i < total; i++) {
            Unit unit;
            (unit = new Unit()).variant = GameScreen.readInt();
            int unitFlags = GameScreen.readInt();
            unit.progress = GameScreen.readInt();
            unit.resetProgress = GameScreen.readInt();
            unit.setTemplateId(GameScreen.readInt());
            if ((this.flags & 0x10) > 0) {
                unit.group = GameScreen.readInt();
            }
            if ((unitFlags & 1) > 0) {
                unit.pendingCount = GameScreen.readInt();
            }
            // maxProgress keeps the loaded progress.
            unit.maxProgress = unit.progress;
            unitTypes[i] = unit;
        }
    }

    /**
     * Linear search by column 0; returns null when no table is loaded or no row matches. update
     * and startBuild use the result without a null check, so every type they build must be listed.
     */
    public static int[] findMonsterRowOf(int id) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return null;
        if (monsterTypes != null) {
            for (int i = 0; i < monsterTypes.length; i++) {
                if (monsterTypes[i][0] == id) {
                    return monsterTypes[i];
                }
            }
        }
        return null;
    }

    /**
     * Linear search by column 0; returns null when no table is loaded or no row matches. The
     * monster's column 5 must name a listed trap for update and startBuild.
     */
    public static int[] findTrapRow(int id) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return null;
        if (trapTypes != null) {
            for (int i = 0; i < trapTypes.length; i++) {
                if (trapTypes[i][0] == id) {
                    return trapTypes[i];
                }
            }
        }
        return null;
    }

    /**
     * Searches unitTypes first, loading the template of a match. Then it searches activeUnits,
     * which can hold units that are not in unitTypes, such as copies made by duplicateFull.
     */
    private static Unit findUnitById(int id) {
        if(keyNine != SplashCanvas.encodedKeys[9]) return null;
        if (unitTypes != null) {
            for (int i = 0; i < unitTypes.length; i++) {
                if (unitTypes[i].serialNumber == id) {
                    unitTypes[i].loadTemplate();
                    return unitTypes[i];
                }
            }
            for (int i = 0; i < activeUnits.length; i++) {
                if (activeUnits[i] != null && activeUnits[i].serialNumber == id) {
                    return activeUnits[i];
                }
            }
        }
        return null;
    }

    /**
     * Collects every unit type with this variant in table order, or returns null when there is
     * none.
     */
    private static Unit[] findUnitsByVariant(int variant) {
        if(keyEight != SplashCanvas.encodedKeys[8]) return null;
        Vector vector = new Vector(5);
        if (unitTypes != null) {
            for (int i = 0; i < unitTypes.length; i++) {
                if (unitTypes[i].variant == variant) {
                    vector.addElement(unitTypes[i]);
                }
            }
            if (vector.size() > 0) {
                Unit[] units = new Unit[vector.size()];
                for (int i = 0; i < vector.size(); i++) {
                    units[i] = (Unit) vector.elementAt(i);
                }
                return units;
            }
        }
        return null;
    }

    /**
     * Returns the point under the middle of an object's frame: x plus half the frame width, y plus
     * the full height. With x 40, y 60, width 24 and height 30 that is (52, 90); a null row gives
     * null.
     */
    public static int[] getSlotCenter(int[] row) {
        if(keyEight != SplashCanvas.encodedKeys[8]) return null;
        if (row != null) {
            return new int[]{row[1] + (layoutData[22] >> 1), row[2] + layoutData[21]};
        }
        return null;
    }

    /**
     * Returns the first row whose chosen column equals value: 0 the index, 1 the key code in
     * column 4, 2 the group in column 7, 3 the kind in column 3. Any other column never matches,
     * and null means nothing was found.
     */
    public static int[] findLevelObject(int value, int column) {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return null;
        boolean match = false;
        for (int i = 0; i < levelObjects.length; i++) {
            switch (column) {
                case 0:
                    match = levelObjects[i][0] == value;
                    break;
                case 1:
                    match = levelObjects[i][4] == value;
                    break;
                case 2:
                    match = levelObjects[i][7] == value;
                    break;
                case 3:
                    match = levelObjects[i][3] == value;
                    break;
                default:
                    break;
            }
            if (match) {
                return levelObjects[i];
            }
        }
        return null;
    }

    /**
     * Linear search by drop id in column 0; null when no table is loaded or no row matches.
     */
    public static int[] findDropRow(int id) {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return null;
        if (dropTable != null) {
            for (int i = 0; i < dropTable.length; i++) {
                if (dropTable[i][0] == id) {
                    return dropTable[i];
                }
            }
        }
        return null;
    }

    /**
     * Reads the board in a fixed order: grid setup, the board and panel positions, blocked
     * horizontal runs, blocked vertical runs, then single tiles.
     */
    private void loadBoard() throws IOException {
        if(keyThirteen != SplashCanvas.encodedKeys[13]) return;
        TileMap.init(GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort());
        this.board = new TileMap(0);
        this.sidePanel = new TileMap(1);
        // Positions come as two tile coordinates, converted to a tile index and then to pixels.
        int[] boardPosition = TileMap.tileToPixel(TileMap.tileIndex(GameScreen.readShort(), GameScreen.readShort()));
        this.board.setPosition(boardPosition[0], boardPosition[1]);
        int[] panelPosition = TileMap.tileToPixel(TileMap.tileIndex(GameScreen.readShort(), GameScreen.readShort()));
        this.sidePanel.setPosition(panelPosition[0], panelPosition[1]);
        // Each entry blocks the columns from 'from' to 'to' inclusive in one row: row 2 from 3 to
        // 5 blocks three tiles.
        short rowCount = GameScreen.readShort();
        for (int i = 0; i < rowCount; i++) {
            short row = GameScreen.readShort();
            short from = GameScreen.readShort();
            short to = GameScreen.readShort();
            for (int column = from; column <= to; column++) {
                TileMap.setBlocked(column, row, true);
            }
        }
        // Each entry blocks the rows from 'from' to 'to' inclusive in one column.
        short columnCount = GameScreen.readShort();
        for (int i = 0; i < columnCount; i++) {
            short column = GameScreen.readShort();
            short from = GameScreen.readShort();
            short to = GameScreen.readShort();
            for (int row = from; row <= to; row++) {
                TileMap.setBlocked(column, row, true);
            }
        }
        // Each tile is three shorts passed straight to setTile.
        short tileCount = GameScreen.readShort();
        for (int i = 0; i < tileCount; i++) {
            TileMap.setTile(GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort());
        }
    }

    /**
     * Handles one key in three stages. An open tutorial dialog may consume or refuse the key; then
     * in mode 0 number keys act as shortcuts; finally settings[24] decides the key's effect. Keys
     * -1 and -2 move a selection or scroll, -3 and -4 open or close the selection modes, and 52 to
     * 57 pick the object whose column 4 equals the key.
     */
    public final void onKeyPressed(int key) {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        // Key -7 sets flag 0x10000, which makes update refresh only the clock, and asks GameScreen
        // to queue a save; no other handling follows.
        if (key == -7) {
            this.flags |= 0x10000;
            GameScreen.instance.queueSave();
            return;
        }
        // Stays true only when an accepted key other than -3 came through the dialog, which stops
        // that key from opening mode 1 below.
        boolean dialogStep = true;
        boolean blocked;
        if ((this.flags & 1) > 0) {
            int[] step = this.tutorialSteps[this.tutorialStep];
            if ((this.flags & 0x20000) > 0) {
                boolean accepted = true;
                // With a required key, only that key is accepted: 48 needs 1, 49 needs 2, 52 to 57
                // need 3 to 8, -3 needs 9 and -4 needs 10. -1 and -2 scroll only while the text
                // overflows (flag 0x40000), and any other key is refused.
                if (step[2] != 0) {
                    switch (key) {
                        case -4:
                            accepted = step[2] == 10;
                            break;
                        case -3:
                            accepted = step[2] == 9;
                            dialogStep = false;
                            break;
                        case -2:
                            if ((this.flags & 0x40000) > 0) {
                                this.scrollLine = Math.min(maxScrollLine, this.scrollLine + 1);
                            }
                            break;
                        case -1:
                            if ((this.flags & 0x40000) > 0) {
                                this.scrollLine = Math.max(0, this.scrollLine - 1);
                            }
                            break;
                        case 48:
                            accepted = step[2] == 1;
                            break;
                        case 49:
                            accepted = step[2] == 2;
                            break;
                        case 52:
                            accepted = step[2] == 3;
                            break;
                        case 53:
                            accepted = step[2] == 4;
                            break;
                        case 54:
                            accepted = step[2] == 5;
                            break;
                        case 55:
                            accepted = step[2] == 6;
                            break;
                        case 56:
                            accepted = step[2] == 7;
                            break;
                        case 57:
                            accepted = step[2] == 8;
                            break;
                        default:
                            accepted = false;
                            break;
                    }
                } else if ((this.flags & 0x40000) > 0) {
                    switch (key) {
                        case -2:
                            this.scrollLine = Math.min(maxScrollLine, this.scrollLine + 1);
                            break;
                        case -1:
                            this.scrollLine = Math.max(0, this.scrollLine - 1);
                            break;
                        default:
                            break;
                    }
                }
                // Scroll keys and refused keys end here. An accepted key advances the step and
                // then falls through, so it also acts as normal input.
                if (!accepted || key == -1 || key == -2) {
                    return;
                }
                blocked = false;
                // When props[5] is exactly 0, only 53, -6 or -5 can advance the step.
                if (this.hintLabel.props[5] == 0) {
                    if (key != 53 && key != -6 && key != -7 && key != -5) {
                        return;
                    }
                    this.tutorialStep++;
                } else {
                    this.tutorialStep++;
                }
                this.scrollLine = 0;
                this.flags &= ~0x40000;
                // The next step closes the dialog until its event arrives when column 3 is set.
                // Otherwise the dialog stays open, with the hint hidden if the step needs no key.
                if (this.tutorialStep < this.tutorialSteps.length) {
                    int[] next;
                    if ((next = this.tutorialSteps[this.tutorialStep])[3] != 0) {
                        this.flags &= ~0x20000;
                        this.hintLabel.props[5] |= 1;
                    } else if (next[2] == 0) {
                        this.hintLabel.props[5] &= ~1;
                    } else {
                        this.hintLabel.props[5] |= 1;
                    }
                } else {
                    // Past the last step, flags 1 and 0x20000 are both cleared, ending the
                    // tutorial.
                    this.flags &= ~0x20001;
                    this.hintLabel.props[5] |= 1;
                }
            } else {
                dialogStep = false;
                // With the dialog closed, game keys pass only when bit 1 of the step's column 1 is
                // set.
                blocked = (step[1] & 1) == 0;
            }
        } else {
            dialogStep = false;
            blocked = false;
        }
        if (blocked) {
            return;
        }
        boolean shortcut = true;
        int selected = -1;
        int group = -1;
        // Shortcuts work only in input mode 0; in the other modes every key goes to the mode
        // switch.
        if (settings[24] == 0) {
            switch (key) {
                // 48 calls setAction(2) and is not a shortcut, so it continues to the mode switch,
                // where mode 0 ignores it.
                case 48:
                    this.board.setAction(2);
                    shortcut = false;
                    break;
                case 49:
                    // 49 moves the board to group 1 and presses the slot 0 button; selected = 0
                    // skips the object lookup below.
                    selected = 0;
                    this.board.moveTo(1, 0);
                    this.setSlotState(0, 2);
                    break;
                case 52:
                    group = 2;
                    break;
                case 53:
                    group = 3;
                    break;
                case 54:
                    group = 4;
                    break;
                case 55:
                    group = 5;
                    break;
                case 56:
                    group = 6;
                    break;
                case 57:
                    group = 7;
                    break;
                default:
                    shortcut = false;
                    break;
            }
        } else {
            shortcut = false;
        }
        if (shortcut) {
            int[] row;
            // Keys 52 to 57 map to groups 2 to 7. The object in that group has its button at row 1
            // + row[3] - 4, so group 4 is kind 6 and slot 3.
            if (selected == -1 && (row = findLevelObject(group, 2)) != null) {
                int slot = 1 + (row[3] - 4);
                this.board.moveTo(group, 0);
                this.setSlotState(slot, 2);
            }
            // Every shortcut ends with setAction(0), whether or not an object was found.
            this.board.setAction(0);
            return;
        }
        modes: switch (settings[24]) {
            case 0:
                switch (key) {
                    case -4:
                        // -4 opens mode 2 only while a drop is held (settings[30] > 0).
                        if (settings[30] > 0) {
                            awaitingChoice = true;
                            settings[24] = 2;
                        }
                        break;
                    case -3:
                        // -3 opens mode 1 only with at least one active unit, and not for a key
                        // that came through the dialog.
                        if (!dialogStep && settings[27] > 0) {
                            awaitingChoice = true;
                            settings[24] = 1;
                            break modes;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    case -4:
                        awaitingChoice = false;
                        settings[24] = 0;
                        break modes;
                    case -2:
                        // The selection stays within 0 to settings[27] - 1: with 3 units, moving
                        // down from 2 keeps 2.
                        settings[26] = Math.min(settings[27] - 1, settings[26] + 1);
                        break modes;
                    case -1:
                        settings[26] = Math.max(0, settings[26] - 1);
                        break modes;
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        {
                            int[] row;
                            // Mode 1 accepts only an empty object (state 0) and hands it the
                            // selected active unit through selectUnit.
                            if ((row = findLevelObject(key, 1)) != null && row[5] == 0) {
                                awaitingChoice = false;
                                this.selectUnit(row[0]);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 2:
                switch (key) {
                    case -3:
                        awaitingChoice = false;
                        settings[24] = 0;
                        break modes;
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        {
                            int[] row;
                            // Mode 2 accepts only an object that is neither empty nor cleared
                            // (state not 0 or 4).
                            if ((row = findLevelObject(key, 1)) != null && row[5] != 4 && row[5] != 0) {
                                awaitingChoice = false;
                                // The drop moves from settings[30] into row[10], and restoreHeld
                                // moves it back; bit 32 repaints the drop area.
                                row[10] = settings[30];
                                settings[30] = 0;
                                addRenderFlags(32);
                                this.placeUnit(row);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 5:
                switch (key) {
                    // A message box closes on 53, -5 or -6, returning to mode 0 and showing the
                    // hint again.
                    case -6:
                    case -5:
                    case 53:
                        settings[24] = 0;
                        this.hintLabel.props[5] |= 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the side panel toward group row[7] with animation 13 + group - 2 (group 4 uses 15),
     * targeting object row[0]. Then it returns input to mode 0 and presses the object's button.
     */
    private void placeUnit(int[] row) {
        if(keyNine != SplashCanvas.encodedKeys[9]) return;
        this.sidePanel.setAnimation(13 + (row[7] - 2));
        this.sidePanel.moveTo(row[7], 0);
        this.sidePanel.setTarget(row[0]);
        settings[24] = 0;
        this.setSlotState(row[9], 2);
    }

    /**
     * Gives the drop stored in row[10] back to settings[30] and empties row[10]; bit 32 repaints
     * it.
     */
    public static void restoreHeld(int[] row) {
        if(keyNine != SplashCanvas.encodedKeys[9]) return;
        settings[30] = row[10];
        row[10] = 0;
        addRenderFlags(32);
    }

    /**
     * Hands active unit settings[26] to the side panel for object objectId. A unit with a positive
     * template[7] may be used once per upgradeLevels row, and a second use shows message 366 and
     * resets mode and selection to 0. On success the unit leaves the active list and the object's
     * button is pressed.
     */
    private void selectUnit(int objectId) {
        if(keyThirteen != SplashCanvas.encodedKeys[13]) return;
        boolean allowed = true;
        Unit unit;
        // template[7], when positive, is a 1-based row of upgradeLevels: 1 uses row 0 and 2 uses
        // row 1.
        if ((unit = findUnitById(activeUnits[settings[26]].serialNumber)).template[7] > 0) {
            if ((upgradeLevels[unit.template[7] - 1][3] & 1) > 0) {
                allowed = false;
                settings[26] = 0;
                settings[24] = 0;
                this.enterMessageState(366);
            } else {
                upgradeLevels[unit.template[7] - 1][3] |= 1;
            }
        }
        // The used mark is set before take is tried, so it stays set even when take returns false.
        if (allowed && this.sidePanel.take(unit, objectId)) {
            removeActiveUnit(settings[26], 0);
            settings[26] = 0;
            settings[24] = 0;
            this.setSlotState(findLevelObject(objectId, 0)[9], 2);
        }
    }

    /**
     * Places unit in object index only when that object is empty (state 0) and unit is non-null,
     * returning true then even when unit.progress is 0 and nothing is placed. A placed unit gets
     * event 2, its row and object state 1. A group becomes the held drop with sound 13, and a
     * positive pendingCount opens that message.
     */
    public final boolean admitUnit(int index, Unit unit) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return false;
        if (levelObjects[index][5] == 0 && unit != null) {
            if (unit.progress > 0) {
                unit.handleEvent(2);
                unit.unitData = levelObjects[index];
                objectInstances[index] = unit;
                setObjectState(levelObjects[index][0], 1);
                if (unit.group > 0) {
                    settings[30] = unit.group;
                    addRenderFlags(32);
                    GameScreen.audio.play(13);
                }
                if (unit.pendingCount > 0) {
                    this.enterMessageState(unit.pendingCount);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Empties object index if it holds a unit: state 4, row link cleared, and button event 4 (to
     * state 1). An empty object is left unchanged.
     */
    public static void clearSlot(int index) {
        if(keyEight != SplashCanvas.encodedKeys[8]) return;
        if (objectInstances[index] != null) {
            Unit unit = objectInstances[index];
            setObjectState(levelObjects[index][0], 4);
            unit.unitData = null;
            objectInstances[index] = null;
            instance.setSlotState(levelObjects[index][9], 4);
        }
    }

    /**
     * Scans objects in order and stops at the first unit whose template[6] is 8.
     */
    private static boolean hasSlowingUnit() {
        if(keyThirteen != SplashCanvas.encodedKeys[13]) return false;
        for (int i = 0; i < levelObjects.length; i++) {
            Unit unit;
            if ((unit = objectInstances[i]) != null && unit.template[6] == 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes every start time forward by elapsed. When currentTime has advanced by the same
     * amount, each tween's progress is unchanged while play is held.
     */
    private void shiftStartTimes(int elapsed) {
        if(keyNine != SplashCanvas.encodedKeys[9]) return;
        this.board.timers[1] += (long) elapsed;
        this.sidePanel.timers[1] += (long) elapsed;
        this.headerAnim[7] += elapsed;
        for (int i = 0; i < levelObjects.length; i++) {
            cooldownStarts[levelObjects[i][0]] += (long) elapsed;
        }
    }

    /**
     * Advances one frame of elapsed ms. Input modes other than 0 freeze everything, and flags
     * 0x10000 and 0x20000 leave only the draw order and clock running. Otherwise the countdown,
     * spawns, mode animation, builds, header, board, panel, units and objects advance. Then
     * checkStageEnd runs, and the tutorial may reopen its dialog.
     */
    public final void update(int elapsed) {
        if(keyNine != SplashCanvas.encodedKeys[9]) return;
        if (this.frameCount == 0) {
            // -2080374789 is 0x83FFFFFB: every bit from 0 to 25 except the value 4 bit, plus the
            // sign bit, so the first paint draws everything.
            renderFlags = -2080374789;
        }
        this.frameCount++;
        // Any input mode but 0 freezes play, and start times are shifted so tweens resume
        // unchanged.
        if (settings[24] != 0) {
            this.shiftStartTimes(elapsed);
            return;
        }
        // An open tutorial dialog shifts the times as well, then reaches the clock-only check
        // below.
        if ((this.flags & 0x20000) > 0) {
            this.shiftStartTimes(elapsed);
        }
        // The draw order is refreshed even while a dialog or the -7 flag holds play.
        this.computeDrawOrder();
        if ((this.flags & 0x30000) > 0) {
            this.updateClock();
            return;
        }
        // A countdown runs only while settings[28] > 0, and timerFrozen and flag 2 hold it.
        // Reaching 0 sets 0x80000, empties the active list and reports event 180.
        if (settings[28] > 0) {
            if (!timerFrozen && (this.flags & 2) == 0) {
                settings[28] -= elapsed;
            }
            if (settings[28] <= 0) {
                this.flags |= 0x80000;
                clearActiveUnits();
                this.lastEvent = 180;
                // 32505856 is 0x1f00000, the unit list bits, so the emptied list is redrawn.
                addRenderFlags(32505856);
            }
            this.updateClock();
        }
        // Spawning stops after time-out. While the countdown is live, one unit is added each time
        // settings[31] reaches settings[2]; with the 11804 from a read value of 10000, that is
        // once every 11804 ms.
        if ((this.flags & 0x80000) == 0) {
            settings[31] += elapsed;
            if (settings[28] > 0 && settings[31] >= settings[2]) {
                this.addUnits(1, false);
                settings[31] = 0;
            }
        }
        // Modes 2 and 3 each last settings[9] ms, then move on to 3 and 0 respectively.
        switch (settings[25]) {
            case 2:
                this.modeTimer += (long) elapsed;
                if (this.modeTimer >= settings[9]) {
                    this.changeMode(3);
                }
                break;
            case 3:
                this.modeTimer += (long) elapsed;
                if (this.modeTimer >= settings[9]) {
                    this.changeMode(0);
                }
                break;
            default:
                break;
        }
        // advanceSprite returning true marks the mode animation for redraw under bit 8.
        if (settings[25] != 0 && GameScreen.renderer.advanceSprite(this.modeAnimation, elapsed)) {
            addRenderFlags(8);
        }
        for (int i = 0; i < 6; i++) {
            if (this.buildingTypes[i] != 0) {
                this.buildTimers[i] += (long) elapsed;
                // A build takes trap[4] ms, from the trap named in the monster's column 5. When it
                // is done the type moves to readyTypes, sound 13 plays and event 140 is reported.
                int[] trap = findTrapRow(findMonsterRowOf(this.buildingTypes[i])[5]);
                if (this.buildTimers[i] >= trap[4]) {
                    this.readyTypes[i] = this.buildingTypes[i];
                    this.buildingTypes[i] = 0;
                    GameScreen.audio.play(13);
                    this.lastEvent = 140;
                }
            }
        }
        this.updateHeader();
        this.board.update(elapsed);
        this.sidePanel.update(elapsed);
        for (int i = 0; i < activeUnits.length; i++) {
            if (activeUnits[i] != null) {
                activeUnits[i].update(elapsed);
            }
        }
        for (int i = 0; i < objectInstances.length; i++) {
            Unit unit;
            if ((unit = objectInstances[i]) != null) {
                unit.update(elapsed);
                // Any of bits 0x1f in a unit's dirtyFlags marks its object's unit part (16384 <<
                // i) for redraw.
                if ((unit.dirtyFlags & 0x1f) != 0) {
                    addObjectFlag(i);
                }
                int[] row;
                // Objects in state 2 also advance the shared sprite 288096257 and the icon and
                // overlay that drawUnit picks for them.
                if ((row = levelObjects[i])[5] == 2) {
                    GameScreen.renderer.advanceSprite(288096257, elapsed);
                    int overlay = 0;
                    int icon;
                    if (unit.template[7] > 0) {
                        int column = 0;
                        if (row[5] == 2) {
                            overlay = upgradeLevels[unit.template[7] - 1][2];
                            column = 1;
                        }
                        icon = upgradeLevels[unit.template[7] - 1][column];
                    } else {
                        icon = settings[17];
                    }
                    GameScreen.renderer.advanceSprite(icon, elapsed);
                    if (overlay != 0) {
                        GameScreen.renderer.advanceSprite(overlay, elapsed);
                    }
                }
            }
        }
        for (int i = 0; i < this.slots.length; i++) {
            // Each button's current sprite is column state + 1. Only slot 0 needs a repaint flag,
            // since the others redraw with their objects.
            if (GameScreen.renderer.advanceSprite(this.slots[i][this.slots[i][0] + 1], elapsed) && i == 0) {
                addRenderFlags(16);
            }
        }
        for (int i = 0; i < walkerAnims.length; i++) {
            // props[10] becomes 32768, half the usual 65536, while any object holds a unit whose
            // template[6] is 8.
            walkerAnims[i].props[10] = hasSlowingUnit() ? 32768 : 65536;
        }
        for (int i = 0; i < levelObjects.length; i++) {
            // An object in state 2 acts once its timer row[8] reaches the unit's template[2] ms.
            // If startUnitAction refuses, the timer keeps running and the action is retried next
            // frame.
            if (levelObjects[i][5] == 2) {
                levelObjects[i][8] += elapsed;
                Unit unit;
                if ((unit = objectInstances[i]) != null && levelObjects[i][8] >= unit.template[2]) {
                    this.startUnitAction(unit, levelObjects[i], true);
                }
            }
            // The sprite and drop tweens of every object advance, whatever its state.
            this.clearProgress(levelObjects[i]);
            this.updateRange(levelObjects[i]);
        }
        this.checkStageEnd();
        if ((this.flags & 1) > 0) {
            // When the event a closed tutorial step waits for arrives, the dialog reopens and
            // lastEvent is consumed.
            int[] step = this.tutorialSteps[this.tutorialStep];
            if (this.lastEvent == step[3]) {
                this.flags |= 0x20000;
                this.lastEvent = 0;
                if (step[2] == 0) {
                    this.hintLabel.props[5] &= ~1;
                }
            }
        }
    }

    /**
     * Empties every entry of the active list and sets the count in settings[27] to 0.
     */
    private static void clearActiveUnits() {
        if(keyTen != SplashCanvas.encodedKeys[10]) return;
        for (int i = 0; i < activeUnits.length; i++) {
            activeUnits[i] = null;
        }
        settings[27] = 0;
    }

    private void updateClock() {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        // 125400 ms left gives 125 s, shown as 02:05. Bit 128 is set only when the minute or
        // second changes.
        int totalSeconds = settings[28] / 1000;
        int oldMinutes = this.minutes;
        int oldSeconds = this.seconds;
        this.minutes = totalSeconds / 60;
        this.seconds = totalSeconds % 60;
        if (this.minutes != oldMinutes || this.seconds != oldSeconds) {
            addRenderFlags(128);
        }
    }

    /**
     * Ends the stage when every object is settled and every unit is finished, or when a result was
     * forced. The score against the target then picks mode 4 (won) or mode 3 with a status
     * message, and GameScreen moves to state 7.
     */
    private void checkStageEnd() {
        if(keyEight != SplashCanvas.encodedKeys[8]) return;
        boolean slotsDone = true;
        boolean unitsDone = true;
        // An object counts as settled when it is empty (state 0) or holds a unit whose template[6]
        // is 4 or 9. A cleared object (state 4), an empty non-zero state or any other occupant
        // keeps the stage going.
        for (int i = 0; i < levelObjects.length; i++) {
            if (levelObjects[i][5] != 0) {
                if (levelObjects[i][5] == 4) {
                    slotsDone = false;
                    break;
                }
                Unit unit;
                if ((unit = objectInstances[levelObjects[i][0]]) != null && unit.template[6] != 4 && unit.template[6] != 9 || unit == null) {
                    slotsDone = false;
                    break;
                }
            }
        }
        // After time-out (0x80000) the unit check is skipped, so only the objects decide.
        if ((this.flags & 0x80000) == 0) {
            for (int i = 0; i < unitTypes.length; i++) {
                Unit unit;
                // Every unit type must be in state 8 or have template[6] equal to 4 or 9.
                if ((unit = unitTypes[i]).state != 8 && unit.template[6] != 4 && unit.template[6] != 9) {
                    unitsDone = false;
                    break;
                }
            }
        }
        // A forced win sets the score to the target and a forced loss to one under it. Flag 1 is
        // cleared so the tutorial cannot hold back the end.
        if (this.forcedResult != -1) {
            if (this.forcedResult == 1) {
                settings[29] = settings[1];
            } else {
                settings[29] = settings[1] - 1;
            }
            slotsDone = true;
            unitsDone = true;
            this.flags &= ~1;
        }
        if (slotsDone && unitsDone) {
            if (settings[29] >= settings[1]) {
                this.lastEvent = 80;
            }
            // In a tutorial, the end waits while the current step expects event 80, so that step's
            // dialog can show first.
            if ((this.flags & 1) == 0 || this.tutorialSteps != null && this.tutorialStep < this.tutorialSteps.length && this.tutorialSteps[this.tutorialStep][3] != 80) {
                // Flag 2 play always ends as mode 3, keeping any existing message and otherwise
                // setting 268.
                if ((this.flags & 2) != 0) {
                    if (statusMessage == 0) {
                        statusMessage = 268;
                    }
                    settings[24] = 3;
                } else if (settings[29] < settings[1]) {
                    statusMessage = 267;
                    settings[24] = 3;
                } else {
                    settings[24] = 4;
                }
            }
        }
        // update returns early once settings[24] is non-zero, so this block and changeState(7) run
        // only on the frame the stage ends.
        if (settings[24] == 4 || settings[24] == 3) {
            if (settings[24] == 4) {
                // A win records the score only when it beats the stored best.
                int best = GameScreen.instance.getLevelRecord(this.stageIndex);
                if (settings[29] > best) {
                    GameScreen.instance.recordLevelScore(this.stageIndex, settings[29]);
                }
                switch (this.stageIndex) {
                    case 7:
                    case 17:
                        firstStageDone = true;
                        break;
                    case 27:
                        lastStageDone = true;
                        break;
                    default:
                        break;
                }
                GameScreen.instance.changeState(7);
                return;
            }
            // A loss outside flag 2 play resets the score to 0.
            if (settings[24] == 3 && (this.flags & 2) == 0) {
                settings[29] = 0;
            }
            GameScreen.instance.changeState(7);
        }
    }

    /**
     * Takes effect at the next checkStageEnd, which update reaches only in input mode 0 with
     * neither 0x10000 nor 0x20000 set.
     */
    public final void setForcedResult(boolean won) {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        this.forcedResult = won ? 1 : 0;
    }

    // Orders the board, the side panel and the slot rows for drawing by their vertical position.
    private void computeDrawOrder() {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        int[] upperRow;
        // The upper row's y comes from the first object of kind 4, 5 or 6 (0 when none); the lower
        // row's y from kind 7, 8 or 9 (the screen height when none).
        if ((upperRow = findLevelObject(4, 3)) == null) {
            upperRow = findLevelObject(5, 3);
        }
        if (upperRow == null) {
            upperRow = findLevelObject(6, 3);
        }
        int[] lowerRow;
        if ((lowerRow = findLevelObject(7, 3)) == null) {
            lowerRow = findLevelObject(8, 3);
        }
        if (lowerRow == null) {
            lowerRow = findLevelObject(9, 3);
        }
        int upperY = 0;
        if (upperRow != null) {
            upperY = upperRow[2];
        }
        int lowerY = GameScreen.instance.getHeight();
        if (lowerRow != null) {
            lowerY = lowerRow[2];
        }
        // The board and side panel go before, between or after the two rows by their y. Example:
        // board.y 10 with the upper row at 30, and sidePanel.y 100 with the lower row at 80, give
        // 0, 4, 5, 6, 7, 8, 9, 1.
        if (this.board.y < upperY) {
            this.drawOrder[0] = 0;
            this.drawOrder[1] = 4;
            this.drawOrder[2] = 5;
            this.drawOrder[3] = 6;
            if (this.sidePanel.y < lowerY) {
                this.drawOrder[4] = 1;
                this.drawOrder[5] = 7;
                this.drawOrder[6] = 8;
                this.drawOrder[7] = 9;
                return;
            }
            this.drawOrder[4] = 7;
            this.drawOrder[5] = 8;
            this.drawOrder[6] = 9;
            this.drawOrder[7] = 1;
            return;
        }
        if (this.board.y < lowerY) {
            this.drawOrder[0] = 4;
            this.drawOrder[1] = 5;
            this.drawOrder[2] = 6;
            this.drawOrder[3] = 0;
            if (this.sidePanel.y < lowerY) {
                this.drawOrder[4] = 1;
                this.drawOrder[5] = 7;
                this.drawOrder[6] = 8;
                this.drawOrder[7] = 9;
                return;
            }
            this.drawOrder[4] = 7;
            this.drawOrder[5] = 8;
            this.drawOrder[6] = 9;
            this.drawOrder[7] = 1;
            return;
        }
        // With the board below both rows, the board is drawn last, over everything.
        this.drawOrder[0] = 4;
        this.drawOrder[1] = 5;
        this.drawOrder[2] = 6;
        if (this.sidePanel.y < lowerY) {
            this.drawOrder[3] = 1;
            this.drawOrder[4] = 7;
            this.drawOrder[5] = 8;
            this.drawOrder[6] = 9;
        } else {
            this.drawOrder[3] = 7;
            this.drawOrder[4] = 8;
            this.drawOrder[5] = 9;
            this.drawOrder[6] = 1;
        }
        this.drawOrder[7] = 0;
    }

    /**
     * Starts the action of the unit in object row. With deactivate set, it needs an empty side
     * panel (getCarried() 0) that agrees to move to the object's group, and otherwise returns
     * false. On success the unit gets event 3, the object enters state 3, its timer restarts, its
     * button gets event 4 and event 20 is reported.
     */
    public final boolean startUnitAction(Unit unit, int[] row, boolean deactivate) {
        if(keyEight != SplashCanvas.encodedKeys[8]) return false;
        boolean ok = true;
        if (deactivate) {
            if (this.sidePanel.getCarried() == 0) {
                ok = this.sidePanel.moveTo(row[7], 1);
            } else {
                ok = false;
            }
        }
        if (ok) {
            unit.handleEvent(3);
            setObjectState(row[0], 3);
            row[8] = 0;
            this.setSlotState(row[9], 4);
            this.lastEvent = 20;
        }
        return ok;
    }

    /**
     * Adds up to count units while the active list has room, playing sound 14 once per call unless
     * silent. Without flag 2 it takes the first unit type in state 0, and adds nothing when none
     * is found. With flag 2 it duplicates a random type.
     */
    public final void addUnits(int count, boolean silent) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        boolean announced = false;
        for (int n = 0; n < count; n++) {
            if (settings[27] < activeUnits.length) {
                Unit unit = null;
                if ((this.flags & 2) <= 0) {
                    for (int i = 0; i < unitTypes.length; i++) {
                        if (unitTypes[i].state == 0) {
                            unit = unitTypes[i];
                            break;
                        }
                    }
                } else {
                    Random random = new Random();
                    int value = random.nextInt() & 0xffff;
                    // A 16-bit random value is scaled to the table: with 5 types and value 40000,
                    // 5 * 40000 >> 16 = 3.
                    int index = unitTypes.length * value >> 16;
                    unit = unitTypes[index].duplicateFull();
                }
                if (unit != null) {
                    if (!silent && !announced) {
                        GameScreen.audio.play(14);
                        announced = true;
                    }
                    activeUnits[settings[27]++] = unit;
                    unit.handleEvent(1);
                    addRenderFlags(32505856);
                }
            }
        }
    }

    /**
     * Removes one active entry and closes the gap. Mode 0 takes index as a list position. Mode 1
     * takes it as a serialNumber and looks up its position, leaving the value unchanged when
     * nothing matches.
     */
    public static void removeActiveUnit(int index, int mode) {
        if(keyNine != SplashCanvas.encodedKeys[9]) return;
        switch (mode) {
            case 1:
                for (int i = 0; i < settings[27]; i++) {
                    if (activeUnits[i].serialNumber == index) {
                        index = i;
                    }
                }
                break;
            default:
                break;
        }
        // With 3 entries, removing position 0 moves entries 1 and 2 to 0 and 1, empties position 2
        // and drops the count to 2.
        if (index >= 0 && index <= settings[27]) {
            activeUnits[index] = null;
            for (int i = index + 1; i < settings[27]; i++) {
                activeUnits[i - 1] = activeUnits[i];
            }
            // The last entry has moved down one place; its old slot is freed.
            activeUnits[Math.max(0, settings[27] - 1)] = null;
            settings[27] = Math.max(0, settings[27] - 1);
            addRenderFlags(32505856);
        }
    }

    /**
     * Draws the parts named by dirty. Bits in 0x1fffffb repaint the static layer: background
     * frame, mode animation, slot 0 button, held drop, objects, score and clock. Bits in
     * 0x82000000 run the dynamic pass: header, queue, board, panel and objects in draw order, the
     * selection overlay, the unit list, labels, title and any dialog or message box.
     */
    public final void paint(Graphics graphics, int dirty) {
        if(keyEight != SplashCanvas.encodedKeys[8]) return;
        int width = GameScreen.instance.getWidth();
        int height = GameScreen.instance.getHeight();
        if ((dirty & 0x1fffffb) != 0) {
            if ((dirty & 1) != 0) {
                GameScreen.renderer.drawFrame(settings[4], 0, 0, graphics, 20, 0);
            }
            if ((dirty & 8) != 0) {
                GameScreen.renderer.drawSprite(this.modeAnimation, settings[5], settings[6], graphics, 0);
            }
            if ((dirty & 0x10) != 0) {
                this.drawSlotSprite(0, 16, 24, graphics);
            }
            int[] drop;
            if ((dirty & 0x20) != 0 && settings[30] > 0 && (drop = findDropRow(settings[30])) != null) {
                GameScreen.renderer.drawSprite(drop[1], settings[22], settings[23], graphics, 0);
            }
            if ((dirty & 2) != 0) {
                GameScreen.renderer.drawFrame(settings[4], 0, 0, graphics, 20, 1);
            }
            for (int i = 0; i < levelObjects.length; i++) {
                int parts = 0;
                // Object i uses bit 256 << i for its frame (drawUnit part 1) and 16384 << i for
                // its unit (part 2); for i = 2 these are 1024 and 65536.
                if ((dirty & 256 << i) != 0) {
                    parts = 1;
                }
                if ((dirty & 16384 << i) != 0) {
                    parts |= 2;
                }
                if (parts != 0) {
                    this.drawUnit(levelObjects[i], graphics, parts);
                }
            }
            if ((dirty & 0x40) != 0) {
                GameScreen.renderer.drawText(Integer.toString(settings[29]), 805306370, width - 4, 1, graphics, 24, 0, 0, 0);
            }
            if ((dirty & 0x80) != 0 && (this.flags & 2) == 0) {
                // Minutes and seconds are padded to two digits, so 2 and 5 show as 02:05.
                String minuteText = this.minutes < 10 ? "0" + Integer.toString(this.minutes) : Integer.toString(this.minutes);
                String secondText = this.seconds < 10 ? "0" + Integer.toString(this.seconds) : Integer.toString(this.seconds);
                GameScreen.renderer.drawText(minuteText + ":" + secondText, 805306370, 52, 1, graphics, 20, 0, 0, 0);
            }
        }
        if ((dirty & 0x82000000) != 0) {
            this.drawHeader(graphics);
            this.drawQueue(graphics);
            // First pass in draw order: the board, the side panel and each object's part 4, so
            // later rows cover earlier ones.
            for (int i = 0; i < this.drawOrder.length; i++) {
                switch (this.drawOrder[i]) {
                    case 0:
                        // A board at y 15 is drawn at 22 and its stored y restored right after, so
                        // computeDrawOrder still sees 15.
                        boolean lowered = this.board.y == 15;
                        if (lowered) {
                            this.board.y = 22;
                        }
                        this.board.paint(graphics);
                        if (lowered) {
                            this.board.y = 15;
                        }
                        break;
                    case 1:
                        this.sidePanel.paint(graphics);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        {
                            int[] row;
                            if ((row = findLevelObject(this.drawOrder[i], 3)) != null) {
                                this.drawUnit(row, graphics, 4);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
            // Second pass: each object's part 8 draws the unit's icon after all boards and
            // objects, so icons stay on top.
            for (int i = 0; i < this.drawOrder.length; i++) {
                switch (this.drawOrder[i]) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        {
                            int[] row;
                            if ((row = findLevelObject(this.drawOrder[i], 3)) != null) {
                                this.drawUnit(row, graphics, 8);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
            if (settings[24] == 1 || settings[24] == 2) {
                for (int i = 0; i < this.drawOrder.length; i++) {
                    switch (this.drawOrder[i]) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            {
                                int[] row;
                                if ((row = findLevelObject(this.drawOrder[i], 3)) != null) {
                                    // Mode 1 highlights unvisited objects that are empty, or that
                                    // are cleared (state 4) in the group the panel carries. Mode 2
                                    // highlights objects that are neither empty nor cleared.
                                    if (settings[24] == 1 && !this.sidePanel.hasVisited(row[0]) && (row[5] == 0 || row[5] == 4 && this.sidePanel.getCarried() == row[7])
                                            || settings[24] == 2 && row[5] != 4 && row[5] != 0) {
                                        graphics.setColor(16776960);
                                        graphics.drawRect(row[1], row[2], layoutData[22], layoutData[21]);
                                        graphics.setColor(0);
                                        graphics.drawRect(row[1] - 1, row[2] - 1, layoutData[22] + 2, layoutData[21] + 2);
                                        graphics.drawRect(row[1] + 1, row[2] + 1, layoutData[22] - 2, layoutData[21] - 2);
                                        // A highlighted object shows its slot's column 2 sprite,
                                        // the resting state 1 look, whatever the button's state.
                                        GameScreen.renderer.drawSprite(this.slots[1 + (row[3] - 4)][2], layoutData[3] + row[1], layoutData[4] + row[2], graphics, 0);
                                        break;
                                    }
                                    this.drawSlotSprite(1 + (row[3] - 4), layoutData[3] + row[1], layoutData[4] + row[2], graphics);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            // 66060288 is 0x3F00000, covering the unit bits for entries 0 to 3 and the selection
            // bit 0x2000000.
            this.drawActiveUnits(graphics, 66060288);
            this.hintLabel.paint(0, 0, graphics);
            this.titleLabel.paint(0, 0, graphics);
            if (showTitle) {
                Font font = (Font) GameScreen.renderer.getSprite(805306369);
                graphics.setColor(0);
                graphics.fillRect(1, 13, font.getLineWidth(this.title), font.getLineHeight());
                GameScreen.renderer.drawText(this.title, 805306369, 1, 13, graphics, 20, 0, 0, 0);
            }
            if ((this.flags & 0x20000) > 0) {
                // tutorial box: 90% of the width, a third of the height, a twentieth from the top
                int boxWidth = width * 58982 / 65536;
                int boxHeight = height * 21845 / 65536;
                // On a 240 by 320 screen the box is 215 by 106, with left (240 - 215) >> 1 = 12
                // and top 15.
                int left = GameScreen.instance.getWidth() - boxWidth >> 1;
                int top = GameScreen.instance.getHeight() * 3276 / 65536;
                graphics.translate(left, top);
                // setColor ignores the top byte of the value, so Integer.MIN_VALUE fills black.
                graphics.setColor(Integer.MIN_VALUE);
                graphics.fillRect(4, 0, boxWidth - 8, boxHeight - 8);
                graphics.setColor(16776960);
                graphics.drawRect(4, 0, boxWidth - 8, boxHeight - 8);
                graphics.setColor(0);
                graphics.drawRect(5, 1, boxWidth - 8, boxHeight - 8);
                graphics.drawRect(5, 1, boxWidth - 8, boxHeight - 8);
                Font font = (Font) GameScreen.renderer.getSprite(805306369);
                String text = GameScreen.instance.getString(this.tutorialSteps[this.tutorialStep][0]);
                // With a 12-pixel line, (106 - 8) / 12 = 8 lines fit per page.
                int linesPerPage = (boxHeight - 8) / font.getLineHeight();
                // props[10] of this font is the first line shown: page scrollLine × linesPerPage.
                font.props[10] = this.scrollLine * linesPerPage;
                int lineCount;
                // maxScrollLine changes only when the line count leaves exactly one line past
                // whole pages: 17 lines at 8 per page give 17 % 8 = 1 and a last page of 2.
                if ((lineCount = font.countLines(text, boxWidth - 16)) % linesPerPage == 1) {
                    maxScrollLine = lineCount / linesPerPage;
                }
                graphics.translate(2, 2);
                GameScreen.renderer.drawText(text, 805306369, 4, 0, graphics, 0, 256, boxWidth - 16, boxHeight - 8);
                // When props[11] exceeds the page size, flag 0x40000 enables the scroll keys. The
                // first marker shows when off page 0, the second when off the last page.
                if (font.props[11] > linesPerPage) {
                    this.flags |= 0x40000;
                    if (this.scrollLine <= maxScrollLine && this.scrollLine != 0) {
                        GameScreen.renderer.drawText("}", 805306369, boxWidth - 16, 0, graphics, 0, 0, 0, 0);
                    }
                    if (this.scrollLine >= 0 && this.scrollLine != maxScrollLine) {
                        GameScreen.renderer.drawText("{", 805306369, boxWidth - 16, boxHeight - 16 - 2, graphics, 0, 0, 0, 0);
                    }
                }
                // Undoes both translations at once.
                graphics.translate(-(left + 2), -(top + 2));
            } else if (settings[24] == 5) {
                Font font = (Font) GameScreen.renderer.getSprite(805306369);
                String text = GameScreen.instance.getString(this.messageId);
                // The message box is sized to its text, at most 90% of the screen wide, plus one
                // spare line of height.
                int boxWidth = font.layoutWidth(text, GameScreen.instance.getWidth() * 58982 / 65536);
                int boxHeight = font.layoutHeight(text, boxWidth) + font.getLineHeight();
                int left = GameScreen.instance.getWidth() - boxWidth >> 1;
                int top = GameScreen.instance.getHeight() * 3276 / 65536;
                graphics.translate(left, top);
                graphics.setColor(Integer.MIN_VALUE);
                graphics.fillRect(0, 0, boxWidth, boxHeight);
                graphics.setColor(16776960);
                graphics.drawRect(0, 0, boxWidth, boxHeight);
                graphics.setColor(0);
                graphics.drawRect(-1, -1, boxWidth + 2, boxHeight + 2);
                graphics.drawRect(1, 1, boxWidth - 2, boxHeight - 2);
                GameScreen.renderer.drawText(text, 805306369, 2, 2, graphics, 0, 256, boxWidth, 0);
                graphics.translate(-left, -top);
            }
        }
        // 0xfe000004 keeps only the value 4 bit and bits 25 to 31, so the selection bit and the
        // sign bit stay set after each paint.
        renderFlags &= 0xfe000004;
    }

    /**
     * Draws the current header animation headerAnim[3] at x headerAnim[4] and y settings[15],
     * offset by settings[10] and settings[11]; updateHeader moves it.
     */
    private void drawHeader(Graphics graphics) {
        if(keyNine != SplashCanvas.encodedKeys[9]) return;
        graphics.translate(settings[10], settings[11]);
        GameScreen.renderer.drawSprite(this.headerAnim[3], this.headerAnim[4], settings[15], graphics, 0);
        graphics.translate(-settings[10], -settings[11]);
    }

    /**
     * Draws each ready type's trap sprite in the queue strip, with on it the button icon of the
     * object at the same index. Entries without a monster row take no column.
     */
    private void drawQueue(Graphics graphics) {
        if(keyTen != SplashCanvas.encodedKeys[10]) return;
        graphics.translate(settings[10], settings[11]);
        int side = -1;
        int count = 0;
        // settings[12] / 6 is the column width: a 120-pixel strip gives 20, so column 3 sits at x
        // 60.
        int spacing = settings[12] / 6;
        for (int i = 0; i < this.readyTypes.length; i++) {
            int[] monster;
            if (this.readyTypes[i] != 0 && (monster = findMonsterRowOf(this.readyTypes[i])) != null) {
                // count / 2 is built as a 16.16 value and rounded by roundFixed, and side flips
                // on every ready entry. The columns therefore go 2, 3, 1, 4, 0, 5 for entries 0 to
                // 5, each spacing pixels apart.
                int column = 2 + side * roundFixed((count << 16) / 2);
                side *= -1;
                int x = column * spacing;
                int[] trap;
                if ((trap = findTrapRow(monster[5])) != null) {
                    GameScreen.renderer.drawSprite(trap[1], x, settings[13], graphics, 32);
                    // The queue index i is also used as the object index when picking the button
                    // icon.
                    int[] row = findLevelObject(i, 0);
                    int icon = this.slots[row[9]][2];
                    GameScreen.renderer.drawSprite(icon, x, settings[13] + 1, graphics, 17);
                }
                count++;
            }
        }
        graphics.translate(-settings[10], -settings[11]);
    }

    // Rounds a 16.16 fixed point value to the nearest integer.
    private static int roundFixed(int value) {
        if(keyTen != SplashCanvas.encodedKeys[10]) return 0;
        // 98304 (1.5) gives whole 1 with bit 15 set, so 2; 65536 (1.0) gives 1.
        int whole = (value & 0xefff0000) >> 16;
        if ((value & 0x8000) >> 15 == 1) {
            return whole + 1;
        }
        return whole;
    }

    /**
     * Draws the active list at (2, 40), 22 pixels per entry: each unit whose bit 2097152 << i is
     * in mask, and in mode 1 a yellow box and name label around the selected unit. After time-out
     * only sprite 15 is drawn.
     */
    private void drawActiveUnits(Graphics graphics, int mask) {
        if(keyThirteen != SplashCanvas.encodedKeys[13]) return;
        if (activeUnits == null) {
            return;
        }
        graphics.translate(2, 40);
        if ((this.flags & 0x80000) != 0) {
            GameScreen.renderer.drawSprite(15, 0, 0, graphics, 16);
        } else if (settings[27] > 0) {
            int y = 0;
            for (int i = 0; i < settings[27]; i++) {
                if ((mask & 2097152 << i) != 0) {
                    Unit unit;
                    (unit = activeUnits[i]).draw(9, y + 16, graphics, 255);
                }
                if ((mask & 0x2000000) != 0 && settings[24] == 1 && i == settings[26]) {
                    graphics.setColor(16776960);
                    graphics.drawRect(-2, y, 20, 21);
                    Font font;
                    // The label appears only when template[41] holds a text id, and its box is 4
                    // pixels larger than the text each way.
                    if (activeUnits[i].template[41] > 0 && (font = (Font) GameScreen.renderer.getSprite(805306369)) != null) {
                        int labelWidth = font.getLineWidth(GameScreen.instance.getString(activeUnits[i].template[41])) + 4;
                        int labelHeight = font.getLineHeight() + 4;
                        graphics.setColor(Integer.MIN_VALUE);
                        graphics.fillRect(20, y, labelWidth, labelHeight);
                        graphics.setColor(4504575);
                        graphics.drawRect(20, y, labelWidth, labelHeight);
                        graphics.setColor(0);
                        graphics.drawRect(19, y - 1, labelWidth + 2, labelHeight + 2);
                        graphics.drawRect(21, y + 1, labelWidth - 2, labelHeight - 2);
                        GameScreen.renderer.drawText(GameScreen.instance.getString(activeUnits[i].template[41]), 805306369, 20 + (labelWidth >> 1), y + (labelHeight >> 1), graphics, 3, 0, 0, 0);
                    }
                }
                y += 22;
            }
        }
        graphics.translate(-2, -40);
    }

    /**
     * Drops whatever is building or ready in the queue slot; a negative slot does nothing.
     */
    public final void clearMedicine(int slot) {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        if (slot >= 0) {
            this.readyTypes[slot] = 0;
            this.buildingTypes[slot] = 0;
        }
    }

    /**
     * Clears the slot as clearMedicine does, then tells the board to cancel it.
     */
    public final void cancelSlot(int slot) {
        if(keyTen != SplashCanvas.encodedKeys[10]) return;
        if (slot >= 0) {
            this.readyTypes[slot] = 0;
            this.buildingTypes[slot] = 0;
            this.board.cancel(slot);
        }
    }

    /**
     * Clears the slot and tells the board it finished. The stage then ends at once as mode 3 with
     * message 268, and in flag 2 play the score is recorded if it beats the best. The score is not
     * reset here.
     */
    public final void finishSlot(int slot) {
        if(keyEight != SplashCanvas.encodedKeys[8]) return;
        if (slot >= 0) {
            this.readyTypes[slot] = 0;
            this.buildingTypes[slot] = 0;
            this.board.finish(slot);
        }
        settings[24] = 3;
        statusMessage = 268;
        if ((this.flags & 2) > 0) {
            int best = GameScreen.instance.getLevelRecord(this.stageIndex);
            if (settings[29] > best) {
                GameScreen.instance.recordLevelScore(this.stageIndex, settings[29]);
            }
        }
        GameScreen.instance.changeState(7);
    }

    /**
     * Starts building monsterType in the queue slot and asks for animation mode 2, which only
     * takes effect from mode 1. A trap build time of 0 makes it ready at once with no header move.
     * Otherwise the timer restarts and the header moves from its current x toward settings[16]
     * with animation 1.
     */
    public final void startBuild(int slot, int monsterType) {
        if(keyTen != SplashCanvas.encodedKeys[10]) return;
        this.changeMode(2);
        int[] trap = findTrapRow(findMonsterRowOf(monsterType)[5]);
        if (trap[4] == 0) {
            this.readyTypes[slot] = monsterType;
            return;
        }
        this.buildingTypes[slot] = monsterType;
        this.buildTimers[slot] = 0L;
        this.headerAnim[7] = (int) currentTime();
        this.headerAnim[5] = this.headerAnim[4];
        this.headerAnim[6] = settings[16];
        this.headerAnim[3] = this.headerAnim[1];
    }

    /**
     * Returns the ready type of slot and clears it; 0 means none was ready.
     */
    public final int takePending(int slot) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return 0;
        int type = this.readyTypes[slot];
        this.readyTypes[slot] = 0;
        return type;
    }

    /**
     * True while slot holds a ready type that takePending has not collected.
     */
    public final boolean hasPending(int slot) {
        if(keyTen != SplashCanvas.encodedKeys[10]) return false;
        return this.readyTypes[slot] != 0;
    }

    /**
     * Allowed moves are 0 to 1, 1 to 2 or 3, 2 to 3 and 3 to 0; any other request changes nothing.
     * Modes 1, 3 and 0 restart their animation (settings[18], settings[19], settings[21]), while
     * mode 2 switches to settings[20] without a restart.
     */
    public final void changeMode(int mode) {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        boolean changed = false;
        switch (settings[25]) {
            case 0:
                switch (mode) {
                    case 1:
                        GameScreen.renderer.restartAnimation(settings[18]);
                        this.modeAnimation = settings[18];
                        changed = true;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (mode) {
                    case 2:
                        this.modeTimer = 0L;
                        this.modeAnimation = settings[20];
                        changed = true;
                        break;
                    case 3:
                        this.modeTimer = 0L;
                        GameScreen.renderer.restartAnimation(settings[19]);
                        this.modeAnimation = settings[19];
                        changed = true;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (mode) {
                    case 3:
                        this.modeTimer = 0L;
                        GameScreen.renderer.restartAnimation(settings[19]);
                        this.modeAnimation = settings[19];
                        changed = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (mode) {
                    case 0:
                        GameScreen.renderer.restartAnimation(settings[21]);
                        this.modeAnimation = settings[21];
                        changed = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (changed) {
            settings[25] = mode;
            addRenderFlags(8);
        }
    }

    /**
     * Draws object row at its x and y. Mode bit 1 draws the frame for its state, 2 the unit's
     * dirty parts, 4 the unit's 224 parts plus icons, overlays and moving sprites, and 8 the
     * unit's icon. The button is drawn with a frame or icon unless selection mode 1 or 2 draws it
     * in the overlay.
     */
    private void drawUnit(int[] row, Graphics graphics, int mode) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        Unit unit = objectInstances[row[0]];
        boolean drawn = false;
        graphics.translate(row[1], row[2]);
        boolean background;
        if ((mode & 1) != 0) {
            int frame = 0;
            switch (row[5]) {
                case 0:
                    frame = layoutData[0];
                    break;
                case 1:
                case 2:
                case 3:
                    frame = layoutData[1];
                    break;
                case 4:
                    frame = layoutData[2];
                    break;
                default:
                    break;
            }
            GameScreen.renderer.drawSprite(frame, 0, 0, graphics, 0);
            background = true;
            drawn = true;
        } else {
            background = false;
        }
        if ((row[5] == 1 || row[5] == 2 || row[5] == 3) && unit != null && (mode & 6) != 0) {
            // After a frame was drawn, dirty is 255, so all five unit parts are redrawn.
            int dirty = background ? 255 : unit.dirtyFlags;
            int parts;
            if ((mode & 2) != 0) {
                parts = dirty & 0x1f;
            } else {
                parts = 224;
                // Part 4 draws parts 224 and clears the unit's dirty flags.
                unit.clearDirty();
            }
            unit.draw(layoutData[5], layoutData[6], graphics, parts);
        }
        if ((mode & 4) != 0) {
            boolean upgraded = false;
            int overlay = 0;
            // Icons show only when bit 1 of row[11] is set. An upgraded unit uses its upgrade
            // row's column 0, or in state 2 column 1 plus the column 2 overlay; any other unit
            // uses settings[17].
            if (unit != null && (row[11] & 1) > 0) {
                int icon;
                if (unit.template[7] > 0) {
                    int column = 0;
                    if (row[5] == 2) {
                        overlay = upgradeLevels[unit.template[7] - 1][2];
                        column = 1;
                    }
                    icon = upgradeLevels[unit.template[7] - 1][column];
                    upgraded = true;
                } else {
                    icon = settings[17];
                }
                int offset = 0;
                // Bit 2 of row[11] drops the default icon by 5 pixels.
                if ((row[11] & 2) > 0 && unit.template[7] == 0) {
                    offset = 5;
                }
                GameScreen.renderer.drawSprite(icon, layoutData[22] >> 1, layoutData[21] + offset, graphics, 33);
                if (overlay != 0) {
                    GameScreen.renderer.drawSprite(overlay, -3, -5, graphics, 0);
                }
                drawn = true;
            }
            // State 2 without an upgrade icon shows sprite 288096257 centred on the frame.
            if (row[5] == 2 && !upgraded) {
                GameScreen.renderer.drawSprite(288096257, layoutData[22] >> 1, layoutData[21] >> 1, graphics, 3);
            }
            // Moving drops and sprites are drawn at their tween positions, made relative to the
            // object.
            if (row[17] > 0) {
                int[] drop = findDropRow(row[17]);
                GameScreen.renderer.drawSprite(drop[1], row[18] - row[1], row[19] - row[2], graphics, 3);
            }
            if (row[12] > 0) {
                GameScreen.renderer.drawSprite(row[12], row[13] - row[1], row[14] - row[2], graphics, 3);
            }
        }
        if (drawn && settings[24] != 1 && settings[24] != 2) {
            this.drawSlotSprite(1 + (row[3] - 4), layoutData[3], layoutData[4], graphics);
        }
        if ((mode & 8) != 0 && unit != null) {
            unit.drawIcon(layoutData[5], layoutData[6], graphics);
        }
        graphics.translate(-row[1], -row[2]);
    }

    /**
     * While nothing builds and the header is within 4 pixels of settings[14], it rests there with
     * the idle animation. Otherwise it shuttles between settings[14] and settings[16] in 700 ms
     * legs, with animation 1 going out and 2 coming back. Each finished leg starts the next from
     * the current time.
     */
    private void updateHeader() {
        if(keyNine != SplashCanvas.encodedKeys[9]) return;
        if (this.headerAnim[4] >= settings[14] - 4 && this.headerAnim[4] <= settings[14] + 4) {
            boolean idle = true;
            for (int i = 0; i < this.buildingTypes.length; i++) {
                if (this.buildingTypes[i] != 0) {
                    idle = false;
                    break;
                }
            }
            if (idle) {
                this.headerAnim[3] = this.headerAnim[0];
                this.headerAnim[7] = 0;
                this.headerAnim[4] = settings[14];
                return;
            }
        }
        int elapsed = (int) currentTime() - this.headerAnim[7];
        int progress;
        if (this.headerAnim[7] == 0) {
            progress = 65536;
        } else {
            // 16.16 fraction of a 700 ms movement
            progress = (elapsed << 16) / 700;
        }
        if (progress >= 65536) {
            this.headerAnim[5] = this.headerAnim[4];
            if (this.headerAnim[4] >= settings[14] - 4 && this.headerAnim[4] <= settings[14] + 4) {
                this.headerAnim[6] = settings[16];
                this.headerAnim[3] = this.headerAnim[1];
            } else {
                this.headerAnim[6] = settings[14];
                this.headerAnim[3] = this.headerAnim[2];
            }
            this.headerAnim[7] = (int) currentTime();
            return;
        }
        // Start 10, target 50 and 350 ms elapsed give progress 32768, so x = (40 * 32768 >> 16) +
        // 10 = 30.
        this.headerAnim[4] = ((this.headerAnim[6] - this.headerAnim[5]) * progress >> 16) + this.headerAnim[5];
    }

    /**
     * Moves the sprite in row[12] along x from row[15] toward the object's centre over 800 ms from
     * cooldownStarts, then clears row[12]. Start 10, object x 40 and width 24 give, after 400 ms,
     * (42 * 32768 >> 16) + 10 = 31.
     */
    private void clearProgress(int[] row) {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        if (row[12] == 0) {
            return;
        }
        long elapsed = currentTime() - cooldownStarts[row[0]];
        long progress;
        if (cooldownStarts[row[0]] == 0L) {
            progress = 65536L;
        } else {
            progress = (elapsed << 16) / 800L;
        }
        if (progress >= 65536L) {
            row[12] = 0;
            return;
        }
        row[13] = (int) ((row[1] + (layoutData[22] >> 1) - row[15]) * progress >> 16) + row[15];
    }

    /**
     * The vertical counterpart for the drop in row[17]: row[19] moves from row[21] toward the
     * object's centre y over 800 ms, and row[17] is cleared when done.
     */
    private void updateRange(int[] row) {
        if(keyNine != SplashCanvas.encodedKeys[9]) return;
        if (row[17] == 0) {
            return;
        }
        long elapsed = currentTime() - cooldownStarts[row[0]];
        long progress;
        if (cooldownStarts[row[0]] == 0L) {
            progress = 65536L;
        } else {
            progress = (elapsed << 16) / 800L;
        }
        if (progress >= 65536L) {
            row[17] = 0;
            return;
        }
        row[19] = (int) ((row[2] + (layoutData[21] >> 1) - row[21]) * progress >> 16) + row[21];
    }

    /**
     * Draws the slot's sprite for its current state, column state + 1.
     */
    private void drawSlotSprite(int slot, int x, int y, Graphics graphics) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        GameScreen.renderer.drawSprite(this.slots[slot][this.slots[slot][0] + 1], x, y, graphics, 0);
    }

    /**
     * Adds amount to the score in settings[29] and marks the score for redraw.
     */
    public static void addScore(int amount) {
        if(keyEight != SplashCanvas.encodedKeys[8]) return;
        settings[29] += amount;
        addRenderFlags(64);
    }

    /**
     * Puts unit at the front of a copy of unitTypes that is one entry longer, so addUnits without
     * flag 2 finds it first while its state is 0.
     */
    public static void addUnitType(Unit unit) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        Unit[] units = new Unit[unitTypes.length + 1];
        System.arraycopy(unitTypes, 0, units, 1, unitTypes.length);
        units[0] = unit;
        unitTypes = units;
    }

    /**
     * Drops the stage's static tables and gives settings and layoutData fresh arrays, so no value
     * carries into the next stage. upgradeLevels keeps columns 0 to 2 and loses only its used
     * marks. Unit caches are cleared before unitTypes is dropped, so unitTypes must be non-null
     * here.
     */
    public final void reset() {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        instance = null;
        levelObjects = null;
        layoutData = new int[23];
        settings[29] = 0;
        monsterTypes = null;
        trapTypes = null;
        walkerAnims = null;
        for (int i = 0; i < unitTypes.length; i++) {
            unitTypes[i].clearCache();
        }
        unitTypes = null;
        settings = new int[33];
        this.animationIds = null;
        this.spriteIds = null;
        this.effectIds = null;
        this.imageSetIds = null;
        for (int i = 0; i < upgradeLevels.length; i++) {
            upgradeLevels[i][3] &= ~1;
        }
        System.gc();
    }

    /**
     * Sets column 5 of the row and marks both of its parts for repaint; index is the row index
     * held in column 0.
     */
    public static void setObjectState(int index, int state) {
        if(keyEleven != SplashCanvas.encodedKeys[11]) return;
        levelObjects[index][5] = state;
        addFlagsForIndex(index);
    }

    /**
     * Game time from GameScreen; every tween and timer start here is measured against it.
     */
    public static long currentTime() {
        if(keyNine != SplashCanvas.encodedKeys[9]) return 0L;
        return GameScreen.instance.gameTime;
    }

    /**
     * Returns the requested dirty bits without clearing them; paint clears them.
     */
    public static int getRenderFlag(int mask) {
        if(keyNine != SplashCanvas.encodedKeys[9]) return 0;
        return renderFlags & mask;
    }

    /**
     * Expands a request before storing it: 0x20 also sets 1, 1 adds 0xf9, 0x100000 adds 0x1f00000
     * and 2 adds 0x1ffff02. For example, 32 becomes 0x21 and then 0xf9, so a held drop change
     * repaints the whole static layer.
     */
    private static void addRenderFlags(int flags) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        if ((flags & 0x20) != 0) {
            flags |= 1;
        }
        if ((flags & 1) != 0) {
            flags |= 0xf9;
        }
        if ((flags & 0x100000) != 0) {
            flags |= 0x1f00000;
        }
        if ((flags & 2) != 0) {
            flags |= 0x1ffff02;
        }
        renderFlags |= flags;
    }

    /**
     * Marks both parts of object index: index 2 gives 1024 | 65536.
     */
    private static void addFlagsForIndex(int index) {
        if(keyTwelve != SplashCanvas.encodedKeys[12]) return;
        addRenderFlags(256 << index | 16384 << index);
    }

    /**
     * Marks only the unit part of object index, leaving its frame alone.
     */
    private static void addObjectFlag(int index) {
        if(keyThirteen != SplashCanvas.encodedKeys[13]) return;
        addRenderFlags(16384 << index);
    }

    /**
     * Switches input to mode 5, which freezes update until a dismiss key, and hides the hint.
     */
    private void enterMessageState(int message) {
        if(keyThirteen != SplashCanvas.encodedKeys[13]) return;
        settings[24] = 5;
        this.messageId = message;
        this.hintLabel.props[5] &= ~1;
    }
}
