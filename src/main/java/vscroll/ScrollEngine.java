/*
 * Animates a rectangular block of tiles inside the shared Stage.map grid. In modes 0 and 2 it
 * slides the block step by step, and in mode 1 it swaps the block with the tiles beneath it in a
 * single update. The engine alternates between resting and moving, with update called once per
 * tick. While resting it counts ticks, checks the player against a trigger box or waits out a
 * requested pause, and then toggle starts a leg. Each leg ends by toggling back, which reverses
 * the direction for the next leg. A sliding step first restores the map tiles saved in
 * backupPixels, then shifts origin by getStepVector, then saves the newly covered tiles and stamps
 * savedPixels over them.
 */
package vscroll;

public class ScrollEngine {
    private static final byte TRIGGER_TIMER = 0;
    private static final byte TRIGGER_ENTER = 1;
    private static final byte TRIGGER_LEAVE = 2;
    private static final byte STYLE_HORIZONTAL = 0;
    private static final byte STYLE_VERTICAL = 1;
    private static final byte STYLE_RISING = 2;
    private static final byte STYLE_FALLING = 3;
    /**
     * Bits 0-1 are the mode, bits 2-3 the step style, bits 4-5 the trigger used going forward and
     * bits 6-7 the trigger used on the way back.
     */
    private byte flags;
    /**
     * Column and row of the block's top-left cell in map cells, moved by update on each sliding
     * step.
     */
    short[] origin;
    private byte[] extent;
    /**
     * The block's own tiles, row by row with extent[0] per row; mode 1 trades them with the map on
     * each leg.
     */
    private byte[] savedPixels;
    private byte[] triggerBox;
    /**
     * Null when the block does not slide; otherwise holds direction (+1 or -1), steps taken this
     * leg, and steps per leg.
     */
    private byte[] velocity;
    /**
     * Map tiles currently hidden under the block, so they can be written back before it moves.
     */
    private byte[] backupPixels;
    /**
     * Set only in mode 2: the starting column and row, plus a bit mask choosing which side of each
     * one the block is clipped to.
     */
    private short[] limits;
    /**
     * 1 means resting and 0 means moving.
     */
    private byte state;
    /**
     * Resting ticks counted since the last toggle; while moving it is held at 1 so getStepVector
     * does not return null.
     */
    private byte counter;
    /**
     * Resting ticks to wait before the automatic return after requestScroll; 0 when no request is
     * active.
     */
    private byte pendingSteps;
    private boolean forward;

