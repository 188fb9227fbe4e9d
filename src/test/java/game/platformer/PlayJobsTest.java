/*
 * Checks level select and loading, sound switching, play mechanics, checkpoints, effects, level
 * ends and game over, each test starting from the main menu of one shared run. @After leaves any
 * game and returns to the menu, so a failing test does not strand the next one inside a level.
 * Tests reach into GameScreen statics and ActorManager arrays, changing them inside inUi. States
 * asserted include 5 (loading), 13 (level intro), 6 (playing), 10 (level complete), 11 (after the
 * sixth level) and 14 (life lost).
 */
package game.platformer;

import static game.platformer.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4, 7, 11, 12, 14 and 15 of JOBS.md, each from the main menu of one MIDlet run. */
public class PlayJobsTest {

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

    @Test
    public void job04LevelSelectOffersTheUnlockedLevelsAndLoadsOne() {
        // With three levels unlocked, the cursor starts on the highest, select 2.
        unlock(2);
        open(1);
        assertEquals(0x0E, midlet.menu.stage);
        assertEquals(2, midlet.menu.select);
        press(RIGHT);
        assertEquals("nothing past record 2", 2, midlet.menu.select);
        // LEFT stops at 0 instead of wrapping: 2, 1, 0, 0, then RIGHT gives 1. Wrapping would have
        // ended on 2.
        press(LEFT, LEFT, LEFT, RIGHT);
        assertEquals(1, midlet.menu.select);
        awaitShows("level 2", arrows(join(text(78), new byte[]{100, 2})), 64, 106, 17);
        awaitShows("title", text(43), 64, 15, 16);
        press(SOFT_RIGHT);
        assertNull(midlet.menu);
        boolean[] bar = {false};
        await("level intro", () -> {
            // A fixed pixel colour is sampled while state 5 lasts. The OR keeps any hit, because
            // loading is over before the intro state ends the wait.
            bar[0] |= GameScreen.state == 5 && (snapshot()[69 * 128 + 12] & 0xFFFFFF) == 6052521;
            return GameScreen.state == 13;
        });
        assertTrue("progress bar", bar[0]);
        assertEquals(8, GameScreen.loadStep);
        assertEquals(1, GameScreen.levelIndex);
        awaitShows("intro", join(text(78), new byte[]{100, 2}), 64, 15, 16);
        press(FIRE);
        assertEquals(6, GameScreen.state);
    }

    @Test
    public void job07SoundSwitchesInTheMainMenuAndThePauseMenu() {
        assertTrue(PMIDlet.soundFlags[0]);
        open(4);
        // Both the live flag and the first boolean of record 1 must change, so the switch is
        // stored as well as applied.
        assertFalse(PMIDlet.soundFlags[0] || Storage.readBooleans(1, 3)[0]);
        await("music stops", () -> Sound.midiPlayers[0].getState() != Player.STARTED);
        awaitShows("off", arrows(text(5)), 64, 120, 16);
        press(FIRE);
        assertTrue(PMIDlet.soundFlags[0] && Storage.readBooleans(1, 3)[0]);
        await("music starts", () -> Sound.midiPlayers[0].getState() == Player.STARTED);
        play(0);
        // The level uses MIDI player 3.
        await("level music", () -> Sound.midiPlayers[3].getState() == Player.STARTED);
        // SOFT_RIGHT opens the pause menu, and RIGHT moves to its sound entry, index 1.
        press(SOFT_RIGHT, RIGHT);
        awaitShows("on", arrows(text(4)), 64, 106, 17);
        press(FIRE);
        assertFalse(PMIDlet.soundFlags[0] || Storage.readBooleans(1, 3)[0]);
        await("level music stops", () -> Sound.midiPlayers[3].getState() != Player.STARTED);
        awaitShows("off", arrows(text(5)), 64, 106, 17);
        press(FIRE);
        assertTrue(PMIDlet.soundFlags[0] && Storage.readBooleans(1, 3)[0]);
        await("level music again", () -> Sound.midiPlayers[3].getState() == Player.STARTED);
    }

