/*
 * Calls the game's rules directly: movement and collision in move, direction and hit tests in
 * Bullet, health, lives, ammo and coins in Creature, and the ride modes of ScrollEngine. Each test
 * restarts the level and holds the stage's lock for its whole body, so the game thread cannot tick
 * between its steps. Writes to Stage.map, and the rides built here, act on the map copy that
 * startLevel makes from LEVEL_MAP. The next restart replaces that copy.
 */
package vscroll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vscroll.Play.block;

import org.junit.Test;

/** The rules the jobs rest on, run on the stage's level under its lock, between ticks. */
public class RulesTest {
    /**
     * Facing 0 and no leash. The creature is not put in Stage.creatures, so game ticks never
     * update it.
     */
    private static Creature creature(int role, int side, int x, int y) {
        Creature creature = new Creature();
        creature.initActor((byte) role, (byte) side, (byte) 0, -1, x, y, null);
        return creature;
    }

    @Test
    public void moveBlocksAndAlignsToTheCellEdge() {
        synchronized (Play.restart()) {
            Bullet bullet = new Bullet(Bullet.ROLE_FIRE, (byte) 0, 0, 0, 0);
            int[] pos = {200, 136};
            // pos is {x, y} and is changed in place; axis 0 moves along x. The 20 px run from x
            // 200 meets the step block at column 13, which starts at 208, so it stops at 207.
            bullet.move(pos, 0, false, false, 20, 1);
            assertEquals(Actor.ACTION_BLOCK, bullet.moveResult);
            assertArrayEquals("stops on the last pixel before the step", new int[] {207, 136}, pos);
            pos = new int[] {262, 136};
            bullet.move(pos, 0, false, false, -20, 1);
            // Going left from 262, the step's right edge is at x 255, so the stop is 256.
            assertArrayEquals("stops on the first pixel after the step", new int[] {256, 136}, pos);
            pos = new int[] {40, 130};
            // Axis 1 moves along y. The ground starts at y 144, so 130 + 20 ends at 143; from y
            // 100 the way is open and ends at 120.
            bullet.move(pos, 1, false, false, 20, 1);
            assertArrayEquals("lands on the ground", new int[] {40, 143}, pos);
            pos = new int[] {40, 100};
            bullet.move(pos, 1, false, false, 20, 1);
            assertArrayEquals("moves freely", new int[] {40, 120}, pos);
            assertEquals(Actor.ACTION_WALK, bullet.moveResult);
        }
    }

    @Test
    public void moveStepsUpOneCellUnlessACeilingIsAbove() {
        synchronized (Play.restart()) {
            Creature walker = creature(0, 1, 0, 0);
            int[] pos = {200, 96};
            // The walker climbs one 8 px cell, from y 96 to 88, and moveResult gets bit 0x40 on
            // top of ACTION_WALK.
            walker.move(pos, 0, false, false, 10, 39);
            assertEquals(Actor.ACTION_WALK | 0x40, walker.moveResult);
            assertEquals("one cell up", 88, pos[1]);
            // Block (13, 5) covers x 208 to 223 and y 80 to 95, the space the climb to y 88 needs,
            // so the walk stops at 207.
            Stage.map[5 * Stage.mapWidth + 13] = Actor.TILE_SOLID;
            pos = new int[] {200, 96};
            walker.move(pos, 0, false, false, 10, 39);
            assertEquals("blocked under the ceiling", Actor.ACTION_BLOCK, walker.moveResult);
            assertArrayEquals(new int[] {207, 96}, pos);
        }
    }

    @Test
    public void moveClimbsALedgeBothWays() {
        synchronized (Play.restart()) {
            Creature walker = creature(0, 1, 0, 0);
            int[] pos = {200, 104};
            // From y 104 the walker meets the step at x 208 and is set on it with feet at 127, one
            // pixel above its top. The 0x3f mask drops the climb bit.
            walker.move(pos, 0, false, false, 10, 39);
            assertEquals(Actor.ACTION_LEDGE, walker.moveResult & 0x3f);
            assertArrayEquals("on the step's first pixel, feet above it", new int[] {208, 127}, pos);
            pos = new int[] {262, 104};
            walker.move(pos, 0, false, false, -10, 39);
            assertEquals(Actor.ACTION_LEDGE, walker.moveResult & 0x3f);
            assertArrayEquals("on the step's last pixel, feet above it", new int[] {255, 127}, pos);
            assertEquals(Actor.TILE_SOLID, Stage.tileAt(pos[0] >> 3, (pos[1] + 1) >> 3, false));
        }
    }