    /**
     * stage records how far construction got, and the catch prints it; an exception leaves the
     * remaining fields unset.
     */
    ScrollEngine(byte flags, byte range, byte limit, byte extentX, byte extentY, short originX, short originY, byte[] pixels, byte[] box) {
        int stage = 0;
        try {
            this.flags = flags;
            if (this.origin == null) {
                this.origin = new short[2];
            }
            stage = 1;
            // The stored row is two less than originY, and contains and computeBounds both work
            // from this shifted row.
            short limitY = (short)(originY - 2);
            this.origin[0] = originX;
            this.origin[1] = limitY;
            stage = 11;
            if (this.extent == null) {
                this.extent = new byte[2];
            }
            this.extent[0] = extentX;
            this.extent[1] = extentY;
            stage = 2;
            int length = pixels.length;
            this.savedPixels = new byte[length];
            // Copying means later swaps and stamps never write into the caller's array.
            System.arraycopy(pixels, 0, this.savedPixels, 0, length);
            stage = 3;
            if (box != null) {
                if (this.triggerBox == null) {
                    this.triggerBox = new byte[4];
                }
                // box must hold at least 4 entries. They are inclusive offsets from origin: min
                // column, max column, min row, max row.
                System.arraycopy(box, 0, this.triggerBox, 0, 4);
            } else {
                this.triggerBox = null;
            }
            stage = 4;
            this.backupPixels = null;
            this.backupPixels = new byte[length];
            this.velocity = null;
            this.limits = null;
            int mode = getMode();
            stage = 5;
            // Mode 1 swaps instead of sliding and range 0 means no travel, so neither gets a
            // velocity; range -3 gives {-1, 0, 3}.
            if (mode != 1 && range != 0) {
                if (mode == 2) {
                    this.limits = new short[3];
                    this.limits[0] = this.origin[0];
                    this.limits[1] = this.origin[1];
                    this.limits[2] = limit;
                }
                this.velocity = new byte[3];
                if (range < 0) {
                    this.velocity[0] = -1;
                } else {
                    this.velocity[0] = 1;
                }
                this.velocity[2] = (byte)Math.abs(range);
            }
            stage = 6;
            int[] bounds = computeBounds();
            switch (mode) {
                case 0:
                case 2:
                    // Op 4 reads the covered map tiles into backupPixels, then stamps savedPixels
                    // over them, so the block shows at its start.
                    copyRegion(4, bounds[2], bounds[3], bounds[0], bounds[1], this.savedPixels, this.backupPixels);
                    break;
                default:
                    // Op 0 swaps: the map receives savedPixels and savedPixels receives the old
                    // map tiles, with the fresh array only holding them in between.
                    copyRegion(0, bounds[2], bounds[3], bounds[0], bounds[1], this.savedPixels, new byte[this.savedPixels.length]);
                    break;
            }
            this.state = 1;
            this.pendingSteps = 0;
            this.counter = 0;
            this.forward = true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("auto construct err ").append(ex).append("  deb ").append(stage).toString());
        }
    }

    private int getMode() {
        return this.flags & 3;
    }

    /**
     * Values 0 to 2 match the TRIGGER_ constants; 3 matches none, so only a pending request or
     * nothing moves the block.
     */
    private int getTrigger() {
        if (this.forward) {
            return this.flags >>> 4 & 3;
        }
        return this.flags >>> 6 & 3;
    }

    /**
     * Starts a leg at once and schedules an automatic return after steps resting ticks; ignored
     * while moving, while a request is pending, or when delta points against the current
     * direction, while delta 0 is accepted either way.
     */
    void requestScroll(int steps, int delta) {
        if (this.state == 1 && this.pendingSteps == 0) {
            if (delta == 0 || (this.forward && delta > 0) || (!this.forward && delta < 0)) {
                this.counter = 0;
                toggle();
                // Set after toggle because toggle clears pendingSteps when it leaves the resting
                // state.
                this.pendingSteps = (byte)steps;
            }
            return;
        }
    }

    boolean contains(int row, int col) {
        // row is matched against rows origin[1] up to origin[1]+extent[1]-1, and col against
        // columns origin[0] up to origin[0]+extent[0]-1. The limits clamp is not applied.
        for (int dy = 0; dy < this.extent[1]; dy++) {
            if (row == this.origin[1] + dy) {
                for (int dx = 0; dx < this.extent[0]; dx++) {
                    if (col == this.origin[0] + dx) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starting to move drops any pending request; stopping flips forward and velocity's sign and
     * resets the leg's step count, so the next leg retraces the last one.
     */
    void toggle() {
        this.counter = 0;
        if (this.state == 1) {
            this.state = 0;
            this.pendingSteps = 0;
        } else {
            this.state = 1;
            this.forward = !this.forward;
            if (this.velocity != null) {
                this.velocity[0] *= -1;
                this.velocity[1] = 0;
            }
        }
    }

    void update() {
        int stage = 0;
        try {
            switch (this.state) {
                case 0:
                    // getStepVector returns null while counter is 0, so it is set before any step
                    // is taken.
                    this.counter = 1;
                    stage = 4;
                    int[] bounds = computeBounds();
                    switch (getMode()) {
                        case 0:
                        case 2:
                            stage = 5;
                            // A leg lasts velocity[2] updates. With range 3 the block moves three
                            // steps, and the fourth update stops it. With range 0 there is no
                            // velocity, and the first update stops it.
                            if (this.velocity != null && this.velocity[1] < this.velocity[2]) {
                                this.velocity[1]++;
                                stage = 61;
                                // Op 5 only writes: backupPixels goes back into the map, erasing
                                // the block from its old place.
                                copyRegion(5, bounds[2], bounds[3], bounds[0], bounds[1], this.backupPixels, null);
                                stage = 7;
                                byte[] delta = getStepVector();
                                for (int k = 0; k < 2; k++) {
                                    this.origin[k] += delta[k];
                                }
                                int[] nextBounds = computeBounds();
                                stage = 8;
                                // Op 4 saves the tiles the block now covers into backupPixels,
                                // then stamps the block there.
                                copyRegion(4, nextBounds[2], nextBounds[3], nextBounds[0], nextBounds[1], this.savedPixels, this.backupPixels);
                                stage = 81;
                            } else {
                                toggle();
                            }
                            stage = 9;
                            return;
                        case 1:
                            stage = 10;
                            // The block and the map trade tiles once per leg and origin never
                            // moves, so the next leg's swap puts the original tiles back.
                            copyRegion(0, bounds[2], bounds[3], bounds[0], bounds[1], this.savedPixels, new byte[this.savedPixels.length]);
                            stage = 11;
                            toggle();
                            stage = 12;
                            return;
                        default:
                            return;
                    }
                case 1:
                    boolean inside;
                    stage = 2;
                    int trigger = getTrigger();
                    stage = 3;
                    switch (trigger) {
                        case TRIGGER_TIMER:
                            // counter starts at 0 after a toggle and rises once per resting tick,
                            // so the move starts on the twelfth resting tick.
                            if (this.counter > 10) {
                                toggle();
                                return;
                            }
                            break;
                        case TRIGGER_ENTER:
                        case TRIGGER_LEAVE:
                            inside = false;
                            stage = 32;
                            if (Stage.getPlayer() != null) {
                                // Shifting by 4 divides the player position by 16 to match the
                                // units of origin and triggerBox.
                                int playerX = Stage.getPlayer().x >> 4;
                                int playerY = Stage.getPlayer().y >> 4;
                                inside = playerX <= this.origin[0] + this.triggerBox[1] && playerX >= this.origin[0] + this.triggerBox[0] && playerY <= this.origin[1] + this.triggerBox[3] && playerY >= this.origin[1] + this.triggerBox[2];
                            }
                            // ENTER fires while the player is inside and LEAVE while outside; with
                            // no player, inside stays false, so only LEAVE can fire.
                            if ((inside && trigger == TRIGGER_ENTER) || (!inside && trigger == TRIGGER_LEAVE)) {
                                toggle();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    // A pending request counts too, and the return leg starts once it is passed.
                    if (this.pendingSteps > 0) {
                        // With pendingSteps 3, counter reaches 1, 2 and 3, and the fourth resting
                        // tick starts the return.
                        if (++this.counter > this.pendingSteps) {
                            toggle();
                            return;
                        }
                        return;
                    }
                    // The cap at 120 keeps the byte from wrapping past 127 into negatives.
                    if (++this.counter > 120) {
                        this.counter = 120;
                        return;
                    }
                    return;
                default:
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("auto update err: ").append(ex).append("  stat ").append(this.state).append("  debug ").append(stage).toString());
        }
    }

    // Each set bit of op skips a step: 1 reading the map into backup, 2 writing saved into the map, 4 copying backup into saved.
    private void copyRegion(int op, int row0, int row1, int col0, int col1, byte[] saved, byte[] backup) {
        // Exceptions, such as an index past the map or a null backup when op clears bit 1 or 4,
        // are caught and printed with op.
        try {
            for (int row = row0; row < row1; row++) {
                // The map is row-major with Stage.mapWidth cells per row.
                int rowBase = row * Stage.mapWidth;
                // Local arrays are row-major with extent[0] per row, counted from the first row of
                // the range.
                int localRowBase = (row - row0) * this.extent[0];
                for (int col = col0; col < col1; col++) {
                    int localIndex = localRowBase + (col - col0);
                    int mapIndex = rowBase + col;
                    // The steps run in order for each cell, so with op 0 the old map tile is read
                    // before it is overwritten and then lands in saved.
                    if ((op & 1) == 0) {
                        backup[localIndex] = Stage.map[mapIndex];
                    }
                    if ((op & 2) == 0) {
                        Stage.map[mapIndex] = saved[localIndex];
                    }
                    if ((op & 4) == 0) {
                        saved[localIndex] = backup[localIndex];
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("replace err ").append(ex).append("  ex ").append(op).toString());
        }
    }

    /**
     * Returns first column, column past the end, first row and row past the end. In mode 2,
     * clearing bit 0 of limits[2] keeps columns at or after the start column, and setting it keeps
     * them before it; bit 1 does the same for rows. For example, start column 10, extent 3, moved
     * to 8: bounds[0] becomes 10, so only columns 10 and 11 are touched.
     */
    private int[] computeBounds() {
        int[] bounds = {this.origin[0], this.origin[0] + this.extent[0], this.origin[1], this.origin[1] + this.extent[1]};
        if (this.limits != null) {
            if ((this.limits[2] & 1) == 0) {
                if (bounds[0] < this.limits[0]) {
                    bounds[0] = this.limits[0];
                }
            } else if (bounds[1] > this.limits[0]) {
                bounds[1] = this.limits[0];
            }
            if ((this.limits[2] & 2) == 0) {
                if (bounds[2] < this.limits[1]) {
                    bounds[2] = this.limits[1];
                }
            } else if (bounds[3] > this.limits[1]) {
                bounds[3] = this.limits[1];
            }
        }
        return bounds;
    }

    int getStyle() {
        return this.flags >>> 2 & 3;
    }

    /**
     * Gives the change to origin's column and row for one step, or null while resting, before
     * update sets counter, or with no velocity. Rising moves the row opposite to the column and
     * falling moves both the same way, so rising with velocity[0] -1 gives {-1, 1}.
     */
    byte[] getStepVector() {
        if (this.velocity == null || this.state == 1 || this.counter == 0) {
            return null;
        }
        switch (getStyle()) {
            case STYLE_HORIZONTAL:
                return new byte[]{this.velocity[0], 0};
            case STYLE_VERTICAL:
                return new byte[]{0, this.velocity[0]};
            case STYLE_RISING:
                return new byte[]{this.velocity[0], (byte)-this.velocity[0]};
            case STYLE_FALLING:
                return new byte[]{this.velocity[0], this.velocity[0]};
            default:
                return null;
        }
    }
}
