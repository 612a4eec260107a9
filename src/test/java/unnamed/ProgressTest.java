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
import static unnamed.Phone.choose;
import static unnamed.Phone.get;
import static unnamed.Phone.mainMenu;
import static unnamed.Phone.press;
import static unnamed.Phone.top;
import static unnamed.Phone.waitFor;
import static unnamed.Phone.waitMenu;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The local high scores, the reset of progress and the name entry. */
@RunWith(Phone.class)
public class ProgressTest {

    private static final String DEFAULT_TABLE = "1 Dr. Grey 120000|2 Nurse Joy 110000|3 Dr. Carter 100000|"
            + "4 Dr. Ross 90000|5 Nurse Hathaway 80000|6 Dr. Kovac 70000|7 Dr. Green 60000|"
            + "8 Nurse Lewis 50000|9 Dr. Benton 40000|10 Dr. Weaver 30000|";

    /**
     * The default table on the first start; the code "all records" (#9255) puts the total
     * of the 28 records under the player's name, every other name kept; the table is kept
     * across a restart.
     */
    @Test
    @Phone.Setup(starts = 2)
    public void highScoresShowDefaultsThenPlayerTotalKeptAcrossStarts() {
        String withTotal = "1 Player 280000|2 Dr. Grey 120000|3 Nurse Joy 110000|4 Dr. Carter 100000|5 Dr. Ross 90000|"
                + "6 Nurse Hathaway 80000|7 Dr. Kovac 70000|8 Dr. Green 60000|9 Nurse Lewis 50000|"
                + "10 Dr. Benton 40000|";
        mainMenu();
        choose(47);
        waitMenu(615);
        if (Phone.start() == 0) {
            assertEquals(DEFAULT_TABLE, rows());
            press(POUND, '9', '2', '5', '5', LEFT_SOFT);
            waitMenu(210);
            choose(47);
            waitMenu(615);
        }
        assertEquals(withTotal, rows());
    }

    /**
     * Reset from the main menu clears the records of stages 0-27 (28-30 kept), shows 130,
     * then 451, whose Play starts stage 0, open again; stage 1 is closed.
     */
    @Test
    public void resetClearsRecordsAndReopensStageZero() {
        mainMenu();
        for (int i = 0; i < 31; i++) {
            GameScreen.instance.recordLevelScore(i, 10000);
        }
        assertTrue(GameScreen.instance.isUnlocked(20));
        choose(49);
        waitMenu(250);
        choose(6);
        waitMenu(130);
        assertFalse(GameScreen.instance.isUnlocked(0));
        press(RIGHT_SOFT);
        waitMenu(451);
        press(LEFT_SOFT);
        waitMenu(220);
        assertEquals(0, GameScreen.selectedLevel);
        for (int i = 0; i < 31; i++) {
            assertEquals("record " + i, i < 28 ? 0 : 10000, GameScreen.instance.getLevelRecord(i));
        }
        assertTrue(GameScreen.instance.isUnlocked(0));
        assertFalse(GameScreen.instance.isUnlocked(1));
    }

    /**
     * The name box of 130: a key pressed again cycles its letters and digit and wraps,
     * the same key after a pause or after RIGHT starts a new letter, LEFT deletes, OK saves.
     */
    @Test
    public void nameEntryMultiTapsAdvancesAndDeletes() throws Exception {
        mainMenu();
        choose(49);
        waitMenu(250);
        choose(6);
        waitMenu(130);
        UiNode box = top().findByType(10)[0];
        press('2', '2');
        assertEquals("B", box.text.toString());
        waitFor("the pause advance", () -> box.props[8] > box.text.length());
        press('2', '2', '2', '2');
        assertEquals("B2", box.text.toString());
        press('2');
        assertEquals("BA", box.text.toString());
        press(RIGHT, '2');
        assertEquals("BAA", box.text.toString());
        press(LEFT, '3');
        assertEquals("BAD", box.text.toString());
        press(LEFT_SOFT);
        waitMenu(451);
        Method name = GameScreen.class.getDeclaredMethod("readPlayerName");
        name.setAccessible(true);
        assertEquals("BAD", name.invoke(GameScreen.instance));
    }

    /**
     * insertScore: a raised entry of the player moves up and the entry it passes is kept, even when
     * that one ties the player's old score; a lower score leaves the table; a new name drops the last.
     */
    @Test
    public void insertScoreMovesThePlayerUpAndLosesNoOne() throws Exception {
        Method insert = GameScreen.class.getDeclaredMethod("insertScore", ScoreTable.class, String.class, int.class);
        insert.setAccessible(true);
        ScoreTable table = table("A", 500, "B", 400, "C", 400);
        assertEquals(1, insert.invoke(null, table, "C", 450));
        assertEquals("A 500 C 450 B 400 ", text(table));
        assertEquals(-1, insert.invoke(null, table, "C", 450));
        assertEquals(-1, insert.invoke(null, table, "C", 300));
        assertEquals(0, insert.invoke(null, table, "D", 600));
        assertEquals("D 600 A 500 C 450 ", text(table));
    }

    /** The rows of the top menu's list as shown, each followed by '|'. */
    private static String rows() {
        StringBuilder s = new StringBuilder();
        for (UiNode row : top().findByType(7)[0].children) {
            s.append(row == null ? "" : row.text + "|");
        }
        return s.toString();
    }

    private static ScoreTable table(Object... rows) {
        ScoreTable t = new ScoreTable();
        t.count = rows.length / 2;
        t.names = new String[t.count];
        t.scores = new int[t.count];
        for (int i = 0; i < t.count; i++) {
            t.names[i] = (String) rows[2 * i];
            t.scores[i] = (Integer) rows[2 * i + 1];
        }
        return t;
    }

    private static String text(ScoreTable t) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < t.count; i++) {
            s.append(t.names[i]).append(' ').append(t.scores[i]).append(' ');
        }
        return s.toString();
    }
}
