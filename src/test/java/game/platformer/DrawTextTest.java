/*
 * Starts the MIDlet once with Game.start, so the device fonts and PMIDlet.textResources exist,
 * then calls Draw's static text helpers directly. The paging test draws each page alone on a black
 * off-screen image and measures the bounding box of the white pixels. It relies on drawString
 * painting the text white over a black shadow. Draw.page is a shared static, so the test puts it
 * back to 0 at the end.
 */
package game.platformer;

import static game.platformer.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Draw's text helpers: concat, formatNumber and the paging of drawParagraph. */
public class DrawTextTest {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void concatJoinsAndPutsTheArrowsAround() {
        // With arrows the joined glyphs sit between 60 and 61, the left and right arrow codes.
        assertArrayEquals(new byte[]{60, 1, 2, 3, 61}, Draw.concat(new byte[]{1, 2}, new byte[]{3}, true));
        assertArrayEquals(new byte[]{1, 2, 3}, Draw.concat(new byte[]{1, 2}, new byte[]{3}, false));
        // Even with two empty parts the arrows are still added.
        assertArrayEquals(new byte[]{60, 61}, Draw.concat(new byte[0], new byte[0], true));
    }

    @Test
    public void formatNumberPadsWithZeroGlyphsAndKeepsLongNumbers() {
        assertArrayEquals(new byte[]{0, 0, 0, 4, 2}, Draw.formatNumber(42, 5));
        assertArrayEquals(new byte[]{0}, Draw.formatNumber(0, 1));
        // Padding only lengthens: 123456 keeps all six digits although five were asked for.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, Draw.formatNumber(123456, 5));
    }

    @Test
    public void drawParagraphFillsPagesInsideTheScreenAndFlagsTheLast() {
        int last = -1;
        // last records the first page for which drawParagraph returned true. Every page up to it
        // must paint something, and every page after it must paint nothing.
        for (int page = 0; page < 8; page++) {
            int[] box = paragraph(text(46), page);
            if (last == -1 && box[4] == 1) last = page;
            assertEquals("page " + page + " drawn", last == -1 || page == last, box[0] < 128);
            if (box[0] < 128) {
                // Lines start at x 4 and wrap at 120 pixels, so white stays within 4..124. Lines
                // start at y 8 and at most (160-28)/lineHeight of them fit, so they end by y 140.
                assertTrue("page " + page + " margins", box[0] >= 4 && box[2] <= 124 && box[3] < 141);
            }
        }
        assertTrue("text 46 takes pages", last > 0);
        // Four glyphs fit on one line, so page 0 is already the last.
        assertEquals(1, paragraph(new byte[]{25, 21, 10, 34}, 0)[4]);
        Draw.page = 0;
    }

    // Draws page p of the text alone; returns the white pixels' left, top, right and bottom, then 1
    // when drawParagraph called it the last page.
    private static int[] paragraph(byte[] text, int p) {
        Image image = Image.createImage(128, 160);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        Draw.page = p;
        // The box starts at left 128 and top 160, so a page that drew no white pixel keeps box[0]
        // at 128.
        int[] box = {128, 160, -1, -1, Draw.drawParagraph(g, text) ? 1 : 0};
        int[] drawn = pixels(image);
        for (int i = 0; i < drawn.length; i++) {
            if (isWhite(drawn[i])) {
                box[0] = Math.min(box[0], i % 128);
                box[1] = Math.min(box[1], i / 128);
                box[2] = Math.max(box[2], i % 128);
                box[3] = Math.max(box[3], i / 128);
            }
        }
        return box;
    }
}
