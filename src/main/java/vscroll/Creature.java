/*
 * Drives every creature on the stage, the side-0 player and the other roles alike, from per-role
 * tables indexed by role: frame sequences, per-frame steps, boxes, attack areas, behaviour timers
 * and ranges. A status request goes through setStatus, which maps it via NEXT_STATE to this role's
 * own state. KIND_TABLE maps that state back to a shared kind, and decideAction, updateMovement,
 * checkGround and advanceFrame switch on the kind. Each tick, update counts down timers and any
 * pending respawn, lets role 0 request a ride or other roles pick a command in updateChase, turns
 * the command into a status, moves by the frame's step, then shoots, checks the ground, saves the
 * home, resolves contact with the player and advances the animation. paint must run for a creature
 * before collisions can select it, because paint refreshes onScreen. Images, lives, coins, ammo
 * and the side-0 attack and combo timers are statics shared by all instances.
 */
package vscroll;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-instance fields hold one creature's health, weapon, AI and home data. The static fields are
 * shared by every instance, so images, lives, coins, ammo and the side-0 attack and combo timers
 * exist once for the whole game.
 */
public class Creature extends Actor {
    // 角色状态
    private final static byte STATE_STAND = 0;
    private final static byte STATE_WALK = 1;
    private final static byte STATE_TURN = 6;
    private final static byte STATE_RUN = 2;
    private final static byte STATE_ATTACK_LOW = 5;
    private final static byte STATE_PUSH = 8;
    /**
     * Command code that decideAction treats as a weapon toggle. In kinds 0, 19, 3 and 4 it is
     * ignored while a side-0 creature is scrolling; in kinds 11, 12, 14 and 15 it always toggles.
     */
    private final static byte CMD_TOGGLE_WEAPON = 42;
    private final static byte STATE_CROUCH = 5;
    /**
     * Indexed by image index times two. Entry 2i is the horizontal distance from the anchor x to
     * the frame's left edge, or its right edge when mirrored, and 2i + 1 is the distance from the
     * anchor y up to the top edge. getBounds combines it with FRAME_SIZE.
     */
    private final static byte[] FRAME_OFFSET = { // 帧偏移
            13, 39, 13, 40, 14, 35, 16, 38, 16, 36, 16, 38, 18, 35, 14, 46, 16, 35, 5, 22, 13, 22, 14, 5, 9, 4, 17, 4, 7, 3,
            14, 22, 9, 21, 10, 26, 14, 41, 24, 12, 13, 39, 15, 38, 14, 39, 15, 39, 11, 39, 14, 41, 16, 40, 13, 40, 19, 23,
            10, 22, 16, 48, 17, 47, 13, 51, 17, 52, 17, 50, 14, 52, 16, 50, 14, 50, 19, 45, 15, 45, 18, 46, 18, 46, 18, 47,
            17, 46, 24, 52, 26, 51, 31, 38, 24, 22, 16, 48, 17, 47, 13, 51, 17, 52, 17, 50, 14, 52, 16, 50, 14, 50, 19, 47,
            17, 46, 24, 52, 26, 51, 31, 38, 24, 22, 44, 28, 45, 26, 40, 25, 41, 28, 39, 27, 45, 27, 30, 29, 43, 31, 44, 32,
            46, 27, 43, 27, 9, 20, 9, 13, 9, 18 };
    /**
     * Width and height of each image, at 2i and 2i + 1. getBounds adds them to the offset edge,
     * and paint uses them as the source region when drawing mirrored. Example: image 0 is 26 by 39
     * with offsets 13 and 39, so at anchor (100, 200) its box runs from x 87 to 113 and from y 161
     * to 200.
     */
    private final static byte[] FRAME_SIZE = { // 帧大小
            26, 39, 26, 40, 28, 35, 33, 38, 32, 36, 33, 38, 36, 35, 26, 46, 31, 35, 26, 22, 27, 22, 30, 57, 16, 56, 30, 57, 14,
            56, 29, 36, 30, 31, 29, 29, 27, 41, 47, 12, 38, 39, 38, 38, 25, 39, 41, 39, 37, 41, 40, 41, 22, 40, 29, 40, 39, 23,
            33, 22, 33, 48, 33, 47, 25, 51, 28, 52, 32, 50, 24, 52, 28, 50, 25, 50, 36, 45, 29, 45, 36, 46, 37, 46, 38, 47, 37,
            46, 47, 52, 53, 51, 64, 38, 49, 22, 33, 48, 33, 47, 25, 51, 28, 52, 32, 50, 24, 52, 28, 50, 25, 50, 58, 47, 37, 46,
            47, 52, 53, 51, 64, 38, 49, 22, 78, 26, 78, 28, 71, 25, 74, 28, 71, 27, 79, 27, 75, 29, 80, 31, 76, 32, 83, 27, 79,
            27, 18, 20, 18, 13, 18, 18 };
    /**
     * One entry per image index, read by getAttackBox for the frame being shown; a null entry
     * means that frame carries no attack.
     */
    private final static byte[][] FIRE_BOX = new byte[][] { null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, { 10, 25, -39, -24 }, { 7, 23, -31, -16 }, { 3, 11, -27, -14 },
            { 7, 26, -39, -14 }, { 9, 26, -38, -16 }, { 10, 18, -35, -28 }, null, { 16, -27 }, { 3, 20, -10, 0 }, { 23, -9 },
            null, null, null, null, null, null, null, null, null, null, { 8, 18, -38, -15 }, { 8, 19, -46, -21 },
            { 5, 20, -47, -16 }, null, null, null, null, null, null, null, null, null, null, null, null, null, { 39, -37 }, null,
            null, null, null, null, null, null, { 12, 31, -25, -6 }, { 14, 33, -28, -9 }, { 13, 32, -27, -8 },
            { 12, 34, -27, -5 }, { 27, 45, -29, -11 }, { 11, 37, -31, -5 }, { 8, 32, -32, -8 }, { 14, 37, -27, -4 },
            { 9, 36, -27, 0 }, { -9, 9, -20, 0 }, { -9, 9, -13, 0 }, { -9, 9, -18, 0 } };
    // 状态编号
    private final static byte BEHAVIOR_WAIT = 0;
    /**
     * Behaviour codes used by updateChase. Each code also selects a column in the role's
     * four-entry row of BEHAVIOR_TIMER and an entry of RECOVER_STEP.
     */
    private final static byte BEHAVIOR_CHASE = 1;
    private final static byte BEHAVIOR_ATTACK = 2;
    private final static byte BEHAVIOR_WANDER = 3;
    private final static byte INPUT_JUMP = 4;
    private final static byte INPUT_GUARD = 5;
    private final static byte INPUT_ATTACK = 6;
    private final static byte INPUT_SPECIAL = 7;
    private final static byte INPUT_ITEM = 8;
    private final static byte STATE_HIT = 9;
    private final static byte STATE_FALL = 10;
    private final static byte STATE_DIE = 11;
    private final static byte STATE_LAND = 12;
    private final static byte STATE_BLOCK = 13;
    private final static byte STATE_GRAB = 14;
    private final static byte STATE_THROW = 15;
    private final static byte STATE_CLIMB = 16;
    /**
     * setStatus compares a state's kind with this value to start an unarmed side-0 attack at the
     * combo frame.
     */
    private final static byte STATE_ATTACK = 17;
    private final static byte STATE_DISMOUNT = 18;
    private final static byte STATE_IDLE_ALT = 19;
    private final static byte STATE_FLEE = 20;
    private final static byte STATE_CHASE = 21;
    private final static byte STATE_REST = 22;

    private final static short MAX_HEALTH = 16;
    /**
     * Indexed by role. Gives the starting health when initActor receives a negative value, the cap
     * changeHealth applies when healing, and the refill on revive or respawn.
     */
    final static short[] MAX_HEALTH_BY_TYPE = new short[] { 1000, 400, 400, 600, 400 }; // 不同类型的生命上限

