/*
 * Runs projectiles and pickups as Actors whose role indexes per-role tables for damage, frame
 * limit, speed, wall effect and animation rows. Each paint call does the whole frame's update: a
 * homing bullet turns toward its target, the position advances through Actor.move on the vertical
 * then the horizontal axis, and the frame limit is counted. An on-screen idle bullet is then drawn
 * after it looks for the nearest creature it overlaps or swept past and applies its role through
 * fire. Taken pickups switch to STATE_ACTIVE and spend seven paints drawing a rising amount before
 * finishing. Directions are 40 sectors of 9 degrees, turned into velocities by DIR_OFFS and back
 * by angleToDir.
 */
package vscroll;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Projectiles and pickups spawned by the player or by creatures.
 */
public class Bullet extends Actor {

    /** cos(i * 9 degrees) scaled so that 64 = 1.0; indexed by a direction 0..39. */
    private static final byte[] DIR_OFFS = {
            64, 63, 61, 57, 52, 45, 37, 29, 20, 10,
             0, -10, -20, -29, -37, -45, -52, -57, -61, -63,
           -64, -63, -61, -57, -52, -45, -37, -29, -20, -10,
             0, 10, 20, 29, 37, 45, 52, 57, 61, 63,
    };

    // -- Bullet roles ---------------------------------------------

    static final byte ROLE_COIN   = 0;
    static final byte ROLE_RESTORE     = 1;
    static final byte ROLE_AMMO   = 2;
    static final byte ROLE_LIFE     = 3;
    /**
     * Adds to ammo slot 1 through fire; it is a pickup, unlike ROLE_HOMING, which is the steered
     * projectile.
     */
    static final byte ROLE_HOMING_AMMO = 4;
    static final byte ROLE_FIRE        = 5;
    static final byte ROLE_HOMING  = 6;
    static final byte ROLE_STAR    = 7;
    static final byte ROLE_GHOST   = 8;
    static final byte ROLE_BLAST  = 9;
    static final byte ROLE_SPARK    = 10;
    /**
     * Role codes index the per-role tables, which each have 12 entries, 0 to ROLE_FLASH.
     */
    static final byte ROLE_FLASH  = 11;

    /** State codes. */
    private static final byte STATE_IDLE   = 0;
    /**
     * Set by fire for pickups other than coins; paint then draws the floating amount instead of
     * the sprite.
     */
    private static final byte STATE_ACTIVE = 1;
    private static final byte STATE_DONE   = 2;

    /** Amount applied to the target. */
    private static final byte[] DAMAGE_TABLE = {1, 100, 50, 1, 20, 100, 80, 60, 60, 40, 0, 0};
    /** Frames before the bullet expires (-1 = no limit). */
    private static final byte[] FRAME_LIMIT = {-1, -1, -1, -1, -1, -1, -1, -1, -1, 7, 5, 2};
    /** Pixels advanced per frame. */
    private static final byte[] SPEED_TABLE = {0, 0, 0, 0, 0, 14, 10, 10, 10, 0, 0, 0};
    /** Object spawned when the bullet hits a wall (-1 = none). */
    private static final byte[] EFFECT_TABLE = {-1, -1, -1, -1, -1, 10, 9,  10, 10, -1, -1, -1};

    /**
     * Image indices of each animation, indexed by {@code role * 16 +
     * direction column}; negative entries are drawn mirrored.
     */
    private static final byte[][] FRAME_TABLE = {{39, 40, 41, 42}, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, {36}, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, {37}, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, {38}, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, {35}, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, {32},
            null, null, null, null, null, null, null, {-32}, null, null, null, null, null, null, null, {4, 20}, {3, 19},
            {2, 18}, {1, 17}, {0, 16}, {15, 31}, {14, 30}, {13, 29}, {12, 28}, {11, 27}, {10, 26}, {9, 25}, {8, 24},
            {7, 23}, {6, 22}, {5, 21}, {33}, null, null, null, null, null, null, null, {-33}, null, null, null, null,
            null, null, null, {34}, null, null, null, null, null, null, null, {-34}, null, null, null, null, null, null,
            null, {43, 48, 49, 47, 44, 45, 46}, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, {51, 52, 53, 54, 50}, null, null, null, null, null, null, null,
            {-51, -52, -53, -54, -50}, null, null, null, null, null, null, null, {55, 56}, null, null, null, null,
            null, null, null, {-55, -56}, null, null, null, null, null, null, null};

