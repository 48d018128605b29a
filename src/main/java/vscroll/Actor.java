package vscroll;

import java.util.Random;

/**
 * Base class of objects that move over the stage tile map.
 *
 * <p>World coordinates are integer pixels; a tile cell spans
 * {@link #STEP_LARGE} pixels on each axis.</p>
 */
public abstract class Actor {

    // -- Move flags -------------------------------------------------

    static final byte FLAG_TOP_MASK   = 16;
    /** Set by move() when the cell above the probed column has to be checked. */
    static final byte FLAG_MID_MASK   = 4;

    /** Size of a tile cell in pixels; also the largest step move() takes. */
    static final byte STEP_LARGE = 8;
    static final byte STEP_SMALL   = 3;

    // -- Tile codes (cross-class) --------------------------------

    static final byte NONE      = -1;
    static final byte TILE_EMPTY     = 0;
    static final byte TILE_SOLID      = 1;
    static final byte TILE_PLATFORM    = 2;
    static final byte TILE_ICE      = 3;
    static final byte TILE_SPIKE    = 4;
    static final byte TILE_DOOR      = 5;
    static final byte TILE_BAR   = 6;
    static final byte TILE_HAZARD     = 7;

    // -- Action codes --------------------------------

    static final byte ACTION_WALL  = -1;
    static final byte ACTION_WALK   = 0;
    static final byte ACTION_BLOCK  = 1;
    static final byte ACTION_LADDER  = 2;
    static final byte ACTION_BAR   = 3;
    static final byte ACTION_LEDGE  = 4;
    static final byte ACTION_HAZARD  = 5;
    static final byte ACTION_DIE  = 6;

    // -- Facing ---------------------------------------------------

    static final byte DIR_LEFT  = 0;
    static final byte DIR_RIGHT   = 1;
    static final byte DIR_UP      = 2;

    /** Shared random number generator. */
    static final Random random = new Random();

    // -- Fields mutated by subclasses ------------------------------

    byte  role;
    byte side;
    byte dir;
    /** World x coordinate. */
    int x;
    /** World y coordinate. */
    int y;

    // -- Runtime state ---------------------------------------------

    /** Lifecycle state; its meaning depends on the subclass. */
    byte state;
    /** Current animation frame. */
    byte frame;

    /** Result code of the most recent move(). */
    byte moveResult;
    /** Whether the actor was inside the camera during the last paint. */
    boolean onScreen;

    // -- Movement primitive ----------------------------------------

    /** Initialises role, side, direction and position and resets the state. */
    void setup(int role, byte side, int dir,
                    int x, int y) {
        // Role and dir are cast to byte. State is reset to 0 whatever state codes the subclass
        // uses.
        this.role = (byte) role;
        this.side = side;
        this.dir = (byte) dir;
        this.x = x;
        this.y = y;
        state = 0;
    }

    /**
     * Bounding-box intersection test on {left, right, top, bottom}
     * rectangles.  Pixels on the boundary are <em>not</em> considered
     * an overlap.
     */
    boolean overlaps(int[] pos, int[] other) {
        // Both arrays are {left, right, top, bottom}. The comparisons are strict, so a right edge
        // of 10 and a left edge of 10 do not overlap.
        return other[1] > pos[0]
                && other[2] < pos[3]
                && pos[1] > other[0]
                && pos[2] < other[3];
    }

    /**
     * Maps a tile code to the action code that move() reacts to.
     * {@code negFlag} is {@code axis * 2}, plus one when moving in the
     * positive direction.
     */
    abstract byte resolveCell(int material, int negFlag);

