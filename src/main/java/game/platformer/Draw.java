package game.platformer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: paints the menu while there is one, else the game, and routes the keys to
 * them. Its static helpers draw the glyph-coded texts (0-9 digits, 10-35 letters, 36-39 . , ! ?,
 * 60 and 61 arrows, 100 space) with the device font, the messages and the backgrounds.
 */
public class Draw extends Canvas {
    private final PMIDlet midlet;

    public KeyState keyState;
    public int screenMode = 0;
    // Frames painted; blink flags are taken from it.
    public int levelTime = 0;
    public boolean playerDied = false;

    public static boolean evenFrame, blinkOn, blink, overlayVisible, portalActive;
    // Set to show a screen's panel or title once; the screen clears it when it does.
    public static boolean titlePending = false;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // Page of the paragraph drawn by drawParagraph, and whether it was the last one.
    public static int page = 0;
    public static boolean lastPage = false;

    private static final String PUNCTUATION = ".,!?";
    private static byte background = 0;

    // Messages: position, target, life in frames (-1 until cleared), step per frame (0 placed).
    private static final int MESSAGES = 4;
    private static int messageCount = 0;
    private static final int[][] messages = new int[MESSAGES][7];
    private static final byte[][] messageTexts = new byte[MESSAGES][];
    private static final byte[] messageAnchors = new byte[MESSAGES];

    public Draw(PMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        keyState = new KeyState(this, 100);
    }

    protected final void paint(Graphics g) {
        levelTime++;
        evenFrame = (levelTime & 1) == 0;
        blinkOn = (levelTime & 2) == 0;
        blink = (levelTime & 4) == 0;
        overlayVisible = (levelTime & 8) == 0;
        portalActive = (levelTime & 16) == 0;
        moveMessages();
        if (playerDied) {
            playerDied = false;
            Sound.playOnce(Sound.midiCount);
        }
        if (midlet.menu != null) {
            midlet.menu.paint(g);
        } else {
            midlet.panel.paint(g);
        }
        g.setClip(0, 0, 128, 160);
        drawOverlay(g);
    }