    /** Per image: x and y offset of the top-left corner from the bullet position. */
    private static final byte[] FRAME_OFFSET = {5, 26, 5, 23, 6, 18, 9, 11, 8, 5, 9, 6, 5, 8, 5, 9, 5, 7, 10, 9, 19, 7, 23, 4, 26,
            5, 23, 11, 19, 19, 10, 22, 5, 28, 3, 28, 5, 21, 6, 13, 6, 5, 7, 4, 7, 5, 3, 7, 5, 7, 11, 7, 12, 7, 28, 3,
            30, 5, 28, 13, 21, 20, 12, 27, 0, 3, 3, 4, 3, 4, 11, 12, 11, 12, 11, 12, 11, 12, 2, 13, 9, 13, 12, 13, 8,
            13, 11, 12, 15, 15, 15, 15, 17, 19, 13, 14, 18, 23, 14, 15, 29, 24, 19, 10, 23, 12, 37, 23, 31, 24, 5, 6,
            5, 4};
    /** Per image: width and height. */
    private static final byte[] FRAME_SIZE = {9, 33, 14, 31, 24, 24, 31, 14, 33, 9, 31, 14, 24, 24, 14, 31, 9, 33,
            14, 31, 24, 24, 31, 14, 33, 9, 31, 14, 24, 24, 14, 31, 9, 35, 15, 33, 24, 26, 34, 17, 35, 9, 33, 15, 26,
            24, 16, 32, 9, 35, 15, 33, 24, 26, 29, 14, 35, 9, 33, 15, 26, 24, 16, 34, 18, 5, 6, 7, 6, 7, 22, 22, 22,
            22, 22, 22, 22, 22, 5, 24, 17, 24, 24, 23, 17, 24, 23, 23, 29, 29, 31, 30, 36, 35, 27, 26, 36, 37, 27, 27,
            38, 45, 21, 18, 25, 25, 39, 44, 38, 44, 14, 11, 14, 7};

    /**
     * One slot per image index used in FRAME_TABLE, 0 to 56; loadImages fills them and must run
     * before paint draws.
     */
    private static Image[] images = new Image[57];

    // -- Fields ----------------------------------------------------------

    private byte   shotCount;

    /**
     * @param role  bullet role
     * @param side          side
     * @param direction          starting direction (0..39)
     * @param x      world x
     * @param y      world y
     */
    Bullet(int role, byte side, int direction,
                    int x, int y) {
        // setup already zeroes state. shotCount counts frames toward FRAME_LIMIT while idle and
        // the floating-text frames while active.
        super.setup(role, side, direction, x, y);
        shotCount = 0;
        state = STATE_IDLE;
    }

    // -- Image loading ----------------------------

