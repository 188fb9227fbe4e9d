package game.platformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator without a window, sends it the phone's key codes through the
 * emulator's event queue and reads its state and its screen.
 */
final class Game {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static PMIDlet midlet;

    private Game() {
    }

    // Starts the MIDlet with its records in memory; extra arguments (e.g. --rms file) override.
    static void start(String... extra) {
        String[] args = {"--resizableDevice", "128", "160", "--rms", "memory", "--appclassloader", "system"};
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 1] = "game.platformer.PMIDlet";
        Headless.main(all);
        await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof PMIDlet);
        midlet = (PMIDlet) MIDletBridge.getCurrentMIDlet();
        await("loading ends", () -> midlet.state > 5);
        await("the game canvas", () -> Display.getDisplay(midlet).getCurrent() == midlet.screen);
    }

    static boolean waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    static void await(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting: " + what, waitUntil(condition, 10000));
    }

    // Runs r on the emulator's event thread, between two frames, and waits for it.
    static void inUi(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = {null};
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] instanceof RuntimeException) throw (RuntimeException) failure[0];
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    static DisplayAccess keypad() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    // Each key pressed and released, as the emulator's keyboard sends it.
    static void press(int... codes) {
        for (int code : codes) {
            keypad().keyPressed(code);
            keypad().keyReleased(code);
        }
        inUi(() -> { });
    }

    static void hold(int code) {
        keypad().keyPressed(code);
        inUi(() -> { });
    }

    static void release(int code) {
        keypad().keyReleased(code);
        inUi(() -> { });
    }

    static void frames(int n) {
        int start = midlet.screen.levelTime;
        await(n + " frames", () -> midlet.screen.levelTime - start >= n || midlet.screen.levelTime < start);
    }

    static byte[] text(int index) {
        return PMIDlet.textResources.getText((byte) index);
    }

    static byte[] join(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    static byte[] arrows(byte[] label) {
        return join(new byte[]{60}, label, new byte[]{61});
    }

    static int[] pixels(Image image) {
        return ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, 128, 160, null, 0, 128);
    }

    // The last frame the emulator painted, read between two frames.
    static int[] snapshot() {
        int[][] copy = {null};
        inUi(() -> copy[0] = pixels(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()));
        return copy[0];
    }

    static boolean isWhite(int rgb) {
        return (rgb & 0xFFFFFF) == 0xFFFFFF;
    }

    static boolean shows(byte[] text, int x, int y, int anchor) {
        return shows(text, x, y, anchor, Draw.font);
    }

    // True when every pixel of the text, drawn alone as the game draws it, is white on the screen.
    static boolean shows(byte[] text, int x, int y, int anchor, Font font) {
        Image expected = Image.createImage(128, 160);
        Graphics g = expected.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        Draw.drawText(g, text, x, y, (byte) anchor, font);
        int[] want = pixels(expected);
        int[] have = snapshot();
        int glyphPixels = 0;
        for (int i = 0; i < want.length; i++) {
            if (!isWhite(want[i])) continue;
            glyphPixels++;
            if (!isWhite(have[i])) return false;
        }
        return glyphPixels > 0;
    }

    static void awaitShows(String what, byte[] text, int x, int y, int anchor) {
        await(what + " on screen", () -> shows(text, x, y, anchor));
    }

    // From the splash, the title or a sub-screen back to the main menu.
    static void toMainMenu() {
        for (int i = 0; i < 20 && midlet.menu.stage != 2; i++) {
            press(midlet.menu.stage < 2 ? FIRE : SOFT_LEFT);
        }
        assertEquals("main menu", 2, midlet.menu.stage);
    }

    // Moves the main menu cursor onto the entry and opens it.
    static void open(int entry) {
        toMainMenu();
        for (int i = 0; i < 9 && midlet.menu.cursor != entry; i++) press(RIGHT);
        assertEquals("menu entry", entry, midlet.menu.cursor);
        press(FIRE);
    }

    // Chooses the level in the level select, starts it and leaves the intro: play begins.
    static void play(int level) {
        open(1);
        for (int i = 0; i < 6 && midlet.menu.select != level; i++) {
            press(midlet.menu.select < level ? RIGHT : LEFT);
        }
        assertEquals("selected level", level, midlet.menu.select);
        press(SOFT_RIGHT);
        await("level intro", () -> GameScreen.state == 13);
        press(FIRE);
        await("play", () -> GameScreen.state == 6);
    }

    // Stores the highest level and the flag that makes the menu read it, as finishing a level does;
    // leaving the level select makes the menu reread them.
    static void unlock(int level) {
        inUi(() -> {
            boolean[] flags = PMIDlet.soundFlags;
            Storage.writeBooleans((byte) 1, new boolean[]{flags[0], flags[1], true});
            Storage.writeBytes((byte) 2, new byte[]{(byte) level});
        });
        open(1);
        press(SOFT_LEFT);
    }

    // Runs r on the event thread between the frame that brings levelTime to frame and the next.
    static void afterFrame(int frame, Runnable r) {
        await("frame " + (frame - 3), () -> midlet.screen.levelTime >= frame - 3);
        boolean[] ran = {false};
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                if (midlet.screen.levelTime < frame) {
                    Display.getDisplay(midlet).callSerially(this);
                    return;
                }
                ran[0] = midlet.screen.levelTime == frame;
                if (ran[0]) r.run();
                done.countDown();
            }
        });
        await("frame " + frame, () -> done.getCount() == 0);
        assertTrue("missed frame " + frame, ran[0]);
    }

    static ActorManager actors() {
        return midlet.panel.actors;
    }

    static int playerX() {
        return actors().posX[0] >> 7;
    }

    // Puts a tile in the cell of the player's feet, the row he stands in.
    static void putAtPlayer(int tile, int columnsAhead) {
        TileMap map = actors().map;
        int row = map.pixelToRow(actors().posY[0] >> 7);
        map.tiles[row][map.pixelToCol(playerX()) + columnsAhead] = (byte) tile;
    }

    static void standStill() {
        frames(2);
        await("standing still", () -> !actors().airborne[0] && actors().velX[0] == 0);
    }

    // Makes the ten columns from the player's on flat ground with nothing above, whatever the level.
    static void flatRunway() {
        standStill();
        inUi(() -> {
            TileMap map = actors().map;
            int row = map.pixelToRow(actors().posY[0] >> 7);
            for (int col = map.pixelToCol(playerX()); col < map.pixelToCol(playerX()) + 10; col++) {
                for (int r = 0; r <= row; r++) map.tiles[r][col] = 0;
                map.tiles[row + 1][col] = 1;
            }
        });
    }

    // Waits until the player stands still, then clears the ground below him: he falls off the map.
    static void openGap() {
        standStill();
        inUi(() -> {
            TileMap map = actors().map;
            int x = playerX();
            for (int row = map.pixelToRow(actors().posY[0] >> 7); row < TileMap.numeroFilas; row++) {
                for (int col = map.pixelToCol(x - 16); col <= map.pixelToCol(x + 16); col++) {
                    map.tiles[row][col] = 0;
                }
            }
        });
    }

    // With no lives left and the given score, the player falls off the map: game over.
    static void gameOver(int score) {
        inUi(() -> {
            GameScreen.lives = 0;
            GameScreen.score = score;
        });
        openGap();
        await("game over", () -> GameScreen.state == 2);
    }

    // Teardown only: leaves a game for the main menu the way the pause menu's "back to menu" does.
    static void leaveGame() {
        if (midlet.menu != null) return;
        inUi(() -> {
            KeyState.pendingKey = 0;
            GameScreen.scoreRow = -1;
            GameScreen.state = 7;
        });
        press(FIRE);
        await("main menu", () -> midlet.menu != null);
    }
}
