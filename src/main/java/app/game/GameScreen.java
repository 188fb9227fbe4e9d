/*
 * Runs the in-game side of the program as a state machine keyed on the static state byte.
 * handleKey, pressKey and releaseKey feed input in, and paint draws whatever the current state
 * needs; in state 6 it also advances the sprites and camera. A level begins in state 5, where
 * preload builds the sprite world and level map one step per paint and then moves to state 13,
 * whose confirmation starts play in state 6. State 2 passes through confirm, which records the
 * score in the saved high score table, and state 10 moves to the next level or to the closing
 * scroll of state 11. advance leaves for a new Scene, and much of the state is static, so other
 * classes share it.
 */
package app.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor publishes each new object through the static instance field, while score, level,
 * timers and state are static and outlive any one instance.
 */
public class GameScreen {

    private final PMIDlet midlet;
    private boolean pending = false;
    /**
     * When set, updateCamera uses a velocity-based vertical offset on the ground and eases scrollY
     * by 1/14 of the gap instead of 1/7.
     */
    public static boolean fastCam = false;
    private int counter = 0;
    /**
     * Static initializers read PMIDlet.texts when the class is first used, so the text records
     * must be loaded before anything references GameScreen.
     */
    public static final byte[] hintText = PMIDlet.texts.getRecord((byte) 17);
    public static final byte[] titleText = PMIDlet.texts.getRecord((byte) 16);
    public static boolean busy = false;
    public SpriteWorld actors;
    /**
     * Row of the high score table that confirm just filled, or -1 when the score did not qualify;
     * advance checks it to open the Scene on screen 10.
     */
    public static int insertIndex = -1;
    /**
     * Raised by restart and on level advance, lowered once preload completes.
     */
    public static boolean needsReload = true;
    public static GameScreen instance;
    private byte[][] menuLabels;
    /**
     * Marks which menu entries advance and previousItem may stop on; entry 0 stays true, which
     * keeps both skip loops from spinning forever.
     */
    private final boolean[] itemEnabled;
    public static int menuIndex = 0;
    public static int score = 0;
    public static int shownScore = 0;
    /**
     * Index of the next preload step: 0 to 6 do work, 7 finishes, and the progress bar scales it
     * against 10.
     */
    public static int loadStep = 0;
    /**
     * Zero-based level; it indexes the worldMaps rows in preload, so it must stay below
     * levelCount.
     */
    public static int level = 0;
    public static int lives = 0;
    /**
     * Drives the HUD bar, which 50 fills; restart and each new level set it to 8, and values below
     * 3 raise warn.
     */
    public static int energy = 0;
    public boolean flag = false;
    /**
     * The constructor sets 9, which no handler or paint case acts on, so the screen stays idle
     * until restart moves it to 5.
     */
    public static byte state = 1;
    public static int timerA = 0;
    public static int levelCount = 6;
    public static int timerB = 0;
    public static int rows = 6;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int bonus = 0;
    public static int timerC = 0;
    public static int timerD = 0;
    public static int timerE = 0;
    public boolean visible = true;
    public Image icon;
    public static int threshold = 50;
    /**
     * When exactly 60, paint fills the playfield white and skips tiles and markers.
     */
    public static int overlay = 0;
    public static int tick = 0;
    /**
     * Recomputed on each drawMenu call: cleared first, then set in the HUD path when energy is
     * under 3.
     */
    public static boolean warn = false;
    public int extra = 0;
    public boolean active = true;
    private boolean moving = false;