    @Test
    public void job11RunSpinJumpRingsBoxEnemiesAndTheClock() {
        play(0);
        frames(3);
        assertEquals("a whole second before the first tick", 67, KeyState.remaining);
        ActorManager a = actors();
        await("the clock runs down", () -> GameScreen.timeLeft < 8);
        // The first wait lets the clock pass below 8 before the player starts moving.
        flatRunway();
        hold(RIGHT);
        await("run right, camera follows", () -> playerX() > 70 && GameScreen.cameraX > 0);
        hold(DOWN);
        await("spin", () -> a.state[0] == 11 && a.spinning);
        release(DOWN);
        release(RIGHT);
        standStill();
        int[] was = new int[3];
        // Takes the score, time and lives in the same UI step that places a pickup, so each change
        // is measured from that baseline.
        Runnable keep = () -> {
            was[0] = GameScreen.score;
            was[1] = GameScreen.timeLeft;
            was[2] = GameScreen.lives;
        };
        inUi(() -> {
            keep.run();
            // A tile 42 at the player: the checks find 5 points and 1 second.
            putAtPlayer(42, 0);
        });
        await("ring taken", () -> GameScreen.score != was[0]);
        assertEquals(was[0] + 5, GameScreen.score);
        assertEquals(was[1] + 1, GameScreen.timeLeft);
        inUi(() -> {
            keep.run();
            // A tile 43 at the player: the checks find 500 points and an extra life.
            putAtPlayer(43, 0);
        });
        await("box taken", () -> GameScreen.score != was[0]);
        assertEquals(was[0] + 500, GameScreen.score);
        assertEquals(was[2] + 1, GameScreen.lives);
        awaitShows("extra life", text(45), 64, 60, 17);

        int ground = a.posY[0];
        hold(FIRE);
        await("jump", () -> a.state[0] == 9 && a.posY[0] < ground);
        release(FIRE);
        inUi(() -> {
            keep.run();
            // The enemy is placed on the airborne player, so it is stomped: 150 points and 5
            // seconds.
            enemy(a, a.posX[0], a.posY[0]);
        });
        await("stomped", () -> !a.active[ENEMY]);
        assertEquals(was[0] + 150, GameScreen.score);
        assertEquals(was[1] + 5, GameScreen.timeLeft);

        standStill();
        inUi(() -> {
            // was[0] now holds the enemy's start x, 40 pixels right of the player in the same
            // 7-bit fixed point.
            was[0] = a.posX[0] + (40 << 7);
            enemy(a, was[0], a.posY[0]);
        });
        await("the enemy chases and hurts", () -> a.state[0] == 6);
        // A smaller x than its start shows that the enemy moved towards the player.
        assertTrue(a.posX[ENEMY] < was[0]);
        assertEquals(3, GameScreen.timeLeft);
    }

    // The last slot, which effects seldom reach.
    private static final int ENEMY = 29;

    // An enemy of type 1, thinking at once.
    private static void enemy(ActorManager a, int x, int y) {
        a.active[ENEMY] = true;
        ActorManager.actorType[ENEMY] = 1;
        a.posX[ENEMY] = x;
        a.posY[ENEMY] = y;
        a.velX[ENEMY] = 0;
        a.velY[ENEMY] = 0;
        a.timer[ENEMY] = 0;
        a.control[ENEMY] = 0;
        a.controlY[ENEMY] = 0;
        a.recoiling[ENEMY] = false;
    }

    @Test
    public void job12LosingALifeReloadsAtTheCheckpoint() {
        play(0);
        ActorManager a = actors();
        flatRunway();
        // The checkpoint tile 26 goes three columns right of the player, and running right reaches
        // it.
        int col = a.map.pixelToCol(playerX()) + 3;
        inUi(() -> putAtPlayer(26, 3));
        hold(RIGHT);
        await("checkpoint", () -> TileMap.checkpointCol == col);
        release(RIGHT);
        awaitShows("checkpoint message", text(48), 64, 60, 17);
        int lives = GameScreen.lives;
        openGap();
        await("life lost", () -> GameScreen.state == 14);
        assertEquals(lives - 1, GameScreen.lives);
        awaitShows("try again", text(47), 64, 60, 17);
        press(FIRE);
        await("reloaded", () -> GameScreen.state == 13);
        press(FIRE);
        // A reload puts the player in the middle of the checkpoint's 16-pixel column. Column 10
        // gives 10 * 16 + 8 = 168.
        assertEquals(col * 16 + 8, playerX());
    }

