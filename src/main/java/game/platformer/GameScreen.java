/*
 * Runs the game's screen state machine: the byte field state decides what paint draws and how
 * onKey reacts, across the main menu, level loading, play, the level pop-up, level end, the score
 * check, the scene hand-off and the quit prompt. Outside play, soft keys and digit keys go to
 * confirm, activate, advance and moveUp, which change state and sometimes call one another. During
 * play, keys are stored in KeyState.pendingKey, and handleKey turns them into control values and
 * states in ActorManager. paint runs a level load one step per call through paintLoading, and
 * during play it updates actors and the camera before drawing the map, the actors and the HUD from
 * paintMenu. Most game data sits in public static fields that are shared by all instances.
 */
package game.platformer;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Master controller for the game: owns the actor manager, routes input and drives every screen
// state.
public class GameScreen {
    private final PMIDlet midlet;
    private boolean skipFlag = false;
    /**
     * When set and the player is on the ground, the camera looks ahead vertically by horizontal
     * speed, and it eases vertically at 1/14 of the gap instead of 1/7.
     */
    public static boolean fastMode = false;
    private int frameCount = 0;

    /**
     * These static finals are read while the class initializes, so PMIDlet.textResources must be
     * loaded before GameScreen is first used.
     */
    public static final byte[] labelStart = PMIDlet.textResources.getText((byte) 17);
    public static final byte[] labelBack = PMIDlet.textResources.getText((byte) 16);
    /**
     * Set true when the in-game menu opens or a new game starts, and cleared on resume and on
     * every loading frame.
     */
    public static boolean inputLocked = false;

    public ActorManager actors;
    /**
     * Holds -1 when the last score reached no high-score slot, otherwise the index of the slot it
     * took.
     */
    public static int scoreRow = -1;
    /**
     * Set true whenever a level load is scheduled, and cleared by paintLoading when that load
     * finishes.
     */
    public static boolean needsReset = true;
    public static GameScreen instance;

    // Localized menu labels; entries that become disabled keep their text but skip the cursor.
    private byte[][] menuLabels;
    /**
     * Entries 0, 3 and 4 are never disabled, so the wrap-around cursor loops in advance and moveUp
     * always find a stop.
     */
    private final boolean[] menuEnabled;
    public static int menuIndex = 0;

    public static int score = 0;
    /**
     * Score shown in the HUD, which counts up toward score a few points per frame.
     */
    public static int displayScore = 0;

    /**
     * Load step counter for paintLoading; setting it to 0 restarts the load from the first step.
     */
    public static int loadStep = 0;
    /**
     * Row of the level table in paintLoading, valid from 0 to levelCount - 1.
     */
    public static int levelIndex = 0;
    public static int lives = 0;

    /**
     * Drives the HUD bar; new games and each next level start it at 8.
     */
    public static int timeLeft = 0;
    public boolean dirty = false;
    /**
     * Screen state: 1 menu, 2 score check, 4 quit prompt, 5 loading, 6 play, 7 scene prompt, 10
     * level end, 11 paged text, 13 level pop-up, 14 overlay.
     */
    public static byte state = 1;

    public static int bonus = 0;
    public static int levelCount = 6;
    public static int hits = 0;
    public static int stepLimit = 6;

    /**
     * View origin in whole map pixels, written only by updateCamera.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int selectedItem = 0;


    public static int lastLevel = 0;
    public static int extraLives = 0;
    public static int pendingAction = 0;


    public boolean hudVisible = true;
    public Image icon;

    public static int maxPower = 50;
    /**
     * Only the value 60 is tested here: at 60, paint draws a white fill in place of the map and
     * its spawn layer.
     */
    public static int invulnerableTicks = 0;
    public static int hurtTicks = 0;


    /**
     * Recomputed on every paintMenu call, and true only while the HUD shows timeLeft below 3.
     */
    public static boolean hintShown = false;
    public int animFrame = 0;
    public boolean visible = true;
    private boolean menuOpen = false;