    /**
     * Leaves the screen idle in state 9 with score, timers and lives zeroed; restart is what moves
     * it on to loading.
     */
    public GameScreen(PMIDlet parent) {
        GameScreen.instance = this;
        this.midlet = parent;
        score = 0;
        shownScore = 0;
        GameScreen.loadStep = 0;
        timerA = 0;
        timerB = 0;
        lives = 0;
        GameScreen.state = 9;
        this.menuLabels = new byte[5][];
        this.menuLabels[0] = PMIDlet.texts.getRecord((byte) 0);
        // options[0] chooses between two label records, so entry 1 shows the current sound
        // setting; drawMenu refreshes both option labels every frame.
        this.menuLabels[1] = PMIDlet.texts.getRecord(PMIDlet.options[0] ? (byte) 4 : (byte) 5);
        this.menuLabels[2] = PMIDlet.texts.getRecord(PMIDlet.options[1] ? (byte) 6 : (byte) 7);
        this.menuLabels[3] = PMIDlet.texts.getRecord((byte) 37);
        this.menuLabels[4] = PMIDlet.texts.getRecord((byte) 9);
        this.itemEnabled = new boolean[5];
        for (byte i = 0; i < 5; i++) {
            this.itemEnabled[i] = true;
        }
        // Entry 1 is skipped only when sound is unsupported, and entry 2 is always skipped.
        this.itemEnabled[1] = PMIDlet.soundSupported;
        this.itemEnabled[2] = false;
        try {
            // A missing or unreadable image leaves icon null instead of failing construction.
            this.icon = Image.createImage("/ssnx/png/ic.png");
        } catch (IOException e) {
            this.icon = null;
        }
    }

    /**
     * Resets a run to 3 lives, energy 8 and score 0, and enters state 5 at loadStep 0 so the
     * following paint calls run preload; midlet.scene is cleared.
     */
    public final void restart() {
        GameScreen.busy = true;
        Draw.dirty = true;
        this.midlet.canvas.loop.running = true;
        score = 0;
        shownScore = 0;
        lives = 3;
        energy = 8;
        GameScreen.loadStep = 0;
        GameScreen.state = 5;
        GameScreen.needsReload = true;
        this.midlet.scene = null;
    }

