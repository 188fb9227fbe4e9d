/*
 * All tests share one MIDlet started once, so records written in one test stay for the next. Each
 * test begins at the main menu and is taken back there afterwards. Record 3 holds the five
 * high-score ints and record 2 the unlocked level byte.
 */
package game.platformer;

import static game.platformer.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** High score insertion, level unlocking and losing a life, played through the game. */
public class GameRulesTest {

    private static final int[] TABLE = {25000, 10000, 5000, 2500, 1500};

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Before
    public void mainMenu() {
        toMainMenu();
    }

    @After
    public void backToMenu() {
        leaveGame();
        toMainMenu();
    }

    // Game over with the given score; -6 then runs the score check.
    private static void scoreCheck(int score) {
        // The table is seeded first, so the score is checked against known entries.
        inUi(() -> Storage.writeInts((byte) 3, TABLE));
        play(0);
        gameOver(score);
        // From game over (state 2), soft-left leaves for the menu that runs the score check.
        press(SOFT_LEFT);
        await("score check", () -> midlet.menu != null);
    }

    @Test
    public void aScoreThatOnlyTiesTheLastEntryIsNotEntered() {
        // 1500 only equals the fifth entry, so the menu goes straight to stage 2 and the table
        // stays as seeded.
        scoreCheck(1500);
        assertEquals("no name entry", 2, midlet.menu.stage);
        assertArrayEquals(TABLE, Storage.readInts(3, 5));
    }

    @Test
    public void finishingALevelNeverLowersTheUnlockedLevel() {
        unlock(3);
        play(0);
        // Positions are pixels shifted left by 7. Seven pixels before the map's right edge is
        // enough to complete the level.
        inUi(() -> actors().posX[0] = TileMap.mapPixelWidth - 7 << 7);
        await("level complete", () -> GameScreen.state == 10);
        press(SOFT_LEFT);
        await("level 2", () -> GameScreen.state == 13);
        // Level 1 was finished, yet the stored 3 is kept.
        assertEquals(3, Storage.readBytes(2, 1)[0]);
    }

    @Test
    public void runningOutOfTimeCostsALife() {
        play(0);
        int lives = GameScreen.lives;
        // With one unit of time left, the next tick runs out the clock.
        inUi(() -> GameScreen.timeLeft = 1);
        await("life lost", () -> GameScreen.state == 14);
        assertEquals(lives - 1, GameScreen.lives);
    }
}
