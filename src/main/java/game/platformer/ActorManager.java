/*
 * Runs every moving object of a level through 30 parallel slot arrays. After reset the player
 * always sits in slot 0, and enemies and short-lived effects take whichever slots are free. Each
 * tick updateAll lets every active slot think (input for the player, aiming for enemies, frame
 * stepping for effects) and then moves it. Only the player goes through updatePlayer and
 * moveAndCollide, which sweep the tile map with collideTiles, land with landOnTile, follow slopes
 * and test overlaps with collideActors. drawAll then paints each active slot relative to the
 * camera. Static fields such as onGround, nextRow, nextCol and actorType, plus GameScreen counters
 * for score, time, lives and invulnerability, are shared with the rest of the game, and reset must
 * run before the first update.
 */
package game.platformer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ActorManager {
    /**
     * Starts true on each new instance, so the constructor applies the 73/100 scaling once to this
     * instance's own frameOffsets, maxSpeed, jumpSpeed and gravity.
     */
    private boolean needsScaling = true;
    /**
     * Live enemies of types 1 and 2. spawnEnemies raises it only when spawn found a slot and caps
     * it at 6. killEnemy and the off-map checks in moveAndCollide lower it.
     */
    private int enemyCount = 0;
    private final PMIDlet midlet;
    public TileMap map;
    // positions and velocities carry 7 fractional bits
    public int[] posY = new int[30];
    /**
     * Horizontal centre: boxes reach WIDTH/2 pixels to each side of posX >> 7.
     */
    public int[] posX = new int[30];
    /**
     * Vertical steering code set by chasePlayer and read by moveEnemy: 1 accelerates up, 2 down,
     * and any other value leaves velY alone.
     */
    public int[] controlY = new int[30];
    public int[] velX = new int[30];
    public int[] velY = new int[30];
    /**
     * For enemies, the ticks left before the next chasePlayer call. Every other type is spawned
     * with -1, and updatePlayer applies friction only while it is -1.
     */
    public int[] timer = new int[30];
    /**
     * Behaviour and animation code per slot. Once a slot is in state 3, setState can no longer
     * change it, and moveAndCollide then only integrates velocity.
     */
    public byte[] state = new byte[30];
    /**
     * Input code read by handleInput and moveEnemy: 0 none, 1 jump, 3 right, 4 left.
     */
    public byte[] control = new byte[30];
    /**
     * Index into the player's current animation row. Effects start at zero or below, and a
     * negative start delays their visible frames.
     */
    public byte[] animFrame = new byte[30];
    /**
     * Static, so it is shared by every instance; -1 marks a slot cleared by reset.
     */
    public static byte[] actorType = new byte[30];
    public boolean spinning = false;
    public boolean springBoost = false;
    /**
     * True while gravity applies. The landing code clears it and picks the landing state.
     */
    public boolean[] airborne = new boolean[30];
    public boolean[] active = new boolean[30];
    /**
     * Marks an enemy that just hurt the player. collideActors ignores it and chasePlayer steers it
     * away until think re-aims it once more.
     */
    public boolean[] recoiling = new boolean[30];
    public boolean[] facingLeft = new boolean[30];

    /**
     * Collision width in pixels per actor type, indexed by actorType; the player's box is 14 by
     * 17, type 1 28 by 16, type 2 28 by 28.
     */
    public static final byte[] WIDTH = {14, 28, 28, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22};
    public static final byte[] HEIGHT = {17, 16, 28, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22};
    /**
     * Speed bounds in 1/128 px per tick. Entry 0 is the player's top speed, 840 after scaling. For
     * enemies moveEnemy uses the entry as the horizontal limit.
     */
    public int[] maxSpeed = {1152, 256, 512, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, -3, 3};
    /**
     * Entry 0 is the player's jump impulse, 1027 after scaling. For enemies moveEnemy uses the
     * entry as the vertical limit.
     */
    public int[] jumpSpeed = {1408, 640, 256, 0, 8, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0};
    private static final byte[] ONES = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    public byte playerIndex = 0;
    private boolean levelFlag = false;
    private boolean altSpinAnim = false;
    private int spawnTimer = 0;
    /**
     * Added to velY on every airborne tick. The constructor scales it from 128 (1 px) to 93.
     */
    private int gravity = 128;

    /**
     * Static landing flag. landOnTile and the slope landing in moveAndCollide set it, and each
     * landing pass clears it first. updatePlayer reads the value left by the previous tick to
     * choose between sliding and friction.
     */
    private static boolean onGround = false;
    /**
     * Neighbouring tile coordinates written by landOnTile for slope tiles, chosen by tile type and
     * by the sign of velX.
     */
    public static int nextRow = 0;
    public static int nextCol = 0;
    public int reserved = 0;
    /**
     * Counts up to 25 before one time unit is taken. Setting it to -50 delays that decrement by 50
     * extra ticks.
     */
    private int tickCounter = 0;
    private final int frameRate = 25;

    /**
     * One row per player sprite frame: the frame number to draw, then the x and y pixel offsets
     * drawAll adds.
     */
    private byte[][] frameOffsets;

    /**
     * Sprite frame lists, one per animation. drawAll picks the row from the player state, and
     * animFrame indexes within it.
     */
    private static final byte[][] ANIMATIONS = {new byte[]{0}, new byte[]{1}, new byte[]{2, 3, 4, 5}, new byte[]{6}, new byte[]{7}, new byte[]{8, 9, 10, 11}, new byte[]{12, 13, 14}};

    private static final byte[] ALT_WIDTHS = {18, 17, 26, 24, 28, 24, 22, 20, 24, 21, 26, 23, 26, 28, 28};
    private static final byte[] ALT_HEIGHTS = {29, 32, 28, 30, 30, 29, 26, 21, 22, 24, 21, 24, 28, 27, 28};

    private static final byte[] PLAYER_WIDTHS = {13, 13, 19, 17, 20, 18, 16, 16, 18, 16, 20, 16, 18, 18, 18};
    private static final byte[] PLAYER_HEIGHTS = {21, 23, 20, 22, 22, 22, 19, 16, 17, 20, 16, 19, 20, 21, 21};
    private static final byte[] PLAYER_FRAME_W = PLAYER_WIDTHS;
    private static final byte[] PLAYER_FRAME_H = PLAYER_HEIGHTS;
    private final SpriteSheet playerSprite = new SpriteSheet("j", 0, 4, 0, 0, PLAYER_FRAME_W, PLAYER_FRAME_H, true, null);
    /**
     * Set by landOnTile only for tiles 4, 5, 6, 33, 34 and 35. While it is set, updatePlayer
     * pushes a grounded player left instead of right.
     */
    private boolean slideLeft;
    /**
     * These two flags tell which edge rests on a slope. landOnTile and detectSlope set them, and
     * moveAndCollide follows the slope from that edge.
     */
    private boolean onLeftSlope = false;
    private boolean onRightSlope = false;
    /**
     * True when launchFromSlope threw the actor off this tick, which stops the slope code from
     * snapping posY back onto the ground.
     */
    private boolean launched = false;

    private static final byte[] EXPLOSION_W0 = {10, 16, 24, 24, 24};
    private static final byte[] EXPLOSION_H0 = {10, 16, 24, 24, 24};
    private static final byte[] EXPLOSION_W = {10, 16, 24, 24, 24};
    private static final byte[] EXPLOSION_H = {10, 16, 24, 24, 24};
    private static final byte[] EXPLOSION_FRAME_W = EXPLOSION_W;
    private static final byte[] EXPLOSION_FRAME_H = EXPLOSION_H;
    private final SpriteSheet explosionSprite = new SpriteSheet("exp", 5, 5, 0, 0, EXPLOSION_FRAME_W, EXPLOSION_FRAME_H, false, null);
    private static final byte[] DUST_W = {17, 16, 16, 16};
    private static final byte[] DUST_H = {15, 11, 9, 8};
    private final SpriteSheet dustSprite = new SpriteSheet("hm", 4, 1, 0, 0, DUST_W, DUST_H, false, null);
    private static final byte[] ENEMY_W0 = {30, 33};
    private static final byte[] ENEMY_H0 = {23, 20};
    private static final byte[] ENEMY_W = {30, 33};
    private static final byte[] ENEMY_H = {23, 20};
    private static final byte[] ENEMY_FRAME_W = ENEMY_W;
    private static final byte[] ENEMY_FRAME_H = ENEMY_H;
    private final SpriteSheet enemySprite = new SpriteSheet("ene", 2, 2, 0, 0, ENEMY_FRAME_W, ENEMY_FRAME_H, true, null);

    public ActorManager(PMIDlet midlet) {
        // Built per instance so the scaling below changes only this copy. Column 0 is a frame
        // number and is skipped by the scaling loop.
        this.frameOffsets = new byte[][]{
                {0, -1, -19}, {1, 0, -20}, {2, -4, -18}, {3, -4, -19}, {4, -5, -19},
                {5, -4, -18}, {6, -1, -16}, {7, -1, -12}, {8, -5, -10}, {9, -2, -15},
                {10, -1, -12}, {11, 1, -10}, {12, -3, -17}, {13, -4, -17}, {14, -4, -17}
        };
        this.midlet = midlet;
        if (this.needsScaling) {
            this.needsScaling = false;
            // offsets and speeds are scaled by 73/100
            int fx = 73;
            int fy = 100;
            // Integer division truncates toward zero, so -19 becomes -1387 / 100 = -13 and -1
            // becomes 0.
            for (int i = 0; i < this.frameOffsets.length; i++) {
                for (int j = 1; j < this.frameOffsets[i].length; j++) {
                    this.frameOffsets[i][j] = (byte) (this.frameOffsets[i][j] * fx / fy);
                }
            }
            // 1152 * 73 / 100 = 840, 1408 * 73 / 100 = 1027 and 128 * 73 / 100 = 93. Only the
            // player's speed entries are scaled.
            this.maxSpeed[0] = this.maxSpeed[0] * fx / fy;
            this.jumpSpeed[0] = this.jumpSpeed[0] * fx / fy;
            this.gravity = this.gravity * fx / fy;
        }
    }

    /**
     * Clears every slot and respawns the player at TileMap.startX/startY converted to fixed point.
     * All slots are free at that moment, so spawn returns slot 0, which spawnEnemies, think and
     * the time-out hurt in updateAll address directly. timer is not cleared here because spawn
     * sets it again.
     */
    public final void reset(int level) {
        for (int j = 0; j < 30; j++) {
            this.active[j] = false;
            this.airborne[j] = false;
            this.recoiling[j] = false;
            this.facingLeft[j] = false;
            this.state[j] = 0;
            this.animFrame[j] = 0;
            this.control[j] = 0;
            this.posX[j] = 0;
            this.posY[j] = 0;
            this.controlY[j] = 0;
            actorType[j] = -1;
            this.velX[j] = 0;
            this.velY[j] = 0;
        }
        this.enemyCount = 0;
        spawn(0, TileMap.startX << 7, TileMap.startY << 7, 0);
        GameScreen.maxPower = 50;
        this.altSpinAnim = false;
        this.levelFlag = false;
        // The first enemy appears after 800 ticks; spawnEnemies draws every later delay.
        this.spawnTimer = 800;
    }

// ----- Actor logic -----
    private final int spawn(int type, int x, int y, int frame) {
        // Takes the first free slot. It returns -1 when all 30 are in use, which only spawnEnemies
        // checks for. Enemies start at animFrame type-1 with a 5 tick think delay. Every other type
        // starts at -frame, so a positive frame argument delays when the effect becomes visible.
        int idx = -1;
        for (int i = 0; i < 30; i++) {
            if (!this.active[i]) { idx = i; break; }
        }
        if (idx != -1) {
            this.active[idx] = true;
            this.recoiling[idx] = false;
            this.airborne[idx] = false;
            actorType[idx] = (byte) type;
            this.timer[idx] = -1;
            this.posX[idx] = x;
            this.posY[idx] = y;
            this.velX[idx] = 0;
            this.velY[idx] = 0;
            this.controlY[idx] = 0;
            this.control[idx] = 0;
            this.state[idx] = 1;
            if (type != 1 && type != 2) {
                this.animFrame[idx] = (byte) (-frame);
            } else {
                this.animFrame[idx] = (byte) (type - 1);
                this.timer[idx] = 5;
            }
        }
        return idx;
    }

    /**
     * Non-players are simply removed. The player is hurt only when invulnerableTicks is 0, so the
     * 60-tick window set below makes the player immune to further hits.
     */
    private final void hurt(int vx, int vy, int idx) {
        if (actorType[idx] != 0) {
            this.active[idx] = false;
        } else if (GameScreen.invulnerableTicks == 0) {
            setState(idx, (byte) 6);
            // With more than 3 time units left the hit costs time: timeLeft drops to 3 and the
            // invulnerability window opens. Otherwise state 3 is written directly, past setState,
            // and the pending key is cleared.
            if (GameScreen.timeLeft > 3) {
                GameScreen.timeLeft = 3;
                GameScreen.invulnerableTicks = 60;
            } else {
                KeyState.pendingKey = 0;
                this.state[idx] = 3;
            }
            // think forces state 6 for these 15 ticks and then returns the player to state 0.
            GameScreen.hurtTicks = 15;
            // vx >> 1 is 0 only for vx of 0 or 1. In that case the knockback becomes half the
            // type's top speed against the facing direction: for the scaled player facing right,
            // (-840) >> 1 = -420.
            if (vx >> 1 == 0) {
                if (this.facingLeft[idx]) {
                    vx = this.maxSpeed[actorType[idx]] >> 1;
                } else {
                    vx = -this.maxSpeed[actorType[idx]] >> 1;
                }
            }
            this.velX[idx] = vx;
            // Only an upward push lifts the actor off the ground; a downward or zero vy keeps its
            // current velY.
            if (vy != 0) {
                this.velY[idx] = vy;
                if (vy < 0) this.airborne[idx] = true;
            }
        }
        // Runs on every call, including for removed non-players and for a player still inside the
        // invulnerability window.
        this.controlY[idx] = 0;
    }

    /**
     * Adjusts velocity and then hands the player to moveAndCollide. The branches are tried in
     * order. Gravity applies in the air, and the slope push applies on ground flagged by the last
     * landing. Friction runs when onGround is clear, or when velX points against the slide
     * direction.
     */
    private final void updatePlayer(int idx) {
        if (this.airborne[idx]) {
            this.velY[idx] += this.gravity;
            GameScreen.fastMode = false;
        } else if (onGround && this.slideLeft && this.velX[idx] < 1) {
            GameScreen.fastMode = true;
            if (this.velX[idx] > -1365) this.velX[idx] -= this.gravity >> 1;
        } else if (onGround && !this.slideLeft && this.velX[idx] > -1) {
            GameScreen.fastMode = true;
            if (this.velX[idx] < 1365) this.velX[idx] += this.gravity >> 1;
        } else {
            GameScreen.fastMode = false;
            if (this.timer[idx] == -1) {
                int fx = 73;
                int fy = 100;
                if (this.state[idx] == 11) {
                    // Steps velX toward zero by 73 * 32 / 100 = 23 per tick while spinning, or 73
                    // * 64 / 100 = 46 otherwise. It can cross zero by less than one step.
                    int friction = fx * 32 / fy;
                    if (this.velX[idx] > 0) this.velX[idx] -= friction;
                    else if (this.velX[idx] < 0) this.velX[idx] += friction;
                    // The spin ends once velX lies in 0..255, i.e. under 2 px per tick. A leftward
                    // spin ends only after friction carries velX past zero. The '8' key switches to
                    // state 12 at that moment.
                    if (this.velX[idx] >> 1 >> 7 == 0) {
                        if (idx == this.playerIndex) this.spinning = false;
                        setState(idx, (byte) 0);
                        this.velX[idx] = 0;
                        this.control[idx] = 0;
                        if (KeyState.pendingKey == Canvas.KEY_NUM8) setState(idx, (byte) 12);
                    }
                } else {
                    int friction = fx * 64 / fy;
                    if (this.velX[idx] > 0) this.velX[idx] -= friction;
                    else if (this.velX[idx] < 0) this.velX[idx] += friction;
                }
            }
        }
        // Velocity is final at this point; moveAndCollide clamps it, moves and resolves
        // collisions.
        moveAndCollide(idx);
    }

    /**
     * Moves one actor by one tick in three stages. A free-movement pass runs when the actor is off
     * walkable ground or rising. A landing or slope-following pass runs when it is on or reaches
     * ground while not rising. Finally the map bounds clamp the actor, finish the level or remove
     * it. State 3 skips the first two stages and only integrates velocity.
     */
    private final void moveAndCollide(int idx) {
        clampVelocity(idx);
        byte height = HEIGHT[actorType[idx]];
        byte width = WIDTH[actorType[idx]];
        int offX = width >> 1;
        int link = this.timer[idx];

        int xtileL = map.pixelToCol((this.posX[idx] >> 7) - offX);
        int xtileR = map.pixelToCol((this.posX[idx] >> 7) + offX - 1);
        // The tiles under the left and right edges, at the row of posY, decide whether the actor
        // now stands on walkable ground.
        int ytile = map.pixelToRow(this.posY[idx] >> 7);
        byte ttile1 = map.tiles[ytile][xtileL];
        byte ttile2 = map.tiles[ytile][xtileR];
        boolean onGroundL = map.isWalkableTile(ttile1);
        boolean onGroundR = map.isWalkableTile(ttile2);
        boolean isOnGround = onGroundL || onGroundR;
        boolean wasOnGround = isOnGround;

        if (this.state[idx] != 3) {
            if (!wasOnGround || this.velY[idx] < 0) {
                int x = this.posX[idx];
                int y = this.posY[idx];
                // Handles an actor that counts as grounded although the last landing left onGround
                // clear. It is probed 2 px lower against actors and tiles (probe true, no
                // resolve), and with nothing found it becomes airborne. timer is -1 for non-enemy
                // spawns, so the link test passes; otherwise the slot named by timer must not be
                // airborne.
                if (!this.airborne[idx] && !onGround) {
                    if (!collideActors(idx)) {
                        if (!collideTiles(idx, (byte) 0, true, false)) {
                            if (link == -1 || (link != -1 && !this.airborne[link])) {
                                this.airborne[idx] = true;
                            }
                        }
                    }
                }
                onGround = false;
                boolean xv = false;
                // Each axis moves only when neither the tile sweep nor an actor overlap blocked
                // it. A blocking sweep with resolve true has already snapped that coordinate and
                // zeroed its velocity.
                if (!collideTiles(idx, (byte) 1, false, true) && !collideActors(idx)) {
                    this.posX[idx] += this.velX[idx];
                    xv = true;
                }

                boolean yv = false;
                // hurt may have set state 3 during the horizontal step; the dead actor then no
                // longer tests other actors.
                if (!collideTiles(idx, (byte) 0, false, true) && (this.state[idx] == 3 || !collideActors(idx))) {
                    this.posY[idx] += this.velY[idx];
                    yv = true;
                }

                if (xv || yv) {
                    xtileL = map.pixelToCol((this.posX[idx] >> 7) - offX);
                    xtileR = map.pixelToCol((this.posX[idx] >> 7) + offX - 1);
                    ytile = map.pixelToRow(this.posY[idx] >> 7);
                    ttile1 = map.tiles[ytile][xtileL];
                    ttile2 = map.tiles[ytile][xtileR];
                    onGroundL = map.isWalkableTile(ttile1);
                    onGroundR = map.isWalkableTile(ttile2);
                    isOnGround = onGroundL || onGroundR;
                    // Keeps the actor on descending ground after a move. Both edges must be in one
                    // column over a passable tile (or 42, 43 or 1), and the actor must not be
                    // rising. If walkable ground is found 2 px lower, posY steps down by 256 * 73
                    // / 100 = 186 units, about 1.45 px.
                    if (!isOnGround && (this.velY[idx] >> 7) >= 0 && xtileL == xtileR
                            && (!map.solidTiles[ttile1] || ttile1 == 42 || ttile1 == 43 || ttile1 == 1)) {
                        ytile = map.pixelToRow((this.posY[idx] >> 7) + 2);
                        ttile1 = map.tiles[ytile][xtileL];
                        ttile2 = map.tiles[ytile][xtileR];
                        onGroundL = map.isWalkableTile(ttile1);
                        onGroundR = map.isWalkableTile(ttile2);
                        isOnGround = onGroundL || onGroundR;
                        if (isOnGround) {
                            int step = 256 * 73 / 100;
                            this.posY[idx] += step;
                        }
                    } else if (ttile1 != 21 && ttile1 != 11) {
                        if ((ttile2 == 19 || ttile2 == 12) && map.pixelToRow(y >> 7) <= ytile
                                && map.pixelToCol((x >> 7) + offX - 1) < xtileR) {
                            this.posX[idx] = xtileR * 16 - offX - 1 - 1 << 7;
                            xtileR = xtileL = map.pixelToCol((this.posX[idx] >> 7) + offX - 1);
                            ttile1 = ttile2 = map.tiles[ytile][map.pixelToCol((this.posX[idx] >> 7) - offX)];
                            isOnGround = true;
                            onGroundR = true;
                            onGroundL = true;
                        }
                    } else if (map.pixelToRow(y >> 7) <= ytile && map.pixelToCol((x >> 7) - offX) > xtileL) {
                        this.posX[idx] = (xtileL + 1) * 16 + offX + 2 << 7;
                        xtileL = xtileR = map.pixelToCol((this.posX[idx] >> 7) - offX);
                        ttile1 = ttile2 = map.tiles[ytile][map.pixelToCol((this.posX[idx] >> 7) - offX)];
                        isOnGround = true;
                        onGroundR = true;
                        onGroundL = true;
                    }
                }
            }
            onGround = false;
            // velY >> 7 >= 0 holds exactly when velY >= 0, since any negative int shifts to -1 or
            // below.
            if ((wasOnGround || isOnGround) && this.velY[idx] >> 7 >= 0) {
                if (wasOnGround && !this.airborne[idx]) {
                    this.launched = false;
                    // A RuntimeException from detectSlope is treated as standing on a right-hand
                    // slope.
                    try {
                        if (!this.onLeftSlope && !this.onRightSlope) {
                            detectSlope(idx);
                        }
                    } catch (RuntimeException ex) {
                        this.onRightSlope = true;
                        this.onLeftSlope = false;
                        ex.printStackTrace();
                    }
                    clampVelocity(idx);
                    // Slope following uses the slope-side edge. When its next position crosses
                    // into another column, the map supplies the next slope row and column, and
                    // launchFromSlope may throw the actor off. On a left slope, moving right
                    // counts as downhill (upward false) and moving left as uphill.
                    if (this.onLeftSlope) {
                        int edge = this.posX[idx] - (offX << 7);
                        int nextEdge = edge + this.velX[idx];
                        if (map.pixelToCol(nextEdge >> 7) > xtileL) {
                            ytile = map.slopeRowRight(ytile, ttile1);
                            xtileL = map.slopeColRight(xtileL, ttile1);
                            this.launched = launchFromSlope(idx, ytile, xtileL, ttile1, false);
                        } else if (map.pixelToCol(nextEdge >> 7) < xtileL) {
                            ytile = map.slopeRowLeft(ytile, ttile1);
                            xtileL = map.slopeColLeft(xtileL, ttile1);
                            this.launched = launchFromSlope(idx, ytile, xtileL, ttile1, true);
                        }
                        // Without a launch, posY is set from the slope height at the new column;
                        // after a launch, launchFromSlope has already moved posY.
                        byte tile = map.tiles[ytile][xtileL];
                        this.posX[idx] += this.velX[idx];
                        if (!this.launched) {
                            this.posY[idx] = landOnTile(idx, tile, ytile + 1, xtileL) << 7;
                        }
                    } else if (this.onRightSlope) {
                        int edge = this.posX[idx] + (offX - 1 << 7);
                        int nextEdge = edge + this.velX[idx];
                        if (map.pixelToCol(nextEdge >> 7) > xtileR) {
                            ytile = map.slopeRowRight(ytile, ttile2);
                            xtileR = map.slopeColRight(xtileR, ttile2);
                            this.launched = launchFromSlope(idx, ytile, xtileR, ttile2, true);
                        } else if (map.pixelToCol(nextEdge >> 7) < xtileR) {
                            ytile = map.slopeRowLeft(ytile, ttile2);
                            xtileR = map.slopeColLeft(xtileR, ttile2);
                            this.launched = launchFromSlope(idx, ytile, xtileR, ttile2, false);
                        }
                        byte tile = map.tiles[ytile][xtileR];
                        this.posX[idx] += this.velX[idx];
                        try {
                            if (!this.launched) {
                                this.posY[idx] = landOnTile(idx, tile, ytile + 1, xtileR) << 7;
                            }
                        } catch (RuntimeException ex) {
                            log("se jodio colocabloq");
                            ex.printStackTrace();
                        }
                    }
                    // After the ground step, overlaps are tested. A breakable tile (42 or more) in
                    // the row above the centre column goes to hitBlock.
                    collideActors(idx);
                    byte above = map.tiles[ytile - 1][map.pixelToCol(this.posX[idx] >> 7)];
                    if (above >= 42) {
                        hitBlock(this.posX[idx] >> 7, this.posY[idx] >> 7, ytile - 1, map.pixelToCol(this.posX[idx] >> 7), offX, height, above);
                    }
                } else {
                    // Arriving from the air: a left edge over a rising tile, or a right edge over
                    // a falling tile, with a passable, 42 or 43 tile beside it, snaps posY to
                    // (ytile * 16 - 16) << 7 and lands.
                    boolean risingL = map.isRisingSlope(ttile1);
                    boolean fallingR = map.isFallingSlope(ttile2);
                    boolean landL = risingL && (!map.solidTiles[ttile2] || ttile2 == 42 || ttile2 == 43);
                    boolean landR = fallingR && (!map.solidTiles[ttile1] || ttile1 == 42 || ttile1 == 43);
                    if (landL || landR) {
                        this.posY[idx] = ytile * 16 - 16 << 7;
                        if (this.airborne[idx]) {
                            this.airborne[idx] = false;
                            setState(idx, (byte) 1);
                            if (idx == this.playerIndex && this.spinning) {
                                setState(idx, (byte) 11);
                            }
                        }
                        this.velY[idx] = 0;
                        onGround = true;
                    }
                    // Walkable tiles under the edges then place the feet through landOnTile. The
                    // right edge is used only when the left one did not land.
                    if (onGroundL) {
                        this.posY[idx] = landOnTile(idx, ttile1, ytile + 1, xtileL) << 7;
                    }
                    if (!onGround && onGroundR) {
                        this.posY[idx] = landOnTile(idx, ttile2, ytile + 1, xtileR) << 7;
                    }
                    if (this.airborne[idx] && !onGround) {
                        this.posX[idx] += this.velX[idx];
                        this.posY[idx] += this.velY[idx];
                    }
                }
            }
        } else {
            this.posX[idx] += this.velX[idx];
            this.posY[idx] += this.velY[idx];
        }
        // Bounds use pixel positions: the left test subtracts the full width, the right test adds
        // half of it.
        int mapWidth = TileMap.mapPixelWidth;
        // The player is held at posX = width px and stopped there; any other actor is removed.
        if ((this.posX[idx] >> 7) - width < 0) {
            if (idx == this.playerIndex) {
                this.posX[idx] = width << 7;
                this.velX[idx] = 0;
            } else {
                this.active[idx] = false;
                if (actorType[idx] < 3) this.enemyCount--;
            }
        } else if ((this.posX[idx] >> 7) + offX > mapWidth - 1) {
            if (idx == this.playerIndex) {
                Draw.titlePending = true;
                GameScreen.score += GameScreen.timeLeft * 30;
                GameScreen.state = 10;
            } else {
                this.active[idx] = false;
                if (actorType[idx] < 3) this.enemyCount--;
            }
        }
        int bottom = TileMap.maxScrollY;
        // Triggers once the actor's top pixel passes maxScrollY. The player then decrements lives,
        // gets timeLeft 8 and state 14 with message 47, or state 2 when no lives remain.
        if (((this.posY[idx] >> 7) - height + 1) > bottom) {
            this.active[idx] = false;
            if (idx == this.playerIndex) {
                midlet.screen.playerDied = true;
                GameScreen.loadStep = 0;
                if (GameScreen.lives > 0) {
                    GameScreen.timeLeft = 8;
                    GameScreen.lives--;
                    GameScreen.state = 14;
                    Draw.showMessage(64, -50, 64, 60, 25, PMIDlet.textResources.getText((byte) 47), 0, (byte) 17, 0);
                } else {
                    GameScreen.state = 2;
                    Draw.titlePending = true;
                }
            } else if (actorType[idx] < 3) {
                this.enemyCount--;
            }
        }
    }

    /**
     * 1664 units is 13 px per tick on either axis.
     */
    private final void clampVelocity(int idx) {
        if (this.velX[idx] > 1664) this.velX[idx] = 1664;
        else if (this.velX[idx] < -1664) this.velX[idx] = -1664;
        if (this.velY[idx] > 1664) this.velY[idx] = 1664;
        else if (this.velY[idx] < -1664) this.velY[idx] = -1664;
    }

    // axis 0 is vertical, 1 horizontal
    private final boolean collideTiles(int idx, byte axis, boolean probe, boolean resolve) {
        int xx = this.posX[idx];
        int yy = this.posY[idx];
        int dx = this.velX[idx];
        int dy = this.velY[idx];
        if (probe) dy = 256;

        byte type = actorType[idx];
        int actorHeight = HEIGHT[type];
        int halfW = WIDTH[type] >> 1;
        int leftOff = halfW << 7;
        int rightOff = (halfW - 1) << 7;

        int springSpeed = 2047;

        // In states 9 and 11 the player's box height becomes its width, 14 instead of 17 px.
        if (type == 0 && (this.state[idx] == 11 || this.state[idx] == 9)) {
            actorHeight = WIDTH[type];
        }

        int topOff = (actorHeight - 1) << 7;
        boolean hit = false;

        if (this.state[idx] != 3) {
            switch (axis) {
                case 0: {
                    // Moving up only checks the tile straight above the centre for a breakable
                    // block, and this case never reports a hit. At the top row aboveRow stays 0,
                    // so the index never goes negative.
                    if (dy < 0) {
                        int row = map.pixelToRow(this.posY[idx] >> 7);
                        int aboveRow = row == 0 ? 0 : row - 1;
                        int col = map.pixelToCol(this.posX[idx] >> 7);
                        byte tile = map.tiles[aboveRow][col];
                        if (tile >= 42) {
                            hitBlock(this.posX[idx] >> 7, this.posY[idx] >> 7, aboveRow, map.pixelToCol(this.posX[idx] >> 7), halfW, actorHeight, tile);
                            hit = false;
                        }
                        break;
                    }
                    // Moving down or probing scans rows from the feet row through the row reached
                    // by posY + dy, across every column under the box width.
                    int firstRow = map.pixelToRow(yy >> 7);
                    int lastRow = map.pixelToRow((yy + dy) >> 7) + 1;
                    int firstCol = map.pixelToCol((xx - leftOff) >> 7);
                    int lastCol = map.pixelToCol((xx + rightOff) >> 7) + 1;

                    for (int row = firstRow; row < lastRow; row++) {
                        int col = firstCol;
                        while (col < lastCol) {
                            byte tile = map.tiles[row][col];
                            boolean isBlock = tile >= 42;
                            boolean isSlope = tile > 2 && tile < 9 || tile > 31 && tile < 38;
                            boolean isPlain = tile <= 2;
                            // Plain tiles 0 to 2 block only below the starting row, so a plain
                            // tile in the feet row is passed. Non-solid tiles, slopes and
                            // breakable blocks are passed too; slopes are left to landOnTile.
                            boolean blocks = !isPlain || firstRow < row;
                            if (!map.solidTiles[tile] || isSlope || isBlock || !blocks || isSlope) {
                                if (!isSlope) {
                                    if (isBlock) {
                                        hitBlock(xx >> 7, yy >> 7, row, col, halfW, actorHeight, tile);
                                        hit = false;
                                    } else if (tile == 26) {
                                        hit = false;
                                        // The checkpoint message shows only when the tile differs
                                        // from the stored checkpoint, so standing on it does not
                                        // repeat it.
                                        if (TileMap.checkpointCol != col || TileMap.checkpointRow != row) {
                                            Draw.showMessage(64, -50, 64, 60, 25, PMIDlet.textResources.getText((byte) 48), 0, (byte) 17, 0);
                                        }
                                        TileMap.checkpointCol = col;
                                        TileMap.checkpointRow = row;
                                    }
                                }
                                col++;
                                continue;
                            }
                            if (resolve) {
                                // The feet go to (row * 16 - 16) << 7, and a landing from the air
                                // enters state 1, or 11 for a spinning player.
                                this.posY[idx] = row * 16 - 16 << 7;
                                if (this.airborne[idx]) {
                                    this.airborne[idx] = false;
                                    setState(idx, (byte) 1);
                                    if (idx == this.playerIndex && this.spinning) {
                                        setState(idx, (byte) 11);
                                    }
                                }
                                this.velY[idx] = 0;
                                // Tile 27 starts the map's spring timer, quarters velX with an
                                // arithmetic shift and enters state 10, which handleInput turns
                                // into a bounce. Tile 25 hurts the actor with reversed velX and a
                                // half-jump upward: -1027 >> 1 = -514 for the scaled player.
                                if (tile == 27) {
                                    map.springTimer = 6;
                                    this.velX[idx] >>= 2;
                                    setState(idx, (byte) 10);
                                } else if (tile == 25) {
                                    hurt(-this.velX[idx], -this.jumpSpeed[type] >> 1, idx);
                                }
                            }
                            if (blocks) hit = true;
                            break;
                        }
                        if (hit) break;
                    }
                    break;
                }
                case 1:
                    // Moving right scans columns from the right edge to the edge plus dx, over
                    // rows from the box top to the feet.
                    if (dx > 0) {
                        int firstCol = map.pixelToCol((xx + rightOff) >> 7);
                        int lastCol = map.pixelToCol((xx + rightOff + dx) >> 7) + 1;
                        int firstRow = map.pixelToRow((yy - topOff) >> 7);
                        int lastRow = map.pixelToRow(yy >> 7) + 1;
                        for (int col = firstCol; col < lastCol; col++) {
                            int row = firstRow;
                            while (row < lastRow) {
                                byte tile = map.tiles[row][col];
                                boolean isBlock = tile >= 42;
                                boolean isSlope = tile > 2 && tile < 9 || tile > 31 && tile < 38;
                                boolean isPlain = tile <= 2;
                                // Gentle slopes pass. Tiles 4, 5, 6, 33, 34 and 35 stop the scan
                                // like walls but are never snapped against.
                                boolean gentleSlope = isSlope && !(tile > 3 && tile < 7 || tile > 32 && tile < 36);
                                if (!map.solidTiles[tile] || isBlock || isPlain || gentleSlope) {
                                    if (isBlock) {
                                        hitBlock(xx >> 7, yy >> 7, row, col, halfW, actorHeight, tile);
                                        hit = false;
                                    } else if (tile == 26) {
                                        hit = false;
                                        if (TileMap.checkpointCol != col || TileMap.checkpointRow != row) {
                                            Draw.showMessage(64, -50, 64, 60, 25, PMIDlet.textResources.getText((byte) 48), 0, (byte) 17, 0);
                                        }
                                        TileMap.checkpointCol = col;
                                        TileMap.checkpointRow = row;
                                    }
                                    row++;
                                    continue;
                                }
                                if (resolve && !isSlope) {
                                    // The snap puts the right edge on pixel col * 16 - 1, the last
                                    // pixel before the wall column.
                                    this.posX[idx] = col * 16 - halfW << 7;
                                    this.velX[idx] = 0;
                                }
                                // Tile 28 acts even without resolve: it sends the actor left at
                                // 2047 units (about 16 px per tick) in state 11. springBoost is
                                // set after setState because setState clears it.
                                if (tile == 28) {
                                    map.springTimer = 6;
                                    this.facingLeft[idx] = true;
                                    setState(idx, (byte) 11);
                                    this.spinning = true;
                                    this.springBoost = true;
                                    this.velX[idx] = -springSpeed;
                                }
                                break;
                            }
                            if (hit) break;
                        }
                    }
                    // Moving left is the mirror sweep. Every slope passes, and a wall snaps the
                    // left edge to col * 16 + 16, the first pixel after the wall column.
                    if (dx < 0) {
                        int firstCol = map.pixelToCol((xx - leftOff + dx) >> 7);
                        int lastCol = map.pixelToCol((xx - leftOff) >> 7) + 1;
                        int firstRow = map.pixelToRow((yy - topOff) >> 7);
                        int lastRow = map.pixelToRow(yy >> 7) + 1;
                        for (int col = firstCol; col < lastCol; col++) {
                            int row = firstRow;
                            while (row < lastRow) {
                                byte tile = map.tiles[row][col];
                                boolean isBlock = tile >= 42;
                                boolean isSlope = tile > 2 && tile < 9 || tile > 31 && tile < 38;
                                boolean isPlain = tile <= 2;
                                if (!map.solidTiles[tile] || isBlock || isPlain || isSlope) {
                                    if (isBlock) {
                                        hitBlock(xx >> 7, yy >> 7, row, col, halfW, actorHeight, tile);
                                        hit = false;
                                    } else if (tile == 26) {
                                        hit = false;
                                        if (TileMap.checkpointCol != col || TileMap.checkpointRow != row) {
                                            Draw.showMessage(64, -50, 64, 60, 25, PMIDlet.textResources.getText((byte) 48), 0, (byte) 17, 0);
                                        }
                                        TileMap.checkpointCol = col;
                                        TileMap.checkpointRow = row;
                                    }
                                    row++;
                                    continue;
                                }
                                if (resolve) {
                                    if (!isSlope) {
                                        this.posX[idx] = col * 16 + 16 + halfW << 7;
                                        this.velX[idx] = 0;
                                    }
                                    // Tile 29 is the mirror spring, sending the actor right;
                                    // unlike tile 28 it acts only with resolve.
                                    if (tile == 29) {
                                        map.springTimer = 6;
                                        this.facingLeft[idx] = false;
                                        setState(idx, (byte) 11);
                                        this.spinning = true;
                                        this.springBoost = true;
                                        this.velX[idx] = springSpeed;
                                    }
                                }
                                if (!isSlope && !isBlock) {
                                    hit = true;
                                }
                                break;
                            }
                            if (hit) break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return hit;
    }

    /**
     * Breaks a tile when the actor's box overlaps an 8 by 8 box set 4 px in from the column's left
     * and 2 px below the top of the row above. Three type 5 pieces spawn with start frames 0, -2
     * and -4, so they show one after another. The tile is then set to 0, so it can break only
     * once.
     */
    private final void hitBlock(int px, int py, int row, int col, int halfW, int height, int tile) {
        int left = px - halfW;
        int right = px + halfW;
        int top = py - height;
        int bottom = py;
        int blockLeft = col * 16 + 4;
        int blockRight = blockLeft + 8;
        int blockTop = (row - 1) * 16 + 2;
        int blockBottom = blockTop + 8;
        boolean overlap = !(left > blockRight || blockLeft > right || top > blockBottom || blockTop > bottom);
        if (overlap) {
            spawn(5, blockLeft + 4 << 7, blockTop + 8 << 7, 0);
            spawn(5, blockLeft + 4 - 2 << 7, blockTop + 8 + 3 << 7, 2);
            spawn(5, blockLeft + 4 + 2 << 7, blockTop + 8 - 4 << 7, 4);
            map.tiles[row][col] = 0;
            switch (tile) {
                // Tile 42 adds a time unit and 5 points and delays the next decrement. Tile 43
                // adds a life and 500 points and shows message 45.
                case 42:
                    GameScreen.timeLeft++;
                    GameScreen.score += 5;
                    this.tickCounter = -50;
                    break;
                case 43:
                    Draw.showMessage(64, -50, 64, 60, 25, PMIDlet.textResources.getText((byte) 45), 0, (byte) 17, 0);
                    GameScreen.lives++;
                    GameScreen.score += 500;
                    break;
                default:
                    break;
            }
        }
    }

    // returns the support height (in pixels) for the tile under the actor
    private final int landOnTile(int idx, int tile, int row, int col) {
        clampVelocity(idx);
        int halfW = WIDTH[actorType[idx]] >> 1;
        // Slope flags and slideLeft are cleared first, so a slope whose edge column does not match
        // leaves them all false.
        this.slideLeft = false;
        this.onLeftSlope = false;
        this.onRightSlope = false;
        int y = this.posY[idx] >> 7;
        int tileX = col * 16;
        boolean walkable = map.isWalkableTile(tile);

        if (map.solidTiles[tile] && tile != 42 && tile != 43 && tile != 28 && tile != 29) {
            if (map.solidTiles[tile] && !walkable && tile != 28 && tile != 29) {
                tile = 1;
            }
        } else {
            tile = 0;
        }

        // In the slope cases y changes only when the slope-side edge lies in this column.
        // Otherwise posY's pixel comes back unchanged and onGround keeps its earlier value.
        switch (tile) {
            case 0:
                // Flat ground puts the feet on pixel (row - 1) * 16 - 1. Tile 1 places them one
                // row higher.
                y = (row - 1) * 16 - 1;
                onGround = true;
                break;
            case 1:
                y = (row - 2) * 16 - 1;
                onGround = true;
                break;
            case 3:
            case 32: {
                // The surface falls 1 px per pixel to the right: at offset 0 into the tile y is 15
                // above the base, and at offset 15 it is on the base. Example: row 5, col 3, left
                // edge 50 gives offset 2 and y = 64 - 13 = 51.
                int edge = (this.posX[idx] >> 7) - halfW;
                if (map.pixelToCol(edge) == col) {
                    y = (row - 1) * 16 - (15 - (edge - tileX));
                    this.onLeftSlope = true;
                    onGround = true;
                }
                if (this.velX[idx] >> 7 < 1) {
                    nextRow = row - 2;
                    nextCol = col - 1;
                    break;
                }
                nextRow = row;
                nextCol = col + 1;
                break;
            }
            case 4:
            case 33: {
                // Rises to the right, read at the right edge: an offset of 10 into the tile puts
                // the feet 10 px above the base.
                int edge = (this.posX[idx] >> 7) + halfW - 1;
                if (map.pixelToCol(edge) == col) {
                    y = (row - 1) * 16 - (edge - tileX);
                    this.slideLeft = true;
                    this.onRightSlope = true;
                    onGround = true;
                }
                if (this.velX[idx] >> 7 < 1) {
                    nextRow = row;
                    nextCol = col - 1;
                    break;
                }
                nextRow = row - 2;
                nextCol = col + 1;
                break;
            }
            case 5:
            case 34: {
                // Half-height slopes rise 0 to 7 px across the tile, and tiles 6 and 35 add 8 for
                // the upper half. Tiles 7, 36, 8 and 37 are the falling mirrors, read at the left
                // edge.
                int edge = (this.posX[idx] >> 7) + halfW - 1;
                if (map.pixelToCol(edge) == col) {
                    y = (row - 1) * 16 - (edge - tileX) / 2;
                    this.slideLeft = true;
                    this.onRightSlope = true;
                    onGround = true;
                }
                nextRow = row;
                nextCol = col - 1;
                break;
            }
            case 6:
            case 35: {
                int edge = (this.posX[idx] >> 7) + halfW - 1;
                if (map.pixelToCol(edge) == col) {
                    y = (row - 1) * 16 - 8 - (edge - tileX) / 2;
                    this.slideLeft = true;
                    this.onRightSlope = true;
                    onGround = true;
                }
                nextRow = row;
                nextCol = col - 1;
                break;
            }
            case 7:
            case 36: {
                int edge = (this.posX[idx] >> 7) - halfW;
                if (map.pixelToCol(edge) == col) {
                    y = (row - 1) * 16 - 8 - (15 - (edge - tileX)) / 2;
                    this.onLeftSlope = true;
                    onGround = true;
                }
                nextRow = row - 2;
                nextCol = col - 1;
                break;
            }
            case 8:
            case 37: {
                int edge = (this.posX[idx] >> 7) - halfW;
                if (map.pixelToCol(edge) == col) {
                    y = (row - 1) * 16 - (15 - (edge - tileX)) / 2;
                    this.onLeftSlope = true;
                    onGround = true;
                }
                nextRow = row;
                nextCol = col + 1;
                break;
            }
            default:
                break;
        }
        // Any grounded result zeroes velY. Leaving the air also picks state 11 for a spinning
        // player, otherwise state 1.
        if (onGround) {
            if (this.airborne[idx]) {
                this.airborne[idx] = false;
                if (idx == this.playerIndex && this.spinning) setState(idx, (byte) 11);
                else setState(idx, (byte) 1);
            }
            this.velY[idx] = 0;
        }
        return y;
    }

    /**
     * Sets the slope flags from the tiles under the edges. A falling slope under the left edge
     * wins over a rising slope under the right; when neither matches, the flags keep their values.
     */
    private final void detectSlope(int idx) {
        int halfW = WIDTH[actorType[idx]] >> 1;
        int colL = map.pixelToCol((this.posX[idx] >> 7) - halfW);
        int colR = map.pixelToCol((this.posX[idx] >> 7) + halfW - 1);
        int row = map.pixelToRow(this.posY[idx] >> 7);
        byte tileL = map.tiles[row][colL];
        byte tileR = map.tiles[row][colR];
        if (map.isFallingSlope(tileL)) {
            this.onRightSlope = false;
            this.onLeftSlope = true;
        } else if (map.isRisingSlope(tileR)) {
            this.onRightSlope = true;
            this.onLeftSlope = false;
        }
    }

    /**
     * Tests the actor's box, inset one pixel per side, against every other active, non-recoiling
     * slot of a different type. Only player-versus-enemy (types 1 and 2) overlaps act, and they
     * end the scan with true. A player in state 9 or 11 kills the enemy. Otherwise the player is
     * hurt with an upward jump impulse and the enemy recoils. Other overlaps are ignored and give
     * false.
     */
    private final boolean collideActors(int idx) {
        int px = this.posX[idx] >> 7;
        int py = this.posY[idx] >> 7;
        byte type = actorType[idx];
        byte height = HEIGHT[type];
        int halfW = WIDTH[type] >> 1;
        int left = px - halfW + 1;
        int right = px + halfW - 1;
        int top = py - height + 1;
        int bottom = py - 1;
        if (this.state[idx] != 3) {
            for (int other = 0; other < 30; other++) {
                if (this.active[other] && !this.recoiling[other]) {
                    byte otherType = actorType[other];
                    if (type != otherType) {
                        int otherLeft = (this.posX[other] >> 7) - (WIDTH[otherType] >> 1) + 1;
                        int otherRight = (this.posX[other] >> 7) + (WIDTH[otherType] >> 1) - 1;
                        int otherTop = (this.posY[other] >> 7) - HEIGHT[otherType] + 1;
                        int otherBottom = (this.posY[other] >> 7) - 1;
                        boolean overlap = true;
                        if (left > otherRight || otherLeft > right || top > otherBottom || otherTop > bottom) {
                            overlap = false;
                        }
                        if (overlap) {
                            if (type == 0 && (otherType == 1 || otherType == 2)) {
                                if (this.state[idx] != 11 && this.state[idx] != 9) {
                                    hurt(0, -this.jumpSpeed[0], idx);
                                    this.recoiling[other] = true;
                                } else {
                                    killEnemy(other);
                                }
                                return overlap;
                            }
                            if (otherType == 0 && (type == 1 || type == 2)) {
                                if (this.state[other] != 11 && this.state[other] != 9) {
                                    hurt(0, -this.jumpSpeed[0], other);
                                    this.recoiling[idx] = true;
                                } else {
                                    killEnemy(idx);
                                }
                                return overlap;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scores 150, adds 5 time units, delays the next time decrement and spawns an explosion 8 px
     * above the enemy's feet. A player that is higher (smaller posY) and not rising rebounds at
     * half jump speed: -1027 >> 1 = -514.
     */
    private final void killEnemy(int idx) {
        GameScreen.score += 150;
        this.active[idx] = false;
        this.enemyCount--;
        spawn(3, this.posX[idx], this.posY[idx] - (HEIGHT[1] >> 1 << 7), 0);
        GameScreen.timeLeft += 5;
        this.tickCounter = -50;
        if (this.posY[this.playerIndex] < this.posY[idx] && this.velY[this.playerIndex] > -1) {
            this.velY[this.playerIndex] = -this.jumpSpeed[0] >> 1;
        }
    }

    /**
     * Slots run from 29 down to 0, so enemies and effects move before the player in slot 0 and see
     * its previous position. Camera shake and enemy spawning follow. The level clock counts only
     * while input is unlocked and invulnerability is over: every 25 counts take one time unit, and
     * reaching 0 calls hurt, which at that point writes state 3.
     */
    public final void updateAll(Graphics graphics) {
        for (int i = 29; i > -1; i--) {
            if (this.active[i]) {
                think(i);
                if (actorType[i] == 0) {
                    updatePlayer(i);
                } else if (actorType[i] == 1 || actorType[i] == 2) {
                    moveEnemy(i);
                }
            }
        }
        // The shake lasts 10 ticks with a new offset each tick, and the offset is then reset to 0.
        if (TileMap.shaking) {
            if (++TileMap.shakeTicks > 10) {
                TileMap.shaking = false;
                TileMap.shakeOffset = 0;
            } else {
                this.jitterView();
            }
        }
        this.spawnEnemies();
        if (!GameScreen.inputLocked) {
            if (GameScreen.invulnerableTicks == 0) {
                this.tickCounter++;
            }
            if (this.tickCounter == 25) {
                this.tickCounter = 0;
                GameScreen.timeLeft--;
                if (GameScreen.timeLeft == 0) {
                    hurt(0, -this.jumpSpeed[0], 0);
                }
            }
        }
    }

    /**
     * Counts spawnTimer down. At 0 it places an enemy 128 px right of and 28 px above the player,
     * or to the left with chance 1 in 4; the shifted random value is non-negative, so % 4 gives 0
     * to 3. The next delay of 200 to 599 ticks is drawn even when six enemies exist. An even delay
     * gives type 1, an odd one type 2.
     */
    private final void spawnEnemies() {
        if (this.spawnTimer == 0) {
            int sx = (this.posX[0] >> 7) + 128;
            int sy = (this.posY[0] >> 7) - 28;
            if ((PMIDlet.random.nextInt() >>> 1) % 4 == 1) {
                sx = (this.posX[0] >> 7) - 128;
            }
            this.spawnTimer = (PMIDlet.random.nextInt() >>> 1) % 400 + 200;
            if (this.enemyCount < 6) {
                int type = 2;
                if (this.spawnTimer % 2 == 0) type = 1;
                if (spawn(type, sx << 7, sy << 7, 0) != -1) this.enemyCount++;
            }
        } else {
            this.spawnTimer--;
        }
    }

    /**
     * Steers toward the player on both axes, or away while recoiling. On an equal coordinate the
     * previous code stays.
     */
    private final void chasePlayer(int idx) {
        if (this.posX[idx] > this.posX[this.playerIndex]) {
            if (!this.recoiling[idx]) {
                this.control[idx] = 4;
                this.facingLeft[idx] = true;
            } else {
                this.control[idx] = 3;
            }
        } else if (this.posX[idx] < this.posX[this.playerIndex]) {
            if (!this.recoiling[idx]) {
                this.control[idx] = 3;
                this.facingLeft[idx] = false;
            } else {
                this.control[idx] = 4;
            }
        }
        if (this.posY[idx] < this.posY[this.playerIndex]) {
            if (!this.recoiling[idx]) {
                this.controlY[idx] = 2;
            } else {
                this.controlY[idx] = 1;
            }
        } else if (this.posY[idx] > this.posY[this.playerIndex]) {
            if (!this.recoiling[idx]) {
                this.controlY[idx] = 1;
            } else {
                this.controlY[idx] = 2;
            }
        }
    }

    /**
     * Accelerates by 128 (1 px per tick) per tick on each steered axis while the new speed stays
     * strictly below the type's limit, then moves without tile collision. Because the test is
     * strict, type 1 tops out at 128 horizontally (128 + 128 = 256 is not below 256) and 512
     * vertically. Type 2 tops out at 384 and 128.
     */
    private final void moveEnemy(int idx) {
        int accelX = 0;
        int accelY = 0;
        int limitX = this.maxSpeed[actorType[idx]];
        int limitY = this.jumpSpeed[actorType[idx]];
        switch (this.control[idx]) {
            case 3:
                accelX = 128;
                break;
            case 4:
                accelX = -128;
                break;
            default:
                break;
        }
        switch (this.controlY[idx]) {
            case 1:
                accelY = -128;
                break;
            case 2:
                accelY = 128;
                break;
            default:
                break;
        }
        if (Math.abs(this.velX[idx] + accelX) < limitX) this.velX[idx] += accelX;
        if (Math.abs(this.velY[idx] + accelY) < limitY) this.velY[idx] += accelY;
        this.posX[idx] += this.velX[idx];
        this.posY[idx] += this.velY[idx];
    }

    /**
     * Slot 0 reads input and counts down invulnerability and the hurt window. Effect types step
     * their frames. Enemies wait out timer and then re-aim, clearing recoil only after
     * chasePlayer, so a recoiling enemy is steered away for one delay.
     */
    private final void think(int idx) {
        if (idx == 0) {
            // A grounded player enters input handling with no vertical velocity.
            if (!this.airborne[idx]) {
                this.velY[idx] = 0;
            }
            handleInput(idx);
            if (GameScreen.invulnerableTicks > 0) GameScreen.invulnerableTicks--;
            // While hurtTicks runs, the state is forced to 6 each tick (unless it is 3), and state
            // 0 returns when it reaches zero.
            if (GameScreen.hurtTicks > 0 && this.state[idx] != 3) {
                setState(idx, (byte) 6);
                GameScreen.hurtTicks--;
                if (GameScreen.hurtTicks == 0) {
                    setState(idx, (byte) 0);
                }
            }
        } else if (actorType[idx] != 1 && actorType[idx] != 2) {
            updateEffect(idx);
        } else if (this.timer[idx] > 0) {
            this.timer[idx]--;
        } else {
            // The next think delay is 16 - levelIndex plus 0 to 7 ticks, so higher level indexes
            // re-aim more often.
            this.timer[idx] = 16 - GameScreen.levelIndex + (PMIDlet.random.nextInt() >>> 1) % 8;
            chasePlayer(idx);
            if (this.recoiling[idx]) this.recoiling[idx] = false;
        }
    }

    /**
     * State 3 is final: once set, no later call changes it. Every call also clears springBoost, so
     * spring code sets springBoost only after its own setState.
     */
    public final void setState(int idx, byte newState) {
        if (this.state[idx] != 3) {
            this.state[idx] = newState;
        }
        if (this.springBoost) {
            this.springBoost = false;
        }
    }

    /**
     * Frame-based effects advance one frame on even frames while input is unlocked, and are
     * removed after their last frame.
     */
    private final void updateEffect(int idx) {
        switch (actorType[idx]) {
            case 3:
                if (!GameScreen.inputLocked && Draw.evenFrame) {
                    if (this.animFrame[idx] < explosionSprite.frameCount - 1) {
                        this.animFrame[idx]++;
                        break;
                    }
                    this.active[idx] = false;
                }
                break;
            // Falls under gravity and is removed once its pixel position leaves the 128 by 112
            // area starting at the camera origin.
            case 4: {
                this.posX[idx] += this.velX[idx];
                this.posY[idx] += this.velY[idx];
                this.velY[idx] += this.gravity;
                int dx = (this.posX[idx] >> 7) - GameScreen.cameraX;
                int dy = (this.posY[idx] >> 7) - GameScreen.cameraY;
                if (dx >= 0 && dx <= 128 && dy >= 0 && dy <= 112) {
                    break;
                }
                this.active[idx] = false;
                break;
            }
            // Frames index objectSheet from 6 up, matching drawAll. A negative start frame from
            // hitBlock has to count up first.
            case 5:
                if (!GameScreen.inputLocked && Draw.evenFrame) {
                    if (this.animFrame[idx] + 6 < map.objectSheet.frameCount - 1) {
                        this.animFrame[idx]++;
                        break;
                    }
                    this.active[idx] = false;
                }
                break;
            case 6:
                // Rises 3 px per tick (384 = 3 << 7).
                this.posY[idx] -= 384;
                if (!GameScreen.inputLocked && Draw.evenFrame) {
                    if (this.animFrame[idx] < dustSprite.frameCount - 1) {
                        this.animFrame[idx]++;
                        break;
                    }
                    this.active[idx] = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns the control code into player state and horizontal acceleration, then calls
     * animatePlayer. States 9 and 10 are serviced before the switch, so a jump requested in case 1
     * takes effect at the start of the next tick's call.
     */
    private final void handleInput(int idx) {
        byte type = actorType[idx];
        // 840 - 256 = 584 for the scaled player. Grounded speed above this, while a direction is
        // held, enters state 13.
        int skidSpeed = this.maxSpeed[0] - 256;
        byte input = this.control[idx];
        if (this.state[idx] == 9) {
            startJump(idx);
        } else if (this.state[idx] == 10) {
            bounce(idx);
        }
        switch (input) {
            case 0:
                if (!this.airborne[idx]) {
                    // With no input on the ground a spinning player stays in state 11. Otherwise
                    // velX of 0 to 255 stops the player in state 0, and any other speed enters
                    // state 15.
                    if (this.spinning) {
                        setState(idx, (byte) 11);
                        this.state[idx] = 11;
                    } else if (this.state[idx] != 9 && this.state[idx] != 12) {
                        if (this.velX[idx] >> 1 >> 7 == 0) {
                            this.velX[idx] = 0;
                            setState(idx, (byte) 0);
                            this.animFrame[idx] = 0;
                        } else {
                            setState(idx, (byte) 15);
                        }
                    }
                    if (this.state[idx] == 12) this.animFrame[idx] = ANIMATIONS[4][0];
                }
                break;
            case 1:
                // A jump needs ground, and it is refused while hurt (state 6) or already in state
                // 9.
                if (this.state[idx] != 6 && this.state[idx] != 9 && !this.airborne[idx]) {
                    setState(idx, (byte) 9);
                    this.animFrame[idx] = 0;
                }
                break;
            case 3:
                if (this.state[idx] != 6) {
                    // The limit is the type's top speed, 840 for the player. It is halved in the
                    // air and halved again in state 10, where facing is also left unchanged.
                    int maxV = this.maxSpeed[type];
                    if (this.airborne[idx]) maxV >>= 1;
                    if (this.state[idx] != 10) {
                        this.facingLeft[idx] = false;
                        if (this.state[idx] != 9 && this.state[idx] != 11) setState(idx, (byte) 1);
                    } else {
                        maxV >>= 1;
                    }
                    // Acceleration is 93 per tick, 11 while spinning and 0 while springBoost
                    // holds. Pressing against a leftward motion on the ground enters state 14 with
                    // 23. velX grows only while below maxV, so it can pass it by one step: 800 +
                    // 93 = 893 against 840.
                    int accel = 128 * 73 / 100;
                    if (this.state[idx] == 11) {
                        accel = 16 * 73 / 100;
                        if (this.springBoost) accel = 0;
                    } else if (!this.airborne[idx]) {
                        if (Math.abs(this.velX[idx]) > skidSpeed) {
                            setState(idx, (byte) 13);
                        } else if (this.velX[idx] < 0) {
                            setState(idx, (byte) 14);
                            this.facingLeft[idx] = true;
                            accel = 32 * 73 / 100;
                        }
                    }
                    if (this.velX[idx] < maxV) this.velX[idx] += accel;
                }
                break;
            case 4:
                // Mirror of case 3 for leftward input.
                if (this.state[idx] != 6) {
                    int maxV = this.maxSpeed[type];
                    if (this.airborne[idx]) maxV >>= 1;
                    if (this.state[idx] != 10) {
                        this.facingLeft[idx] = true;
                        if (this.state[idx] != 9 && this.state[idx] != 11) setState(idx, (byte) 1);
                    } else {
                        maxV >>= 1;
                    }
                    int accel = 128 * 73 / 100;
                    if (this.state[idx] == 11) {
                        accel = 16 * 73 / 100;
                        if (this.springBoost) accel = 0;
                    } else if (!this.airborne[idx]) {
                        if (Math.abs(this.velX[idx]) > skidSpeed) {
                            setState(idx, (byte) 13);
                        } else if (this.velX[idx] > 0) {
                            setState(idx, (byte) 14);
                            this.facingLeft[idx] = false;
                            accel = 32 * 73 / 100;
                        }
                    }
                    if (this.velX[idx] > -maxV) this.velX[idx] -= accel;
                }
                break;
            default:
                break;
        }
        animatePlayer(idx);
    }

    /**
     * Launches once from the ground at 1.5 times the jumpSpeed entry at this slot index. For slot
     * 0 that is 1027 * 3 >> 1 = 1540. The spring frame shows until velY reaches 384 (3 px per tick
     * downward), and then state 1 returns.
     */
    private final void bounce(int idx) {
        if (!this.airborne[idx]) {
            this.airborne[idx] = true;
            int jump = this.jumpSpeed[idx] * 3 >> 1;
            this.velY[idx] = -jump;
        }
        if (this.velY[idx] < 384) {
            this.animFrame[idx] = ANIMATIONS[1][0];
        } else {
            setState(idx, (byte) 1);
        }
    }

    /**
     * Gives the jump impulse only on a tick where the actor is still grounded. Later calls in
     * state 9 leave velY to gravity.
     */
    private final void startJump(int idx) {
        byte type = actorType[idx];
        if (type == 1) {
            if (!this.airborne[idx]) {
                this.airborne[idx] = true;
                this.velY[idx] = -this.jumpSpeed[type];
            }
        } else if (this.altSpinAnim) {
            if (this.animFrame[idx] < ANIMATIONS[100].length - 1) {
                this.animFrame[idx]++;
            }
        } else if (!this.airborne[idx]) {
            this.airborne[idx] = true;
            this.velY[idx] = -this.jumpSpeed[type];
        }
    }

    /**
     * runSpeed = (840 >> 1) - 256 = 164 for the scaled player.
     */
    private final void animatePlayer(int idx) {
        int runSpeed = (this.maxSpeed[0] >> 1) - 256;
        if (actorType[idx] == 0) {
            if (this.state[idx] == 6) {
                this.animFrame[idx] = ANIMATIONS[3][0];
            } else if (this.state[idx] != 11 && this.state[idx] != 9) {
                if (this.state[idx] == 13) {
                    if (this.animFrame[idx] + 1 < ANIMATIONS[6].length) this.animFrame[idx]++;
                    else this.animFrame[idx] = 0;
                }
            } else {
                // States 9 and 11 cycle through the four frames of row 5 every tick.
                if (this.animFrame[idx] + 1 < ANIMATIONS[5].length) this.animFrame[idx]++;
                else this.animFrame[idx] = 0;
                // In state 11 each tick spawns dust one tick ahead of the player, with -3 to 2 px
                // of jitter per axis. The dust is shifted half a dust frame left (17 << 7 >> 1 =
                // 1088 units), or half a frame right when moving left.
                if (this.state[idx] == 11) {
                    int jitterX = (PMIDlet.random.nextInt() >>> 1) % 6 - 3 << 7;
                    int jitterY = (PMIDlet.random.nextInt() >>> 1) % 6 - 3 << 7;
                    int dustX = this.posX[idx] - (dustSprite.frameWidths[0] << 7 >> 1) + this.velX[idx] + jitterX;
                    int dustY = this.posY[idx] + jitterY;
                    if (this.velX[idx] < 0) dustX += dustSprite.frameWidths[0] << 7;
                    spawn(6, dustX, dustY, 0);
                }
            }
            // On odd frames the walk cycle always advances. On even frames it advances only when
            // |velX| is at least 164 and either a direction is held or velX is 0 to 127.
            if ((this.state[idx] == 1 || this.state[idx] == 15) && (Math.abs(this.velX[idx]) >= runSpeed || !Draw.evenFrame)
                    && (this.control[idx] != 0 || this.velX[idx] >> 7 == 0 || !Draw.evenFrame)) {
                if (this.animFrame[idx] + 1 < ANIMATIONS[2].length) this.animFrame[idx]++;
                else this.animFrame[idx] = 0;
            }
        }
    }

    /**
     * Throws the actor off at a slope edge. This needs a spin or downhill motion, a passable (or
     * 42 or 43) next tile, and |velX| above 640 * 73 / 100 = 467. velY becomes half the speed in
     * the launch direction plus 93, or 186 on tiles 3 and 4. Example: velX 800 uphill on another
     * tile gives -400 - 93 = -493. The step is applied at once.
     */
    private final boolean launchFromSlope(int idx, int row, int col, int tile, boolean upward) {
        boolean result = false;
        int minSpeed = 640 * 73 / 100;
        byte nextTile = map.tiles[row][col];
        if ((this.state[idx] == 11 || !upward) && (!map.solidTiles[nextTile] || nextTile == 42 || nextTile == 43)
                && Math.abs(this.velX[idx]) > minSpeed) {
            int lift = (upward ? -128 : 128) * 73 / 100;
            int sign = upward ? -1 : 1;
            int boost = tile != 3 && tile != 4 ? lift : 2 * lift;
            this.velY[idx] = sign * Math.abs(this.velX[idx] >> 1) + boost;
            this.airborne[idx] = true;
            result = true;
            this.posY[idx] += this.velY[idx];
        }
        return result;
    }

    private final void log(String message) {
        System.out.println(message);
    }

    /**
     * Picks an offset of 0 to 4 px and negates it on even frames, so the view alternates sides.
     */
    private final void jitterView() {
        int range = 5;
        TileMap.shakeOffset = (PMIDlet.random.nextInt() >>> 1) % range;
        if (Draw.evenFrame) {
            TileMap.shakeOffset = -TileMap.shakeOffset;
        }
    }

    /**
     * Paints active slots from 0 up, so later slots are drawn over the player in slot 0. Each type
     * converts its position to screen pixels by subtracting the camera position.
     */
    public final void drawAll(Graphics graphics) {
        for (int i = 0; i < 30; i++) {
            if (this.active[i]) {
                switch (actorType[i]) {
                    case 0:
                        try {
                            int sx = (this.posX[i] >> 7) - GameScreen.cameraX;
                            int sy = (this.posY[i] >> 7) - GameScreen.cameraY;
                            int dir = 1;
                            int halfW = WIDTH[0] >> 1;
                            int anim = 0;
                            // Maps the player state to an animation row: 9 and 11 use row 5, 1 and
                            // 15 row 2, 13 row 6, 12 row 4, and 10 row 1. States 14, 6 and 3 use
                            // row 3, and anything else row 0.
                            if (this.state[i] != 9 && this.state[i] != 11) {
                                if (this.state[i] != 1 && this.state[i] != 15) {
                                    if (this.state[i] == 13) {
                                        anim = 6;
                                    } else if (this.state[i] == 12) {
                                        anim = 4;
                                    } else if (this.state[i] == 10) {
                                        anim = 1;
                                    } else if (this.state[i] == 14 || this.state[i] == 6 || this.state[i] == 3) {
                                        anim = 3;
                                    }
                                } else {
                                    anim = 2;
                                }
                            } else if (this.altSpinAnim) {
                                anim = 100;
                            } else {
                                anim = 5;
                            }
                            // animFrame can still index a longer row from an earlier state, so it
                            // wraps to 0 here.
                            if (this.animFrame[i] > ANIMATIONS[anim].length - 1) {
                                this.animFrame[i] = 0;
                            }
                            byte sprite = ANIMATIONS[anim][this.animFrame[i]];
                            int anchor = 0;
                            int drawX;
                            // When mirrored, x is anchored at the right edge and the frame's x
                            // offsets are negated through dir.
                            if (this.facingLeft[i]) {
                                drawX = sx + halfW;
                                dir = -1;
                                anchor = 32;
                            } else {
                                drawX = sx - halfW;
                            }
                            // While invulnerable the player is skipped on even frames, so it
                            // blinks.
                            if (GameScreen.invulnerableTicks > 0 && Draw.evenFrame) {
                                break;
                            }
                            int lift = 6;
                            // Column 0 of frameOffsets selects the sprite frame and columns 1 and
                            // 2 shift it. The extra 6 px raise and the shake offset apply only
                            // vertically.
                            playerSprite.draw(graphics, frameOffsets[sprite][0], frameOffsets[sprite][1] * dir + drawX,
                                    TileMap.shakeOffset + sy + frameOffsets[sprite][2] - lift, dir, (byte) anchor);
                            break;
                        } catch (RuntimeException ex) {
                            System.out.println("error pintando sonix");
                            break;
                        }
                    case 1:
                    case 2: {
                        int sx = (this.posX[i] >> 7) - GameScreen.cameraX;
                        int sy = (this.posY[i] >> 7) - GameScreen.cameraY;
                        int dir = 1;
                        if (this.facingLeft[i]) {
                            dir = -1;
                        }
                        int sprite = actorType[i] == 1 ? 0 : 1;
                        // Frame 0 is drawn for type 1 and frame 1 for type 2, 8 px (HEIGHT[1] >>
                        // 1) above the feet.
                        enemySprite.draw(graphics, sprite, sx, sy - (HEIGHT[1] >> 1), dir, (byte) 17);
                        break;
                    }
                    case 3: {
                        int sx = (this.posX[i] >> 7) - GameScreen.cameraX;
                        int sy = (this.posY[i] >> 7) - GameScreen.cameraY;
                        explosionSprite.draw(graphics, this.animFrame[i], sx, sy, 0, (byte) 17);
                        break;
                    }
                    case 4: {
                        int sx = (this.posX[i] >> 7) - GameScreen.cameraX;
                        int sy = (this.posY[i] >> 7) - GameScreen.cameraY;
                        map.objectSheet.draw(graphics, map.itemFrame, sx, sy, 0, (byte) 17);
                        break;
                    }
                    case 5: {
                        int sx = (this.posX[i] >> 7) - GameScreen.cameraX;
                        int sy = (this.posY[i] >> 7) - GameScreen.cameraY;
                        // A piece still at a negative animFrame gives a frame of 5 or less and
                        // stays hidden, which is how hitBlock's delays take effect.
                        int sprite = this.animFrame[i] + 6;
                        if (sprite > 5) {
                            map.objectSheet.draw(graphics, sprite, sx, sy, 0, (byte) 17);
                        }
                        break;
                    }
                    case 6: {
                        int sx = (this.posX[i] >> 7) - GameScreen.cameraX;
                        int sy = (this.posY[i] >> 7) - GameScreen.cameraY;
                        dustSprite.draw(graphics, this.animFrame[i], sx, sy, 0, (byte) 18);
                        break;
                    }
                    case 104:
                    case 108:
                        try {
                            if (this.animFrame[i] != -1) {
                                map.tileSheet.draw(graphics, 3, (this.posX[i] >> 7) - GameScreen.cameraX,
                                        TileMap.shakeOffset + (this.posY[i] >> 7) - GameScreen.cameraY, 0, (byte) 2);
                            }
                            break;
                        } catch (RuntimeException ex) {
                            System.out.println("problema pintando objeto bloque");
                            break;
                        }
                    default:
                        try {
                            // An animFrame of -1 draws nothing.
                            byte sprite = this.animFrame[i];
                            if (sprite != -1) {
                                map.tileSheet.draw(graphics, sprite, (this.posX[i] >> 7) - GameScreen.cameraX,
                                        TileMap.shakeOffset + (this.posY[i] >> 7) - GameScreen.cameraY, 0, (byte) 2);
                            }
                            break;
                        } catch (RuntimeException ex) {
                            System.out.println("problema pintando objeto default");
                            break;
                        }
                }
            }
        }
    }
}