    @Test
    public void angleToDirOnTheAxesDiagonalsAndEachQuadrant() {
        synchronized (Play.restart()) {
            // Screen y grows downward, so negative dy is up. 0 is right, 10 up, 20 left and 30
            // down, which makes 40 steps of 9 degrees a circle.
            assertEquals(0, Bullet.angleToDir(5, 0));
            assertEquals(10, Bullet.angleToDir(0, -5));
            assertEquals(20, Bullet.angleToDir(-5, 0));
            assertEquals(30, Bullet.angleToDir(0, 5));
            assertEquals(5, Bullet.angleToDir(3, -3));
            assertEquals(15, Bullet.angleToDir(-3, -3));
            assertEquals(25, Bullet.angleToDir(-3, 3));
            assertEquals(35, Bullet.angleToDir(3, 3));
            // Each case gives the nearest step: (64, -10) is about 8.9 degrees, which gives 1, and
            // (10, -64) is about 81.1 degrees, which gives 9.
            int[][] cases = {{64, -10, 1}, {10, -64, 9}, {-10, -64, 11}, {-64, -10, 19}, {-64, 10, 21}, {-10, 64, 29},
                {10, 64, 31}, {64, 10, 39}};
            for (int[] c : cases) {
                assertEquals("(" + c[0] + ", " + c[1] + ")", c[2], Bullet.angleToDir(c[0], c[1]));
            }
        }
    }

    @Test
    public void canHitByOverlapOrAlongThePath() {
        synchronized (Play.restart()) {
            Creature target = creature(1, 1, 100, 143);
            Bullet bullet = new Bullet(Bullet.ROLE_FIRE, (byte) 0, 0, 150, 130);
            // The int pair is the point the bullet came from. With far, a path from x 50 through
            // to 150 is a hit, while no move, or a move from 160, is not.
            int[] far = {150, 151, 130, 131};
            assertTrue("overlapping", bullet.canHit(target.getBounds(-1), new int[] {150, 130}, target));
            assertFalse("standing still away from it", bullet.canHit(far, new int[] {150, 130}, target));
            assertTrue("flew past it", bullet.canHit(far, new int[] {50, 130}, target));
            assertFalse("flew away from it", bullet.canHit(far, new int[] {160, 130}, target));
            // The path from (50, 93) to (150, 193) runs at 45 degrees and hits; the steeper path
            // from (100, 43) misses.
            bullet = new Bullet(Bullet.ROLE_FIRE, (byte) 0, 0, 150, 193);
            assertTrue("flew past it on a slant", bullet.canHit(far, new int[] {50, 93}, target));
            assertFalse("flew by on a steeper slant", bullet.canHit(far, new int[] {100, 43}, target));
        }
    }

    @Test
    public void damageToZeroKillsAndTheLastLifeIsNotRevived() {
        synchronized (Play.restart()) {
            Creature enemy = creature(1, 1, 300, 143);
            enemy.health = 200;
            enemy.changeHealth(-200);
            assertEquals("dying", 6, enemy.state);
            Creature player = Stage.getPlayer();
            // With a spare life, lethal damage costs a life and revives the player at 1000 in
            // state 14. On the last life the same damage leaves 0 lives and state 17.
            Creature.lives = 2;
            player.changeHealth(-5000);
            assertEquals("revived", 1000, player.health);
            assertEquals(1, Creature.lives);
            assertEquals(14, player.state);
            player.changeHealth(-5000);
            assertEquals(0, Creature.lives);
            assertEquals("dying", 17, player.state);
            player.changeHealth(5000);
            assertEquals("healing stops at the maximum", 1000, player.health);
        }
    }

    @Test
    public void ammoOfTheSameKindAddsUpToACapAndAnotherKindReplacesIt() {
        synchronized (Play.restart()) {
            // ammo is {kind, count}. The same kind adds up, 50 + 60 capped at 100; another kind
            // replaces both entries.
            Creature.addAmmo(0, 50);
            Creature.addAmmo(0, 60);
            assertArrayEquals(new byte[] {0, 100}, Creature.ammo);
            Creature.addAmmo(1, 20);
            assertArrayEquals(new byte[] {1, 20}, Creature.ammo);
        }
    }

