/*
 * Reads the shipped resources with the same DataLoader the game uses, and checks TileMap.loadMap's
 * layout, after one game start. unlock(5) raises the stored level so the level test can play all
 * six levels through the menus. The last two tests build a TileMap directly and drive reloading
 * with the static GameScreen.needsReset flag. TileMap keeps the checkpoint and start in static
 * fields.
 */
package game.platformer;

import static game.platformer.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped texts and level chunks as DataLoader reads them, and TileMap.loadMap joining chunks
 * (the test chunks tall: 2x3, low: 3x2 and full: 100x70, past the reader's 7000 bytes, are in
 * src/test/resources/ssnx/dat).
 */
public class LevelDataTest {

    @BeforeClass
    public static void startGame() {
        start();
        toMainMenu();
    }

    @Test
    public void everyTextTheCodeReadsIsThereInKnownGlyphs() {
        DataLoader tx = new DataLoader("/ssnx/dat/tx", false);
        // These are the indexes of the texts the test reads. The known glyphs are the codes
        // Draw.toString maps: 0-39, the arrows 60 and 61, and 100 for space.
        int[][] ranges = {{0, 17}, {19, 21}, {23, 27}, {30, 35}, {37, 48}, {52, 56}, {59, 59}, {68, 68},
            {78, 78}};
        for (int[] range : ranges) {
            for (int i = range[0]; i <= range[1]; i++) {
                byte[] text = tx.getText((byte) i);
                boolean visible = false;
                for (byte glyph : text) {
                    boolean known = glyph >= 0 && glyph < 40 || glyph == 60 || glyph == 61 || glyph == 100;
                    assertTrue("text " + i + " glyph " + glyph, known);
                    visible |= glyph != 100;
                }
                // A text made only of spaces counts as blank.
                assertTrue("text " + i + " is blank", visible);
            }
        }
    }

    @Test
    public void chunksAreReadWholeAndMatchTheirSizeBytes() throws Exception {
        File dir = new File(DataLoader.class.getResource("/ssnx/dat/tx").toURI()).getParentFile();
        File[] chunks = dir.listFiles((d, name) -> name.endsWith(".bin"));
        assertTrue(chunks.length > 0);
        for (File chunk : chunks) {
            byte[] bytes = Files.readAllBytes(chunk.toPath());
            // A chunk is two unsigned size bytes, width then height, followed by width times
            // height tile bytes; tall (2x3) is 2 + 6 = 8 bytes.
            assertEquals(chunk.getName(), bytes.length, 2 + (bytes[0] & 0xFF) * (bytes[1] & 0xFF));
            DataLoader read = new DataLoader("/ssnx/dat/" + chunk.getName(), true);
            assertArrayEquals(chunk.getName(), bytes, read.getText((byte) 0));
        }
        // full.bin holds 2 + 7000 bytes, but raw mode stops at the 7000-byte buffer.
        assertEquals("cut at the buffer", 7000, new DataLoader("/ssnx/dat/full.bin", true).getText((byte) 0).length);
    }

    @Test
    public void everyLevelLoadsWithAStart() {
        unlock(5);
        for (int level = 0; level < 6; level++) {
            play(level);
            assertTrue("level " + (level + 1), TileMap.checkpointCol < TileMap.numeroColumnas);
            // The player starts in the middle of the checkpoint column: 16-pixel tiles plus 8.
            assertEquals(TileMap.checkpointCol * 16 + 8, playerX());
            leaveGame();
        }
    }

    @Test
    public void chunksJoinBottomAlignedAndTheLeftmost26IsTheStart() {
        TileMap map = new TileMap(midlet);
        GameScreen.needsReset = true;
        map.loadMap(new String[]{"tall", "low"});
        // tall (2 wide, 3 high) and low (3 wide, 2 high) join into five columns, with low's rows
        // aligned to the bottom. Its top row is therefore empty, and the 26 in column 0, row 1
        // becomes the checkpoint.
        assertArrayEquals(new byte[][]{
                {0, 26, 0, 0, 0},
                {26, 0, 26, 42, 43},
                {1, 1, 1, 1, 1}}, map.tiles);
        assertEquals(0, TileMap.checkpointCol);
        assertEquals(1, TileMap.checkpointRow);
        assertEquals(8, TileMap.startX);
        assertEquals(0, TileMap.startY);
        // Five columns of 16 pixels give 80.
        assertEquals(80, TileMap.mapPixelWidth);
        assertEquals(32, TileMap.maxScrollY);
    }

    @Test
    public void reloadKeepsTheCheckpointAndTakenBoxesButRestoresRings() {
        TileMap map = new TileMap(midlet);
        GameScreen.needsReset = true;
        map.loadMap(new String[]{"tall", "low"});
        // This clears the ring (42) and the box (43) and moves the checkpoint to column 2. With
        // needsReset false, the reload keeps that progress but puts the ring back; startX becomes
        // 2 * 16 + 8 = 40.
        map.tiles[1][3] = 0;
        map.tiles[1][4] = 0;
        TileMap.checkpointCol = 2;
        GameScreen.needsReset = false;
        map.loadMap(new String[]{"tall", "low"});
        assertEquals("ring", 42, map.tiles[1][3]);
        assertEquals("box", 0, map.tiles[1][4]);
        assertEquals(2, TileMap.checkpointCol);
        assertEquals(40, TileMap.startX);
        assertEquals(16, TileMap.startY);
    }
}