    static void loadImages() {
        // A failed load is only printed and leaves its slot null. stepCount is incremented
        // regardless.
        for (int i = 0; i < images.length; i++) {
            try {
                // Image i comes from /res/oth/i.png, so slot numbers match the indices used by
                // FRAME_TABLE, FRAME_OFFSET and FRAME_SIZE.
                images[i] = Image.createImage(new StringBuffer().append("/res/oth/").append(i).append(".png").toString());
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("create others sprite ").append(i).append(" err ")
                        .append(e).toString());
            }
        }
        Stage.stepCount++;
    }

    // -- Animation ----------------------------------------

    /**
     * Map the direction (0..39) to a frame-table column (0..15).
     */
    private int dirIndex() {
        // Sector multiples of 5 map straight to even columns: dir 10 gives column 4. Others round
        // via dir + 1: dir 7 gives 8, 8 % 5 = 3, column 3; dir 6 gives 7, column 2.
        if (dir % 5 == 0) {
            return (dir / 5) << 1;
        }
        int endIdx = dir + 1;
        // dir 39 wraps to 0 so it rounds to column 0 rather than past the last column.
        endIdx = (endIdx >= 40) ? endIdx - 40 : endIdx;
        if (endIdx % 5 < 3) {
            return (endIdx / 5) << 1;
        } else {
            return ((endIdx / 5) << 1) + 1;
        }
    }

    /**
     * Reads the image index for the current frame from row role * 16 + column; a role with no row
     * for that column falls back to row 0. Example: ROLE_HOMING (6) at column 3 reads row 99, {1,
     * 17}. An out-of-range frame throws inside the try, is printed, and yields image 0.
     */
    private int frameOf(int dirIdx) {
        int temp = (role << 4) + dirIdx;
        try {
            if (FRAME_TABLE[temp] == null && temp != 0) {
                temp = 0;
            }
            return FRAME_TABLE[temp][frame];
        } catch (Exception error) {
            System.out.println(new StringBuffer().append("get frame err ").append(error)
                .append("  framco ").append(frame).append(" temp ").append(temp).append("  framd ").append(dirIdx)
                .toString());
            return 0;
        }
    }

    /**
     * Steps frame and wraps it at the length of the same row frameOf read, fallback to row 0
     * included, so frame stays within that row.
     */
    private void advanceFrame(int dirIdx) {
        int i = (role << 4) + dirIdx;
        int tmp = ((FRAME_TABLE[i] == null) && i != 0) ? 0 : i;
        frame++;
        if (frame >= FRAME_TABLE[tmp].length) {
            frame = 0;
        }
    }

    /**
     * Advance the bullet one step in its direction; it ends when it
     * hits a wall or its frame limit runs out.
     */
    private void moveStep() {
        if (isDone()) {
            return;
        }
        if (role == Bullet.ROLE_HOMING) {
            aimAtTarget();
        }
        int[] pos = {x, y};
        // The table is scaled so 64 = 1.0, hence >> 6. Example: ROLE_FIRE (14) at dir 5 gives 14 *
        // 45 >> 6 = 9 across and 14 * -45 >> 6 = -10 down, since the arithmetic shift rounds
        // toward minus infinity.
        int speedX = (SPEED_TABLE[role] * DIR_OFFS[dir]) >> 6;
        int speedY = (SPEED_TABLE[role]
                * DIR_OFFS[(dir + 10) % 40]) >> 6;
        int[] spd = {speedX, speedY};
        // Index 1, the vertical part, moves first; a block there breaks the loop, so that frame's
        // horizontal part is dropped.
        for (int i = spd.length - 1; i >= 0; i--) {
            if (spd[i] != 0) {
                // A lane width of 1 rounds up to one cell, so each step checks a single tile; with
                // Bullet.resolveCell only TILE_SOLID stops the bullet.
                move(pos, i, false, false, spd[i], 1);

                if (moveResult == ACTION_BLOCK) {
                    if (EFFECT_TABLE[role] >= 0) {
                        // The effect appears at x, y, which still hold the position from before
                        // this frame's move.
                        Stage.spawnEffect(EFFECT_TABLE[role],
                                (byte) 2, 0, (x), (y));
                    }
                    state = STATE_DONE;
                    break;
                }
            }
        }
        x = pos[0];
        y = pos[1];
        // Short-circuiting means shotCount only counts while idle for roles with a limit;
        // ROLE_FLASH, with limit 2, ends on its third frame.
        if (state == STATE_IDLE && FRAME_LIMIT[role] > 0 && ++shotCount > FRAME_LIMIT[role]
                || moveResult == ACTION_DIE) {
            state = STATE_DONE;
        }
    }

    /** Turns a homing bullet one step toward the nearest visible enemy. */
    private void aimAtTarget() {
        // Picks the nearest creature that is on screen and on another side, by squared distance;
        // unlike chooseTarget it does not skip side 2 or unselectable creatures.
        int n = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0, length = Stage.creatures.length; i < length; i++) {
            if (Stage.creatures[i] == null) {
                continue;
            }
            if (!Stage.creatures[i].onScreen) {
                continue;
            }
            if (Stage.creatures[i].side == side) {
                continue;
            }
            int m = Stage.creatures[i].x - x;
            int o = m * m;
            m = Stage.creatures[i].y - y;
            m = o + m * m;
            if (m < best) {
                best = m;
                n = i;
            }
        }
        if (n == -1) {
            return;
        }
        // Aims at the creature's x and the vertical middle of its {left, right, top, bottom}
        // bounds.
        int[] bounds = Stage.creatures[n].getBounds(-1);
        int midY = bounds[2]
                + ((bounds[3] - bounds[2]) >> 1);
        int newDir = angleToDir(
                Stage.creatures[n].x - x,
                midY - y);
        // Turns one sector (9 degrees) per call the shorter way round. Example: dir 38, target 2:
        // 38 - 2 = 36 is not under 20, so dir becomes 39, then 40, which wraps to 0.
        if (newDir != dir) {
            if (newDir > dir) {
                if (newDir - dir < 20) {
                    dir++;
                } else {
                    dir--;
                }
            } else if (dir - newDir < 20) {
                dir--;
            } else {
                dir++;
            }
        }
        if (dir >= 40) {
            dir -= 40;
        } else if (dir < 0) {
            dir += 40;
        }
    }

    // -- Targeting --------------------------------------

    private void chooseTarget(int[] bounds, int[] pos) {
        // Collects creatures this bullet can reach this frame and fires at the nearest; with no
        // candidate nothing happens.
        int n = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0, length = Stage.creatures.length; i < length; i++) {
            if (Stage.creatures[i] == null) {
                continue;
            }
            // The roles COIN, RESTORE, LIFE and HOMING_AMMO only act on side 0 creatures.
            if ((Stage.creatures[i].side != 0) && ((role == Bullet.ROLE_RESTORE)|| (role == Bullet.ROLE_LIFE)|| (role == Bullet.ROLE_COIN)|| (role == Bullet.ROLE_HOMING_AMMO))) {
                continue;
            }
            // Side 2 creatures and ones that report themselves unselectable are never chosen.
            if ((side == Stage.creatures[i].side)|| (Stage.creatures[i].side == 2)|| !Stage.creatures[i].isSelectable()) {
                continue;
            }
            if (!canHit(bounds, pos, Stage.creatures[i])) {
                continue;
            }
            int m = Stage.creatures[i].x - x;
            int o = m * m;
            m = Stage.creatures[i].y - y;
            m = o + m * m;
            // The strict comparison keeps the lowest index when two creatures are equally close.
            if (m < best) {
                best = m;
                n = i;
            }
        }
        if (n >= 0) {
            fire(n);
        }
    }

    /**
     * Whether the creature overlaps the bounds or lies on the path from
     * this bullet's position to {@code pos}.
     */
    boolean canHit(int[] bounds, int[] pos, Creature msg) {
        // Besides direct overlap, tests whether the creature's position lies between the bullet
        // and pos on both axes and near the segment. paint passes the previous position as pos, so
        // the test covers the stretch swept this frame.
        if (overlaps(bounds, msg.getBounds(-1))) {
            return true;
        }
        int o = pos[0] - x;
        int m = pos[1] - y;
        // A bullet that did not move has no segment to test.
        if ((o == 0) && (m == 0)) {
            return false;
        }
        int creH = msg.x;
        int creV = msg.y;
        int creW = creH - x;
        int creL = creV - y;
        if ((m != 0) && (creL != 0)) {
            if ((o != 0) && (creW != 0)) {
                // Each product is non-negative only when the creature lies between the ends on
                // that axis. The slopes x/y, scaled by 64, must differ by under 32. Example: path
                // (10, 10) gives 64; creature at (4, 5) gives 256 / 5 = 51; 13 < 32, a hit.
                if ((pos[0] - creH) * creW >= 0
                        && (pos[1] - creV) * creL >= 0
                        && Math.abs((creW << 6) / creL - (o << 6) / m) < 32) {
                    return true;
                }
                return false;
            }
            // Path or creature straight along the vertical: the creature must lie toward pos
            // vertically and within 20 pixels across.
            if ((creL * (pos[1] - creV)) >= 0 && Math.abs(creW) < 20) {
                return true;
            }
            return false;
        }
        // Path or creature straight along the horizontal: toward pos horizontally and within 20
        // pixels vertically.
        if ((creW * (pos[0] - creH)) >= 0 && Math.abs(creL) < 20) {
            return true;
        }
        return false;
    }

    // -- Material resolution ---------------------------------------

    byte resolveCell(int material, int negFlag) {
        // Only solid tiles block; negFlag is ignored, so bullets pass every other tile code from
        // both sides.
        switch (material) {
            case TILE_SOLID:
                return ACTION_BLOCK;
            default:
                return ACTION_WALK;
        }
    }

    boolean isDone() {
        return state == STATE_DONE;
    }

    // -- Firing ----------------------------------------------------

    /**
     * Applies this bullet's effect for its role to the creature at the
     * given index.
     */
    private void fire(int target) {
        // ROLE_COIN finishes at once. The other pickups switch to STATE_ACTIVE, which
        // shows the floating amount. The knock-back roles leave state unchanged, so the bullet
        // stays in flight.
        switch (role) {
            // Coins go to the player returned by Stage.getPlayer, whichever creature was chosen,
            // and the bullet ends at once.
            case ROLE_COIN:
                Stage.getPlayer().addCoins(DAMAGE_TABLE[role]);
                state = STATE_DONE;
                break;
            case ROLE_RESTORE:
                Stage.creatures[target].changeHealth(DAMAGE_TABLE[role]);
                state = STATE_ACTIVE;
                break;
            case ROLE_AMMO:
                // Ammo and homing ammo are added to Creature's slots 0 and 1 through a static
                // call, not to the target.
                Creature.addAmmo(0, DAMAGE_TABLE[role]);
                state = STATE_ACTIVE;
                break;
            case ROLE_LIFE:
                // Lives are capped at 10, and alertState is set only when the increment stays
                // within the cap.
                Creature.lives++;
                if (Creature.lives > 10) {
                    Creature.lives = 10;
                } else {
                    Stage.alertState = 18;
                }
                state = STATE_ACTIVE;
                break;
            case ROLE_HOMING_AMMO:
                Creature.addAmmo(1, DAMAGE_TABLE[role]);
                state = STATE_ACTIVE;
                break;
            case ROLE_FIRE:
            case ROLE_HOMING:
            case ROLE_STAR:
            case ROLE_GHOST:
                // The push points away from the bullet: a bullet at or right of the creature's x
                // knocks it left.
                Stage.creatures[target].knockBack(
                        DAMAGE_TABLE[role], ((x >= Stage.creatures[target].x)
                        ? DIR_LEFT : DIR_RIGHT));
                break;
            default:
                break;
        }
    }

    // -- Predicates ------------------------------------------------

    /** Whether the projectile travels or expires on its own. */
    boolean isRanged() {
        // Pickup roles 0 to 4 have speed 0 and limit -1, so they are not ranged and survive
        // leaving the screen; paint ends ranged ones when they do.
        return (SPEED_TABLE[role] != 0) || (FRAME_LIMIT[role] > 0);
    }

    // -- Painting --------------------------------------------------

    void paint(Graphics graphics) {
        int image;
        // i records how far paint got and is printed by the catch block, so a caught exception
        // shows its stage.
        int i = 0;
        int dirIdx;
        int widLen;
        try {
            if (isDone()) {
                return;
            }
            i = 1;
            if (role == Bullet.ROLE_HOMING) {
                aimAtTarget();
            }
            i = 2;
            int[] pos = {x, y};
            int speedX = (SPEED_TABLE[role] * DIR_OFFS[dir]) >> 6;
            int speedY = (SPEED_TABLE[role]
                    * DIR_OFFS[(dir + 10) % 40]) >> 6;
            int[] spd = {speedX, speedY};
            i = 3;
            for (int o = spd.length - 1; o >= 0; o--) {
                if (spd[o] != 0) {
                    move(pos, o, false, false, spd[o], 1);

                    if (moveResult == ACTION_BLOCK) {
                        if (EFFECT_TABLE[role] >= 0) {
                            Stage.spawnEffect(EFFECT_TABLE[role],
                                    (byte) 2, 0, (x), (y));
                        }
                        state = STATE_DONE;
                        break;
                    }
                }
            }
            i = 4;
            // Swap: x/y take the new position, pos keeps the previous one.
            x ^= pos[0];
            pos[0] ^= x;
            x ^= pos[0];

            y ^= pos[1];
            pos[1] ^= y;
            y ^= pos[1];
            i = 5;
            if (state == STATE_IDLE && FRAME_LIMIT[role] > 0 && ++shotCount > FRAME_LIMIT[role]
                    || moveResult == ACTION_DIE) {
                state = STATE_DONE;
            }
            i = 6;
            switch (state) {
                case STATE_IDLE:
                    // dirIdx is reused by advanceFrame so the frame wraps within the row it was
                    // read from.
                    dirIdx = dirIndex();
                    i = 7;
                    image = frameOf(dirIdx);
                    // A frame entry of -128 draws nothing and skips targeting this frame.
                    if (image == -128) {
                        return;
                    }
                    // FRAME_OFFSET and FRAME_SIZE hold two entries per image, x then y, so image *
                    // 2 finds its x entry and widLen++ moves to the y entry.
                    widLen = image << 1;
                    i = 8;
                    int[] curBounds = new int[4];
                    // A mirrored image's x offset is measured from its right edge: right = x +
                    // offset, left = right - width.
                    if (widLen < 0) {
                        widLen = -widLen;
                        curBounds[1] = x + FRAME_OFFSET[widLen];
                        curBounds[0] = curBounds[1] - (FRAME_SIZE[widLen++]);
                    } else {
                        curBounds[0] = x - FRAME_OFFSET[widLen];
                        curBounds[1] = curBounds[0] + (FRAME_SIZE[widLen++]);
                    }
                    curBounds[2] =  (y) - (FRAME_OFFSET[widLen]);
                    curBounds[3] = curBounds[2] + (FRAME_SIZE[widLen]);
                    i = 9;
                    // onScreen is also read by homing bullets through aimAtTarget, so bullets off
                    // screen are never steered toward.
                    onScreen = overlaps(curBounds, Stage.viewBox);
                    if (onScreen) {
                        i = 10;
                        if (DAMAGE_TABLE[role] >= 0) {
                            // pos now holds the position before this frame's move, so targeting
                            // covers the swept path.
                            chooseTarget(curBounds, pos);
                        }
                        i = 11;
                        // viewBox is {left, right, top, bottom} in world pixels; subtracting its
                        // left and top gives screen coordinates.
                        curBounds[0] -= Stage.viewBox[0];
                        curBounds[2] -= Stage.viewBox[2];
                        if (image < 0) {
                            int idx = -image;
                            // The mirrored draw uses the size of image idx and the left edge
                            // computed from the right-edge offset above.
                            graphics.drawRegion(images[idx], 0, 0,
                                    FRAME_SIZE[idx << 1],
                                    FRAME_SIZE[(idx << 1) + 1],
                                    Sprite.TRANS_MIRROR, curBounds[0],
                                    curBounds[2],
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(images[image], curBounds[0],
                                    curBounds[2],
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        // The animation advances only on frames where the sprite was drawn.
                        advanceFrame(dirIdx);
                        i = 12;
                    } else if (isRanged()) {
                        state = STATE_DONE;
                    }
                    return;
                case STATE_ACTIVE:
                    graphics.setFont(Stage.font);
                    // Pickups keep shotCount at 0 while idle because their limit is -1, so the
                    // text shows for counts 1 to 7, seven paints.
                    shotCount++;
                    if (shotCount > 7) {
                        state = STATE_DONE;
                        return;
                    }
                    // Colour alternates each paint, red on even counts, yellow on odd.
                    if ((shotCount & 1) == 0) {
                        graphics.setColor(0xff0000);
                    } else {
                        graphics.setColor(0xf0f000);
                    }
                    StringBuffer buf = new StringBuffer(43);
                    // Each pickup shows a label followed by its DAMAGE_TABLE amount, for example
                    // 50 for ROLE_AMMO; coins and other roles show an empty string.
                    switch (role) {
                        case ROLE_RESTORE:
                            buf.append(new StringBuffer().append("恢复").append(DAMAGE_TABLE[role]).toString());
                            break;
                        case ROLE_AMMO:
                        case ROLE_HOMING_AMMO:
                            buf.append(new StringBuffer().append("子弹").append(DAMAGE_TABLE[role]).toString());
                            break;
                        case ROLE_LIFE:
                            buf.append(new StringBuffer().append("生命").append(DAMAGE_TABLE[role]).toString());
                            break;
                        default:
                            break;
                    }
                    // The text starts 30 pixels left of the pickup and rises 4 pixels per paint,
                    // 28 above it at count 7.
                    graphics.drawString(buf.toString(), (x)
                            - Stage.viewBox[0] - 30, (y)
                            - Stage.viewBox[2] - (shotCount << 2),
                            Graphics.TOP | Graphics.LEFT);
                    return;
                default:
                    return;
            }

        } catch (Exception error) {
            System.out.println(new StringBuffer().append("bullet paint err ").append(
                error).append("  dire ").append(dir).append(" role ").append(
                role).append("  st ").append(state).append(" fr ").append(frame)
                .append("  de ").append(i).toString());
        }
    }

    // -- Geometry helpers ------------------------------------------

    /**
     * Component of a distance along a direction.
     *
     * @param dir     0..39
     * @param amt    distance
     * @param dirAxis    {@code true} for the horizontal (cos) component,
     *            {@code false} for the vertical one.
     * @return scaled component
     */
    static int offsetFor(int dir, int amt,
                                    boolean dirAxis) {
        // Horizontal uses cos(dir); vertical reads the entry 10 sectors on, which is minus sin, so
        // up is negative. Example: dir 10, amt 20, vertical gives 20 * -64 >> 6 = -20.
        if (dirAxis) {
            return (amt * DIR_OFFS[dir]) >> 6;
        } else {
            return (amt * (DIR_OFFS[(dir + 10) % 40])) >> 6;
        }
    }

    /**
     * Direction index from a 2D vector, quantising the angle into one
     * of 40 sectors.
     *
     * @param tx x component
     * @param ty y component
     * @return sector 0..39
     */
    static int angleToDir(int tx, int ty) {
        // Exact axes: up (negative y) is 10, down 30, left 20, right 0. A zero vector falls into
        // the first branch and gives 30.
        if (tx == 0) {
            return (ty < 0) ? 10 : 30;
        }
        if (ty == 0) {
            return (tx < 0) ? 20 : 0;
        }
        int absX = Math.abs(tx);
        int absY = Math.abs(ty);
        // Exact diagonals return the odd multiples of 5 directly, for example (3, -3) gives 5.
        if (absX == absY) {
            if (tx > 0) {
                return (ty > 0) ? 35 : 5;
            }
            return (ty > 0) ? 25 : 15;
        }
        // Pick the range of sectors the angle lies in.
        int sector;
        int sectorEnd;
        // Each branch fixes the five-sector span the angle falls in by quadrant and by which
        // component dominates.
        if (tx > 0) {
            if (ty > 0) {
                if (absX > absY) {
                    sector = 35;
                    sectorEnd = 40;
                } else {
                    sector = 30;
                    sectorEnd = 35;
                }
            } else if (absX > absY) {
                sector = 0;
                sectorEnd = 5;
            } else {
                sector = 5;
                sectorEnd = 10;
            }
        } else if (ty > 0) {
            if (absX > absY) {
                sector = 20;
                sectorEnd = 25;
            } else {
                sector = 25;
                sectorEnd = 30;
            }
        } else if (absX < absY) {
            sector = 10;
            sectorEnd = 15;
        } else {
            sector = 15;
            sectorEnd = 20;
        }
        // Compare cos^2 of the angle (scaled by 4096) with the table.
        int txSq = tx * tx;
        long tempResult = (txSq << 12) / (txSq + ty * ty);
        long tempResult2 = DIR_OFFS[sector] * DIR_OFFS[sector];
        int sectorI = sector + 1;
        int forwardReturnVal = 1;
        long tempResult1;
        // Walks forward until the value equals a table square or lies between two neighbouring
        // squares; reaching 40 wraps to 0 and stops after that check.
        do {
            if (sectorI >= 40) {
                sectorI -= 40;
                forwardReturnVal = 0;
            }
            tempResult1 = DIR_OFFS[sectorI] * DIR_OFFS[sectorI];
            if (tempResult == tempResult1
                    || (tempResult1 - tempResult) * (tempResult - tempResult2) > 0L) {
                break;
            }
            sectorI++;
            tempResult2 = tempResult1;
        } while (sectorI <= sectorEnd && forwardReturnVal != 0);
        // Steps back one sector when the previous table value is closer, so the result is the
        // nearest sector.
        if (Math.abs(tempResult1 - tempResult) > Math.abs(tempResult2 - tempResult)) {
            sectorI--;
        }
        // Stepping back from a wrapped 0 gives -1, which becomes 39.
        if (sectorI < 0) {
            sectorI += 40;
        }
        return sectorI;
    }
}