    // 状态变化
    private final static byte[][] NEXT_STATE = new byte[][] {
            { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, -1, 11, 12, 13, 14, 15, 16, -1, 17, 18, 19 },
            { 0, 1, -1, -1, -1, -1, -1, -1, -1, 2, 3, -1, -1, 4, -1, -1, -1, 5, -1, -1, 6, -1, -1 },
            { 0, 1, -1, -1, -1, -1, -1, -1, -1, 2, 3, -1, -1, 4, -1, -1, -1, 5, -1, -1, 6, -1, -1 },
            { 0, 1, -1, -1, -1, -1, -1, -1, -1, 2, 3, -1, -1, 4, -1, -1, -1, 5, -1, -1, 6, -1, -1 },
            { 0, 1, -1, -1, -1, 2, -1, -1, -1, 3, 4, -1, -1, 5, -1, -1, -1, 6, -1, -1, 7, -1, -1 } };
    // 可互动状态
    private final static int[] INTERACT_MASK = new int[] { 111615, 39, 39, 39, 111 };
    // 可移动状态
    private final static int[] ACTIVE_MASK = new int[] { 127003, 35, 35, 35, 79 };
    // 状态归属
    private final static byte[][] KIND_TABLE = new byte[][] {
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 16, 17, 18, 20 },
            { 0, 1, 9, 10, 13, 17, 20 },
			{ 0, 1, 9, 10, 13, 17, 20 },
			{ 0, 1, 9, 10, 13, 17, 20 },
			{ 0, 1, 5, 9, 10, 13, 17, 20 } };
    // 地面校验方式
    private static byte[][] GROUND_CHECK_KIND = new byte[][] {
            { 0, 0, 0, 0, 0, -1, -1, 0, 0, -1, -1, 0, 1, 1, 0, 0, 0, 0 }, { 0, 0, -1, -1, 0, 0, 0 },
            { 0, 0, -1, -1, 0, 0, 0 }, { 0, 0, -1, -1, 0, 0, 0 }, { 0, 0, -1, -1, -1, 0, 0, 0 } };
    // 帧序列
    private final static byte[][][] FRAME_TABLE = new byte[][][] {
            { { 0, 1 }, { 2, 3, 4, 2, 5, 6 }, { 2, 2, 2 }, { 9 }, { 9, 10 }, { 7, 7, 7 }, { 7, 7, 7, 8, 8, 8 }, { 14 },
                    { 15, 16, 17 }, { 8 }, { 18 }, { 18 }, { 13 }, { 11, 12, 13 }, { 0 }, { 20, 21, 22, 23, 24, 25, 26 }, { 28 },
                    { 19 } },
            { { 30, 31 }, { 32, 33, 34, 35, 36, 37 }, { 31 }, { 31 }, { 39 }, { 38, 39, 40, 41, 42 }, { 43, 44, 45, 46, 47 } },
            { { 48, 49 }, { 50, 51, 52, 53, 54, 55 }, { 49 }, { 49 }, { 48 }, { 56 }, { 57, 58, 59, 60, 61 } },
            { { 62, 63 }, { 64, 65, 66, 67 }, { 65 }, { 65 }, { 68 }, { 68, 69, 70, 71, 72 }, { 71 } },
            { { 73, 74, 75 }, { 73, 74, 75 }, { 73, 74, 75 }, { 73, 74, 75 }, { 73, 74, 75 }, { 73, 74, 75 },
                    { 73, 74, 75, 73, 74, 75 }, { 73 } } };
    // 移动速度
    private final static byte[][][] SPEED_TABLE = new byte[][][] {
            { { 0, 0, 0, 0 }, { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0 }, { 4, 0, 3, 0, 2, 0 }, { 0, 0 }, { 3, 0, 3, 0 },
                    { 0, -14, 0, -11, 0, -7 }, { 28, -26, 20, -26, 20, -18, 9, 2, 9, 14, 6, 16 }, { 0, 0 }, { 0, 0, 0, 0, 0, 0 },
                    { 0, 16 }, { 0, 16 }, { -2, 0 }, { 0, 0 }, { 3, 0, 3, 0, 3, 0 }, { 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                    { 0, 0 }, { 0, 0 } },
            { { 0, 0, 0, 0 }, { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0 }, { 0, 18 }, { 0, 18 }, { -2, 0 },
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, -10, 0, 0, 0, 0, 0, 0, 0 } },
            { { 0, 0, 0, 0 }, { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0 }, { 0, 18 }, { 0, 18 }, { -2, 0 }, { 0, 0 },
					{ 0, 0, -6, 0, 0, 0, 0, 0, 0, 0 } },
            { { 0, 0, 0, 0 }, { 16, 0, 16, 0, 16, 0, 16, 0 }, { 0, 18 }, { 0, 18 }, { 0, 0 },
                    { 20, -4, 20, -8, 15, -4, 10, 6, 8, 4, 8 }, { 0, 0 } },
            { { 0, 0, 0, 0, 0, 0 }, { 8, -5, 8, 5, 8, -5 }, { 3, -6, 3, -4, 3, -4 }, { 3, 6, 3, 4, 3, 4 }, { -4, 3, -2, 1, 0, 0 },
                    { -2, 6, -2, 4, -3, 4 }, { 10, 4, 10, 3, 10, 1, 10, -4, 8, -4, 6, -6 }, { 0, 0 } } };
    // 骑行帧
    private final static byte[][] ARMED_FRAMES = new byte[][] { { 27 }, { 29 }, null, null, { 56 }, null, null, null, null, null };
    // 初始状态
    private final static byte[] START_WEAPON = new byte[] { -1, -1, 2, -1, -1 };
    /**
     * As a byte this is 0x8A: bit 7 marks a pending respawn and the low seven bits start the
     * countdown at 10 ticks.
     */
    private final static byte SPAWN_FLAG = -118; // 生成标志
    // 特效类型
    private final static byte[] SHOT_ROLE = new byte[] { 5, 6, 7, 8 };
    // 特效冷却
    private final static byte[] FIRE_INTERVAL = new byte[] { 5, 8, 8, 10 };
    /**
     * shootProjectile tests bit b of this mask. With bits 0 to 3 set, each weapon kind 0 to 3
     * spawns effect 11 before its shot.
     */
    private final static byte FLASH_MASK = 0xf;
    /**
     * getFlag reads bit kind of this value. At 0 every kind gives false, so every tileAt call that
     * is passed a getFlag result asks for the false layer.
     */
    private final static int DEFAULT_ZERO = 0;
    private final static byte DEFAULT_SPEED = 100;

    /**
     * Role numbers index the first dimension of every per-role table. In active states role 0
     * takes the ride-request branch in update instead of updateChase.
     */
    private final static byte ROLE_PLAYER = 0; // 主角
    private final static byte ROLE_ENEMY = 1;
    private final static byte ROLE_BOSS = 2;
    private final static byte ROLE_ITEM = 3;
    private final static byte ROLE_PET = 4;
    // 行为恢复步骤
    private final static byte[] RECOVER_STEP = new byte[] { 1, 0, 0, 0 };
    // 行为的时长，按角色类型每行四项
    private final static byte[] BEHAVIOR_TIMER = new byte[] { 0, 0, 0, 0,
            20, 10, 5, 10,
            20, 10, 5, 10,
            20, 10, 5, 20,
            20, 10, 5, 20 };
    /**
     * Per-role chase threshold for updateChase. It is compared with dx + dy, the summed horizontal
     * and vertical distance in pixels between the two box centres.
     */
    private final static byte[] ALERT_RANGE = new byte[] { 0, 100, 120, 100, 80 }; // 警戒距离
    /**
     * Per-role attack threshold on the same sum, checked before ALERT_RANGE. Example for role 1: a
     * sum of 25 is under 30 and attacks, while 60 is under 100 and chases.
     */
    private final static byte[] ATTACK_RANGE = new byte[] { 0, 30, 100, 40, 30 };// 攻击范围
    /**
     * Read through getAttackDamage as the knockback damage this role deals.
     */
    private final static short[] ATTACK_DAMAGE = new short[] { 200, 100, 100, 200, 100 };// 攻击伤害
    // 指令序列
    private final static byte[][] COMMAND_SEQUENCE = new byte[][] { null, null, null, null, null };
    // 图片分组
    private static byte[][] IMAGE_GROUPS = new byte[][] {
            { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 },
            { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47 },
            { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61 }, { 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72 },
            { 73, 74, 75 } };

    /**
     * One slot per image index, 0 to 75. loadImageGroup fills the slots and setImageGroups clears
     * them; getFrame returns the index used to pick one.
     */
    private static Image[] images = new Image[76];
    /**
     * Shared respawn word for the side-0 creature. update decodes it, and paint hides that
     * creature while it is non-zero.
     */
    private static byte respawnState;
    /**
     * Set after a ride request that returned 0. The next active tick then skips the request and
     * clears the flag again, so requests alternate with pauses.
     */
    private static boolean rideRequested;
    /**
     * Bit 0x10 is set by a hit or parry in handleCollision and bit 0x20 by the end of an unarmed
     * attack animation. The low bits hold a combo count from 0 to 2 that setComboFrame reads.
     */
    private static byte stateFlags;
    /**
     * Ticks left before updateTimer clears stateFlags; each combo step sets it to 10.
     */
    private static byte stateTimer;
    /**
     * Counts side-0 ticks up to a cap of 5. An armed attack waits for 5, and a value of 0 lets
     * shootProjectile fire at once.
     */
    private static byte attackTicks;
    /**
     * ammo[0] is the weapon kind and ammo[1] the units left, capped at 100 by addAmmo;
     * shootProjectile spends one unit per side-0 shot.
     */
    static byte[] ammo = new byte[2];
    /**
     * Shared life count. changeHealth and updateMovement take lives away, addCoins adds one per 20
     * coins up to 10, and isDead keeps a side-0 creature alive while the count is above 0.
     */
    static byte lives;
    static byte coins;

    /**
     * Kept as a short. changeHealth clamps it to 0 on damage and to the role maximum on healing.
     */
    short health;
    /**
     * -1 means unarmed; 0 or more means armed. Armed switches kinds 17 and 18 to ARMED_FRAMES and
     * makes the creature shoot from its attack point in update.
     */
    byte weapon;
    /**
     * One of the BEHAVIOR_ codes; setBehavior changes it and restarts behaviorTimer.
     */
    private byte behavior;
    /**
     * Ticks spent in the current behaviour, compared in updateChase with the role's BEHAVIOR_TIMER
     * entry.
     */
    private byte behaviorTimer;
    /**
     * Ticks since the last shot, compared in shootProjectile with FIRE_INTERVAL.
     */
    private byte fireTicks;
    /**
     * Command for this tick. It is set by setCommand, setAction or updateChase and read by
     * decideAction.
     */
    private byte command;
    /**
     * Index into Stage.rides set by updateRide, or negative when there is none. While it is 0 or
     * more, getSpeed adds that ride's step.
     */
    private byte rideIndex;
    /**
     * Holds {x, y, kind}. It is the restore point on respawn for side 0 and the centre of the
     * allowed range when spawnData is present.
     */
    private int[] homeBox;
    /**
     * Bytes 0 to 3 are the distances left, right, up and down from home, in 16 px units, that
     * isOutOfRange allows. Byte 4 holds flags: bits 0 and 1 mark an axis whose step left the
     * range, and bit 3 is the latch set by an out-of-range move made while inactive.
     */
    private byte[] spawnData;
    /**
     * Positive values count down one per tick in update, and paint skips odd values. setRecovery
     * sets 15. Non-player creatures start at -2, which update leaves alone, and isDead needs the
     * value back at 0.
     */
    private byte recovery;
    /**
     * While above 0 it blocks setCommand and updateChase, so a command set by setAction lasts that
     * many ticks.
     */
    private byte commandTimer;
    /**
     * Position in the role's COMMAND_SEQUENCE row, or -1 when the role has none and updateChase
     * picks commands from its behaviour.
     */
    private byte commandIndex;

    /**
     * Loads groups 0, 1 and 2 and leaves the other groups alone; loadImageGroup keeps any slot
     * that is already loaded.
     */
    static void loadDefaultImages() {
        byte[] groups = new byte[] { 0, 1, 2 };
        for (int j = 0; j < groups.length; j++) {
            loadImageGroup(groups[j]);
        }
        Stage.stepCount++;
    }

    /**
     * Resets the shared game counters, then walks bits 0 to 7 of mask against the groups: a clear
     * bit frees that group's images and a set bit loads them. Example: mask 5 loads groups 0 and 2
     * and frees groups 1, 3 and 4. The loop also stops at IMAGE_GROUPS.length, which is 5.
     */
    static void setImageGroups(byte mask) {
        lives = 1;
        coins = 0;
        ammo[1] = 0;
        respawnState = 0;
        rideRequested = false;
        for (int i = 0; (i < 8) && (i < IMAGE_GROUPS.length); i++) {
            if ((mask >>> i & 0x1) == 0) {
                int k = IMAGE_GROUPS[i].length;
                for (int n = 0; n < k; n++) {
                    images[IMAGE_GROUPS[i][n]] = null;
                }
            } else {
                loadImageGroup(i);
            }
        }
    }

    /**
     * Creates each image of the group from /res/act/<index>.png if its slot is still null. A
     * failed load prints a message and leaves that slot null, and the rest of the group still
     * loads.
     */
    private static void loadImageGroup(int group) {
        int i = IMAGE_GROUPS[group].length;
        for (int j = 0; j < i; j++) {
            try {
                if (images[IMAGE_GROUPS[group][j]] == null) {
                    images[IMAGE_GROUPS[group][j]] = Image.createImage(new StringBuffer().append("/res/act/")
                            .append(IMAGE_GROUPS[group][j]).append(".png").toString());
                }
            } catch (Exception e) {
                System.out
                        .println(new StringBuffer().append("create actor pix ").append(IMAGE_GROUPS[group][j]).append("  ")
                                .append(e).toString());
            }
        }
    }

    /**
     * onScreen is refreshed here as "box overlaps the view". Collisions rely on it, so an actor
     * that is not painted cannot be selected. An odd recovery value skips drawing, which makes the
     * actor blink during the 15-tick recovery. Anchor 20 is TOP|LEFT and transform 2 is
     * TRANS_MIRROR.
     */
    void paint(Graphics g) {
        // A side-0 creature waiting to respawn is not drawn, and its onScreen flag is not
        // refreshed.
        if ((this.side == 0) && (respawnState != 0)) {
            return;
        }
        int[] box = getBounds(-1);
        this.onScreen = overlaps(box, Stage.viewBox);
        if ((!this.onScreen) || ((this.recovery & 0x1) != 0)) {
            return;
        }
        // The image index from getFrame also picks the FRAME_SIZE pair used as the mirrored source
        // region.
        int i = getFrame();
        if (getBit(0) == 0) {
            // box[0] and box[2] are the left and top edges in stage pixels; subtracting the view's
            // left and top gives screen coordinates.
            g.drawImage(images[i], box[0] - Stage.viewBox[0], box[2] - Stage.viewBox[2], 20);
        } else {
            g.drawRegion(images[getFrame()], 0, 0, FRAME_SIZE[(i << 1)], FRAME_SIZE[(i << 1) + 1], 2, box[0]
                    - Stage.viewBox[0], box[2] - Stage.viewBox[2], 20);
        }
    }

    /**
     * Acts on the kind of the current state and the current command. Commands 2 and 5 set or clear
     * facing bit 0, and 1 and 6 clear or set bit 1. 42 toggles the weapon, which is blocked while
     * the player is scrolling. Pressing against the facing direction only turns the actor on that
     * tick; holding the same command then moves it.
     */
    private void decideAction() {
        // Only a side-0 creature can be scrolling. While it is, the toggles and status 5 requests
        // that check the flag are ignored.
        boolean scrolling = (this.side == 0) && (Stage.scrollActive());
        // The switch is on the shared kind, so every role uses the same branches for the states it
        // has. Statuses a role lacks are dropped by setStatus.
        switch (KIND_TABLE[this.role][this.state]) {
        // Kinds 0 and 19. Command 8 starts a standing attack, 6 gives status 3 and 1 gives status
        // 5. Commands 2 and 5 first turn the creature; when it already faces that way, they give
        // status 6 if that side's held flag is set and status 1 if not.
        case 0:
        case 19:
            switch (this.command) {
            case CMD_TOGGLE_WEAPON:
                if (!scrolling) {
                    toggleWeapon();
                }
                break;
            case 2:
                if (getBit(0) == 0) {
                    setInput(this.dir | 0x1);
                } else if (Stage.actionHeld) {
                    setStatus(6);
                } else {
                    setStatus(1);
                }
                break;
            case 5:
                if (getBit(0) == 1) {
                    setInput(this.dir & 0x2);
                } else if (Stage.altHeld) {
                    setStatus(6);
                } else {
                    setStatus(1);
                }
                break;
            case 8:
                startAttack(scrolling, true);
                break;
            case 6:
                setStatus(3);
                break;
            case 1:
                if (!scrolling) {
                    setStatus(5);
                }
                break;
            }
            break;
        // Kind 1 gives status 2 unless the command is 8, 1 or the one matching the facing. Holding
        // the matching command keeps the state, so releasing or reversing ends it. The default
        // label sits mid-switch but still catches only unlisted commands.
        case 1:
            switch (this.command) {
            case 2:
                if (getBit(0) == 0) {
                    setStatus(2);
                }
                break;
            case 5:
                if (getBit(0) == 1) {
                    setStatus(2);
                }
                break;
            default:
                setStatus(2);
                break;
            case 8:
                startAttack(scrolling, true);
                break;
            case 1:
                setStatus(6);
                break;
            }
            break;
        // Kind 2 reacts only to command 1; otherwise advanceFrame ends it.
        case 2:
            if (this.command == 1) {
                setStatus(6);
            }
            break;
        // Kind 3. Commands 2 and 5 turn, or give status 4 when the creature already faces that
        // way. Command 8 attacks with the non-standing status, 6 tries a drop through the floor,
        // and 1 returns to status 0 only if canStandUp.
        case 3:
            switch (this.command) {
            case CMD_TOGGLE_WEAPON:
                if (!scrolling) {
                    toggleWeapon();
                }
                break;
            case 2:
                if (getBit(0) == 0) {
                    setInput(this.dir | 0x1);
                } else {
                    setStatus(4);
                }
                break;
            case 5:
                if (getBit(0) == 1) {
                    setInput(this.dir & 0xFFFFFFFE);
                } else {
                    setStatus(4);
                }
                break;
            case 8:
                startAttack(scrolling, false);
                break;
            case 6: {
                // The probe cell lies one pixel below the box bottom, in 8 px tiles.
                int[] bounds = getBounds(-1);
                bounds[3] += 1;
                int[] cell = new int[] { this.x >> 3, bounds[3] >> 3 };
                boolean layer = getFlag(11);
                int tile = Stage.tileAt(cell[0], cell[1], layer);
                // If the role has kind 11 and snapToGrid accepts the tile, status 22 is taken and
                // the drop test is skipped.
                if ((hasAction((byte) 11)) && (snapToGrid(cell, tile, true))) {
                    setStatus(22);
                    break;
                }
                boolean stateLayer = getFlag(KIND_TABLE[this.role][this.state]);
                if (((stateLayer != layer) && (!Stage.isSolid(cell[0] >> 1, cell[1] >> 1)) || (tile == 2))
                        && (Stage.tileAt(cell[0], cell[1], stateLayer) == 2)) {
                    // Moving y down by 9 puts the feet past the 8 px tile being stood on, so the
                    // status 9 fall starts below it.
                    this.y += 8;
                    this.y += 1;
                    setStatus(9);
                }
                break;
            }
            case 1:
                if (canStandUp()) {
                    setStatus(0);
                }
                break;
            }
            break;
        // Kind 4. Commands 2 and 5 only change the facing, 8 attacks non-standing, and 1 stands if
        // there is headroom. Any other command, including none, gives status 3.
        case 4:
            switch (this.command) {
            case CMD_TOGGLE_WEAPON:
                if (!scrolling) {
                    toggleWeapon();
                }
                break;
            case 2:
                setInput(this.dir | 0x1);
                break;
            case 5:
                setInput(this.dir & 0xFFFFFFFE);
                break;
            case 8:
                startAttack(scrolling, false);
                break;
            default:
                setStatus(3);
                break;
            case 1:
                if (canStandUp()) {
                    setStatus(0);
                }
                break;
            }
            break;
        // Kinds 5, 6 and 9 act only on command 1, which searches the cells ahead of the creature
        // for something to catch.
        case 5:
        case 6:
        case 9:
            switch (this.command) {
            default:
                break;
            case 1:
                // 查找可抓住的边缘
                byte[] targets = new byte[] { 7, 8, 14 };
                boolean found = false;
                int count = targets.length;
                for (int idx = 0; idx < count; idx++) {
                    if (hasAction(targets[idx])) {
                        found = true;
                        if (getFlag(targets[idx])) {
                            targets[idx] = 3;
                        } else {
                            targets[idx] = 1;
                        }
                    } else {
                        targets[idx] = 0;
                    }
                }
                if (found) {
                    int emptyRow = -1;
                    int step = 1;
                    // The search spans columns from the anchor x to the box's leading edge, and
                    // rows from the box top to its bottom, all converted to 8 px cells.
                    int[] range = getBounds(-1);
                    int facing = getBit(0);
                    if (facing == 0) {
                        range[0] = this.x;
                    } else {
                        step = -1;
                        range[1] = range[0];
                        range[0] = this.x;
                    }
                    for (int n = 0; n < 4; n++) {
                        range[n] >>= 3;
                    }
                    // The end column is moved one past the edge so that the != loop includes it.
                    // Example: with facing bit 0 clear, x 100 and right edge 113 give columns 12
                    // to 14, and the loop stops at 15.
                    if (facing == 0) {
                        range[1] += 1;
                    } else {
                        range[1] -= 1;
                    }
                    for (int col = range[0]; col != range[1]; col += step) {
                        for (int row = range[2]; row <= range[3]; row++) {
                            // Where the 16 px cell is solid only layer 0 is checked; otherwise
                            // both layers are.
                            int layers = Stage.isSolid(col >> 1, row >> 1) ? 1 : 2;
                            for (int layer = 0; layer < layers; layer++) {
                                int grabKind = 0;
                                switch (Stage.tileAt(col, row, layer == 1)) {
                                // The row of an empty tile is remembered, so a solid tile directly
                                // below it counts as a free edge.
                                case 0:
                                    emptyRow = row;
                                    break;
                                // Tile 6 is caught with status 14 when the role has kind 14 on
                                // this layer.
                                case 6:
                                    if ((targets[2] == 0) || (targets[2] >>> 1 != layer)) {
                                        break;
                                    }
                                    // The anchor snaps to the tile column's left pixel, or its
                                    // rightmost pixel when facing bit 0 is set, and to one pixel
                                    // above the tile's top. Example: column 12, row 25 gives x 96
                                    // (or 103) and y 199.
                                    this.x = (col << 3);
                                    if (facing != 0) {
                                        this.x += 8;
                                        this.x -= 1;
                                    }
                                    this.y = (row << 3);
                                    this.y -= 1;
                                    setStatus(14);
                                    return;
                                // Tiles 1 and 2 count only when the row above held an empty tile.
                                // An edge at the box's top row gives status 7 and a lower edge
                                // gives status 8, each only if the role has that kind on this
                                // layer.
                                case 1:
                                case 2:
                                    if (emptyRow != row - 1) {
                                        break;
                                    }
                                    if ((row == range[2]) && (targets[0] != 0) && (targets[0] >>> 1 == layer)) {
                                        grabKind = 1;
                                    } else if ((row > range[2]) && (targets[1] != 0)
                                            && (targets[1] >>> 1 == layer)) {
                                        grabKind = 2;
                                    }
                                    if (grabKind == 0) {
                                        break;
                                    }
                                    this.x = (col << 3);
                                    if (facing != 0) {
                                        this.x += 8;
                                        this.x -= 1;
                                    }
                                    this.y = (row << 3);
                                    this.y -= 1;
                                    if (grabKind == 1) {
                                        setStatus(7);
                                    } else {
                                        setStatus(8);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            }
            break;
        // Kinds 11 and 12. No command gives 11, and 2 and 5 set the facing. Command 1 clears bit 1
        // and command 6 sets it, both giving 12. Here the weapon toggle is not blocked by
        // scrolling.
        case 11:
        case 12:
            switch (this.command) {
            case 0:
                setStatus(11);
                break;
            case 2:
                setInput(this.dir | 0x1);
                break;
            case 5:
                setInput(this.dir & 0xFFFFFFFE);
                break;
            case 1:
                setInput(this.dir & 0xFFFFFFFD);
                setStatus(12);
                break;
            case 6:
                setInput(this.dir | 0x2);
                setStatus(12);
                break;
            case CMD_TOGGLE_WEAPON:
                toggleWeapon();
                break;
            }
            break;
        // Kinds 14 and 15. Commands 2 and 5 turn, or give 15 when the creature already faces that
        // way. Command 1 gives 5 unless scrolling, 6 lets go by moving y to the box bottom and
        // falling, and other commands give 14.
        case 14:
        case 15:
            switch (this.command) {
            case CMD_TOGGLE_WEAPON:
                toggleWeapon();
                break;
            case 2:
                if (getBit(0) == 0) {
                    setInput(this.dir | 0x1);
                } else {
                    setStatus(15);
                }
                break;
            case 5:
                if (getBit(0) != 0) {
                    setInput(this.dir & 0xFFFFFFFE);
                } else {
                    setStatus(15);
                }
                break;
            default:
                setStatus(14);
                break;
            case 1:
                if (!scrolling) {
                    setStatus(5);
                }
                break;
            case 6:
                this.y = getBounds(-1)[3];
                setStatus(9);
                break;
            }
            break;
        // Command 8 restarts the standing attack; any other command falls through and is handled
        // like kind 18.
        case 17:
            if (this.command == 8) {
                startAttack(scrolling, true);
                break;
            }
            // 其余指令按 18 处理
        case 18:
            switch (this.command) {
            case 0:
                // With no command an armed creature leaves the attack, to status 0 from kind 17
                // and to status 3 from kind 18. Unarmed attacks end in advanceFrame instead.
                if (this.weapon >= 0) {
                    if (KIND_TABLE[this.role][this.state] == 17) {
                        setStatus(0);
                    } else {
                        setStatus(3);
                    }
                }
                break;
            default:
                break;
            case 2:
                setInput(this.dir | 0x1);
                break;
            case 5:
                setInput(this.dir & 0xFFFFFFFE);
                break;
            case 8:
                startAttack(scrolling, false);
            }
            break;
        default:
            break;
        }
    }

    /**
     * For the player, scrolling allows attacking only while armed. Without scrolling, an unarmed
     * player attacks at once and an armed one must wait for attackTicks.
     */
    void startAttack(boolean scrolling, boolean standing) {
        if (this.role == 0) {
            if (scrolling) {
                if (this.weapon >= 0) {
                    if (standing) {
                        setStatus(17);
                    } else {
                        setStatus(18);
                    }
                }
            } else if (this.weapon < 0) {
                if (standing) {
                    setStatus(17);
                } else {
                    setStatus(18);
                }
            } else if (attackTicks >= 5) {
                // Resetting to 0 makes the next armed attack wait 5 ticks. It also lets
                // shootProjectile fire later in this same tick without waiting for FIRE_INTERVAL.
                attackTicks = 0;
                if (standing) {
                    setStatus(17);
                } else {
                    setStatus(18);
                }
            }
        } else if (standing) {
            // Roles other than 0 attack as soon as asked, with no timer.
            setStatus(17);
        } else {
            setStatus(18);
        }
    }

    void initActor(byte kind, byte team, byte facing, int startHealth, int posX, int posY,
            byte[] range) {
        // i records how far setup got and is printed if an exception is caught; the creature is
        // then left only partly set up.
        int i = 0;
        try {
            super.setup(kind, team, facing, posX, posY);
            i = 1;
            setStatus(0);
            if (startHealth < 0) {
                // A negative startHealth picks the role's maximum. Example: role 3 starts with
                // 600.
                this.health = MAX_HEALTH_BY_TYPE[this.role];
            } else {
                this.health = (short) startHealth;
            }
            // Only role 2 starts armed, with weapon kind 2; the other roles start at -1.
            this.weapon = START_WEAPON[this.role];
            if (COMMAND_SEQUENCE[this.role] != null) {
                this.commandIndex = 0;
            } else {
                this.commandIndex = -1;
            }
            i = 3;
            // A side-0 creature always gets a home for respawn; other creatures get one only when
            // a range is given. homeBox[2] stores the kind reached by the setStatus(0) above.
            if ((this.side == 0) || (range != null)) {
                this.homeBox = new int[3];
                this.homeBox[0] = this.x;
                this.homeBox[1] = this.y;
                this.homeBox[2] = KIND_TABLE[this.role][this.state];
                if (range != null) {
                    this.spawnData = new byte[5];
                    // Only four range bytes are copied, and byte 4 starts at 0 with no flags set,
                    // so range must hold at least four entries.
                    System.arraycopy(range, 0, this.spawnData, 0, 4);
                } else {
                    this.spawnData = null;
                }
            } else {
                this.homeBox = null;
                this.spawnData = null;
            }
            i = 4;
            resetState();
            i = 5;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("init err ").append(e).append("  role ").append(this.role)
                    .append("  debu ").append(i).toString());
        }
    }

    private void resetState() {
        // -128 marks no ride until updateRide finds one.
        this.rideIndex = -128;
        this.commandTimer = 0;
        this.behavior = 0;
        this.command = 0;
        if (this.side == 0) {
            this.recovery = 0;
        } else {
            // -2 keeps isDead false until the kind-20 animation ends and advanceFrame starts the
            // 15-tick countdown.
            this.recovery = -2;
        }
    }

    /**
     * The player cannot be hit during recovery. Any actor must also be onScreen (set in
     * paint), and its state's bit must be set in INTERACT_MASK.
     */
    boolean isSelectable() {
        if ((this.recovery != 0) && (this.side == 0)) {
            return false;
        }
        if ((!this.onScreen) || ((INTERACT_MASK[this.role] >>> this.state & 0x1) == 0)) {
            return false;
        }
        return true;
    }

    void knockBack(int damage, int facing) {
        // Damage is applied as a negative health change, so changeHealth picks either status 13 or
        // the dying path.
        int i = -damage;
        // A hit creature switches to chasing and restarts its behaviour timer.
        setBehavior(BEHAVIOR_CHASE);
        if (this.side == 0) {
            setRecovery();
        }
        // facing replaces bit 0 and bit 1 is kept; the & binds tighter than the |.
        setInput(facing | this.dir & 0xFFFFFFFE);
        changeHealth(i);
    }

    /**
     * Health is a short and the sum can wrap. Damage below 0 clamps to 0. Damage that leaves
     * health at 0 or below kills (20), unless this is the player with lives left above 0 after
     * decrementing: with lives 2 the player revives with 1 left; with lives 1 lives becomes 0
     * and the player dies. Any damage that leaves health above 0 gives status 13. Healing clamps to
     * the role's maximum.
     */
    void changeHealth(int amount) {
        // The sum is cast back to a short before the checks, so a very large amount wraps around.
        this.health = (short) (this.health + amount);
        if (amount < 0) {
            if (this.health <= 0) {
                this.health = 0;
                if ((this.side == 0) && (--lives > 0)) {
                    this.health = MAX_HEALTH_BY_TYPE[this.role];
                    Stage.effectTimer = 10;
					setStatus(16);
                } else {
                    setStatus(20);
                }
            } else {
                setStatus(13);
            }
        } else if (this.health > MAX_HEALTH_BY_TYPE[this.role]) {
            this.health = MAX_HEALTH_BY_TYPE[this.role];
        }
    }

    /**
     * Returns the count at which advanceFrame ends an unarmed side-0 attack: start frame 0 ends
     * after frame 0, and start frame 1 ends after frame 1. A result of 0 tells getFrameCount to
     * use the table length instead.
     */
    private int comboFrameCount() {
        switch (this.frame) {
        case 0:
            return 1;
        case 1:
            return 2;
        }
        return 0;
    }

    /**
     * Armed kinds 17 and 18 use ARMED_FRAMES rows role*2 and role*2 + 1. The player's unarmed
     * kind-17 length is chosen by its start frame: frame 0 gives 1 and frame 1 gives 2.
     */
    private int getFrameCount() {
        int i;
        if (this.weapon >= 0) {
            if (KIND_TABLE[this.role][this.state] == 17) {
                return ARMED_FRAMES[(this.role << 1)].length;
            }
            if (KIND_TABLE[this.role][this.state] == 18) {
                return ARMED_FRAMES[(this.role << 1) + 1].length;
            }
        } else if ((this.role == 0) && (KIND_TABLE[this.role][this.state] == 17)) {
            i = comboFrameCount();
            if (i > 0) {
                return i;
            }
        }
        return FRAME_TABLE[this.role][this.state].length;
    }

    /**
     * The weapon kind comes from weapon, or for the player from ammo[0], and must be 0
     * to 3 to index the tables. A player with attackTicks 0 fires without waiting for
     * FIRE_INTERVAL. Each player shot uses one unit of ammo[1], and an empty supply unarms
     * the player.
     */
    private void shootProjectile(int[] pos) {
        byte b = this.weapon;
        if (this.side == 0) {
            b = ammo[0];
        }
        // fireTicks counts every call. Example: with kind 1 and interval 8, a non-player fires
        // when the count reaches 8 and then restarts from 0, so it shoots every 8 ticks while its
        // frame has an attack point.
        fireTicks = (byte) (fireTicks + 1);
        if ((this.fireTicks < FIRE_INTERVAL[b]) && ((this.side != 0) || (attackTicks != 0)))
            return;
        int i = getBit(0);
        if ((FLASH_MASK >>> b & 0x1) == 1) {
            Stage.spawnEffect(11, this.side, i * 20, pos[0], pos[1]);
            if ((this.side == 0) && (Stage.scrollActive()) && (FIRE_INTERVAL[b] < 3)) {
                pos[1] += (random.nextInt() & 0x3);
            }
        }
        // SHOT_ROLE maps the weapon kind to the effect type spawned at the attack point.
        Stage.spawnEffect(SHOT_ROLE[b], this.side, i * 20, pos[0], pos[1]);
        this.fireTicks = 0;
        if (this.side == 0) {
            ammo[1] = (byte) (ammo[1] - 1);
            // Reaching 0 clamps the count and unarms the creature, so toggleWeapon will not arm
            // again until ammo is added.
            if (ammo[1] <= 0) {
                ammo[1] = 0;
                this.weapon = -1;
            }
        }
    }

    private void updateChase() {
        // Without a player there is nothing to track, and the command is left as it was.
        if (Stage.getPlayer() == null) {
            return;
        }
        // i is a progress marker, printed together with the behaviour if an exception is caught.
        int i = 0;
        try {
            int[] playerBox = Stage.getPlayer().getBounds(-1);
            i = 1;
            int[] box = getBounds(-1);
            i = 2;
            // The centres are the box midpoints, and dx and dy are their absolute differences.
            int playerX = playerBox[0] + (playerBox[1] - playerBox[0] >> 1);
            int playerY = playerBox[2] + (playerBox[3] - playerBox[2] >> 1);
            int selfX = box[0] + (box[1] - box[0] >> 1);
            int selfY = box[2] + (box[3] - box[2] >> 1);
            int dx = Math.abs(selfX - playerX);
            int dy = Math.abs(selfY - playerY);
            // A scripted role takes the next entry of its sequence instead of using behaviours.
            // Entry -1 picks the axis with the larger distance, and -2 and -3 resolve to the
            // command toward the player on x or y.
            if (this.commandIndex >= 0) {
                i = 3;
                
                this.command = COMMAND_SEQUENCE[this.role][this.commandIndex];
                if (this.command == -1) {
                    if (dx > dy)
                        this.command = -2;
                    else
                        this.command = -3;
                }
                // -2 gives 2 when the player is at a smaller x and 5 otherwise; -3 gives 6 when
                // the player is at a larger y and 1 otherwise. Other entries pass through
                // unchanged as commands.
                switch (this.command) {
                case -3:
                    if (selfY < playerY) {
                        this.command = 6;
                    } else {
                        this.command = 1;
                    }
                    break;
                case -2:
                    if (selfX > playerX) {
                        this.command = 2;
                    } else {
                        this.command = 5;
                    }
                    break;
                }
                // The index wraps to 0 after the last entry, so the sequence repeats.
                this.commandIndex = (byte) (this.commandIndex + 1);
                if (this.commandIndex >= COMMAND_SEQUENCE[this.role].length) {
                    this.commandIndex = 0;
                }
                return;
                
            } else {
                // Clearing the command first means that a behaviour which sets none leaves the
                // creature without a command this tick.
                this.command = 0;
            }
            i = 4;
            // strayed is set when updateMovement cancelled a step out of the home range. turnBack
            // then flips the facing on that axis and clears the flag.
            boolean strayed = (this.spawnData != null) && ((this.spawnData[4] & 0x3) != 0);
            i = 5;
            if (strayed) {
                turnBack();
            }
            i = 6;
            // The post-increment compares the old value, so a role 1 creature chasing (limit 10)
            // switches on the 12th call. RECOVER_STEP then sends waiting to chasing and every
            // other behaviour to waiting.
            if (this.behaviorTimer++ > BEHAVIOR_TIMER[(this.role * 4 + this.behavior)]) {
                setBehavior(RECOVER_STEP[this.behavior]);
            }
            i = 7;
            // dist is the sum of both distances, compared with the role's ranges. Example: role 2
            // has ranges 100 and 120, so a sum of 110 starts a chase and 90 starts an attack.
            int dist = dx + dy;
            switch (this.behavior) {
            case BEHAVIOR_WAIT:
                if (dist < ATTACK_RANGE[this.role]) {
                    setBehavior(BEHAVIOR_ATTACK);
                } else if (dist < ALERT_RANGE[this.role]) {
                    setBehavior(BEHAVIOR_CHASE);
                }
                break;
            // Chasing moves along the axis with the larger distance, with ties going horizontal.
            // If the creature strayed this tick, it switches to wandering instead.
            case BEHAVIOR_CHASE:
                if (dist < ATTACK_RANGE[this.role]) {
                    setBehavior(BEHAVIOR_ATTACK);
                } else if (strayed) {
                    setBehavior(BEHAVIOR_WANDER);
                } else if (dx >= dy) {
                    if (selfX > playerX) {
                        this.command = 2;
                    } else {
                        this.command = 5;
                    }
                } else if (selfY < playerY) {
                    this.command = 6;
                } else {
                    this.command = 1;
                }
                break;
            case BEHAVIOR_ATTACK:
                // Attacking sets facing bit 0 when the player is at a smaller x and bit 1 when the
                // player is at a smaller y, then issues command 8 on every tick.
                if (selfX > playerX)
                    setInput(this.dir | 0x1);
                else {
                    setInput(this.dir & 0xFFFFFFFE);
                }
                if (selfY > playerY)
                    setInput(this.dir | 0x2);
                else {
                    setInput(this.dir & 0xFFFFFFFD);
                }
                this.command = 8;
                break;
            case BEHAVIOR_WANDER:
                // About one tick in four, a wandering creature tries a vertical command: 1 when
                // bit 1 is set and the role has kind 5, or 6 when bit 1 is clear and it has kind
                // 9. Otherwise it keeps walking the way bit 0 points.
                if ((random.nextInt() & 0x3) == 0) {
                    if (getBit(1) != 0) {
                        if (hasAction((byte) 5)) {
                            this.command = 1;
                            return;
                        }
                    } else if (hasAction((byte) 9)) {
                        this.command = 6;
                        return;
                    }
                }
                if (getBit(0) != 0) {
                    this.command = 2;
                } else
                    this.command = 5;
                break;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("pounder err ").append(e).append("  alert ")
                    .append(this.behavior).append("  ").append(i).toString());
        }
    }

    void update() {
        int i = 0;
        try {
            // A dead creature does nothing, not even advance its animation.
            if (isDead())
                return;
            i = 1;
            // Only positive recovery counts down; the non-player start value -2 waits for the
            // dying animation.
            if (this.recovery > 0) {
                this.recovery = (byte) (this.recovery - 1);
            }
            if (this.side == 0) {
                // attackTicks and the combo timer are shared statics, so only side-0 creatures
                // advance them.
                attackTicks = (byte) (attackTicks + 1);
                if (attackTicks > 5) {
                    attackTicks = 5;
                }
                updateTimer();
                // respawnState: bit 7 (0x80) marks a pending respawn and the low 7 bits are a
                // tick countdown. While bit 7 is set the player is frozen, and paint hides it.
                // When the count reaches 0, position, health and state are restored from homeBox,
                // and recovery starts so the player is not hit straight away.
                byte b = (byte) (respawnState & 0x7F);
                if (b > 0) {
                    // These three steps decrement the low seven bits while keeping bit 7. Example:
                    // SPAWN_FLAG 0x8A counts 9, 8 and so on, and restores the creature on the tick
                    // the count reaches 0, the tenth tick after it was set.
                    respawnState &= 128;
                    b = (byte) (b - 1);
                    respawnState |= b;
                    if ((respawnState & 0x80) != 0) {
                        if (b == 0) {
                            this.x = this.homeBox[0];
                            this.y = this.homeBox[1];
                            this.health = MAX_HEALTH_BY_TYPE[this.role];
                            setStatus(this.homeBox[2]);
                            setRecovery();
                        }
                        return;
                    }
                } else {
                    // A zero count clears the word, including the bit 7 left over after the
                    // restore tick.
                    respawnState = 0;
                }
            }
            i = 3;
            // commandTimer runs down before the checks below, so a value of 1 frees commands on
            // this same tick.
            if (this.commandTimer > 0) {
                this.commandTimer = (byte) (this.commandTimer - 1);
            }
            // Only states in ACTIVE_MASK request rides or run the AI; in other states the current
            // command still reaches decideAction.
            if (canMove()) {
                if (this.role == 0) {
                    // Role 0 asks Stage for a ride at its 16 px cell instead of running the AI;
                    // see rideRequested.
                    if ((!rideRequested) && (Stage.requestRide(this.x >> 4, this.y >> 4) == 0)) {
                        rideRequested = true;
                    } else {
                        rideRequested = false;
                    }
                } else if (this.commandTimer <= 0)
                    updateChase();
            }
            i = 4;
            decideAction();
            i = 5;
            updateMovement();
            // A death found by updateMovement may have set respawnState this tick, which ends the
            // side-0 update here.
            if ((this.side == 0) && (respawnState != 0)) {
                return;
            }
            // Armed creatures shoot from the frame's attack point; frames without one do not fire.
            if (this.weapon >= 0) {
                int[] firePos = getAttackBox();
                if (firePos != null) {
                    shootProjectile(firePos);
                }
            }
            // Ground and home are checked after moving, so both see the new position.
            checkGround();
            saveHome();
            // Contact with the player is resolved from the non-player side, once per creature per
            // tick; a side-0 creature never runs handleCollision.
            if ((isSelectable()) && (this.side != 0) && (Stage.getPlayer() != null)) {
                handleCollision();
            }
            // The frame advances after movement and shooting, so both used this tick's frame
            // before it changes.
            advanceFrame();
            // The ride found here is used by getSpeed on the next tick.
            updateRide();
            i = 6;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("actor update err ").append(e).append("  debug ").append(i)
                    .append("  x ").append(this.x).append("  y ").append(this.y).toString());
        }
    }

    /**
     * Tests bit state of the role's ACTIVE_MASK. Example: role 1's mask 35 has bits 0, 1 and 5
     * set, so states 0, 1 and 5 are active.
     */
    boolean canMove() {
        return (ACTIVE_MASK[this.role] >>> this.state & 0x1) == 1;
    }

    /**
     * Ignored while commandTimer is above 0, so a command from setAction holds for its full time.
     */
    void setCommand(int cmd) {
        if (this.commandTimer <= 0) {
            this.command = (byte) cmd;
        }
    }

    private void setRecovery() {
        this.recovery = 15;
    }

    private void setRespawnState(byte state) {
        respawnState = state;
    }

    /**
     * Sets the command and holds it for time ticks. cmd -127 kills instead: health goes to 0, and
     * for side 0 lives too, while recovery 15 delays isDead until it has counted down.
     */
    void setAction(int time, byte cmd) {
        this.commandTimer = (byte) time;
        if (cmd == -127) {
            this.health = 0;
            if (this.side == 0) {
                lives = 0;
            }
            setRecovery();
            return;
        }
        this.command = cmd;
    }

    /**
     * The low 6 bits of frame index the sequence. Armed kinds 17 and 18 use ARMED_FRAMES. Errors
     * fall back to image 0.
     */
    int getFrame() {
        try {
            int i = -1;
            if (this.weapon >= 0) {
                if (KIND_TABLE[this.role][this.state] == 17) {
                    i = 0;
                } else if (KIND_TABLE[this.role][this.state] == 18) {
                    i = 1;
                }
                if (i >= 0) {
                    return ARMED_FRAMES[((this.role << 1) + i)][(this.frame & 0x3F)];
                }
            }
            return FRAME_TABLE[this.role][this.state][(this.frame & 0x3F)];
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("get frame err ").append(e).append("  ").append(this.state)
                    .toString());
        }
        return 0;
    }

    boolean getFlag(int kind) {
        return (DEFAULT_ZERO >>> kind & 0x1) != 0;
    }

    /**
     * True only when the role has a state for this status and that state's kind is the status
     * itself. Example: status 2 maps to state 2 for role 0, whose kind is 2, so the check holds;
     * status 11 maps to -1 for role 0, so it fails.
     */
    boolean hasAction(byte status) {
        return (NEXT_STATE[this.role][status] >= 0)
                && (KIND_TABLE[this.role][NEXT_STATE[this.role][status]] == status);
    }

    /**
     * Returns {left, right, top, bottom} in stage pixels. A negative mode measures the current
     * frame, and any other mode measures image 0, which canStandUp uses as the standing box. With
     * facing bit 0 set, the horizontal offset is measured from x to the right edge.
     */
    int[] getBounds(int mode) {
        int i;
        if (mode < 0) {
            i = getFrame();
            byte b = this.state;
        } else {
            i = 0;
        }
        int[] bounds = new int[4];
        int j = i << 1;
        int k = j + 1;
        bounds[2] = (this.y - FRAME_OFFSET[k]);
        bounds[3] = (bounds[2] + FRAME_SIZE[k]);
        if (getBit(0) == 0) {
            bounds[0] = (this.x - FRAME_OFFSET[j]);
            bounds[1] = (bounds[0] + FRAME_SIZE[j]);
        } else {
            bounds[1] = (this.x + FRAME_OFFSET[j]);
            bounds[0] = (bounds[1] - FRAME_SIZE[j]);
        }
        return bounds;
    }

    private void updateMovement() {
        // A null or zero step leaves the creature where it is for this tick.
        byte[] speed = getSpeed();
        if ((speed == null) || ((speed[0] == 0) && (speed[1] == 0))) {
            return;
        }
        boolean active = canMove();
        boolean layer = getFlag(KIND_TABLE[this.role][this.state]);
        int[] bounds = getBounds(-1);
        int[] pos = new int[2];
        int k = 0;
        // 先处理纵向再处理横向
        for (int m = 1; m >= 0; m--) {
            if (speed[m] != 0) {
                int n = m << 1;
                int other = m ^ 0x1;
                int extent;
                // pos starts at the leading edge along axis m, with the other coordinate at the
                // anchor x or the box top. extent is the size across the move: 1 for a vertical
                // step and the box height for a horizontal one.
                if (m == 1) {
                    pos[0] = this.x;
                    extent = 1;
                } else {
                    pos[1] = bounds[2];
                    extent = bounds[3] - bounds[2];
                }
                if (speed[m] > 0) {
                    pos[m] = bounds[(n + 1)];
                } else {
                    pos[m] = bounds[n];
                }
                move(pos, m, layer, !active, speed[m], extent);
                // Bits 6 and 7 of moveResult are copied into k and cleared below; the low six bits
                // are the result code handled after the position is applied.
                k = this.moveResult >>> 6 & 0x3;
                int delta;
                // On a horizontal move with bit 1 of k clear, a change move made to pos[1] is a
                // shift of the box top. It moves the box and becomes a new anchor y.
                if ((m == 0) && ((k & 0x2) == 0)) {
                    if (pos[1] != bounds[2]) {
                        delta = pos[1] - bounds[2];
                        bounds[2] = pos[1];
                        bounds[3] += delta;
                        pos[1] = (this.y + delta);
                    } else {
                        pos[1] = this.y;
                    }
                }
                // When the axis bit in k is clear, the leading edge's travel becomes delta, the
                // box shifts by it, and pos[m] becomes the anchor plus delta. Example: moving
                // right with the right edge at 113 and pos[0] returned as 118 gives delta 5, so x
                // goes from 100 to 105.
                if ((k & 1 << m) == 0) {
                    delta = 0;
                    if (speed[m] > 0) {
                        if (pos[m] != bounds[(n + 1)]) {
                            delta = pos[m] - bounds[(n + 1)];
                            bounds[n] += delta;
                            bounds[(n + 1)] = pos[m];
                        }
                    } else if (pos[m] != bounds[n]) {
                        delta = pos[m] - bounds[n];
                        bounds[n] = pos[m];
                        bounds[(n + 1)] += delta;
                    }
                    pos[m] = ((m == 0 ? this.x : this.y) + delta);
                }
                this.moveResult &= 0x3F;
                // Creatures with a range check the new position against home before it is kept.
                if (this.spawnData != null) {
                    if (isOutOfRange(pos[0], pos[1])) {
                        if (active) {
                            // An active actor's first step out of range is cancelled and flagged
                            // for turnBack to turn it around. If the latch is set, the new
                            // position becomes the new home instead.
                            if ((this.spawnData[4] & 0x8) == 0) {
                                this.spawnData[4] |= 1 << m;
                                return;
                            }
                            System.arraycopy(pos, 0, this.homeBox, 0, 2);
                            this.spawnData[4] &= -9;
                        } else {
                            // An inactive creature may leave the range. It sets the latch, so that
                            // its next active step out of range becomes the new home.
                            this.spawnData[4] |= 8;
                        }
                    } else {
                        // Back in range, the latch is cleared.
                        this.spawnData[4] &= -9;
                    }
                }
                this.x = pos[0];
                this.y = pos[1];
                // Result 1 settles the creature according to its kind. Results 2, 3 and 4 give
                // statuses 11, 14 and 8, result 5 is a 100-damage knock-back, and result 6 kills
                // the creature.
                switch (this.moveResult) {
                case 1:
                    // For result 1 the kind decides the new status. Setting k to 1 also ends the
                    // pass, so the remaining axis is skipped.
                    switch (KIND_TABLE[this.role][this.state]) {
                    case 4:
                        k = 1;
                        setStatus(3);
                        break;
                    case 9:
                        if (m == 1) {
                            k = 1;
                            setStatus(0);
                        }
                        break;
                    case 10:
                        if (m == 1) {
                            k = 1;
                            if (this.health <= 0)
                                setStatus(20);
                            else
                                setStatus(0);
                        }
                        break;
                    case 2:
                        k = 1;
                        setStatus(0);
                        break;
                    case 1:
                        k = 1;
                        setStatus(0);
                        break;
                    case 5:
                    case 6:
                        k = 1;
                        setStatus(9);
                        break;
                    case 8:
                        k = 1;
                        setStatus(0);
                        break;
                    case 13:
                        setStatus(0);
                        break;
                    case 14:
                    case 15:
                        setStatus(14);
                        break;
                    case 11:
                    case 12:
                        if (getBit(1) == 0) {
                            // With bit 1 clear, kinds 11 and 12 look at the tile just above the
                            // box top. resolveCell result 0 gives status 21; results 2, 3, 5 and 6
                            // keep the state; any other result gives 11.
                            switch (resolveCell(Stage.tileAt(this.x >> 3, (bounds[2] >> 3) - 1, false), 2)) {
                            case 0:
                                setStatus(21);
                                break;
                            case 2:
                            case 3:
                            case 5:
                            case 6:
                                break;
                            default:
                                setStatus(11);
                                break;
                            }
                        } else {
                            setStatus(0);
                        }
                        break;
                    }
                    break;
                case 2:
                    setStatus(11);
                    break;
                case 3:
                    setStatus(14);
                    break;
                case 4:
                    setStatus(8);
                    break;
                case 5:
                    // The creature is knocked back with 100 damage, keeping its own direction.
                    knockBack(100, this.dir);
                    k = 1;
                    break;
                case 6:
                    // Result 6 empties health and recovery. For side 0 a life is taken and, if any
                    // remain, the respawn starts from SPAWN_FLAG. Returning here skips the second
                    // axis.
                    this.health = 0;
                    this.recovery = 0;
                    if (this.side == 0) {
                        lives -= 1;
                        if (lives > 0) {
                            setRespawnState(SPAWN_FLAG);
                        }
                    }
                    return;
                }
            }
            // A non-zero k stops the pass after this axis.
            if (k != 0)
                return;
        }
    }

    private void checkGround() {
        // The tile under the feet is the 8 px cell at x and one pixel below y. A -1 entry in
        // GROUND_CHECK_KIND matches no case, so the check is skipped.
        int i = this.x >> 3;
        int j = this.y + 1 >> 3;
        int k = Stage.tileAt(i, j, getFlag(KIND_TABLE[this.role][this.state]));
        switch (GROUND_CHECK_KIND[this.role][this.state]) {
        case 0:
            // Check kind 0 needs tile 1 or 2 below. An active creature looks one tile further and
            // snaps down onto it, or gets status 9 if that tile is not solid either; an inactive
            // one gets status 10. Example: y 199 tests row 25, and if row 26 is solid y becomes
            // 207.
            if ((k != 1) && (k != 2)) {
                if (canMove()) {
                    j++;
                    k = Stage.tileAt(i, j, getFlag(KIND_TABLE[this.role][this.state]));
                    if ((k != 1) && (k != 2)) {
                        setStatus(9);
                        break;
                    }
                    this.y = (j << 3) - 1;
                } else {
                    setStatus(10);
                }
            }
            break;
        case 2:
            // Check kind 2 needs tile 3 below, otherwise status 0; check kind 1 needs tile 6,
            // otherwise status 9.
            if (k != 3) {
                setStatus(0);
            }
            break;
        case 1:
            if (k != 6) {
                setStatus(9);
            }
            break;
        }
    }

    private void saveHome() {
        // Only an active side-0 creature records its home, every tick, so a respawn returns it to
        // its last active spot.
        if ((!canMove()) || (this.side != 0)) {
            return;
        }
        this.homeBox[0] = this.x;
        this.homeBox[1] = this.y;
        byte b = KIND_TABLE[this.role][this.state];
        // The stored kind is folded: kinds 1, 2 and 17 store 0, and kinds 4 and 18 store 3, so a
        // respawn starts in kind 0 or 3 instead.
        switch (b) {
        case 1:
        case 2:
        case 17:
            this.homeBox[2] = 0;
            break;
        case 4:
        case 18:
            this.homeBox[2] = 3;
            break;
        default:
            this.homeBox[2] = b;
        }
    }

    /**
     * Role 4 in an active state never rides. Otherwise the ride under the feet is looked up in 16
     * px cells. The rides move before the creatures, and getSpeed has already carried the rider
     * by the ride's step, so the feet stand on the ride's new position.
     */
    private void updateRide() {
        // 0x10 shifted right by role tests bit role, which is set only for role 4.
        if (((0x10 >>> this.role & 0x1) == 1) && canMove()) {
            this.rideIndex = -128;
            return;
        }
        // The ride is looked up at the cell one pixel below y, in 16 px units.
        int i = this.y + 1;
        int j = this.x;
        this.rideIndex = Stage.findRide(j >> 4, i >> 4);
    }

    /**
     * Sets bit 0x10, which updateTimer needs before it advances the combo count.
     */
    private void setTriggered() {
        stateFlags = (byte) (stateFlags | 0x10);
    }

    /**
     * Runs once per side-0 tick. With 0x10 and 0x20 both set, it adds one to the count, drops both
     * bits through the 0xF mask, restarts the timer at 10 and wraps a count above 2 to 0. Example:
     * 0x31 becomes 2 and 0x32 becomes 0. With 0x10 alone it waits; with 0x10 clear the timer runs
     * down and clears every flag at 0.
     */
    private void updateTimer() {
        if ((stateFlags & 0x10) != 0) {
            if ((stateFlags & 0x20) != 0) {
                stateFlags = (byte) (stateFlags + 1);
                stateFlags = (byte) (stateFlags & 0xF);
                stateTimer = 10;
                if (stateFlags > 2)
                    stateFlags = 0;
            }
        } else if (stateTimer > 0) {
            stateTimer = (byte) (stateTimer - 1);
            if (stateTimer == 0)
                stateFlags = 0;
        }
    }

    /**
     * Returns the bit in place, not shifted down: bit 1 gives 0 or 2, which is why callers compare
     * it with 0, while bit 0 gives 0 or 1.
     */
    int getBit(int bit) {
        return this.dir & 1 << bit;
    }

    /**
     * Reads the (x, y) step at entries 2f and 2f + 1 of the state's SPEED_TABLE row, f being the
     * frame index; for example, frame 2 reads entries 4 and 5. x is negated when facing bit 0 is
     * set, and a ride's step is added times 16. An index past the row's end is caught and gives
     * null.
     */
    byte[] getSpeed() {
        int i = 0;
        try {
            byte[] speed = new byte[] {
                    SPEED_TABLE[this.role][this.state][((this.frame & 0x3F) << 1)],
                    SPEED_TABLE[this.role][this.state][(((this.frame & 0x3F) << 1) + 1)] };
            i = 1;
            if ((speed[0] != 0) && (getBit(0) != 0)) {
                speed[0] = (byte) (speed[0] * -1);
            }
            i = 3;
            if (this.rideIndex >= 0) {
                byte[] offset = Stage.rides[this.rideIndex].getStepVector();
                if (offset != null) {
                    speed[0] += (offset[0] << 4);
                    speed[1] += (offset[1] << 4);
                }
            }
            i = 4;
            return speed;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("getSpeed err ").append(e).append(" stat ")
                    .append(this.state).append("  fram ").append(this.frame).append("  rideauto ").append(this.rideIndex)
                    .append("  de ").append(i).toString());
        }
        return null;
    }

    /**
     * Called only for a selectable non-player while the player exists. The player's attack counts
     * only when unarmed, because armed frames give a point, not a box. When both attack boxes
     * overlap, the hit is parried and only sets the trigger bit.
     */
    void handleCollision() {
        Creature player = Stage.getPlayer();
        boolean playerSelectable = player.isSelectable();
        int[] playerFire = player.getAttackBox();
        boolean playerFiring = (playerFire != null) && (player.weapon < 0);
        // Nothing happens when the player's frame has no unarmed attack and the player cannot be
        // hit.
        if ((!playerFiring) && (!playerSelectable))
            return;
        int[] box = getBounds(-1);
        int[] playerBox = player.getBounds(-1);
        // The two bodies must overlap before any attack box is compared.
        if (overlaps(box, playerBox)) {
            int[] fire = getAttackBox();
            boolean firing = (fire != null) && (this.weapon < 0);
            // When both attack, and their attack boxes miss each other, the first attack that
            // reaches the other body wins, with the player's checked first. When the attack boxes
            // meet, it is a parry.
            if ((firing) && (playerFiring)) {
                if (!overlaps(playerFire, fire)) {
                    if (overlaps(playerFire, box)) {
                        // Damage is the attacker's ATTACK_DAMAGE. The second argument becomes the
                        // victim's new facing bit.
                        knockBack(player.getAttackDamage(), player.x >= this.x ? 0 : 1);
                    } else if (overlaps(fire, playerBox)) {
                        // The facing argument is 0 when the player's x is no greater than this
                        // creature's, and 1 otherwise.
                        player.knockBack(getAttackDamage(), player.x <= this.x ? 0 : 1);
                    }
                } else {
                    setTriggered();
                }
            } else if (firing) {
                if (overlaps(fire, playerBox))
                    player.knockBack(getAttackDamage(), player.x <= this.x ? 0 : 1);
            } else if ((playerFiring) && (overlaps(playerFire, box))) {
                // When only the player attacks, a hit on the body sets the trigger bit for the
                // combo and knocks this creature back.
                setTriggered();
                knockBack(player.getAttackDamage(), player.x >= this.x ? 0 : 1);
            }
        }
    }

    boolean isDead() {
        // A creature stays alive while health is above 0 or recovery is non-zero, so the -2 start
        // value and the death countdown keep it updating. Side 0 also stays alive while lives
        // remain.
        if ((this.health > 0) || (this.recovery != 0)) {
            return false;
        }
        if ((this.side == 0) && (lives > 0)) {
            return false;
        }
        return true;
    }

    /**
     * Maps a tile code to a result for the given mode. Under mode 2, used by canStandUp and the
     * kind 11 and 12 check: tile 1 gives 1; tile 6 gives 3 if the role has kind 14; tile 7 gives 5
     * for side 0 or an inactive creature and 1 otherwise; tiles 3 to 5 give 2 for an active role
     * with kind 11; the rest give 0.
     */
    byte resolveCell(int cell, int mode) {
        switch (cell) {
        case 1:
            // In mode 0 or 1, tile 1 gives -1 for an active creature and 1 for an inactive one.
            if (mode > 1) {
                return 1;
            }
            if (!canMove()) {
                return 1;
            }
            return -1;

        case 6:
            if (mode == 2) {
                if (hasAction((byte) 14)) {
                    return 3;
                }
            }
            return 0;

        case 2:
            // Tile 2 only matters in mode 3, where role 4 gets 0 and every other role gets 1.
            if (mode == 3) {
                if ((0x10 >>> this.role & 0x1) == 1) {
                    return 0;
                }
                return 1;
            }
            return 0;
        case 7:
            if ((this.side == 0) || (!canMove())) {
                return 5;
            }
            return 1;

        // For code -1, mode 2 gives 0, mode 3 gives 0 above Stage.groundY and 6 at or below it,
        // and other modes give 1.
        case -1:
            switch (mode) {
            case 2:
                return 0;
            case 3:
                if (this.y < Stage.groundY) {
                    return 0;
                }
                return 6;
            default:
                return 1;
            }

        case 3:
        case 4:
        case 5:
            // Tiles 3 to 5 give 0 in modes 0 and 1.
            if (mode <= 1)
                break;
            if (hasAction((byte) 11)) {
                if (canMove()) {
                    return 2;
                }
                return 0;
            }
            return 0;

        default:
            break;
        }
        return 0;
    }

    /**
     * A different kind replaces the supply, while the same kind adds to it up to a cap of 100.
     * Example: 95 + 10 stores 100.
     */
    static void addAmmo(int kind, int amount) {
        if (kind != ammo[0]) {
            ammo[0] = (byte) kind;
            ammo[1] = (byte) amount;
        } else {
            int i = ammo[1] + amount;
            if (i > 100) {
                ammo[1] = 100;
            } else {
                ammo[1] = (byte) i;
            }
        }
    }

    /**
     * Arming needs ammo left. Either change restarts the animation with the skip flag.
     */
    private void toggleWeapon() {
        if (this.weapon < 0) {
            if (ammo[1] > 0) {
                // Arming selects kind 0 here; a side-0 shot takes its kind from ammo[0].
                this.weapon = 0;
                this.frame = 64;
            }
        } else {
            this.weapon = -1;
            this.frame = 64;
        }
    }

    /**
     * FIRE_BOX is indexed by image index. Four entries are a relative box {x1, x2, y1, y2}, used
     * when unarmed. Two entries are a relative point {x, y}, used when armed as the projectile
     * origin. The result is a pixel box or a point to match, or null when the frame has no attack.
     */
    private int[] getAttackBox() {
        int i = 0;
        try {
            byte[] box = new byte[4];
            int frameIndex = getFrame();
            if (FIRE_BOX[frameIndex] == null) {
                return null;
            }
            System.arraycopy(FIRE_BOX[frameIndex], 0, box, 0, FIRE_BOX[frameIndex].length);
            // Mirroring negates x. For a box, the two x bounds are also swapped with XOR so that
            // the left bound stays smaller. Example: {10, 25, -39, -24} becomes {-25, -10, -39,
            // -24}.
            if (getBit(0) != 0) {
                box[0] = (byte) (-box[0]);
                if (this.weapon < 0) {
                    box[1] = (byte) -box[1];
                    box[0] ^= box[1];
                    box[1] ^= box[0];
                    box[0] ^= box[1];
                }
            }
            i = 2;
            // Unarmed, the relative box is offset by the anchor. Armed, box[0] and box[1] are the
            // point's x and y. Example: point {16, -27} at (100, 200) with facing bit 0 clear
            // gives (116, 173).
            if (this.weapon < 0) {
                return new int[] { this.x + box[0], this.x + box[1], this.y + box[2],
                        this.y + box[3] };
            }
            i = 3;
            return new int[] { this.x + box[0], this.y + box[1] };
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("get fire pos er ").append(e).append("  ").append(i)
                    .toString());
        }
        return null;
    }

    boolean canStandUp() {
        int i = 0;
        try {
            // Compares the current frame with image 0, the standing frame. If the current top is
            // already at or above the standing top there is room; otherwise the cells between the
            // two tops, across the standing width, are checked.
            int[] standBox = getBounds(0);
            int[] box = getBounds(-1);
            i = 1;
            if (box[2] <= standBox[2]) {
                return true;
            }
            standBox[3] = box[2];
            for (int k = 0; k < 4; k++) {
                standBox[k] >>= 3;
            }
            i = 2;
            boolean layer = getFlag(0);
            i = 3;
            for (int m = standBox[0]; m <= standBox[1]; m++) {
                for (int n = standBox[2]; n <= standBox[3]; n++) {
                    byte b = resolveCell(Stage.tileAt(m, n, layer), 2);
                    // Any cell whose mode-2 result is 1, 6 or -1 blocks standing.
                    if ((b == 1) || (b == 6) || (b == -1)) {
                        return false;
                    }
                }
            }
            i = 4;
            return true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("check stand up err ").append(e).append("  ").append(i)
                    .toString());
        }
        // An exception is printed and treated as room to stand.
        return true;
    }

    private void turnBack() {
        // For each axis flagged in spawnData[4], flips that facing bit and clears the flag, so the
        // next step heads back toward home.
        for (int j = 0; j < 2; j++) {
            if ((this.spawnData[4] & 1 << j) != 0) {
                if (getBit(j) != 0) {
                    setInput(this.dir &= (1 << j ^ 0xFFFFFFFF));
                } else {
                    setInput(this.dir |= 1 << j);
                }
                this.spawnData[4] &= (1 << j ^ 0xFFFFFFFF);
            }
        }
    }

    void setInput(int input) {
        // On side 0, a change of facing bit 0 makes Stage refresh its tiles before the new
        // direction is stored; only the low 8 bits of input are kept.
        if (((input ^ this.dir) & 0x1) != 0)
            if (this.side == 0) {
                Stage.refreshTiles();
            }
        this.dir = (byte) input;
    }

    /**
     * Every behaviour change restarts the timer that updateChase compares with BEHAVIOR_TIMER.
     */
    private void setBehavior(byte value) {
        this.behavior = value;
        this.behaviorTimer = 0;
    }

    void addCoins(int amount) {
        // Coins above 20 buy a life and cost 20: 18 + 5 gives 23, one more life and 3 coins left.
        // Lives stop at 10, and the alert is set only when the new life is kept below that cap.
        // One call buys at most one life.
        Stage.effectTimer = 9;
        coins += amount;
        if (coins > 20) {
            lives++;
            if (lives > 10)
                lives = 10;
            else {
                Stage.alertState = 18;
            }
            coins -= 20;
        }
    }

    /**
     * The damage depends on the attacker's role; handleCollision passes it to the victim's
     * knockBack.
     */
    int getAttackDamage() {
        return ATTACK_DAMAGE[this.role];
    }

    /**
     * Maps a status through NEXT_STATE to this role's state. If the role lacks the status (-1), or
     * the state is already current, the call is ignored, so repeated requests do not restart the
     * animation. A new state starts at frame 0 with the 0x40 skip flag. Example: role 1 with
     * status 9 gets state 2, whose kind in KIND_TABLE is 9 again.
     */
    private void setStatus(int status) {
        try {
            byte status2 = NEXT_STATE[this.role][status];
            if (status2 < 0 || status2 == state) return;
            state = status2;
            frame = 64;
            if (side == 0) {
                // An unarmed side-0 creature entering kind 17 starts from the combo count via
                // setComboFrame.
                if (weapon < 0 && KIND_TABLE[role][state] == STATE_ATTACK) {
                    setComboFrame();
                }
            }
        } catch (Exception err) {
            System.err.println(new StringBuffer().append("creature set status err ").append(err).toString());
        }
    }

    /**
     * Allows home plus or minus the range bytes times 16 px, on each axis. Example: home x 400
     * with bytes 3 and 5 allows x from 352 to 480; leaving the range on either axis counts.
     */
    private boolean isOutOfRange(int x, int y) {
        return (x < this.homeBox[0] - (this.spawnData[0] << 4)) || (x > this.homeBox[0] + (this.spawnData[1] << 4))
                || (y < this.homeBox[1] - (this.spawnData[2] << 4)) || (y > this.homeBox[1] + (this.spawnData[3] << 4));
    }

    /**
     * Flag bit 0x40 set means the state or weapon was just changed: drop the flag and keep frame 0
     * instead of advancing. When the frame index reaches the count, the state kind decides what
     * happens. It may loop to 0, hold the last frame (8, 16, 20), or hand off to another status.
     */
    private void advanceFrame() {
        if ((this.frame & 0x40) == 0) {
            // The count is read before the increment, so the animation ends when the new index
            // reaches it.
            int frameCnt = getFrameCount();
            this.frame++;
            if (this.frame >= frameCnt)
                switch (KIND_TABLE[this.role][this.state]) {
                case 7:
                    setStatus(8);
                    break;
                case 8:
                case 16:
                    // Kinds 8 and 16 step back to the last frame, then go to status 0 or 3
                    // depending on headroom.
                    this.frame -= 1;
                    if (canStandUp())
                        setStatus(0);
                    else {
                        setStatus(3);
                    }
                    break;
                case 13:
                    setStatus(0);
                    break;
                case 0:
                case 1:
                case 3:
                case 14:
                case 15:
                    // Kinds 0, 1, 3, 4, 9 to 12, 14, 15 and 19 loop back to frame 0.
                    this.frame = 0;
                    break;
                case 2:
                    setStatus(0);
                    break;
                case 5:
                case 6:
                    setStatus(9);
                    break;
                case 4:
                    this.frame = 0;
                    break;
                case 19:
                    this.frame = 0;
                    break;
                case 9:
                    this.frame = 0;
                    break;
                case 10:
                    this.frame = 0;
                    break;
                case 11:
                    this.frame = 0;
                    break;
                case 12:
                    this.frame = 0;
                    break;
                case 17:
                    // Finishing this animation while unarmed sets bit 0x20. updateTimer then
                    // steps the low count that setComboFrame reads on the next entry.
                    if (this.weapon < 0) {
                        stateFlags = (byte) (stateFlags | 0x20);
                        setStatus(0);
                    } else {
                        this.frame = 0;
                    }
                    break;
                case 18:
                    if (this.weapon < 0)
                        setStatus(3);
                    else {
                        this.frame = 0;
                    }
                    break;
                case 20:
                    // Kind 20 holds its last frame. A negative recovery, as set by resetState for
                    // non-player creatures, becomes the 15-tick countdown after which isDead
                    // holds.
                    this.frame -= 1;
                    if (this.recovery < 0)
                        setRecovery();
                    break;
                case 21:
                    setStatus(0);
                    break;
                case 22:
                    setStatus(11);

                }
        } else {
            // The flag is dropped without advancing, so the first frame set by setStatus or
            // setComboFrame is kept for this tick.
            this.frame &= 0x3F;
        }
    }

    /**
     * Count 1 starts at frame 1 and count 2 at frame 2, both with the skip flag. Count 0, or any
     * value that still has 0x10 or 0x20 set, keeps the frame 0 from setStatus.
     */
    private void setComboFrame() {
        switch (stateFlags) {
        case 1:
            frame = 0x41;
            break;
        case 2:
            frame = 0x42;
            break;
        }
    }

}
