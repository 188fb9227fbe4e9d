/*
 * Plays level 0 and walks the pause menu, checking GameScreen.state (1 pause menu, 4 exit prompt,
 * 6 playing) and GameScreen.menuIndex. It opens the menu with either soft key, cancels the
 * back-to-menu and exit prompts with SOFT_LEFT, confirms back to the menu with SOFT_RIGHT, and
 * ends by confirming the exit. Because the exit ends the MIDlet, the class starts a run of its
 * own.
 */
package game.platformer;

import static game.platformer.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13 of JOBS.md; its exit ends the MIDlet, so it has a run of its own. */
public class PauseMenuTest {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void job13PauseMenuContinuesGoesBackToTheMenuAndExits() throws InterruptedException {
        toMainMenu();
        play(0);
        press(SOFT_RIGHT);
        assertEquals(1, GameScreen.state);
        awaitShows("continue", arrows(text(0)), 64, 106, 17);
        await("title", () -> shows(text(11), 64, 80, 17, Draw.titleFont));
        // levelTime staying the same over 300 ms shows that the level does not advance while the
        // menu is open.
        int frame = midlet.screen.levelTime;
        Thread.sleep(300);
        assertEquals("the game stands still", frame, midlet.screen.levelTime);

        // Index 1 is the sound entry, and index 2 is passed over, so two RIGHTs land on 3.
        press(RIGHT, RIGHT);
        assertEquals("sound, then past the disabled entry", 3, GameScreen.menuIndex);
        awaitShows("back to menu", arrows(text(37)), 64, 106, 17);
        press(FIRE);
        awaitShows("prompt", text(38), 64, 80, 17);
        press(SOFT_LEFT);
        assertEquals(1, GameScreen.state);
        press(RIGHT, FIRE);
        assertEquals(4, GameScreen.state);
        awaitShows("exit prompt", text(13), 64, 80, 17);
        // RIGHT wraps from the last entry, the exit, to 0 (continue).
        press(SOFT_LEFT, RIGHT);
        assertEquals(0, GameScreen.menuIndex);
        press(FIRE);
        assertEquals(6, GameScreen.state);
        assertFalse(midlet.screen.keyState.paused);
        frames(3);

        // SOFT_LEFT also opens the pause menu. From 0, two LEFTs wrap to the last entry and then
        // step back to 3.
        press(SOFT_LEFT, LEFT, LEFT);
        assertEquals(3, GameScreen.menuIndex);
        press(FIRE, SOFT_RIGHT);
        assertTrue(midlet.menu != null && midlet.menu.stage == 2);

        play(0);
        // LEFT from 0 wraps to the exit entry.
        press(SOFT_RIGHT, LEFT, FIRE);
        assertEquals(4, GameScreen.state);
        keypad().keyPressed(SOFT_RIGHT);
        await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