    /**
     * Handles key 54 and is also reached from select and confirm; in states 4 and 7 it leaves for
     * a new Scene without changing state.
     */
    private final void advance() {
        switch (GameScreen.state) {
            case 1:
                // skip disabled menu entries
                do {
                    // Wraps from 4 back to 0.
                    menuIndex++;
                    if (menuIndex == 5) {
                        menuIndex = 0;
                    }
                } while (!this.itemEnabled[menuIndex]);
                break;

            case 4:
            case 7:
                // actors may already be null, in which case the NullPointerException is caught so
                // the Scene switch still goes ahead.
                try {
                    this.actors.level = null;
                    this.actors = null;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // Requests collection after dropping the sprite world and its level, before the
                // Scene allocates.
                System.gc();
                Draw.clearTexts(null);
                this.midlet.scene = new Scene(this.midlet, true);
                this.midlet.canvas.ticks = 0;
                this.midlet.scene.screen = 2;
                this.midlet.scene.init();
                // State 4, reached from menu entry 4, opens the Scene on screen 18 with cursor 81.
                if (GameScreen.state == 4) {
                    Draw.setMode((byte) 2);
                    this.midlet.scene.screen = 18;
                    Scene.cursor = 81;
                }
                // A score that just entered the table sends the Scene to screen 10 instead; this
                // check runs after the state 4 one, so it wins when both apply.
                if (GameScreen.insertIndex != -1) {
                    Draw.setMode((byte) 2);
                    this.midlet.scene.screen = 10;
                    this.midlet.canvas.loop.paused = false;
                }
                ((Canvas) this.midlet.canvas).repaint();
                this.midlet.sound.playTune((byte) 0);
                break;

            // State 11 runs the closing scroll: each forward press steps Draw.frame until paint
            // reports the scroll finished, after which the run is scored as in state 2.
            case 11:
                if (!Draw.finished) {
                    Draw.frame++;
                } else {
                    GameScreen.state = 2;
                    this.confirm();
                }
        }
    }

    /**
     * Backward counterpart of the menu step in advance, wrapping from 0 to 4; outside state 1 it
     * does nothing.
     */
    private final void previousItem() {
        switch (GameScreen.state) {
            case 1:
                do {
                    if (--menuIndex < 0) {
                        menuIndex = 4;
                    }
                } while (!this.itemEnabled[menuIndex]);
            default:
        }
    }

    /**
     * Bound to key -6 outside play, and called by advance at the end of the closing scroll.
     */
    private final void confirm() {
        switch (GameScreen.state) {
            case 2:
                // insert the score into the high score table if it qualifies
                insertIndex = -1;
                // The search below assumes the stored table is sorted highest first.
                PMIDlet.highScores = Storage.loadInts(3, 5);
                int i = 0;
                // Only a strictly higher score takes a row, so a tie stays below the older entry;
                // e.g. table 500,400,300,200,100 with score 350 gives insertIndex 2.
                while (i < PMIDlet.highScores.length) {
                    if (score > PMIDlet.highScores[i]) {
                        insertIndex = i;
                        break;
                    }
                    i++;
                }
                if (insertIndex != -1) {
                    // Shifts the rows below insertIndex down by one and drops the last, so the
                    // example becomes 500,400,350,300,200.
                    for (i = PMIDlet.highScores.length - 1; i > insertIndex; i--) {
                        PMIDlet.highScores[i] = PMIDlet.highScores[i - 1];
                    }
                    PMIDlet.highScores[insertIndex] = score;
                    Storage.saveInts((byte) 3, PMIDlet.highScores);
                }
                // Moves to state 7 and leaves for the Scene at once, whether or not the score was
                // saved.
                GameScreen.state = 7;
                this.advance();
                break;

            case 4:
            case 7:
                GameScreen.state = 1;
                break;

            // Level completed: sets options[2] and saves it, then either loads the next level or,
            // after the last of levelCount levels, starts the closing scroll.
            case 10:
                Draw.clearTexts(null);
                PMIDlet.options[2] = true;
                Storage.saveFlags((byte) 1, PMIDlet.options);
                if (level < levelCount - 1) {
                    GameScreen.level++;
                    // The highest level reached is stored as one byte in store 2 and only ever
                    // raised; level values up to 5 fit a byte.
                    byte[] newLevel = new byte[]{(byte) GameScreen.level};
                    byte[] oldLevel = Storage.loadBytes(2, 1);
                    if (newLevel[0] > oldLevel[0]) {
                        Storage.saveBytes((byte) 2, newLevel);
                    }
                    // Re-entering state 5 at step 0 reruns preload for the new level with energy
                    // back to 8, while score and lives carry over.
                    GameScreen.loadStep = 0;
                    GameScreen.needsReload = true;
                    GameScreen.energy = 8;
                    GameScreen.state = 5;
                } else {
                    Draw.setMode((byte) 2);
                    Draw.frame = 0;
                    GameScreen.state = 11;
                }
        }
    }

    /**
     * Bound to keys -7, 8 and 53 outside play.
     */
    private final void select() {
        switch (GameScreen.state) {
            case 1:
                switch (menuIndex) {
                    // Entry 0 resumes play.
                    case 0:
                        GameScreen.state = 6;
                        GameScreen.busy = false;
                        this.midlet.canvas.loop.running = true;
                        this.midlet.canvas.loop.paused = false;
                        break;

                    case 1:
                        // Entry 1 flips the sound flag, saves the options at once and either plays
                        // sound 3 or stops Menu audio.
                        PMIDlet.options[0] = !PMIDlet.options[0];
                        Storage.saveFlags((byte) 1, PMIDlet.options);
                        if (PMIDlet.options[0]) {
                            this.midlet.sound.play((byte) 3, 0);
                        } else {
                            Menu.stop();
                        }

                        return;

                    case 2:
                    default:
                        return;

                    case 3:
                        GameScreen.state = 7;
                        return;

                    case 4:
                        GameScreen.state = 4;
                }

                return;

            case 4:
            case 7:
                this.advance();
                break;

            case 13:
                GameScreen.state = 6;
                Draw.clearTexts(null);
                this.midlet.canvas.loop.running = true;
                // Arms timer 0 with a level-dependent length: level 0 gives 12 + 55 = 67, level 5
                // gives 127.
                this.midlet.canvas.loop.setTimer(0, (level + 1) * 12 + 55);
                this.midlet.sound.play((byte) 3, 0);
                break;

            case 14:
                // State 14 confirms back into loading.
                GameScreen.state = 5;
        }
    }

    /**
     * During play only the soft keys and key 48 are special, and any other key is left in
     * Counter.pendingKey for the game loop; outside play, keys drive the menu handlers and each
     * press ends with a repaint.
     */
    public final void handleKey(int keyCode) {
        if (GameScreen.state == 6) {
            switch (keyCode) {
                case -6:
                case -7:
                    // soft keys open the pause menu
                    this.menuIndex = 0;
                    GameScreen.state = 1;
                    GameScreen.busy = true;
                    this.midlet.canvas.loop.paused = true;
                    this.midlet.canvas.loop.running = false;
                    ((Canvas) this.midlet.canvas).repaint();
                    return;
                // Key 48 is ignored during play.
                case 48:
                    break;
                default:
                    this.midlet.canvas.loop.paused = false;
                    GameScreen.busy = false;
                    Counter.pendingKey = keyCode;
            }
        } else {
            // Soft key -6 confirms and -7 selects; the digit switch below still runs, though none
            // of -6, -7 or 8 match it.
            if (keyCode == -6) {
                this.confirm();
            } else if (keyCode == -7) {
                this.select();
            } else if (keyCode == 8) {
                this.select();
            }

            switch (keyCode) {
                case 50:
                    this.idleA();
                    break;

                case 52:
                    this.previousItem();
                    break;

                case 53:
                    this.select();
                    break;

                case 54:
                    this.advance();
                    break;

                case 56:
                    this.idleC();
            }

            ((Canvas) this.midlet.canvas).repaint();
        }

    }

    /**
     * Expects actors to exist. Player states 3 and 11 keep their movement when a key is released;
     * otherwise movement stops and state 12 drops back to 0.
     */
    public final void releaseKey(int keyCode) {
        Counter.pendingKey = 0;
        if (this.actors.state[this.actors.playerIndex] != 3 && this.actors.state[this.actors.playerIndex] != 11) {
            this.actors.moveState[this.actors.playerIndex] = 0;
            if (this.actors.state[this.actors.playerIndex] == 12) {
                this.actors.setState(this.actors.playerIndex, (byte) 0);
            }
        }
    }

    /**
     * Maps keys to player movement codes; while the player is in state 3 every press acts as a
     * release.
     */
    public final void pressKey(int keyCode) {
        if (this.actors != null) {
            byte playerId = this.actors.playerIndex;
            if (this.actors.state[playerId] == 3) {
                this.releaseKey(keyCode);
            } else {
                switch (keyCode) {
                    case 50:
                    case 53:
                        this.actors.moveState[playerId] = 1;
                        Counter.pendingKey = 0;
                        break;

                    case 52:
                        this.actors.moveState[playerId] = 4;
                        break;

                    case 54:
                        this.actors.moveState[playerId] = 3;
                        break;

                    case 56:
                        if (!this.actors.airborne[playerId]) {
                            // velX >> 8 is 0 only for velocities 0 to 255, so 200 gives state 12,
                            // while 300 or any negative velocity, which shifts to -1, gives state
                            // 11 and sets spinning.
                            if ((this.actors.velX[playerId] >> 1 >> 7) == 0) {
                                this.actors.setState(playerId, (byte) 12);
                            } else {
                                this.actors.setState(playerId, (byte) 11);
                                this.actors.spinning = true;
                            }
                        }
                }
            }
        }
    }

    /**
     * Targets the view at the player's position plus a horizontal lead proportional to velX and a
     * vertical offset that depends on state; snap jumps there, otherwise each call closes a
     * fraction of the gap.
     */
    private final void updateCamera(boolean snap) {
        int mapWidth = 240;
        int mapBottom = 7;
        int camWidth = 120;
        int camHeight = 120;
        this.moving = true;
        // positions are fixed point with 7 fractional bits
        int playerX = this.actors.posX[0] >> 7;
        int playerY = this.actors.posY[0] >> 7;
        int leadFactor = 6;
        int leadShift = 7;
        if (this.actors.springBoost) {
            leadFactor = 6;
        }

        // Example: velX 640 gives 640 * 6 >> 7 = 30 pixels of lead in the direction of motion.
        int lookAhead = this.actors.velX[0] * leadFactor >> leadShift;
        // The default keeps the player 180 pixels below the top of the view (120 + 60); state 12
        // flips it so the player sits 60 pixels from the top and more of the map below shows.
        int lookBehind = 60;
        if (this.actors.state[0] == 12) {
            lookBehind = -lookBehind;
        } else if (this.actors.airborne[0]) {
            // The negation applies before the shift, so velY 256 gives -1024 >> 7 = -8, moving the
            // target 8 pixels down.
            lookBehind = -(this.actors.velY[0] << 2) >> leadShift;
        } else if (GameScreen.fastCam) {
            lookBehind = -Math.abs(this.actors.velX[0] << 3) >> leadShift;
        }

        // Example: playerX 500 with a lead of 30 gives targetX 410.
        int targetX = playerX - camWidth + lookAhead;
        int targetY = playerY - camHeight - lookBehind;
        // X is held between 0 and the map width minus the 240-pixel view; Y is only capped at the
        // bottom, with the same 240.
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > LevelMap.mapPixelWidth - mapWidth) {
            targetX = LevelMap.mapPixelWidth - mapWidth;
        }

        if (targetY > LevelMap.mapPixelHeight - mapWidth) {
            targetY = LevelMap.mapPixelHeight - mapWidth;
        }

        if (snap) {
            scrollX = targetX;
            scrollY = targetY;
        } else {
            // ease towards the target
            mapBottom = 7;
            if (GameScreen.fastCam) {
                mapBottom = 14;
            }

            // Integer division truncates, so without snap easing stops with up to 4 pixels left in
            // X and up to 6, or 13 with fastCam, in Y; e.g. scrollX 300 heading for 410 moves by
            // 22 to 322.
            scrollX += (targetX - scrollX) / 5;
            scrollY += (targetY - scrollY) / mapBottom;
        }

    }

