/*
 * Runs the game's start under the Phone runner. It checks that the splash's decoded keys match the
 * values the game compares with, and that the sound question and two splash screens lead to main
 * menu 210. It also checks that a pause and resume before the game screen exists still reaches
 * that menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.mainMenu;
import static unnamed.Phone.press;
import static unnamed.Phone.waitFor;
import static unnamed.Phone.waitMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** The start, from the splash to the main menu. */
@RunWith(Phone.class)
public class StartTest {

    @Test
    public void splashDecodesKeysThenSoundQuestionSplashesAndMainMenu() {
        waitMenu(200);
        // The game's guards compare against the keys the splash decoded.
        int[] guards = {GameScreen.guard0, GameScreen.guard1, GameScreen.guard2, GameScreen.guard3,
            GameScreen.guard4, GameScreen.guard5, GameScreen.guard6, GameScreen.guard7};
        for (int i = 0; i < guards.length; i++) {
            assertEquals("key " + i, guards[i], SplashCanvas.encodedKeys[i]);
        }
        // Entries 18 and 19 are checked against UiNode's guards, not GameScreen's.
        assertEquals(UiNode.guard18, SplashCanvas.encodedKeys[18]);
        assertEquals(UiNode.guard19, SplashCanvas.encodedKeys[19]);
        press(FIRE);
        // The two splash screens, skipped with fire and with 5.
        for (int key : new int[] {FIRE, '5'}) {
            // Each key waits for a splash (screenState 1), so the second key is not spent on the
            // first screen.
            waitFor("a splash screen", () -> GameScreen.instance.screenState == 1);
            press(key);
        }
        waitMenu(210);
    }

    @Test
    public void pausedAndResumedDuringTheSplashStillStarts() throws Exception {
        // A null GameScreen.instance shows that the pause lands during the splash, before the game
        // screen is made.
        assertNull("still on the splash", GameScreen.instance);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        mainMenu();
    }
}
