package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.POUND;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.STAR;
import static unnamed.Phone.UP;
import static unnamed.Phone.choose;
import static unnamed.Phone.get;
import static unnamed.Phone.mainMenu;
import static unnamed.Phone.press;
import static unnamed.Phone.top;
import static unnamed.Phone.waitFor;
import static unnamed.Phone.waitMenu;


import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Choosing a stage, playing it to a result, pausing, the tutorial. */
@RunWith(Phone.class)
public class StageTest {

    /**
     * Play opens the intro of stage 0 with its name, text, target and record while it
     * loads; Start plays it. After the code "all records", the grid moves through passed stages
     * (the labels follow the cell) and fire opens the intro of the chosen one.
     */
    @Test
    public void playAndGridOpenTheIntroThenStartPlay() {
        mainMenu();
        choose(9);
        intro(0);
        assertEquals(198, top().findByType(5)[1].props[8]);
        start();
        assertEquals(GameScreen.getLevelTarget(0), Session.settings[1]);
        press(POUND, '9', '2', '5', '5', RIGHT_SOFT);
        waitMenu(300);
        choose(12);
        waitMenu(210);
        choose(44);
        waitMenu(230);
        UiNode[] labels = top().findByType(5);
        int level = labels[0].props[8] - 229;
        press(LEFT);
        assertEquals(level - 1, labels[0].props[8] - 229);
        assertEquals("" + GameScreen.getLevelTarget(level - 1), labels[1].text.toString());
        assertEquals("10000", labels[2].text.toString());
        press(FIRE);
        intro(level - 1);
    }

    /**
     * On stage 1 a listed patient is put in a bed (left, up, 4), the nurse examines (4),
     * takes the order to the desk (4, 1), fetches the medicine (1) and treats (4): the score rises
     * at the exam and at the treatment. The forced win shows 400, saves the record and opens stage
     * 2; next plays it; the clock code ends it in a loss (410), whose retry reopens its intro.
     */
    @Test
    public void treatmentScoresThenWinSavesAndUnlocksAndTimeUpLoses() {
        mainMenu();
        GameScreen.instance.recordLevelScore(0, 100);
        choose(9);
        intro(1);
        start();
        waitFor("a listed patient", () -> Session.settings[27] > 0);
        press(LEFT, DOWN, UP, '4');
        int[] bed = Session.findLevelObject('4', 1);
        waitFor("the patient in bed 4", () -> bed[5] == 1 && Session.objectInstances[bed[0]] != null);
        Unit patient = Session.objectInstances[bed[0]];
        press('4');
        waitFor("the exam scored", () -> Session.settings[29] > 0 && patient.state == 3);
        press('4');
        idle();
        press('1');
        waitFor("the medicine made", () -> Session.instance.hasPending(bed[0]));
        press('1');
        idle();
        int examined = Session.settings[29];
        press('4');
        waitFor("the treatment scored", () -> Session.settings[29] > examined);
        press(POUND, '9', '9', '4', '6');
        waitMenu(400);
        assertEquals(Session.settings[1], GameScreen.instance.getLevelRecord(1));
        assertTrue(GameScreen.instance.isUnlocked(2));
        press(FIRE);
        intro(2);
        start();
        press(POUND, '2', '5', '6', '7');
        waitMenu(410);
        assertEquals(0, Session.settings[29]);
        press(FIRE);
        intro(2);
    }

    /**
     * A patient whose health runs out (code 3484) ends the stage from inside its update:
     * stage 1 on 410 with message 268, the bonus night shift on 415; the first item of each
     * result screen loads the stage again.
     */
    @Test
    public void aLostPatientEndsTheStageOnItsResultScreen() {
        mainMenu();
        GameScreen.instance.recordLevelScore(0, 100);
        choose(9);
        intro(1);
        start();
        losePatient();
        waitMenu(410);
        assertEquals(268, Session.statusMessage);
        press(FIRE);
        intro(1);
        press(RIGHT_SOFT);
        waitMenu(210);
        choose(45);
        waitMenu(240);
        press(FIRE);
        waitMenu(220);
        waitFor("the stage loaded", () -> (Integer) get(GameScreen.instance, "waitState") == -1);
        start();
        losePatient();
        waitMenu(415);
        press(FIRE);
        waitMenu(220);
    }