    // A death effect on a phone that plays effects (players standing in for the AMR ones the
    // emulator refuses), then the menu: its music replaces the level music and the effect.
    @Test
    public void job12TheMenuMusicStopsTheLevelMusicAfterAnEffect() throws Exception {
        Field field = Sound.class.getDeclaredField("effectPlayers");
        field.setAccessible(true);
        Object refused = field.get(null);
        boolean[] started = new boolean[2];
        Player[] effects = new Player[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            // Each proxy records start and stop in started[n]. getState is the one call answered
            // with a value, STARTED after start and PREFETCHED otherwise.
            effects[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                    (player, method, args) -> {
                        String name = method.getName();
                        if (name.equals("start") || name.equals("stop")) started[n] = name.equals("start");
                        return name.equals("getState") ? (started[n] ? Player.STARTED : Player.PREFETCHED) : null;
                    });
        }
        field.set(null, effects);
        try {
            play(0);
            await("level music", () -> Sound.midiPlayers[3].getState() == Player.STARTED);
            openGap();
            await("the death effect", () -> started[0]);
            leaveGame();
            await("menu music", () -> Sound.midiPlayers[0].getState() == Player.STARTED);
            assertFalse("effect stopped", started[0]);
            assertTrue("level music stopped", Sound.midiPlayers[3].getState() != Player.STARTED);
        } finally {
            // Puts back the players that were in the field, so later tests see the sound setup as
            // it was.
            field.set(null, refused);
        }
    }

    @Test
    public void job14LevelEndScoresTheTimeUnlocksTheNextAndEndsAfterTheSixth() {
        unlock(4);
        play(4);
        int[] was = new int[2];
        // Keeps the score and seconds left, then moves the player to the right edge. The
        // level-complete score then grows by 30 per second: 40 seconds left adds 1200.
        Runnable toTheEnd = () -> {
            was[0] = GameScreen.score;
            was[1] = GameScreen.timeLeft;
            actors().posX[0] = TileMap.mapPixelWidth - 7 << 7;
        };
        inUi(toTheEnd);
        await("level complete", () -> GameScreen.state == 10);
        assertEquals(was[0] + 30 * was[1], GameScreen.score);
        awaitShows("complete", text(44), 64, 63, 16);
        press(SOFT_LEFT);
        // Record 2 now holds level index 5, and record 1's third boolean turns true.
        assertEquals(5, Storage.readBytes(2, 1)[0]);
        assertTrue(Storage.readBooleans(1, 3)[2]);
        await("next level", () -> GameScreen.state == 13);
        assertEquals(5, GameScreen.levelIndex);
        press(FIRE);
        inUi(toTheEnd);
        await("sixth level complete", () -> GameScreen.state == 10);
        press(SOFT_LEFT);
        assertEquals(11, GameScreen.state);
        // Up to nine RIGHT presses, two frames apart, move on through state 11.
        for (int i = 0; i < 9 && GameScreen.state == 11; i++) {
            frames(2);
            press(RIGHT);
        }
        await("score check, then the menu", () -> midlet.menu != null);
        // After the sixth level, record 2 keeps 5, since no later level exists.
        assertEquals(5, Storage.readBytes(2, 1)[0]);
    }

    @Test
    public void job15GameOverEntersTheScoreAndTheName() {
        // The default table, with a marked name {1, 2, 3} in record 7, the name of fourth place.
        inUi(() -> {
            Storage.writeInts((byte) 3, new int[]{25000, 10000, 5000, 2500, 1500});
            Storage.writeBytes((byte) 7, new byte[]{1, 2, 3});
        });
        play(0);
        gameOver(5000);
        awaitShows("game over", text(12), 64, 80, 17);
        press(SOFT_LEFT);
        await("name entry", () -> midlet.menu != null && midlet.menu.stage == 10);
        // 5000 ties third place and goes below it, into fourth. 2500 moves to fifth, and 1500
        // drops out.
        assertArrayEquals("a tie stays above, lower entries move down",
                new int[]{25000, 10000, 5000, 5000, 2500}, Storage.readInts(3, 5));
        awaitShows("new record", text(40), 64, 15, 16);
        press(LEFT);
        for (int i = 0; i < 11; i++) press(DOWN);
        press(RIGHT, RIGHT, RIGHT);
        for (int i = 0; i < 26; i++) press(UP);
        press(LEFT, UP);
        awaitShows("name", new byte[]{35, 11, 0}, 64, 80, 17);
        press(SOFT_LEFT);
        assertEquals(6, midlet.menu.stage);
        // Names live in records 4 to 8, one per place. Fourth place is record 7, and the displaced
        // name moves to record 8.
        assertArrayEquals(new byte[]{35, 11, 0}, Storage.readBytes(7, 3));
        assertArrayEquals("the name moves down with its score", new byte[]{1, 2, 3}, Storage.readBytes(8, 3));
        // Row 3 (fourth place) sits 3 rows of font height plus 2 below y 60.
        awaitShows("table row", new byte[]{35, 11, 0}, 38, 60 + 3 * (Draw.font.getHeight() + 2), 0);
    }
}