    /**
     * Dispatches on state each frame; state 6 updates sprites and camera, then falls through into
     * the shared playfield drawing.
     */
    public final void paint(Graphics g) {
        switch (GameScreen.state) {
            case 6:
                this.actors.updateAll(g);
                this.updateCamera(false);

            case 1:
            case 2:
            case 4:
            case 7:
            case 10:
            case 14:
                // Clears the whole 240x320 screen, then shifts drawing down 40 pixels and clips to
                // a 240x240 playfield.
                g.setColor(2966390);
                g.fillRect(0, 0, 240, 320);
                g.translate(0, 40);
                g.setClip(0, 0, 240, 240);

                // Errors while drawing the playfield are printed and swallowed so the menu and HUD
                // still draw.
                try {
                    if (GameScreen.overlay != 60) {
                        this.actors.level.paintTiles(g);
                    } else {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 240, 320);
                    }

                    this.actors.paint(g);
                    if (GameScreen.overlay != 60) {
                        this.actors.level.paintMarkers(g);
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }

                g.translate(0, -40);
                this.drawMenu(g);
                break;

            case 5:
                this.preload(g);
                break;

            case 11:
                Draw.drawBackground(g);
                byte[] match = PMIDlet.texts.getRecord((byte) 68);
                // Draw.finished is refreshed every frame, and advance reads it to know when state
                // 11 may continue.
                Draw.finished = Draw.drawScroll(g, match);
                Draw.drawSoftKeys(g, null, hintText);
                break;

            case 13:
                Draw.drawBackground(g);
                // The texts are built once per entry into state 13, while Draw.dirty is set, then
                // redrawn from Draw's list every frame.
                if (Draw.dirty) {
                    Draw.dirty = false;
                    Draw.clearTexts(null);
                    byte[] milestone = Draw.concat(PMIDlet.texts.records[78], new byte[]{100}, false);
                    // The level number shown is one-based, level + 1.
                    byte[] levelNum = Draw.formatNumber(level + 1, 1);
                    byte[] finalText = Draw.concat(milestone, levelNum, false);

                    Draw.addText(120, -50, 120, 31, -1, finalText, 14540253, (byte) 16, 18);
                }

                Draw.drawTexts(g);
        }

    }