    /**
     * Moves {@code pos} along axis {@code downDir} by {@code rem} pixels
     * in steps of at most {@link #STEP_LARGE}, checking each step the
     * tile cells covered by {@code laneDir} pixels along the other axis.
     * The outcome is left in {@link #moveResult}.
     */
    void move(int[] pos, int downDir, boolean noClip,
                   boolean allowFly, int rem, int laneDir) {
        // The sign of rem gives the direction, so rem = -20 moves in steps of -8. When rem is 0
        // the step is 0 and counts as positive: the cells at pos are checked once and nothing
        // moves.
        byte step = (byte) Math.min(STEP_LARGE, Math.abs(rem));
        int flag = downDir << 1;
        int anchor = pos[downDir];

        // Anchor holds the position before the current step. It starts one cell behind, so a block
        // on the very first check falls back by one cell.
        if (rem < 0) {
            step *= -1;
            anchor += STEP_LARGE;
        } else {
            flag++;
            anchor -= STEP_LARGE;
        }
        int axis = downDir ^ 1;

        // Rounds the lane up to whole cells: 1 gives 1 cell and 10 gives 2, but 16 stays 2 because
        // exact multiples are not padded.
        if (laneDir % STEP_LARGE != 0) {
            laneDir += STEP_LARGE;
        }
        int steps = laneDir / STEP_LARGE;

        int flag0;
        int flag1;
        int flag2 = 0;
        int[] grid = new int[2];

        for (;;) {
            // Integer division truncates toward zero, so pixels -7 to -1 also land in cell 0. The
            // check below catches that case on the moving axis.
            grid[0] = pos[0] / STEP_LARGE;
            grid[1] = pos[1] / STEP_LARGE;
            for (int k = 0; k < steps; k++) {
                // Cells left of or above the map count as tile -1.
                if (grid[downDir] == 0 && pos[downDir] < 0) {
                    flag0 = -1;
                } else {
                    flag0 = Stage.tileAt(grid[0], grid[1], noClip);
                }
                moveResult = resolveCell(flag0, flag);
                switch (moveResult) {
                case ACTION_WALL:
                    // This applies only to an ACTION_WALL cell past the middle of the lane when
                    // allowFly is false. On the last cell it only sets FLAG_MID_MASK. Earlier
                    // cells (k = 3 or 4 when steps = 5) move pos to one pixel above that row, at
                    // the cell's left edge, or its right edge when moving negative.
                    if (!allowFly && k > steps >> 1) {
                        if (k == steps - 1) {
                            flag2 |= FLAG_MID_MASK;
                            break;
                        }
                        pos[1] = grid[1] * STEP_LARGE - 1;
                        pos[0] = grid[0] * STEP_LARGE;
                        if (step < 0) {
                            pos[0] += STEP_LARGE - 1;
                        }
                        moveResult = ACTION_LEDGE;
                        // moveResult is a byte, so the 0xc0 bits make it negative: ACTION_LEDGE |
                        // 0xc0 is 0xC4, or -60. It then equals no ACTION_ code, and readers must
                        // mask to the low bits.
                        moveResult |= 0xc0;
                        return;
                    }
                    // Any other ACTION_WALL cell blocks the move like ACTION_BLOCK. Setting k =
                    // steps ends the scan.
                    flag2 |= 1;
                    k = steps;
                    break;

                case ACTION_BLOCK:
                    flag2 |= 1;
                    k = steps;
                    break;

                case ACTION_LADDER:
                    moveResult |= 0xc0;
                    // The tile code is passed, not a direction. On success snapToGrid has already
                    // turned grid into pixels.
                    if (snapToGrid(grid, flag0, noClip)) {
                        pos[0] = grid[0];
                        pos[1] = grid[1];
                        return;
                    }
                    // When the snap fails, the cell counts as walkable and the scan goes on.
                    moveResult = ACTION_WALK;
                    break;

                case ACTION_BAR:
                    moveResult |= 0xc0;
                    pos[0] = grid[0] * STEP_LARGE;
                    pos[1] = grid[1] * STEP_LARGE;
                    return;

                case ACTION_HAZARD:
                // These return with pos as advanced by the earlier steps, with no alignment.
                case ACTION_DIE:
                    return;

                default:
                    break;
                }
                // After the scan, grid[axis] sits exactly steps cells past its start, and the
                // probe below depends on that.
                grid[axis]++;
            }

            // Subtracting steps from grid[1] gets back to the starting row only when the scan ran
            // along y, that is, for horizontal moves.
            if ((flag2 & FLAG_MID_MASK) != 0) {
                // Probe the cell above the checked column, where the step up would put its top.
                byte above = resolveCell(
                        Stage.tileAt(grid[0], grid[1] - steps - 1, noClip),
                        flag);
                // A probe cell that resolves to neither ACTION_BLOCK nor ACTION_WALL lifts pos one
                // cell and gives ACTION_WALK | 0x40 (64). Any other result is handled as blocked.
                if (above != ACTION_BLOCK
                        && above != ACTION_WALL) {
                    moveResult = ACTION_WALK;
                    pos[1] -= STEP_LARGE;
                    moveResult |= 0x40;
                    return;
                }
                flag2 = 1;
            }

            if ((flag2 & 1) != 0) {
                // Blocked: align the position to the cell boundary.
                moveResult = ACTION_BLOCK;
                // When moving positive, pos goes to the last pixel of the previous cell, e.g. 13
                // becomes 7. A pos already on a last pixel, such as 15, returns to anchor.
                if (step > 0) {
                    flag1 = (pos[downDir] + 1) % STEP_LARGE;
                    if (flag1 != 0) {
                        pos[downDir] -= flag1;
                    } else {
                        pos[downDir] = anchor;
                    }
                } else if (pos[downDir] < 0) {
                    pos[downDir] = 0;
                } else {
                    flag1 = pos[downDir] % STEP_LARGE;
                    if (flag1 != 0) {
                        pos[downDir] += STEP_LARGE - flag1;
                    } else {
                        pos[downDir] = anchor;
                    }
                }
                return;
            }

            if (rem == 0) {
                return;
            }

            // Cells are checked before each step, so the final position is checked on the next
            // pass. With rem = 20 the steps are 8, 8, then rem would be -4, so the step shrinks to
            // 4 for a total of 20. With rem = 16, rem reaches 0 without shortening.
            rem -= step;
            // Overshot the target: shorten the last step.
            if (((rem ^ step) & 0x80000000) == Integer.MIN_VALUE) {
                step += rem;
                rem = 0;
            }
            // The pre-step position, used if the next check blocks.
            anchor = pos[downDir];
            pos[downDir] += step;
        }
    }