    /**
     * Zeroes the shared score and progress statics, because they outlive any single instance.
     */
    public GameScreen(PMIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        score = 0;
        displayScore = 0;
        loadStep = 0;
        bonus = 0;
        hits = 0;
        lives = 0;
        // State 9 has no branch in paint or in the key handlers, so nothing is drawn or handled
        // until state is changed.
        state = 9;
        menuLabels = new byte[5][];
        menuLabels[0] = PMIDlet.textResources.getText((byte) 0);
        menuLabels[1] = PMIDlet.textResources.getText(PMIDlet.soundFlags[0] ? (byte) 4 : (byte) 5);
        menuLabels[2] = PMIDlet.textResources.getText(PMIDlet.soundFlags[1] ? (byte) 6 : (byte) 7);
        menuLabels[3] = PMIDlet.textResources.getText((byte) 37);
        menuLabels[4] = PMIDlet.textResources.getText((byte) 9);
        menuEnabled = new boolean[5];
        for (byte i = 0; i < 5; i++) {
            menuEnabled[i] = true;
        }
        // Entry 1 can be selected only when sound is available; entry 2 keeps its label but is
        // never selectable.
        menuEnabled[1] = PMIDlet.soundEnabled;
        menuEnabled[2] = false;
        try {
            // If the image cannot be read, icon stays null.
            icon = Image.createImage("/ssnx/png/ic.png");
        } catch (IOException ex) {
            icon = null;
        }
    }

    public final void resetGame() {
  /*
   * Prepara el inicio de una nueva partida desde el menu.
   * Se bloquea la entrada, se resetean las estadisticas basicas
   * del jugador y se pasa a la pantalla de carga del nivel.
   */
        inputLocked = true;
        // levelIndex is left unchanged, so the load starts at whatever level was selected before
        // this call.
        Draw.titlePending = true;
        midlet.screen.keyState.counting = true;
        score = 0;
        displayScore = 0;
        // Each new game starts with 3 lives and a timeLeft of 8; loadStep 0 with state 5 makes the
        // next paints run every load step from the first one.
        lives = 3;
        timeLeft = 8;
        loadStep = 0;
        state = 5;
        needsReset = true;
        midlet.menu = null;
    }


    private final void advance() {
  /*
   * Avanza segun el estado actual: en el menu pasa circularmente a la
   * siguiente opcion habilitada y procesa transiciones especiales como
   * la del estado 7.
   */
        switch (state) {
            case 1:
                // Moves forward with a wrap from 4 to 0, skipping disabled entries. For example,
                // from 0 with entry 1 disabled, the cursor skips 1 and 2 and lands on 3.
                do {
                    menuIndex++;
                    if (menuIndex == 5) {
                        menuIndex = 0;
                    }
                } while (!menuEnabled[menuIndex]);
                break;
            case 7:
      /*
       * En este estado se liberan referencias de actores y mapa para
       * poder crear una nueva escena desde cero. El recolector de
       * basura se invoca para intentar recuperar memoria antes de
       * instanciar la escena.
       */
                try {
                    // Dropping the actors and map makes paintLoading build new ones on the next
                    // load; if actors is already null, the NullPointerException is caught and
                    // printed.
                    actors.map = null;
                    actors = null;
                } catch (final RuntimeException ex) {
                    ex.printStackTrace();
                }
                System.gc();
                Draw.setMessage(null);
                // The scene starts at stage 2 normally, or at stage 10 with background 2 when
                // confirm has just placed a high score.
                midlet.menu = new SceneScreen(midlet, true);
                midlet.screen.levelTime = 0;
                midlet.menu.stage = 2;
                midlet.menu.loadSettings();
                if (scoreRow != -1) {
                    Draw.setBackground((byte) 2);
                    Draw.titlePending = true;
                    midlet.menu.stage = 10;
                    midlet.screen.keyState.paused = false;
                }
                midlet.screen.repaint();
                midlet.sound.playOnce((byte) 0);
                break;
            case 11:
                // Draw.lastPage is set by paint from drawParagraph, so each advance turns a page
                // until the text ends, then goes to the score check.
                if (!Draw.lastPage) {
                    Draw.page++;
                    break;
                }
                state = 2;
                confirm();
                break;
            case 4:
                // In the quit prompt, advance exits the application.
                midlet.quit();
                break;
        }
    }