    /**
     * Steps run in order: reset, create the sprite world, create the level map, load the level's
     * map list, set the backdrop, reset the actors and load the background; the step after those
     * ends loading.
     */
    private final void preload(Graphics g) {
        // loads one step per frame and draws the progress bar
        boolean errored = false;
        if (GameScreen.loadStep < 1) {
            Draw.clearTexts(null);
            this.midlet.canvas.loop.running = false;
            System.out.println("empieza precarga");
            Draw.setMode((byte) -1);
        } else if (GameScreen.loadStep < 2) {
            try {
                // Existing objects are reused across levels; only advance in states 4 and 7 clears
                // them.
                if (this.actors == null) {
                    this.actors = new SpriteWorld(this.midlet);
                }
            } catch (RuntimeException ex) {
                errored = true;
                System.out.println("error instanciando actores");
                ex.printStackTrace();
            }

        } else if (GameScreen.loadStep < 3) {
            try {
                if (this.actors.level == null) {
                    this.actors.level = new LevelMap(this.midlet);
                }
            } catch (RuntimeException ex) {
                errored = true;
                System.out.println("*************");
                System.out.println("error instanciando fondo");
                ex.printStackTrace();
            }

        } else if (GameScreen.loadStep < 4) {
            try {
                // One row of map names per level, six rows for levelCount 6, and level picks the
                // row.
                String[][] worldMaps = new String[][]{
                        {"n1", "n2", "hito", "cascada", "n3"},
                        {"hito", "n12", "niv6", "niv6", "hito", "n9", "niv3", "n5", "n4", "n3", "n5", "n12", "n5"},
                        {"n11", "n5", "n10", "n3", "n4", "n3"},
                        {"hito", "n12", "n12", "lab", "hito", "niv3", "n4", "n13", "n12", "n12", "hito", "n4", "n12"},
                        {"n6", "n7", "n3", "n8", "n9", "n9"},
                        {"niv4", "niv0", "niv1", "niv3", "n12", "niv2", "niv5", "niv5", "niv6", "niv6", "n3"}
                };
                this.actors.level.loadMaps(worldMaps[level]);
            } catch (RuntimeException ex) {
                errored = true;
                System.out.println("error actores.fondo.creaescenario");
                ex.printStackTrace();
            }

            System.gc();
        } else if (GameScreen.loadStep < 5) {
            try {
                this.actors.level.setBackdrop(level);
            } catch (RuntimeException ex) {
                errored = true;
                System.out.println("error incia fondo");
                ex.printStackTrace();
            }

        } else if (GameScreen.loadStep < 6) {
            try {
                this.actors.reset(level);
            } catch (RuntimeException ex) {
                errored = true;
                System.out.println("error iniciactores");
                ex.printStackTrace();
            }

        } else if (GameScreen.loadStep < 7) {
            try {
                this.actors.level.loadBackground(level);
            } catch (RuntimeException ex) {
                errored = true;
                System.out.println("error cargabackground");
                ex.printStackTrace();
            }

        } else {
            System.out.println("se acabo precarga");
            this.midlet.canvas.loop.paused = false;
            Draw.dirty = true;
            Draw.setMode((byte) 2);
            GameScreen.needsReload = false;
            // Finishing snaps the camera to the player and moves to state 13, so paint stops
            // calling preload after this frame.
            GameScreen.state = 13;
            this.updateCamera(true);
        }

        // A failing step leaves loadStep unchanged, so the same step runs again on the next paint
        // and the bar is drawn red for this frame.
        if (GameScreen.loadStep < 10) {
            if (!errored) {
                GameScreen.loadStep++;
            }
            System.gc();
            Draw.drawBackground(g);
            g.setColor(6052521);
            if (errored) {
                g.setColor(16711680);
            }

            g.fillRect(20, 134, 200, 53);
            g.setColor(0);
            g.drawRect(20, 134, 200, 53);
            // 595 / 32 is about 18.6 pixels per step, so the 186-pixel track would fill at
            // loadStep 10; after the finishing step loadStep is 8 and the bar shows 148.
            int progressWidth = 595 * GameScreen.loadStep;
            // Precedence makes this 134 + ((53 - (h + 14)) >> 1) + 6 + h; for a 16-pixel font it
            // is 134 + 11 + 22 = 167.
            int textY = 134 + (53 - (Draw.font.height + 8 + 6) >> 1) + 6 + Draw.font.height;
            Draw.drawText(g, PMIDlet.texts.records[39], 120, textY - 6, (byte) 18, Draw.font);
            g.setColor(10066329);
            g.fillRect(27, textY, 186, 8);
            g.setColor(16777215);
            g.fillRect(27, textY, progressWidth >> 5, 8);
            this.midlet.canvas.loop.paused = false;
            GameScreen.busy = false;
        }

        if (this.midlet.canvas.loop.paused) {
            ((Canvas) this.midlet.canvas).repaint();
        }

    }

