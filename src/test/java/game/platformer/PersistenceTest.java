/*
 * Proves that records written in one MIDlet run are read in the next, using a file record store
 * under a temporary user.home. The test starts main in a child JVM, which plays the first run and
 * exits with 0 when it ends on the score table, 2 when it does not, and 1 on any throwable. The
 * test then starts the game in its own JVM with the same home and store. It checks the sound flag,
 * the unlocked level and the score table the child left behind. The log tail shown on failure is
 * the child's output and errors.
 */
package game.platformer;

import static game.platformer.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 16 of JOBS.md: a first MIDlet run, in a JVM of its own, changes the records through the
 * game; a second run in this JVM, on the same file record store, finds them.
 */
public class PersistenceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    // The first run: sound off, level 1 finished (level 2 unlocked), a top score named BAA.
    public static void main(String[] args) {
        try {
            start("--rms", "file");
            toMainMenu();
            // Entry 4 switches the sound off (see job07 in PlayJobsTest).
            open(4);
            play(0);
            // Shift binds looser than minus, so this is (mapPixelWidth - 7) << 7, a position with
            // 7 fraction bits. With a width of 2048 it is 2041 * 128 = 261248.
            inUi(() -> actors().posX[0] = TileMap.mapPixelWidth - 7 << 7);
            await("level complete", () -> GameScreen.state == 10);
            press(SOFT_LEFT);
            await("level 2", () -> GameScreen.state == 13);
            press(FIRE);
            // 30000 beats every default score, so the game ends with a table entry to name.
            gameOver(30000);
            press(SOFT_LEFT);
            await("name entry", () -> midlet.menu != null && midlet.menu.stage == 10);
            // UP changes the first letter (read back later as 11), and SOFT_LEFT confirms, which
            // should reach the score table, stage 6.
            press(UP, SOFT_LEFT);
            System.exit(midlet.menu.stage == 6 ? 0 : 2);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    @Test
    public void job16SoundFlagLevelAndScoresSurviveARestart() throws Exception {
        File log = home.newFile("first-run.log");
        // Uses the JVM running this test and the Surefire class path when set, else
        // java.class.path. user.home points the child's store into the temporary folder.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getRoot(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                PersistenceTest.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = first.waitFor(90, TimeUnit.SECONDS);
        // A child still running after 90 seconds is killed so it cannot outlive the test.
        if (!ended) first.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The message is at most the last 3000 characters of the log. ended is tested first,
        // because exitValue throws on a process that has not ended.
        assertTrue(out.substring(Math.max(0, out.length() - 3000)), ended && first.exitValue() == 0);

        // The same home makes this run open the child's store, under .microemulator as the last
        // check shows.
        System.setProperty("user.home", home.getRoot().getPath());
        start("--rms", "file");
        assertFalse(Storage.firstRun);
        assertFalse(PMIDlet.soundFlags[0]);
        toMainMenu();
        assertNotEquals(Player.STARTED, Sound.midiPlayers[0].getState());
        open(1);
        // select counts from 0, so 1 is level 2, and RIGHT cannot pass it because only two levels
        // are unlocked.
        assertEquals(1, midlet.menu.select);
        press(RIGHT);
        assertEquals(1, midlet.menu.select);
        press(SOFT_LEFT);
        open(7);
        // 30000 enters at the top, the defaults move down one place, and 1500 drops out.
        assertArrayEquals(new int[]{30000, 25000, 10000, 5000, 2500}, PMIDlet.highScores);
        assertArrayEquals(new byte[]{11, 10, 10}, PMIDlet.scoreNames[0]);
        assertTrue(new File(home.getRoot(), ".microemulator").isDirectory());
    }
}