    /**
     * Aligns the grid cell {@code pos} according to the neighbouring
     * tiles and converts it to pixels; returns false when the tiles do
     * not allow it.
     */
    boolean snapToGrid(int[] pos, int dirAxis, boolean noClip) {
        // Works in cell units: pos is {column, row} from move. dirAxis is compared with tile
        // codes. TILE_ICE skips the neighbour checks, while TILE_SPIKE and TILE_DOOR need matching
        // neighbours. Any other code fails and leaves pos unchanged.
        int gx = pos[0];
        check: {
            switch (dirAxis) {
            case TILE_ICE:
                break check;
            // Columns 4 and 5 both become 7, the odd column of the next pair.
            case TILE_SPIKE:
                if ((gx & 1) == 0) {
                    gx++;
                }
                gx += 2;
                switch (Stage.tileAt(gx, pos[1], noClip)) {
                case TILE_ICE:
                    break;
                case TILE_DOOR:
                    gx--;
                    break;
                default:
                    return false;
                }
                break;
            case TILE_DOOR:
                break;
            default:
                return false;
            }
            // Columns 6 and 7 both end at 5 here. For TILE_DOOR, starting columns 4 and 5 end at
            // 3.
            if ((gx & 1) == 1) {
                gx--;
            }
            gx--;
            switch (Stage.tileAt(gx, pos[1], noClip)) {
            case TILE_ICE:
                break;
            case TILE_SPIKE:
                gx++;
                break;
            default:
                return false;
            }
        }

        // The final nudge depends on the parity of the original column, not gx.
        if ((pos[0] & 1) == 0) {
            switch (Stage.tileAt(gx - 2, pos[1], noClip)) {
            case TILE_ICE:
                gx--;
                break;
            case TILE_SPIKE:
                if (Stage.tileAt(gx + 1, pos[1], noClip) == TILE_ICE) {
                    gx++;
                }
                break;
            default:
                break;
            }
        } else {
            switch (Stage.tileAt(gx + 2, pos[1], noClip)) {
            case TILE_ICE:
                gx++;
                break;
            case TILE_DOOR:
                if (Stage.tileAt(gx - 1, pos[1], noClip) == TILE_ICE) {
                    gx--;
                }
                break;
            default:
                break;
            }
        }
        // Column 5, row 2 becomes pixels (40, 16).
        pos[0] = gx * STEP_LARGE;
        pos[1] *= STEP_LARGE;
        return true;
    }

}