    /**
     * The right soft key in play opens 300 and stops the clock; resume returns to play with
     * the clock where it was, and it runs again; menu leaves the stage for the main menu.
     */
    @Test
    public void pauseStopsTheClockResumeKeepsItMenuLeaves() throws Exception {
        mainMenu();
        GameScreen.instance.recordLevelScore(0, 100);
        choose(9);
        intro(1);
        start();
        int full = Session.settings[28];
        waitFor("the clock to run", () -> Session.settings[28] < full - 500);
        press(RIGHT_SOFT);
        waitMenu(300);
        int paused = Session.settings[28];
        Thread.sleep(600);
        assertEquals(paused, Session.settings[28]);
        press(FIRE);
        waitMenu(0);
        assertTrue("clock kept", Session.settings[28] <= paused && Session.settings[28] > paused - 300);
        waitFor("the clock to run", () -> Session.settings[28] < paused - 300);
        press(RIGHT_SOFT);
        waitMenu(300);
        choose(12);
        waitMenu(210);
        assertEquals(null, Session.instance);
    }

    /**
     * Stage 0 shows its steps in the hint box: a wrong key keeps the step, 5 and left close
     * theirs (left also opens the list), 4 puts the patient in bed and hides the box until the
     * nurse's exam brings the next step back; after 5, the order taken to the desk (4, 1) brings
     * the long step of the ready medicine, which scrolls with down and up and closes on fire.
     */
    @Test
    public void tutorialStepsAdvanceOnTheirKeyOrEventAndScroll() {
        mainMenu();
        choose(9);
        intro(0);
        start();
        Session s = Session.instance;
        assertTrue((s.flags & 1) != 0);
        hint(300);
        press('4');
        hint(300);
        press('5');
        hint(301);
        press(LEFT);
        hint(302);
        assertEquals(1, Session.settings[24]);
        press('4');
        int[] bed = Session.findLevelObject('4', 1);
        waitFor("the patient in bed 4", () -> bed[5] == 1 && (s.flags & 0x20000) == 0);
        press('4');
        waitFor("the exam's step", () -> (s.flags & 0x20000) != 0);
        hint(303);
        press('5');
        waitFor("the box hidden", () -> (s.flags & 0x20000) == 0);
        press('4');
        idle();
        press('1');
        waitFor("the medicine's step", () -> (s.flags & 0x20000) != 0);
        hint(304);
        // The phone without a display paints nothing: one frame is drawn here, as the screen would.
        GameScreen.instance.paint(Image.createImage(176, 220).getGraphics());
        assertTrue("the long text overflows", (s.flags & 0x40000) != 0);
        press(DOWN);
        assertEquals(1, s.scrollLine);
        press(UP);
        assertEquals(0, s.scrollLine);
        press(FIRE);
        assertTrue("box hidden", (s.flags & 0x20000) == 0);
    }

    /** Puts a listed patient in bed 4 and runs its health out with the code 3484. */
    private static void losePatient() {
        waitFor("a listed patient", () -> Session.settings[27] > 0);
        press(LEFT, '4');
        int[] bed = Session.findLevelObject('4', 1);
        waitFor("the patient in bed 4", () -> bed[5] == 1 && Session.objectInstances[bed[0]] != null);
        press(POUND, '3', '4', '8', '4', '1', '0', '0', STAR);
    }

    /** The hint box shows the step of text <code>id</code>. */
    private static void hint(int id) {
        Session s = Session.instance;
        int[][] steps = (int[][]) get(s, "tutorialSteps");
        assertTrue("box shown", (s.flags & 0x20000) != 0);
        assertEquals(id, steps[(Integer) get(s, "tutorialStep")][0]);
    }

    /** Waits for the intro of stage <code>level</code>, checks its labels, waits for the load. */
    private static void intro(int level) {
        waitMenu(220);
        UiNode[] labels = top().findByType(5);
        assertTrue("shown while loading", (Integer) get(GameScreen.instance, "waitState") != -1);
        assertEquals(level, GameScreen.selectedLevel);
        assertEquals(229 + level, labels[0].props[8]);
        assertEquals("" + GameScreen.getLevelTarget(level), labels[2].text.toString());
        assertEquals("" + GameScreen.instance.getLevelRecord(level), labels[3].text.toString());
        waitFor("the stage loaded", () -> (Integer) get(GameScreen.instance, "waitState") == -1);
    }

    private static void start() {
        press(LEFT_SOFT);
        waitFor("play", () -> GameScreen.instance.screenState == 6 && Session.instance != null);
        waitMenu(0);
    }

    /** Waits until the nurse stands idle; no tile of her walks may be a blocked one. */
    private static void idle() {
        TileMap nurse = Session.instance.board;
        boolean[] blocked = (boolean[]) get(TileMap.class, "blocked");
        waitFor("the nurse idle", () -> {
            int[] path = (int[]) get(nurse, "path");
            for (int i = 0; path != null && i < path.length; i++) {
                assertTrue("walks over a blocked tile", !blocked[path[i]]);
            }
            return nurse.getCarried() == 0 && path == null && (Integer) get(nurse, "acting") == 0;
        });
    }
}
