/*
 * Simulates and draws a pool of 30 game objects held in parallel arrays indexed by slot: the
 * player in slot 0, two enemy kinds and short-lived effects. Positions and velocities are fixed
 * point with 7 fraction bits, so 128 units make one pixel, on a map of 24-pixel tiles. updateAll
 * runs updateSprite on each live slot. It then moves the player through updatePhysics and
 * moveObject for tiles, slopes and map edges, and moves enemies with applyAcceleration, which
 * ignores tiles. The collision helpers pass results through the static collided flag and the
 * touchingLeft, touchingRight and movingRight fields, so their order inside moveObject matters.
 * level must be set before updateAll or paint.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class SpriteWorld {
    
    private boolean firstInit = true;
    
    @SuppressWarnings("unused")
    private final int groundLevel;
    public LevelMap level;
    /**
     * Fixed-point y of each slot's bottom edge. Collision boxes extend upward from it by the
     * kind's height, so a larger value is lower on screen.
     */
    public int[] posY = new int[30];
    /**
     * Fixed-point x of each slot's horizontal centre. The box spans halfWidth pixels to the left
     * and halfWidth - 1 to the right, as moveObject samples it.
     */
    public int[] posX = new int[30];
    /**
     * Enemy vertical steering read by applyAcceleration: 1 accelerates upward, 2 downward,
     * anything else not at all. faceTowardPlayer writes it and damage clears it.
     */
    public int[] vertRelation = new int[30];
    public int[] velX = new int[30];
    public int[] velY = new int[30];
    /**
     * Per-slot countdown. Enemies count down to their next heading choice. Other kinds get -1 from
     * spawn, and updatePhysics applies ground friction only while it is -1. moveObject also reads
     * it as an index into airborne when it is not -1.
     */
    public int[] timer = new int[30];
    /**
     * Behaviour and animation state. spawn sets 1, and 3 is sticky because setState refuses to
     * leave it. State 3 also makes moveObject, moveAndCollide and bumpOthers skip all collision.
     */
    public byte[] state = new byte[30];
    /**
     * For the player, the input code read by handlePlayerInput: 0 none, 1 jump, 3 right, 4 left.
     * For enemies, faceTowardPlayer sets 3 to accelerate right and 4 to accelerate left.
     */
    public byte[] moveState = new byte[30];
    /**
     * Animation frame. For the player it indexes a frameSets row chosen by state. For effects
     * spawn stores -param, so debris spawned with param 4 starts at -4 and stays hidden until it
     * counts up to 0.
     */
    public byte[] frame = new byte[30];
    /**
     * Static, so all instances share it. reset marks unused slots with -1. In the shown code, 0 is
     * the player, 1 and 2 are enemies, and 3 to 6 are the effect kinds handled by updateEffect and
     * paint.
     */
    public static byte[] kind = new byte[30];
    /**
     * While set, the player lands and idles in state 11 instead of 1. A spring tile sets it, and
     * updatePhysics clears it when a roll slows to a stop.
     */
    public boolean spinning = false;
    /**
     * While set, rolling input adds no acceleration. setState clears it on every call.
     */
    public boolean springBoost = false;
    public boolean[] airborne = new boolean[30];
    public boolean[] alive = new boolean[30];
    public boolean[] bounced = new boolean[30];
    public boolean[] facingLeft = new boolean[30];
    /**
     * Collision box width in pixels, indexed by kind. Together with sizeH the player is 18 by 26,
     * kind 1 is 28 by 16 and kind 2 is 28 by 28.
     */
    public static final byte[] sizeW = new byte[]{
        18, 28, 28, 22, 22, 22, 22, 22, 22, 22, 22, 22,
        22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
        22, 22, 22, 22, 22, 22
    };
    public static final byte[] sizeH = new byte[]{
        26, 16, 28, 22, 22, 22, 22, 22, 22, 22, 22, 22,
        22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
        22, 22, 22, 22, 22, 22
    };
    /**
     * Horizontal speed limit per kind in fixed-point units per update. The player's 1152 is 9
     * pixels per update, and damage, handlePlayerInput and advanceFrame derive thresholds from it.
     */
    public int[] maxVelX = new int[]{
        1152, 256, 512, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, -3, 3
    };
    /**
     * Vertical limit per kind. For the player, 1408 is the launch speed of a jump and of damage
     * knockback. For enemies it caps the vertical speed that applyAcceleration can build.
     */
    public int[] maxVelY = new int[]{
        1408, 640, 256, 0, 8, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0
    };
    @SuppressWarnings("unused")
    private static final byte[] idleFlags = new byte[]{
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public byte playerIndex = 0;
    private boolean pendingSpawn = false;
    private boolean powered = false;
    /**
     * Updates left until spawnEnemies next tries to place an enemy. reset starts it at 800.
     */
    private int spawnTimer = 0;
    /**
     * Added to velY each update while airborne: 128 units, one pixel per update per update. Half
     * of it is the slope-slide acceleration in updatePhysics.
     */
    private int gravity = 128;
    /**
     * Static contact flag. snapToTile and the slope landing in moveObject set it, and moveObject
     * clears it. updatePhysics reads the value left from the previous update to decide whether the
     * player slides down a slope.
     */
    private static boolean collided = false;
    /**
     * snapToTile stores a row number in scrollX and a column number in scrollY. Nothing in this
     * class reads either back.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    public int counter = 0;
    /**
     * Counts up on updates with no overlay. At 25 the player loses one energy. Pickups and stomps
     * set it to -50, which delays the next drain to 75 updates.
     */
    private int hitPause = 0;
    /**
     * Number of live enemies, capped at 6 by spawnEnemies. It is decremented whenever a slot of
     * kind below 3 dies at a map edge or is stomped.
     */
    private int enemyCount = 0;
    /**
     * One row per player sprite frame: the frame index passed to drawFrame, then the x and y pixel
     * offsets paint applies. paint mirrors the x offset when facing left.
     */
    private byte[][] frameOffsets = new byte[][]{
        {
            0, -1, -19
        }, {
            1, 0, -20
        }, {
            2, -4, -18
        }, {
            3, -4, -19
        }, {
            4, -5, -19
        }, {
            5, -4, -18
        }, {
            6, -1, -16
        }, {
            7, -1, -12
        }, {
            8, -5, -10
        }, {
            9, -2, -15
        }, {
            10, -1, -12
        }, {
            11, 1, -10
        }, {
            12, -3, -17
        }, {
            13, -4, -17
        }, {
            14, -4, -17
        }
    };
    /**
     * Rows of player frame indices. paint picks a row from state, and advanceFrame cycles frame
     * within it, for example row 2 as the four-frame walk.
     */
    private static final byte[][] frameSets = new byte[][]{
        {
            0
        }, {
            1
        }, {
            2, 3, 4, 5
        }, {
            6
        }, {
            7
        }, {
            8, 9, 10, 11
        }, {
            12, 13, 14
        }
    };
    /**
     * Per-frame pixel sizes handed to the player SpriteSheet.
     */
    private static final byte[] playerWidths = new byte[]{
        18, 17, 26, 24, 28, 24, 22, 20, 24, 21, 26, 23, 26, 28, 28
    };
    private static final byte[] playerHeights = new byte[]{
        29, 32, 28, 30, 30, 29, 26, 21, 22, 24, 21, 24, 28, 27, 28
    };
    @SuppressWarnings("unused")
    private static final byte[] runFramesA = new byte[]{
        13, 13, 19, 17, 20, 18, 16, 16, 18, 16, 20, 16, 18, 18, 18
    };
    @SuppressWarnings("unused")
    private static final byte[] runFramesB = new byte[]{
        21, 23, 20, 22, 22, 22, 19, 16, 17, 20, 16, 19, 20, 21, 21
    };
    private static final byte[] playerWidthsRef = playerWidths;
    private static final byte[] playerHeightsRef = playerHeights;
    private final SpriteSheet playerSprite;
    /**
     * Set by snapToTile when the right edge rests on a slope of tiles 4 to 6 or 33 to 35.
     * updatePhysics uses it to pick the slide direction.
     */
    private boolean movingRight;
    /**
     * touchingLeft and touchingRight record which bottom corner rests on a slope tile. snapToTile
     * clears both on every call, and checkSides or the slope cases set them. moveObject then
     * follows that edge's slope.
     */
    private boolean touchingLeft;
    private boolean touchingRight;
    private boolean climbing;
    private static final byte[] explosionWidths = new byte[]{
        10, 16, 24, 24, 24
    };
    private static final byte[] explosionHeights = new byte[]{
        10, 16, 24, 24, 24
    };
    @SuppressWarnings("unused")
    private static final byte[] hmSizesAlt = new byte[]{
        10, 16, 24, 24, 24
    };
    @SuppressWarnings("unused")
    private static final byte[] expSizesAlt = new byte[]{
        10, 16, 24, 24, 24
    };
    private static final byte[] explosionWidthsRef = explosionWidths;
    private static final byte[] explosionHeightsRef = explosionHeights;
    private final SpriteSheet explosionSprite;
    private static final byte[] dustWidths = new byte[]{
        17, 16, 16, 16
    };
    private static final byte[] dustHeights = new byte[]{
        15, 11, 9, 8
    };
    private final SpriteSheet dustSprite;
    private static final byte[] enemyWidths = new byte[]{
        30, 33
    };
    private static final byte[] enemyHeights = new byte[]{
        23, 20
    };
    @SuppressWarnings("unused")
    private static final byte[] enemyWidthsAlt = new byte[]{
        30, 33
    };
    @SuppressWarnings("unused")
    private static final byte[] enemyHeightsAlt = new byte[]{
        23, 20
    };
    private static final byte[] enemyWidthsRef = enemyWidths;
    private static final byte[] enemyHeightsRef = enemyHeights;
    private final SpriteSheet enemySprite;
    private final PMIDlet midlet;

    /**
     * Builds the four sprite sheets used by paint and updateEffect. The level map is not set here,
     * so it must be assigned before any update or paint.
     */
    public SpriteWorld(PMIDlet midlet) {
        this.groundLevel = 25;
        this.playerSprite = new SpriteSheet("j", 0, 4, 0, 0, playerWidthsRef, playerHeightsRef, true, null);
        this.touchingLeft = false;
        this.touchingRight = false;
        this.climbing = false;
        this.explosionSprite = new SpriteSheet("exp", 5, 5, 0, 0, explosionWidthsRef, explosionHeightsRef, false, null);
        this.dustSprite = new SpriteSheet("hm", 4, 1, 0, 0, dustWidths, dustHeights, false, null);
        this.enemySprite = new SpriteSheet("ene", 2, 2, 0, 0, enemyWidthsRef, enemyHeightsRef, true, null);
        this.midlet = midlet;
        if (this.firstInit) {
            this.firstInit = false;
        }
    }

    /**
     * Clears all 30 slots and spawns the player. Because every slot is free, spawn returns slot 0,
     * which matches playerIndex and the index == 0 checks in updateSprite and updateAll.
     */
    public final void reset(int stage) {
        for (int i = 0; i < 30; ++i) {
            this.alive[i] = false;
            this.airborne[i] = false;
            this.bounced[i] = false;
            this.facingLeft[i] = false;
            this.state[i] = 0;
            this.frame[i] = 0;
            this.moveState[i] = 0;
            this.posX[i] = 0;
            this.posY[i] = 0;
            this.vertRelation[i] = 0;
            kind[i] = -1;
            this.velX[i] = 0;
            this.velY[i] = 0;
        }

        this.enemyCount = 0;
        // The start position is in pixels, and << 7 converts it to fixed point: 100 pixels become
        // 12800.
        this.spawn(0, LevelMap.playerStartX << 7, LevelMap.playerStartY << 7, 0);
        GameScreen.threshold = 50;
        this.powered = false;
        this.pendingSpawn = false;
        // The first enemy spawn attempt comes 800 updates after a reset.
        this.spawnTimer = 800;
    }

    /**
     * Takes the lowest free slot and fills every per-slot array for it. It returns the slot, or -1
     * when all 30 are alive, and callers that ignore the result just lose that object.
     */
    private final int spawn(int kindId, int x, int y, int param) {
        int slot = -1;
        for (int i = 0; i < 30; ++i) {
            if (!this.alive[i]) {
                slot = i;
                break;
            }
        }

        if (slot != -1) {
            this.alive[slot] = true;
            this.bounced[slot] = false;
            this.airborne[slot] = false;
            kind[slot] = (byte) kindId;
            this.timer[slot] = -1;
            this.posX[slot] = x;
            this.posY[slot] = y;
            this.velX[slot] = 0;
            this.velY[slot] = 0;
            this.vertRelation[slot] = 0;
            this.moveState[slot] = 0;
            this.state[slot] = 1;
            // Enemies start with frame kind - 1 and a 5-update wait before their first heading
            // choice. Every other kind keeps timer -1 and starts at frame -param.
            if (kindId != 1 && kindId != 2) {
                this.frame[slot] = (byte) -param;
            } else {
                this.frame[slot] = (byte) (kindId - 1);
                this.timer[slot] = 5;
            }
        }

        return slot;
    }

    /**
     * Any kind other than the player dies outright. The player is hurt only when no overlay is
     * running, so the 60-update overlay set here makes it invulnerable for that time.
     */
    private final void damage(int pushX, int pushY, int index) {
        if (kind[index] != 0) {
            this.alive[index] = false;
        } else if (GameScreen.overlay == 0) {
            this.setState(index, (byte) 6);
            // Energy above 3 is cut to 3. At 3 or less the player enters sticky state 3, which
            // turns off collision, so it falls until the below-the-map check in moveObject ends
            // the life.
            if (GameScreen.energy > 3) {
                GameScreen.energy = 3;
                GameScreen.overlay = 60;
            } else {
                Counter.current = 0;
                this.state[index] = 3;
            }

            // updateSprite holds hurt state 6 for these 15 updates, then returns to state 0.
            GameScreen.tick = 15;
            // pushX >> 1 is 0 only for 0 and 1. In that case the push is half the kind's speed
            // limit, away from the facing direction: 576 for a player facing left, -576 when
            // facing right.
            if (pushX >> 1 == 0) {
                if (this.facingLeft[index]) {
                    pushX = this.maxVelX[kind[index]] >> 1;
                } else {
                    pushX = -this.maxVelX[kind[index]] >> 1;
                }
            }

            this.velX[index] = pushX;
            // A zero pushY keeps the current vertical speed. A negative one throws the player
            // upward and makes it airborne so gravity brings it back.
            if (pushY != 0) {
                this.velY[index] = pushY;
                if (pushY < 0) {
                    this.airborne[index] = true;
                }
            }
        }

        this.vertRelation[index] = 0;
    }

    /**
     * Chooses one of four cases. Airborne bodies get gravity. A grounded player sliding down a
     * slope speeds up. Otherwise ground friction applies. The body then moves through moveObject.
     */
    private final void updatePhysics(int index) {
        if (this.airborne[index]) {
            this.velY[index] += this.gravity;
            GameScreen.fastScroll = false;
        } else if (SpriteWorld.collided && this.movingRight && this.velX[index] < 1) {
            GameScreen.fastScroll = true;
            if (this.velX[index] > -2048) {
                this.velX[index] -= this.gravity >> 1;
            }
        } else if (SpriteWorld.collided && !this.movingRight && this.velX[index] > -1) {
            GameScreen.fastScroll = true;
            if (this.velX[index] < 2048) {
                this.velX[index] += this.gravity >> 1;
            }
        } else {
            GameScreen.fastScroll = false;
            // Friction runs only for slots whose timer is -1, which spawn gives every non-enemy
            // kind.
            if (this.timer[index] == -1) {
                if (this.state[index] == 11) {
                    int friction = 32;
                    if (this.velX[index] > 0) {
                        this.velX[index] -= friction;
                    } else if (this.velX[index] < 0) {
                        this.velX[index] += friction;
                    }

                    // velX >> 8 is 0 only for 0 through 255, so a roll ends once the speed falls
                    // into that range. A leftward roll must first be pushed up to 0 or above by
                    // the friction step.
                    if (this.velX[index] >> 1 >> 7 == 0) {
                        if (index == this.playerIndex) {
                            this.spinning = false;
                        }

                        this.setState(index, (byte) 0);
                        this.velX[index] = 0;
                        this.moveState[index] = 0;
                        if (Counter.current == 56) {
                            this.setState(index, (byte) 12);
                        }
                    }
                } else {
                    // Normal ground friction is 64 per update, twice the rolling value. At 9
                    // pixels per update, 1152 takes 18 updates to reach 0.
                    int friction = 64;
                    if (this.velX[index] > 0) {
                        this.velX[index] -= friction;
                    } else if (this.velX[index] < 0) {
                        this.velX[index] += friction;
                    }
                }
            }
        }

        this.moveObject(index);
    }

    /**
     * Resolves the body against the tile map, then handles the map's edges. Bodies that are
     * airborne or rising go through swept axis passes first. Then anything on or near the ground
     * is snapped to flat tiles or slopes. State 3 bypasses collision and only integrates.
     */
    private final void moveObject(int index) {
        this.clampVelocity(index);
        // The two bottom corners are sampled in the row that holds the feet. clampRow's result is
        // used as a column index and clampColumn's as a row index.
        byte height = sizeH[kind[index]];
        byte width = sizeW[kind[index]];
        int halfWidth = width >> 1;
        int parent = this.timer[index];
        int leftColumn = this.level.clampRow((this.posX[index] >> 7) - halfWidth);
        int rightColumn = this.level.clampRow((this.posX[index] >> 7) + halfWidth - 1);
        int row = this.level.clampColumn(this.posY[index] >> 7);
        byte leftTile = this.level.tiles[row][leftColumn];
        byte rightTile = this.level.tiles[row][rightColumn];
        boolean leftWalkable = this.level.isWalkable(leftTile);
        boolean rightWalkable = this.level.isWalkable(rightTile);
        boolean onGround = leftWalkable || rightWalkable;
        boolean wasOnGround = onGround;
        // Dead bodies in state 3 skip straight to plain integration in the else branch below.
        if (this.state[index] != 3) {
            // Swept collision runs only when neither corner stands on walkable ground or the body
            // is rising. A grounded body moving down or level skips to the ground-following code.
            if (!wasOnGround || this.velY[index] < 0) {
                int oldX = this.posX[index];
                int oldY = this.posY[index];
                // Probe pass: moveAndCollide with probe forces a 256-unit (2-pixel) downward test
                // without moving anything. If nothing is under the feet and no contact happened,
                // the object becomes airborne (airborne turns on gravity).
                if (!this.airborne[index] && !SpriteWorld.collided && !this.bumpOthers(index)
                        && !this.moveAndCollide(index, (byte) 0, true, false)
                        && (parent == -1 || parent != -1 && !this.airborne[parent])) {
                    this.airborne[index] = true;
                }

                // The probe above read collided from the previous update, so a body that was on a
                // slope is not made airborne for that one update. Clearing it here means the flag
                // only reports new contacts.
                SpriteWorld.collided = false;
                boolean movedX = false;
                // The x pass runs before the y pass. When moveAndCollide resolves a wall it has
                // already set posX and zeroed velX, so the plain add below happens only when no
                // tile report or enemy overlap stops it.
                if (!this.moveAndCollide(index, (byte) 1, false, true) && !this.bumpOthers(index)) {
                    this.posX[index] += this.velX[index];
                    movedX = true;
                }

                boolean movedY = false;
                // A bumpOthers call above can already have put the player into state 3 through
                // damage. Then the enemy check is skipped and the vertical move goes ahead.
                if (!this.moveAndCollide(index, (byte) 0, false, true) && (this.state[index] == 3 || !this.bumpOthers(index))) {
                    this.posY[index] += this.velY[index];
                    movedY = true;
                }

                // The corner tiles are sampled again at the new position so the ground-following
                // code below uses fresh values.
                if (movedX || movedY) {
                    leftColumn = this.level.clampRow((this.posX[index] >> 7) - halfWidth);
                    rightColumn = this.level.clampRow((this.posX[index] >> 7) + halfWidth - 1);
                    row = this.level.clampColumn(this.posY[index] >> 7);
                    leftTile = this.level.tiles[row][leftColumn];
                    rightTile = this.level.tiles[row][rightColumn];
                    leftWalkable = this.level.isWalkable(leftTile);
                    rightWalkable = this.level.isWalkable(rightTile);
                    onGround = leftWalkable || rightWalkable;
                    if (!onGround && this.velY[index] >> 7 >= 0 && leftColumn == rightColumn
                            && (!this.level.tileFlags[leftTile] || leftTile == 42 || leftTile == 43 || leftTile == 1)) {
                        // look two pixels lower to stick to descending ground
                        row = this.level.clampColumn((this.posY[index] >> 7) + 2);
                        leftTile = this.level.tiles[row][leftColumn];
                        rightTile = this.level.tiles[row][rightColumn];
                        leftWalkable = this.level.isWalkable(leftTile);
                        rightWalkable = this.level.isWalkable(rightTile);
                        onGround = leftWalkable || rightWalkable;
                        // A match moves the feet down 256 units, which is the two pixels just
                        // checked.
                        if (onGround) {
                            this.posY[index] += 256;
                        }
                    } else if (leftTile != 21 && leftTile != 11) {
                        // A body that entered the column of tile 19 or 12 from the left without
                        // rising is pushed back. For rightColumn 10 and halfWidth 9, posX becomes
                        // 229 pixels, its right edge 237, which is in column 9. It is then treated
                        // as standing.
                        if ((rightTile == 19 || rightTile == 12) && this.level.clampColumn(oldY >> 7) <= row
                                && this.level.clampRow((oldX >> 7) + halfWidth - 1) < rightColumn) {
                            this.posX[index] = rightColumn * 24 - halfWidth - 1 - 1 << 7;
                            rightColumn = leftColumn = this.level.clampRow((this.posX[index] >> 7) + halfWidth - 1);
                            leftTile = rightTile = this.level.tiles[row][this.level.clampRow((this.posX[index] >> 7) - halfWidth)];
                            onGround = true;
                            rightWalkable = true;
                            leftWalkable = true;
                        }
                    } else if (this.level.clampColumn(oldY >> 7) <= row
                            && this.level.clampRow((oldX >> 7) - halfWidth) > leftColumn) {
                        // This mirrors the case above for a body entering from the right. For
                        // leftColumn 4 and halfWidth 9, posX becomes 131 pixels and the left edge
                        // 122, two pixels inside column 5.
                        this.posX[index] = (leftColumn + 1) * 24 + halfWidth + 2 << 7;
                        leftColumn = rightColumn = this.level.clampRow((this.posX[index] >> 7) - halfWidth);
                        leftTile = rightTile = this.level.tiles[row][this.level.clampRow((this.posX[index] >> 7) - halfWidth)];
                        onGround = true;
                        rightWalkable = true;
                        leftWalkable = true;
                    }
                }
            }

            // Cleared so that only the slope landing and snapToTile calls below decide the flag
            // the next update reads.
            SpriteWorld.collided = false;
            // velY >> 7 >= 0 means velY is 0 or more, so rising bodies never snap to ground here.
            if ((wasOnGround || onGround) && this.velY[index] >> 7 >= 0) {
                // A body that was already standing follows the slope under its edges. A body
                // arriving from the air takes the landing branch.
                if (wasOnGround && !this.airborne[index]) {
                    this.climbing = false;
                    try {
                        // checkSides runs only when the previous snapToTile left both corner flags
                        // clear.
                        if (!this.touchingLeft && !this.touchingRight) {
                            this.checkSides(index);
                        }
                    } catch (RuntimeException ex) {
                        // Any runtime failure in checkSides falls back to following the right
                        // edge.
                        this.touchingRight = true;
                        this.touchingLeft = false;
                        ex.printStackTrace();
                    }

                    this.clampVelocity(index);
                    // When the left edge's next position crosses into another column, the level's
                    // slope helpers give the row and column of the tile it enters. bounceOff then
                    // decides whether the body leaves the slope.
                    if (this.touchingLeft) {
                        int edgeX = this.posX[index] - (halfWidth << 7);
                        int nextEdgeX = edgeX + this.velX[index];
                        if (this.level.clampRow(nextEdgeX >> 7) > leftColumn) {
                            row = this.level.rowAfterRightSlope(row, leftTile);
                            leftColumn = this.level.columnAfterRightSlope(leftColumn, leftTile);
                            this.climbing = this.bounceOff(index, row, leftColumn, leftTile, false);
                        } else if (this.level.clampRow(nextEdgeX >> 7) < leftColumn) {
                            row = this.level.rowAfterLeftSlope(row, leftTile);
                            leftColumn = this.level.columnAfterLeftSlope(leftColumn, leftTile);
                            this.climbing = this.bounceOff(index, row, leftColumn, leftTile, true);
                        }

                        byte tile = this.level.tiles[row][leftColumn];
                        // x advances by the whole velocity here, and y is then set from the slope
                        // surface unless bounceOff launched the body.
                        this.posX[index] += this.velX[index];
                        if (!this.climbing) {
                            // snapToTile works on pixel values with (row - 1) * 24 as its base, so
                            // row + 1 is passed. The pixel result is shifted back to fixed point.
                            this.posY[index] = this.snapToTile(index, tile, row + 1, leftColumn) << 7;
                        }
                    } else if (this.touchingRight) {
                        int edgeX = this.posX[index] + (halfWidth - 1 << 7);
                        int nextEdgeX = edgeX + this.velX[index];
                        if (this.level.clampRow(nextEdgeX >> 7) > rightColumn) {
                            row = this.level.rowAfterRightSlope(row, rightTile);
                            rightColumn = this.level.columnAfterRightSlope(rightColumn, rightTile);
                            this.climbing = this.bounceOff(index, row, rightColumn, rightTile, true);
                        } else if (this.level.clampRow(nextEdgeX >> 7) < rightColumn) {
                            row = this.level.rowAfterLeftSlope(row, rightTile);
                            rightColumn = this.level.columnAfterLeftSlope(rightColumn, rightTile);
                            this.climbing = this.bounceOff(index, row, rightColumn, rightTile, false);
                        }

                        byte tile = this.level.tiles[row][rightColumn];
                        this.posX[index] += this.velX[index];
                        try {
                            if (!this.climbing) {
                                this.posY[index] = this.snapToTile(index, tile, row + 1, rightColumn) << 7;
                            }
                        } catch (RuntimeException ex) {
                            this.log("se jodio colocabloq");
                            ex.printStackTrace();
                        }
                    }

                    // This runs again after the ground move so stomps and hits register while
                    // running; its result is not used.
                    this.bumpOthers(index);
                    // The tile one row above the feet row is checked for a block of value 42 or
                    // more, which hitBlock breaks when the boxes overlap.
                    byte above = this.level.tiles[row - 1][this.level.clampRow(this.posX[index] >> 7)];
                    if (above >= 42) {
                        this.hitBlock(this.posX[index] >> 7, this.posY[index] >> 7, row - 1,
                                this.level.clampRow(this.posX[index] >> 7), halfWidth, height, above);
                    }
                } else {
                    // A landing corner on a slope counts only when the other corner's tile is
                    // unflagged or is 42 or 43. For row 5 the feet are placed at pixel 96.
                    boolean leftSlope = this.level.isRisingSlope(leftTile);
                    boolean rightSlope = this.level.isFallingSlope(rightTile);
                    boolean landLeft = leftSlope && (!this.level.tileFlags[rightTile] || rightTile == 42 || rightTile == 43);
                    boolean landRight = rightSlope && (!this.level.tileFlags[leftTile] || leftTile == 42 || leftTile == 43);
                    if (landLeft || landRight) {
                        this.posY[index] = row * 24 - 24 << 7;
                        if (this.airborne[index]) {
                            this.airborne[index] = false;
                            this.setState(index, (byte) 1);
                            if (index == this.playerIndex && this.spinning) {
                                this.setState(index, (byte) 11);
                            }
                        }

                        this.velY[index] = 0;
                        SpriteWorld.collided = true;
                    }

                    // The left corner snaps first. The right corner snaps only if the left
                    // produced no contact, so the left wins when both are walkable.
                    if (leftWalkable) {
                        this.posY[index] = this.snapToTile(index, leftTile, row + 1, leftColumn) << 7;
                    }

                    if (!SpriteWorld.collided && rightWalkable) {
                        this.posY[index] = this.snapToTile(index, rightTile, row + 1, rightColumn) << 7;
                    }

                    // A body still airborne with no contact this update takes one more plain step
                    // on both axes.
                    if (this.airborne[index] && !SpriteWorld.collided) {
                        this.posX[index] += this.velX[index];
                        this.posY[index] += this.velY[index];
                    }
                }
            }
        } else {
            // Bodies in state 3 pass through tiles and enemies.
            this.posX[index] += this.velX[index];
            this.posY[index] += this.velY[index];
        }

        int mapWidth = LevelMap.mapWidth;
        // The left test subtracts the full width, not half. The player is held at x equal to its
        // width, 18 pixels. Any other kind dies there.
        if ((this.posX[index] >> 7) - width < 0) {
            if (index == this.playerIndex) {
                this.posX[index] = width << 7;
                this.velX[index] = 0;
            } else {
                this.alive[index] = false;
                // Kinds below 3 here are enemies, since the player takes the other branch, which
                // keeps enemyCount in step.
                if (kind[index] < 3) {
                    this.enemyCount--;
                }
            }
        } else if ((this.posX[index] >> 7) + halfWidth > mapWidth - 1) {
            // The player reaching the right edge ends the stage with a bonus of 30 points per
            // energy, for example 150 for 5 energy.
            if (index == this.playerIndex) {
                Draw.stageOver = true;
                GameScreen.score += GameScreen.energy * 30;
                GameScreen.pendingState = 10;
            } else {
                this.alive[index] = false;
                if (kind[index] < 3) {
                    this.enemyCount--;
                }
            }
        }

        int mapHeight = LevelMap.mapHeight;
        // The body's top pixel, y - height + 1, has passed the bottom of the map.
        if ((this.posY[index] >> 7) - height + 1 > mapHeight) {
            this.alive[index] = false;
            if (index == this.playerIndex) {
                this.midlet.screen.playerLost = true;
                GameScreen.stateTimer = 0;
                // With a life left, energy is refilled to 8 and one life is spent. Otherwise the
                // game moves on to pending state 2 and the stage ends.
                if (GameScreen.lives > 0) {
                    GameScreen.energy = 8;
                    GameScreen.lives--;
                    GameScreen.pendingState = 14;
                    Draw.showMessage(120, -50, 120, 120, 25, PMIDlet.strings.get((byte) 47), 0, (byte) 17, 0);
                } else {
                    GameScreen.pendingState = 2;
                    Draw.stageOver = true;
                }
            } else if (kind[index] < 3) {
                this.enemyCount--;
            }
        }
    }

    /**
     * Caps each axis at 2688 units, 21 pixels per update, which is less than one 24-pixel tile.
     */
    private final void clampVelocity(int index) {
        if (this.velX[index] > 2688) {
            this.velX[index] = 2688;
        } else if (this.velX[index] < -2688) {
            this.velX[index] = -2688;
        }

        if (this.velY[index] > 2688) {
            this.velY[index] = 2688;
        } else if (this.velY[index] < -2688) {
            this.velY[index] = -2688;
        }
    }

    /**
     * Sweeps one axis, 0 for vertical or 1 for horizontal, across the tiles the box would cover
     * after this update's velocity. It returns blocked, which only the downward and leftward
     * sweeps set. Breakable blocks and tile 26 are handled even when resolve is false. Only
     * resolve snaps the position and applies landing effects.
     */
    private final boolean moveAndCollide(int index, byte axis, boolean probe, boolean resolve) {
        int x = this.posX[index];
        int y = this.posY[index];
        int vx = this.velX[index];
        int vy = this.velY[index];
        // The probe replaces vy with a 2-pixel downward step and leaves vx as it is.
        if (probe) {
            vy = 256;
        }

        byte type = kind[index];
        int height = sizeH[type];
        int halfWidth = sizeW[type] >> 1;
        int leftOffset = halfWidth << 7;
        int rightOffset = halfWidth - 1 << 7;
        int pushSpeed = 3072;
        // While jumping or rolling, in states 9 and 11, the player's box uses its 18-pixel width
        // as its height instead of 26.
        if (type == 0 && (this.state[index] == 11 || this.state[index] == 9)) {
            height = sizeW[type];
        }

        int topOffset = height - 1 << 7;
        boolean blocked = false;
        if (this.state[index] != 3) {
            switch (axis) {
                case 0: {
                    // Upward motion is never blocked here. It only breaks a block in the tile
                    // above the feet row at the centre column.
                    if (vy < 0) {
                        int row = this.level.clampColumn(this.posY[index] >> 7);
                        int aboveRow = row == 0 ? 0 : row - 1;
                        byte tile = this.level.tiles[aboveRow][this.level.clampRow(this.posX[index] >> 7)];
                        if (tile >= 42) {
                            this.hitBlock(this.posX[index] >> 7, this.posY[index] >> 7, aboveRow,
                                    this.level.clampRow(this.posX[index] >> 7), halfWidth, height, tile);
                            blocked = false;
                        }
                        break;
                    }

                    // The rows range from the one holding the feet to the one holding y + vy. The
                    // columns are those under the left and right edges, each range ending one past
                    // its last index.
                    int firstRow = this.level.clampColumn(y >> 7);
                    int endRow = this.level.clampColumn(y + vy >> 7) + 1;
                    int firstColumn = this.level.clampRow(x - leftOffset >> 7);
                    int endColumn = this.level.clampRow(x + rightOffset >> 7) + 1;
                    for (int r = firstRow; r < endRow; r++) {
                        int col = firstColumn;
                        while (col < endColumn) {
                            byte tile = this.level.tiles[r][col];
                            boolean breakable = tile >= 42;
                            // Slope tiles 3 to 8 and 32 to 37 never stop vertical motion in this
                            // sweep; snapToTile places bodies on them instead.
                            boolean slope = tile > 2 && tile < 9 || tile > 31 && tile < 38;
                            boolean lowTile = tile <= 2;
                            // Tiles 0 to 2 block only in rows below the starting row, so a body
                            // already overlapping one is not pushed out by it.
                            boolean solid = !lowTile || firstRow < r;
                            // Unflagged tiles, slopes, breakable blocks and non-solid low tiles
                            // are skipped, after any block or tile 26 effect.
                            if (!this.level.tileFlags[tile] || slope || breakable || !solid) {
                                if (!slope) {
                                    if (breakable) {
                                        this.hitBlock(x >> 7, y >> 7, r, col, halfWidth, height, tile);
                                        blocked = false;
                                    } else if (tile == 26) {
                                        blocked = false;
                                        // The message shows only when this tile 26 differs from
                                        // the stored goal position, so standing on it again
                                        // repeats nothing.
                                        if (LevelMap.goalColumn != col || LevelMap.goalRow != r) {
                                            Draw.showMessage(120, -50, 120, 120, 25, PMIDlet.strings.get((byte) 48), 0, (byte) 17, 0);
                                        }

                                        LevelMap.goalColumn = col;
                                        LevelMap.goalRow = r;
                                    }
                                }
                                col++;
                                continue;
                            }

                            // The feet are placed at (r - 1) * 24. A landing body leaves the air
                            // in state 1, or 11 while spinning.
                            if (resolve) {
                                this.posY[index] = r * 24 - 24 << 7;
                                if (this.airborne[index]) {
                                    this.airborne[index] = false;
                                    this.setState(index, (byte) 1);
                                    if (index == this.playerIndex && this.spinning) {
                                        this.setState(index, (byte) 11);
                                    }
                                }

                                this.velY[index] = 0;
                                // Tile 27 quarters horizontal speed and sets state 10, which makes
                                // handlePlayerInput call bounce. Tile 25 calls damage with the
                                // horizontal push reversed and, for the player, a -704 upward
                                // push.
                                if (tile == 27) {
                                    this.level.animCounter = 6;
                                    this.velX[index] >>= 2;
                                    this.setState(index, (byte) 10);
                                } else if (tile == 25) {
                                    this.damage(-this.velX[index], -this.maxVelY[type] >> 1, index);
                                }
                            }

                            if (solid) {
                                blocked = true;
                            }
                            break;
                        }

                        if (blocked) {
                            break;
                        }
                    }
                    break;
                }
                case 1:
                    if (vx > 0) {
                        // The columns run from the right edge's column to the one it will reach,
                        // and the rows from the head down to the feet.
                        int firstColumn = this.level.clampRow(x + rightOffset >> 7);
                        int endColumn = this.level.clampRow(x + rightOffset + vx >> 7) + 1;
                        int firstRow = this.level.clampColumn(y - topOffset >> 7);
                        int endRow = this.level.clampColumn(y >> 7) + 1;
                        for (int col = firstColumn; col < endColumn; col++) {
                            int r = firstRow;
                            while (r < endRow) {
                                byte tile = this.level.tiles[r][col];
                                boolean breakable = tile >= 42;
                                boolean slope = tile > 2 && tile < 9 || tile > 31 && tile < 38;
                                boolean lowTile = tile <= 2;
                                // Slopes other than 4 to 6 and 33 to 35 are passed through
                                // sideways. Those six stop the row scan without moving the body.
                                boolean flatSlope = slope && !(tile > 3 && tile < 7 || tile > 32 && tile < 36);
                                if (!this.level.tileFlags[tile] || breakable || lowTile || flatSlope) {
                                    if (breakable) {
                                        this.hitBlock(x >> 7, y >> 7, r, col, halfWidth, height, tile);
                                        blocked = false;
                                    } else if (tile == 26) {
                                        blocked = false;
                                        if (LevelMap.goalColumn != col || LevelMap.goalRow != r) {
                                            Draw.showMessage(120, -50, 120, 120, 25, PMIDlet.strings.get((byte) 48), 0, (byte) 17, 0);
                                        }

                                        LevelMap.goalColumn = col;
                                        LevelMap.goalRow = r;
                                    }
                                    r++;
                                    continue;
                                }

                                if (resolve && !slope) {
                                    // The right edge ends on the last pixel before the column. For
                                    // col 10 and halfWidth 9, posX is 231 pixels and the right
                                    // edge 239.
                                    this.posX[index] = col * 24 - halfWidth << 7;
                                    this.velX[index] = 0;
                                }

                                // Tile 28 launches the player left at 3072 units. clampVelocity
                                // later cuts this to 2688.
                                if (tile == 28) {
                                    this.level.animCounter = 6;
                                    this.facingLeft[index] = true;
                                    this.setState(index, (byte) 11);
                                    // springBoost is set after setState(11) because setState clears
                                    // it; while it holds, handlePlayerInput gives zero
                                    // acceleration, so input cannot cancel the push.
                                    this.spinning = true;
                                    this.springBoost = true;
                                    this.velX[index] = -pushSpeed;
                                }
                                break;
                            }

                            if (blocked) {
                                break;
                            }
                        }
                    }

                    if (vx < 0) {
                        // This mirrors the rightward sweep. The columns run from where the left
                        // edge will be back to where it is now.
                        int firstColumn = this.level.clampRow(x - leftOffset + vx >> 7);
                        int endColumn = this.level.clampRow(x - leftOffset >> 7) + 1;
                        int firstRow = this.level.clampColumn(y - topOffset >> 7);
                        int endRow = this.level.clampColumn(y >> 7) + 1;
                        for (int col = firstColumn; col < endColumn; col++) {
                            int r = firstRow;
                            while (r < endRow) {
                                byte tile = this.level.tiles[r][col];
                                boolean breakable = tile >= 42;
                                boolean slope = tile > 2 && tile < 9 || tile > 31 && tile < 38;
                                boolean lowTile = tile <= 2;
                                if (!this.level.tileFlags[tile] || breakable || lowTile || slope) {
                                    if (breakable) {
                                        this.hitBlock(x >> 7, y >> 7, r, col, halfWidth, height, tile);
                                        blocked = false;
                                    } else if (tile == 26) {
                                        blocked = false;
                                        if (LevelMap.goalColumn != col || LevelMap.goalRow != r) {
                                            Draw.showMessage(120, -50, 120, 120, 25, PMIDlet.strings.get((byte) 48), 0, (byte) 17, 0);
                                        }

                                        LevelMap.goalColumn = col;
                                        LevelMap.goalRow = r;
                                    }
                                    r++;
                                    continue;
                                }

                                if (resolve) {
                                    if (!slope) {
                                        // The left edge lands on the first pixel right of the
                                        // blocking column, (col + 1) * 24.
                                        this.posX[index] = col * 24 + 24 + halfWidth << 7;
                                        this.velX[index] = 0;
                                    }

                                    // Tile 29 mirrors tile 28, throwing the player right. Here it
                                    // acts only when resolve is set.
                                    if (tile == 29) {
                                        this.level.animCounter = 6;
                                        this.facingLeft[index] = false;
                                        this.setState(index, (byte) 11);
                                        this.spinning = true;
                                        this.springBoost = true;
                                        this.velX[index] = pushSpeed;
                                    }
                                }

                                // Breakable tiles were already skipped above, so in practice every
                                // non-slope tile reaching this point blocks.
                                if (!slope && !breakable) {
                                    blocked = true;
                                }
                                break;
                            }

                            if (blocked) {
                                break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return blocked;
    }

    /**
     * Tests the body's box against a 12-pixel square set 6 pixels into the column and 3 pixels
     * below the top of the row above the given one. On overlap the block is cleared and a reward
     * is paid.
     */
    private final void hitBlock(int x, int y, int row, int column, int halfWidth, int height, int tile) {
        int left = x - halfWidth;
        int right = x + halfWidth;
        int top = y - height;
        int bottom = y;
        // For row 5 and column 10, the square spans x 246 to 258 and y 99 to 111.
        int blockLeft = column * 24 + 6;
        int blockRight = blockLeft + 12;
        int blockTop = (row - 1) * 24 + 3;
        int blockBottom = blockTop + 12;
        boolean hit = true;
        if (left > blockRight || blockLeft > right || top > blockBottom || blockTop > bottom) {
            hit = false;
        }

        if (hit) {
            // Three debris pieces spawn around the square's centre with params 0, 2 and 4, so
            // paint reveals them on successive frames.
            this.spawn(5, blockLeft + 6 << 7, blockTop + 12 << 7, 0);
            this.spawn(5, blockLeft + 6 - 2 << 7, blockTop + 12 + 3 << 7, 2);
            this.spawn(5, blockLeft + 6 + 2 << 7, blockTop + 12 - 4 << 7, 4);
            // Setting the tile to 0 removes the block, so it cannot pay out twice.
            this.level.tiles[row][column] = 0;
            switch (tile) {
                // Block 42 gives one energy and 5 points, and delays the next energy drain by
                // resetting hitPause.
                case 42:
                    GameScreen.energy++;
                    GameScreen.score += 5;
                    this.hitPause = -50;
                    break;
                // Block 43 shows a message and gives an extra life and 500 points.
                case 43:
                    Draw.showMessage(120, -50, 120, 120, 25, PMIDlet.strings.get((byte) 45), 0, (byte) 17, 0);
                    GameScreen.lives++;
                    GameScreen.score += 500;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the pixel y where the feet should rest on the tile given at (row - 1, column). It
     * also sets collided and the corner flags that updatePhysics and moveObject read. Contact
     * lands an airborne body and zeroes velY.
     */
    private final int snapToTile(int index, int tile, int row, int column) {
        this.clampVelocity(index);
        int halfWidth = sizeW[kind[index]] >> 1;
        this.movingRight = false;
        this.touchingLeft = false;
        this.touchingRight = false;
        int top = this.posY[index] >> 7;
        int columnLeft = column * 24;
        boolean walkable = this.level.isWalkable(tile);
        // Flagged tiles that are not walkable, other than 42, 43, 28 and 29, become 1. Unflagged
        // tiles and those four become 0. Walkable flagged tiles keep their value so the slope
        // cases below match them.
        if (this.level.tileFlags[tile] && tile != 42 && tile != 43 && tile != 28 && tile != 29) {
            if (this.level.tileFlags[tile] && !walkable && tile != 28 && tile != 29) {
                tile = 1;
            }
        } else {
            tile = 0;
        }

        // When a slope case's edge is not in this column, top stays at the current feet position
        // and no contact is reported.
        switch (tile) {
            case 0:
                // Case 0 places the feet on the last pixel above the tile. For a passed row of 6
                // that is pixel 119.
                top = (row - 1) * 24 - 1;
                SpriteWorld.collided = true;
                break;
            case 1:
                // Case 1 rests one tile higher than case 0.
                top = (row - 2) * 24 - 1;
                SpriteWorld.collided = true;
                break;
            case 3:
            case 32: {
                int edge = (this.posX[index] >> 7) - halfWidth;
                if (this.level.clampRow(edge) == column) {
                    // The surface falls from 23 pixels above the base at the column's left side to
                    // 0 at its right. A left edge 5 pixels into the column gives base - 18.
                    top = (row - 1) * 24 - (23 - (edge - columnLeft));
                    this.touchingLeft = true;
                    SpriteWorld.collided = true;
                }

                // Below one pixel per update to the right, a different row and column pair goes
                // into the scroll fields.
                if (this.velX[index] >> 7 < 1) {
                    SpriteWorld.scrollX = row - 2;
                    SpriteWorld.scrollY = column - 1;
                    break;
                }

                SpriteWorld.scrollX = row;
                SpriteWorld.scrollY = column + 1;
                break;
            }
            case 4:
            case 33: {
                int edge = (this.posX[index] >> 7) + halfWidth - 1;
                if (this.level.clampRow(edge) == column) {
                    // The surface rises with the right edge's offset into the column: 0 pixels at
                    // the left side up to 23 at the right.
                    top = (row - 1) * 24 - (edge - columnLeft);
                    this.movingRight = true;
                    this.touchingRight = true;
                    SpriteWorld.collided = true;
                }

                if (this.velX[index] >> 7 < 1) {
                    SpriteWorld.scrollX = row;
                    SpriteWorld.scrollY = column - 1;
                    break;
                }

                SpriteWorld.scrollX = row - 2;
                SpriteWorld.scrollY = column + 1;
                break;
            }
            case 5:
            case 34: {
                int edge = (this.posX[index] >> 7) + halfWidth - 1;
                if (this.level.clampRow(edge) == column) {
                    // This is a half-height rise from 0 to 11 pixels. An offset of 10 gives base -
                    // 5.
                    top = (row - 1) * 24 - (edge - columnLeft) / 2;
                    this.movingRight = true;
                    this.touchingRight = true;
                    SpriteWorld.collided = true;
                }

                SpriteWorld.scrollX = row;
                SpriteWorld.scrollY = column - 1;
                break;
            }
            case 6:
            case 35: {
                int edge = (this.posX[index] >> 7) + halfWidth - 1;
                if (this.level.clampRow(edge) == column) {
                    // This rise continues the one above, from 12 to 23 pixels.
                    top = (row - 1) * 24 - 12 - (edge - columnLeft) / 2;
                    this.movingRight = true;
                    this.touchingRight = true;
                    SpriteWorld.collided = true;
                }

                SpriteWorld.scrollX = row;
                SpriteWorld.scrollY = column - 1;
                break;
            }
            case 7:
            case 36: {
                int edge = (this.posX[index] >> 7) - halfWidth;
                if (this.level.clampRow(edge) == column) {
                    // This half-height fall follows the left edge, from 23 down to 12 pixels above
                    // the base.
                    top = (row - 1) * 24 - 12 - (23 - (edge - columnLeft)) / 2;
                    this.touchingLeft = true;
                    SpriteWorld.collided = true;
                }

                SpriteWorld.scrollX = row - 2;
                SpriteWorld.scrollY = column - 1;
                break;
            }
            case 8:
            case 37: {
                int edge = (this.posX[index] >> 7) - halfWidth;
                if (this.level.clampRow(edge) == column) {
                    // This half-height fall goes from 11 pixels down to 0.
                    top = (row - 1) * 24 - (23 - (edge - columnLeft)) / 2;
                    this.touchingLeft = true;
                    SpriteWorld.collided = true;
                }

                SpriteWorld.scrollX = row;
                SpriteWorld.scrollY = column + 1;
                break;
            }
            default:
                break;
        }

        // Any contact ends airborne mode and stops vertical motion. The player comes back in state
        // 11 if spinning is set, otherwise in state 1.
        if (SpriteWorld.collided) {
            if (this.airborne[index]) {
                this.airborne[index] = false;
                if (index == this.playerIndex && this.spinning) {
                    this.setState(index, (byte) 11);
                } else {
                    this.setState(index, (byte) 1);
                }
            }

            this.velY[index] = 0;
        }

        return top;
    }

    /**
     * Sets the corner flags for a standing body that snapToTile left without either. It checks for
     * a falling slope under the left corner first, then a rising slope under the right.
     */
    private final void checkSides(int index) {
        int halfWidth = sizeW[kind[index]] >> 1;
        int leftColumn = this.level.clampRow((this.posX[index] >> 7) - halfWidth);
        int rightColumn = this.level.clampRow((this.posX[index] >> 7) + halfWidth - 1);
        int row = this.level.clampColumn(this.posY[index] >> 7);
        byte leftTile = this.level.tiles[row][leftColumn];
        byte rightTile = this.level.tiles[row][rightColumn];
        if (this.level.isFallingSlope(leftTile)) {
            this.touchingRight = false;
            this.touchingLeft = true;
        } else if (this.level.isRisingSlope(rightTile)) {
            this.touchingRight = true;
            this.touchingLeft = false;
        }
    }

    /**
     * Checks the body's box, shrunk by one pixel on each side, against every live, non-bounced
     * slot of a different kind. Only player and enemy pairs act. The first such overlap returns
     * true, while overlaps with effects are ignored and the scan continues.
     */
    private final boolean bumpOthers(int index) {
        int x = this.posX[index] >> 7;
        int y = this.posY[index] >> 7;
        byte type = kind[index];
        byte height = sizeH[type];
        int halfWidth = sizeW[type] >> 1;
        int left = x - halfWidth + 1;
        int right = x + halfWidth - 1;
        int top = y - height + 1;
        int bottom = y - 1;
        if (this.state[index] != 3) {
            for (int other = 0; other < 30; other++) {
                if (this.alive[other] && !this.bounced[other]) {
                    byte otherType = kind[other];
                    if (type != otherType) {
                        int otherLeft = (this.posX[other] >> 7) - (sizeW[otherType] >> 1) + 1;
                        int otherRight = (this.posX[other] >> 7) + (sizeW[otherType] >> 1) - 1;
                        int otherTop = (this.posY[other] >> 7) - sizeH[otherType] + 1;
                        int otherBottom = (this.posY[other] >> 7) - 1;
                        boolean overlap = true;
                        if (left > otherRight || otherLeft > right || top > otherBottom || otherTop > bottom) {
                            overlap = false;
                        }

                        if (overlap) {
                            // A player not jumping or rolling is hurt and thrown up at full jump
                            // speed. A jumping or rolling player stomps the enemy instead.
                            if (type == 0 && (otherType == 1 || otherType == 2)) {
                                if (this.state[index] != 11 && this.state[index] != 9) {
                                    this.damage(0, -this.maxVelY[0], index);
                                    // A bounced enemy is ignored by these checks and retreats in
                                    // faceTowardPlayer until its next heading choice clears the
                                    // flag.
                                    this.bounced[other] = true;
                                } else {
                                    this.stompEnemy(other);
                                }
                                return overlap;
                            }

                            if (otherType == 0 && (type == 1 || type == 2)) {
                                if (this.state[other] != 11 && this.state[other] != 9) {
                                    this.damage(0, -this.maxVelY[0], other);
                                    this.bounced[index] = true;
                                } else {
                                    this.stompEnemy(index);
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
     * Kills the enemy, pays 150 points and 5 energy, resets hitPause and leaves an explosion 8
     * pixels above the enemy's feet.
     */
    private final void stompEnemy(int enemy) {
        GameScreen.score += 150;
        this.alive[enemy] = false;
        this.enemyCount--;
        this.spawn(3, this.posX[enemy], this.posY[enemy] - (sizeH[1] >> 1 << 7), 0);
        GameScreen.energy += 5;
        this.hitPause = -50;
        // Only a player above the enemy and not rising rebounds, at -704, half the jump speed.
        if (this.posY[this.playerIndex] < this.posY[enemy] && this.velY[this.playerIndex] > -1) {
            this.velY[this.playerIndex] = -this.maxVelY[0] >> 1;
        }
    }

    /**
     * Runs one game update. It moves every live slot, shakes the view after a round starts, tries
     * an enemy spawn and applies the energy drain.
     */
    public final void updateAll(Graphics g) {
        // Slots are walked from 29 down to 0, so the player in slot 0 moves after every other
        // object in the same update.
        for (int i = 29; i > -1; --i) {
            if (this.alive[i]) {
                this.updateSprite(i);
                if (kind[i] == 0) {
                    this.updatePhysics(i);
                } else if (kind[i] == 1 || kind[i] == 2) {
                    this.applyAcceleration(i);
                }
            }
        }

        // The round start shakes the view for 10 updates, then resets LevelMap.scrollY to 0.
        if (LevelMap.roundStarted) {
            if (++LevelMap.shakeTicks > 10) {
                LevelMap.roundStarted = false;
                LevelMap.scrollY = 0;
            } else {
                this.shakeScreen();
            }
        }

        this.spawnEnemies();
        if (!GameScreen.busy) {
            if (GameScreen.overlay == 0) {
                ++this.hitPause;
            }

            // hitPause at 25 drains one energy. Draining to 0 hits the player with an upward push.
            // With energy at 3 or less, damage then puts it in state 3.
            if (this.hitPause == 25) {
                this.hitPause = 0;
                GameScreen.energy--;
                if (GameScreen.energy == 0) {
                    this.damage(0, -this.maxVelY[0], 0);
                }
            }
        }
    }

    /**
     * When the countdown reaches 0, this picks a point 240 pixels right of the player, or left
     * with a 1 in 4 chance, and 60 pixels above. It then sets the next delay and adds an enemy if
     * fewer than 6 are alive.
     */
    private final void spawnEnemies() {
        if (this.spawnTimer == 0) {
            int x = (this.posX[0] >> 7) + 240;
            int y = (this.posY[0] >> 7) - 60;
            if ((PMIDlet.random.nextInt() >>> 1) % 4 == 1) {
                x = (this.posX[0] >> 7) - 240;
            }

            // The new delay is 200 to 599 updates. It is set before the cap check, so a full field
            // just waits for the next expiry.
            this.spawnTimer = (PMIDlet.random.nextInt() >>> 1) % 400 + 200;
            if (this.enemyCount < 6) {
                int enemyKind = 2;
                // An even delay picks kind 1 and an odd one kind 2.
                if (this.spawnTimer % 2 == 0) {
                    enemyKind = 1;
                }

                if (this.spawn(enemyKind, x << 7, y << 7, 0) != -1) {
                    ++this.enemyCount;
                }
            }
        } else {
            this.spawnTimer--;
        }
    }

    /**
     * Points the enemy's acceleration toward the player. A bounced enemy gets the opposite
     * direction, so it backs off without turning its sprite. Equal coordinates leave the previous
     * value.
     */
    private final void faceTowardPlayer(int index) {
        if (this.posX[index] > this.posX[this.playerIndex]) {
            if (!this.bounced[index]) {
                this.moveState[index] = 4;
                this.facingLeft[index] = true;
            } else {
                this.moveState[index] = 3;
            }
        } else if (this.posX[index] < this.posX[this.playerIndex]) {
            if (!this.bounced[index]) {
                this.moveState[index] = 3;
                this.facingLeft[index] = false;
            } else {
                this.moveState[index] = 4;
            }
        }

        // An enemy above the player, with a smaller y, gets 2 and accelerates downward.
        if (this.posY[index] < this.posY[this.playerIndex]) {
            if (!this.bounced[index]) {
                this.vertRelation[index] = 2;
            } else {
                this.vertRelation[index] = 1;
            }
        } else if (this.posY[index] > this.posY[this.playerIndex]) {
            if (!this.bounced[index]) {
                this.vertRelation[index] = 1;
            } else {
                this.vertRelation[index] = 2;
            }
        }
    }

    /**
     * Moves an enemy by its steering without any tile checks. On each axis the speed changes by
     * 128 only if the result stays strictly under the kind's limit.
     */
    private final void applyAcceleration(int index) {
        int accelX = 0;
        int accelY = 0;
        int limitX = this.maxVelX[kind[index]];
        int limitY = this.maxVelY[kind[index]];
        switch (this.moveState[index]) {
            case 3:
                accelX = 128;
                break;
            case 4:
                accelX = -128;
                break;
            default:
                break;
        }

        switch (this.vertRelation[index]) {
            case 1:
                accelY = -128;
                break;
            case 2:
                accelY = 128;
                break;
            default:
                break;
        }

        // Kind 1's limit of 256 stops velX at 128, because 256 is not under the limit. Kind 2
        // reaches 384 of 512.
        if (Math.abs(this.velX[index] + accelX) < limitX) {
            this.velX[index] += accelX;
        }

        if (Math.abs(this.velY[index] + accelY) < limitY) {
            this.velY[index] += accelY;
        }

        this.posX[index] += this.velX[index];
        this.posY[index] += this.velY[index];
    }

    /**
     * For the player this zeroes grounded vertical speed, applies input, counts down the overlay
     * and holds hurt state 6. For other kinds it animates effects or runs the enemies' heading
     * timer.
     */
    private final void updateSprite(int index) {
        if (index == 0) {
            if (!this.airborne[index]) {
                this.velY[index] = 0;
            }

            this.handlePlayerInput(index);
            if (GameScreen.overlay > 0) {
                GameScreen.overlay--;
            }

            // Here tick counts down the 15 updates that damage sets. When it reaches 0 the player
            // returns to state 0.
            if (GameScreen.tick > 0 && this.state[index] != 3) {
                this.setState(index, (byte) 6);
                GameScreen.tick--;
                if (GameScreen.tick == 0) {
                    this.setState(index, (byte) 0);
                }
            }
        } else if (kind[index] != 1 && kind[index] != 2) {
            this.updateEffect(index);
        } else if (this.timer[index] > 0) {
            this.timer[index]--;
        } else {
            // enemies pick a new heading after a short random delay
            this.timer[index] = 16 - GameScreen.difficulty + (PMIDlet.random.nextInt() >>> 1) % 8;
            this.faceTowardPlayer(index);
            // With difficulty 2 the next choice comes after 14 to 21 updates. Clearing bounced
            // makes the enemy hittable again and ends its retreat.
            if (this.bounced[index]) {
                this.bounced[index] = false;
            }
        }
    }

    /**
     * Once an object is in state 3 it stays there: only direct writes to state can change it.
     * Every call also clears springBoost, so code that wants springBoost to hold must set it after
     * calling setState, as the tile 28 and 29 handlers do.
     */
    public final void setState(int index, byte newState) {
        if (this.state[index] != 3) {
            this.state[index] = newState;
        }

        if (this.springBoost) {
            this.springBoost = false;
        }
    }

    /**
     * Advances effect kinds. Explosion, debris and dust step one frame on updates where blinkPhase
     * is set and the game is not busy, and die after their last frame. Kind 4 falls under gravity
     * until it leaves the 240 by 240 view.
     */
    private final void updateEffect(int index) {
        switch (kind[index]) {
            case 3:
                if (!GameScreen.busy && Draw.blinkPhase) {
                    if (this.frame[index] < this.explosionSprite.frameCount - 1) {
                        this.frame[index]++;
                        break;
                    }

                    this.alive[index] = false;
                }
                break;
            case 4: {
                this.posX[index] += this.velX[index];
                this.posY[index] += this.velY[index];
                this.velY[index] += this.gravity;
                int screenX = (this.posX[index] >> 7) - GameScreen.scrollX;
                int screenY = (this.posY[index] >> 7) - GameScreen.scrollY;
                if (screenX >= 0 && screenX <= 240 && screenY >= 0 && screenY <= 240) {
                    break;
                }

                this.alive[index] = false;
                break;
            }
            case 5:
                if (!GameScreen.busy && Draw.blinkPhase) {
                    // Debris frames are offset by 6 into the level's debris sheet. Negative
                    // starting frames from spawn count up to 0 before paint shows them.
                    if (this.frame[index] + 6 < this.level.debrisSprite.frameCount - 1) {
                        this.frame[index]++;
                        break;
                    }

                    this.alive[index] = false;
                }
                break;
            case 6:
                // Dust rises 3 pixels per update, 384 units, while it animates.
                this.posY[index] -= 384;
                if (!GameScreen.busy && Draw.blinkPhase) {
                    if (this.frame[index] < this.dustSprite.frameCount - 1) {
                        this.frame[index]++;
                        break;
                    }

                    this.alive[index] = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the input code in moveState to the player's state and velocity, then updates the
     * animation frame. States 9 and 10 get their jump or bounce step before the input is read.
     */
    private final void handlePlayerInput(int index) {
        byte type = kind[index];
        // With the player's limit of 1152, grounded speed above 896 switches to the running state
        // 13.
        int runThreshold = this.maxVelX[0] - 256;
        byte input = this.moveState[index];
        if (this.state[index] == 9) {
            this.startJump(index);
        } else if (this.state[index] == 10) {
            this.bounce(index);
        }

        switch (input) {
            case 0:
                // The direct write forces state 11 even from state 3, which setState alone would
                // not change.
                if (!this.airborne[index]) {
                    if (this.spinning) {
                        this.setState(index, (byte) 11);
                        this.state[index] = 11;
                    } else if (this.state[index] != 9 && this.state[index] != 12) {
                        // A speed of 0 to 255 stops dead in state 0. Anything else coasts in state
                        // 15 while friction slows it.
                        if (this.velX[index] >> 1 >> 7 == 0) {
                            this.velX[index] = 0;
                            this.setState(index, (byte) 0);
                            this.frame[index] = 0;
                        } else {
                            this.setState(index, (byte) 15);
                        }
                    }

                    if (this.state[index] == 12) {
                        this.frame[index] = frameSets[4][0];
                    }
                }
                break;
            case 1:
                // A jump starts only on the ground and not while hurt or already jumping.
                // startJump then launches it on this same update.
                if (this.state[index] != 6 && this.state[index] != 9 && !this.airborne[index]) {
                    this.setState(index, (byte) 9);
                    this.frame[index] = 0;
                }
                break;
            case 3:
                if (this.state[index] != 6) {
                    // The limit of 1152 is halved in the air to 576, and halved again in state 10.
                    int maxSpeed = this.maxVelX[type];
                    if (this.airborne[index]) {
                        maxSpeed >>= 1;
                    }

                    if (this.state[index] != 10) {
                        this.facingLeft[index] = false;
                        if (this.state[index] != 9 && this.state[index] != 11) {
                            this.setState(index, (byte) 1);
                        }
                    } else {
                        // State 10 halves the limit, as in the leftward case.
                        maxSpeed >>= 1;
                    }

                    // Normal acceleration is 128 per update. Rolling adds 16, or 0 while
                    // springBoost holds. Pressing against a grounded leftward motion skids in
                    // state 14 at 32.
                    int accel = 128;
                    if (this.state[index] == 11) {
                        accel = 16;
                        if (this.springBoost) {
                            accel = 0;
                        }
                    } else if (!this.airborne[index]) {
                        if (Math.abs(this.velX[index]) > runThreshold) {
                            this.setState(index, (byte) 13);
                        } else if (this.velX[index] < 0) {
                            this.setState(index, (byte) 14);
                            this.facingLeft[index] = true;
                            accel = 32;
                        }
                    }

                    // The limit is checked before adding, so speed can overshoot by one step: 1100
                    // plus 128 gives 1228.
                    if (this.velX[index] < maxSpeed) {
                        this.velX[index] += accel;
                    }
                }
                break;
            case 4:
                if (this.state[index] != 6) {
                    int maxSpeed = this.maxVelX[type];
                    if (this.airborne[index]) {
                        maxSpeed >>= 1;
                    }

                    if (this.state[index] != 10) {
                        this.facingLeft[index] = true;
                        if (this.state[index] != 9 && this.state[index] != 11) {
                            this.setState(index, (byte) 1);
                        }
                    } else {
                        maxSpeed >>= 1;
                    }

                    int accel = 128;
                    if (this.state[index] == 11) {
                        accel = 16;
                        if (this.springBoost) {
                            accel = 0;
                        }
                    } else if (!this.airborne[index]) {
                        if (Math.abs(this.velX[index]) > runThreshold) {
                            this.setState(index, (byte) 13);
                        } else if (this.velX[index] > 0) {
                            this.setState(index, (byte) 14);
                            this.facingLeft[index] = false;
                            accel = 32;
                        }
                    }

                    if (this.velX[index] > -maxSpeed) {
                        this.velX[index] -= accel;
                    }
                }
                break;
            default:
                break;
        }

        this.advanceFrame(index);
    }

    /**
     * The first call launches the player upward by one and a half times maxVelY at its index: 2112
     * for slot 0. Until velY reaches 384, falling at over 3 pixels per update, the jump frame is
     * shown. After that it returns to state 1.
     */
    private final void bounce(int index) {
        if (!this.airborne[index]) {
            this.airborne[index] = true;
            int lift = this.maxVelY[index] * 3 >> 1;
            this.velY[index] = -lift;
        }

        if (this.velY[index] < 384) {
            this.frame[index] = frameSets[1][0];
        } else {
            this.setState(index, (byte) 1);
        }
    }

    /**
     * Kind 1, and a player without powered set, launch once from the ground at -maxVelY. For the
     * player that is 11 pixels per update upward.
     */
    private final void startJump(int index) {
        byte type = kind[index];
        if (type == 1) {
            if (!this.airborne[index]) {
                this.airborne[index] = true;
                this.velY[index] = -this.maxVelY[type];
            }
        } else if (this.powered) {
            if (this.frame[index] < frameSets[100].length - 1) {
                this.frame[index]++;
            }
        } else if (!this.airborne[index]) {
            this.airborne[index] = true;
            this.velY[index] = -this.maxVelY[type];
        }
    }

    /**
     * Picks the player's next frame from state. Hurt shows a fixed frame, running and jumping
     * cycle their rows, and rolling also drops a dust trail. Walking advances on speed or on
     * alternate blink phases.
     */
    private final void advanceFrame(int index) {
        // With the player's 1152, walkThreshold is 320, 2.5 pixels per update.
        int walkThreshold = (this.maxVelX[0] >> 1) - 256;
        if (kind[index] == 0) {
            if (this.state[index] == 6) {
                this.frame[index] = frameSets[3][0];
            } else if (this.state[index] != 11 && this.state[index] != 9) {
                if (this.state[index] == 13) {
                    if (this.frame[index] + 1 < frameSets[6].length) {
                        this.frame[index]++;
                    } else {
                        this.frame[index] = 0;
                    }
                }
            } else {
                if (this.frame[index] + 1 < frameSets[5].length) {
                    this.frame[index]++;
                } else {
                    this.frame[index] = 0;
                }

                if (this.state[index] == 11) {
                    // leave a jittered trail particle behind the player
                    int jitterX = (PMIDlet.random.nextInt() >>> 1) % 6 - 3 << 7;
                    // Each jitter value is -3 to 2 pixels, since the non-negative remainder mod 6
                    // is 0 to 5 before 3 is subtracted.
                    int jitterY = (PMIDlet.random.nextInt() >>> 1) % 6 - 3 << 7;
                    // The trail starts half a dust frame behind the centre, placed ahead by one
                    // update's velocity. Moving left adds a full frame width to keep it on the
                    // trailing side.
                    int trailX = this.posX[index] - (this.dustSprite.frameWidths[0] << 7 >> 1) + this.velX[index] + jitterX;
                    int trailY = this.posY[index] + jitterY;
                    if (this.velX[index] < 0) {
                        trailX += this.dustSprite.frameWidths[0] << 7;
                    }

                    this.spawn(6, trailX, trailY, 0);
                }
            }

            // Below 320, walking animates only on updates where blinkPhase is false, halving the
            // frame rate. Coasting without input above one pixel per update follows the same rule.
            if ((this.state[index] == 1 || this.state[index] == 15)
                    && (Math.abs(this.velX[index]) >= walkThreshold || !Draw.blinkPhase)
                    && (this.moveState[index] != 0 || this.velX[index] >> 7 == 0 || !Draw.blinkPhase)) {
                if (this.frame[index] + 1 < frameSets[2].length) {
                    this.frame[index]++;
                } else {
                    this.frame[index] = 0;
                }
            }
        }
    }

    /**
     * Launches a body moving faster than 640, 5 pixels per update, when the tile it enters is
     * unflagged or is 42 or 43. Leftward launches need the rolling state 11. It returns whether
     * the body was launched.
     */
    private final boolean bounceOff(int index, int row, int column, int slopeType, boolean leftward) {
        boolean launched = false;
        int minSpeed = 640;
        byte tile = this.level.tiles[row][column];
        if ((this.state[index] == 11 || !leftward) && (!this.level.tileFlags[tile] || tile == 42 || tile == 43)
                && Math.abs(this.velX[index]) > minSpeed) {
            int push = leftward ? -128 : 128;
            int sign = leftward ? -1 : 1;
            // Slope types 3 and 4 double the extra push to 256.
            int lift = slopeType != 3 && slopeType != 4 ? push : 2 * push;
            // Leftward with velX -1000 gives -500 - 128 = -628, upward. The rightward case gives
            // +628, downward.
            this.velY[index] = sign * Math.abs(this.velX[index] >> 1) + lift;
            this.airborne[index] = true;
            launched = true;
            // The launch moves y once here, so the body clears the surface on this update.
            this.posY[index] += this.velY[index];
        }

        return launched;
    }

    private final void log(String message) {
        System.out.println(message);
    }

    /**
     * Offsets the view by -4 to 4 pixels, taking the sign from blinkPhase.
     */
    private final void shakeScreen() {
        LevelMap.scrollY = (PMIDlet.random.nextInt() >>> 1) % 5;
        if (Draw.blinkPhase) {
            LevelMap.scrollY = -LevelMap.scrollY;
        }
    }

    /**
     * Draws every live slot in slot order, converting fixed-point positions to screen pixels
     * through GameScreen's scroll. Players, enemies and effects each use their own sheet. Other
     * kinds are drawn from the level's object sheet unless their frame is -1.
     */
    public final void paint(Graphics g) {
        for (int i = 0; i < 30; ++i) {
            if (this.alive[i]) {
                switch (kind[i]) {
                    case 0:
                        try {
                            int screenX = (this.posX[i] >> 7) - GameScreen.scrollX;
                            int screenY = (this.posY[i] >> 7) - GameScreen.scrollY;
                            int flip = 1;
                            int halfWidth = sizeW[0] >> 1;
                            int frameSet = 0;
                            // Jumping and rolling use row 5, walking and coasting row 2, running
                            // row 6, state 12 row 4, state 10 row 1, and skid, hurt and state 3
                            // row 3. Anything else uses row 0.
                            if (this.state[i] != 9 && this.state[i] != 11) {
                                if (this.state[i] != 1 && this.state[i] != 15) {
                                    if (this.state[i] == 13) {
                                        frameSet = 6;
                                    } else if (this.state[i] == 12) {
                                        frameSet = 4;
                                    } else if (this.state[i] == 10) {
                                        frameSet = 1;
                                    } else if (this.state[i] == 14 || this.state[i] == 6 || this.state[i] == 3) {
                                        frameSet = 3;
                                    }
                                } else {
                                    frameSet = 2;
                                }
                            } else if (this.powered) {
                                frameSet = 100;
                            } else {
                                frameSet = 5;
                            }

                            // A frame left over from another row is reset, so a switch from the
                            // 4-frame walk to a 1-frame row draws its first frame.
                            if (this.frame[i] > frameSets[frameSet].length - 1) {
                                this.frame[i] = 0;
                            }

                            byte sprite = frameSets[frameSet][this.frame[i]];
                            int anchor = 0;
                            int drawX;
                            // Facing left draws from the box's right side with the offsets
                            // mirrored.
                            if (this.facingLeft[i]) {
                                drawX = screenX + halfWidth;
                                flip = -1;
                                anchor = 32;
                            } else {
                                drawX = screenX - halfWidth;
                            }

                            // blink while invulnerable
                            if (GameScreen.overlay > 0 && Draw.blinkPhase) {
                                break;
                            }

                            // The y position is raised 9 pixels and includes the round-start shake
                            // in LevelMap.scrollY.
                            this.playerSprite.drawFrame(g, this.frameOffsets[sprite][0],
                                    this.frameOffsets[sprite][1] * flip + drawX,
                                    LevelMap.scrollY + screenY + this.frameOffsets[sprite][2] - 9, flip, (byte) anchor);
                            break;
                        } catch (RuntimeException ex) {
                            System.out.println("error pintando sonix");
                            break;
                        }
                    case 1:
                    case 2: {
                        int screenX = (this.posX[i] >> 7) - GameScreen.scrollX;
                        int screenY = (this.posY[i] >> 7) - GameScreen.scrollY;
                        int flip = 1;
                        if (this.facingLeft[i]) {
                            flip = -1;
                        }

                        // Kind 1 uses enemy frame 0 and kind 2 frame 1. Both are drawn half of
                        // kind 1's height, 8 pixels, above the feet.
                        int enemyFrame = kind[i] == 1 ? 0 : 1;
                        this.enemySprite.drawFrame(g, enemyFrame, screenX, screenY - (sizeH[1] >> 1), flip, (byte) 17);
                        break;
                    }
                    case 3: {
                        int screenX = (this.posX[i] >> 7) - GameScreen.scrollX;
                        int screenY = (this.posY[i] >> 7) - GameScreen.scrollY;
                        this.explosionSprite.drawFrame(g, this.frame[i], screenX, screenY, 0, (byte) 17);
                        break;
                    }
                    case 4: {
                        int screenX = (this.posX[i] >> 7) - GameScreen.scrollX;
                        int screenY = (this.posY[i] >> 7) - GameScreen.scrollY;
                        this.level.debrisSprite.drawFrame(g, this.level.debrisFrame, screenX, screenY, 0, (byte) 17);
                        break;
                    }
                    case 5: {
                        int screenX = (this.posX[i] >> 7) - GameScreen.scrollX;
                        int screenY = (this.posY[i] >> 7) - GameScreen.scrollY;
                        // debrisFrame > 5 holds once frame reaches 0, which hides debris still
                        // counting up from a negative start.
                        int debrisFrame = this.frame[i] + 6;
                        if (debrisFrame > 5) {
                            this.level.debrisSprite.drawFrame(g, debrisFrame, screenX, screenY, 0, (byte) 17);
                        }
                        break;
                    }
                    case 6: {
                        int screenX = (this.posX[i] >> 7) - GameScreen.scrollX;
                        int screenY = (this.posY[i] >> 7) - GameScreen.scrollY;
                        this.dustSprite.drawFrame(g, this.frame[i], screenX, screenY, 0, (byte) 18);
                        break;
                    }
                    case 104:
                    case 108:
                        try {
                            if (this.frame[i] != -1) {
                                this.level.objectSprite.drawFrame(g, 3, (this.posX[i] >> 7) - GameScreen.scrollX,
                                        LevelMap.scrollY + (this.posY[i] >> 7) - GameScreen.scrollY, 0, (byte) 2);
                            }
                            break;
                        } catch (RuntimeException ex) {
                            System.out.println("problema pintando objeto bloque");
                            break;
                        }
                    default:
                        try {
                            byte objectFrame = this.frame[i];
                            if (objectFrame != -1) {
                                this.level.objectSprite.drawFrame(g, objectFrame, (this.posX[i] >> 7) - GameScreen.scrollX,
                                        LevelMap.scrollY + (this.posY[i] >> 7) - GameScreen.scrollY, 0, (byte) 2);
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