    /**
     * Draws the per-state overlay after paint restores the translation; state 10 falls through
     * into the state 6 HUD.
     */
    private final void drawMenu(Graphics g) {
        byte[] startLabel = PMIDlet.texts.records[14];
        byte[] backLabel = PMIDlet.texts.records[15];
        g.setClip(0, 0, 240, 320);
        warn = false;
        switch (GameScreen.state) {
            case 1:
                // Re-read every frame so a toggle made in select shows at once.
                this.menuLabels[1] = PMIDlet.texts.getRecord(PMIDlet.options[0] ? (byte) 4 : (byte) 5);
                this.menuLabels[2] = PMIDlet.texts.getRecord(PMIDlet.options[1] ? (byte) 6 : (byte) 7);
                byte[] actorCount1 = new byte[0];
                byte[] label = Draw.concat(this.menuLabels[menuIndex], actorCount1, true);
                Draw.drawText(g, label, 120, 213, (byte) 17, Draw.font);
                Draw.drawText(g, PMIDlet.texts.getRecord((byte) 11), 120, 160, (byte) 17, Draw.titleFont);
                Draw.drawSoftKeys(g, null, startLabel);
                break;

            case 2:
                if (Draw.dirty) {
                    Draw.dirty = false;
                    Draw.clearTexts(null);
                    Draw.addText(120, -50, 120, 160, -1, PMIDlet.texts.getRecord((byte) 12), 0, (byte) 17, 0);
                }

                Draw.drawSoftKeys(g, startLabel, null);
                break;

            case 4:
                Draw.drawText(g, PMIDlet.texts.records[13], 120, 160, (byte) 17, Draw.font);
                Draw.drawSoftKeys(g, backLabel, startLabel);
                break;

            case 10:
                if (Draw.dirty) {
                    Draw.dirty = false;
                    Draw.clearTexts(null);
                    Draw.addText(120, -50, 120, 120, -1, PMIDlet.texts.getRecord((byte) 42), 0, (byte) 18, 0);
                    Draw.addText(120, -50, 120, 126, -1, PMIDlet.texts.getRecord((byte) 44), 0, (byte) 16, 0);
                }

                Draw.drawSoftKeys(g, startLabel, null);

            case 6:
                int hudY = 20;
                this.actors.level.obstacleSprites.drawFrame(g, 4, 14, hudY, 0, (byte) 17);
                Draw.drawText(g, Draw.formatNumber(lives, 1), 30, hudY, (byte) 1, Draw.font);
                hudY += 16;
                // let the displayed score count up towards the real one
                int scoreDiff = score - shownScore;
                // Steps of 5 are taken only while at least 6 remain, so shownScore never passes
                // score; e.g. 990 heading for 1000 goes 995, 996 and so on to 1000.
                if (scoreDiff > 0) {
                    if (scoreDiff < 6) {
                        shownScore++;
                    } else {
                        shownScore += 5;
                    }
                }

                Draw.drawText(g, Draw.formatNumber(shownScore, 5), 226, 16, (byte) 33, Draw.font);
                // hudY is 36 here, so the energy row sits at 284.
                hudY = 320 - hudY;
                this.actors.level.obstacleSprites.drawFrame(g, this.actors.level.animFrame, 14, hudY, 0, (byte) 17);
                int barWidth = 184;
                int barHeight = 10;
                // Energy 50 fills the 184-pixel bar; energy 8 gives 8 * 184 / 50 = 29 pixels.
                int fillWidth = energy * barWidth / 50;
                if (fillWidth > barWidth) {
                    fillWidth = barWidth;
                }

                g.setColor(16711680);
                g.fillRect(28, hudY - 5, fillWidth, barHeight);
                g.setColor(16777215);
                g.drawRect(28, hudY - 5, barWidth, barHeight);
                if (energy < 3) {
                    warn = true;
                }
                break;

            case 7:
                Draw.drawText(g, PMIDlet.texts.records[38], 120, 160, (byte) 17, Draw.font);
                Draw.drawSoftKeys(g, backLabel, startLabel);
                break;

            case 14:
                Draw.drawTexts(g);
        }

    }

    /**
     * Reached from handleKey for key 56 outside play; the body is empty, so such presses cause
     * only the repaint.
     */
    private final void idleC() {
    }

    /**
     * Reached the same way for key 50, with the same empty effect.
     */
    private final void idleA() {
    }

}