    @Test
    public void moreThanTwentyCoinsGiveALifeUpToTen() {
        synchronized (Play.restart()) {
            Creature player = Stage.getPlayer();
            // Exactly 20 coins give nothing. At 23 the player gains a life, keeps the remaining 3
            // coins, and alertState is set to 18.
            player.addCoins(20);
            assertEquals(1, Creature.lives);
            player.addCoins(3);
            assertEquals(2, Creature.lives);
            assertEquals(3, Creature.coins);
            assertEquals(18, Stage.alertState);
            // At 10 lives, coins add no life and start no notice.
            Creature.lives = 10;
            Stage.alertState = 0;
            player.addCoins(20);
            assertEquals(10, Creature.lives);
            assertEquals("no notice at the cap", 0, Stage.alertState);
        }
    }

    @Test
    public void clampedRideShowsOnlyPastItsOriginAndPutsTheCellsBack() {
        synchronized (Play.restart()) {
            // Built like the level's bridge: a 2 by 1 block at column 10 of row 2 (the row is
            // stored plus 2), with cells 5 and 6, on map cells that start empty.
            ScrollEngine bridge = new ScrollEngine((byte) 2, (byte) -2, (byte) 1, (byte) 2, (byte) 1, (short) 10, (short) 4,
                    new byte[] {5, 6}, null);
            assertEquals(0, block(10, 2) + block(11, 2));
            bridge.requestScroll(10, 0);
            bridge.update();
            // One step left puts the ride over columns 9 and 10. Only the part past the origin
            // column shows, so column 10 stays 0.
            assertArrayEquals(new byte[] {0, 5, 0}, new byte[] {block(8, 2), block(9, 2), block(10, 2)});
            bridge.update();
            assertArrayEquals(new byte[] {5, 6, 0}, new byte[] {block(8, 2), block(9, 2), block(10, 2)});
            // Capped at 30 updates, so a ride that never comes back fails the assertion instead of
            // looping.
            for (int i = 0; (i < 30) && (block(8, 2) + block(9, 2) != 0); i++) {
                bridge.update();
            }
            assertEquals("comes back after the request and puts back the cells", 0, block(8, 2) + block(9, 2));
        }
    }

    @Test
    public void timedRideWaitsElevenTicksThenSlides() {
        synchronized (Play.restart()) {
            // A 1 by 1 timed ride at column 2 of row 2, with range 1. After 12 updates it still
            // sits at column 2, and the 13th moves it to column 3.
            ScrollEngine ride = new ScrollEngine((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 1, (short) 2, (short) 4,
                    new byte[] {1}, null);
            for (int i = 0; i < 12; i++) {
                ride.update();
            }
            assertEquals(1, block(2, 2));
            ride.update();
            assertEquals(0, block(2, 2));
            assertEquals(1, block(3, 2));
        }
    }

    @Test
    public void swapRideSwapsWhenThePlayerEntersAndBackWhenItLeaves() {
        synchronized (Play.restart()) {
            Creature player = Stage.getPlayer();
            // The cell under the door is set to 3 first. Once the ride is built, its own cell 1
            // shows there.
            Stage.map[2 * Stage.mapWidth + 2] = 3;
            // The flags come to 145, the byte -111 the level's door uses. With clip {-1, 1, 0, 7},
            // and the player's y left at 143, x 40 (block column 2) is inside the box and x 100
            // (column 6) is outside.
            ScrollEngine door = new ScrollEngine((byte) (1 | 1 << 4 | 2 << 6), (byte) 0, (byte) 0, (byte) 1, (byte) 1, (short) 2,
                    (short) 4, new byte[] {1}, new byte[] {-1, 1, 0, 7});
            assertEquals(1, block(2, 2));
            player.x = 100;
            door.update();
            door.update();
            assertEquals("the player is outside", 1, block(2, 2));
            player.x = 40;
            door.update();
            door.update();
            // While the player is inside, the saved cell 3 is shown; leaving swaps the ride's cell
            // 1 back in.
            assertEquals("swapped in", 3, block(2, 2));
            door.update();
            door.update();
            assertEquals("stays while the player is inside", 3, block(2, 2));
            player.x = 100;
            door.update();
            door.update();
            assertEquals("swapped back", 1, block(2, 2));
        }
    }
}