    private final void moveUp() {
        switch (state) {
            case 1:
                do {
                    // Mirrors advance, moving backward with a wrap from 0 to 4 and skipping
                    // disabled entries.
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 4;
                    }
                } while (!menuEnabled[menuIndex]);
                break;
        }
    }

    private final void confirm() {
        /*
         * Responde a la tecla de confirmacion segun el estado: guarda los
         * puntajes, pasa al siguiente nivel o vuelve al menu.
         */
        switch (state) {
            case 2:
                scoreRow = -1;
                // Loads the five stored scores from record 3, in the descending order they are
                // kept in.
                PMIDlet.highScores = Storage.readInts(3, 5); //carga los puntajes
                for (int i = 0; i < PMIDlet.highScores.length; i++) {
                    // The comparison is strict, so a score equal to a stored one does not take its
                    // slot.
                    if (score > PMIDlet.highScores[i]) {
                        scoreRow = i;
                        break;
                    }
                }
                if (scoreRow != -1) {
                    // Shifts lower rows down one place. For example, with [500,400,300,200,100]
                    // and a score of 350, scoreRow is 2 and the list becomes
                    // [500,400,350,300,200], with the last entry dropped.
                    for (int i = PMIDlet.highScores.length - 1; i > scoreRow; i--) {
                        PMIDlet.highScores[i] = PMIDlet.highScores[i - 1];
                        // Each row i keeps bytes in record 4+i, so this moves the bytes of the row
                        // above (record 3+i) down with their score.
                        Storage.writeBytes((byte) (4 + i), Storage.readBytes(3 + i, 3));
                    }
                    PMIDlet.highScores[scoreRow] = score;
                    Storage.writeInts((byte) 3, PMIDlet.highScores); //escribe los puntajes
                }
                // scoreRow now holds the new high-score slot, or -1 if there is none.
                // advance() in state 7 reads it to pick the scene mode.
                state = 7;
                advance();
                break;
            case 10: {
                Draw.setMessage(null);
                // Sets flag 2 and saves the whole flag array to record 1.
                PMIDlet.soundFlags[2] = true;
                Storage.writeBooleans((byte) 1, PMIDlet.soundFlags); // guarda el flag
                // With levelCount 6, level indexes 0 to 4 move on to the next level, and index 5
                // goes to the ending text.
                if (levelIndex < levelCount - 1) {
                    levelIndex++;
                    byte[] aux = new byte[1];
                    aux[0] = (byte) levelIndex;
                    // Record 2 keeps the highest level index reached; it is written only when the
                    // new index is larger.
                    byte curlevels = Storage.readBytes(2, 1)[0];
                    if (aux[0] > curlevels) {
                        Storage.writeBytes((byte) 2, aux);
                    }
                    // Schedules a full reload of the next level, with timeLeft back at 8.
                    loadStep = 0;
                    needsReset = true;
                    timeLeft = 8;
                    state = 5;
                    break;
                }

                // After the last level, the game goes to state 11. advance() waits there until
                // Draw.lastPage and then moves on to the score table in state 2.
                Draw.setBackground((byte) 2);
                Draw.page = 0;
                state = 11;
                break;
            }
            case 4:
            case 7:
                // In the quit or scene prompt, the confirm key backs out to the main menu.
                state = 1;
                break;
        }
    }

    private final void activate() {
        /*
         * Acciona la opcion actual del menu principal. Se procesa en
         * funcion del estado en el que se encuentra el objeto.
         */
        switch (state) {
            case 1:
                switch (menuIndex) {
                    // Entry 0 resumes play, unlocking input and restarting KeyState counting.
                    case 0:
                        state = 6;
                        inputLocked = false;
                        midlet.screen.keyState.counting = true;
                        midlet.screen.keyState.paused = false;
                        break;
                    case 1:
                        // Entry 1 toggles music, saves the flags, and then starts track 3 or stops
                        // all sound. Entry 2 has no case, because the cursor never stops on it.
                        PMIDlet.soundFlags[0] = !PMIDlet.soundFlags[0];            // activa o desactiva la musica
                        Storage.writeBooleans((byte) 1, PMIDlet.soundFlags);
                        if (PMIDlet.soundFlags[0]) {
                            midlet.sound.playTrack((byte) 3, 0);
                            break;
                        }
                        midlet.sound.stopAll();
                        break;
                    case 3:
                        state = 7;
                        break;
                    case 4:
                        state = 4;
                        break;
                }
                break;
            case 13:
                // Leaves the level pop-up for play, with a timer of 12*(levelIndex+1)+55. For
                // example, that is 67 for the first level and 127 for levelIndex 5.
                state = 6;
                Draw.setMessage(null);
                midlet.screen.keyState.counting = true;
                midlet.screen.keyState.setTimer(0, 12 * (levelIndex + 1) + 55);
                midlet.sound.playTrack((byte) 3, 0);
                break;
            case 14:
                // State 14 hands over to loading; loadStep is not reset here.
                state = 5;
                break;
            case 4:
            case 7:
                // The right-hand key accepts the prompt: it quits in state 4 and opens the scene
                // in state 7.
                advance();
                break;
        }
    }

    public final void onKey(final int keyCode) {
        /*
         * Atiende las pulsaciones de teclas relacionadas con la navegacion
         * del menu principal y otros estados. En el estado de juego las
         * teclas blandas abren el menu y las demas se guardan para el jugador.
         */
        if (state == 6) {
            // '0' is ignored during play, and any other non-soft key is passed to the player
            // through KeyState.
            switch (keyCode) {

                // Either soft key during play opens the main menu on entry 0, pausing KeyState and
                // stopping its counting.
                case -6:
                case -7:
                    menuIndex = 0;
                    state = 1;
                    inputLocked = true;
                    midlet.screen.keyState.paused = true;
                    midlet.screen.keyState.counting = false;
                    midlet.screen.repaint();
                    break;
                case Canvas.KEY_NUM0:
                    break;
                default:
                    midlet.screen.keyState.paused = false;
                    inputLocked = false;
                    KeyState.pendingKey = keyCode;
                    break;
            }
        } else {
            // The left soft key confirms, and the right soft key or code 8 activates. These codes
            // match none of the digit cases below, so each key follows only one path.
            if ((keyCode == -6)) {
                confirm();
            } else if ((keyCode == -7) || //accion segun la tecla derecha del mobile
                (keyCode == 8)) {
                activate();
            }
            switch (keyCode) {

                case Canvas.KEY_NUM2:
                    idle();
                    break;
                case Canvas.KEY_NUM4:
                    moveUp();
                    break;
                case Canvas.KEY_NUM5:
                    activate();
                    break;
                case Canvas.KEY_NUM6:
                    advance();
                    break;
                case Canvas.KEY_NUM8:
                    skip();
                    break;
            }
            // Every key outside play triggers a repaint, whether or not it changed anything.
            midlet.screen.repaint();
        }
    }

    public final void resetButton(final int keyCode) {
        // Called on key release: the stored key is always cleared, but a player in state 3 or 11
        // keeps its control value.
        KeyState.pendingKey = 0;
        if ((actors.state[actors.playerIndex] != 3) &&
            (actors.state[actors.playerIndex] != 11)) {
            actors.control[actors.playerIndex] = 0;
            if (actors.state[actors.playerIndex] == 12) {
                // Leaving state 12 on release returns the player to state 0.
                actors.setState(actors.playerIndex, (byte) 0);
            }
        }
    }

    public final void handleKey(final int keyCode) {
        /*
         * Procesa las teclas pulsadas durante la partida y actualiza
         * el estado del jugador.
         */
        if (actors != null) {
            final byte index = actors.playerIndex;
            // While the player is in state 3, movement keys are ignored and handled as a release.
            if (actors.state[index] == 3) {
                resetButton(keyCode);
            } else {
                switch (keyCode) {
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM5:
                        // Keys 2 and 5 set control 1 and also clear the stored key; keys 4 and 6
                        // set controls 4 and 3 and leave it.
                        actors.control[index] = 1;
                        KeyState.pendingKey = 0;
                        break;
                    case Canvas.KEY_NUM4:
                        actors.control[index] = 4;
                        break;

                    case Canvas.KEY_NUM6:
                        actors.control[index] = 3;
                        break;
                    case Canvas.KEY_NUM8:
                        if (!actors.airborne[index]) {
                            // velX >> 8 is 0 only for velX from 0 to 255. velX 200 gives state 12,
                            // while velX 300 or -10 (which shifts to -1) gives state 11 with
                            // spinning set.
                            if (actors.velX[index] >> 1 >> 7 == 0) {
                                actors.setState(index, (byte) 12);
                            } else {
                                actors.setState(index, (byte) 11);
                                actors.spinning = true;
                            }
                        }
                        break;
                }
            }
        }
    }

    private final void updateCamera(final boolean snap) {
        /*
         * Calcula la posicion de la camara segun la velocidad del jugador y
         * los limites del mapa. Puede desplazar instantaneamente hacia el
         * objetivo o suavizar el movimiento mediante un desplazamiento ponderado.
         */
        int centerX = 64;
        int verticalOffset = 56;

        menuOpen = true;
        // Actor positions and speeds carry 7 fractional bits, so >> 7 gives whole pixels.
        final int px = actors.posX[0] >> 7;
        final int py = actors.posY[0] >> 7;
        int biasLeft = 6;
        if (actors.springBoost) {
            biasLeft = 6;
        }

        // Leads the view in the direction of travel. For example, velX 256 gives 256*6>>7 = 12
        // pixels ahead.
        final int lead = actors.velX[0] * biasLeft >> 7;
        int aheadY = 28;
        // aheadY is 28 by default, -28 in state 12, and -(velY*4)>>7 in the air. For example, velY
        // 320 gives -10, which lowers the view by 10 pixels.
        if (actors.state[0] == 12) {
            aheadY = -aheadY;
        } else if (actors.airborne[0]) {
            aheadY = -(actors.velY[0] << 2) >> 7;
        } else if (fastMode) {
            aheadY = -Math.abs(actors.velX[0] << 3) >> 7;
        }// playerAhead vertical offset to display where he is going

        // Centres the player 64 pixels from the left and 56 from the top of the 128x112 view. For
        // example, px 200 with a lead of 12 gives targetX 148.
        int targetX = px - centerX + lead;
        int targetY = py - verticalOffset - aheadY;

        // Keeps the 128-pixel view inside the map width; targetY has only an upper bound, so it
        // may go negative.
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > TileMap.mapPixelWidth - 128) {
            targetX = TileMap.mapPixelWidth - 128;
        }

        if (targetY > TileMap.maxScrollY - 112) {
            targetY = TileMap.maxScrollY - 112;
        }

        // Snapping is used once a load finishes, so the first frame of a level does not ease in
        // from the old position.
        if (snap) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            int factor = 7;
            if (fastMode) {
                factor = 14;
            }
            // Each frame closes a fifth of the horizontal gap. For example, from 0 toward 100 the
            // camera moves to 20, then 36. Integer division leaves it up to 4 pixels short.
            cameraX += (targetX - cameraX) / 5;
            cameraY += (targetY - cameraY) / factor;
        }
    }

    public final void paint(final Graphics g) {
        switch (state) {
            case 6:
                // Play first updates the actors and camera, then falls into the shared scene
                // drawing below.
                actors.updateAll(g);
                updateCamera(false);
                // sigue dibujando el escenario y el marcador como los demas estados
            case 1:
            case 2:
            case 4:
            case 7:
            case 10:
            case 14:
                g.setColor(0x2D4376);
                g.fillRect(0, 0, 128, 160);
                // The scene sits 24 pixels down, under a 112-pixel clip, leaving the top and
                // bottom strips to the HUD.
                g.translate(0, 24);

                g.setClip(0, 0, 128, 112);
                try {
                    // invulnerableTicks 60 replaces the map with a plain fill and skips the spawn
                    // layer.
                    if (invulnerableTicks != 60) {
                        actors.map.paintMap(g);

                    } else {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, 128, 160);
                    }
                    actors.drawAll(g);
                    if (invulnerableTicks != 60) {
                        actors.map.paintSpawns(g);
                    }
                } catch (final RuntimeException ex) {
                    ex.printStackTrace();
                }

                // The translation is undone before paintMenu, so the HUD draws in screen
                // coordinates.
                g.translate(0, -24);
                paintMenu(g);

                break;
            case 5:
                paintLoading(g);
                break;
            case 11:
                Draw.drawBackground(g);
                // Stores whether this page is the last one, for advance to read in state 11.
                Draw.lastPage = Draw.drawParagraph(g, PMIDlet.textResources.getText((byte) 68));
                Draw.drawSoftKeys(g, null, labelStart);
                break;
            case 13:
                Draw.drawBackground(g);
                // The level pop-up message is queued once per titlePending; later frames only draw
                // the overlay.
                if (Draw.titlePending) {
                    Draw.titlePending = false;
                    Draw.setMessage(null);
                    // Level pop-up
                    Draw.showMessage(64, -50, 64, 15, -1, Draw.concat(Draw.concat(PMIDlet.textResources.texts[78], new byte[]{100}, false), Draw.formatNumber(levelIndex + 1, 1), false), 0xDDDDDD, (byte) 16, 18);
                }
                Draw.drawOverlay(g);
                break;
        }
    }

    private final void paintLoading(final Graphics g) {
        /*
         * Dibuja la barra de progreso mientras se carga un nivel. Tambien
         * ejecuta las acciones de carga de datos en pequenos pasos, uno por
         * llamada.
         */
        boolean errored = false;

        // Each call runs exactly one load step chosen by loadStep, so the progress bar can repaint
        // between steps.
        if (loadStep < 1) {
            Draw.setMessage(null);
            midlet.screen.keyState.counting = false;
            System.out.println("empieza precarga");
            Draw.setBackground((byte) -1);
        } else if (loadStep < 2) {
            try {
                // Actors are built only when absent, so they carry over between levels unless the
                // scene hand-off in advance cleared them.
                if (actors == null) {
                    actors = new ActorManager(midlet);
                }
            } catch (RuntimeException re) {
                errored = true;
                System.out.println("error instanciando actores");
                re.printStackTrace();
            }
        } else if (loadStep < 3) {
            //**FONDOS**
            try {
                if (actors.map == null) {
                    // The tile map is kept across levels in the same way, and only the contents
                    // loaded below change.
                    actors.map = new TileMap(midlet);
                }
            } catch (RuntimeException re) {
                errored = true;
                System.out.println("*************");
                System.out.println("error instanciando fondo");
                re.printStackTrace();
            }
        } else if (loadStep < 4) {
            //**DEFINES THE LEVEL MAP (one section name per entry)**
            try {
                // One row per level, indexed by levelIndex; its 6 rows match levelCount 6.
                final String[][] levelMap = {{"n1", "n2", "hito", "cascada", "n3"},//nivel 1
                    {"hito", "n12", "niv6", "niv6", "hito", "n9", "niv3", "n5", "n4", "n3", "n5", "n12", "n5"},//nivel 2
                    {"n11", "n5", "n10", "n3", "n4", "n3"},//nivel 3
                    {"hito", "n12", "n12", "lab", "hito", "niv3", "n4", "n13", "n12", "n12", "hito", "n4", "n12"},//nivel 4
                    {"n6", "n7", "n3", "n8", "n9", "n9"},//nivel 5
                    {"niv4", "niv0", "niv1", "niv3", "n12", "niv2", "niv5", "niv5", "niv6", "niv6", "n3"}//nivel 6
                };

                actors.map.loadMap(levelMap[levelIndex]);
            } catch (RuntimeException re) {
                errored = true;
                System.out.println("error actores.fondo.creaescenario");
                re.printStackTrace();
            }
            System.gc();
        } else if (loadStep < 5) {
            //**DEFINES THE BACKGROUND STYLE**
            try {
                actors.map.setBackgroundStyle(levelIndex);
            } catch (RuntimeException re) {
                errored = true;
                System.out.println("error incia fondo");
                re.printStackTrace();
            }
        } else if (loadStep < 6) {
            //**RESETS ACTORS**
            try {
                actors.reset(levelIndex);
            } catch (RuntimeException re) {
                errored = true;
                System.out.println("error iniciactores");
                re.printStackTrace();
            }
        } else if (loadStep < 7) {
            //**CARGA BACKGROUND SPRITES**
            try {
                actors.map.loadBackground(levelIndex);
            } catch (RuntimeException re) {
                errored = true;
                System.out.println("error cargabackground");
                re.printStackTrace();
            }
        } //ELSE -> ends loading and shows the level pop-up
        else {
            System.out.println("se acabo precarga");
            midlet.screen.keyState.paused = false;
            Draw.titlePending = true;
            Draw.setBackground((byte) 2);

            // Reached with loadStep 7, which ends the load, moves to the level pop-up and snaps
            // the camera.
            needsReset = false;

            //**SHOWS THE LEVEL POP-UP**
            state = 13;
            updateCamera(true);
        }



        // Draws the progress bar for the current step, red when it failed; a failed step runs
        // again on the next paint.
        if (loadStep < 10) {
            // A failed step leaves loadStep as it is, so the same step runs again on the next
            // paint.
            if (!errored) loadStep++;
            System.gc();
            Draw.drawBackground(g);
            int barW = 108;
            int barH = 26;
            g.setColor(0x5C5AA9);
            if (errored) {
                g.setColor(0xFF0000);
            }
            g.fillRect(10, 67, barW, barH);
            g.setColor(0);
            g.drawRect(10, 67, barW, barH);
            int barOuterW = 100;
            int barInnerH = 8;
            // The filled width is 320*loadStep >> 5, which is 10 pixels per step. For example, the
            // final call raises loadStep to 8 and draws 80 of the 100 pixels.
            int barProgress = 320 * loadStep;
            // Centres the label and bar in the box. With a 12-pixel font, (26-23)>>1 = 1 gives a
            // barY of 67+1+3+12 = 83.
            int barY = 67 + (barH - (Draw.font.getHeight() + barInnerH + 3) >> 1) + 3 + Draw.font.getHeight();
            Draw.drawText(g, PMIDlet.textResources.texts[39], 64, barY - 3, (byte) 18, Draw.font);
            g.setColor(0x999999);
            g.fillRect(14, barY, barOuterW, barInnerH);
            g.setColor(0xFFFFFF);
            g.fillRect(14, barY, barProgress >> 5, barInnerH);
            midlet.screen.keyState.paused = false;
            inputLocked = false;
        }

        if (midlet.screen.keyState.paused) {
            midlet.screen.repaint();
        }
    }


    private final void paintMenu(final Graphics g) {
        /*
         * Dibuja la capa de menu y el marcador segun el estado actual.
         */
        final byte[] startLabel = PMIDlet.textResources.texts[14];
        final byte[] backLabel = PMIDlet.textResources.texts[15];
        g.setClip(0, 0, 128, 160);

        // Cleared on every call and set again only in the HUD branch, so it reflects the current
        // frame.
        hintShown = false;

        switch (state) {
            case 1:

                // Labels 1 and 2 are rebuilt each frame, so a sound toggle shows its new text at
                // once.
                menuLabels[1] = PMIDlet.textResources.getText(PMIDlet.soundFlags[0] ? (byte) 4 : (byte) 5);
                menuLabels[2] = PMIDlet.textResources.getText(PMIDlet.soundFlags[1] ? (byte) 6 : (byte) 7);
                byte[] leading = new byte[0];

                Draw.drawText(g, Draw.concat(menuLabels[menuIndex], leading, true), 64, 106, (byte) 17, Draw.font);

                Draw.drawText(g, PMIDlet.textResources.getText((byte) 11), 64, 80, (byte) 17, Draw.titleFont);
                Draw.drawSoftKeys(g, null, startLabel);
                break;
            case 2:
                // The message is queued once per titlePending, and later frames leave it as is.
                if (Draw.titlePending) {
                    Draw.titlePending = false;
                    Draw.setMessage(null);
                    Draw.showMessage(64, -50, 64, 80, -1, PMIDlet.textResources.getText((byte) 12), 0, (byte) 17, 0);
                }

                Draw.drawSoftKeys(g, startLabel, null);
                break;
            case 4:
                Draw.drawText(g, PMIDlet.textResources.texts[13], 64, 80, (byte) 17, Draw.font);
                Draw.drawSoftKeys(g, backLabel, startLabel);
                break;
            case 7:
                Draw.drawText(g, PMIDlet.textResources.texts[38], 64, 80, (byte) 17, Draw.font);
                Draw.drawSoftKeys(g, backLabel, startLabel);
                break;
            case 10:

                // Level end queues its two messages once, then falls through to draw the play HUD
                // as well.
                if (Draw.titlePending) {
                    Draw.titlePending = false;
                    Draw.setMessage(null);
                    Draw.showMessage(64, -50, 64, 60, -1, PMIDlet.textResources.getText((byte) 42), 0, (byte) 18, 0);
                    Draw.showMessage(64, -50, 64, 63, -1, PMIDlet.textResources.getText((byte) 44), 0, (byte) 16, 0);
                }
                Draw.drawSoftKeys(g, startLabel, null);
            case 6:
                final int y = 10;
                final int iconSize = 16;
                actors.map.objectSheet.draw(g, 4, 8, y, 0, (byte) 17);
                Draw.drawText(g, Draw.formatNumber(lives, 1), 18, y, (byte) 1, Draw.font); //Lives

                int iconOffset = y + (iconSize >> 1);
                // The display counts by 5 while the gap is 6 or more, then by 1. For example,
                // going from 88 to 100 runs 93, 98, 99, 100 without overshooting; it never counts
                // down.
                int delta = score - displayScore;
                if (delta > 0) {
                    if (delta < 6) displayScore++;
                    else displayScore += 5;
                }

                Draw.drawText(g, Draw.formatNumber(displayScore, 5), 120, 8, (byte) 33, Draw.font); //Score

                // The lower HUD row sits at 160 - (10 + 8) = 142.
                int iconY=160-iconOffset;
                int iconW=8;
                actors.map.objectSheet.draw(g, actors.map.itemFrame, 8, iconY, 0, (byte) 17);
                int maxbar = 96;
                // Scales timeLeft so that 50 fills the 96-pixel bar, with larger values capped.
                // For example, the starting timeLeft of 8 gives 15 pixels.
                int progress = timeLeft * maxbar / 50;
                if (progress > maxbar) {
                    progress = maxbar;
                }
                g.setColor(0xFF0000);
                g.fillRect(iconW+8, iconY-2, progress, 5);
                g.setColor(0xFFFFFF);
                g.drawRect(iconW+8, iconY-2, 96, 5);

                if (timeLeft < 3) {
                    hintShown = true;
                }
                break;
            case 14:
                Draw.drawOverlay(g);
                break;

        }
    }

    private final void skip() {
        // No hace nada en ningun estado.
    }

    private final void idle() {
        // No hace nada en ningun estado.
    }

}
