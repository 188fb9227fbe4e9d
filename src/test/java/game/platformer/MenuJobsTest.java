/*
 * Drives one running game through its menu screens, with each test starting from the screen the
 * previous one left. NAME_ASCENDING sorting runs job01 first and job10 last, so the order of the
 * method names is part of the test. Tests press keys, then check the menu's stage and cursor
 * fields, pixels from snapshots, and values read back from records. The stages asserted are 0
 * splash, 1 title, 2 main menu, 3 help, 4 controls, 5 credits, 6 score table and 0x0B exit prompt.
 */
package game.platformer;

import static game.platformer.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1-3, 5, 6 and 8-10 of JOBS.md, on one MIDlet run; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @BeforeClass
    public static void startGame() {
        // Started once for the whole class, because every later test builds on the screen the
        // previous one reached.
        start();
    }

    @Test
    public void job01LoadingShowsTheGameCanvasAndWritesTheDefaults() {
        assertTrue(midlet.menu != null && midlet.panel != null && midlet.sound != null);
        assertEquals(midlet.screen, Display.getDisplay(midlet).getCurrent());
        assertTrue(Storage.firstRun);
        // Record 3 holds the five default high scores in one record, read back here as five ints.
        assertArrayEquals(new int[]{25000, 10000, 5000, 2500, 1500}, Storage.readInts(3, 5));
    }

    @Test
    public void job02SplashThenTitleThenMenuWithMusic() {
        assertEquals(0, midlet.menu.stage);
        // Pixel 0 is the top-left corner; the mask drops the alpha byte, so only the RGB colour is
        // compared.
        await("splash colour", () -> (snapshot()[0] & 0xFFFFFF) == 0x102040);
        // Neither LEFT nor UP leaves the splash; only FIRE moves on, as the next two checks show.
        press(LEFT, UP);
        assertEquals(0, midlet.menu.stage);
        press(FIRE);
        assertEquals(1, midlet.menu.stage);
        await("title colour", () -> (snapshot()[0] & 0xFFFFFF) == 0x204080);
        press(FIRE);
        assertEquals(2, midlet.menu.stage);
        await("menu music", () -> Sound.midiPlayers[0].getState() == Player.STARTED);
    }

    @Test
    public void job03MenuCyclesTheEnabledEntriesBetweenArrows() {
        toMainMenu();
        // Each labels entry is the text shown at the cursor value in the same position of order.
        // Cursor 5 never appears, so RIGHT steps from 4 straight to 6. The eighth order value, 1,
        // is the wrap from 8, checked after the loop.
        int[] labels = {1, 2, 3, 4, 8, 10, 9};
        int[] order = {1, 2, 3, 4, 6, 7, 8, 1};
        for (int i = 0; i < 7; i++) {
            assertEquals(order[i], midlet.menu.cursor);
            // x 64 is the middle of the 128-pixel-wide screen.
            awaitShows("label " + labels[i], arrows(text(labels[i])), 64, 120, 16);
            press(RIGHT);
        }
        assertEquals(1, midlet.menu.cursor);
        // LEFT on the first entry wraps to the last, 8.
        press(LEFT);
        assertEquals(8, midlet.menu.cursor);
        press(SOFT_RIGHT);
        assertEquals(0x0B, midlet.menu.stage);
        // LEFT closes the prompt, and FIRE on entry 8 (the exit entry, see job10) opens it again,
        // so the stage is still 0x0B.
        press(LEFT, FIRE);
        assertEquals(0x0B, midlet.menu.stage);
        // LEFT closes the prompt again, and RIGHT wraps 8 to 1, leaving the cursor where job05
        // expects it.
        press(LEFT, RIGHT);
        assertEquals(1, midlet.menu.cursor);
    }

    @Test
    public void job05HelpPagesTextFortySixWithNextAndBack() {
        // Entry 2 opens the help pages, stage 3.
        open(2);
        assertEquals(3, midlet.menu.stage);
        int pages = 1;
        int[] first = null;
        while (true) {
            // Two frames pass before Draw.lastPage is read, so the flag belongs to the page on
            // screen. The first page's pixels are kept to compare with the last page.
            frames(2);
            if (first == null) first = snapshot();
            if (Draw.lastPage) break;
            press(RIGHT);
            pages++;
            // Draw.page counts from 0, so the n-th page has index n - 1.
            assertEquals(pages - 1, Draw.page);
        }
        assertTrue("text 46 takes more than one page", pages > 1);
        assertFalse(java.util.Arrays.equals(first, snapshot()));
        press(LEFT);
        assertEquals(pages - 2, Draw.page);
        // Back on the last page, two frames pass before RIGHT is pressed, as in the loop.
        press(RIGHT);
        frames(2);
        press(RIGHT);
        assertEquals("next on the last page closes", 2, midlet.menu.stage);
        open(2);
        // Reopening starts at page 0, not on the page where the help was closed.
        assertEquals(0, Draw.page);
        press(SOFT_LEFT);
        assertEquals("back on the first page closes", 2, midlet.menu.stage);
    }

    @Test
    public void job06ControlsListsTheKeysWithTheirIcons() {
        open(3);
        assertEquals(4, midlet.menu.stage);
        int[] texts = {21, 20, 19, 23};
        byte[] icons = {6, 4, 8, 5};
        for (int i = 0; i < 4; i++) {
            // Rows sit font height plus 6 pixels apart from y 13. With a 10-pixel font the rows
            // are at 13, 29, 45 and 61. Icons are at x 21 and their text at x 37.
            int y = 13 + i * (Draw.font.getHeight() + 6);
            awaitShows("icon " + icons[i], new byte[]{icons[i]}, 21, y, 0);
            awaitShows("text " + texts[i], text(texts[i]), 37, y, 0);
        }
        press(SOFT_LEFT);
        assertEquals(2, midlet.menu.stage);
    }

    @Test
    public void job08CreditsScrollWithTheirOwnMusic() {
        open(6);
        assertEquals(5, midlet.menu.stage);
        // Credits use MIDI player 1, the menu uses player 0.
        await("credits music", () -> Sound.midiPlayers[1].getState() == Player.STARTED);
        // topTextRow returns -1 or a row from 27 up, so a result above 0 means white text is
        // inside the band.
        await("first line in view", () -> topTextRow() > 0);
        int before = topTextRow();
        frames(3);
        assertTrue("credits move up", topTextRow() < before);
        press(SOFT_LEFT);
        assertEquals(2, midlet.menu.stage);
        await("menu music again", () -> Sound.midiPlayers[0].getState() == Player.STARTED);
    }

    // The first screen row between the credits' band edges that holds white text, or -1.
    private static int topTextRow() {
        // The snapshot is row-major and 128 pixels wide, so pixel (x, y) is at y * 128 + x. Rows
        // are scanned top-down, so the first hit is the highest text.
        int[] s = snapshot();
        for (int y = 27; y < 134; y++) {
            for (int x = 0; x < 128; x++) {
                if (isWhite(s[y * 128 + x])) return y;
            }
        }
        return -1;
    }

    @Test
    public void job09ScoreTableComesFromRecordsThreeToEight() {
        int[] scores = {9000, 800, 70, 6, 5};
        // Record 3 takes the five scores. Record 5 holds the second name, which the next checks
        // find in scoreNames[1].
        inUi(() -> {
            Storage.writeInts((byte) 3, scores);
            Storage.writeBytes((byte) 5, new byte[]{12, 23, 24});
        });
        open(7);
        assertEquals(6, midlet.menu.stage);
        assertArrayEquals(scores, PMIDlet.highScores);
        assertArrayEquals(new byte[]{12, 23, 24}, PMIDlet.scoreNames[1]);
        // Table rows are font height plus 2 apart, starting at y 60.
        int row = Draw.font.getHeight() + 2;
        awaitShows("second name", new byte[]{12, 23, 24}, 38, 60 + row, 0);
        // 9000 is drawn as five digit glyphs with a leading zero, 0 9 0 0 0.
        awaitShows("first score", new byte[]{0, 9, 0, 0, 0}, 66, 60, 0);
        // The title is text 10, the same label that cursor 7 showed in job03.
        awaitShows("title", text(10), 64, 15, 16);
        press(SOFT_LEFT);
        assertEquals(2, midlet.menu.stage);
    }

    @Test
    public void job10ExitPromptBackThenTheMidletEnds() {
        open(8);
        assertEquals(0x0B, midlet.menu.stage);
        awaitShows("prompt", text(13), 64, 80, 17);
        press(LEFT);
        assertEquals(2, midlet.menu.stage);
        open(8);
        // RIGHT on the exit prompt confirms. It goes straight to the keypad, and the end is
        // recognised by the emulator's current MIDlet no longer being this one.
        keypad().keyPressed(RIGHT);
        await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