    protected final void keyPressed(int keyCode) {
        if (midlet.menu != null) {
            midlet.menu.handleKey(keyCode);
        } else {
            midlet.panel.onKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (midlet.menu == null && GameScreen.state == 6) {
            midlet.panel.resetButton(keyCode);
        }
    }

    // Called by the frame thread with the key held down.
    public final void processKey(int keyCode) {
        if (midlet.menu == null && GameScreen.state == 6) {
            midlet.panel.handleKey(keyCode);
        }
    }

    public static final void drawText(Graphics g, byte[] text, int x, int y, byte anchor, Font f) {
        if (text != null) drawString(g, toString(text, 0, text.length), x, y, anchor, f, 0x000000);
    }

    // The glyph codes from start to end as characters.
    private static final String toString(byte[] text, int start, int end) {
        StringBuffer s = new StringBuffer();
        for (int i = start; i < end; i++) {
            int c = text[i];
            if (c >= 0 && c < 10) s.append((char) ('0' + c));
            else if (c >= 10 && c < 36) s.append((char) ('A' + c - 10));
            else if (c >= 36 && c < 36 + PUNCTUATION.length()) s.append(PUNCTUATION.charAt(c - 36));
            else if (c == 60) s.append('<');
            else if (c == 61) s.append('>');
            else s.append(' ');
        }
        return s.toString();
    }

    // White text with a one-pixel shadow; anchor high nibble 0 left, 1 centre, 2 right, low
    // nibble 0 top, 1 centre, 2 bottom.
    private static final void drawString(Graphics g, String s, int x, int y, byte anchor, Font f, int shadow) {
        int h = (anchor >> 4) & 0xF;
        int v = anchor & 0xF;
        int flags = h == 1 ? Graphics.HCENTER : h == 2 ? Graphics.RIGHT : Graphics.LEFT;
        if (v == 1) y -= f.getHeight() >> 1;
        flags |= v == 2 ? Graphics.BOTTOM : Graphics.TOP;
        g.setFont(f);
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, flags);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, flags);
    }

    // a followed by b; with arrows, between the left and right arrow glyphs.
    public static final byte[] concat(byte[] a, byte[] b, boolean arrows) {
        int extra = arrows ? 1 : 0;
        byte[] out = new byte[a.length + b.length + 2 * extra];
        System.arraycopy(a, 0, out, extra, a.length);
        System.arraycopy(b, 0, out, extra + a.length, b.length);
        if (arrows) {
            out[0] = SceneScreen.arrowLeft[0];
            out[out.length - 1] = SceneScreen.arrowRight[0];
        }
        return out;
    }

    // The digits of n, zero-padded to at least the given count.
    public static final byte[] formatNumber(int n, int digits) {
        String s = String.valueOf(n);
        while (s.length() < digits) s = "0" + s;
        byte[] out = new byte[s.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (s.charAt(i) - '0');
        }
        return out;
    }

    public static final void drawSoftKeys(Graphics g, byte[] left, byte[] right) {
        drawText(g, left, 2, 158, (byte) 0x02, font);
        drawText(g, right, 126, 158, (byte) 0x22, font);
    }

    /**
     * Word-wraps the text to the screen, draws page Draw.page of it and returns true when that page
     * is the last one.
     */
    public static final boolean drawParagraph(Graphics g, byte[] text) {
        final int lineHeight = font.getHeight() + 1;
        final int linesPerPage = (160 - 28) / lineHeight;
        int line = 0;
        for (int start = 0, fit; start < text.length; start = fit + 1, line++) {
            // The line grows word by word while it fits in 120 pixels.
            fit = -1;
            for (int end = start; end <= text.length; end++) {
                if (end < text.length && text[end] != 100) continue;
                if (fit != -1 && font.stringWidth(toString(text, start, end)) > 120) break;
                fit = end;
            }
            if (line / linesPerPage == page) {
                drawString(g, toString(text, start, fit), 4, 8 + (line % linesPerPage) * lineHeight, (byte) 0, font, 0x000000);
            }
        }
        return page >= (line - 1) / linesPerPage;
    }

    // One row per item: its icon glyph, then its text.
    public static final void drawList(Graphics g, byte[][] items, byte[] icons, int x, int y) {
        for (int i = 0; i < items.length; i++) {
            int rowY = y + i * (font.getHeight() + 6);
            drawText(g, new byte[]{icons[i]}, x, rowY, (byte) 0, font);
            drawText(g, items[i], x + 16, rowY, (byte) 0, font);
        }
    }

    // Five rows: the three-glyph name, then the five-digit score.
    public static final void drawTable(Graphics g, byte[][] names, byte[][] scores, int x, int y) {
        for (int i = 0; i < 5; i++) {
            int rowY = y + i * (font.getHeight() + 2);
            drawText(g, names[i], x, rowY, (byte) 0, font);
            drawText(g, scores[i], x + 28, rowY, (byte) 0, font);
        }
    }

    /**
     * A text that enters at (x0, y0) and stands at (x1, y1), moving step pixels a frame (0 places
     * it at once); it lasts life frames, -1 until the messages are cleared.
     */
    public static final void showMessage(int x0, int y0, int x1, int y1, int life, byte[] text, int colour, byte anchor, int step) {
        int m = messageCount < MESSAGES ? messageCount++ : MESSAGES - 1;
        int[] v = messages[m];
        v[0] = step == 0 ? x1 : x0;
        v[1] = step == 0 ? y1 : y0;
        v[2] = x1;
        v[3] = y1;
        v[4] = life;
        v[5] = step;
        v[6] = colour;
        messageTexts[m] = text;
        messageAnchors[m] = anchor;
    }

    // Clears the messages (only null is passed).
    public static final void setMessage(byte[] text) {
        messageCount = 0;
    }

    private static final void moveMessages() {
        for (int m = 0; m < messageCount; m++) {
            int[] v = messages[m];
            v[0] = approach(v[0], v[2], v[5]);
            v[1] = approach(v[1], v[3], v[5]);
            if (v[4] > 0 && --v[4] == 0) {
                messageCount--;
                for (int k = m; k < messageCount; k++) {
                    System.arraycopy(messages[k + 1], 0, messages[k], 0, 7);
                    messageTexts[k] = messageTexts[k + 1];
                    messageAnchors[k] = messageAnchors[k + 1];
                }
                m--;
            }
        }
    }

    private static final int approach(int value, int target, int step) {
        if (value < target) return Math.min(value + step, target);
        return Math.max(value - step, target);
    }

    public static final void drawOverlay(Graphics g) {
        for (int m = 0; m < messageCount; m++) {
            int[] v = messages[m];
            drawString(g, toString(messageTexts[m], 0, messageTexts[m].length), v[0], v[1], messageAnchors[m], font, v[6]);
        }
    }

    // 0 splash, 1 title and main menu, 2 sub-screens, -1 loading.
    public static final void setBackground(byte mode) {
        background = mode;
    }

    public static final void drawBackground(Graphics g) {
        g.setColor(background == 0 ? 0x102040 : background == 1 ? 0x204080 : background == 2 ? 0x203040 : 0x000000);
        g.fillRect(0, 0, 128, 160);
    }
}
